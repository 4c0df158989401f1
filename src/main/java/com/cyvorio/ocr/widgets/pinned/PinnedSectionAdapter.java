/*
 * Turns a list of rows, plus the positions of its header rows, into list views and pinned-header
 * states. getView builds header or item rows from getRowText, isRowSelected and isFirstInSection.
 * getSectionIndex finds the section of a position, and getPinnedHeaderState and
 * configurePinnedHeader build on it. onScroll forwards the first visible position to the
 * PinnedHeaderListView, so this adapter must also be set as the list's scroll listener.
 */
package com.cyvorio.ocr.widgets.pinned;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyvorio.ocr.R;

import java.util.List;

/**
 * Adapter of a {@link PinnedHeaderListView}: a flat list of rows in which the positions listed in
 * sections are section header rows (for example the initial letter) and the others are items.
 * Header rows and the pinned header use the layout pinned_choose_school_section_row_view; items
 * use item_pinned_choose_school_row. Subclasses give each row's text.
 */
public abstract class PinnedSectionAdapter extends BaseAdapter implements AbsListView.OnScrollListener {

    /**
     * States returned by getPinnedHeaderState and switched on by
     * PinnedHeaderListView.configureHeaderView.
     */
    public static final int PINNED_HEADER_GONE = 0;

    public static final int PINNED_HEADER_VISIBLE = 1;

    public static final int PINNED_HEADER_PUSHED_UP = 2;

    private static final int SELECTED_COLOR = 0xFF019AFA;

    private static final int NORMAL_COLOR = 0xFF313851;

    private static final int TYPE_SECTION = 0;

    private static final int TYPE_ITEM = 1;

    protected Context context;

    /**
     * The rows in order, headers included; the index of each header must appear in sections.
     */
    private List<?> items;

    /**
     * Indexes of the header rows, expected in ascending order, because getSectionIndex takes the
     * last one that is not after a position.
     */
    private List<Integer> sections;

    public PinnedSectionAdapter(Context context, List<?> items, List<Integer> sections) {
        this.context = context;
        this.items = items;
        this.sections = sections;
    }

    /**
     * Replaces the rows and the header positions.
     */
    public void setData(List<?> items, List<Integer> sections) {
        this.items = items;
        this.sections = sections;
        notifyDataSetChanged();
    }

    /**
     * Keeps sections, so it only suits lists whose headers stay at the same indexes.
     */
    protected void setRows(List<?> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * The text of the row at this position, header or item.
     */
    protected abstract String getRowText(int position);

    /**
     * Whether the item at this position is the chosen one, shown highlighted.
     */
    protected boolean isRowSelected(int position) {
        return false;
    }

    /**
     * Whether the item at this position is the first of its section, shown without a top divider.
     */
    protected boolean isFirstInSection(int position) {
        return false;
    }

    public boolean isSection(int position) {
        // List.contains is a linear search, and it runs for every row drawn and on every scroll.
        return sections != null && sections.contains(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null || position < 0 || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Header rows are labels, not choices, so the list delivers no taps for them.
     */
    @Override
    public boolean isEnabled(int position) {
        return !isSection(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Two view types keep the recycler from handing a header layout to an item row or the other
     * way round; otherwise findViewById would look for views that the layout lacks.
     */
    @Override
    public int getItemViewType(int position) {
        return isSection(position) ? TYPE_SECTION : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isSection(position)) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.pinned_choose_school_section_row_view, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.id_section_name)).setText(getRowText(position));
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pinned_choose_school_row, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.id_row_name);
        name.setText(getRowText(position));
        // Colour and divider are set on every bind, both ways, because a recycled view keeps the
        // state of its former row.
        name.setTextColor(isRowSelected(position) ? SELECTED_COLOR : NORMAL_COLOR);
        convertView.findViewById(R.id.id_row_divider)
                .setVisibility(isFirstInSection(position) ? View.GONE : View.VISIBLE);
        return convertView;
    }

    /**
     * Index in sections of the section the row at this position belongs to, or -1 before the first
     * section.
     */
    private int getSectionIndex(int position) {
        int index = -1;
        if (sections != null) {
            for (int i = 0; i < sections.size(); i++) {
                // Example: with sections [0, 5, 9] and position 7, indexes 0 and 1 match; the last
                // match is 1, the section that starts at row 5.
                if (sections.get(i) <= position) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * How the pinned header shows when this position is the first visible row: gone before any
     * section, pushed up when the next row starts a new section, otherwise shown.
     */
    public int getPinnedHeaderState(int position) {
        // Example with sections [0, 5]: position 3 is VISIBLE, position 4 is PUSHED_UP because row
        // 5 starts a section, and position 5 is VISIBLE again. With no section at or before the
        // position, the header is GONE.
        if (position < 0 || getCount() == 0 || getSectionIndex(position) < 0) {
            return PINNED_HEADER_GONE;
        }
        if (isSection(position + 1)) {
            return PINNED_HEADER_PUSHED_UP;
        }
        return PINNED_HEADER_VISIBLE;
    }

    /**
     * Puts the title of the section of this position into the pinned header.
     */
    public void configurePinnedHeader(View header, int position) {
        int index = getSectionIndex(position);
        if (index < 0) {
            return;
        }
        TextView title = (TextView) header.findViewById(R.id.id_section_name);
        // The title is the text of the section's header row, so the pinned header always matches
        // that row.
        title.setText(getRowText(sections.get(index)));
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a PinnedHeaderListView has a pinned header to move; any other list is ignored.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }
}
