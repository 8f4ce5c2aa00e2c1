package com.valrara.showyu.utils;

/**
 * The app's name for the library's CommonUtils (counts, time-ago, isApkValid, dpToPx, md5...).
 */
public class CommonUtils extends com.support.libs.util.CommonUtils {
}
