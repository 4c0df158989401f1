/*
 * Base adapter for ListView-style widgets over a list held by reference; subclasses supply the
 * views, and every change refreshes the whole list.
 */
package com.solsabex.framework.app.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * BaseListAdapter
 *
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    /**
     * Data list
     */
    private List<T> items;

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        if (items == null) {
            return null;
        }
        // Positions at or past the end give null instead of throwing.
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    /**
     * setData
     */
    public void setItems(List<T> data) {
        // Keeps the caller's list itself, so later addItems calls append to that same list.
        this.items = data;
        notifyDataSetChanged();
    }

    /**
     * add page
     */
    public void addItems(List<T> data) {
        // Ignored until setItems has supplied a list.
        if (items == null) {
            return;
        }
        items.addAll(data);
        notifyDataSetChanged();
    }

}
