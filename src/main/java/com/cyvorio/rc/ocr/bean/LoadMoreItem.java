/*
 * The footer row; type 1000 makes the adapter use the load-more layout across the full row.
 */
package com.cyvorio.rc.ocr.bean;

/**
 * The "load more" footer row at the end of the check-record list.
 */
public class LoadMoreItem extends ListItem<Object> {

    @Override
    public int getType() {
        return 1000;
    }
}
