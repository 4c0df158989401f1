/*
 * Keeps one extra view that is not added as a child; the list measures it, lays it out beside the
 * rows and draws it last in dispatchDraw. configureHeaderView asks the PinnedSectionAdapter for
 * the header state of the first visible row, lets the adapter fill the view, and moves it. It runs
 * from onLayout and from the adapter's onScroll.
 */
package com.cyvorio.ocr.widgets.pinned;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps the header of the section at the top pinned over the list. The pinned
 * header is a view set with {@link #setPinnedHeaderView}; a {@link PinnedSectionAdapter} fills it
 * and, set as the list's scroll listener, moves it: the next section's header pushes it up.
 */
public class PinnedHeaderListView extends ListView {

    private View headerView;

    /**
     * Set by configureHeaderView; dispatchDraw draws the header only while this is true.
     */
    private boolean headerVisible;

    /**
     * Measured size of the header view, reused every time it is laid out.
     */
    private int headerWidth;

    private int headerHeight;

    public PinnedHeaderListView(Context context) {
        super(context);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        // A fading edge would show through the pinned header.
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is not a child, so the list's own measuring skips it; it is measured here
            // with the list's specs.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            // After each layout the header is refreshed for the current first row, so it is right
            // before any scrolling happens.
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Shows, fills and places the pinned header for the list's first visible row.
     */
    public void configureHeaderView(int position) {
        ListAdapter adapter = getAdapter();
        if (headerView == null || !(adapter instanceof PinnedSectionAdapter)) {
            return;
        }
        PinnedSectionAdapter sectionAdapter = (PinnedSectionAdapter) adapter;
        switch (sectionAdapter.getPinnedHeaderState(position)) {
            case PinnedSectionAdapter.PINNED_HEADER_GONE:
                headerVisible = false;
                break;
            case PinnedSectionAdapter.PINNED_HEADER_VISIBLE:
                sectionAdapter.configurePinnedHeader(headerView, position);
                // A header that was left pushed up is moved back to the top.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case PinnedSectionAdapter.PINNED_HEADER_PUSHED_UP:
                View firstView = getChildAt(0);
                // Example: with a 40 px header and the first row's bottom at 25, y is -15 and the
                // header spans -15 to 25, so its bottom meets the next section's header row. Once
                // that bottom is 40 or more, y stays 0.
                int bottom = firstView == null ? headerHeight : firstView.getBottom();
                int y = bottom < headerHeight ? bottom - headerHeight : 0;
                sectionAdapter.configurePinnedHeader(headerView, position);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
            default:
                break;
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after the rows so that it covers them.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
