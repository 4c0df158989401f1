/*
 * Gives PinnedSectionAdapter the text, highlight and divider state of CityItem rows, each read
 * from fields of the item at that position.
 */
package com.cyvorio.ocr.widgets.pinned;

import android.content.Context;

import com.cyvorio.ocr.modules.profile.location.CityItem;

import java.util.List;

/**
 * Provinces, cities or counties grouped under their initial letter. A header row is a CityItem with
 * only fullName (the letter) set; an item row shows its value (the name), highlighted when
 * selected.
 */
public class CityPinnedAdapter extends PinnedSectionAdapter {

    public CityPinnedAdapter(Context context, List<CityItem> cities, List<Integer> sections) {
        super(context, cities, sections);
    }

    public void setItems(List<CityItem> cities) {
        // Only the rows change and the header positions stay, so the new list must keep its header
        // rows at the same indexes.
        setRows(cities);
    }

    @Override
    protected String getRowText(int position) {
        CityItem item = (CityItem) getItem(position);
        return isSection(position) ? item.fullName : item.value;
    }

    @Override
    protected boolean isRowSelected(int position) {
        // Casts every row, so every element of the list must be a CityItem.
        return ((CityItem) getItem(position)).selected;
    }

    @Override
    protected boolean isFirstInSection(int position) {
        return ((CityItem) getItem(position)).isFirst;
    }
}
