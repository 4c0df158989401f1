/*
 * Draws one vertical dashed line down the horizontal center of the view, from the top edge to the
 * bottom edge. Every constructor configures the paint once in initPaint, and onDraw only strokes
 * the line.
 */
package com.cyvorio.ocr.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cyvorio.ocr.service.ScreenUtils;

public class DashLineView extends View {
    private Paint linePaint;

    public DashLineView(Context context) {
        this(context, null);
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    public DashLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaint();
    }


    private void initPaint(){
        linePaint =new Paint();
        linePaint.setDither(true);
        linePaint.setAntiAlias(true);
        // The alpha byte in this color is already full, so the setAlpha call that follows keeps it
        // opaque.
        linePaint.setColor(0xffE9E9F2);
        linePaint.setAlpha(0xff);
        linePaint.setStrokeWidth(ScreenUtils.dpToPx(1));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Draws this view in a software layer, so the dash path effect is applied to the line.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
        // The pattern is 3dp on and 4dp off, with phase 0, so the line begins with a dash at the
        // top.
        linePaint.setPathEffect( new DashPathEffect(new float[]{ScreenUtils.dpToPx(3),ScreenUtils.dpToPx(4)},0) );
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The x position uses integer halving, so a 5px-wide view draws at x = 2.
        canvas.drawLine(getWidth()/2,0,getWidth()/2,getHeight(),linePaint);
    }
}
