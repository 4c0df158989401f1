/*
 * ImageLoader display target that wraps each loaded bitmap in a RoundedDrawable, first converting
 * it to grayscale when asked. RoundedDrawable paints the bitmap through a clamped BitmapShader
 * into a rounded-rect path. onBoundsChange maps the bitmap rectangle, inset by padding, onto the
 * view bounds, also inset. draw then fills the rounded path with that shader, so the corners are
 * clipped.
 */
package com.cyvorio.rc.ocr.scanthing.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.solsabex.framework.image.LoadedFrom;
import com.solsabex.framework.image.view.ViewImageAware;

public class RoundedImageDisplayer extends ViewImageAware {

    /**
     * 圆角半径
     * 从左上开始，顺时针四个点
     */
    protected final int topRadius;
    /**
     * Radius used for both bottom corners, while topRadius covers both top corners.
     */
    protected final int bottomRadius;
    /**
     * 图片与view的边距
     */
    protected final int padding;

    /**
     * When true, each bitmap is copied through a zero-saturation filter before display.
     */
    protected boolean grayscale;

    /**
     * Same radius on all four corners, no padding, no grayscale.
     */
    public RoundedImageDisplayer(ImageView imageView, int radius) {
        this(imageView, radius, radius, 0, false);
    }

    public RoundedImageDisplayer(ImageView imageView, int topRadius, int bottomRadius, int
            padding, boolean grayScale) {
        super(imageView.getContext(), imageView);
        this.topRadius = topRadius;
        this.bottomRadius = bottomRadius;
        this.padding = padding;
        this.grayscale = grayScale;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, LoadedFrom loadedFrom) {
        // In the grayscale branch the view is updated only if a usable copy came back; otherwise
        // the view keeps its current drawable.
        if (!grayscale) {
            imageView.setImageDrawable(new RoundedDrawable(bitmap, topRadius, bottomRadius, padding));
        } else {
            Bitmap bmp = toGrayscale(bitmap);
            if (bmp != null && !bmp.isRecycled()) {
                imageView.setImageDrawable(new RoundedDrawable(bmp, topRadius, bottomRadius, padding));
            }
        }
    }

    private Bitmap toGrayscale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();
        // The copy uses ARGB_4444 (4 bits per channel), so gradients band more than in the source;
        // the source bitmap itself is left unchanged.
        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    public static class RoundedDrawable extends Drawable{

        protected final float topRadius;
        protected final float bottomRadius;
        protected final int padding;

        /**
         * Empty until onBoundsChange runs, so draw paints nothing before bounds are set.
         */
        protected final RectF drawRect = new RectF();
        protected final RectF shaderBounds;
        protected final BitmapShader shader;
        protected final Paint paint;

        private Path path;

        public RoundedDrawable(Bitmap bitmap, int topRadius, int bottomRadius, int padding) {
            this.topRadius = topRadius;
            this.bottomRadius = bottomRadius;
            this.padding = padding;

            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The bitmap area inset by padding; for example, 200x100 with padding 10 gives
            // (10,10,190,90).
            shaderBounds = new RectF(padding, padding, bitmap.getWidth() - padding, bitmap.getHeight() - padding);

            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setShader(shader);
            paint.setFilterBitmap(true);
            paint.setDither(true);

            // Reused on every draw and reset each time.
            path = new Path();
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            // FILL stretches each axis separately, so the aspect ratio is not kept: a 180x80
            // shaderBounds into a 280x280 drawRect scales x by about 1.56 and y by 3.5.
            drawRect.set(padding, padding, bounds.width() - padding, bounds.height() - padding);

            Matrix shaderMatrix = new Matrix();
            shaderMatrix.setRectToRect(shaderBounds, drawRect, Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(shaderMatrix);
        }

        @Override
        public void draw(Canvas canvas) {
            path.reset();
            // The array holds x,y radius pairs for top-left, top-right, bottom-right and
            // bottom-left, so the first four values set the top corners.
            path.addRoundRect(drawRect,
                    new float[]{
                            topRadius, topRadius, topRadius, topRadius,
                            bottomRadius, bottomRadius, bottomRadius, bottomRadius
                    },
                    Path.Direction.CCW);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int i) {
            paint.setAlpha(i);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the clipped corners leave transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }
    }

}
