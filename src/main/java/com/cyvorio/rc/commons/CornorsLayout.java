/*
 * LinearLayout that clips its children to a rounded rectangle inset by its padding, with the
 * radius read in pixels from the cr_corner attribute.
 */
package com.cyvorio.rc.commons;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CornorsLayout extends LinearLayout {

    private float cornerRadius = 0;

    public CornorsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    public CornorsLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttrs(context, attrs);
    }

    public CornorsLayout(Context context) {
        // Every constructor ends in a super constructor followed by initAttrs, so the radius is
        // always read; with no attributes it stays 0.
        this(context, null);
    }

    public CornorsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.cornorsLayout);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.cornorsLayout_cr_corner, 0);
        typedArray.recycle();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // A radius of 0 skips clipping. The clip is set before super.dispatchDraw so every child
        // is drawn cut to the rounded shape, and the padding area falls outside it.
        if (cornerRadius > 0) {
            Path path = new Path();
            path.addRoundRect(new RectF(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom()), cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(path, Region.Op.INTERSECT);
        }
        super.dispatchDraw(canvas);
    }
}
