/*
 * Gives static access to two private SharedPreferences files, opening and caching each the first
 * time it is requested. Each put commits synchronously.
 */
package com.support.libs.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Strings, booleans and ints use the user_data file, while longs use request_time only.
 */
public class PrefsStore {
    /**
     * Cached on first use with whichever context is passed then; later calls return the same
     * instance and ignore their context.
     */
    private static SharedPreferences userPrefs;
    private static SharedPreferences requestTimePrefs;

    public static SharedPreferences getUserPrefs(Context context) {
        if (userPrefs == null) {
            userPrefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        }
        return userPrefs;
    }


    public static SharedPreferences getRequestTimePrefs(Context context) {
        if (requestTimePrefs == null) {
            requestTimePrefs = context.getSharedPreferences("request_time", Context.MODE_PRIVATE);
        }
        return requestTimePrefs;
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getUserPrefs(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit blocks the caller until the write finishes, and its success flag is discarded.
        getUserPrefs(context).edit().putString(key, value).commit();
    }


    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getUserPrefs(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getUserPrefs(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return getUserPrefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        getUserPrefs(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        // Longs live in request_time, not user_data, so clearRequestTime also removes every value
        // stored through putLong.
        return getRequestTimePrefs(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        getRequestTimePrefs(context).edit().putLong(key, value).commit();
    }

    public static void clearRequestTime(Context context) {
        // Clears only request_time; user_data entries are kept.
        getRequestTimePrefs(context).edit().clear().commit();
    }
}
