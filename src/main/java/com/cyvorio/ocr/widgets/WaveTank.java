/*
 * Draws a tank with rounded corners whose fill level rises frame by frame, with two scrolling sine
 * waves on its surface. onSizeChanged builds one base sample per pixel column for each wave. Each
 * onDraw first rotates those samples by the current offsets, then paints every column as vertical
 * lines: the back color for the tank, then the front color from each wave's surface downward.
 * Columns within edgeMargin of either side are clipped to a circular corner profile. The level
 * advances once per drawn frame, and onSizeChanged must run before the first draw so the arrays
 * exist.
 */
package com.cyvorio.ocr.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.ocr.R;

/**
 * 水波+水箱
 */
public class WaveTank extends View {

    private int width;
    private int height;
    /**
     * Wave amplitude; the constructor turns it into pixels.
     */
    private float amplitude = 8.0F;
    private float phaseStep;
    /**
     * Columns each wave shifts per drawn frame.
     */
    private float speed1 = 21.4F;
    private float speed2 = 13.8F;
    private float[] baseWave1;
    private float[] baseWave2;
    private float[] wave1;
    private float[] wave2;
    private int offset1;
    private int offset2;
    private DrawFilter drawFilter;
    private Paint backPaint;
    private Paint frontPaint;
    /**
     * Milliseconds per frame, used by setAnimationTime to turn a duration into a frame count.
     */
    private final int frameDivisor = 50;
    private float progress;
    /**
     * Corner radius in pixels, also the width of the clipped edge columns.
     */
    private float edgeMargin = 16.0F;
    private int frontColor = -16548365;
    private int backColor = -12013835;

    private final int baseOffset = 0;
    /**
     * A frame count once set through setAnimationTime, compared against elapsedTime.
     */
    private int animationTime = 500;
    private float elapsedTime = 0.0F;
    private boolean running = false;
    private boolean ready = false;

    public WaveTank(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.WaveView);
            this.amplitude = ta.getDimension(0, DimenUtils.dpToPx(context, this.amplitude));
            this.edgeMargin = ta.getDimension(2, DimenUtils.dpToPx(context, this.edgeMargin));
            this.frontColor = ta.getColor(3, this.frontColor);
            this.backColor = ta.getColor(1, this.backColor);
            // The speed defaults are passed as they are, with no dp conversion.
            this.speed1 = ta.getDimension(4, this.speed1);
            this.speed2 = ta.getDimension(5, this.speed2);
            ta.recycle();
        }

        initPaints();
    }

    private void initPaints() {
        this.frontPaint = new Paint();
        this.backPaint = new Paint();
        this.frontPaint.setAntiAlias(true);
        this.frontPaint.setStyle(Paint.Style.FILL);
        this.frontPaint.setColor(this.frontColor);
        this.backPaint.setAntiAlias(true);
        this.backPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.backPaint.setColor(this.backColor);
        this.drawFilter = new PaintFlagsDrawFilter(0, 3);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.setDrawFilter(this.drawFilter);
        shiftWaves();
        // Each drawn frame advances elapsedTime by one, up to animationTime (a frame count), so the
        // level rises to full over the animation. animationTime must not be 0.
        this.elapsedTime = Math.min(this.elapsedTime + 1, this.animationTime);
        this.progress = this.elapsedTime / this.animationTime;
        float roundTopY = 0.0F;

        for (int i = 0; i < this.width; ++i) {
            if (i < this.edgeMargin || i > (float) this.width - this.edgeMargin) {
                // Corner height at this column is r - sqrt(r² - (r - d)²), where d is the distance
                // to the nearer side; with edgeMargin 16, column 0 gives 16 and column 8 gives
                // about 2.1.
                roundTopY = this.edgeMargin - (float) Math.pow((double) (this.edgeMargin * this.edgeMargin - (this.edgeMargin - (float) Math.min(i, this.width - i)) * (this.edgeMargin - (float) Math.min(i, this.width - i))), 0.5D);
                canvas.drawLine((float) i, roundTopY, (float) i, Math.max((float) this.height - roundTopY, roundTopY), this.backPaint);
                // The fill top is the progress level minus this column's wave sample, clamped
                // between the corner top and the corner bottom.
                canvas.drawLine((float) i, Math.max(Math.min((float) this.height - (float) this.height * this.progress - this.wave1[i], (float) this.height - roundTopY), roundTopY), (float) i, (float) this.height - roundTopY, this.frontPaint);
                canvas.drawLine((float) i, Math.max(Math.min((float) this.height - (float) this.height * this.progress - this.wave2[i], (float) this.height - roundTopY), roundTopY), (float) i, (float) this.height - roundTopY, this.frontPaint);
            } else {
                // roundTopY still holds the value from the last left-edge column, which is close
                // to 0.
                canvas.drawLine((float) i, roundTopY, (float) i, (float) this.height, this.backPaint);
                // Example: height 200 and progress 0.25 put the level at y 150, raised or lowered
                // by the wave sample.
                canvas.drawLine((float) i, (float) this.height - (float) this.height * this.progress - this.wave1[i], (float) i, (float) this.height, this.frontPaint);
                canvas.drawLine((float) i, (float) this.height - (float) this.height * this.progress - this.wave2[i], (float) i, (float) this.height, this.frontPaint);
            }
        }

        // Offsets advance after drawing; the int cast drops the fraction, so 0 + 21.4 gives 21.
        this.offset1 = (int) ((float) this.offset1 + this.speed1);
        this.offset2 = (int) ((float) this.offset2 + this.speed2);
        // Wrapping to 0 keeps the offset within the array length that shiftWaves copies.
        if (this.offset1 >= this.width) {
            this.offset1 = 0;
        }

        if (this.offset2 > this.width) {
            this.offset2 = 0;
        }
    }

    private void shiftWaves() {
        // Rotates the base samples left by the offset: with width 100 and offset 30, wave[0..69] =
        // base[30..99] and wave[70..99] = base[0..29].
        System.arraycopy(this.baseWave1, this.offset1, this.wave1, 0, this.baseWave1.length - this.offset1);
        System.arraycopy(this.baseWave1, 0, this.wave1, this.baseWave1.length - this.offset1, this.offset1);
        System.arraycopy(this.baseWave2, this.offset2, this.wave2, 0, this.baseWave2.length - this.offset2);
        System.arraycopy(this.baseWave2, 0, this.wave2, this.baseWave2.length - this.offset2, this.offset2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // Offsets reset because the arrays are rebuilt at the new width.
        this.offset1 = 0;
        this.offset2 = 0;
        this.baseWave1 = new float[this.width];
        this.baseWave2 = new float[this.width];
        this.wave1 = new float[this.width];
        this.wave2 = new float[this.width];
        // 6π across the width gives baseWave1 three full periods; the 4π below gives baseWave2
        // two, so the two surfaces differ in wavelength.
        this.phaseStep = (float) (6.0D * Math.PI / (double) this.width);

        int i;
        for (i = 0; i < this.width; ++i) {
            this.baseWave1[i] = (float) ((double) this.amplitude * Math.sin((double) this.phaseStep * (double) i) + (double) this.baseOffset);
        }

        this.phaseStep = (float) (4.0D * Math.PI / (double) this.width);

        for (i = 0; i < this.width; ++i) {
            this.baseWave2[i] = (float) ((double) this.amplitude * Math.sin((double) this.phaseStep * (double) i) + (double) this.baseOffset);
        }
    }

    public void setAnimationTime(int ms) {
        // Converts ms to frames: 2000 ms gives 40, and durations under 50 ms round down to 0.
        this.animationTime = ms / this.frameDivisor;
    }
}
