// Stand-in for android.support.v4.graphics.drawable.DrawableCompat (a support-v4 class that r7 lacks):
// hands on to the framework Drawable, which tints by itself on this platform.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public class DrawableCompat {
    public static Drawable wrap(Drawable drawable) {
        return drawable;
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
