/*
 * Static helpers around the JPush setup. They read the app key from manifest meta-data and get the
 * version name, network state, a device id with a fallback, and the JPush UDID. None of them keeps
 * state. showToast posts to the main looper, so it can be called from any thread.
 */
package com.valrara.showyu.JPush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.support.libs.util.TraceLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JPushUtils {

    /**
     * True for null, for "" and for whitespace only; for example " " gives true.
     */
    public static boolean isBlank(String str) {
        return (str == null) ||(str.length() == 0) || (str.trim().length() == 0);
    }
    // 取得AppKey
    public static String getAppKey(Context context) {
        Bundle metaData = null;
        String appKey = null;
        try {
            // GET_META_DATA is what makes ai.metaData get filled in.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai)
                metaData = ai.metaData;
            if (null != metaData) {
                appKey = metaData.getString("JPUSH_APPKEY");
                // Only a key of exactly 24 characters is accepted; any other length gives null,
                // just as a missing key does.
                if ((null == appKey) || appKey.length() != 24) {
                    appKey = null;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return appKey;
    }
    // 获取版本号
    public static String getVersionName(Context context) {
        // "Unknown" is returned only when the package lookup throws; a null versionName from the
        // package is passed on as null.
        String versionName = "Unknown";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return versionName;
    }

    public static void showToast(final String toast, final Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isConnected();
    }
    public static String getDeviceIdOrDefault(Context context, String defaultDeviceId) {
        String deviceId = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw, for example without the phone-state permission. The exception
            // is logged, deviceId stays null and the default is returned.
            deviceId = tm.getDeviceId();
        } catch (Exception e) {
            TraceLog.error(JPushUtils.class.getSimpleName(), e.getMessage());
        }
        return isPrintableAscii(deviceId) ? deviceId : defaultDeviceId;
    }
    private static boolean isPrintableAscii(CharSequence deviceId) {
        if (TextUtils.isEmpty(deviceId))
            return false;
        try {
            // One or more characters from space through tilde. "abc123" matches, but any tab or
            // non-ASCII character makes it fail and the default is used.
            String regex = "[\\x20-\\x7E]+";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(deviceId);
            return m.matches();
        } catch (Throwable e) {
            // If the pattern itself fails, the id is treated as printable.
            return true;
        }
    }
    // 获取UDID
    public static String getUdid(Context context) {
        return JPushInterface.getUdid(context);
    }
}
