/*
 * Process-wide singleton holding one scanned bitmap wrapped in a BitmapHolder; setBitmap replaces
 * any earlier one and clear drops the reference.
 */
package com.cyvorio.library.bitmap;

import android.graphics.Bitmap;

import com.cyvorio.library.scanthing.image.BitmapHolder;

public class ScanBitmapHolder {

    private volatile static ScanBitmapHolder instance;

    private ScanBitmapHolder() {
    }

    public static ScanBitmapHolder getInstance() {
        // Double-checked locking: the volatile field lets the second check see a fully built
        // instance.
        if (instance == null) {
            synchronized (ScanBitmapHolder.class) {
                if (instance == null) {
                    instance = new ScanBitmapHolder();
                }
            }
        }
        return instance;
    }

    public BitmapHolder scanImage;

    public void setBitmap(Bitmap bitmap) {
        clear();
        this.scanImage = new BitmapHolder(bitmap);
    }

    public void clear() {
        if (this.scanImage != null) {
            this.scanImage = null;
        }
    }
}
