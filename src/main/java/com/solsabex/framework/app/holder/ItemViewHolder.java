/*
 * Caches an item's child views by id in a SparseArray, filled up front by registerView or on first
 * use by findView, so repeated binds skip findViewById.
 */
package com.solsabex.framework.app.holder;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;

/**
 * A RecyclerView holder that keeps the item's child views by id, so a bind looks them up once.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<View>();

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Looks up the child view with this id and keeps it.
     */
    public void registerView(int id) {
        views.put(id, itemView.findViewById(id));
    }

    /**
     * The kept child view with this id; one not registered is looked up and kept now.
     */
    public View findView(int id) {
        View view = views.get(id);
        // An id absent from the item stores null, which reads back as missing, so it is searched
        // again on every call.
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
