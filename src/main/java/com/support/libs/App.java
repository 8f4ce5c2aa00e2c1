package com.support.libs;

import android.app.Application;

import com.support.libs.image.cache.ImageCache;

/**
 * Base application: holds the running instance for code without a Context at hand.
 */
public class App extends Application {
    public static App sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Stays null until this runs. ImageLoader checks for that.
        sInstance = this;
    }

    /**
     * The shared image cache; subclasses that keep one return it.
     */
    public ImageCache getImageCache() {
        // Null means no cache, and ImageLoader then skips caching.
        return null;
    }
}
