/*
 * Wraps one Bitmap in a type declared Serializable; getBitmap returns the instance passed to the
 * constructor.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.model;

import android.graphics.Bitmap;

import java.io.Serializable;

public class BitmapWrapper implements Serializable {
    private Bitmap bitmap;

    public BitmapWrapper(Bitmap bm) {
        bitmap = bm;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
