/*
 * Arranges children left to right and starts a new row when the next child would pass the
 * available width. onMeasure does all the placement: it measures each child with its margins,
 * records each row's height and stores a bounds record per child index, which onLayout then
 * applies unchanged, so layout relies on a prior measure pass. In SHRINK mode the reported height
 * is capped to the first maxLines rows, while rows past that are still placed below it. Child
 * params must be this class's margin-aware LayoutParams, which the generate and check overrides
 * keep in force.
 */
package com.cyvorio.ocr.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FlowLayout extends ViewGroup {
    /**
     * Right edge of the row being filled during measure; after measure it holds the width of the
     * last row.
     */
    protected int lineWidth;
    private ArrayList<Integer> lineHeights = new ArrayList<>();
    /**
     * Top of the current row, the sum of the heights of all completed rows.
     */
    protected int totalHeight = 0;
    /**
     * Row limit, read only in SHRINK mode.
     */
    protected int maxLines = 2;
    private LayoutMode mode = LayoutMode.SHRINK;
    /**
     * Placement from the last measure pass, keyed by child index 0 to count - 1.
     */
    SparseArray<ChildBounds> childBounds = new SparseArray<>();

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int count = getChildCount();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        totalHeight = 0;
        lineWidth = 0;
        lineHeights.clear();
        childBounds.clear();

        int childHeight = 0;
        int lineHeight = 0;
        int childState = 0;

        for (int i = 0; i < count; i++) {

            View view = getChildAt(i);
            LayoutParams lp = (LayoutParams) view.getLayoutParams();

            measureChildWithMargins(view, widthMeasureSpec, 0, heightMeasureSpec, 0);
            childState = combineMeasuredStates(childState, view.getMeasuredState());

            // Widths and heights include margins, so the stored bounds cover each child's margin
            // box.
            int childWidth = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            lineWidth += childWidth;
            childHeight = view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            ChildBounds cb = new ChildBounds();

            // A wrapped line is moved down by the height of the tallest child of the line just
            // ended. That height is the one recorded for the ended line.
            if (lineWidth > widthSize) {
                totalHeight += lineHeight;
                // The wrapping child opens the new row, so its left becomes 0. If the first child
                // alone is wider than widthSize, this branch still runs and records an empty row
                // of height 0.
                lineWidth = childWidth;
                lineHeights.add(lineHeight);
                lineHeight = childHeight;
            } else {
                lineHeight = Math.max(lineHeight, childHeight);
            }
            cb.view = view;
            cb.left = lineWidth - childWidth;
            cb.top = totalHeight;
            cb.right = lineWidth;
            cb.bottom = totalHeight + childHeight;
            // append is keyed by child index; the array is cleared at the start of each measure.
            childBounds.append(i, cb);
        }

        // No wrap ever closes the last row, so its height is added here; rows of 40, 50 and 30
        // give lineHeights [40, 50, 30].
        lineHeights.add(lineHeight);
        // Unless the parent fixes the height, it is the top of the last row plus that row's
        // height.
        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = totalHeight + lineHeight;
        }

        if (mode == LayoutMode.SHRINK) {
            // The cap ignores heightMode: with lineHeights [40, 50, 30] and maxLines 2 the
            // measured height is 40 + 50 = 90.
            if (lineHeights.size() > maxLines) {
                int height = 0;
                for (int i = 0; i < maxLines; i++) {
                    height += lineHeights.get(i);
                }
                setMeasuredDimension(widthSize, height);
            } else {
                setMeasuredDimension(widthSize, heightSize);
            }

        } else {
            setMeasuredDimension(widthSize, heightSize);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Positions come from onMeasure and are relative to this view.
        for (int i = 0; i < childBounds.size(); i++) {
            ChildBounds cb = childBounds.get(i);
            cb.view.layout(cb.left, cb.top, cb.right, cb.bottom);
        }
    }

    class ChildBounds {
        View view;
        int left; // x1
        int top; // y1
        int right; // x2
        int bottom; // y2

        @Override
        public String toString() {
            return "left = " + left + " top = " + top + " right = " + right + " bottom = " + bottom;
        }
    }


    protected LayoutParams createDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    public LayoutParams createLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return createDefaultLayoutParams();
    }


    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Because only this class's params pass, ViewGroup converts any others through
        // generateLayoutParams, which keeps the cast in onMeasure valid.
        return p instanceof LayoutParams;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return createLayoutParams(attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }


    public enum LayoutMode {
        EXAPND, SHRINK
    }


    /**
     * The mode is read only in onMeasure, so a new layout pass is requested.
     */
    public void setMode(LayoutMode mode) {
        this.mode = mode;
        invalidate();
        requestLayout();
    }

    /**
     * Counts rows from the last measure pass, including rows past maxLines.
     */
    public int getLineCount() {
        return lineHeights.size();
    }
}
