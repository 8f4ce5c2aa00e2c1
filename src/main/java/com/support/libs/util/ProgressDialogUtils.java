package com.support.libs.util;

/**
 * Another name for {@link DialogUtils}.
 */
public class ProgressDialogUtils extends DialogUtils {
}
