/*
 * Declares an image target: its size, its view if any, an id and a tag, and setters for a drawable
 * or a bitmap with its source.
 */
package com.solsabex.framework.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

public interface ImageAware {

    int getWidth();

    int getHeight();

    View getWrappedView();

    boolean isCollected();

    int getId();

    void setImageDrawable(Drawable drawable);

    void setImageBitmap(Bitmap bitmap, LoadedFrom from);

    Object getTag();
}
