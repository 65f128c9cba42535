/*
 * Static bitmap operations that each draw into a new ARGB_8888 bitmap: a crop that fills the
 * target, a stretch, rounded corners and a circle mask, plus saving as JPEG and decoding from a
 * path. Paths go through toFilePath before they reach FileOutputStream or BitmapFactory, and it
 * strips a leading file: scheme.
 */
package com.zenbenex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers. Every method returns a new bitmap and leaves the source as it is, so callers may
 * recycle the source afterwards. Paths may carry a "file:" prefix.
 */
public class BitmapHelper {

    private static final String FILE_PREFIX = "file:";
    private static final int JPEG_QUALITY = 90;

    /**
     * Scales the source to cover width x height and cuts out the middle.
     */
    public static Bitmap createCenterCrop(Bitmap source, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The larger of the two ratios makes the scaled source cover both sides. For a 200x100
        // source drawn into 100x100, scale is max(0.5, 1.0) = 1.0.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        // Centres the scaled picture so the overflow is cut equally from both sides. In that
        // example the shift is ((100 - 200) / 2, 0) = (-50, 0), which keeps source columns 50 to
        // 149.
        matrix.postTranslate((width - source.getWidth() * scale) / 2f, (height - source.getHeight() * scale) / 2f);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Writes the bitmap as JPEG; false when the file can not be written.
     */
    public static boolean writeBitmap(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(toFilePath(path));
            // compress reports its own failure through its return value. Only an exception from
            // opening or writing the stream reaches the catch branch.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } catch (IOException e) {
            SLog.e("BitmapHelper", "writeBitmap " + path + ": " + e.getMessage());
            return false;
        } finally {
            // The stream is closed on every path, including the returns inside try and catch.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Null when the path is null or the file is missing or not an image.
     */
    public static Bitmap readPhoto(String path) {
        return path == null ? null : BitmapFactory.decodeFile(toFilePath(path));
    }

    /**
     * Stretches the whole source onto width x height without keeping its aspect ratio; bitmap
     * filtering smooths the scaling.
     */
    public static Bitmap getResizedBitmap(Bitmap source, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, new Rect(0, 0, source.getWidth(), source.getHeight()),
                new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * Corners rounded with the given radius in pixels; half the width gives a circle for a square.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The rounded rectangle is drawn first as an opaque mask. SRC_IN then keeps source pixels
        // only where the mask has alpha, so the corners stay transparent. If the source were drawn
        // first, there would be nothing to mask it with.
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    /**
     * The middle square of the source, cut to a circle.
     */
    public static Bitmap getCircleBitmap(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Offsets of the centred square: a 300x200 source gives size 200, left 50 and top 0, so
        // source columns 50 to 249 fill the circle.
        int left = (source.getWidth() - size) / 2;
        int top = (source.getHeight() - size) / 2;
        canvas.drawBitmap(source, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
        return result;
    }

    /**
     * Removes a leading file: only once, so "file:/a/b.jpg" becomes "/a/b.jpg"; any other path
     * passes unchanged.
     */
    private static String toFilePath(String path) {
        if (path.startsWith(FILE_PREFIX)) {
            path = path.substring(FILE_PREFIX.length());
        }
        return path;
    }
}
