/*
 * Adds nothing to the support SlidingPaneLayout. Its three constructors pass straight through, so
 * it can be built in code or inflated from XML with attributes and a default style.
 */
package com.solsabex.framework.app.widget;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/**
 * The horizontal sliding pane that lets a screen be swiped away to the right. Its listener types
 * are SlidingPaneLayout's: {@code HSlidingPaneLayout.PanelSlideListener} and
 * {@code HSlidingPaneLayout.SimplePanelSlideListener}.
 */
public class HSlidingPaneLayout extends SlidingPaneLayout {

    public HSlidingPaneLayout(Context context) {
        super(context);
    }

    public HSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
