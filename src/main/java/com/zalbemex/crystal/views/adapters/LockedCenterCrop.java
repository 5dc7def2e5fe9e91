/*
 * A Glide bitmap transformation that scales the source to the output width, centers it where it
 * falls short, and draws it through BitmapCropper into a pooled bitmap, filling uncovered space
 * with a color. On devices whose Build.MODEL is in LOCK_MODELS, all transforms share one
 * ReentrantLock and so run one at a time; elsewhere a lock that does nothing is used. The fill
 * color goes into the disk cache key.
 */
package com.zalbemex.crystal.views.adapters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.zalbemex.crystal.BitmapCropper;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import timber.log.Timber;

public class LockedCenterCrop extends BitmapTransformation {
    private static final byte[] ID_BYTES = "com.zalbemex.Truncated"
            .getBytes(com.bumptech.glide.load.Key.CHARSET);
    private static final Set<String> LOCK_MODELS =
            new HashSet<>(Arrays.asList("XT1085",
                    "XT1092",
                    "XT1093",
                    "XT1094",
                    "XT1095",
                    "XT1096",
                    "XT1097",
                    "XT1098",
                    "XT1031",
                    "XT1028",
                    "XT937C",
                    "XT1032",
                    "XT1008",
                    "XT1033",
                    "XT1035",
                    "XT1034",
                    "XT939G",
                    "XT1039",
                    "XT1040",
                    "XT1042",
                    "XT1045",
                    "XT1063",
                    "XT1064",
                    "XT1068",
                    "XT1069",
                    "XT1072",
                    "XT1077",
                    "XT1078",
                    "XT1079"));
    /**
     * The lock is chosen once, when the class loads, by matching Build.MODEL exactly against the
     * set.
     */
    private static final Lock LOCK =
            LOCK_MODELS.contains(Build.MODEL) ? new ReentrantLock() : new NoOpLock();

    private final int fillColor;

    public LockedCenterCrop(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Bitmap.getConfig can return null; ARGB_8888 is used for the pooled output bitmap in that
     * case.
     */
    private static Bitmap.Config getConfigOrDefault(Bitmap bitmap) {
        return bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The color is written as four big-endian bytes, so two fill colors give two disk cache
        // entries.
        messageDigest.update(ByteBuffer.allocate(4).putInt(fillColor).array());
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool,
                               @NonNull Bitmap toTransform,
                               int outWidth,
                               int outHeight) {
        // The output bitmap is taken from the pool before the lock, and it keeps the source's
        // alpha flag.
        Bitmap result = pool.get(outWidth, outHeight, getConfigOrDefault(toTransform));
        result.setHasAlpha(toTransform.hasAlpha());
        LOCK.lock();
        try {
            // Only the width sets the scale. For example, a 1000x1200 source into 500x800 scales
            // by 0.5 to 500x600, giving offsets x = 0 and y = (800 - 600) / 2 = 100. A 1000x2000
            // source scales to 500x1000, and the negative gap clamps to 0, so the image is drawn
            // from the top.
            float widthScale = (float) outWidth / toTransform.getWidth();
            float scaledHeight = toTransform.getHeight() * widthScale;
            float scaledWidth = toTransform.getWidth() * widthScale;
            Matrix m = new Matrix();
            m.setScale(widthScale, widthScale);
            m.postTranslate((Math.max(0.0f, outWidth - scaledWidth)) / 2,
                    (Math.max(0.0f, outHeight - scaledHeight)) / 2);
            Timber.d(String.format("transform (%d,%d) -> (%d,%d). Scale: %f",
                    toTransform.getWidth(),
                    toTransform.getHeight(),
                    outWidth,
                    outHeight,
                    widthScale));
            // If the alpha is set, then the color is not necessary
            final int color = toTransform.hasAlpha() ? Color.TRANSPARENT : fillColor;
            return BitmapCropper.cropBitmap(toTransform,
                    0,
                    0,
                    toTransform.getWidth(),
                    toTransform.getHeight(),
                    m,
                    true,
                    result,
                    color);
        } finally {
            // The finally block releases the lock even when cropping throws, so later transforms
            // on locked devices do not stall.
            LOCK.unlock();
        }
    }

    /**
     * Equality depends on type alone, and the constant hash keeps hashCode in line with that.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof LockedCenterCrop;
    }

    @Override
    public int hashCode() {
        return 1408229255;
    }

    /**
     * Stands in for a real lock: lock and unlock do nothing, and tryLock always succeeds. It has
     * no conditions, so newCondition throws.
     */
    private static final class NoOpLock implements Lock {

        NoOpLock() {
        }

        @NonNull
        @Override
        public Condition newCondition() {
            throw new UnsupportedOperationException("Should not be called");
        }

        @Override
        public void lock() {
            // Do Nothing
        }

        @Override
        public void lockInterruptibly() {
            // Do Nothing
        }

        @Override
        public boolean tryLock() {
            return true;
        }

        @Override
        public boolean tryLock(long time, @NonNull TimeUnit unit) {
            return true;
        }

        @Override
        public void unlock() {
            // Do Nothing
        }
    }
}
