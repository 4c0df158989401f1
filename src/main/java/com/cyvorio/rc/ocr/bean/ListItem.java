/*
 * Base type of the check-record list rows: each subclass fixes the view type, and data, typed by
 * T, holds what the row shows.
 */
package com.cyvorio.rc.ocr.bean;

/**
 * One row of the check-record list, holding its data; the type tells the adapter how to show it
 * (1000 load-more footer, 1001 group header, 1002 record).
 */
public abstract class ListItem<T> {

    private T data;

    public abstract int getType();

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
