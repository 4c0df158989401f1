/*
 * A frame holding a single TextView that init builds in code, with a rounded background and
 * dp-based sizes. Every constructor runs init, so the text view exists whether the view is made in
 * code or inflated. showGuide puts the hint text back and fades the bubble in. setGuideText swaps
 * the text without animating. Both make the view visible, and neither hides it.
 */
package com.cyvorio.rc.ocr.composition.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Tip bubble above the evaluated composition. It first tells the user to tap an underlined
 * passage; after a tap it shows the teacher's comment on that passage.
 */
public class CompositionGuideView extends FrameLayout {

    private static final String GUIDE_TEXT = "点击带下划线的句子，查看老师点评";

    private TextView guideText;

    public CompositionGuideView(Context context) {
        super(context);
        init();
    }

    public CompositionGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompositionGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Sizes are given in dp and scaled by density. At density 2, the padding is 24 px by 16 px
        // and the corner radius is 16 px.
        float density = getResources().getDisplayMetrics().density;
        guideText = new TextView(getContext());
        // The text size is in dip units, so the user's font scale does not change it.
        guideText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        guideText.setTextColor(Color.parseColor("#474F66"));
        guideText.setGravity(Gravity.CENTER_VERTICAL);
        int padH = (int) (12 * density);
        int padV = (int) (8 * density);
        guideText.setPadding(padH, padV, padH, padV);
        GradientDrawable bubble = new GradientDrawable();
        bubble.setColor(Color.parseColor("#FFF6E5"));
        bubble.setCornerRadius(8 * density);
        guideText.setBackgroundDrawable(bubble);
        // Fills the frame's width and wraps the text's height.
        addView(guideText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the bubble with the tap-a-sentence hint, fading it in.
     */
    public void showGuide() {
        guideText.setText(GUIDE_TEXT);
        setVisibility(View.VISIBLE);
        // Every call restarts the fade from fully transparent.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        startAnimation(fadeIn);
    }

    /**
     * Replaces the bubble's text, e.g. with the comment on the tapped sentence.
     */
    public void setGuideText(CharSequence text) {
        guideText.setText(text);
        setVisibility(View.VISIBLE);
    }
}
