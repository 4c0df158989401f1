/*
 * Image target with no view: it reports the display's pixel size as its own size and drops any
 * image or drawable set on it.
 */
package com.solsabex.framework.image.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;

import com.solsabex.framework.image.ImageAware;
import com.solsabex.framework.image.LoadedFrom;

public class ScreenImageAware implements ImageAware {

    private Context context;

    public ScreenImageAware(Context context) {
        this.context = context;
    }

    @Override
    public int getWidth() {
        // Read afresh from the resources on each call rather than stored, so the answer follows
        // the current display metrics.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    @Override
    public int getHeight() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    @Override
    public View getWrappedView() {
        return null;
    }

    @Override
    public boolean isCollected() {
        return false;
    }

    @Override
    public int getId() {
        // Object's identity hash, so each instance has its own id.
        return super.hashCode();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, LoadedFrom from) {
    }

    @Override
    public Object getTag() {
        return null;
    }
}
