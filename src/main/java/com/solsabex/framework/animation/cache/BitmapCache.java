package com.solsabex.framework.animation.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmap caches
 *
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    private BitmapCache(int maxSize) {
        super(maxSize);
    }

    /**
     * initialize cache,default cache size
     */
    public static BitmapCache create() {
        // The limit is 10 * 1024 kilobytes; sizeOf reports each entry in kilobytes.
        return new BitmapCache(10 * 1024);
    }

    /**
     * called when a cached bitmap is removed
     */
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        onEntryRemoved(evicted, key, oldValue, newValue);
    }

    protected void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        return sizeOfBitmap(key, value) / 1024;
    }

    /**
     * get each bitmap bytes
     */
    protected int sizeOfBitmap(String key, Bitmap bitmap) {
        int size = 0;
        if (bitmap == null || bitmap.isRecycled()) {
            return size;
        }
        // Assumes 4 bytes per pixel: a 100x100 bitmap counts as 40000. Null or recycled bitmaps
        // count as 0.
        size = bitmap.getWidth() * bitmap.getHeight() * 4;
        return size;
    }

}
