/*
 * Cycles through a fixed array, calling an optional listener with each newly selected item; the
 * array must not be empty.
 */
package com.cyvorio.ocr.service;

public class RoundRobin<T> {
    private T[] items;
    private OnChangeListener<T> listener;
    private int index = 0;

    public RoundRobin(T[] items, OnChangeListener<T> listener) {
        this.items = items;
        this.listener = listener;
    }

    /**
     * Advances before reading, so the first call returns items[1]; with three items calls return
     * 1, 2, 0, 1.
     */
    public T next () {
        index++;
        if (index == items.length) {
            index = 0;
        }
        if (this.listener != null) {
            this.listener.onChanged(this.items[this.index]);
        }
        return this.items[this.index];
    }

    public interface OnChangeListener<T> {
        void onChanged(T item);
    }
}
