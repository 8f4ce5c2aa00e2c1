/*
 * Keeps decoded bitmaps in a two-level cache: an in-memory LRU map sized in kilobytes and, when
 * enabled and opened, a disk LRU cache keyed by the MD5 hex digest of the caller's key.
 * ImageCacheParams carries every setting and is read once in init, which builds the memory cache
 * and may open the disk cache at once; otherwise initDiskCache must run before writes reach disk.
 * putBitmap wraps a bitmap and hands it to addBitmapToCache, which stores it in memory first, then
 * on disk under the shared lock. From Honeycomb on, bitmaps dropped from memory are kept as soft
 * references for reuse.
 */
package com.support.libs.image.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.support.libs.util.HexUtils;
import com.support.libs.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ImageCache {

    /**
     * Default for ImageCacheParams.compressFormat, the encoding used when a bitmap is written into
     * a disk cache entry.
     */
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private ImageCacheParams cacheParams;
    private LruCache<String, BitmapDrawable> memoryCache;
    private DiskLruCache diskCache;
    /**
     * Guards diskCache and diskCacheStarting; initDiskCache notifies all waiters on it when setup
     * ends.
     */
    private final Object lock = new Object();
    private boolean diskCacheStarting = false;
    /**
     * Created only when the memory cache is enabled on Honeycomb or later, and null otherwise;
     * entryRemoved checks the same version before adding to it.
     */
    private Set<SoftReference<Bitmap>> reusableBitmaps;
    /**
     * When true, bitmaps of plain BitmapDrawables removed from memory are not added to
     * reusableBitmaps.
     */
    private boolean reuseDisabled = false;

    public ImageCache(ImageCacheParams cacheParams) {
        init(cacheParams);
    }

    private void init(ImageCacheParams cacheParams) {
        this.cacheParams = cacheParams;
        if (this.cacheParams.memCacheEnabled) {
			Log.i("ImageCache", "Memory cache created (size = "
					+ this.cacheParams.memCacheSize + ")");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.reusableBitmaps = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
            }

            this.memoryCache = new LruCache<String, BitmapDrawable>(this.cacheParams.memCacheSize) {
                // Entry size in kilobytes, at least 1
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    // Shifting by 10 turns bytes into kilobytes to match memCacheSize; e.g. a
                    // 100x100 ARGB_8888 bitmap is 40000 bytes, and 40000 >>> 10 gives 39.
                    final int bitmapSize = ImageCache.getBitmapSize(value) >>> 10;
                    return bitmapSize == 0 ? 1 : bitmapSize;
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
                    // LruCache calls this on eviction and also when an entry is replaced or
                    // removed. A RecyclingBitmapDrawable is only marked as no longer cached; any
                    // other drawable gives its bitmap to the reuse set.
                    if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
                        ((RecyclingBitmapDrawable) oldValue).setCached(false);
                    } else {
                        if (!reuseDisabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            reusableBitmaps.add(new SoftReference<>(oldValue.getBitmap()));
                        }
                    }
                }
            };
        }
        if (cacheParams.initDiskCacheOnCreate) {
            initDiskCache();
        }
    }

    /**
     * Opens a disk cache only when none is open, the disk cache is enabled with a directory, and
     * free space suffices; otherwise diskCache is left as it was. If opening throws, diskCacheDir
     * is set to null so later calls skip the disk cache.
     */
    public void initDiskCache() {
        synchronized (this.lock) {
            this.diskCacheStarting = true;
            Log.d("ImageCache", "initDiskCache");
            if (this.diskCache == null || this.diskCache.isClosed()) {
                File diskCacheDir = this.cacheParams.diskCacheDir;
                if (this.cacheParams.diskCacheEnabled && diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    // Free space must exceed the whole cache limit, so the default 10485760 bytes
                    // needs more than that free; with less, no disk cache is opened.
                    if (StorageUtils.getUsableSpace(diskCacheDir) > this.cacheParams.diskCacheSize) {
                        try {
                            // Version 1 with one value per entry; addBitmapToCache writes and
                            // reads value index 0.
                            this.diskCache = DiskLruCache.open(diskCacheDir, 1, 1, this.cacheParams.diskCacheSize);
                            Log.i("ImageCache", "Disk cache initialized");
                        } catch (Exception e) {
                        	 this.cacheParams.diskCacheDir = null;
                            Log.e("ImageCache", "initDiskCache - " + e);
                        }
                    }
                }
            }
            // Cleared and notified even when opening failed, so any waiters on lock are released.
            this.diskCacheStarting = false;
            this.lock.notifyAll();
        }
    }

    /**
     * Returns null and caches nothing if key or data is null. Before Honeycomb the bitmap goes
     * into a RecyclingBitmapDrawable so its cached state can be tracked.
     */
    public BitmapDrawable putBitmap(String key, Bitmap data, Resources res) {
        BitmapDrawable value = null;
        if (key != null && data != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                value = new BitmapDrawable(res, data);
            } else {
                value = new RecyclingBitmapDrawable(res, data);
            }
            this.addBitmapToCache(key, value);
        }
        return value;
    }

    public void addBitmapToCache(String key, BitmapDrawable value) {
		// Logs the size in kilobytes before the null check; getBitmapSize gives 0 for a null
		// drawable.
		Log.d("ImageCache",
				"Size of bitmap [" + key + "]: "
						+ (getBitmapSize(value) >>> 10));
        if (key == null || value == null) {
            return;
        }
        if (this.memoryCache != null) {
            // Marking a RecyclingBitmapDrawable as cached pairs with entryRemoved, which clears
            // the mark.
            if (RecyclingBitmapDrawable.class.isInstance(value)) {
                ((RecyclingBitmapDrawable) value).setCached(true);
            }
            this.memoryCache.put(key, value);
        }
        // Disk writes hold the lock so they do not overlap initDiskCache replacing the cache.
        synchronized (this.lock) {
            if (this.diskCache != null) {
                String diskCacheKey = getDiskCacheKey(key);
                OutputStream out = null;
                try {
                    // An existing entry is not overwritten; its stream is just closed. Otherwise
                    // the bitmap is compressed with the configured format and quality into value 0
                    // and committed; if edit returns null, nothing is written.
                    DiskLruCache.Snapshot snapshot = this.diskCache.get(diskCacheKey);
                    if (snapshot == null) {
                        DiskLruCache.Editor editor = this.diskCache.edit(diskCacheKey);
                        if (editor != null) {
                            out = editor.newOutputStream(0);
                            value.getBitmap().compress(this.cacheParams.compressFormat, this.cacheParams.compressQuality, out);
                            editor.commit();
                            out.close();
                        }
                    } else {
                        snapshot.getInputStream(0).close();
                    }
                } catch (IOException e) {
                    Log.e("ImageCache", "addBitmapToCache - " + e);
                } catch (Exception e) {
                    Log.e("ImageCache", "addBitmapToCache - " + e);
                } finally {
                    // Closes the stream again on the error paths, ignoring any failure to close.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        }
    }

    /**
     * Reads memory only; returns null when the memory cache is disabled or the key is absent.
     */
    public BitmapDrawable getBitmapFromMemCache(String key) {
        BitmapDrawable memValue = null;
        if (this.memoryCache != null) {
            memValue = this.memoryCache.get(key);
        }
        if (memValue != null) {
           Log.d("ImageCache", "Memory cache hit: " + key);
        }
        return memValue;
    }

    /**
     * Returns null if StorageUtils.getDiskCacheDir throws; initDiskCache then skips the disk cache
     * because diskCacheDir is null.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File file = null;
        try {
            String cachePath = StorageUtils.getDiskCacheDir(context);
            file = new File(cachePath + File.separator + uniqueName);
        } catch (Exception e) {
            Log.e("ImageCache", "Failed to get cache dir:", e);
        }
        return file;
    }

    /**
     * Falls back to the decimal String.hashCode of the key when MD5 yields null.
     */
    public static String getDiskCacheKey(String key) {
        String cacheKey = md5Hash(key);
        if (cacheKey == null) {
            cacheKey = String.valueOf(key.hashCode());
        }

        return cacheKey;
    }

    public static String md5Hash(String src) {
        return md5HashOrDefault(src, null);
    }

    /**
     * Hashes the bytes of src in the platform default charset and hex-encodes the digest through
     * HexUtils; defaultStr is returned only when the MD5 algorithm is missing.
     */
    public static String md5HashOrDefault(String src, String defaultStr) {
        String hash;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(src.getBytes());
            hash = HexUtils.toHexString(digest.digest());
        } catch (NoSuchAlgorithmException ignored) {
            hash = defaultStr;
        }

        return hash;
    }

    public static int getBitmapSize(BitmapDrawable value) {
        return value == null ? 0 : getBitmapSize(value.getBitmap());
    }

    /**
     * Picks the most exact size the running platform offers: allocation size from KitKat (0 if
     * that call throws), byte count from Honeycomb MR1, else row bytes times height, e.g. 400 row
     * bytes by 100 rows gives 40000.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapSize(Bitmap value) {
        if (value == null) {
            Log.w("ImageCache", "Trying to get the size of a null bitmap!");
            return 0;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    return value.getAllocationByteCount();
                } catch (Throwable e) {
                    return 0;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                return value.getByteCount();
            } else {
                return value.getRowBytes() * value.getHeight();
            }
        }
    }
    /**
     * memCacheSize is in kilobytes (default 5120) and diskCacheSize in bytes (default 10485760).
     * The disk cache is off by default; once enabled it is opened either by init when
     * initDiskCacheOnCreate is set or by a later initDiskCache call.
     */
    public static class ImageCacheParams {
        public int memCacheSize = 5120;
        public int diskCacheSize = 10485760;
        public File diskCacheDir;
        public Bitmap.CompressFormat compressFormat = DEFAULT_COMPRESS_FORMAT;
        public int compressQuality = 70;
        public boolean memCacheEnabled = true;
        public boolean diskCacheEnabled = false;
        public boolean initDiskCacheOnCreate = false;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            this.diskCacheDir = getDiskCacheDir(context, diskCacheDirectoryName);
        }

        /**
         * Sets memCacheSize to a share of the VM's maximum heap in kilobytes; e.g. a 65536 KB heap
         * at 0.25 gives 16384. Values outside 0.01 to 0.8 throw.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01F || percent > 0.8F) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            } else {
				Log.d("ImageCache",
						"Available VM memory: "
								+ (Runtime.getRuntime().maxMemory() >>> 10));
                this.memCacheSize = Math.round((float)(Runtime.getRuntime().maxMemory() >>> 10) * percent);
            }
        }
    }
}
