/*
 * Lets the user resize this LinearLayout vertically by dragging near its top edge. A touch that
 * starts within minHeight pixels of the top, inside a horizontal band around the screen's center,
 * begins a drag. Each move then changes the height by the opposite of the finger's vertical
 * travel. The new height is applied through a bottom-aligned RelativeLayout.LayoutParams and never
 * goes below minHeight.
 */
package com.cyvorio.ocr.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cyvorio.ocr.R;

public class DragScaleLinearLayout extends LinearLayout {

    private RelativeLayout.LayoutParams params;
    //拖动区域的宽度
    private int dragAreaWidth = 50;

    //放缩的最小大小
    private int minHeight = 50;

    protected float startY;
    private int startHeight;
    private boolean dragging;
    private int dragAreaLeft, dragAreaRight;

    public DragScaleLinearLayout(Context context) {
        super(context);
        initLayout();
    }

    public DragScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before initLayout so the band is computed from the attribute width
        // rather than the field default.
        readAttributes(context, attrs, 0);
        initLayout();
    }

    public DragScaleLinearLayout(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
        initLayout();
    }

    protected void initLayout() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // Width and height start as MATCH_PARENT; only the height is replaced once dragging
        // begins.
        params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        if (dragAreaWidth != 0) {
            // The band is centered on the screen width; for example, a 1080px screen with a 50px
            // band gives 515 to 565.
            int center = screenWidth / 2;
            dragAreaLeft = center - dragAreaWidth / 2;
            dragAreaRight = center + dragAreaWidth / 2;
        } else {
            dragAreaLeft = 0;
            dragAreaRight = screenWidth;
        }

    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DragScaleLinearLayout, defStyle, 0);
        // getDimension returns pixels, and its default of 50 is returned as-is in pixels.
        minHeight = (int) typedArray.getDimension(0, 50);
        dragAreaWidth = (int) typedArray.getDimension(1, 50);
        typedArray.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startHeight = getHeight();
                startY = event.getRawY();

                // getX and getY are relative to this view, so the grab test looks at the top
                // minHeight pixels of the view itself.
                if (event.getY() < minHeight && event.getX() > dragAreaLeft && event.getX() < dragAreaRight) {
                    dragging = true;
                } else {
                    dragging = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                dragging = false;
                break;

            case MotionEvent.ACTION_MOVE:
                int dY = (int) (event.getRawY() - startY);
                // A positive dY (finger moving down) shrinks the view, and shrinking is skipped
                // once the height is already at minHeight. For example, height 400 with the finger
                // moving up 30px gives dY -30 and a new height of 430.
                if (dragging && dY != 0 && !(dY > 0 && ((getBottom() - getTop()) <= minHeight))) {
                    startHeight -= dY;
                    startHeight = startHeight < minHeight ? minHeight : startHeight;
                    params.height = startHeight;
                    setLayoutParams(params);
                }
                // The reference point is reset on every move, even when not dragging, so each dY
                // is the step since the previous event.
                startY = event.getRawY();
                break;
        }

        // Returning true for every event keeps the rest of the gesture coming here after
        // ACTION_DOWN.
        return true;
    }
}
