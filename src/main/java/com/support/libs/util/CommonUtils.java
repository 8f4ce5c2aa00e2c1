/*
 * Static helpers with no shared mutable state beyond a constant hex digit table: they parse
 * numbers with fallbacks, work out pixel and on-screen positions, save a bitmap as JPEG, format
 * dates, build MD5 hex strings, make count and relative-time labels, and check APK files. Several
 * build on each other: toInt feeds formatCountString, formatDate backs getFileModifiedDate and
 * getTimeAgo, and toHex turns md5's digest bytes into text.
 */
package com.support.libs.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {
    /**
     * Returns null for null or empty input.
     */
    public static String extractName(String file) {
        String valueName = null;
        if (!TextUtils.isEmpty(file)) {
            // When "file" occurs before the last '/', the name starts 5 characters after its last
            // such occurrence, skipping "file" plus one separator. For example, "/a/file/head.png"
            // gives "head". Otherwise the name is taken after the last '/'.
            int valueIndex = file.lastIndexOf("file", file.lastIndexOf("/") - 4);
            String fileName;
            if (valueIndex != -1) {
                fileName = file.substring(valueIndex + 5, file.length());
            } else {
                fileName = file.substring(file.lastIndexOf("/") + 1, file.length());
            }
            if (fileName.contains(".")) {
                valueName = fileName.substring(0, fileName.lastIndexOf("."));
            } else {
                valueName = fileName;
            }
            // Removing '/' matters when the "file" branch keeps deeper folders, e.g.
            // "/a/file/x/head.png" yields "x/head", which becomes "xhead".
            valueName = valueName.replace("/", "");
            Log.d("utils", "headIcon:" + valueName);
        }
        return valueName;
    }

    public static int dpToPx(float dp, Resources res) {
        // applyDimension returns a float and the cast truncates, e.g. 3.5dp at density 1.5 gives
        // 5.25, returned as 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }

    /**
     * Adds each ancestor's top offset until it reaches the view whose id is android.R.id.content,
     * so the result is relative to that content root; the view must sit inside that root for the
     * climb to stop.
     */
    public static int getAbsoluteTop(View v) {
        if (v.getId() == android.R.id.content) {
            return v.getTop();
        } else {
            return v.getTop() + getAbsoluteTop((View) v.getParent());
        }
    }

    public static int getAbsoluteLeft(View v) {
        if (v.getId() == android.R.id.content) {
            return v.getLeft();
        } else {
            return v.getLeft() + getAbsoluteLeft((View) v.getParent());
        }
    }

    public static int toInt(String val) {
        return toIntOrDefault(val, 0);
    }

    /**
     * Any parse failure returns def, including null, "12a" and " 7", since parseInt does not trim.
     */
    public static int toIntOrDefault(String val, int def) {
        try {
            return Integer.parseInt(val);
        } catch (Exception e) {}
        return def;
    }

    public static long toLong(String val) {
        return toLongOrDefault(val, 0L);
    }

    public static long toLongOrDefault(String val, long def) {
        try {
            return Long.parseLong(val);
        } catch (Exception e) {}
        return def;
    }

    /**
     * Always writes JPEG at quality 70 whatever the name's extension, creating missing parent
     * folders first; the bitmap is recycled in every case, so callers must not use it afterwards.
     */
    public static void saveBitmap(String name, Bitmap bitmap) {
        File file = new File(name);
        FileOutputStream fOut = null;
        try {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            fOut = new FileOutputStream(file);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fOut)) {
                fOut.flush();
                fOut.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
            // The stream is closed here too when compressing fails or flush throws.
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {}
            }
        }
    }

    /** 判断手机是否是vivo */
    public static boolean isVivo() {
        if ("vivo".equalsIgnoreCase(android.os.Build.BRAND)) {
            return true;
        }
        return false;
    }

    /**
     * 格式化时间为yyyy-MM-dd
     */
    public static String formatDate(long time) {
        return formatDateChina(time, "yyyy-MM-dd");
    }

    public static String formatDateChina(long time, final String pattern) {
        // A new formatter per call keeps each call's formatter unshared, and Locale.CHINA fixes
        // the locale, unlike formatDatePattern, which uses the default.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
    }

    /**<p>文件最后修改时间</p>*/
    public static String getFileModifiedDate(String path){
        File file = new File(path);
        if(file.exists()){
            long time = file.lastModified();
            return formatDate(time);
        }else{
            // A missing file yields this fixed string rather than null.
            return "1970-01-01";
        }
    }

    public static String formatDatePattern(long time, final String pattern) {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(date);
    }

    /**
     * 获取指定字符串的MD5值
     */
    public static String md5(String in) {
        MessageDigest digest;
        String out = "";
        try {
            digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so digests of non-ASCII text depend on
            // it.
            digest.update(in.getBytes());
            out = toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return out;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static String toHex(byte[] digest) {
        StringBuilder strBuilder = new StringBuilder(digest.length * 2);
        for (int i = 0; i < digest.length; i++) {
            // Masking before the unsigned shift keeps the index in 0..15 for negative bytes, e.g.
            // 0xAB gives 'A' then 'B'; a 16-byte MD5 becomes 32 uppercase characters.
            strBuilder.append(HEX_DIGITS[(digest[i] & 0xf0) >>> 4]);
            strBuilder.append(HEX_DIGITS[(digest[i] & 0x0f)]);
        }
        return strBuilder.toString();
    }

    /**
     * 数量的简写：10000及以上为"10k+"，负数为0
     */
    public static String formatCount(int count) {
        // For example, -5 gives "0", 9999 gives "9999" and 10000 gives "10k+".
        return count < 10000 ? String.valueOf(Math.max(count, 0)) : "10k+";
    }

    public static String formatCountString(String count) {
        // An unparsable string becomes 0 and so "0".
        return formatCount(toInt(count));
    }

    /**
     * 相对时间，如"5分钟前"；一天及以上显示日期（毫秒时间戳）
     */
    public static String getTimeAgo(long time) {
        // Integer division truncates, so 119 seconds ago is "1分钟前" and 150 minutes is "2小时前"; a
        // future time gives a negative count and falls into "刚刚".
        long minutes = (System.currentTimeMillis() - time) / 60000;
        if (minutes < 1) {
            return "刚刚";
        } else if (minutes < 60) {
            return minutes + "分钟前";
        } else if (minutes < 24 * 60) {
            return (minutes / 60) + "小时前";
        }
        // From 1440 minutes (one day) on, the plain date is shown.
        return formatDate(time);
    }

    /**
     * 去掉[..]形式的标签
     */
    public static String stripBracketTags(String text) {
        // Each bracket pair is removed separately because the class excludes ']', so "a[x]b[y]"
        // gives "ab"; an unclosed '[' is kept.
        return text == null ? "" : text.replaceAll("\\[[^\\]]*\\]", "");
    }

    /** 文件能否解析为APK */
    public static boolean isApkValid(Context context, String apkPath) {
        // A null path returns false without asking the PackageManager; otherwise it is valid only
        // when the archive parses to package info.
        return apkPath != null && context.getPackageManager().getPackageArchiveInfo(apkPath, 0) != null;
    }
}
