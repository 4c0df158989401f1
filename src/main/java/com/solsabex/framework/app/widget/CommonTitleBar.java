/*
 * Lays out a fixed-height title bar in a RelativeLayout. init, run from the constructor, adds the
 * back image at the left, the title view from getTitleTextView in the centre, and a hidden menu
 * text at the right. Back taps go to the TitleBarListener, or else finish the owning fragment.
 * Menu taps go to the listener passed with the text, or else to the TitleBarListener. The TitleBar
 * setters write straight into these three views, so they rely on init having built them.
 */
package com.solsabex.framework.app.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsabex.framework.app.fragment.menu.TitleBarMenuItem;

/**
 * The default title bar, built in code: back button on the left, title in the centre, menu text on
 * the right, 48dp high. Subclasses restyle it in {@link #init()} or supply their own title view
 * through {@link #getTitleTextView()}.
 */
public class CommonTitleBar extends TitleBar {

    /**
     * Height forced by onMeasure, whatever the parent offers.
     */
    private static final int HEIGHT_DP = 48;

    protected ImageView mBackBtn;

    protected TextView mTitleText;

    protected TextView mMenuText;

    public CommonTitleBar(Context context) {
        super(context);
        init();
    }

    /**
     * Builds the three views. Runs from the constructor.
     */
    protected void init() {
        // Shared horizontal padding for the back button and menu text, 12dp rounded to pixels.
        int padding = dp(12);

        mBackBtn = new ImageView(getContext());
        mBackBtn.setScaleType(ImageView.ScaleType.CENTER);
        mBackBtn.setPadding(padding, 0, padding, 0);
        mBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener takes over the back tap completely; the fragment is finished only
                // when none is set.
                if (getTitleBarListener() != null) {
                    getTitleBarListener().onBackClick(v);
                } else if (getBaseUIFragment() != null) {
                    getBaseUIFragment().finish();
                }
            }
        });
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(mBackBtn, backParams);

        // Because init runs inside this constructor, a subclass override of getTitleTextView or
        // init runs before the subclass's own field initialisers, so those fields still hold
        // defaults there.
        mTitleText = getTitleTextView();
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mTitleText, titleParams);

        mMenuText = new TextView(getContext());
        mMenuText.setGravity(Gravity.CENTER);
        mMenuText.setPadding(padding, 0, padding, 0);
        mMenuText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        mMenuText.setTextColor(Color.BLACK);
        // Hidden until setRightText supplies text.
        mMenuText.setVisibility(View.GONE);
        RelativeLayout.LayoutParams menuParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        menuParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        menuParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(mMenuText, menuParams);
    }

    /**
     * The view that shows the title; a single line, cut at the end.
     */
    protected TextView getTitleTextView() {
        TextView titleText = new TextView(getContext());
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.BLACK);
        // Caps the title at 200dp; longer text is cut with an ellipsis.
        titleText.setMaxWidth(dp(200));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        return titleText;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's height spec and measures exactly 48dp high; e.g. at density 3.0
        // that is 144px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(dp(HEIGHT_DP), MeasureSpec.EXACTLY));
    }

    /**
     * A screen that names its title shows the bar.
     */
    @Override
    public void setTitle(String title) {
        mTitleText.setText(title);
        setTitleVisible(true);
    }

    @Override
    public void setTitleColor(int color) {
        mTitleText.setTextColor(color);
    }

    @Override
    public void setBackBtnResource(int resId) {
        mBackBtn.setImageResource(resId);
    }

    @Override
    public void setBackBtnVisible(boolean visible) {
        mBackBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setRightText(final String text, final OnClickListener listener) {
        mMenuText.setText(text);
        mMenuText.setVisibility(View.VISIBLE);
        // A new click listener replaces any earlier one. The text is captured as given here, and
        // each tap without a listener makes a fresh TitleBarMenuItem from it.
        mMenuText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                } else if (getTitleBarListener() != null) {
                    getTitleBarListener().onMenuItemClick(new TitleBarMenuItem(text));
                }
            }
        });
    }

    @Override
    public void setRightTextColor(int color) {
        mMenuText.setTextColor(color);
    }

    @Override
    public void setTitleMoreEnable(boolean enable) {
        // A disabled TextView does not fire its click listener, so this turns the menu tap off
        // without hiding it.
        mMenuText.setEnabled(enable);
    }

    private int dp(float value) {
        // Rounds to nearest rather than truncating as the refresh panels do: 12dp at density 2.625
        // is 31.5, plus 0.5 gives 32.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
