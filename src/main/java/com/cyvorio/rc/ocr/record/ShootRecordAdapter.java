/*
 * Binds daily shooting-record rows: sticky date headers with an optional report entry, grid tiles
 * with a thumbnail and a page count or wrong-answer count, and the load-more footer. Full binds go
 * through bindItem. Payload rebinds, such as the one setCompileMode triggers, go through
 * bindChildItem and touch only the check mark. compileMode, the click listener and footerView are
 * adapter-wide state, read when rows are bound or created. Each tile's width is worked out from
 * the display on every bind.
 */
package com.cyvorio.rc.ocr.record;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.model.OcrTaskPage;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyItem;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyRecyclerAdapter;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyViewHolder;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;

import java.util.List;

/**
 * Sticky-header adapter over daily tasks. View types: 1 item, 2 date header, 3 caller-supplied
 * footer, 4 load-more footer.
 */
public class ShootRecordAdapter extends StickyRecyclerAdapter<OcrTaskPage.DailyTask> {

    /**
     * Cast to Activity when an item is bound, to read the display width.
     */
    private Context context;
    /**
     * 1 shows the selection check marks; any other value hides them.
     */
    private int compileMode;
    /**
     * Called when a header's report entry is tapped. May be null.
     */
    private OnRecordClickListener listener;
    /**
     * The same instance is handed out each time a TYPE_HEADER row is created. The base adapter
     * moves it into a new frame each time.
     */
    private View footerView;

    public ShootRecordAdapter(List<StickyItem<OcrTaskPage.DailyTask>> sourceItems, Context context) {
        super(sourceItems);
        this.context = context;
    }

    public interface OnRecordClickListener {
        void onRecordClick(OcrTaskPage.ReportItem reportItem);
    }


    @Override
    protected void onBindViewHolder(StickyViewHolder holder, int headerPosition, int itemPosition, Object item) {
        // Reached from the base adapter's payload bind, so both the "leo" payload and the refresh
        // payload end up here.
        bindChildItem(holder, headerPosition, itemPosition, (OcrTaskPage.DailyTask) item);
    }


    @Override
    public void onBindChildViewHolder(StickyViewHolder holder, int parentAdapterPosition, int position, Object childItem) {
        // Full bind. The base passes each row's data, which is also a DailyTask for header rows.
        bindItem(holder, parentAdapterPosition, position, (OcrTaskPage.DailyTask) childItem);
    }

    /**
     * The "leo" payload marks this as a partial rebind. Positions shift by one when a header
     * occupies slot 0.
     */
    public void setCompileMode(int compileMode) {
        this.compileMode = compileMode;
        // When items is null, nothing is notified at all.
        if (items != null) {
            if (hasHeader()) {
                // Counts only the items. Example: with a header and 10 items, positions 1 to 10
                // are rebound and the footer at 11 is left alone. Without a header it is 0 to 9.
                notifyItemRangeChanged(1, items.size(), "leo");
            } else {
                notifyItemRangeChanged(0, items.size(), "leo");
            }
        }

    }

    @Override
    protected View createItemView(int viewType, ViewGroup parent) {
        View view = null;
        switch (viewType) {
            case TYPE_STICKY_HEADER:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ocr_record_sticky_head, parent, false);
                break;
            case TYPE_ITEM:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ocr_record_item, parent, false);
                break;
            case TYPE_HEADER:
                // Type 3 reuses the single footerView instance, which must be set before that type
                // is created.
                view = footerView;
                break;
            case TYPE_LOAD_MORE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_load_more_foot, parent, false);
                break;
            default:
                break;

        }
        return view;
    }

    public void setFooterView(View footerView) {
        this.footerView = footerView;
        // A full refresh, so the TYPE_HEADER row is built again from the new view.
        notifyFooterChanged();
    }

    public void bindItem(StickyViewHolder holder, int headerPosition, int itemPosition, final OcrTaskPage.DailyTask item) {
        switch (holder.getItemViewType()) {
            case TYPE_STICKY_HEADER:
                TextView tvTime = holder.findTextView(R.id.tv_date);
                TextView tvTitle = holder.findTextView(R.id.id_title_tv);
                TextView tvDesc = holder.findTextView(R.id.id_desc_tv);
                View viewRecord = holder.findView(R.id.id_report_ll);
                View testDataView = holder.findView(R.id.id_test_data);
                View viewLine = holder.findView(R.id.id_divider);

                // Plain string concatenation, so a null date or week prints as "null".
                tvTime.setText(item.date + "/" + item.week);
                // The divider is shown above every header except the first, so the list doesn't
                // start with a line.
                if (itemPosition > 0) {
                    viewLine.setVisibility(View.VISIBLE);
                } else {
                    viewLine.setVisibility(View.GONE);
                }
                // With no report, both the entry and the test-data marker are hidden.
                if (item.report != null) {
                    viewRecord.setVisibility(View.VISIBLE);
                    tvTitle.setText(item.report.title);
                    tvDesc.setText(item.report.desc);
                    // A new listener is made on every bind and captures this row's item, so a
                    // recycled holder always reports its current task's report.
                    viewRecord.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            // Lets the GrowingIO SDK record the click before the listener runs.
                            VdsAgent.onClick(this, v);
                            if (listener != null) {
                                listener.onRecordClick(item.report);
                            }
                        }
                    });
                    // The same expanded flag controls the test-data marker on headers and on
                    // tiles.
                    if (item.expanded) {
                        testDataView.setVisibility(View.VISIBLE);
                    } else {
                        testDataView.setVisibility(View.GONE);
                    }

                } else {
                    viewRecord.setVisibility(View.GONE);
                    testDataView.setVisibility(View.GONE);
                }
                break;
            case TYPE_LOAD_MORE:
                TextView loadMoreTxt = holder.findTextView(R.id.correct_record_loadmore_tv);
                View viewSep = holder.findView(R.id.id_divider);
                // This adapter always shows the divider on its footer.
                viewSep.setVisibility(View.VISIBLE);
                // The footer text follows isLoading(): "loaded all" when idle, "loading"
                // otherwise.
                if (!isLoading()) {
                    loadMoreTxt.setText("已全部加载");
                } else {
                    loadMoreTxt.setText("正在加载 ...");
                }
                break;
            case TYPE_ITEM:
                // Three tiles per row after 60dp of total padding, e.g. (1080 - 180) / 3 = 300px
                // at 3x density. context must be an Activity.
                int width = (((Activity) context).getWindowManager().getDefaultDisplay().getWidth() - DimenUtils.dpToPx(60.0F)) / 3;
                View view = holder.findView(R.id.id_root_view);
                // These new LayoutParams replace whatever the layout declared: the width becomes
                // the computed tile width and the height wraps the content.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.width = width;
                view.setLayoutParams(params);
                TextView tvCount = holder.findTextView(R.id.question_count);
                View vieww = holder.findView(R.id.id_divider);
                ImageView questionView = holder.findImageView(R.id.img_mini);
                PhotoUtil.loadImageWithResId(item.picUrl, questionView, 0);
                ImageView ivFord = holder.findImageView(R.id.img_ford);
                View testData = holder.findView(R.id.id_test_data_iv);
                // A task with several pages shows the page count; a single-page task shows its
                // correct or wrong tally.
                if (item.totalCount > 1) {
                    ivFord.setVisibility(View.VISIBLE);
                    tvCount.setText("共" + item.totalCount + "页");
                } else {
                    ivFord.setVisibility(View.GONE);
                    // Equal counts read as all correct, including 0 out of 0.
                    if (item.totalQuestions == item.correctQuestions) {
                        tvCount.setText("全对 (共" + item.totalQuestions + "道)");
                    } else {
                        // The wrong count is shown in red through HTML, e.g. 10 total with 7
                        // correct renders "3/10道错题".
                        String desc = "<font color=\"#e65448\">" + (item.totalQuestions - item.correctQuestions) + "</font>/" + item.totalQuestions + "道错题";
                        // Html.fromHtml turns the font tag into a colored span.
                        setHtmlText(tvCount, desc);
                    }
                }
                if (item.expanded) {
                    testData.setVisibility(View.VISIBLE);
                } else {
                    testData.setVisibility(View.GONE);
                }
                ImageView ivCheck = holder.findImageView(R.id.iv_check);
                // The position is stored on the check view so a click handler can map it back to
                // its item.
                ivCheck.setTag(itemPosition);
                // Visibility and the selected state are both set on every bind, because holders
                // are recycled.
                if (compileMode == 1) {
                    ivCheck.setVisibility(View.VISIBLE);
                    ivCheck.setSelected(item.checked);
                } else {
                    ivCheck.setVisibility(View.GONE);
                }
                // The bottom divider appears only under the last item, and only when load-more is
                // disabled.
                if (itemPosition == items.size() - 1 && !isLoadMoreEnabled()) {
                    vieww.setVisibility(View.VISIBLE);
                } else {
                    vieww.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }


    }



    /**
     * Payload rebind path: only updates the check mark, so toggling compile mode skips reloading
     * the image and text.
     */
    protected void bindChildItem(StickyViewHolder holder, int headerPosition, int itemPosition, OcrTaskPage.DailyTask item) {
        // Only tiles are handled. Header rows inside a payload range keep what they showed.
        switch (holder.getItemViewType()) {
            case TYPE_ITEM:
                ImageView ivCheck = holder.findImageView(R.id.iv_check);
                // The tag is refreshed here too, because the item's index may have shifted since
                // its full bind.
                ivCheck.setTag(itemPosition);
                if (compileMode == 1) {
                    ivCheck.setVisibility(View.VISIBLE);
                    ivCheck.setSelected(item.checked);
                } else {
                    ivCheck.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }


    }

    /**
     * Static helper that works on any TextView.
     */
    public static void setHtmlText(TextView textView, String value) {
        // A null value is shown as empty text.
        if (value == null) {
            value = "";
        }
        // Uses the single-argument Html.fromHtml.
        textView.setText(Html.fromHtml(value));
    }

    public void setOnRecordClickListener(OnRecordClickListener listener) {
        this.listener = listener;
    }

}
