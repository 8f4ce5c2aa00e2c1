package com.valrara.showyu.session;

import android.content.Context;
import android.os.Build;

/**
 * The "device" value sent with login and register.
 */
public final class DeviceInfo {

    public static String getDeviceInfo(Context context) {
        // The value has the shape "<maker> <model>|Android <release>", so the bar separates the
        // device from the OS.
        return Build.MANUFACTURER + " " + Build.MODEL + "|Android " + Build.VERSION.RELEASE;
    }
}
