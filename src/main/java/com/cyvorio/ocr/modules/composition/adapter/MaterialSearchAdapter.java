/*
 * Binds material search results into a list: title, tags, collect icon, and optional content and
 * author lines. Taps on the row, the collect icon or the share icon go to one
 * MaterialClickListener. Each clickable view carries its MaterialInfo as a tag, so a single
 * onClick picks the action from the view id. setMaterialStatus lets callers push a changed collect
 * state into the matching row.
 */
package com.cyvorio.ocr.modules.composition.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.MaterialInfo;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

/**
 * 素材库列表适配器
 */

public class MaterialSearchAdapter extends BaseQuickAdapter<MaterialInfo, BaseViewHolder> implements View.OnClickListener {

    public MaterialSearchAdapter() {
        // Passes no initial data; every item uses the same row layout.
        super(R.layout.compsition_material_item, null);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return super.onCreateViewHolder(viewGroup, i);
    }

    @Override
    protected void convert(BaseViewHolder helper, MaterialInfo item) {
        // The collect icon follows item.collected, so redrawing a row after its flag changes swaps
        // the icon.
        int res = item.collected ? R.drawable.icon_collect_list_light : R.drawable.icon_collect_list_dark;
        //标题、标签、是否收藏
        helper.setText(R.id.tv_title, item.title)
                .setText(R.id.tv_tags, item.tag)
                .setImageResource(R.id.iv_collect, res)
                .setTag(R.id.iv_collect, item)
                .setOnClickListener(R.id.iv_collect, this)
                .setTag(R.id.layout_content, item)
                .setOnClickListener(R.id.layout_content, this)
                .setTag(R.id.iv_share, item)
                .setOnClickListener(R.id.iv_share, this);
        //内容
        if (!TextUtils.isEmpty(item.content)) {
            // The boolean given to setGone follows whether content is non-empty, and the text is
            // set only in that case.
            helper.setGone(R.id.tv_content, true).setText(R.id.tv_content, item.content);
        } else {
            helper.setGone(R.id.tv_content, false);
        }
        //作者
        if (!TextUtils.isEmpty(item.source)) {
            // The author line puts a fixed marker before the source; for example, source X shows
            // as "一 X".
            helper.setGone(R.id.tv_author, true).setText(R.id.tv_author, "一 " + item.source);
        } else {
            helper.setGone(R.id.tv_author, false);
        }
    }

    public void setMaterialStatus(MaterialInfo info) {
        if (getData() == null || getData().isEmpty()) {
            return;
        }
        for (int i = 0; i < getData().size(); i++) {
            MaterialInfo item = getData().get(i);
            // A row matches on both id and type, and TextUtils.equals treats two null ids as
            // equal. Only the first match is updated, then the loop stops.
            if (TextUtils.equals(item.id, info.id) && item.type == info.type) {
                item.collected = info.collected;
                // Redraws the whole list so convert picks up the new collect icon.
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Taps do nothing until a listener is set, and they are ignored on any view without a
        // MaterialInfo tag.
        if (listener == null || v.getTag() == null) {
            return;
        }
        MaterialInfo materialInfo = (MaterialInfo) v.getTag();
        if (v.getId() == R.id.layout_content) {
            listener.onItemClick(materialInfo);
        } else if (v.getId() == R.id.iv_collect) {
            listener.onCollectClick(materialInfo);
        } else if (v.getId() == R.id.iv_share) {
            listener.onShareClick(materialInfo);
        }
    }

    public interface MaterialClickListener {
        /**
         * 点击列表条目
         */
        void onItemClick(MaterialInfo material);

        /**
         * 点击收藏
         */
        void onCollectClick(MaterialInfo material);

        /**
         * 点击分享
         */
        void onShareClick(MaterialInfo material);
    }

    private MaterialClickListener listener;

    public void setOnClickListener(MaterialClickListener listener) {
        this.listener = listener;
    }
}
