package com.velrelor.app.xwywuxtfc.uitl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Blurring for the blurred cover backdrops. Plain Java: the image is scaled down to a quarter and
 * box-blurred three times in both directions, which comes close to a Gaussian blur.
 */
public class ImageUtils {

    private static final int SCALE = 4;

    public static Drawable createBlurredImageFromBitmap(Bitmap bitmap, Context context, int radius) {
        return new BitmapDrawable(context.getResources(), blur(bitmap, radius));
    }

    /** A blurred copy of source, a quarter of its size; radius is in pixels of source. */
    public static Bitmap blur(Bitmap source, int radius) {
        int w = Math.max(1, source.getWidth() / SCALE);
        int h = Math.max(1, source.getHeight() / SCALE);
        Bitmap bitmap = Bitmap.createScaledBitmap(source, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int r = Math.max(1, radius / SCALE);
        int[] pixels = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < 3; i++) {
            boxBlurTransposed(pixels, tmp, w, h, r);
            boxBlurTransposed(tmp, pixels, h, w, r);
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs each row of in (w x h) with a window of 2r+1 pixels, edges repeated, and writes the
     * result transposed into out (h x w). Two calls blur both directions.
     */
    private static void boxBlurTransposed(int[] in, int[] out, int w, int h, int r) {
        int div = 2 * r + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int alpha = 0, red = 0, green = 0, blue = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[row + Math.min(w - 1, Math.max(0, i))];
                alpha += p >>> 24;
                red += (p >> 16) & 0xff;
                green += (p >> 8) & 0xff;
                blue += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((alpha / div) << 24) | ((red / div) << 16) | ((green / div) << 8) | (blue / div);
                int pOut = in[row + Math.max(0, x - r)];
                int pIn = in[row + Math.min(w - 1, x + r + 1)];
                alpha += (pIn >>> 24) - (pOut >>> 24);
                red += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                green += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                blue += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }
}
