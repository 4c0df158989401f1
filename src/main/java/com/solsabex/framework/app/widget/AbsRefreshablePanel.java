/*
 * Base of the refresh strips: a horizontal LinearLayout with its children centred both ways, so
 * subclasses only add their views.
 */
package com.solsabex.framework.app.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

/**
 * The strip shown above (header) or below (footer) a list while it is pulled to refresh or to load
 * more. FragmentHelper.createRefreshHeader/createRefreshFooter make one.
 */
public abstract class AbsRefreshablePanel extends LinearLayout {

    public AbsRefreshablePanel(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }
}
