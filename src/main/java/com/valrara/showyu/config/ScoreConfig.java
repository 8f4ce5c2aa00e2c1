/*
 * Stores the "score needs refresh" flag through PrefsStore under one fixed key.
 */
package com.valrara.showyu.config;

import android.content.Context;

import com.support.libs.storage.PrefsStore;

/**
 * Points settings.
 */
public class ScoreConfig {

    public static void setNeedRefresh(Context context, boolean needRefresh) {
        PrefsStore.putBoolean(context, "prefs_score_need_refresh", needRefresh);
    }
}
