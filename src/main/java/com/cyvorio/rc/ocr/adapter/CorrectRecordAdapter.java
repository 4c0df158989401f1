/*
 * Turns a list of ListItem rows into a RecyclerView grid whose row type picks both the cell layout
 * and the span width. The adapter holds three pieces of state: the caller's row list, the
 * edit-mode flag and one click listener, and every bind reads all three. setItems and setEditMode
 * do not notify the view, so callers follow them with refresh. appendItems notifies only the
 * inserted range. A tap reports only an adapter position, and the listener turns it back into a
 * row through getItem.
 */
package com.cyvorio.rc.ocr.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.bean.ListItem;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.CorrectRecord;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.QuestionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter of the correction-record list: group headers (type 1001) and the load-more footer
 * (1000) span the whole row, records (1002) take one cell each and show their first page, their
 * question count and, in edit mode, their selection mark. It keeps the list it is given, so the
 * list screen's removals show after a refresh.
 */
public class CorrectRecordAdapter extends RecyclerView.Adapter<CorrectRecordAdapter.ItemHolder> {

    /**
     * Starts empty so counts work before setItems. After setItems this is the caller's own list,
     * and appendItems adds into that same list.
     */
    private List<ListItem> items = new ArrayList<>();
    private boolean editMode;
    private OnItemClickListener onItemClickListener;

    /**
     * Only stores the flag, so a following refresh is needed to show or hide the check marks.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Does not notify, so refresh must follow for the new rows to show.
     */
    public void setItems(List<ListItem> items) {
        this.items = items;
    }

    public List<ListItem> getItems() {
        return items;
    }

    /**
     * Adds into the held list and notifies only the new range. For example, 10 rows plus 5 new
     * ones are reported as 5 items inserted at position 10.
     */
    public void appendItems(List<ListItem> newItems) {
        int start = items.size();
        items.addAll(newItems);
        notifyItemRangeInserted(start, newItems.size());
    }

    public ListItem getItem(int position) {
        return items.get(position);
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Rebinds a single row, for example after its record's checked flag was flipped.
     */
    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The row's own type is also the view type. onCreateViewHolder and onBindViewHolder both
        // branch on it, and anything other than 1001 or 1002 is treated as the footer.
        return items.get(position).getType();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The lookup is installed only when a GridLayoutManager is already set at attach time, so
        // the layout manager must be set before the adapter.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) manager;
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // With a span count of 3, a record takes 1 span while a header or footer takes
                    // all 3. Records after a header therefore always start a new row.
                    return getItemViewType(position) == 1002 ? 1 : gridManager.getSpanCount();
                }
            });
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout;
        if (viewType == 1001) {
            layout = R.layout.item_ocr_record_sticky_head;
        } else if (viewType == 1002) {
            layout = R.layout.item_ocr_record_item;
        } else {
            layout = R.layout.item_load_more_foot;
        }
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        ListItem item = items.get(position);
        // Header rows show their data as text; footer rows bind nothing.
        if (item.getType() == 1001) {
            ((TextView) holder.itemView.findViewById(R.id.tv_date)).setText((String) item.getData());
        } else if (item.getType() == 1002) {
            CorrectRecord record = (CorrectRecord) item.getData();
            // The count is summed over the record's pages. For example, pages with 4 and 6
            // questions show 10.
            int questionCount = 0;
            for (QuestionItem question : record.questions) {
                questionCount += question.questionCount;
            }
            ImageView picture = (ImageView) holder.itemView.findViewById(R.id.img_mini);
            // The cell picture is always the first page's picture.
            if (record.questions.size() > 0) {
                ImageLoader.getInstance().display(record.questions.get(0).picUrl, picture, 0);
            }
            // The stacked-page mark shows only when the record has more than one page.
            holder.itemView.findViewById(R.id.img_ford)
                    .setVisibility(record.questions.size() > 1 ? View.VISIBLE : View.GONE);
            ((TextView) holder.itemView.findViewById(R.id.question_count)).setText(questionCount + "题");
            View check = holder.itemView.findViewById(R.id.iv_check);
            check.setVisibility(editMode ? View.VISIBLE : View.GONE);
            // Selection lives on the record itself, so it survives rebinding and recycling.
            check.setSelected(record.checked);
            // A new listener is set on every bind. It reads getAdapterPosition at tap time, so
            // rows inserted earlier in the list do not make it report a stale position.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(view, holder.getAdapterPosition());
                    }
                }
            });
        }
    }

    /**
     * Told which record cell was tapped.
     */
    public interface OnItemClickListener {
        /**
         * position is an adapter position; getItem turns it back into the row.
         */
        void onItemClick(View view, int position);
    }

    /**
     * Keeps no view references, so each bind looks its views up by id.
     */
    static class ItemHolder extends RecyclerView.ViewHolder {
        ItemHolder(View itemView) {
            super(itemView);
        }
    }
}
