/*
 * Checks CommonUtils' string helpers: MD5 hashing, date formatting, relative times, names taken
 * from paths, and shortened counts.
 */
package com.support.libs.util;

import static org.junit.Assert.assertEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Test
    public void md5IsUpperCaseHexOfThePassword() {
        assertEquals("E10ADC3949BA59ABBE56E057F20F883E", CommonUtils.md5("123456"));
        // Non-ASCII input still gives 32 hex digits, two for each byte of the 16-byte digest.
        assertEquals(32, CommonUtils.md5("密码").length());
    }

    @Test
    public void datesAndTimeAgo() {
        // Month 0 is January in GregorianCalendar, so this is 5 January at 23:30 local time.
        long time = new GregorianCalendar(2024, 0, 5, 23, 30).getTimeInMillis();
        assertEquals("01-05 23:30", CommonUtils.formatDateChina(time, "MM-dd HH:mm"));
        long now = System.currentTimeMillis();
        assertEquals("刚刚", CommonUtils.getTimeAgo(now - 20000));
        // The extra second keeps each elapsed time just past the minute or hour mark.
        assertEquals("5分钟前", CommonUtils.getTimeAgo(now - 5 * 60000 - 1000));
        assertEquals("3小时前", CommonUtils.getTimeAgo(now - 3 * 3600000 - 1000));
        // Two days back is no longer relative: getTimeAgo gives formatDate's text.
        assertEquals(CommonUtils.formatDate(now - 2 * 86400000L), CommonUtils.getTimeAgo(now - 2 * 86400000L));
    }

    @Test
    public void extractNameIsTheLastSegmentWithoutExtension() {
        assertEquals("profile", CommonUtils.extractName("/pic/profile"));
        assertEquals("myfile", CommonUtils.extractName("/pic/myfile.png"));
    }

    @Test
    public void countsShortenFromTenThousand() {
        assertEquals("9999", CommonUtils.formatCount(9999));
        assertEquals("10k+", CommonUtils.formatCountString("10000"));
        // Text that is not a number gives "0".
        assertEquals("0", CommonUtils.formatCountString("abc"));
    }
}
