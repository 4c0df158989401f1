/*
 * Holds shared, mutable picker settings in one instance: the pick limit, the grid column width or
 * the fallback column count, and whether check marks show numbers.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum;

/**
 * 图片选择相关的设置
 */
public final class SelectionConfig {

    public int maxCount = 1;
    public int columnWidthDp;
    public int defaultColumns = 4;
    public boolean countable;

    private SelectionConfig() {
    }

    private static final class SelectionConfigHolder {
        private static final SelectionConfig INSTANCE = new SelectionConfig();
    }

    public static SelectionConfig getInstance() {
        return SelectionConfigHolder.INSTANCE;
    }
}
