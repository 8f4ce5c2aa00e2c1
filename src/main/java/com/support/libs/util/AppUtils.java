/*
 * Stores the application context, not the caller's, in a static field.
 */
package com.support.libs.util;

import android.content.Context;

public class AppUtils {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
