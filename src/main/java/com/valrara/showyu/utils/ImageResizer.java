/*
 * Decodes a drawable resource or an image file in two passes. A bounds-only pass reads the full
 * size, calculateInSampleSize picks a power-of-two reduction, and a second pass decodes at that
 * reduction.
 */
package com.valrara.showyu.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.support.libs.image.cache.ImageCache;

/**
 * Decodes images scaled down by a power of two so they are no smaller than the requested size.
 * The cache argument is accepted for the callers' shape; the caller stores the result itself.
 */
public class ImageResizer {

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight,
                                                         ImageCache cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource returns no bitmap and only fills outWidth
        // and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // This must be cleared, or the second decode would again return only the bounds.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight,
                                                     ImageCache cache, boolean unused) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filename, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filename, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Doubles only while halving once more keeps both sides at or above the request. For
        // 1600x1200 at 300x300, 800x600 and 400x300 pass but 200x150 fails, giving 4. A zero or
        // negative request keeps 1.
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
