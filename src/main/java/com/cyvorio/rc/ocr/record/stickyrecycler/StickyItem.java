/*
 * Plain holder that pairs a row's data with its view type and a group label. Only the data can
 * change after construction.
 */
package com.cyvorio.rc.ocr.record.stickyrecycler;

/**
 * One row of a StickyRecyclerAdapter: its data, its view type and the label of the group (for
 * example the date) the row belongs to. Rows with the same label form one group.
 */
public class StickyItem<T> {

    private T data;
    /**
     * getItemViewType returns this value unchanged, so it picks both the layout and the bind
     * branch.
     */
    private final int type;
    private final String label;

    public StickyItem(T data, int type, String label) {
        this.data = data;
        this.type = type;
        this.label = label;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }
}
