/*
 * Wraps one bitmap in a final field that the constructor sets once.
 */
package com.cyvorio.rc.ocr.scanthing.data.bean;

import android.graphics.Bitmap;

/**
 * A picture cut out of a scanned page.
 */
public class ScanBitmap {

    public final Bitmap bitmap;

    public ScanBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
