/*
 * Turns a horizontal scroll view into a swipe-to-reveal row. Touches go to the scroll view so the
 * user can drag, and on release settle() snaps the scroll offset to either zero or the full menu
 * width. The open flag records which way it snapped, and onLayout reads it so that only a closed
 * row is reset when its size changes. The listener hears about every down and move and about each
 * snap open. setCheckMode turns all of this off by refusing touches.
 */
package com.cyvorio.rc.ocr.composition.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * List row whose menu (for example a delete button) sits right of the content and is uncovered by
 * sliding the row left. The row's single child is a horizontal container holding the content
 * (sized by the adapter to about the row width) and then the menu; the menu width is whatever the
 * child sticks out past the row. Releasing past half the menu width opens it, otherwise it
 * closes. In check mode the row does not slide and stays closed.
 */
public class LeftSlideView extends HorizontalScrollView {

    /**
     * Callbacks that let an adapter keep at most one menu open.
     */
    public interface SlideListener {
        /**
         * The menu of this row (the view) has been opened.
         */
        void onMenuIsOpen(View view);

        /**
         * A finger went down or moved on this row.
         */
        void onDownOrMove(LeftSlideView leftSlideView);
    }

    /**
     * Optional. Every call through it is null-checked, so a row with no listener still slides.
     */
    private SlideListener slidingButtonListener;
    /**
     * While true, both touch hooks return false, so the row neither takes touches from its
     * children nor scrolls.
     */
    private boolean checkMode;
    /**
     * Set only when settle() snaps open. Cleared by close(), by settle() snapping shut and by
     * setCheckMode(true).
     */
    private boolean open;

    public LeftSlideView(Context context) {
        super(context);
        init();
    }

    public LeftSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeftSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // With no bar and no over-scroll glow, the row looks like a plain list row while it
        // slides.
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setSlidingButtonListener(SlideListener listener) {
        this.slidingButtonListener = listener;
    }

    /**
     * Check mode closes the menu at once and keeps the row from sliding until it is turned off.
     */
    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        if (checkMode) {
            // scrollTo jumps with no animation, unlike close(), so the row is already shut when it
            // is drawn in check mode.
            scrollTo(0, 0);
            open = false;
        }
    }

    /**
     * Slides the menu shut.
     */
    public void close() {
        // The flag is cleared at once, before the animated scroll has finished.
        smoothScrollTo(0, 0);
        open = false;
    }

    private int getMenuWidth() {
        if (getChildCount() == 0) {
            return 0;
        }
        // Example: a 1240px child in a 1080px row gives a 160px menu. A child no wider than the
        // row gives 0, which settle() treats as no menu. Before the first layout both widths are
        // 0, so the result is 0.
        return Math.max(0, getChildAt(0).getWidth() - getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // A recycled row is laid out again for new data; it starts closed.
        if (changed && !open) {
            // Only a size change resets the row. An open row keeps its menu showing through the
            // relayout.
            scrollTo(0, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (checkMode) {
            // Returning false leaves the touch to the child views, so taps on the content still
            // reach them in check mode.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (checkMode) {
            // Not consuming the event lets it go on to the parent view.
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (slidingButtonListener != null) {
                    // Runs before the scroll view handles the event and on every move, so one drag
                    // produces many calls.
                    slidingButtonListener.onDownOrMove(this);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The scroll view ends its drag first; settling then replaces any fling.
                super.onTouchEvent(ev);
                settle();
                // Returns without calling super again, because the event was already passed to it
                // above.
                return true;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Snaps the row open or shut depending on how far it was dragged.
     */
    private void settle() {
        int menuWidth = getMenuWidth();
        // Half is integer division. With a 160px menu, a scrollX of 80 opens and 79 closes. A
        // 161px menu also has a threshold of 80.
        if (menuWidth > 0 && getScrollX() >= menuWidth / 2) {
            smoothScrollTo(menuWidth, 0);
            open = true;
            if (slidingButtonListener != null) {
                // Fires on every release that snaps open, even if the row was already open.
                slidingButtonListener.onMenuIsOpen(this);
            }
        } else {
            smoothScrollTo(0, 0);
            open = false;
        }
    }
}
