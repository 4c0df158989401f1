/*
 * Process-wide single holder for one Bitmap wrapped in a BitmapWrapper: setBitmap replaces any
 * earlier wrapper, getBitmap reads it back, and clear drops the reference.
 */
package com.cyvorio.rc.ocr.scanthing.util;

import android.graphics.Bitmap;

import com.cyvorio.rc.ocr.scanthing.newalbum.model.BitmapWrapper;

public class BitmapCache {

    public BitmapWrapper holder;

    private static volatile BitmapCache instance;

    private BitmapCache() {
    }

    /**
     * Double-checked locking: the volatile field lets threads that skip the lock see an instance
     * fully built inside it.
     */
    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }
        return instance;
    }

    public void setBitmap(Bitmap bitmap) {
        clear();
        holder = new BitmapWrapper(bitmap);
    }

    /**
     * Needs a prior setBitmap, because holder is null before the first set and after clear, and
     * this call then throws NullPointerException.
     */
    public Bitmap getBitmap() {
        return holder.getBitmap();
    }

    public void clear() {
        if (holder != null) {
            holder = null;
        }
    }


}
