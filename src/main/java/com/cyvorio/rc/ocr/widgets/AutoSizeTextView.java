/*
 * Shrinks the font so the current text fits on one line inside the view's width minus horizontal
 * padding, never above the size the view had when built. A private Paint copy measures the text at
 * trial sizes by bisection, and onMeasure, onTextChanged and onSizeChanged each rerun the fit with
 * the width they have.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 根据设定的textview的宽度和文案来自动设置textview的文字大小
 */
public class AutoSizeTextView extends AppCompatTextView {
    private Paint paint;
    /**
     * Search ceiling in pixels, captured once after the superclass applied the XML attributes; the
     * fit's own setTextSize calls leave it unchanged.
     */
    private float maxTextSize;

    public AutoSizeTextView(Context context) {
        super(context);
        initPaint();
    }

    public AutoSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        //	设置textPaint的文字大小为TextView的文字大小
        paint.set(this.getPaint());
        maxTextSize = this.getTextSize();
    }


    /**
     * 重新计算控件的文字大小
     * @param text 需要显示的文本内容
     * @param textWidth 需要显示的控件宽度
     */
    private void fitTextToWidth(String text, int textWidth) {
        //	计算的时候需要留有余地 因为这里的宽度是会受
        //	到TextView的inPadding属性的影响
        if (textWidth <= 0) return;
        int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
        float lo = 2;
        //	精度
        final float threshold = 0.5f;

        //	设置默认字体大小为xml中文字的默认大小
        float hi = maxTextSize;
        paint.set(this.getPaint());
        paint.setTextSize(hi);
        // Text that already fits at the ceiling sets lo to hi, so the loop is skipped and the
        // ceiling is kept.
        if (paint.measureText(text) < targetWidth) {
            lo = hi;
        }
        // lo stays a size that fits (or the 2px floor) and hi one that does not; e.g. a ceiling of
        // 40 with text fitting only below 30px tries 21, 30.5, 25.75, 28.13, 29.31, 29.91 and
        // 30.2, then ends at lo ≈ 29.9.
        while ((hi - lo) > threshold) {
            //	二分法查出最接近的文字大小
            float midSize = (hi + lo) / 2;
            //	设置当前文字的大小 计算文字的大小
            paint.setTextSize(midSize);
            if (paint.measureText(text) >= targetWidth) {
                hi = midSize; // too big
            } else if (paint.measureText(text) < targetWidth) {
                lo = midSize; // too small
            }
        }
        //	最终的文字大小在lo的大小
        float textSize = lo;
        //	设置指定的文字大小
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //	调用父类方法测量组件
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //	获取此时宽度的大小
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        //	记录下高的尺寸
        int height = getMeasuredHeight();
        fitTextToWidth(getText().toString(), width);
        //	将高和宽的尺寸设置
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        fitTextToWidth(text.toString(), this.getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        //	View大小发生改变的时候
        if (w != oldw) {
            fitTextToWidth(this.getText().toString(), w);
        }
    }
}
