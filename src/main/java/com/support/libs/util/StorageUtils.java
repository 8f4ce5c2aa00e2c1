/*
 * Answers small questions about external storage: its mount state, whether a path lies under it,
 * its free space and where a disk cache should go.
 */
package com.support.libs.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtils {
    public static boolean isMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isInExternalStorage(String path) {
        // A null path gives false, and the test is a plain string prefix on the absolute path.
        return path != null && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * The external cache dir when external storage is mounted, else the internal one.
     */
    public static String getDiskCacheDir(Context context) {
        // getExternalCacheDir can return null even while mounted; the internal cache dir is used
        // then.
        File dir = isMounted() ? context.getExternalCacheDir() : null;
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }
}
