// Stand-in for CheckView of the package-renamed copy of Matisse's internal widgets
// (github.com/zhihu/Matisse), which no Maven registry serves in this form; written from the app's
// callers.
package com.cyvorio.rc.ocr.scanthing.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round check box of the album picker. In countable mode a checked box shows its selection order
 * number (setCheckedNum; Integer.MIN_VALUE means unchecked), otherwise a tick (setChecked).
 */
public class CheckView extends View {

    public static final int UNCHECKED = Integer.MIN_VALUE;

    private static final float SIZE_DP = 48f;
    private static final float RADIUS_DP = 11f;
    private static final float STROKE_DP = 2f;

    private boolean countable;
    private boolean checked;
    private int checkedNum = UNCHECKED;
    private boolean enabled = true;

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public CheckView(Context context) {
        this(context, null);
    }

    public CheckView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(STROKE_DP * density);
        strokePaint.setColor(Color.WHITE);
        fillPaint.setColor(Color.parseColor("#48AEF5"));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(STROKE_DP * density);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48dp square unless the layout fixes the size.
        int size = (int) (SIZE_DP * density);
        // Matisse's CheckView always measures exactly 48dp and ignores the layout's size.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    public void setCountable(boolean countable) {
        this.countable = countable;
        invalidate();
    }

    /**
     * This takes any mode, unlike Matisse, which throws IllegalStateException here when the box is
     * countable; setCheckedNum likewise accepts a box that is not countable, where Matisse throws.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    /**
     * The 1-based selection number to show, or Integer.MIN_VALUE for unchecked.
     */
    public void setCheckedNum(int checkedNum) {
        this.checkedNum = checkedNum;
        invalidate();
    }

    /**
     * Only fades the box: it stays clickable, so a tap on a disabled box can still be answered
     * (e.g. with "the selection is full").
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = RADIUS_DP * density;
        int alpha = enabled ? 255 : 128;
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        tickPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);

        boolean on = countable ? checkedNum != UNCHECKED : checked;
        if (on) {
            canvas.drawCircle(cx, cy, radius, fillPaint);
        }
        canvas.drawCircle(cx, cy, radius, strokePaint);
        if (!on) {
            return;
        }
        if (countable) {
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            canvas.drawText(String.valueOf(checkedNum), cx, cy - (metrics.ascent + metrics.descent) / 2f, textPaint);
        } else {
            Path tick = new Path();
            tick.moveTo(cx - radius * 0.45f, cy);
            tick.lineTo(cx - radius * 0.1f, cy + radius * 0.35f);
            tick.lineTo(cx + radius * 0.45f, cy - radius * 0.3f);
            canvas.drawPath(tick, tickPaint);
        }
    }
}
