package com.support.libs.image.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * BitmapDrawable that the memory cache marks as it adds and evicts it. Nothing tracks where it is
 * shown, so its bitmap is never recycled here: it is left to the garbage collector.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

    public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Does nothing: the cached state is not kept and the bitmap is never recycled.
     */
    public void setCached(boolean isCached) {
    }
}
