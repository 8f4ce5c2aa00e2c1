package com.support.libs.util;

import android.content.Context;
import android.content.res.Resources;

public class StatusBarHelper {
    /**
     * The system's status bar height in pixels, 0 when it has none.
     */
    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // Looks the platform dimen up by name. An id of 0 means there is none.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
