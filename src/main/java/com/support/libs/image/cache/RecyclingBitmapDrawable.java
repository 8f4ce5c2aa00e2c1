package com.support.libs.image.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that counts the memory caches holding it. Nothing tracks where it is shown, so its
 * bitmap is never recycled here: it is left to the garbage collector.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {
    private int cacheRefCount;

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void setCached(boolean isCached) {
        cacheRefCount += isCached ? 1 : -1;
    }
}
