/*
 * Declares image loading either into an ImageAware, with a desired size and a listener, or
 * straight to a returned Bitmap.
 */
package com.solsabex.framework.image;

import android.content.Context;
import android.graphics.Bitmap;

public interface BitmapLoader {

    void loadInto(Context context, String source, ImageAware aware,
                  int desiredWidth, int desiredHeight, ImageLoadListener listener);

    Bitmap loadBitmap(Context context, String source, ImageSize expectedSize);
}
