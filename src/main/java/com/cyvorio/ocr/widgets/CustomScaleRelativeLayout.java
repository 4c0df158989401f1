/*
 * Makes a RelativeLayout keep a fixed aspect ratio using the same CustomScaleView attributes and
 * rules as the image version. Both constructors take an AttributeSet, so the ratios are parsed
 * whenever it is non-null. RelativeLayout then measures its children against the exact,
 * ratio-derived size.
 */
package com.cyvorio.ocr.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cyvorio.ocr.R;

/**
 * description: 自动同比缩放的RelativeLayout
 */

public class CustomScaleRelativeLayout extends RelativeLayout {

    /**
     * -1 is the "not set" marker; parsing a non-null AttributeSet replaces both ratios, each
     * defaulting to 1.
     */
    private int heightRatio = -1;
    private int widthRatio = -1;
    private int scaleMode;

    public CustomScaleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(attrs);
    }

    public CustomScaleRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        parseAttributes(attrs);
    }


    private void parseAttributes(AttributeSet attr) {
        if (attr == null) {
            return;
        }
        Context context = getContext();
        if (context == null) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.CustomScaleView);
        if (ta != null) {
            // Indices into R.styleable.CustomScaleView: 0 is the height ratio, 2 is the width
            // ratio and 1 is the mode.
            heightRatio = ta.getInteger(0, 1);
            widthRatio = ta.getInteger(2, 1);
            scaleMode = ta.getInteger(1, 0);
            ta.recycle();
        }

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass records the parent-given size, which is 0 for UNSPECIFIED, so the driving
        // side can be read back below.
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w,h);
        if (widthRatio != -1 && heightRatio != -1) {
            if (scaleMode == 1) {
                int width = getMeasuredWidth();
                int w1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                // For example, width 720 with heightRatio 1 and widthRatio 2 yields an exact
                // height of 360.
                int h1 = MeasureSpec.makeMeasureSpec(width * heightRatio / widthRatio, MeasureSpec.EXACTLY);
                super.onMeasure(w1, h1);
            } else {
                int height = getMeasuredHeight();
                int h1 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                // For example, height 300 with widthRatio 4 and heightRatio 3 yields an exact
                // width of 400.
                int w1 = MeasureSpec.makeMeasureSpec(height * widthRatio / heightRatio, MeasureSpec.EXACTLY);
                super.onMeasure(w1, h1);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
