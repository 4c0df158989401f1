/*
 * Remembers where each gesture went down and, on the up event, compares the travel against a dp
 * threshold. A long, mostly horizontal swipe made at the first or last page leads to one listener
 * call. Every event is still passed to the normal pager handling afterwards, so paging itself is
 * unchanged.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that reports a swipe that tries to go past its first or last page, so the page can
 * say "this is the first one" or load more pages.
 */
public class TouchViewpager extends ViewPager {

    /**
     * Swipes past the ends of the pager.
     */
    public interface OnViewPagerTouchEventListener {
        /**
         * A swipe towards the previous page while the first page is shown.
         */
        void onScrollPastStart();

        /**
         * A swipe towards the next page while the last page is shown.
         */
        void onScrollPastEnd();
    }

    /**
     * Horizontal travel, in dp, that counts as a swipe.
     */
    private static final int SWIPE_DISTANCE_DP = 50;

    private OnViewPagerTouchEventListener touchEventListener;
    private float downX;
    private float downY;

    public TouchViewpager(Context context) {
        super(context);
    }

    public TouchViewpager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnViewPagerTouchEventListener(OnViewPagerTouchEventListener listener) {
        this.touchEventListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Watched here rather than in onTouchEvent, because the pages' own views may consume the
        // gesture.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only ACTION_DOWN sets the start point; a second pointer arrives as
                // ACTION_POINTER_DOWN and does not reset it.
                downX = ev.getX();
                downY = ev.getY();
                break;
            // A cancelled gesture reaches no check, since only ACTION_UP is handled.
            case MotionEvent.ACTION_UP:
                checkSwipePastEnds(ev.getX() - downX, ev.getY() - downY);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void checkSwipePastEnds(float dx, float dy) {
        // With no adapter or no pages there is no first or last page to report.
        if (touchEventListener == null || getAdapter() == null || getAdapter().getCount() == 0) {
            return;
        }
        float swipeDistance = SWIPE_DISTANCE_DP * getResources().getDisplayMetrics().density;
        // Worked case at density 2.0: the threshold is 100 px. A swipe of dx -120, dy 40 passes;
        // dx 90 is too short, and dx 120 with dy 150 is more vertical than horizontal.
        if (Math.abs(dx) < swipeDistance || Math.abs(dx) < Math.abs(dy)) {
            return;
        }
        // The check runs before super handles the up event, so getCurrentItem is still the page
        // the swipe started on. A positive dx is a finger moving right, which asks for the
        // previous page. With a single page both ends match, and the direction alone decides which
        // call is made.
        if (dx > 0 && getCurrentItem() == 0) {
            touchEventListener.onScrollPastStart();
        } else if (dx < 0 && getCurrentItem() == getAdapter().getCount() - 1) {
            touchEventListener.onScrollPastEnd();
        }
    }
}
