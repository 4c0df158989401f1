/*
 * Sets each item's offsets from its adapter position and the layout manager's orientation; a
 * manager that is not a LinearLayoutManager is treated as vertical.
 */
package com.cyvorio.rc.commons.widgets;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing for a linear RecyclerView. Along the list each item gets the space before it and the
 * last item also after it; across the list each item gets the space on both sides. A horizontal
 * list spaces items by the horizontal value, a vertical list by the vertical value.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int horizontalSpace;

    private final int verticalSpace;

    public SpaceItemDecoration(int horizontalSpace, int verticalSpace) {
        this.horizontalSpace = horizontalSpace;
        this.verticalSpace = verticalSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // getChildAdapterPosition returns -1 for a view no longer bound to the adapter.
        int position = parent.getChildAdapterPosition(view);
        // With 5 items only position 4 gets the trailing space, so the gaps between items are
        // single, not doubled.
        boolean last = position == state.getItemCount() - 1;
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        boolean horizontal = manager instanceof LinearLayoutManager
                && ((LinearLayoutManager) manager).getOrientation() == LinearLayoutManager.HORIZONTAL;
        if (horizontal) {
            outRect.left = horizontalSpace;
            outRect.right = last ? horizontalSpace : 0;
            // Across the list both sides get the vertical space, so in a horizontal list every
            // item has the same top and bottom margin.
            outRect.top = verticalSpace;
            outRect.bottom = verticalSpace;
        } else {
            outRect.top = verticalSpace;
            outRect.bottom = last ? verticalSpace : 0;
            outRect.left = horizontalSpace;
            outRect.right = horizontalSpace;
        }
    }
}
