/*
 * Shows media items in a grid whose check marks mirror a shared SelectionManager, with limits read
 * from the SelectionConfig singleton. The adapter registers itself as each cell's listener.
 * Thumbnail taps go to the ItemClickListener with the holder's current position. Check taps add or
 * remove the item, notify the SelectionChangeListener and then redraw the check state of every
 * visible cell, since one change can shift numbers or enable and disable other cells. The
 * RecyclerView passed in must use a GridLayoutManager, which both refreshVisibleItems and
 * getItemWidth cast to.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionConfig;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionManager;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;
import com.cyvorio.rc.ocr.scanthing.widget.MediaGrid;

import java.util.ArrayList;

public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements MediaGrid.MediaGridListener{
    private final Context context;
    /**
     * replaceItems clears and refills this same list, so the list the caller passed to the
     * constructor changes with it.
     */
    private ArrayList<MediaItem> items;
    private SelectionConfig selectionConfig;
    private final SelectionManager selectionManager;
    private RecyclerView recyclerView;
    /**
     * Zero means the cell width has not been computed yet.
     */
    private int itemWidth;

    public interface SelectionChangeListener {
        void onSelectionChanged();
    }
    private SelectionChangeListener selectionListener;

    public interface ItemClickListener {
        void onItemClick(MediaItem item, int pos);
    }
    private ItemClickListener itemClickListener;

    public MediaGridAdapter(Context context, ArrayList<MediaItem> items, SelectionManager manager, RecyclerView rv) {
        this.context = context;
        this.items = items;
        selectionConfig = SelectionConfig.getInstance();
        selectionManager = manager;
        recyclerView = rv;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMediaViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMediaItem((MediaGridViewHolder) holder, position);
    }

    class MediaGridViewHolder extends RecyclerView.ViewHolder {
        MediaGrid grid;

        MediaGridViewHolder(View view) {
            super(view);
            // The inflated layout's root is itself the MediaGrid cell.
            this.grid = (MediaGrid) view;
        }
    }

    public MediaGridViewHolder createMediaViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.media_grid_item_new, parent, false);
        MediaGridViewHolder holder = new MediaGridViewHolder(view);

        return holder;
    }

    public void bindMediaItem(MediaGridViewHolder aHolder, int position) {
        MediaItem item = items.get(position);
        // Width, countable mode and holder are handed to the cell before the item is bound to it.
        aHolder.grid.preBindMedia(
                new MediaGrid.MediaGridItem(getItemWidth(context), selectionConfig.countable, aHolder)
        );
        aHolder.grid.bindMedia(item);
        aHolder.grid.setOnMediaGridClickListener(this);
        updateCheckState(item, aHolder.grid);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void updateCheckState(MediaItem item, MediaGrid mediaGrid) {
        // In countable mode getPosition gives the selection number, above zero for selected items.
        // Selected cells show their number. Once the selection is full, unselected cells are
        // disabled and given Integer.MIN_VALUE, the value onCheckViewClicked treats as not
        // selected. Otherwise unselected cells stay enabled with whatever getPosition returned.
        if (selectionConfig.countable) {
            int checkedNum = selectionManager.getPosition(item);
            if (checkedNum > 0) {
                mediaGrid.setCheckEnabled(true);
                mediaGrid.setCheckedNum(checkedNum);
            } else if (selectionManager.isFull()) {
                mediaGrid.setCheckEnabled(false);
                mediaGrid.setCheckedNum(Integer.MIN_VALUE);
            } else {
                mediaGrid.setCheckEnabled(true);
                mediaGrid.setCheckedNum(checkedNum);
            }
        } else {
            // Without numbering, the same three cases drive a plain checked flag: selected, full
            // and unselected, or free and unselected.
            if (selectionManager.isSelected(item)) {
                mediaGrid.setCheckEnabled(true);
                mediaGrid.setChecked(true);
            } else if (selectionManager.isFull()) {
                mediaGrid.setCheckEnabled(false);
                mediaGrid.setChecked(false);
            } else {
                mediaGrid.setCheckEnabled(true);
                mediaGrid.setChecked(false);
            }
        }
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) {
            selectionListener.onSelectionChanged();
        }
    }

    public void setSelectionListener(SelectionChangeListener listener) {
        selectionListener = listener;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }


    @Override
    public void onThumbnailClicked(ImageView thumbnail, MediaItem item, RecyclerView.ViewHolder holder) {
        if (itemClickListener != null) {
            // The position is read from the holder at click time, so it follows changes since
            // binding and can be RecyclerView.NO_POSITION.
            itemClickListener.onItemClick(item, holder.getAdapterPosition());
        }
    }

    @Override
    public void onCheckViewClicked(MediaGrid grid, MediaItem item, RecyclerView.ViewHolder holder) {
        // Multi-pick mode. For example, with maxCount 9 and nine items picked, tapping an unpicked
        // tenth shows the warning and returns without any redraw, while tapping a picked one
        // removes it.
        if (selectionConfig.maxCount > 1) {
            if (!selectionManager.isSelected(item) && selectionManager.getCount() == selectionConfig.maxCount) {
                String warning = "多张模式最多选择" + selectionConfig.maxCount + "张";
                ToastUtils.showErrorToast(context, warning, true);
                return;
            } else {
                int position = selectionManager.getPosition(item);
                // Integer.MIN_VALUE from getPosition marks an item not yet selected, so the tap
                // toggles it in or out.
                if (position == Integer.MIN_VALUE) {
                    selectionManager.addItem(item);
                    notifySelectionChanged();
                } else {
                    selectionManager.removeItem(item);
                    notifySelectionChanged();
                }
            }
        } else {
            // Single-pick mode: the first tap selects, tapping the selected item clears it, and
            // tapping a different item only shows a warning and keeps the current pick.
            if (selectionManager.isEmpty()) {
                selectionManager.addItem(item);
                notifySelectionChanged();
            } else {
                int position = selectionManager.getPosition(item);
                if (position == Integer.MIN_VALUE) {
                    String warning = "当前仅支持上传一张图片";
                    ToastUtils.showErrorToast(context, warning, true);
                } else {
                    selectionManager.removeItem(item);
                    notifySelectionChanged();
                }
            }
        }
        // Visible cells are redrawn after every path except the multi-pick limit warning, which
        // returned early.
        refreshVisibleItems();
    }

    public void refreshVisibleItems() {
        int lf, lb;
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        lf = manager.findFirstVisibleItemPosition();
        lb = manager.findLastVisibleItemPosition();
        // Both ends are clamped to the last index, so the loop never reads past items; with an
        // empty list they become -1 and the method returns.
        if (lb >= getItemCount()) {
            lb = getItemCount() - 1;
        }
        if (lf >= getItemCount()) {
            lf = getItemCount() - 1;
        }
        if (lf == -1 || lb == -1) return;

        MediaGridViewHolder holder;
        for (int i = lf; i <= lb; i++) {
            // Positions with no attached holder give null and are skipped; offscreen cells get
            // their state on their next bind.
            holder = (MediaGridViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (items.get(i) != null && holder != null && holder.grid != null) {
                updateCheckState(items.get(i), holder.grid);
            }
        }
    }

    private int getItemWidth(Context context) {
        // The width is computed once and cached for every later call.
        if (itemWidth != 0) return itemWidth;

        GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int spanCount = gridLayoutManager.getSpanCount();
        Resources res = context.getResources();
        // Example: a 1080-pixel-wide screen, 4 spans and 6-pixel spacing leave 1080 - 6 * 3 = 1062
        // pixels, so each cell gets 1062 / 4 = 265 with integer division.
        int width = res.getDisplayMetrics().widthPixels - res.getDimensionPixelSize(R.dimen.media_grid_spacing) * (spanCount - 1);
        itemWidth = width / spanCount;
        return itemWidth;
    }

    public void replaceItems(ArrayList<MediaItem> newItems) {
        items.clear();
        items.addAll(newItems);
        // All cells rebind, so their check states are recomputed from the selection.
        notifyDataSetChanged();
    }
}
