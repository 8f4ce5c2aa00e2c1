// Stand-in for android.support.v4.content.ContextCompat (a support-v4 class that r7 lacks; no registry serves
// a later support-v4): hands on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class ContextCompat {
    public static Drawable getDrawable(Context context, int id) {
        return context.getDrawable(id);
    }
}
