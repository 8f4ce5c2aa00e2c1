package com.picture.loader;

import android.content.Context;

import com.image.loader.ImageLoader;

/**
 * The image loader under its other name: PictureLoader.with(ctx) is ImageLoader.with(ctx).
 */
public class PictureLoader extends ImageLoader {
    private PictureLoader(Context context) {
        super(context);
    }
}
