package com.cyvorio.ocr.modules.composition.adapter;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.IdiomCardItem;
import com.cyvorio.ocr.modules.model.IdiomInfo;
import com.cyvorio.rc.ocr.composition.widgets.AutoFlowLayout;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseMultiItemQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

/**
 * Multi-type adapter for idiom cards: type 1 is a horizontal title strip, type 0 a detail card.
 */
public class IdiomCardAdapter extends BaseMultiItemQuickAdapter<IdiomCardItem, BaseViewHolder> {

    public IdiomInfo idiomInfo;

    /**
     * Must be set before the title row binds, since its data is read from idiomInfo.
     */
    public void setIdiomInfo(IdiomInfo idiomInfo) {
        this.idiomInfo = idiomInfo;
    }

    public IdiomCardAdapter() {
        super(null);
        addItemType(1, R.layout.idiom_detail_card_title);
        addItemType(0, R.layout.idiom_detail_card_item);
    }

    @Override
    protected void convert(BaseViewHolder helper, IdiomCardItem item) {
        if (helper.getItemViewType() == 1) {
            RecyclerView recyclerView = helper.getView(R.id.recyclerview);
            // The title strip is built only once per view holder; later binds keep the existing
            // adapter and data.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
                IdiomCardTitleAdapter adapter = new IdiomCardTitleAdapter();
                // Title clicks go to this adapter's own item click listener, so it must be set
                // before the first bind.
                adapter.setOnItemClickListener(getOnItemClickListener());
                adapter.setEnableLoadMore(false);
                adapter.replaceData(idiomInfo.buildBodyCards());
                recyclerView.setAdapter(adapter);
            }
        } else {
            // Both related-word sections are hidden first so a recycled view never keeps the
            // previous item's words.
            helper.setText(R.id.tv_index, item.indexLabel).
                    setText(R.id.tv_title, item.title).
                    setText(R.id.tv_content, item.content).
                    setGone(R.id.layout_near, false).
                    setGone(R.id.layout_opposite, false);

            if (!item.visible) {
                View layoutNear = helper.getView(R.id.layout_near);
                View layoutOpposite = helper.getView(R.id.layout_opposite);
                if (item.synonyms != null && !item.synonyms.isEmpty()) {
                    layoutNear.setVisibility(View.VISIBLE);
                    AutoFlowLayout nearContainer = helper.getView(R.id.near_container);
                    // Containers are cleared before refilling so rebinding does not duplicate
                    // words.
                    nearContainer.removeAllViews();
                    for (String word : item.synonyms) {
                        nearContainer.addView(getItemTv(word));
                    }
                }

                if (item.antonyms != null && !item.antonyms.isEmpty()) {
                    layoutOpposite.setVisibility(View.VISIBLE);
                    AutoFlowLayout oppositeContainer = helper.getView(R.id.opposite_container);
                    oppositeContainer.removeAllViews();
                    for (String word : item.antonyms) {
                        oppositeContainer.addView(getItemTv(word));
                    }
                }
            }
        }
    }

    /**
     * Builds one 35dp-high word chip with 12dp top and right margins for the flow layout.
     */
    private TextView getItemTv(String text) {
        TextView view = new TextView(mContext);
        view.setTextColor(mContext.getResources().getColor(R.color.color_7a8299));
        view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundResource(R.drawable.bg_corner_8_eaf0f4);
        view.setPadding(DimenUtils.dpToPx(13), 0, DimenUtils.dpToPx(13), 0);
        AutoFlowLayout.LayoutParams params = new AutoFlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DimenUtils.dpToPx(35));
        params.setMargins(0, DimenUtils.dpToPx(12), DimenUtils.dpToPx(12), 0);
        view.setLayoutParams(params);
        return view;
    }
}
