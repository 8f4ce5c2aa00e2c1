/*
 * Loads an image into an ImageView through a short-lived builder: with creates it, load and the
 * option methods set fields, and into does the work. Resource ids, drawables and bitmaps are set
 * at once; string sources are looked up in the memory cache, otherwise decoded on a three-thread
 * pool and posted back to the main thread. The static PENDING map, guarded by its own lock, ties
 * each view to its latest source so that stale results are dropped.
 */
package com.image.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.support.libs.App;
import com.support.libs.image.cache.ImageCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's image loader: ImageLoader.with(ctx).load(x).placeholder(id).centerCrop().into(view).
 * A resource id, Drawable or Bitmap is set at once; a URL or file path is decoded off the main
 * thread (URLs fetched with HttpURLConnection) and set on the main thread, with the placeholder
 * shown meanwhile. Decoded bitmaps go into the app's memory ImageCache when it has one.
 */
public class ImageLoader {
    /**
     * MAIN posts decoded bitmaps back to the UI thread; POOL runs at most three decodes at once,
     * and further ones wait in its queue.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService POOL = Executors.newFixedThreadPool(3);
    /** The last source asked for each view, so a late result never lands on a reused view. */
    private static final Map<ImageView, String> PENDING = new WeakHashMap<>();

    private final Context context;
    private Object model;
    private int placeholderRes;
    private boolean centerCrop;

    protected ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    /**
     * A URL or file path (String or Uri), a resource id (Integer), a Drawable or a Bitmap.
     */
    public ImageLoader load(Object model) {
        // A Uri is stored as its string so it takes the same cache and decode path as a plain path
        // or URL.
        this.model = model instanceof Uri ? model.toString() : model;
        return this;
    }

    public ImageLoader placeholder(int resId) {
        placeholderRes = resId;
        return this;
    }

    public ImageLoader centerCrop() {
        centerCrop = true;
        return this;
    }

    /**
     * asBitmap, asResource, crossFade and prepare return this without changing any setting, so
     * they only keep a call chain valid.
     */
    public ImageLoader asBitmap() {
        return this;
    }

    public ImageLoader asResource() {
        return this;
    }

    public ImageLoader crossFade() {
        return this;
    }

    public ImageLoader prepare() {
        return this;
    }

    public void into(final ImageView view) {
        if (view == null) {
            return;
        }
        if (centerCrop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        synchronized (PENDING) {
            // Removing the entry first means a load started earlier for this view is dropped when
            // it finishes, even when this call sets a resource, drawable, bitmap or cached image
            // at once.
            PENDING.remove(view);
        }
        if (model instanceof Integer) {
            view.setImageResource((Integer) model);
            return;
        } else if (model instanceof Drawable) {
            view.setImageDrawable((Drawable) model);
            return;
        } else if (model instanceof Bitmap) {
            view.setImageBitmap((Bitmap) model);
            return;
        }
        final String source = model == null ? null : model.toString();
        final ImageCache cache = App.sInstance == null ? null : App.sInstance.getImageCache();
        // The cache key is the source string itself; a null or empty source skips the cache.
        BitmapDrawable cached = cache == null || TextUtils.isEmpty(source) ? null : cache.getBitmapFromMemCache(source);
        if (cached != null) {
            view.setImageDrawable(cached);
            return;
        }
        // Without a placeholder the view is cleared, so a reused view does not show its old image
        // while loading.
        if (placeholderRes != 0) {
            view.setImageResource(placeholderRes);
        } else {
            view.setImageDrawable(null);
        }
        // A null or empty source ends here, leaving the placeholder or blank view.
        if (TextUtils.isEmpty(source)) {
            return;
        }
        synchronized (PENDING) {
            PENDING.put(view, source);
        }
        // Target size is the larger view side but at least half the screen width, since a view not
        // yet laid out reports 0.
        final int target = Math.max(Math.max(view.getWidth(), view.getHeight()),
                context.getResources().getDisplayMetrics().widthPixels / 2);
        final Resources res = context.getResources();
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(source, target);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (PENDING) {
                            // Only the latest request for the view may set it; if a newer into
                            // call replaced or removed the source, this result is discarded.
                            if (!source.equals(PENDING.get(view))) {
                                return;
                            }
                            PENDING.remove(view);
                        }
                        // A failed decode returns null and leaves the placeholder in place.
                        if (bitmap != null) {
                            // With a cache the bitmap is stored under the source through putBitmap
                            // and the returned drawable is shown; without one a plain
                            // BitmapDrawable is made.
                            view.setImageDrawable(cache != null ? cache.putBitmap(source, bitmap, res)
                                    : new BitmapDrawable(res, bitmap));
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads the image and decodes it scaled down by a power of two to about target pixels.
     */
    private Bitmap decode(String source, int target) {
        try {
            byte[] data;
            // Sources are told apart by prefix: http(s) URLs, content: or file: URIs through the
            // ContentResolver, and anything else as a plain file path.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                HttpURLConnection conn = (HttpURLConnection) new URL(source).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                try {
                    // Any status other than 200 yields no image.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return null;
                    }
                    data = readAll(conn.getInputStream());
                } finally {
                    conn.disconnect();
                }
            } else if (source.startsWith("content:") || source.startsWith("file:")) {
                data = readAll(context.getContentResolver().openInputStream(Uri.parse(source)));
            } else {
                data = readAll(new java.io.FileInputStream(source));
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // Example: a 4000×3000 image with target 540 gives 3000/2 = 1500 and 3000/4 = 750,
            // both at least 540, then 3000/8 = 375 stops it, so sample is 4 and the bitmap is
            // about 1000×750.
            while (target > 0 && Math.min(options.outWidth, options.outHeight) / (sample * 2) >= target) {
                sample *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and closes it in finally, also when reading
     * throws.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
