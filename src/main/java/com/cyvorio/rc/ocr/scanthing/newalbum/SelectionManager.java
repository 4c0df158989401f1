/*
 * Keeps the picked photos in one shared, insertion-ordered set that the album grid and preview
 * both read and change. The order gives each pick a number counting from 1, and its own maxCount
 * only decides whether adding replaces the earlier pick. isFull instead compares against
 * SelectionConfig.maxCount.
 */
package com.cyvorio.rc.ocr.scanthing.newalbum;

import android.text.TextUtils;

import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SelectionManager {

    private int maxCount = 2;
    private Set<MediaItem> selectedItems;

    private SelectionManager() {
        selectedItems = new LinkedHashSet<>();
    }

    private static final class SelectionManagerHolder {
        private static final SelectionManager INSTANCE = new SelectionManager();
    }

    public static SelectionManager getInstance() {
        return SelectionManagerHolder.INSTANCE;
    }

    /**
     * With a cap of 1 the old pick is dropped first, so the new photo replaces it; adding a photo
     * already picked returns false and keeps its place in the order.
     */
    public boolean addItem(MediaItem item) {
        if (maxCount == 1) {
            selectedItems.clear();
        }
        return selectedItems.add(item);
    }

    public boolean removeItem(MediaItem item) {
        return selectedItems.remove(item);
    }

    /**
     * Returns right after removing the first match, so the set is not iterated further after it
     * has been changed.
     */
    public void removeByPath(String path) {
        if (isEmpty()) {
            return;
        }
        for (MediaItem item : selectedItems) {
            if (TextUtils.equals(item.path, path)) {
                removeItem(item);
                return;
            }
        }
    }

    /**
     * Returns a new list in pick order, so callers can change it without touching the selection.
     */
    public ArrayList<MediaItem> getSelectedItems() {
        return new ArrayList<MediaItem>(selectedItems);
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (MediaItem media : selectedItems) {
            paths.add(media.path);
        }
        return paths;
    }

    public boolean isEmpty() {
        return selectedItems == null || selectedItems.isEmpty();
    }

    public boolean isSelected(MediaItem item) {
        return selectedItems.contains(item);
    }

    /**
     * Uses the configured limit, not this object's maxCount field.
     */
    public boolean isFull(){
        return selectedItems.size() == SelectionConfig.getInstance().maxCount;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public int getCount() {
        return selectedItems.size();
    }

    /**
     * 返回item在已选列表中的位置（从1开始），未选中时返回Integer.MIN_VALUE
     */
    public int getPosition(MediaItem item) {
        // Example: with picks a, b, c, the call for b gives 2 and the call for a photo not picked
        // gives Integer.MIN_VALUE.
        int index = new ArrayList<MediaItem>(selectedItems).indexOf(item);
        return index < 0 ? Integer.MIN_VALUE : index + 1;
    }

    public void clear() {
        selectedItems.clear();
    }

    /**
     * The most recently added pick, or null when the selection is empty.
     */
    public MediaItem getLastItem() {
        if (selectedItems.isEmpty()) {
            return null;
        }
        List<MediaItem> mediaItems = getSelectedItems();
        return mediaItems.get(mediaItems.size() - 1);
    }
}
