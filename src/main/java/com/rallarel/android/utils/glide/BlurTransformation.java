/*
 * Copies the pixels into one int array and runs three rounds of a horizontal then a vertical box
 * blur over it in place. The array is then written into a pooled or new ARGB_8888 bitmap of the
 * same size. The same boxBlur walks either rows or columns, depending on the step and stride it is
 * given.
 */
package com.rallarel.android.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Blurs the bitmap: three box blurs of the given radius (px) across rows and columns, which
 * together come close to a Gaussian blur.
 */
public class BlurTransformation extends BitmapTransformation {

    /**
     * The window is 2 * radius + 1 pixels wide; radius 0 leaves the image unchanged.
     */
    private final int radius;

    public BlurTransformation(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        int[] pixels = new int[width * height];
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, width, height, 1, width);
            // Columns: each has height pixels spaced width apart, and column l starts at index l.
            boxBlur(pixels, height, width, width, 1);
        }
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with its radius neighbours on the same line (edge pixels repeat).
     * Line l holds the pixels at l * lineStride + i * step, for i below length.
     */
    private void boxBlur(int[] pixels, int length, int lines, int step, int lineStride) {
        int[] line = new int[length];
        int div = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int start = l * lineStride;
            for (int i = 0; i < length; i++) {
                line[i] = pixels[start + i * step];
            }
            int[] sum = new int[4];
            // Seeds the window for pixel 0 with clamped indices; e.g. radius 2 sums line[0] three
            // times plus line[1] and line[2].
            for (int i = -radius; i <= radius; i++) {
                add(sum, line[Math.min(Math.max(i, 0), length - 1)], 1);
            }
            for (int i = 0; i < length; i++) {
                // Each channel is averaged separately with truncating division, from alpha in
                // sum[0] down to blue in sum[3].
                pixels[start + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16
                        | (sum[2] / div) << 8 | (sum[3] / div);
                // Slides the window one step: the pixel entering on the right is added and the one
                // leaving on the left is removed, both clamped to the line.
                add(sum, line[Math.min(i + radius + 1, length - 1)], 1);
                add(sum, line[Math.max(i - radius, 0)], -1);
            }
        }
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * ((color >> 16) & 0xff);
        sum[2] += sign * ((color >> 8) & 0xff);
        sum[3] += sign * (color & 0xff);
    }

    @Override
    public String getId() {
        // Includes the radius, so blurs of different radii are cached apart.
        return getClass().getName() + "(radius=" + radius + ")";
    }
}
