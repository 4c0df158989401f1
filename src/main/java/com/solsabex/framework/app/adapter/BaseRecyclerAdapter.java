/*
 * RecyclerView adapter base holding a list by reference, with the item lookup and paging helpers
 * shared with the list adapter; subclasses create and bind the ItemViewHolder views.
 */
package com.solsabex.framework.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.solsabex.framework.app.holder.ItemViewHolder;

import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<ItemViewHolder> {

    protected Context context;

    private List<T> items;

    public BaseRecyclerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // An unset list counts as empty.
        return items == null ? 0 : items.size();
    }

    public T getItem(int position) {
        if (items == null) {
            return null;
        }
        if (position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    public void setItems(List<T> list) {
        this.items = list;
        notifyDataSetChanged();
    }

    /**
     * Appends to the list given to setItems; it does nothing before that, and every change redraws
     * all rows.
     */
    public void addItems(List<T> list) {
        if (items == null) {
            return;
        }
        items.addAll(list);
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        // Returns the live list, so outside changes show up only after a notify call.
        return items;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change when items move.
        return position;
    }
}
