/*
 * Lays one ImageView into a RelativeLayout, pinned to the right edge and vertically centred, and
 * picks its drawable by a boolean. The icon starts at the dp cap. onSizeChanged then cuts it to
 * the view's smaller side, so a short region gets a square icon that fits its height. A click
 * listener and tag set together make the mark report taps.
 */
package com.cyvorio.rc.ocr.scanthing.widget.photoView;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cyvorio.rc.ocr.R;

/**
 * Mark laid over one question of a checked photo. The view spans the question's region plus room
 * on the right, where the right or wrong icon sits, vertically centred. Tapping it (when a
 * listener is set) hands the tag, normally the question, to the listener via the view's tag.
 */
public class NewCheckView extends RelativeLayout {

    /**
     * Icon edge, in dp, at most; a lower region gets a smaller icon.
     */
    private static final int ICON_SIZE_DP = 28;

    private final ImageView markIcon;

    public NewCheckView(Context context) {
        super(context);
        markIcon = new ImageView(context);
        markIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Converts the dp cap to pixels, truncating: at density 2.0 the icon starts 56 px square,
        // and at 2.625 it starts 73 px square.
        int size = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(size, size);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(CENTER_VERTICAL);
        addView(markIcon, lp);
    }

    /**
     * Shows the wrong icon (wrongIconRes) for a wrong answer, the right icon otherwise.
     * atRightEdge tells that the question reaches the photo's right edge; the caller has then
     * sized the view up to that edge instead of leaving room past the region, so the icon, always
     * at the view's right end, stays on the photo without further change here.
     */
    public void setCheckState(boolean wrong, int wrongIconRes, boolean atRightEdge) {
        markIcon.setImageResource(wrong ? wrongIconRes : R.drawable.ocr_check_mark_right);
    }

    /**
     * Makes the mark tappable; the listener finds the tag on the view it gets.
     */
    public void setItemClickListener(OnClickListener listener, Object tag) {
        // setOnClickListener also makes the view clickable, which a RelativeLayout is not by
        // default.
        setTag(tag);
        setOnClickListener(listener);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A region lower than the icon shrinks the icon to the region's height.
        int max = (int) (ICON_SIZE_DP * getResources().getDisplayMetrics().density);
        // Worked case at density 2.0: the cap is 56 px, so a 300 x 40 view gets a 40 px icon and a
        // 300 x 80 view keeps the 56 px one.
        final int size = Math.min(max, Math.min(w, h));
        final LayoutParams lp = (LayoutParams) markIcon.getLayoutParams();
        // Only the width is compared, because width and height are always set together here.
        if (lp.width != size) {
            lp.width = size;
            lp.height = size;
            // Posted rather than applied at once, so the new layout request comes after the layout
            // pass that reported this size has ended.
            post(new Runnable() {
                @Override
                public void run() {
                    markIcon.setLayoutParams(lp);
                }
            });
        }
    }
}
