/*
 * Checks both ImageLoader sources in one Robolectric run. A drawable resource is set on the view
 * at once. A URL first shows the placeholder, then the fetched bitmap, which lands in the app's
 * memory cache and is handed out as that same drawable on later loads.
 */
package com.image.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.support.libs.R;
import com.support.libs.image.cache.ImageCache;
import com.valrara.showyu.ShowApp;
import com.valrara.showyu.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    @Test
    public void resourceAtOnceUrlWhenFetchedThenFromTheMemoryCache() {
        // Starts the test server so the URL load further down has something to fetch.
        TestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView res = new ImageView(activity);
        ImageLoader.with(activity).load(R.drawable.ic_back).into(res);
        assertEquals(R.drawable.ic_back, shadowOf(res.getDrawable()).getCreatedFromResId());

        String url = "http://api.example/showyu/files/x.png";
        ImageView web = new ImageView(activity);
        ImageLoader.with(activity).load(url).placeholder(R.drawable.ic_back).centerCrop().into(web);
        assertEquals(R.drawable.ic_back, shadowOf(web.getDrawable()).getCreatedFromResId());
        ImageCache cache = ((ShowApp) ShowApp.sInstance).getImageCache();
        TestSupport.waitFor("image", () -> cache.getBitmapFromMemCache(url) != null);
        assertEquals(ImageView.ScaleType.CENTER_CROP, web.getScaleType());

        BitmapDrawable cached = cache.getBitmapFromMemCache(url);
        assertTrue(cached.getBitmap().getWidth() > 0);
        // assertSame shows the view got the cached drawable instance itself.
        assertSame(web.getDrawable(), cached);
        ImageView again = new ImageView(activity);
        ImageLoader.with(activity).load(url).into(again);
        // This load has no placeholder and is checked without waiting, so it must be served
        // straight from the memory cache.
        assertSame(cached, again.getDrawable());
    }
}
