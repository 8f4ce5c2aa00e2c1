package com.valrara.showyu.config;

import com.support.libs.storage.PrefsStore;

/**
 * Adds nothing to PrefsStore.
 */
public class BasePrefs extends PrefsStore {
}
