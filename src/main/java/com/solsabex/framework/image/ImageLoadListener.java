/*
 * Callbacks for an image load: progress as current and total counts, and completion with the
 * bitmap.
 */
package com.solsabex.framework.image;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadListener {

    void onLoadComplete(String imageUrl, Bitmap loadedImage, Object extra);

    void onLoadProgress(String imageUrl, View view, int current, int total);
}
