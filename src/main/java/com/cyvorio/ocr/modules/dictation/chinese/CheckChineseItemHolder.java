/*
 * Holds the three views of a question row, looked up once when the row is created, so binding can
 * fill them without searching the layout again. It also stores itself as the row view's tag.
 */
package com.cyvorio.ocr.modules.dictation.chinese;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvorio.ocr.R;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

public class CheckChineseItemHolder extends BaseViewHolder {

    public TextView mViewPosition;
    public TextView mViewDesc;
    public ImageView mViewPlayWord;

    public CheckChineseItemHolder(View itemView) {
        super(itemView);

        mViewPosition = itemView.findViewById(R.id.tv_position);
        mViewDesc = itemView.findViewById(R.id.tv_desc);
        mViewPlayWord = itemView.findViewById(R.id.iv_play_word);
        itemView.setTag(this);
    }
}
