package com.cyvorio.ocr.modules.composition.adapter;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.IdiomCardItem;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

/**
 * Horizontal title strip adapter; one item is highlighted and clicks pass the tapped position on.
 */
public class IdiomCardTitleAdapter extends BaseQuickAdapter<IdiomCardItem, BaseViewHolder> implements View.OnClickListener {


    /**
     * -1 means nothing is selected yet.
     */
    private int mSelectIndex = -1;

    public IdiomCardTitleAdapter() {
        super(R.layout.idiom_detail_card_title_item, null);
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    @Override
    protected void convert(BaseViewHolder helper, IdiomCardItem item) {
        TextView tvTitle = helper.getView(R.id.tv_title);
        tvTitle.setText(item.title);
        if (item.selected) {
            tvTitle.setTextColor(mContext.getResources().getColor(R.color.color_474F66));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
            tvTitle.setPadding(0, 0, 0, 0);
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.oval_4db5fd_7dp);
        } else {
            tvTitle.setTextColor(mContext.getResources().getColor(R.color.color_7a8299));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            tvTitle.setPadding(0, DimenUtils.dpToPx(2), 0, DimenUtils.dpToPx(10));
            tvTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The position is kept as the tag so onClick can report which title was tapped.
        tvTitle.setTag(Integer.valueOf(helper.getAdapterPosition()));
        tvTitle.setOnClickListener(this);
    }

    public void setSelect(int index) {
        // Selecting the current index again is a no-op and skips the refresh.
        if (mSelectIndex == index) {
            return;
        }
        mSelectIndex = index;
        for (int i = 0; i < getData().size(); i++) {
            IdiomCardItem bean = getData().get(i);
            // Exactly the item at index is marked selected; an out-of-range index clears every
            // item.
            bean.selected = i == index;
        }
        notifyDataSetChanged();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        LogUtils.log("onClick", "onClick:" + v.getTag());
        if (getOnItemClickListener() != null) {
            // The tag set in convert is the adapter position at bind time.
            getOnItemClickListener().onItemClick(this, v, (Integer) v.getTag());
        }
    }
}
