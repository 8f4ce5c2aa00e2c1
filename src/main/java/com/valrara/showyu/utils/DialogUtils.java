package com.valrara.showyu.utils;

/**
 * The app's name for the library's DialogUtils (showDialog returns the shown Dialog).
 */
public class DialogUtils extends com.support.libs.util.DialogUtils {
}
