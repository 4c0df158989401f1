/*
 * Measures itself to fit pageCount dots of a fixed dp radius with fixed gaps, then draws them left
 * to right as a row centred in the padded area. setPageCount asks for a new measure because the
 * width depends on it; setCurrentPage only redraws. The two paints differ only in colour, and one
 * of them is used for the dot at currentPage.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots for a pager: one dot per page, the current page's dot highlighted; the row is
 * centred in the view.
 */
public class XCircleIndicator extends View {

    private static final float RADIUS_DP = 3f;
    private static final float GAP_DP = 8f;

    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount;
    /**
     * Not checked against pageCount; an index outside 0 to pageCount - 1 highlights no dot.
     */
    private int currentPage;
    private float radius;
    private float gap;

    public XCircleIndicator(Context context) {
        super(context);
        init();
    }

    public XCircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public XCircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        radius = RADIUS_DP * density;
        gap = GAP_DP * density;
        normalPaint.setColor(Color.parseColor("#D8DCE6"));
        selectedPaint.setColor(Color.parseColor("#48AEF5"));
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Worked case at density 2.0: radius 6 px and gap 16 px, so 4 pages need 4 * 12 + 3 * 16 =
        // 96 px plus padding. With zero pages the gap term is clamped to 0.
        int width = (int) (pageCount * 2 * radius + Math.max(0, pageCount - 1) * gap)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
        // resolveSize lets an exact size from the parent, or a smaller at-most limit, win over the
        // wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float rowWidth = pageCount * 2 * radius + (pageCount - 1) * gap;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // First centre of the row: 96 px of dots in 200 px of content start (200 - 96) / 2 = 52 px
        // in, so the centre sits at 52 + 6 = 58 px past the left padding.
        float cx = getPaddingLeft() + (contentWidth - rowWidth) / 2 + radius;
        float cy = getPaddingTop() + contentHeight / 2;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(cx, cy, radius, i == currentPage ? selectedPaint : normalPaint);
            cx += 2 * radius + gap;
        }
    }
}
