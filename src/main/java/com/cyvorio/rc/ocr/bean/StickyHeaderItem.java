package com.cyvorio.rc.ocr.bean;

/**
 * The header row of one group of check records; its data is the header text and groupKey the key
 * shared by the group's records.
 */
public class StickyHeaderItem extends ListItem<String> {

    public String groupKey;

    @Override
    public int getType() {
        return 1001;
    }
}
