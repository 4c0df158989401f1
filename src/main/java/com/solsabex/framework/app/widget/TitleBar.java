/*
 * Abstract base of a screen's title bar. It stores the owning BaseUIFragment and an optional
 * TitleBarListener, and itself handles only whole-bar visibility and background color. Title text,
 * back button and right-hand menu text are left to the subclass. The fragment and listener are
 * only held here; the subclass reads them back through the getters when it wires up its click
 * handling.
 */
package com.solsabex.framework.app.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.menu.TitleBarMenuItem;

/**
 * The title bar at the top of a screen: a back button, a title and a right-hand menu text.
 * CommonTitleBar draws it; a screen reaches it through BaseUIFragment.getTitleBar().
 */
public abstract class TitleBar extends RelativeLayout {

    /**
     * Null until setBaseUIFragment is called after construction.
     */
    private BaseUIFragment<?> baseUIFragment;

    /**
     * Null unless set; only stored here, for the subclass to consult.
     */
    private TitleBarListener titleBarListener;

    public TitleBar(Context context) {
        super(context);
    }

    /**
     * The screen the bar belongs to; without a listener the back button finishes it.
     */
    public void setBaseUIFragment(BaseUIFragment<?> fragment) {
        this.baseUIFragment = fragment;
    }

    public BaseUIFragment<?> getBaseUIFragment() {
        return baseUIFragment;
    }

    public void setTitleBarListener(TitleBarListener listener) {
        this.titleBarListener = listener;
    }

    public TitleBarListener getTitleBarListener() {
        return titleBarListener;
    }

    /**
     * Shows or hides the whole bar.
     */
    public void setTitleVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden bar gives its height back to the layout below
        // it.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setTitleBgColor(int color) {
        setBackgroundColor(color);
    }

    public abstract void setTitle(String title);

    public abstract void setTitleColor(int color);

    public abstract void setBackBtnResource(int resId);

    public abstract void setBackBtnVisible(boolean visible);

    /**
     * Shows the right-hand menu text; a tap runs the listener, or, when it is null, the bar
     * listener's onMenuItemClick.
     */
    public abstract void setRightText(String text, OnClickListener listener);

    public abstract void setRightTextColor(int color);

    /**
     * Enables or disables the right-hand menu text.
     */
    public abstract void setTitleMoreEnable(boolean enable);

    /**
     * Back button and menu taps.
     */
    public interface TitleBarListener {

        void onBackClick(View view);

        void onMenuItemClick(TitleBarMenuItem item);
    }
}
