/*
 * Caches the child views of one row by id, so each id is searched for in the item view only the
 * first time it is asked for; findTextView and findImageView cast the cached view.
 */
package com.cyvorio.rc.ocr.record.stickyrecycler;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder that looks child views up by id once and keeps them.
 */
public class StickyViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();

    public StickyViewHolder(View itemView) {
        super(itemView);
    }

    public View findView(int id) {
        // An id that is not in the row caches null, and null reads as a miss, so that id is
        // searched for again on every call.
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public TextView findTextView(int id) {
        return (TextView) findView(id);
    }

    public ImageView findImageView(int id) {
        return (ImageView) findView(id);
    }
}
