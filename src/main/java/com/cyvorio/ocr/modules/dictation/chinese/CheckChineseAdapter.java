/*
 * Binds each question item to a row that shows its 1-based number, its description and a play
 * icon, and passes taps on that icon to the one registered listener. The icon animates only while
 * the item's selected flag is set. The hosting screen therefore chooses which row animates by
 * flipping that flag and rebinding.
 */
package com.cyvorio.ocr.modules.dictation.chinese;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.log.LogUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseMultiItemQuickAdapter;

import java.util.List;

public class CheckChineseAdapter extends BaseMultiItemQuickAdapter<CheckChineseFragment.QuestionItem, CheckChineseItemHolder> {

    private Context mContext;
    private ItemClickVoiceListener mLintener;

    public CheckChineseAdapter(List<CheckChineseFragment.QuestionItem> data, Context context) {
        super(data);
        mContext = context;
        // Every item reports type 0, so all rows use this single registered layout.
        addItemType(0, R.layout.view_check_chinese_item);
    }

    public void setOnItemClickVoiceListener(ItemClickVoiceListener lintener) {
        mLintener = lintener;
    }
    @Override
    protected void convert(CheckChineseItemHolder holder, CheckChineseFragment.QuestionItem item) {
        setData(holder, item, holder.getLayoutPosition());

    }

    private void setData(final CheckChineseItemHolder holder, final CheckChineseFragment.QuestionItem item, final int position) {
        LogUtils.log("guoyong"," layoutPosition:" + position + "   getAdapterPosition:" + holder.getAdapterPosition() + "  getLayoutPosition:" + holder.getLayoutPosition());
        // The number comes from the adapter position, so position 0 shows as 1.
        holder.mViewPosition.setText("" + (holder.getAdapterPosition() + 1));

        holder.mViewDesc.setText(item.desc);

        // The animation is loaded from resources on each bind. The selected branch installs and
        // starts it, and the other branch shows the static icon instead.
        AnimationDrawable animationDrawable = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.ani_english_word_play_selected);
        if (item.selected ) {
            holder.mViewPlayWord.setImageDrawable(animationDrawable);
            animationDrawable.start();
        } else {
            if (animationDrawable != null) {
                animationDrawable.stop();
            }
            holder.mViewPlayWord.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_selected_playing_3));
        }

        // The position is the layout position captured at bind time and is passed to the listener
        // unchanged, so it matches the data only until the row is next rebound. Taps do nothing
        // while no listener is set.
        holder.mViewPlayWord.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (mLintener != null) {
                    mLintener.onItemVoiceClick(item, position);
                }
            }
        });

    }

    public interface ItemClickVoiceListener {
        public void onItemVoiceClick(CheckChineseFragment.QuestionItem item, int position);
    }
}
