/*
 * Holds storage paths and screen metrics as static fields, computed once when the class is first
 * loaded. Every folder path hangs off appDirPath on external storage. The static block reads
 * App.sInstance's resources, so that instance must exist before any field here is first used. The
 * scale factors compare the screen to a 640 by 1136 pixel reference.
 */
package com.support.libs.storage;

import android.content.res.Resources;
import android.os.Environment;

import com.support.libs.App;

/**
 * App configure according to mode and store path
 */
public class AppConfig {

    /**
     * Debug state console log output
     */
    public static boolean debugEnabled = !"release".equals("release");

    /**
     * Test mode; 1 adds the "Test" suffix to the app folder
     */
    public static int testMode = 1;

    public static final String externalRootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Built when the class loads, so changing testMode afterwards does not change any path; with
     * testMode 1 the folder name gets the "Test" suffix.
     */
    public static final String appDirPath = externalRootPath + "/Tdd" + (testMode == 1 ? "Test" : "") + "/";
    public static final String voiceDirPath = appDirPath + "Voice/";
    public static final String picDirPath = appDirPath + "Pic/";
    public static final String tempDirPath = appDirPath + "Temp/";
    public static final String downloadDirPath = appDirPath + "Download/";
    public static final String shareImagePath = picDirPath + "share.jpg";

    /**
     * Temp cache
     */
    public static final String tempCacheDirPath = appDirPath + "Temp/";
    public static final String logDirPath = appDirPath + "Log/";

    public static final int screenWidth;
    public static final int screenHeight;

    public static final float widthScale;
    public static final float heightScale;

    static {
        Resources resources = App.sInstance.getResources();
        screenWidth = resources.getDisplayMetrics().widthPixels;
        screenHeight = resources.getDisplayMetrics().heightPixels;

        // The float literal forces float division. For example, a 1080 px width gives 1080/640 =
        // 1.6875, and a 1920 px height gives 1920/1136 ≈ 1.69.
        widthScale = screenWidth / 640f;
        heightScale = screenHeight / 1136f;

    }
}
