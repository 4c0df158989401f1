// Stand-in for MarqueeView of the package-renamed copy of the marquee view library
// (github.com/gongwen/MarqueeViewLibrary), which no Maven registry serves; written from the app's
// callers (SimpleMarqueeView, MarqueeItemSource).
package com.cyvorio.rc.ocr.marqueen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewFlipper;

import java.util.Observable;
import java.util.Observer;

/**
 * Flips through the item views of its item source, one at a time. The source notifies it (as an
 * Observer) when its items change, and the views are then rebuilt.
 */
public abstract class MarqueeView extends ViewFlipper implements Observer {

    protected MarqueeItemSource itemSource;

    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the shown views with the source's current items.
     */
    protected void refreshItems() {
        removeAllViews();
        if (itemSource == null) {
            return;
        }
        for (Object item : itemSource.getItems()) {
            addView((View) item);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        refreshItems();
    }
}
