/*
 * Lays out a RecyclerView, then on its first layout pass only, sets a negative left padding and
 * asks for another layout. The padding is half the screen width left over after whole 57dp steps,
 * and the context must be an Activity for the screen-width lookup.
 */
package com.cyvorio.ocr.modules.composition.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.solsabex.framework.utils.DimenUtils;

public class PaddingRecyclerView extends RecyclerView {
    private boolean paddingApplied;

    public PaddingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PaddingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if(!paddingApplied) {
            paddingApplied = true;
            int screenWidth = DimenUtils.getScreenWidth((Activity) getContext());
            // Example: a 1080 px screen with 57dp at 171 px gives 1080 % 171 = 54, so the left
            // padding becomes -27.
            int rest = screenWidth % DimenUtils.dpToPx(57.0f);
            setPadding(-rest / 2, 0, 0, 0);
            requestLayout();
        }
    }
}
