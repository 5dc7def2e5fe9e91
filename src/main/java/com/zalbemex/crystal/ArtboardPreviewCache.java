/*
 * Keeps downscaled artboard thumbnail bitmaps in a process-wide LRU cache keyed by file path and
 * loads missing ones from disk off the main thread. The cache and the preview width are static and
 * created lazily through ensureCache, whose initCache calls updatePreviewQuality to derive the
 * width from a stored quality percentage and the display width. Changing quality evicts every
 * entry so later lookups reload at the new size.
 */
package com.zalbemex.crystal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import androidx.collection.LruCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalbemex.crystal.models.Artboard;

import timber.log.Timber;

public class ArtboardPreviewCache {

    /**
     * The limit and each entry are measured in bytes through sizeOf, so the cache bounds memory
     * rather than entry count.
     */
    private static LruCache<String, Bitmap> bitmapCache;
    private static int previewWidth;

    private static void ensureCache() {
        if (bitmapCache == null) {
            initCache();
        }
    }

    public static void clearCache() {
        ensureCache();
        bitmapCache.evictAll();
    }

    public static void removeBitmap(String thumbnailPath) {
        ensureCache();
        bitmapCache.remove(thumbnailPath);
    }

    public static Bitmap getPreview(String thumbnailPath, Artboard artboard) {
        // Decoding from disk can be slow, so this must run off the main thread.
        ThreadGuard.assertNotMainThread();
        ensureCache();

        Bitmap bitmap = bitmapCache.get(thumbnailPath);
        // A recycled bitmap left in the cache counts as a miss; the reload below replaces it under
        // the same key.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        } else {
            bitmap = ImageHelper.loadScaledBitmap(thumbnailPath, previewWidth, computePreviewHeight(artboard));
            // Failed loads are not cached, so the next call for the same path tries again.
            if (bitmap == null) {
                Timber.w("bitmap is null for artboard " + artboard.id + ": " +thumbnailPath);
            } else {
                bitmapCache.put(thumbnailPath, bitmap);
                logCacheStats();
            }
            return bitmap;
        }
    }

    private static int computePreviewHeight(Artboard artboard) {
        // Ensures previewWidth has been set from preferences before it is used.
        ensureCache();

        // Keeps the artboard's aspect ratio: with previewWidth 216 and a 360x640 artboard, 216 /
        // 360 * 640 = 384 px tall; the float cast avoids integer division.
        return Math.round((float) previewWidth / artboard.width * artboard.height);
    }

    static void initCache() {
        // Get memory class of this device, exceeding this amount will throw an
        // OutOfMemory exception.
        final int memClass = (int) Runtime.getRuntime().maxMemory();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = memClass / 8;
        Timber.d("cacheSize: " + cacheSize);

        WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);

        if (bitmapCache == null) {
            bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }

            };
        }

        // Sets previewWidth, which getPreview and computePreviewHeight depend on.
        updatePreviewQuality();
    }

    private static void logCacheStats() {
        Timber.d("Cache hits: " + bitmapCache.hitCount() + " misses: " + bitmapCache.missCount());
        Timber.d("Cache puts: " + bitmapCache.putCount() + " evictions: " + bitmapCache.evictionCount());
        float percent = bitmapCache.size() * 100f / (float) bitmapCache.maxSize();
        Timber.d("Cache size: " + bitmapCache.size() + "/" + bitmapCache.maxSize() + " (" + percent + ")");
    }

    public static void updatePreviewQuality() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        // Quality is a stored percentage defaulting to 20, which is 0.2 of the screen width; on a
        // 1080 px wide display that gives previewWidth 216.
        int qualityPref = sharedPref.getInt("KEY_PREF_PREVIEW_QUALITY", 20);
        float previewQuality = qualityPref / 100F;

        FirebaseCrashlytics.getInstance().setCustomKey("ARTBOARD_PREVIEW_QUALITY", previewQuality);

        WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        previewWidth = Math.round(size.x * previewQuality);

        // Cached bitmaps were scaled for the old width, so they are dropped to force reloads at
        // the new size.
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }
    }
}
