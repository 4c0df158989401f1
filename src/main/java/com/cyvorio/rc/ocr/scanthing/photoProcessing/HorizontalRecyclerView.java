/*
 * Reports the first child view and its adapter position to a listener each time scrolling comes to
 * rest, skipping a report that would repeat the last one. A caller-set flag suppresses the report
 * for a settle. Lifting a touch clears that flag, so the next settle after a gesture is reported.
 */
package com.cyvorio.rc.ocr.scanthing.photoProcessing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solsabex.framework.log.LogUtils;

public class HorizontalRecyclerView extends RecyclerView {
    private OnItemScrollChangeListener itemScrollListener;
    /**
     * While true, idle scroll states are ignored. It is set from outside and cleared on ACTION_UP.
     */
    private boolean isScrollStateChanged =false;
    /**
     * The last reported child view. Together with currentPosition it filters out duplicate
     * reports.
     */
    private View currentView;
    private int currentPosition = RecyclerView.NO_POSITION;

    public HorizontalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        this.itemScrollListener = listener;
    }

    public void setIsScrollStateChanged(boolean scrollStateChanged) {
        isScrollStateChanged = scrollStateChanged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The flag is cleared before the event is passed on, so a drag or fling that ends here is
        // reported once it settles.
        if (e.getAction() == MotionEvent.ACTION_UP) {
            isScrollStateChanged = false;
        }
        return super.onTouchEvent(e);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        LogUtils.log("qifa","mIsScrollStateChanged: "+isScrollStateChanged);
        // Only the change to idle can report; dragging and settling states are skipped.
        if (state == RecyclerView.SCROLL_STATE_IDLE && !isScrollStateChanged) {
            // Child 0 is taken as the current item. With no children attached it is null and
            // nothing is reported.
            View newView = getChildAt(0);
            LogUtils.log("qifa","newView: "+newView+",mCurrentView: "+currentView);
            // The same view settling twice at the same position is reported once. A recycled view
            // that now holds a different item is reported again.
            int newPosition = newView != null ? getChildAdapterPosition(newView) : RecyclerView.NO_POSITION;
            if (itemScrollListener != null && newView != null
                    && (newView != currentView || newPosition != currentPosition)) {
                //currentView有变化时处理
                currentView = newView;
                currentPosition = newPosition;
                itemScrollListener.onItemScrolled(currentView, currentPosition);
                LogUtils.log("qifa","getChildAdapterPosition(mCurrentView): "+getChildAdapterPosition(currentView));
            }
        }
    }

    public interface OnItemScrollChangeListener {
        void onItemScrolled(View currentView, int currentPosition);
    }
}
