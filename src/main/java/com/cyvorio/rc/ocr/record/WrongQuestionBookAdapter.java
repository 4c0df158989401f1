/*
 * Binds wrong-question rows, each showing a question image and, when its day differs from the
 * previous row's, a date header. convert passes each item and its predecessor to setData, which
 * compares the days, sizes the image and, in edit mode, shows the selection controls. Those
 * controls only report taps through OnItemClickQuestionListener, so the owner must update the
 * checked and selected flags and rebind before any change shows.
 */
package com.cyvorio.rc.ocr.record;

import android.view.View;
import android.view.ViewGroup;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.rc.commons.helper.DateUtils;
import com.cyvorio.rc.ocr.OcrUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.model.WrongQuestionPage;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseMultiItemQuickAdapter;

import java.util.List;

public class WrongQuestionBookAdapter extends BaseMultiItemQuickAdapter<WrongQuestionPage.WrongQuestion, WrongQuestionBookItemHolder> {

    /**
     * Edit-mode flag read at bind time. Changing it does not rebind rows by itself.
     */
    private boolean isCompile = false;
    private OnItemClickQuestionListener mOnItemClickQuestionListener;

    public interface OnItemClickQuestionListener {
        /**
         * Receives the day's compact date and that row's checked value as it was before the tap.
         */
        void onTimeSelect(String time, boolean selected);

        /**
         * Receives the compact date, the question id and the layout position captured when the row
         * was bound.
         */
        void onQuestionSelect(String time, int questionId, int adapterPosition);
    }

    public void setCompile(boolean compile) {
        isCompile = compile;
    }

    public boolean getCompile() {
        return isCompile;
    }

    public void setOnItemClickQuestionListener(OnItemClickQuestionListener mOnItemClickQuestionListener) {
        this.mOnItemClickQuestionListener = mOnItemClickQuestionListener;
    }

    public WrongQuestionBookAdapter(List<WrongQuestionPage.WrongQuestion> data) {
        super(data);
        // Only item type 0 has a layout, and convert binds nothing for any other type.
        addItemType(0, R.layout.view_wrong_question_item);
    }

    @Override
    protected void convert(WrongQuestionBookItemHolder helper, WrongQuestionPage.WrongQuestion item) {
        switch (item.getItemType()) {
            case 0:
                // The first row has no predecessor, so null is passed and its date header always
                // shows.
                if (helper.getLayoutPosition() == 0) {
                    setData(helper, item, null, helper.getLayoutPosition());
                } else {
                    setData(helper, item, mData.get(helper.getLayoutPosition() - 1), helper.getLayoutPosition());
                }
                break;
        }
    }

    private void setData(WrongQuestionBookItemHolder holder, final WrongQuestionPage.WrongQuestion question, WrongQuestionPage.WrongQuestion lastQuestion, final int layoutPosition) {
        LogUtils.log("devlog", " layoutPosition:" +layoutPosition +"   getAdapterPosition:" +holder.getAdapterPosition() +"  getLayoutPosition:" +holder.getLayoutPosition());
        if (lastQuestion == null) {
            // The first row gets a header without the separator lines that other headers have.
            holder.mViewLine1.setVisibility(View.GONE);
            holder.mViewLine2.setVisibility(View.GONE);
            holder.mViewTimeParent.setVisibility(View.VISIBLE);
            holder.mViewTime.setText(DateUtils.formatDateWithWeekday(question.addTime));
        } else {
            // Only consecutive rows are compared, so a day that appears again after another day
            // gets a second header.
            if (DateUtils.isSameDay(question.addTime, lastQuestion.addTime)) {
                holder.mViewLine1.setVisibility(View.GONE);
                holder.mViewLine2.setVisibility(View.GONE);
                holder.mViewTimeParent.setVisibility(View.GONE);
            } else {
                holder.mViewLine1.setVisibility(View.VISIBLE);
                holder.mViewLine2.setVisibility(View.VISIBLE);
                holder.mViewTimeParent.setVisibility(View.VISIBLE);
                holder.mViewTime.setText(DateUtils.formatDateWithWeekday(question.addTime));
            }
        }
        // The bottom line shows only on the last item by adapter position.
        if (holder.getAdapterPosition() == getData().size() - 1) {
            holder.mViewLineBottom.setVisibility(View.VISIBLE);
        } else {
            holder.mViewLineBottom.setVisibility(View.GONE);
        }
        ViewGroup.LayoutParams params = holder.mViewQuestion.getLayoutParams();
        // The image is 500/750 of the screen width. For example, a 1080-pixel screen gives 720.
        params.width = (int) (OcrUtils.getScreenWidth() / 750.0F * 500.0F);
        holder.mViewQuestion.setLayoutParams(params);
        ImageLoader.getInstance().display(question.imgUrl, holder.mViewQuestion, 0);
        if (isCompile) {
            // The time selector shows only on rows showing the date header, that is, the first row
            // of each day run.
            if (holder.mViewTimeParent.getVisibility() == View.VISIBLE) {
                holder.mViewSelectTime.setVisibility(View.VISIBLE);
                holder.mViewSelectTime.setSelected(question.checked);
                holder.mViewSelectTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        if (mOnItemClickQuestionListener != null) {
                            mOnItemClickQuestionListener.onTimeSelect(DateUtils.formatCompactDate(question.addTime), question.checked);
                        }
                    }
                });
            }
            holder.mViewSelectIcon.setVisibility(View.VISIBLE);
            holder.mViewSelectIcon.setSelected(question.selected);
            holder.mViewSelectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    if (mOnItemClickQuestionListener != null) {
                        // layoutPosition is the value from bind time, so it is stale if rows shift
                        // without rebinding.
                        mOnItemClickQuestionListener.onQuestionSelect(DateUtils.formatCompactDate(question.addTime), question.wrongQuestionId, layoutPosition);
                    }
                }
            });
        } else {
            // Outside edit mode both selectors are hidden. Their click listeners stay attached but
            // cannot be tapped.
            holder.mViewSelectTime.setVisibility(View.GONE);
            holder.mViewSelectIcon.setVisibility(View.GONE);
        }
        // Marks the holder as not recyclable, so RecyclerView does not reuse it for another
        // position.
        holder.setIsRecyclable(false);
    }


}
