// Stand-in for ImageViewTouchBase of the package-renamed copy of ImageViewZoom
// (github.com/sephiroth74/ImageViewZoom), which no Maven registry serves in this form; written
// from the app's callers.
package com.cyvorio.rc.ocr.scanthing.widget.photoView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture can be zoomed and moved. The picture first stands centred as the
 * display type says; a zoom (1 = that first size, up to {@link #MAX_ZOOM}) and a pan are applied
 * on top. The picture is kept centred where it is smaller than the view and never leaves a gap at
 * an edge where it is larger.
 */
public class ImageViewTouchBase extends ImageView {

    /**
     * How the picture first fits the view.
     */
    public enum DisplayType {
        /**
         * At its own size.
         */
        NONE,
        /**
         * Scaled up or down to fit inside the view.
         */
        FIT_TO_SCREEN
    }

    /**
     * This maximum is fixed, unlike ImageViewZoom, which works the largest zoom out from the
     * picture and view sizes and lets it be set.
     */
    protected static final float MAX_ZOOM = 3f;

    private DisplayType displayType = DisplayType.NONE;
    private final Matrix baseMatrix = new Matrix();
    protected final Matrix suppMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    private final float[] matrixValues = new float[9];

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        if (type != displayType) {
            displayType = type;
            resetMatrix();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetMatrix();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetMatrix();
    }

    /**
     * Back to the first size and place.
     */
    protected void resetMatrix() {
        suppMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float w = drawable.getIntrinsicWidth();
        float h = drawable.getIntrinsicHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float scale = 1f;
        if (displayType == DisplayType.FIT_TO_SCREEN) {
            scale = Math.min(viewWidth / w, viewHeight / h);
        }
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((viewWidth - w * scale) / 2f, (viewHeight - h * scale) / 2f);
    }

    private void applyMatrix() {
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        setImageMatrix(displayMatrix);
    }

    /**
     * The current zoom over the first size.
     */
    public float getScale() {
        suppMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    /**
     * Zooms to the given scale (kept within 1..MAX_ZOOM) around the point (px, py) of the view.
     */
    public void zoomTo(float scale, float px, float py) {
        scale = Math.max(1f, Math.min(MAX_ZOOM, scale));
        float delta = scale / getScale();
        suppMatrix.postScale(delta, delta, px, py);
        keepInBounds();
        applyMatrix();
    }

    /**
     * Moves the picture by (dx, dy) px, as far as its edges allow.
     */
    public void panBy(float dx, float dy) {
        suppMatrix.postTranslate(dx, dy);
        keepInBounds();
        applyMatrix();
    }

    /**
     * The picture's bounds in view coordinates, or null without a picture.
     */
    protected RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(suppMatrix);
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        m.mapRect(rect);
        return rect;
    }

    private void keepInBounds() {
        RectF rect = getBitmapRect();
        if (rect == null) {
            return;
        }
        suppMatrix.postTranslate(correction(rect.left, rect.right, getWidth()),
                correction(rect.top, rect.bottom, getHeight()));
    }

    /**
     * Shift that centres a span smaller than the view or closes a gap at either end of a larger
     * one.
     */
    private static float correction(float start, float end, float viewSize) {
        float size = end - start;
        if (size <= viewSize) {
            return (viewSize - size) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
