/*
 * Builds the app's storage paths as static constants under the external storage root. Every
 * subdirectory and the share image sit below one app directory, whose name gains a suffix only
 * when environment is 1.
 */
package com.valrara.showyu.config;

import android.os.Environment;

import com.support.libs.storage.AppConfig;

public class AppPaths extends AppConfig {
    /**
     * As written, both literals are equal, so this evaluates to false.
     */
    public static boolean debugMode = !"release".equals("release");
    // 1 selects the test directory
    public static int environment = 2;

    public static final String sdRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * With environment at 2, this gives sdRoot + "/Show/", and each directory below ends with a
     * slash so file names can be appended directly.
     */
    public static final String appDir = sdRoot + "/Show" + (environment == 1 ? "Test" : "") + "/";
    public static final String voiceDir = appDir + "Voice/";
    public static final String picDir = appDir + "Pic/";
    public static final String tempDir = appDir + "Temp/";
    public static final String downloadDir = appDir + "Download/";
    public static final String shareImage = picDir + "share.jpg";
    public static final String tempFilesDir = appDir + "Temp/";
    public static final String logDir = appDir + "Log/";
    public static final String videoDir = appDir + "Video/";
    public static final String[] sampleUrls = new String[]{
            "http://files.media-store.example/file/2015/11/04/18/16/18/5CE7D91D63541ECA8D308C85EB566F1C.jpg",
            "http://files.media-store.example/file/2015/11/04/18/16/26/2A5C255524963FED3C7777ADDCA57320.jpg",
            "http://files.media-store.example/file/2016/02/29/13/13/53/57A6AF39A6E867EC033A26382FD91581.jpg",
            "http://files.media-store.example/file/2016/02/29/13/14/04/049AB6642E54AC7FDABCEDCAA5B8CCFA.jpg",
            "http://files.media-store.example/file/2016/03/07/16/09/36/0DCB224A0A65DCC8B15E6AF1AA4EFB7C.bmp",
    };
}
