/*
 * Adds a stored Context and position-based item ids to BaseListAdapter.
 */
package com.solsabex.framework.app.adapter;

import android.content.Context;

/**
 * A list adapter over items of type T that keeps the context its rows are inflated with;
 * subclasses write getView.
 */
public abstract class ListItemAdapter<T> extends BaseListAdapter<T> {

    protected Context context;

    public ListItemAdapter(Context context) {
        this.context = context;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes whenever items before it are added or
        // removed.
        return position;
    }
}
