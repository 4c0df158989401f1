/*
 * Watches the scroll state. When a scroll comes to rest, it asks the LinearLayoutManager for the
 * last visible position and calls the listener if that is the adapter's final row.
 * GridLayoutManager extends LinearLayoutManager, so grids are covered too. Only a scroll coming to
 * rest triggers the check, so a list too short to scroll never calls the listener by itself.
 */
package com.cyvorio.rc.ocr.record.stickyrecycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that asks its listener for more rows whenever a scroll comes to rest with the last
 * row on screen. The listener decides whether there is more to load.
 */
public class LoadMoreRecyclerView extends RecyclerView {

    /**
     * When null, the check is skipped.
     */
    private OnLoadMoreListener loadMoreListener;

    public LoadMoreRecyclerView(Context context) {
        super(context);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRecyclerLoadMoreListener(OnLoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // Dragging and settling states are ignored, so the check runs once each time a scroll
        // comes to rest.
        if (state != SCROLL_STATE_IDLE || loadMoreListener == null) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        Adapter adapter = getAdapter();
        // Any other kind of layout manager is skipped.
        if (!(layoutManager instanceof LinearLayoutManager) || adapter == null) {
            return;
        }
        // This position includes rows that are only partly visible, so the last row only has to
        // peek into view. It is -1 when nothing is laid out, which never matches.
        int last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        // The count includes any header and footer rows. Example: a header, 20 items and a footer
        // give 22 rows, so the call fires when last is 21.
        if (adapter.getItemCount() > 0 && last == adapter.getItemCount() - 1) {
            // Fires again every time a scroll rests at the end, so the listener must ignore repeat
            // calls while a load is running.
            loadMoreListener.onLoadMore();
        }
    }
}
