/*
 * A single callback with no arguments, so the listener keeps track of its own page and loading
 * state.
 */
package com.cyvorio.rc.ocr.record.stickyrecycler;

/**
 * Called by LoadMoreRecyclerView when the list has been scrolled to its end.
 */
public interface OnLoadMoreListener {

    void onLoadMore();
}
