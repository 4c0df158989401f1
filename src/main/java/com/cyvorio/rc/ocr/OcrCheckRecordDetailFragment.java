/*
 * Shows a swipeable pager of checked homework pages, one QuestionItem per page, with a summary
 * line of question and wrong counts above it. Swiping near or past the end fetches another page of
 * records and appends its flattened questions to the list held in questionList. Tapping a flagged
 * box opens OcrCheckResultDialogFragment; a "mark as correct" result there lowers the current
 * question's wrongCount, refreshes the adapter and summary, and posts the box back to the server.
 * Action type 1 passed to loadData loads more and action type 0 sends that feedback; onProcess
 * builds each request and onGet or onFail applies the outcome.
 */
package com.cyvorio.rc.ocr;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.bean.ModifyResultInfo;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.adapter.OcrCheckRecordDetailAdapter;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.CorrectRecord;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.QuestionItem;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordListInfo;
import com.cyvorio.rc.ocr.scanthing.newalbum.bean.OcrQuestionPointBean;
import com.cyvorio.rc.ocr.widgets.TouchViewpager;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Des：单张作业详情
 */
public class OcrCheckRecordDetailFragment extends BaseUIFragment<FragmentHelper> {

    private ImageView ivBack;
    private ImageView ivLoading;
    private TouchViewpager viewPager;
    private TextView resultText;
    private TextView errorDescText;
    private TextView positionText;
    private View changeTipView;
    private DrawerLayout drawerLayout;

    /**
     * Grows whenever a further page loads; the same list is handed to the adapter through
     * setItems.
     */
    private ArrayList<QuestionItem> questionList;
    /**
     * Index of the page shown first; it must lie inside questionList, or the get call in
     * onViewCreatedImpl throws.
     */
    private int startPosition;
    private QuestionItem currentQuestion;
    /**
     * Page number used in the load-more URL, replaced by the page number the server returns.
     */
    private int pageIndex;
    /**
     * 1 means the server reported more pages, and only then does any load-more run.
     */
    private int hasMore;
    /**
     * Last selected page index, compared against the adapter count when the user drags past the
     * end.
     */
    private int currentIndex;
    private OcrCheckRecordDetailAdapter pagerAdapter;
    /**
     * Spinner shown in the right drawer while more records load; it is built at the end of
     * onViewCreatedImpl, hence the null checks before use.
     */
    private ObjectAnimator loadingAnimator;
    /**
     * Stops a second dialog from opening on a double tap; the dialog's onClose clears it.
     */
    private boolean isDialogShowing;

    @SuppressLint("WrongConstant")
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);

        // The list argument is required, because onViewCreatedImpl indexes into it without a null
        // check.
        questionList = (ArrayList<QuestionItem>) getArguments().getSerializable("OCR_CHECK_RESULT_DETAIL_LIST");
        startPosition = getArguments().getInt("OCR_CHECK_RESULT_DETAIL_POSITION");
        pageIndex = getArguments().getInt("OCR_CHECK_RESULT_DETAIL_PAGE");
        hasMore = getArguments().getInt("OCR_CHECK_RESULT_DETAIL_HAS_MORE");
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_ocr_check_record_detail, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        com.solsabex.framework.log.LogUtils.log("robin", "OOcrCheckRecordDetailFragment");

        ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivLoading = (ImageView) view.findViewById(R.id.iv_ocr_loading);
        viewPager = (TouchViewpager) view.findViewById(R.id.vp_record);
        resultText = (TextView) view.findViewById(R.id.tv_check_result);
        errorDescText = (TextView) view.findViewById(R.id.tv_error_desc);
        positionText = (TextView) view.findViewById(R.id.tv_position);
        changeTipView = view.findViewById(R.id.id_change_tip);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.id_drawerLayout);

        // Keeps three pages on each side of the current one alive, so their images need not reload
        // while swiping.
        viewPager.setOffscreenPageLimit(3);
        pagerAdapter = new OcrCheckRecordDetailAdapter(getActivity());
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // Tracking the visible item lets a later dialog result adjust the right question's
                // counts.
                currentQuestion = questionList.get(position);
                showResult(currentQuestion.questionCount, currentQuestion.wrongCount);

                // Prefetches when the user lands exactly on the third page from the end. For
                // example, with 10 items, selecting index 7 starts a load. Jumping over that index
                // does not trigger it.
                if (position == questionList.size() - 3 && hasMore == 1){
                    loadData(1, 1);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setOnViewPagerTouchEventListener(new TouchViewpager.OnViewPagerTouchEventListener() {
            @Override
            public void onScrollPastEnd() {
                // Only the last page counts here; the drawer is opened purely to show the spinner
                // while loading.
                if(currentIndex == pagerAdapter.getCount() - 1){
                    if(hasMore == 1){
                        drawerLayout.openDrawer(Gravity.RIGHT);

                        // Cancelling before starting restarts the rotation from 0 on a repeated
                        // drag.
                        if(loadingAnimator != null){
                            loadingAnimator.cancel();
                            loadingAnimator.start();
                        }

                        loadData(1, 1);
                    }else{
                        ToastUtils.showToast(getActivity(), "已经是最后一张了", true);
                    }
                }
            }

            @Override
            public void onScrollPastStart() {
                if(currentIndex == 0){
                    ToastUtils.showToast(getActivity(), "已经是第一张了", true);
                }
            }
        });

        pagerAdapter.setItems(questionList);

        // Carries the tapped question's boxes and the tapped index into the dialog's arguments.
        pagerAdapter.setOnQuestionClickListener(new OcrCheckRecordDetailAdapter.OnQuestionClickListener() {
            @Override
            public void onQuestionClick(ArrayList<OcrQuestionPointBean> questionPointList, int currentPosition) {
                if(isDialogShowing){
                    return;
                }
                Bundle bundle = new Bundle();
                // Source 1 is logged by the dialog with its open and close events.
                bundle.putInt("source", 1);
                bundle.putSerializable("OCR_QUESTION_POINT_LIST", questionPointList);
                bundle.putInt("OCR_QUESTION_POINT_LIST_POSITION", currentPosition);
                OcrCheckResultDialogFragment dialogFragment = OcrCheckResultDialogFragment.newInstance(getActivity());
                dialogFragment.setArguments(bundle);
                dialogFragment.setResultListener(new OcrCheckResultDialogFragment.ResultListener() {
                    @Override
                    public void onResultChanged(ModifyResultInfo modifyResultBean) {

                        // The dialog only ever reports isWrong false, so in practice the count
                        // goes down by one per change.
                        if(!modifyResultBean.isWrong){
                            currentQuestion.wrongCount--;
                        }else{
                            currentQuestion.wrongCount++;
                        }

                        pagerAdapter.updateResult(modifyResultBean);
                        showResult(currentQuestion.questionCount, currentQuestion.wrongCount);
                        // The box is passed as params[0], which onProcess reads for action 0.
                        loadData(0, 2, modifyResultBean);
                    }

                    @Override
                    public void onClose() {
                        isDialogShowing = false;
                    }

                });
                dialogFragment.setCanceledOnTouchOutside(true);
                dialogFragment.show(OcrCheckRecordDetailFragment.this);
                isDialogShowing = true;
            }

        });

        // The drawable's resource id is embedded as the img src, and the ImageGetter below parses
        // it back to an int.
        String descStr = "标记<img src='" + R.drawable.ocr_check_result_wrong_bg + "'/>的题目可能有错，点击红框可查看详情";

        errorDescText.setText(Html.fromHtml(descStr, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                int imgId = Integer.parseInt(source);
                Drawable drawable = getResources().getDrawable(imgId);
                // Html renders a drawable only within the bounds set on it, so the icon is fixed
                // at a 20dp square to match the text.
                drawable.setBounds(0, 0, DimenUtils.dpToPx(20.0F), DimenUtils.dpToPx(20.0F));
                return drawable;
            }
        }, null));

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Locked closed so the user cannot swipe the drawer open; only the code in onScrollPastEnd
        // opens it, since lock mode does not block programmatic opening.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Child 0 of the DrawerLayout is the main content that slides with the drawer.
                View content = drawerLayout.getChildAt(0);

                if (drawerView.getTag().equals("RIGHT")) {
                    // Pushes the content left by the visible part of the drawer instead of
                    // overlaying it. For example, a 300px drawer at offset 0.5 moves the content
                    // to -150px.
                    ViewHelper.setTranslationX(content, -drawerView.getMeasuredWidth() * slideOffset);

                    ViewHelper.setPivotX(content, content.getMeasuredWidth());
                    ViewHelper.setPivotY(content, content.getMeasuredHeight());
                    content.invalidate();

                    ViewHelper.setScaleX(content, 1f);
                    ViewHelper.setScaleY(content, 1f);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Re-locks after every close so the drawer cannot be swiped open again by hand.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });

        // Selecting index 0 fires no page-change callback, so the current item and the summary are
        // set directly here as well.
        currentQuestion = questionList.get(startPosition);

        viewPager.setCurrentItem(startPosition);
        showResult(currentQuestion.questionCount, currentQuestion.wrongCount);

        // Spins the icon from 0 to 360 degrees every 2s, and a repeat count of -1 repeats it
        // forever until cancelled.
        loadingAnimator = ObjectAnimator.ofFloat(ivLoading, "rotation", new float[]{0.0F, 360.0F});
        loadingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        loadingAnimator.setDuration(2000L);
        loadingAnimator.setRepeatCount(-1);
    }

    @Override
    public void onPreAction(int actionType, int tag) {
        // Keeps the page content visible rather than a loading state when a request starts.
        showContent();
    }

    @Override
    public HttpResult onProcess(int actionType, int tag, Object... params) {

        // Sends the box as a bracketed list. For example, left 10, top 20, right 110, bottom 60
        // becomes "[10,20,110,60]". It is sent for the question that is current when the request
        // runs. If an exception is thrown, control falls through to super.onProcess.
        if (actionType == 0) {
            ModifyResultInfo modifyResultBean = (ModifyResultInfo) params[0];
            String data = "[" + modifyResultBean.left + ","
                    + modifyResultBean.top + "," + modifyResultBean.right + "," + modifyResultBean.bottom + "]";

            String url = OcrApi.getFeedbackToOcrFaultUrl(Integer.valueOf(currentQuestion.taskId).intValue(),
                    Integer.valueOf(currentQuestion.imgId).intValue());

            try {
                JSONObject request = OcrApi.buildCommonParamsJson();
                request.put("taskId", currentQuestion.taskId);
                request.put("imgId", currentQuestion.imgId);
                request.put("data", data);
                HttpRequest<HttpResult> requester = new HttpRequest<>();
                HttpResult resultBean = requester.post(url, request.toString(), new HttpResult());
                return resultBean;
            } catch (Exception e) {
            }
        }

        if (actionType == 1) {
            // Requests the record list for the stored pageIndex.
            String url = OcrApi.getCheckRecordListUrl(pageIndex);
            HttpRequest<OcrCheckRecordListInfo> requester = new HttpRequest<>();
            OcrCheckRecordListInfo resultBean = requester.get(url, new OcrCheckRecordListInfo());
            return resultBean;
        }

        return super.onProcess(actionType, tag, params);
    }

    @Override
    public void onGet(int actionType, int tag, HttpResult result, Object... params) {
        super.onGet(actionType, tag, result, params);

        if (actionType == 0) {
            com.solsabex.framework.log.LogUtils.log("Tag", "改判成功");
        }

        if (actionType == 1) {
            OcrCheckRecordListInfo ocrCheckRecordBean = (OcrCheckRecordListInfo) result;
            // Taking page and hasMore from the response makes the next load follow what the server
            // reported.
            pageIndex = ocrCheckRecordBean.page;
            hasMore = ocrCheckRecordBean.hasMore;

            // Appends to the end of the list, so the indices of pages already shown stay
            // unchanged.
            questionList.addAll(parseQuestions(ocrCheckRecordBean));
            pagerAdapter.notifyDataSetChanged();
            // Closes the spinner drawer and stops the rotation once the new pages are in.
            drawerLayout.closeDrawer(Gravity.RIGHT);

            if(loadingAnimator != null){
                loadingAnimator.cancel();
            }
        }
    }

    /**
     * Flattens every record's question list in order into one list; a null or empty record list,
     * or a record with no questions, contributes nothing, so the result may be empty.
     */
    private ArrayList<QuestionItem> parseQuestions(OcrCheckRecordListInfo ocrCheckRecordBean) {
        ArrayList<QuestionItem> questions = new ArrayList<>();
        ArrayList<CorrectRecord> correctRecords = ocrCheckRecordBean.records;
        if (correctRecords != null && correctRecords.size() > 0) {
            for (int i = 0, size = correctRecords.size(); i < size; i++) {
                CorrectRecord correctRecord = correctRecords.get(i);
                ArrayList<QuestionItem> questionItems = correctRecord.questions;
                if (questionItems != null && questionItems.size() > 0) {
                    for (int j = 0, size2 = questionItems.size(); j < size2; j++) {
                        QuestionItem questionItem = questionItems.get(j);
                        questions.add(questionItem);
                    }
                }
            }
        }

        return questions;
    }

    @Override
    public void onFail(int actionType, int tag, HttpResult e, Object... params) {
        super.onFail(actionType, tag, e, params);
        showContent();

        if (actionType == 0) {
            com.solsabex.framework.log.LogUtils.log("Tag", "改判失败");
        }
        if (actionType == 1) {
            // On a failed load the drawer and spinner are taken down, and dragging past the end
            // again retries the load.
            drawerLayout.closeDrawer(Gravity.RIGHT);

            if(loadingAnimator != null){
                loadingAnimator.cancel();
            }
        }
    }

    /**
     * With zero wrong, uses the all-right string with only the question count and hides the
     * legend; otherwise formats both counts and shows the legend.
     */
    private void showResult(int questionNumbers, int changeResultNumber) {
        String result;

        if (changeResultNumber == 0) {
            result = String.format(getContext().getString(R.string.single_photo_check_result_all_right), questionNumbers);
            errorDescText.setVisibility(View.GONE);
        } else {
            result = String.format(getContext().getString(R.string.single_photo_check_result), questionNumbers, changeResultNumber);
            errorDescText.setVisibility(View.VISIBLE);
        }

        // Parsed as HTML so markup inside the format strings is rendered.
        resultText.setText(Html.fromHtml(result));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen directly and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
