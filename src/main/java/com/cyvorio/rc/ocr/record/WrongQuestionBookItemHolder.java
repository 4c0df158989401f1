/*
 * Holds the views of one wrong-question row: three line views, a time header with its text and a
 * select icon, the question image and a second select icon. Each view is looked up once in the
 * constructor, so binding code can reuse the fields.
 */
package com.cyvorio.rc.ocr.record;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvorio.rc.commons.widgets.CornerImageView;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

public class WrongQuestionBookItemHolder extends BaseViewHolder {
    public View mViewLine1;
    public View mViewLine2;
    public View mViewLineBottom;
    public TextView mViewTime;
    public CornerImageView mViewQuestion;
    public ImageView mViewSelectIcon;
    public ImageView mViewSelectTime;
    public View mViewTimeParent;


    public WrongQuestionBookItemHolder(View itemView) {
        super(itemView);
        this.mViewLine1 = itemView.findViewById(R.id.view_line_1);
        this.mViewLine2 = itemView.findViewById(R.id.view_line_2);
        this.mViewLineBottom = itemView.findViewById(R.id.view_line_bottom);
        this.mViewTimeParent = itemView.findViewById(R.id.time_parent);
        this.mViewTime = (TextView) itemView.findViewById(R.id.tv_time);
        this.mViewQuestion = (CornerImageView) itemView.findViewById(R.id.iv_question);
        this.mViewSelectIcon = (ImageView) itemView.findViewById(R.id.iv_selsect_icon);
        this.mViewSelectTime = (ImageView) itemView.findViewById(R.id.iv_selsect_time);
        // Storing the holder as the view's tag lets code that has only the row view get back to
        // these fields.
        itemView.setTag(this);
    }
}
