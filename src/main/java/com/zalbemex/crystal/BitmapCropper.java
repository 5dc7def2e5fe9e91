/*
 * Copies a rectangle of a source bitmap into a bitmap the caller supplies, optionally through a
 * matrix, and first fills the output with a background color unless that color is transparent. The
 * arguments are validated before anything is drawn. An immutable source that is requested whole
 * with no transform is returned as is, and in that case the output bitmap is left untouched.
 */
package com.zalbemex.crystal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BitmapCropper {

    private static void checkSize(int w, int h) {
        if (w <= 0) {
            throw new IllegalArgumentException("width must be > 0");
        }
        if (h <= 0) {
            throw new IllegalArgumentException("height must be > 0");
        }
    }

    private static void checkOffset(int x, int y) {
        if (x < 0) {
            throw new IllegalArgumentException("x must be >= 0");
        }

        if (y < 0) {
            throw new IllegalArgumentException("y must be >= 0");
        }
    }

    public static Bitmap cropBitmap(@NonNull Bitmap source, int x, int y, int width, int height, @Nullable Matrix m,
                                    boolean filter, @NonNull Bitmap mOutputBitmap, @ColorInt int color) {

        // Offsets must be non-negative, sizes must be positive, and the rectangle must fit inside
        // the source: on a 100-wide source, x = 10 with width = 50 passes because 60 <= 100, while
        // x = 60 fails because 110 > 100.
        checkOffset(x, y);
        checkSize(width, height);

        if (x + width > source.getWidth()) {
            throw new IllegalArgumentException("x + width must be <= bitmap.width()");
        }
        if (y + height > source.getHeight()) {
            throw new IllegalArgumentException("y + height must be <= bitmap.height()");
        }

        // check if we can just return our argument unchanged
        if (!source.isMutable() && x == 0 && y == 0 && width == source.getWidth() && height == source.getHeight() &&
                (m == null || m.isIdentity())) {
            return source;
        }

        // The source rectangle maps onto an equal-sized rectangle anchored at (0, 0), so the crop
        // lands in the output's top-left corner before the matrix applies.
        final Rect srcR = new Rect(x, y, x + width, y + height);
        final RectF dstR = new RectF(0, 0, width, height);
        final Rect bitmapRect = new Rect(0, 0, mOutputBitmap.getWidth(), mOutputBitmap.getHeight());

        final RectF deviceR = new RectF();
        Paint paint;

        // Only a transform gets a Paint, with filtering as requested. Anti-aliasing is added when
        // the matrix rotates or skews, because the rectangle then stops being axis-aligned.
        // Without a transform the draw uses a null paint.
        final boolean transformed = m != null && !m.isIdentity();

        if (transformed) {
            boolean transformedHasNonTranslate = !m.rectStaysRect();
            m.mapRect(deviceR, dstR);

            paint = new Paint();
            paint.setFilterBitmap(filter);
            if (transformedHasNonTranslate) {
                paint.setAntiAlias(true);
            }
        } else {
            paint = null;
        }

        // The output takes on the source's density, alpha and premultiplied flags, so it is
        // treated like the source when it is drawn.
        mOutputBitmap.setDensity(source.getDensity());
        mOutputBitmap.setHasAlpha(source.hasAlpha());
        mOutputBitmap.setPremultiplied(source.isPremultiplied());

        final Canvas canvas = new Canvas(mOutputBitmap);

        // The fill covers the whole output bitmap, not just the crop area, so any part the matrix
        // leaves uncovered shows this color.
        if (color != Color.TRANSPARENT) {
            final Paint p = new Paint();
            p.setColor(color);
            canvas.drawRect(bitmapRect, p);
        }

        canvas.concat(m);
        canvas.drawBitmap(source, srcR, dstR, paint);
        // Detaches the output from the canvas before it is returned.
        canvas.setBitmap(null);

        return mOutputBitmap;
    }
}
