package com.support.libs.utils;

import android.content.Context;
import android.text.SpannableString;

public class SpanUtils {
    /**
     * The text as a spannable; the library has no emoticon art to put in its [tags].
     */
    public static SpannableString toSpannable(Context context, String text) {
        // No spans are added, so [tags] stay as plain text.
        return new SpannableString(text);
    }
}
