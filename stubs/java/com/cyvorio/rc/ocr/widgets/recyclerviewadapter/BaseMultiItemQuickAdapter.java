// Stand-in for the package-renamed copy of BaseRecyclerViewAdapterHelper (BaseMultiItemQuickAdapter),
// which no Maven registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.widgets.recyclerviewadapter;

import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.entity.MultiItemEntity;

import java.util.List;

/**
 * Adapter whose rows take their layout from the item's type: each type is registered with
 * {@link #addItemType} before the list is shown.
 */
public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {

    private final SparseIntArray layouts = new SparseIntArray();

    /**
     * @param data initial items; null means an empty list
     */
    public BaseMultiItemQuickAdapter(List<T> data) {
        super(0, data);
    }

    protected void addItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
    }

    @Override
    protected int getDefItemViewType(int index) {
        // A null item throws here, while the library gives null items its own default view type.
        return mData.get(index).getItemType();
    }

    @Override
    protected K onCreateDefViewHolder(ViewGroup parent, int viewType) {
        return createBaseViewHolder(parent, layouts.get(viewType));
    }
}
