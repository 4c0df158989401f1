/*
 * Draws an image clipped to a circle, with a white ring and a blue progress arc on top. onMeasure
 * makes the view square, based on the smaller measured side plus the border. onDraw fills the
 * circle with a BitmapShader, taken first from a bitmap loaded by URL, then from a BitmapDrawable
 * set on the view; otherwise it falls back to normal ImageView drawing. progress divided by
 * maxValue sets the arc's sweep, which starts at the top and runs clockwise.
 */
package com.cyvorio.rc.commons.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.solsabex.framework.image.ImageLoadListener;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.rc.commons.R;

public class CircleImageView extends AppCompatImageView {
    private Bitmap bitmap;
    private Context context;
    private int radius;
    private int center;
    private float sweepAngle;
    /**
     * Ring width in pixels; it also moves the circle's center in from the edge.
     */
    private int borderWidth = 10;
    private int progress;
    private int maxValue;
    private float scale;
    private String imageUrl;

    private Paint fillPaint, strokePaint;

    public CircleImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: 200x160 measured gives radius 80, center 90 and a final size of 180x180.
        radius = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2;
        center = borderWidth + radius;
        setMeasuredDimension(center * 2, center * 2);
    }

    public void setImageUrl(String url) {
        this.imageUrl = url;
        ImageLoader.getInstance().display(url, null, new ImageLoadListener(){
            @Override
            public void onLoadProgress(String url, View view, int progress, int total) {

            }

            @Override
            public void onLoadComplete(String url, Bitmap bitmap, Object padding) {
                // The previous loaded bitmap is recycled before the new one replaces it.
                if (CircleImageView.this.bitmap!=null&&!CircleImageView.this.bitmap.isRecycled()){
                    CircleImageView.this.bitmap.recycle();
                    CircleImageView.this.bitmap = null;
                }
                CircleImageView.this.bitmap = bitmap;
                // postInvalidate lets the redraw be requested from whatever thread the loader
                // calls back on.
                CircleImageView.this.postInvalidate();
            }
        });
    }

    public void setprogress(int progress) {
        this.progress = progress;
        // invalidate must be called on the UI thread, so setprogress belongs there.
        invalidate();
    }

    public void setMaxValue(int maxValue) {
        // No redraw is triggered here; the new maximum shows on the next draw.
        this.maxValue = maxValue;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        fillPaint = new Paint();
        strokePaint = new Paint();
        fillPaint.setAntiAlias(true);
        strokePaint.setAntiAlias(true);
        Drawable drawable = getDrawable();
        if (bitmap != null) {
            BitmapShader bitmapShader;
            bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // The shorter bitmap side is scaled to the diameter: radius 80 and a 400x320 bitmap
            // give 160 / 320 = 0.5.
            scale = this.radius * 2.0f / Math.min(bitmap.getHeight(), bitmap.getWidth());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            bitmapShader.setLocalMatrix(matrix);
            fillPaint.setShader(bitmapShader);
            canvas.drawCircle(center, center, this.radius, fillPaint);
        } else if (drawable instanceof BitmapDrawable) {
            // This branch handles an ImageView drawable that is a BitmapDrawable.
            BitmapDrawable bd = (BitmapDrawable) drawable;
            Bitmap bm = bd.getBitmap();
            BitmapShader bitmapShader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            scale = (this.radius * 2.0f) / Math.min(bm.getHeight(), bm.getWidth());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            bitmapShader.setLocalMatrix(matrix);
            fillPaint.setShader(bitmapShader);
            canvas.drawCircle(center, center, this.radius, fillPaint);
        } else {
            super.onDraw(canvas);
        }
        // The ring is drawn in all three branches, including the fallback.
        drawRing(canvas);
    }

    private void drawRing(Canvas canvas) {
        strokePaint.setShader(null);
        // The full white ring is drawn first so the blue arc covers it.
        strokePaint.setColor(getResources().getColor(R.color.white));
        strokePaint.setStrokeWidth(borderWidth);
        strokePaint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(center, center, this.radius, strokePaint);

        // The arc's rectangle is the circle's bounding box, from borderWidth to the diameter plus
        // borderWidth.
        RectF rect = new RectF(borderWidth, borderWidth, this.radius * 2 + borderWidth, this.radius * 2 + borderWidth);
        strokePaint.setShader(null);
        strokePaint.setColor(getResources().getColor(R.color.blue_default));
        strokePaint.setStrokeWidth(borderWidth);
        if (progress == 0) {
            strokePaint.setStrokeCap(Paint.Cap.SQUARE);
        } else {
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
        }
        // Example: progress 30 of a max of 120 gives 90 degrees; the start angle -90 is twelve
        // o'clock.
        sweepAngle = progress * 360.0f / maxValue;
        canvas.drawArc(rect, -90, sweepAngle, false, strokePaint);

    }
}
