// Stand-in for FixLinearLayoutManager of the package-renamed copy of BaseRecyclerViewAdapterHelper,
// which no Maven registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.widgets.recyclerviewadapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Vertical LinearLayoutManager that survives RecyclerView's "Inconsistency detected" error: when
 * the data changed ahead of its notify call, the layout pass is skipped instead of crashing, and
 * the pending notify lays the list out again.
 */
public class FixLinearLayoutManager extends LinearLayoutManager {

    public FixLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            // the data and the adapter's last notified size disagree; the next notify fixes it
        }
    }
}
