/*
 * Blurs a bitmap with a triangle-weighted filter run along each row and then along each column.
 * blur copies the pixels into pix; the first pass writes rows into tmp, and the second writes
 * columns back into pix, which is then stored in the bitmap.
 */
package com.support.libs.util;

import android.graphics.Bitmap;

/**
 * Stack blur: a fast approximation of a Gaussian blur, one horizontal and one vertical pass.
 */
public class StackBlur {
    private static final int DEFAULT_RADIUS = 10;

    public static Bitmap blurDefault(Bitmap source, boolean reuse) {
        return blur(source, DEFAULT_RADIUS, reuse);
    }

    public static Bitmap blur(Bitmap source, int radius, boolean reuse) {
        // With reuse and a mutable source the source itself is changed; otherwise a mutable
        // ARGB_8888 copy is blurred and returned.
        Bitmap bitmap = reuse && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // A radius below 1 or an empty bitmap comes back unblurred.
        if (radius < 1 || w == 0 || h == 0) {
            return bitmap;
        }
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        pass(pix, tmp, w, h, radius, 1, w);
        // len and lines swap here: each of the w columns has h pixels, with w between pixels and 1
        // between columns.
        pass(tmp, pix, h, w, radius, w, 1);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs each line of {@code len} pixels (step {@code step}; lines start {@code lineStep}
     * apart) with triangle weights radius+1-|i|, keeping alpha.
     */
    private static void pass(int[] in, int[] out, int len, int lines, int radius, int step, int lineStep) {
        // div is the sum of the weights. For radius 1 the weights 1, 2, 1 add up to 4 = (1+1)^2,
        // so each channel stays within 0..255.
        int div = (radius + 1) * (radius + 1);
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int x = 0; x < len; x++) {
                int r = 0, g = 0, b = 0;
                for (int i = -radius; i <= radius; i++) {
                    // Positions past a line's ends clamp to the edge pixel, so x=0 with radius 2
                    // reads pixel 0 three times, with weights 1, 2 and 3.
                    int p = in[base + Math.min(len - 1, Math.max(0, x + i)) * step];
                    int weight = radius + 1 - Math.abs(i);
                    r += ((p >> 16) & 0xff) * weight;
                    g += ((p >> 8) & 0xff) * weight;
                    b += (p & 0xff) * weight;
                }
                int idx = base + x * step;
                // The division truncates, and alpha is copied through unblurred.
                out[idx] = (in[idx] & 0xff000000) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
            }
        }
    }
}
