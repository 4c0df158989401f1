/*
 * Shows sentence keyword categories as a row of chips, one of them highlighted at a time.
 * Selection is kept in two places that must agree. The selected flag on each SentenceKeyword is
 * what binding reads to pick the style. selectedIndex is what a click uses to clear the previous
 * chip. A click on an unhighlighted chip moves the flag, redraws the list and then tells the
 * CategorySelectListener; resetSelection moves the highlight back to the first item.
 */
package com.cyvorio.ocr.modules.composition.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.ocr.composition.bean.SentenceKeyword;

import java.util.List;

/**
 * 素材库列表关键词分类适配器
 */
public class MaterialCategoryAdapter extends RecyclerView.Adapter implements View.OnClickListener {

    private List<SentenceKeyword> items;
    private LayoutInflater inflater;
    private CategorySelectListener listener;
    /**
     * Index of the item whose selected flag is set. It starts at 0, so it agrees with the flags
     * only when the first item is the flagged one, which resetSelection arranges.
     */
    private int selectedIndex = 0;

    public MaterialCategoryAdapter(Context context, List<SentenceKeyword> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void resetSelection() {
        if (items == null) {
            return;
        }
        // Flags item 0 and clears every other flag, so selectedIndex and the flags stay in step;
        // with an empty list nothing is flagged and selectedIndex is still 0.
        selectedIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            SentenceKeyword info = items.get(i);
            if (i == 0) {
                info.selected = true;
            } else {
                info.selected = false;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 创建ViewHolder
     */
    public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.compsition_material_category_item, parent, false);
        CategoryViewHolder holder = new CategoryViewHolder(view);
        holder.keywordView = (TextView) view.findViewById(R.id.tv_keyword);
        return holder;
    }

    /**
     * 绑定数据
     */
    public void bindCategoryViewHolder(CategoryViewHolder holder, int position) {
        SentenceKeyword item = items.get(position);
        holder.keywordView.setText(item.text);
        if (item.selected) {
            holder.keywordView.setTextColor(Color.parseColor("#ffffff"));
            holder.keywordView.setBackgroundResource(R.drawable.bg_corner_15_96d4ff);
        } else {
            holder.keywordView.setTextColor(Color.parseColor("#7A8299"));
            holder.keywordView.setBackgroundResource(R.drawable.bg_corner_15_eaeaea);
        }
        holder.itemView.setOnClickListener(this);
        // The adapter position is stored as the tag so the shared onClick can find the item; every
        // notifyDataSetChanged rebinds and refreshes it.
        holder.itemView.setTag(position);
    }

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView keywordView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCategoryViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategoryViewHolder((CategoryViewHolder) holder, position);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The tag is the position stored in bindCategoryViewHolder.
        int index = (int) v.getTag();
        SentenceKeyword item = items.get(index);
        // Tapping the chip that is already highlighted does nothing and does not call the listener
        // again.
        if (item.selected) {
            return;
        }
        // Clears the old chip through selectedIndex. For example, with chip 0 highlighted and chip
        // 2 tapped, item 0 loses its flag, item 2 gains it and selectedIndex becomes 2.
        items.get(selectedIndex).selected = false;
        item.selected = true;
        notifyDataSetChanged();
        selectedIndex = index;
        // The listener is optional; the highlight still moves without it.
        if (listener != null) {
            listener.onCategorySelected(item);
        }
    }

    public interface CategorySelectListener {
        void onCategorySelected(SentenceKeyword item);
    }

    public void setListener(CategorySelectListener listener) {
        this.listener = listener;
    }
}
