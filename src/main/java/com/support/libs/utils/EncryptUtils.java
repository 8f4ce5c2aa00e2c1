package com.support.libs.utils;

import com.support.libs.util.CommonUtils;

public class EncryptUtils {
    /**
     * The password hash the server expects: {@link CommonUtils#md5}.
     */
    public static String encrypt(String text) {
        return CommonUtils.md5(text);
    }
}
