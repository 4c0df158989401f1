// Stand-in for ArrayWheelAdapter of the package-renamed copy of the "android-wheel" widget
// (code.google.com/p/android-wheel), which no Maven registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.widgets.wheelview.adapter;

/**
 * Wheel items from an array; each item shows as its toString().
 */
public class ArrayWheelAdapter<T> {

    private final T[] items;

    public ArrayWheelAdapter(T[] items) {
        this.items = items;
    }

    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * The text of the item, or null outside the array.
     */
    public CharSequence getItemText(int index) {
        if (items == null || index < 0 || index >= items.length) {
            return null;
        }
        T item = items[index];
        // A null item gives "" here, where android-wheel's adapter would throw.
        return item == null ? "" : item.toString();
    }
}
