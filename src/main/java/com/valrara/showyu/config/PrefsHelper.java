/*
 * Wraps two private SharedPreferences files, one for user data and one for request times, behind
 * static helpers that create them lazily on first use. Every write uses commit, so it is written
 * synchronously before the method returns. Storing a new non-empty user id, through putString with
 * the uid key or through saveLogin, first calls clearUserData. That call empties only the
 * request-time file. logout clears that data, blanks the uid and restarts the app at
 * SplashActivity in a fresh task.
 */
package com.valrara.showyu.config;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valrara.showyu.activity.SplashActivity;

public class PrefsHelper {
    /**
     * Cached in a static field after the first call, so the context passed later is ignored and
     * every caller shares one instance.
     */
    private static SharedPreferences userPrefs;
    private static SharedPreferences requestTimePrefs;

    /** 用户数据sp */
    public static SharedPreferences getUserPrefs(Context cxt) {
        if (userPrefs == null)
            userPrefs = cxt.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        return userPrefs;
    }

    /** 请求数据记录时间sp */
    public static SharedPreferences getRequestTimePrefs(Context cxt) {
        if (requestTimePrefs == null)
            requestTimePrefs = cxt.getSharedPreferences("request_time", Context.MODE_PRIVATE);
        return requestTimePrefs;
    }

    /**
     * The value is read from the user-data file, not from the request-time file.
     */
    public static String getString(Context cxt, String key, String defaultValue) {
        if (requestTimePrefs == null)
            requestTimePrefs = cxt.getSharedPreferences("request_time", Context.MODE_PRIVATE);
        return getUserPrefs(cxt).getString(key, defaultValue);
    }

    public static void putString(Context cxt, String key, String value) {
        // Example: if the stored uid is "a" and the new value is "b", request times are cleared
        // before "b" is written; an empty value or the same uid skips the clearing.
        if ("prefs_uid".equals(key)) {
            String oldValue = getUserPrefs(cxt).getString(key, null);
            if (!TextUtils.isEmpty(value) && !value.equals(oldValue)) {
                clearUserData(cxt);
            }
        }
        getUserPrefs(cxt).edit().putString(key, value).commit();
    }

    public static long getLong(Context cxt, String key, long defaultValue) {
        return getUserPrefs(cxt).getLong(key, defaultValue);
    }

    public static void putLong(Context cxt, String key, long value) {
        getUserPrefs(cxt).edit().putLong(key, value).commit();
    }

    public static void clearRequestTimes(Context cxt) {
        getRequestTimePrefs(cxt).edit().clear().commit();
    }

    public static void saveLogin(Context cxt, String account, String uid) {
        String oldValue = getUserPrefs(cxt).getString("prefs_uid", null);
        if (!TextUtils.isEmpty(uid) && !uid.equals(oldValue)) {
            clearUserData(cxt);
        }
        getUserPrefs(cxt).edit()
                .putString("prefs_account", account)
                .putString("prefs_uid", uid)
                .putLong("prefs_user_last_login_time", System.currentTimeMillis())
                .commit();
    }

    /**
     * 清除用户作相关数据
     */
    public static void clearUserData(Context cxt) {
        // A null context is ignored, and any exception while clearing is printed and swallowed, so
        // login and logout carry on.
        if (cxt != null) {
            try {
                clearRequestTimes(cxt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void logout(Context cxt, boolean kick) {
        clearUserData(cxt);
        // Because the value is empty, putString does not clear the data a second time.
        putString(cxt, "prefs_uid", "");
        Intent intent = new Intent(cxt, SplashActivity.class).putExtra("login", true).putExtra("kick", kick);
        // These flags make the splash screen the root of a new task and drop the existing
        // activities; NEW_TASK also lets a non-activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        cxt.startActivity(intent);
    }

    public static void saveSplashImage(Context cxt, long updateTime, long expiredTime, String url) {
        // All three splash keys go into one commit, so they are stored together.
        getUserPrefs(cxt).edit()
                .putString("prefs_splash_image", url)
                .putLong("prefs_splash_image_update_time", updateTime)
                .putLong("prefs_splash_image_expire_time", expiredTime)
                .commit();
    }
}
