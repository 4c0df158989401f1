// Stand-in for the per-card helper (CardAdapterHelper) of the package-renamed copy of
// "RecyclerViewCardGallery" (github.com/huazhiyuan2008/RecyclerViewCardGallery), which no Maven
// registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.widgets.cardGallery;

import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes the cards of a horizontal card gallery, in step with a CardGalleryHelper given the same
 * side space: each card is the list width less the side space (dp) on both sides, so the
 * neighbours peek in at the edges; half the side space is padding inside the card, which keeps
 * cards apart, and the first and last cards get the side space as outer margin so they can
 * stand in the middle too.
 */
public class CardScaleHelper {

    private final int sideSpaceDp;

    public CardScaleHelper(int sideSpaceDp) {
        this.sideSpaceDp = sideSpaceDp;
    }

    /**
     * Call from the adapter's onCreateViewHolder with the new card view.
     */
    public void onCreateViewHolder(ViewGroup parent, View itemView) {
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        lp.width = parent.getWidth() - 2 * dp(itemView, sideSpaceDp);
        itemView.setLayoutParams(lp);
    }

    /**
     * Call from the adapter's onBindViewHolder with the card view, its position and the item count.
     */
    public void onBindViewHolder(View itemView, int position, int itemCount) {
        int padding = dp(itemView, sideSpaceDp) / 2;
        itemView.setPadding(padding, itemView.getPaddingTop(), padding, itemView.getPaddingBottom());
        int side = dp(itemView, sideSpaceDp);
        int left = position == 0 ? side : 0;
        int right = position == itemCount - 1 ? side : 0;
        ViewGroup.LayoutParams lp = itemView.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
            if (mlp.leftMargin != left || mlp.rightMargin != right) {
                mlp.leftMargin = left;
                mlp.rightMargin = right;
                itemView.setLayoutParams(mlp);
            }
        }
    }

    private static int dp(View view, int dp) {
        return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
    }
}
