// Stand-in for the list helper (CardScaleHelper) of the package-renamed copy of
// "RecyclerViewCardGallery" (github.com/huazhiyuan2008/RecyclerViewCardGallery), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.widgets.cardGallery;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Turns a horizontal RecyclerView into a card gallery: a scroll comes to rest with one card in the
 * middle, and cards shrink in height as they move away from the middle. The cards are sized by a
 * CardScaleHelper given the same side space (dp).
 */
public class CardGalleryHelper {

    /**
     * Height scale of a card one card width away from the middle.
     */
    private static final float SIDE_SCALE = 0.9f;

    private final int sideSpaceDp;
    private RecyclerView recyclerView;

    public CardGalleryHelper(int sideSpaceDp) {
        this.sideSpaceDp = sideSpaceDp;
    }

    public void attachToRecyclerView(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        new LinearSnapHelper().attachToRecyclerView(recyclerView);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                scaleCards();
            }
        });
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                scaleCards();
            }
        });
    }

    private void scaleCards() {
        float middle = recyclerView.getWidth() / 2f;
        float cardWidth = recyclerView.getWidth()
                - 2 * sideSpaceDp * recyclerView.getResources().getDisplayMetrics().density;
        if (cardWidth <= 0) {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            float childMiddle = (child.getLeft() + child.getRight()) / 2f;
            float distance = Math.min(1f, Math.abs(childMiddle - middle) / cardWidth);
            child.setScaleY(1f - (1f - SIDE_SCALE) * distance);
        }
    }
}
