// Stand-in for OnWheelScrollListener of the package-renamed copy of the "android-wheel" widget
// (code.google.com/p/android-wheel), which no Maven registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.widgets.wheelview;

/**
 * Scrolling of a WheelView.
 */
public interface OnWheelScrollListener {

    /**
     * The user started turning the wheel.
     */
    void onWheelScrollStarted(WheelView wheel);

    /**
     * The wheel came to rest; getCurrentItem() gives the item it rests on.
     */
    void onWheelValueChanged(WheelView wheel);
}
