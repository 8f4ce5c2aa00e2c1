/*
 * Checks that ImageCache's memory cache drops the least recently used bitmap once the total size
 * passes memCacheSize.
 */
package com.support.libs.image.cache;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

    @Test
    public void memoryCacheEvictsTheLeastRecentlyUsedOverItsSize() {
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(RuntimeEnvironment.getApplication(), "t");
        params.memCacheSize = 100; // KB; each 100x100 ARGB bitmap counts 39
        ImageCache cache = new ImageCache(params);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (String key : new String[]{"a", "b"}) {
            cache.putBitmap(key, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), res);
        }
        // Reading a makes b the least recently used entry.
        cache.getBitmapFromMemCache("a");
        // a and b take 78 KB. c brings the total to 117, over 100, so one bitmap goes, and it is b
        // rather than the older a.
        cache.putBitmap("c", Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), res);
        assertNotNull(cache.getBitmapFromMemCache("a"));
        assertNull(cache.getBitmapFromMemCache("b"));
        assertNotNull(cache.getBitmapFromMemCache("c"));
    }
}
