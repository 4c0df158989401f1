package com.cyvorio.ocr.modules.composition.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.database.model.Composition;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

/**
 * Search result adapter; each row reports a tap on its content area to the listener.
 */
public class CompositionSearchAdapter extends BaseQuickAdapter<Composition, BaseViewHolder> implements View.OnClickListener {

    private SearchResultListener listener;

    public CompositionSearchAdapter() {
        super(R.layout.compsition_search_item, null);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    protected void convert(BaseViewHolder helper, Composition item) {
        String title = item.title;
        // Titles over 7 characters are trimmed to 7 followed by "...".
        if (!TextUtils.isEmpty(title) && title.length() > 7) {
            title = title.substring(0, 7) + "...";
        }
        StringBuilder stringBuilder = new StringBuilder();
        // Tags are joined with a leading space before each; item.tags must not be null.
        for (String tag : item.tags) {
            stringBuilder.append(" ").append(tag);
        }

        helper.setText(R.id.tv_title, title).
                setText(R.id.tv_content, item.content).
                setText(R.id.tv_tags, stringBuilder.toString()).
                setTag(R.id.layout_content, item).
                setOnClickListener(R.id.layout_content, this);
    }


    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // No listener set or no tag on the view means the click is ignored.
        if (listener == null || view.getTag() == null) {
            return;
        }
        Composition model = (Composition) view.getTag();
        if (view.getId() == R.id.layout_content) {
            listener.onResultClick(model);
        }
    }

    public void setOnClickListener(SearchResultListener listener) {
        this.listener = listener;
    }

    public interface SearchResultListener {

        void onResultClick(Composition composition);
    }
}
