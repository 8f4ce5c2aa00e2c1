package com.support.libs.config;

import com.support.libs.storage.AppConfig;

/**
 * Build constants read by the network layer.
 */
public class ConstImpl {
    public static boolean debugEnabled = AppConfig.debugEnabled;
}
