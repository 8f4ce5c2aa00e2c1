package com.anim.view;

import android.view.View;

/**
 * Sets a view's rotation about the Y axis.
 */
public class RotationHelper {

    public static void setRotationY(View view, float degrees) {
        view.setRotationY(degrees);
    }
}
