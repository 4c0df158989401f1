/*
 * Asks a listener for more items when a downward scroll comes to rest near the end of a list.
 * onScrolled keeps only whether the latest step moved down, and on return to idle the listener
 * fires if loading is switched on and the last visible position is within visibleThreshold of the
 * item count.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class EndlessRecyleView extends RecyclerView {
    /**
     * With 20 items, a last visible position of 17 gives 20 <= 17 + 3 and fires; 16 does not.
     */
    private int visibleThreshold = 3;
    private int itemCount;
    private int lastVisiblePosition;
    /**
     * Only the value 1 enables loading; the default 0 and any other value disable it.
     */
    private int loadMoreEnable;
    private boolean scrolledDown;

    public EndlessRecyleView(Context context) {
        super(context);
    }

    public EndlessRecyleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public EndlessRecyleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        // The cast requires a LinearLayoutManager, and each call adds another scroll listener
        // bound to this manager.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A final upward or zero step clears the flag even after a long downward drag.
                if (dy > 0) {
                    scrolledDown = true;
                } else {
                    scrolledDown = false;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case SCROLL_STATE_IDLE:
                        if (scrolledDown) {
                            itemCount = layoutManager.getItemCount();
                            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                            if (loadMoreEnable == 1 && itemCount <= (lastVisiblePosition + visibleThreshold)) {
                                if (loadMoreListener != null) loadMoreListener.onLoadMore();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    public void setLoadMoreEnable(int loadMoreEnable) {
        this.loadMoreEnable = loadMoreEnable;
    }

    private OnLoadMoreListener loadMoreListener;

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
