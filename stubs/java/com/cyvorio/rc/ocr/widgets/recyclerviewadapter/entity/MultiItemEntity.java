// Stand-in for the package-renamed copy of BaseRecyclerViewAdapterHelper (entity.MultiItemEntity),
// which no Maven registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.widgets.recyclerviewadapter.entity;

/**
 * An item of a {@link com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseMultiItemQuickAdapter};
 * its type picks the row layout registered with addItemType.
 */
public interface MultiItemEntity {

    int getItemType();
}
