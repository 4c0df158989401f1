/*
 * Base overlay for an empty screen. It keeps the owning fragment for subclasses, and here
 * showEmpty and showNoNetwork only make it visible, ignoring their arguments, so subclasses
 * override them to draw content.
 */
package com.solsabex.framework.app.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.solsabex.framework.app.fragment.BaseUIFragment;

/**
 * The view laid over a screen's content when there is nothing to show (no data, an error, no
 * network). Subclasses such as BoxEmptyView draw the image and text.
 */
public class EmptyView extends RelativeLayout {

    /**
     * Null until setBaseUIFragment is called; nothing here checks it.
     */
    private BaseUIFragment<?> baseUIFragment;

    public EmptyView(Context context) {
        super(context);
    }

    /**
     * The screen this view is laid over; subclasses reach its loading view through it.
     */
    public void setBaseUIFragment(BaseUIFragment<?> fragment) {
        this.baseUIFragment = fragment;
    }

    public BaseUIFragment<?> getBaseUIFragment() {
        return baseUIFragment;
    }

    /**
     * Shows the view; tip is a short code or title, message the text for the user.
     */
    public void showEmpty(String tip, String message) {
        setVisibility(View.VISIBLE);
    }

    public void showNoNetwork() {
        setVisibility(View.VISIBLE);
    }
}
