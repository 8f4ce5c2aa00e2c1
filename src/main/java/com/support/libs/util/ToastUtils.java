/*
 * Thin wrappers over Toast.makeText with LENGTH_SHORT that show at once and pass the caller's
 * context straight through.
 */
package com.support.libs.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Short toasts. A null or empty text shows nothing.
 */
public class ToastUtils {
    public static void showToast(Context context, CharSequence text) {
        if (!TextUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This overload skips the empty check, and an unknown resId throws
     * Resources.NotFoundException.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
