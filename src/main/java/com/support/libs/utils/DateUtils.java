package com.support.libs.utils;

import com.support.libs.util.CommonUtils;

/**
 * Another name for {@link CommonUtils}, whose date helpers it gives.
 */
public class DateUtils extends CommonUtils {
}
