/*
 * Blurs a bitmap by running a separable box filter three times over a pixel array, and adjusts the
 * saturation and brightness of a bitmap in place. Each blur pass blurs the rows into a scratch
 * buffer and then the columns back into the pixel array. Pixels are read once into a row-major int
 * array, so row r, column c sits at r * width + c. boxBlur walks the rows or the columns of that
 * array with a start index and a step.
 */
package com.zenbenex.utils;

import android.graphics.Bitmap;

/**
 * Blur and colour helpers for header backgrounds. The blur is three passes of a separable box
 * blur, which comes close to a gaussian blur of the same radius.
 */
public class FastBlur {

    private static final int PASSES = 3;

    /**
     * Returns a new mutable ARGB_8888 bitmap with the blurred picture, so the caller may recycle
     * the source afterwards. The source stays untouched; reuse is ignored. A radius below 1 gives
     * an unblurred copy.
     */
    public static Bitmap doBlur(Bitmap source, int radius, boolean reuse) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        if (radius >= 1) {
            // The buffer is reused across passes. Each pass ends with its result back in pixels,
            // so the final bitmap is built from pixels.
            int[] buffer = new int[width * height];
            for (int pass = 0; pass < PASSES; pass++) {
                // Rows into the buffer, then columns back into pixels.
                boxBlur(pixels, buffer, width, height, radius, true);
                boxBlur(buffer, pixels, width, height, radius, false);
            }
        }

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * One box pass along rows (horizontal) or columns. Each output pixel is the mean of the
     * 2 * radius + 1 pixels around it; positions outside the picture repeat the edge pixel.
     */
    private static void boxBlur(int[] in, int[] out, int width, int height, int radius,
                                boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int step = horizontal ? 1 : width;
        // Every output is a mean over window pixels; radius 2 gives a window of 5.
        int window = 2 * radius + 1;

        for (int line = 0; line < lines; line++) {
            // A row starts at line * width and steps by 1. A column starts at its own index and
            // steps by width, so column 2 of a 4-wide picture visits 2, 6, 10 and so on.
            int start = horizontal ? line * width : line;
            int last = start + (length - 1) * step;
            // Running channel sums over the window. Each pixel costs one add and one subtract, so
            // a line costs the same for any radius.
            long a = 0, r = 0, g = 0, b = 0;

            // The window around position 0: radius copies of the first pixel on the left.
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * step];
                // Alpha uses the unsigned shift so that an alpha of 0xFF does not come out
                // negative; the other channels are masked instead.
                a += p >>> 24;
                r += (p >> 16) & 0xFF;
                g += (p >> 8) & 0xFF;
                b += p & 0xFF;
            }

            for (int i = 0; i < length; i++) {
                // Integer division truncates each mean: channel values 10, 20 and 31 with radius 1
                // give 61 / 3 = 20.
                out[start + i * step] = (int) ((a / window) << 24 | (r / window) << 16
                        | (g / window) << 8 | (b / window));

                // Slide: drop the leftmost pixel, take the next one on the right.
                int outIndex = i - radius;
                int inIndex = i + radius + 1;
                // Positions off either end take the first or last pixel, the same clamping used to
                // fill the first window. This keeps the sums equal to the sums of clamped windows.
                int pOut = outIndex < 0 ? in[start] : in[start + outIndex * step];
                int pIn = inIndex >= length ? in[last] : in[start + inIndex * step];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /**
     * Changes the bitmap in place, so it must be mutable. saturation 0 gives grey, 1 keeps the
     * colours; value scales the brightness (0.9 darkens by a tenth). Alpha is kept.
     */
    public static void changeSaturationAndValue(Bitmap bitmap, float saturation, float value) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int r = (p >> 16) & 0xFF;
            int g = (p >> 8) & 0xFF;
            int b = p & 0xFF;
            // Luminance weights of the usual saturation matrix.
            float grey = 0.213f * r + 0.715f * g + 0.072f * b;
            r = toChannel((grey + saturation * (r - grey)) * value);
            g = toChannel((grey + saturation * (g - grey)) * value);
            b = toChannel((grey + saturation * (b - grey)) * value);
            // The top byte of the original pixel is kept, so alpha is never scaled.
            pixels[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Rounds and clamps to 0..255, because a saturation or value above 1 can push a channel
     * outside the byte range.
     */
    private static int toChannel(float v) {
        int c = Math.round(v);
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
