/*
 * A MarqueeView whose items are TextViews, styled from the smvTextColor, smvTextSize and
 * smvTextGravity attributes or from setters. The constructor parses the attributes once.
 * refreshItems reapplies the stored size, gravity and color after the base class refreshes the
 * items. Each setter stores its value and, when an item source exists, updates the current items.
 * The casts to List<TextView> require the item source to hold TextViews.
 */
package com.cyvorio.rc.ocr.marqueen;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyvorio.rc.ocr.R;

import java.util.List;

/**
 * 简单Marqueen，直接显示字符串列表
 */

public class SimpleMarqueeView extends MarqueeView {

    /**
     * While this is null, refreshItems leaves each item's own text color unchanged.
     */
    private ColorStateList textColor = null;
    /**
     * The default is used only when the attribute is absent. getDimension returns pixels, which
     * are converted to sp because refreshItems passes the value to setTextSize(float).
     */
    private float textSize = 15;
    /**
     * 0 is Gravity.NO_GRAVITY.
     */
    private int textGravity = 0;


    public SimpleMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(attrs);
    }

    private void parseAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.SimpleMarqueeView, 0, 0);
        this.textColor = ta.getColorStateList(R.styleable.SimpleMarqueeView_smvTextColor);
        if (ta.hasValue(R.styleable.SimpleMarqueeView_smvTextSize)) {
            // Dividing by scaledDensity turns pixels into sp; for example, 30px at a scaledDensity
            // of 2 becomes 15sp.
            this.textSize = ta.getDimension(R.styleable.SimpleMarqueeView_smvTextSize, this.textSize)
                    / getResources().getDisplayMetrics().scaledDensity;
        }
        this.textGravity = ta.getInt(R.styleable.SimpleMarqueeView_smvTextGravity, this.textGravity);;
        // The TypedArray must be recycled after reading.
        ta.recycle();
    }

    @Override
    protected void refreshItems() {
        super.refreshItems();
        for (TextView tv : (List<TextView>) itemSource.getItems()) {
            tv.setTextSize(this.textSize);
            tv.setGravity(this.textGravity);
            if (this.textColor != null) {
                tv.setTextColor(this.textColor);
            }
        }
    }

    /**
     * 设置字体大小
     */
    public void setTextSize(float textSize) {
        // The value is read as sp by TextView.setTextSize(float), the same as the parsed
        // attribute.
        this.textSize = textSize;
        if (this.itemSource != null) {
            for (TextView tv : (List<TextView>) itemSource.getItems()) {
                tv.setTextSize(textSize);
            }
        }
    }

    /**
     * 设置字体颜色
     */
    public void setTextColor(int color) {
        // A single color is wrapped in a state list, so both setters share one path.
        setTextColor(ColorStateList.valueOf(color));
    }

    /**
     * 设置字体颜色
     */
    public void setTextColor(ColorStateList colors) {
        this.textColor = colors;
        if (this.itemSource != null) {
            for (TextView tv : (List<TextView>) itemSource.getItems()) {
                tv.setTextColor(this.textColor);
            }
        }
    }

    /**
     * 设置字体gravity
     */
    public void setTextGravity(int gravity) {
        this.textGravity = gravity;
        if (this.itemSource != null) {
            for (TextView tv : (List<TextView>) itemSource.getItems()) {
                tv.setGravity(this.textGravity);
            }
        }
    }
}
