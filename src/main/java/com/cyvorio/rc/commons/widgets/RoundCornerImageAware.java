/*
 * Serves as the image loader's view target: when a bitmap arrives, setImageBitmap wraps it in a
 * RoundCornerDrawable, which scales and centres the bitmap through a shader matrix whenever its
 * bounds change and paints a rounded rectangle with that shader.
 */
package com.cyvorio.rc.commons.widgets;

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
import com.solsabex.framework.image.view.ViewImageAware;

/**
 * Image target that shows the loaded bitmap centre-cropped into the view with rounded corners of
 * the given radius in pixels.
 */
public class RoundCornerImageAware extends ViewImageAware {

    private final int radius;

    public RoundCornerImageAware(ImageView imageView, int radius) {
        super(imageView.getContext(), imageView);
        this.radius = radius;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap, LoadedFrom loadedFrom) {
        // loadedFrom is not used; every bitmap gets a new drawable, so the corners apply whatever
        // its source.
        imageView.setImageDrawable(new RoundCornerDrawable(bitmap, radius));
    }

    /**
     * Fills its bounds with the bitmap, centre-cropped, inside a rounded rectangle. It has no
     * intrinsic size, so an ImageView stretches it over the whole view.
     */
    static class RoundCornerDrawable extends Drawable {

        private final Bitmap bitmap;

        private final BitmapShader shader;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        private final RectF rect = new RectF();

        private final float radius;

        RoundCornerDrawable(Bitmap bitmap, float radius) {
            this.bitmap = bitmap;
            this.radius = radius;
            // CLAMP repeats the edge pixels beyond the bitmap, but the centre-crop scale set in
            // onBoundsChange always covers the bounds, so no clamped edge shows.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);
            rect.set(bounds);
            // The larger ratio makes the bitmap cover both sides: a 100×50 bitmap in 200×200
            // bounds scales by max(2, 4) = 4 to 400×200.
            float scale = Math.max(bounds.width() / (float) bitmap.getWidth(),
                    bounds.height() / (float) bitmap.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            // The overflow is split evenly: (200 - 400) / 2 = -100, so 100 px are cut from each
            // side horizontally and none vertically.
            matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2,
                    bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2);
            shader.setLocalMatrix(matrix);
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Translucent because the rounded corners leave transparent pixels.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
