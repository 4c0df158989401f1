/*
 * Forces this ImageView to a fixed aspect ratio read from the CustomScaleView attributes. When
 * scaleMode is 1, the measured width drives the height; for any other mode, the measured height
 * drives the width. The computed pair is handed to ImageView as exact specs. Built with the
 * one-argument constructor, the ratios stay -1 and measuring falls through to ImageView unchanged.
 */
package com.cyvorio.ocr.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvorio.ocr.R;

/**
 * 支持自动对长宽等比例缩放的ImageView
 */
@SuppressLint("AppCompatCustomView")
public class CustomScaleImageView extends ImageView {

    /**
     * -1 marks "not set". Any non-null AttributeSet replaces both ratios, with a default of 1 for
     * each.
     */
    private int heightRatio = -1;
    private int widthRatio = -1;
    private int scaleMode;


    public CustomScaleImageView(Context context) {
        super(context);
    }

    public CustomScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(attrs);
    }

    public CustomScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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
            // Reads the attributes by raw index into R.styleable.CustomScaleView: 0 is
            // heightRatio, 2 is widthRatio and 1 is scaleMode, which defaults to 0
            // (height-driven).
            heightRatio = ta.getInteger(0, 1);
            widthRatio = ta.getInteger(2, 1);
            scaleMode = ta.getInteger(1, 0);
            ta.recycle();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize with a minimum of 0 returns the spec size for AT_MOST and EXACTLY, and 0
        // for UNSPECIFIED. The driving side therefore comes from the parent's spec, not from the
        // drawable.
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w,h);
        if (widthRatio != -1 && heightRatio != -1) {
            if (scaleMode == 1) {
                int width = getMeasuredWidth();
                int w1 = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                // For example, width 300 with heightRatio 3 and widthRatio 4 gives a height of
                // 900/4 = 225. Integer division truncates.
                int h1 = MeasureSpec.makeMeasureSpec(width * heightRatio / widthRatio, MeasureSpec.EXACTLY);
                super.onMeasure(w1, h1);
            } else {
                int height = getMeasuredHeight();
                int h1 = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                // For example, height 200 with widthRatio 16 and heightRatio 9 gives a width of
                // 3200/9, truncated to 355.
                int w1 = MeasureSpec.makeMeasureSpec(height * widthRatio / heightRatio, MeasureSpec.EXACTLY);
                super.onMeasure(w1, h1);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
