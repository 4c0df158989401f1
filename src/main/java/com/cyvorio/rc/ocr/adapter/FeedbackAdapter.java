/*
 * Shows feedback options in a RecyclerView as single-choice rows, each with a check icon and text.
 * A tap on a row sets selected on that row's option only and clears it on all the others. It
 * stores that option's server-supplied index, not its list position, in selectedIndex, redraws
 * every row and then calls the optional listener. Items must be FeedbackOption objects, and each
 * row's icon comes from the option's own selected flag.
 */
package com.cyvorio.rc.ocr.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsabex.framework.app.adapter.BaseRecyclerAdapter;
import com.solsabex.framework.app.holder.ItemViewHolder;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.model.FeedbackOptionList.FeedbackOption;

public class FeedbackAdapter extends BaseRecyclerAdapter {

    public interface OnSelectListener {
        void onSelected();
    }

    /**
     * Holds FeedbackOption.index of the last tapped row. It is 0 before any tap, and that value
     * cannot be told apart from an option whose index is 0.
     */
    private int selectedIndex = 0;
    private OnSelectListener listener;

    public FeedbackAdapter(Context context) {
        super(context);
    }

    /**
     * The cast holds because onCreateViewHolder always returns the ItemViewHolder built by
     * createHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindView((ItemViewHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @NonNull
    public ItemViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        // Registers the three ids that bindView later fetches with findView.
        View view = View.inflate(context, R.layout.item_en_ocr_feedback_layout, null);
        ItemViewHolder holder = new ItemViewHolder(view);
        holder.registerView(R.id.id_root_view);
        holder.registerView(R.id.id_check_iv);
        holder.registerView(R.id.id_feedback_content);
        return holder;
    }

    public void bindView(@NonNull ItemViewHolder holder, final int position) {
        final FeedbackOption option = (FeedbackOption) getItem(position);
        View rootView = holder.findView(Integer.valueOf(R.id.id_root_view));
        ImageView checkIv = (ImageView) holder.findView(Integer.valueOf(R.id.id_check_iv));
        TextView contentTv = (TextView) holder.findView(Integer.valueOf(R.id.id_feedback_content));

        // Rows whose item is null are not bound.
        if (null != option) {
            contentTv.setText(option.text);
            checkIv.setImageResource(option.selected ? R.drawable.ic_ocr_en_selected : R.drawable.ic_ocr_en_unselected);
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clears every option except the tapped one, so exactly one is selected. It
                    // compares against the adapter position captured when the row was bound.
                    // notifyDataSetChanged then redraws all rows, so stale check icons are
                    // replaced.
                    for (int index = 0; index < getItems().size(); index++){
                        FeedbackOption _option = (FeedbackOption) getItem(index);
                        _option.selected = (position == index);
                    }
                    // Stores the option's own index: with options indexed 3, 5 and 7, tapping the
                    // second row sets selectedIndex to 5 while its position is 1.
                    selectedIndex = option.index;
                    notifyDataSetChanged();
                    if (null != listener) {
                        listener.onSelected();
                    }
                }
            });
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Only one listener is kept. A new call replaces it, and passing null stops the callbacks.
     */
    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }
}
