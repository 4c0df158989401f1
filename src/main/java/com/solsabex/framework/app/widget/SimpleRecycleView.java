/*
 * RecyclerView with the three standard constructors, so it can be created in code or inflated from
 * XML, with or without a default style attribute.
 */
package com.solsabex.framework.app.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A plain RecyclerView, usable from layouts.
 */
public class SimpleRecycleView extends RecyclerView {

    public SimpleRecycleView(Context context) {
        super(context);
    }

    public SimpleRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
