/*
 * Shows a bitmap cropped to a circle in an ImageView, with an optional ring around it.
 * setImageBitmap wraps each bitmap in CircleBitmapDrawable, whose shader paints the bitmap and
 * whose radius and shader matrix are redone whenever the drawable's bounds change, so the circle
 * follows the drawn size rather than the bitmap's.
 */
package com.solsabex.framework.image.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solsabex.framework.image.LoadedFrom;

public class CircleImageAware extends ViewImageAware {

    /**
     * Color of the border
     */
    protected Integer borderColor;
    /**
     * Stroke width of the border
     */
    protected float borderWidth;

    public CircleImageAware(final ImageView aView) {
        super(aView.getContext(), aView);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, LoadedFrom loadedFrom) {
        // The LoadedFrom value is not used; a null borderColor gives a drawable without a ring.
        imageView.setImageDrawable(new CircleBitmapDrawable(bitmap, borderColor, borderWidth));
    }

    public static class CircleBitmapDrawable extends Drawable {
        /**
         * RectF for intermediate computations
         */
        protected final RectF mRect = new RectF();
        /**
         * RectF for intermediate computations
         */
        protected final RectF mBitmapRect;
        /**
         * Shader used for drawing the bitmap
         */
        protected final BitmapShader bitmapShader;
        /**
         * Paint used for drawing
         */
        protected final Paint bitmapPaint;
        /**
         * Radius of the circle (half of the minimal side)
         */
        protected float radius;
        /**
         * Paint for drawing border
         */
        protected final Paint borderPaint;
        /**
         * Stroke width of the border
         */
        protected final float borderWidth;
        /**
         * Radius of the border
         */
        protected float borderRadius;

        public CircleBitmapDrawable(Bitmap bitmap, Integer borderColor, float borderWidth) {
            // Integer division: a 101 by 80 bitmap gives radius 40, which holds until the first
            // bounds change.
            radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2;
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

            mBitmapRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

            bitmapPaint = new Paint();
            bitmapPaint.setAntiAlias(true);
            bitmapPaint.setShader(bitmapShader);

            bitmapPaint.setFilterBitmap(true);
            bitmapPaint.setDither(true);

            if (borderColor == null) {
                borderPaint = null;
            } else {
                borderPaint = new Paint();
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setColor(borderColor);
                borderPaint.setStrokeWidth(borderWidth);
                borderPaint.setAntiAlias(true);
            }

            this.borderWidth = borderWidth;
            // The stroke is centred on borderRadius, so half its width lies inside it: radius 40
            // and width 4 give borderRadius 38, painting from 36 to 40 and staying within the
            // circle.
            borderRadius = radius - borderWidth / 2;
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            mRect.set(0, 0, bounds.width(), bounds.height());
            // The same integer halving as in the constructor, now of the drawn size, so bounds of
            // 200 by 150 give radius 75.
            radius = Math.min(bounds.width(), bounds.height()) / 2;
            borderRadius = radius - borderWidth / 2;

            // Resize the original bitmap to fit the new bound
            Matrix shaderMatrix = new Matrix();
            // FILL stretches the bitmap to the bounds on each axis separately, so a bitmap shaped
            // unlike the bounds is distorted before the circle crops it.
            shaderMatrix.setRectToRect(mBitmapRect, mRect, Matrix.ScaleToFit.FILL);
            bitmapShader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            // Centred at (radius, radius) in canvas coordinates, so with unequal sides the part of
            // the longer side beyond the diameter stays empty.
            canvas.drawCircle(radius, radius, radius, bitmapPaint);
            if (borderPaint != null) {
                canvas.drawCircle(radius, radius, borderRadius, borderPaint);
            }
        }

        @Override
        public int getOpacity() {
            // Translucent because everything outside the circle is left transparent.
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            // Only the bitmap paint changes; the ring keeps its own alpha.
            bitmapPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            bitmapPaint.setColorFilter(cf);
        }
    }
}
