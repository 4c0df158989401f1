/*
 * Shows a sentence's keywords as a single-choice list whose first entry always stands for the
 * whole sentence. The owner fills it with appendKeywords and clears it with resetKeywords, and
 * both keep the same whole-sentence object at index 0. Binding tags each row with its index.
 * onClick reads that index back, moves the one selected flag, redraws the old and new rows, and
 * reports the choice to the listener.
 */
package com.cyvorio.rc.ocr.composition.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.bean.SentenceKeyword;

import java.util.ArrayList;
import java.util.List;

/**
 * 关键词adapter
 */
public class KeywordAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private List<SentenceKeyword> keywords = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    /**
     * Shared entry kept at index 0 across resets; only its text and selected flag change.
     */
    private SentenceKeyword wholeSentenceItem;
    private OnKeywordClickListener listener;

    //当前选中的关键词
    private int selectedPosition = -1;

    /**
     * Seeds the list with the whole-sentence entry, and resetKeywords puts it back, so the list is
     * never empty.
     */
    public KeywordAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        wholeSentenceItem = new SentenceKeyword();
        keywords.add(wholeSentenceItem);
    }

    /**
     * Adds to the current list rather than replacing it, so a new sentence needs resetKeywords
     * first; a null or empty keywordList still updates the whole-sentence text and redraws.
     */
    public void appendKeywords(String sentenceText, List<SentenceKeyword> keywordList) {
        wholeSentenceItem.text = sentenceText;
        if (keywordList != null && !keywordList.isEmpty()) {
            keywords.addAll(keywordList);
        }
        notifyDataSetChanged();
    }

    /**
     * Drops every keyword and unselects the whole-sentence entry; selectedPosition is left as it
     * is, and onClick checks it against the list size before using it.
     */
    public void resetKeywords() {
        keywords.clear();
        wholeSentenceItem.selected = false;
        keywords.add(wholeSentenceItem);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        if (keywords == null) {
            return 0;
        }
        return keywords.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createKeywordViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindKeywordViewHolder((KeywordViewHolder) holder, position);
    }


    public interface OnKeywordClickListener {

        void onKeywordClick(int type, SentenceKeyword keyword);
    }

    public void setOnKeywordClickListener(OnKeywordClickListener listener) {
        this.listener = listener;
    }

    public static class KeywordViewHolder extends RecyclerView.ViewHolder {

        TextView keywordText;

        public KeywordViewHolder(View itemView) {
            super(itemView);
        }
    }


    public KeywordViewHolder createKeywordViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.compsition_keyword_item, parent, false);
        KeywordViewHolder viewHolder = new KeywordViewHolder(view);
        viewHolder.keywordText = view.findViewById(R.id.tv_keyword);
        return viewHolder;
    }

    public void bindKeywordViewHolder(KeywordViewHolder viewHolder, int position) {
        SentenceKeyword keyword = keywords.get(position);
        // Index 0 shows a fixed label, while its text field keeps the sentence that goes to the
        // listener.
        viewHolder.keywordText.setText(position == 0 ? "搜整句" : keyword.text);
        //选中时
        if (keyword.selected) {
            // The selected style is checked first, so a selected index 0 looks like any selected
            // keyword.
            viewHolder.keywordText.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.keywordText.setBackgroundResource(R.drawable.bg_corner_17_48aef5);
        } else if (position == 0) {
            //第一个为整句
            viewHolder.keywordText.setTextColor(Color.parseColor("#48aef5"));
            viewHolder.keywordText.setBackgroundResource(R.drawable.bg_corner_17_f4f9ff);
        } else {
            //普通
            viewHolder.keywordText.setTextColor(Color.parseColor("#474f66"));
            viewHolder.keywordText.setBackgroundResource(R.drawable.bg_corner_17_f4f7fb);

        }
        viewHolder.itemView.setOnClickListener(this);
        // onClick reads this index back, so it is set again on every bind to follow the row's
        // current position.
        viewHolder.itemView.setTag(position);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int position = (int) view.getTag();
        SentenceKeyword keyword = keywords.get(position);
        // A tap on the row that is already selected changes nothing and does not reach the
        // listener.
        if (keyword.selected) {
            return;
        }
        // Example: with row 2 selected, a tap on row 4 clears and redraws row 2, marks and redraws
        // row 4, stores 4 and reports type 2; the size check skips an index left over after
        // resetKeywords shrinks the list.
        if (selectedPosition != -1 && selectedPosition < getItemCount()) {
            keywords.get(selectedPosition).selected = false;
            notifyItemChanged(selectedPosition);
        }
        keyword.selected = true;
        notifyItemChanged(position);
        selectedPosition = position;
        if (listener != null) {
            // 1: 整句, 2: 关键词
            listener.onKeywordClick(position == 0 ? 1 : 2, keyword);
        }
    }
}
