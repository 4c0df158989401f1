/*
 * StickyRecyclerAdapter installs this listener on each holder it creates and passes the row's
 * data, not the StickyItem.
 */
package com.cyvorio.rc.ocr.record.stickyrecycler;

import android.view.View;

/**
 * Tap on a row of a StickyRecyclerAdapter; position is the row's index in the adapter's items.
 */
public interface StickyItemClickListener<T> {

    void onItemClick(View view, T data, int position);
}
