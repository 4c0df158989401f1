/*
 * Overlay shown over a screen's content while it loads; both showLoading calls end in making the
 * view visible, and subclasses add the hint and animation.
 */
package com.solsabex.framework.app.widget;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * The view laid over a screen's content while it loads. Subclasses such as BoxLoadingView show the
 * hint text and animation.
 */
public class LoadingView extends RelativeLayout {

    public LoadingView(Context context) {
        super(context);
    }

    /**
     * Shows the view with the hint it already has.
     */
    public void showLoading() {
        // Passing null routes through the one-argument form, so a subclass overriding
        // showLoading(String) covers both calls.
        showLoading(null);
    }

    /**
     * Shows the view; a null or empty message keeps the current hint.
     */
    public void showLoading(String message) {
        setVisibility(View.VISIBLE);
    }
}
