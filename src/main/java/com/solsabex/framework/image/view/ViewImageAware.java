/*
 * Wraps an ImageView as an image target: size comes from the view's measured size, images go
 * straight into the view, and the id and tag are the view's own. Each method copes with a null
 * view, falling back to the display size, the wrapper's own hash or a null tag, and skipping image
 * sets.
 */
package com.solsabex.framework.image.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.solsabex.framework.image.ImageAware;
import com.solsabex.framework.image.LoadedFrom;

public class ViewImageAware implements ImageAware {

    private Context context;

    protected ImageView imageView;

    public ViewImageAware(Context context, ImageView aView) {
        this.context = context;
        this.imageView = aView;
    }

    @Override
    public int getWidth() {
        // Measured width is 0 until the view has been measured, so an unmeasured or absent view
        // reports the display width instead.
        if (imageView == null || imageView.getMeasuredWidth() == 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.widthPixels;
        }

        return imageView.getMeasuredWidth();
    }

    @Override
    public int getHeight() {
        if (imageView == null || imageView.getMeasuredHeight() == 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            return dm.heightPixels;
        }

        return imageView.getMeasuredHeight();
    }

    @Override
    public View getWrappedView() {
        return imageView;
    }

    @Override
    public int getId() {
        // Using the view's hash gives two wrappers of one ImageView the same id.
        return (imageView == null ? super.hashCode() : imageView.hashCode());
    }

    @Override
    public Object getTag() {
        return (imageView == null ? null : imageView.getTag());
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, LoadedFrom loadedFrom) {
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public boolean isCollected() {
        return false;
    }
}
