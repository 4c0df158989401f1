/*
 * Tells a listener which item is first among the laid-out children each time scrolling settles. On
 * reaching idle, onScrollStateChanged reads child 0 and its adapter position and reports when
 * either differs from the last report. setIsScrollStateChanged(true) suppresses that check until
 * the next finger lift clears the flag in onTouchEvent.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solsabex.framework.log.LogUtils;

public class HorizontalRecyclerView extends RecyclerView {
    private OnItemScrollChangeListener itemScrollListener;
    private View currentView;
    /**
     * NO_POSITION and a null view make the first settle with a child report, as long as a listener
     * is set.
     */
    private int currentPosition = NO_POSITION;
    private boolean scrollStateChanged = false;

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        itemScrollListener = listener;
    }

    public void setIsScrollStateChanged(boolean scrollStateChanged) {
        this.scrollStateChanged = scrollStateChanged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Clearing on lift lets the fling or settle that follows the touch be reported.
                scrollStateChanged = false;
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LogUtils.log("qifa", "mIsScrollStateChanged: " + scrollStateChanged);
        if (state == SCROLL_STATE_IDLE && !scrollStateChanged) {
            final View newView = getChildAt(0);
            LogUtils.log("qifa", "newView: " + newView + ",mCurrentView: " + currentView);
            // The listener fires only when the first child or its item changes, so settling again
            // on the same item reports nothing, but a recycled view holding another item does.
            final int newPosition = newView != null ? getChildAdapterPosition(newView) : NO_POSITION;
            // Without a listener or a child, the stored view and position stay as they were, so
            // the next settle compares against the older report.
            if (itemScrollListener != null && newView != null
                    && (newView != currentView || newPosition != currentPosition)) {
                currentView = newView;
                currentPosition = newPosition;
                itemScrollListener.onItemScrolled(currentView, currentPosition);
                LogUtils.log("qifa", "getChildAdapterPosition(mCurrentView): " + getChildAdapterPosition(currentView));
            }
        }
    }

    public interface OnItemScrollChangeListener {
        void onItemScrolled(View newView, int position);
    }
}
