package com.support.libs.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageResizer {
    /**
     * Largest side, in pixels, of a picture decoded for upload.
     */
    private static final int MAX_SIZE = 640;

    /**
     * Decodes the file halved as often as it takes to fit MAX_SIZE; null if it is no image.
     */
    public static Bitmap loadScaledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the bounds. For a file that is not an image, outWidth and outHeight are -1
        // and the loop below does not run.
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Doubles until both sides fit. For example, 3000x2000 goes through 2 and 4 to 8, giving
        // 375x250.
        while (options.outWidth / sampleSize > MAX_SIZE || options.outHeight / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
