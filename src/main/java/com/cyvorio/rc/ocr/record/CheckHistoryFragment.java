package com.cyvorio.rc.ocr.record;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.solsabex.framework.log.LogUtils;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrCheckResultFragment;
import com.cyvorio.rc.ocr.OcrResultShareFragment;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.model.OcrTaskPage;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.HomeworkTask;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;
import com.cyvorio.rc.ocr.scanthing.widget.ScanCheckView;
import com.cyvorio.rc.ocr.widgets.TouchViewpager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import com.nineoldandroids.view.ViewHelper;

/**
 * 功能：扫一扫记录
 */
public class CheckHistoryFragment extends BaseUIFragment<FragmentHelper> implements View.OnClickListener {

    private ImageView backButton;
    protected TextView feedbackButton;
    protected TextView shareButton;
    private TouchViewpager viewPager;
    TextView indexText;
    private TextView coinText;
    DrawerLayout drawerLayout;
    ImageView loadingIcon;

    private CheckPagerAdapter pagerAdapter;
    private int taskId;
    private int imgId;
    private boolean hasMore;
    private long lastTaskId;
    private long lastReportTime;//上次获取的最后一条报告的时间

    //当前滑动的矫正项信息
    private OcrTaskPage.TaskDetail currentItem;
    private ObjectAnimator loadingAnimator;
    private CheckHistoryListener historyListener;

    /**
     * Position of the page being shown. onPageSelected reads it before overwriting it, to find and
     * reset the page that is being left.
     */
    private int currentIndex;
    private List<OcrTaskPage.TaskDetail> previewList = new ArrayList<>();

    @SystemService(value = "cn.cyvorio.rc.parent_config")
    private DataProvider parentConfig;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            currentIndex = getArguments().getInt("index");
            hasMore = getArguments().getBoolean("has_more");
            lastTaskId = getArguments().getLong("last_task_id");
            lastReportTime = getArguments().getLong("last_report_time");
            // The cast assumes the caller put an ArrayList under "preview_detail". If the key is
            // missing, previewList becomes null and replaces the empty default list.
            previewList = (ArrayList<OcrTaskPage.TaskDetail>) getArguments().getSerializable("preview_detail");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.fragment_photo_check_history, null);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        viewPager = (TouchViewpager) view.findViewById(R.id.vp_check_result);
        indexText = (TextView) view.findViewById(R.id.tv_index);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.id_drawerLayout);
        loadingIcon = (ImageView) view.findViewById(R.id.iv_ocr_loading);
        feedbackButton = (TextView) view.findViewById(R.id.photo_check_hostory_feedback);
        shareButton = (TextView) view.findViewById(R.id.photo_check_hostory_share);
        coinText = (TextView) view.findViewById(R.id.photo_check_hostory_coin);

        feedbackButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        // Up to five pages on each side stay attached. That keeps findViewWithTag able to find the
        // page being left when a new one is selected.
        viewPager.setOffscreenPageLimit(5);
        pagerAdapter = new CheckPagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtils.log("vincent", "onPageSelected - " + position);
                //重置前一个，避免影响
                ScanCheckView scanCheckView = (ScanCheckView) viewPager.findViewWithTag(currentIndex);
                if (scanCheckView != null) {
                    scanCheckView.reset();
                }

                currentIndex = position;
                showPageInfo(position);
                // This does not check bounds, unlike showPageInfo. The selected index is taken as
                // always inside previewList.
                currentItem = previewList.get(position);
                taskId = currentItem.taskId;
                imgId = currentItem.imgId;

                // Both toasts fire only for a detail that spans several pages. A single-page item
                // (size 1) shows neither.
                if (currentItem.size > 1 && currentItem.index == 0) {
                    ToastUtils.showToast(getContext(), "多张检查第一张");
                } else if (currentItem.size > 1 && currentItem.index == (currentItem.size - 1)) {
                    ToastUtils.showToast(getContext(), "多张检查最后一张");
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.setOnViewPagerTouchEventListener(new TouchViewpager.OnViewPagerTouchEventListener() {
            @Override
            public void onScrollPastStart() {
                if(currentIndex == 0) {
                    ToastUtils.showToast(getActivity(), "已经是第一张了");
                }
            }

            @Override
            public void onScrollPastEnd() {
                // The more-data check only runs when dragging past the last adapter page. Dragging
                // past any other page does nothing here.
                if(currentIndex == (pagerAdapter.getCount() - 1)) {
                    if(hasMore) {
                        // The drawer stays locked closed by the user, so it is only ever opened
                        // from code. It serves as a loading panel while the next batch is fetched.
                        drawerLayout.openDrawer(Gravity.RIGHT);
                        if (loadingAnimator != null) {
                            loadingAnimator.cancel();
                            // cancel before start restarts the spin from 0 degrees, even if a
                            // previous load left it running.
                            loadingAnimator.start();
                        }
                        // Action 1 fetches the next record page using lastTaskId and
                        // lastReportTime as the cursor. onPreAction skips the default loading UI
                        // for this action, because the drawer shows progress instead.
                        loadData(1, 2);
                    } else {
                        ToastUtils.showToast(getActivity(), "已经是最后一张了");
                    }
                }
            }
        });

        pagerAdapter.setItems(previewList);
        // The items must be set before setCurrentItem. Otherwise the adapter would have zero pages
        // and the index would be clamped.
        viewPager.setCurrentItem(currentIndex);
        // This is called by hand because setCurrentItem on the starting position may not trigger
        // onPageSelected.
        showPageInfo(currentIndex);

        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                View view = drawerLayout.getChildAt(0);
                // Only the drawer view tagged "RIGHT" moves the content. A drawer view without a
                // tag would make equals throw on null.
                if (drawerView.getTag().equals("RIGHT")) {
                    //抽屉滑动时，主界面随之平移
                    ViewHelper.setTranslationX(view, -drawerView.getMeasuredWidth() * slideOffset);
                    ViewHelper.setPivotX(view, view.getMeasuredWidth());
                    ViewHelper.setPivotY(view, view.getMeasuredHeight());
                    view.invalidate();
                    ViewHelper.setScaleX(view, 1.0F);
                    ViewHelper.setScaleY(view, 1.0F);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // The lock is reapplied after every close, so a user swipe can never open the
                // drawer.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The animator is created after the touch listener that uses it. The null check there
        // covers a drag that happens before this line runs.
        loadingAnimator = ObjectAnimator.ofFloat(loadingIcon, "rotation", 0f, 360f);
        loadingAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        loadingAnimator.setDuration(2000);
        loadingAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // The coin hint is shown only when the per-user flag equals 1. The count is also read per
        // user, keyed by the login id suffix.
        boolean shareCoin = AppPrefs.getInt("share_coin" + LoginHelper.getLoginId(), 0) == 1;
        if (shareCoin) {
            int shareCount = AppPrefs.getInt("share_coin_count" + LoginHelper.getLoginId(), 0);
            coinText.setText("+" + shareCount + "金币");
            coinText.setVisibility(View.VISIBLE);
        } else {
            coinText.setVisibility(View.GONE);
        }
        PhotoLoader.loadPhoto("pzy059");
    }

    protected void showPageInfo(int position) {
        // Out-of-range or missing data leaves the previous taskId, imgId and index text unchanged.
        if (position < 0 || previewList == null || previewList.size() <= position) {
            return;
        }
        currentItem = previewList.get(position);
        taskId = currentItem.taskId;
        imgId = currentItem.imgId;

        if(currentItem.size > 1) {
            indexText.setVisibility(View.VISIBLE);
            // index is zero-based, so the label shows 1-based: index 0 of 3 displays
            // "1/3".
            indexText.setText((currentItem.index + 1) + "/" + currentItem.size);
        } else {
            indexText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int id = view.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.photo_check_hostory_feedback) {
            Bundle args = new Bundle();
            HashMap<String, String> map = new HashMap<>();
            map.put("taskId", "" + taskId);
            map.put("imgId", "" + imgId);
            map.put("type", "0");
            // If the URL config has not loaded yet, the feedback tap is silently ignored.
            if(parentConfig == null || parentConfig.getData() == null || parentConfig.getData().ocrConfig == null) {
                return;
            }

            StringBuilder builder = new StringBuilder(ApiUrls.buildH5Url(parentConfig.getData().ocrConfig.feedbackUrl, map));
            args.putString(WebFragment.WEBURL, builder.toString());
            WebFragment fragment = ((WebFragment) newFragment(getContext(), WebFragment.class));
            fragment.setArguments(args);
            showFragment(fragment);
        } else if (id == R.id.photo_check_hostory_share) {
            PhotoLoader.loadPhoto("pzy060");
            OcrResultShareFragment fragment = (OcrResultShareFragment) newFragment(getContext(), OcrResultShareFragment.class);
            HomeworkTask task = new HomeworkTask();
            task.resultCount = currentItem.resultCount;
            task.wrongCount = currentItem.wrongCount;
            task.correctCount = currentItem.resultCount - currentItem.wrongCount;
            // This is integer percent, rounded down: 7 correct of 9 gives 77. A currentItem with
            // resultCount 0 gives a rate of 0.
            task.rightRate = currentItem.resultCount == 0 ? 0 : 100 * task.correctCount / currentItem.resultCount;
            task.imgUrl = currentItem.picUrl;
            task.regions = currentItem.positions;

            Bundle bundle = new Bundle();
            bundle.putSerializable("ocr_result_share", task);
            bundle.putInt("come_from", 1);
            fragment.setArguments(bundle);
            showFragment(fragment);
        }
    }

    @Override
    public void onPreAction(int action, int index) {
        // Action 1 (paging) suppresses the base pre-action so that only the drawer spinner shows.
        // Other actions keep the default behaviour.
        if (action != 1) {
            super.onPreAction(action, index);
        }
    }

    @Override
    public HttpResult onProcess(int action, int index, Object... ps) {
        switch (action) {
            case 1:
                String url = OcrApi.getGrowthRecordUrl(lastTaskId, lastReportTime);
                HttpRequest request = new HttpRequest<>();
                return request.get(url, new OcrTaskPage());
            case 2: //反馈错题
                try {
                    // ps[0] must be the ViewConfig of the marked region. The same ps is passed on
                    // to onGet, where ps[1] is the ScanCheckView.
                    ViewConfig item = (ViewConfig) ps[0];
                    String feedBackUrl = OcrApi.getFeedbackToOcrFaultUrl(taskId, imgId);
                    //反馈-型如 data： “[343,322,555,666]”
                    String data = "[" + item.startX + "," + item.startY + "," + item.endX + "," + item.endY + "]";
                    JSONObject object = OcrApi.buildCommonParamsJson();
                    object.put("taskId", taskId);
                    object.put("imgId", imgId);
                    object.put("data", data);
                    return new HttpRequest<HttpResult>().post(feedBackUrl, object.toString(), new HttpResult());
                } catch (JSONException e) {
                    // A JSON build failure returns null instead of a request result.
                    return null;
                }
            default:
                break;
        }
        return null;
    }

    @Override
    public void onGet(int action, int index, HttpResult result, Object... ps) {
        super.onGet(action, index, result, ps);
        switch (action) {
            case 1:
                OcrTaskPage page = (OcrTaskPage) result;
                // The cursor advances to the last task and the last report of this batch. Empty or
                // missing lists leave the old cursor values for the next request.
                hasMore = page.hasMore;
                if (page.tasks != null && page.tasks.size() > 0) {
                    OcrTaskPage.DailyTask task = page.tasks.get(page.tasks.size() - 1);
                    if (task != null) {
                        lastTaskId = task.taskId;
                    }
                }

                if (page.reports != null && page.reports.size() > 0) {
                    OcrTaskPage.ReportItem report = page.reports.get(page.reports.size() - 1);
                    if (report != null) {
                        lastReportTime = report.reportTime;
                    }
                }

                if (historyListener != null) {
                    historyListener.onDataLoaded(page);
                }
                // The new page goes only to the listener. The adapter is just told to refresh, so
                // any new pages must reach previewList through the listener's owner.
                pagerAdapter.notifyDataSetChanged();
                dismissDrawer();
                break;
            case 2:
                ViewConfig item = (ViewConfig) ps[0];
                ScanCheckView resultView = (ScanCheckView) ps[1];
                if (item != null) {
                    resultView.refreshItem(item);
                    if (item.checked) {
                        // A checked region counts as one more wrong answer, an unchecked one as
                        // one fewer. This keeps the share statistics in line with the marks.
                        currentItem.wrongCount++;
                    } else {
                        currentItem.wrongCount--;
                    }
                    showPageInfo(currentIndex);

                    if (historyListener != null) {
                        historyListener.onItemFeedback(taskId, item.checked);
                    }
                }
                break;
            default:
                break;
        }
    }

    protected void dismissDrawer() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
        if (loadingAnimator != null) {
            loadingAnimator.cancel();
        }
    }

    @Override
    public void onFail(int action, int index, HttpResult result, Object... ps) {
        switch (action) {
            case 1:
                // A paging failure only closes the drawer and stops the spinner, with no base
                // failure handling. hasMore keeps its value, so the user can retry.
                dismissDrawer();
                break;
            default:
                super.onFail(action, index, result, ps);
                break;
        }
    }

    public void setHistoryListener(CheckHistoryListener listener) {
        this.historyListener = listener;
    }

    //回调
    interface CheckHistoryListener {

        /**
         * Called with each loaded history page, before the pager is refreshed.
         */
        void onDataLoaded(OcrTaskPage page);

        /**
         * isAdd is true when the region was marked wrong, and false when the mark was removed.
         */
        void onItemFeedback(int taskId, boolean isAdd);
    }

    private class CheckPagerAdapter extends PagerAdapter {

        private List<OcrTaskPage.TaskDetail> pageItems;

        public void setItems(List<OcrTaskPage.TaskDetail> items) {
            // The list is held by reference, not copied. Changes to previewList show after
            // notifyDataSetChanged.
            this.pageItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (pageItems != null) {
                return pageItems.size();
            }
            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = View.inflate(getContext(), R.layout.layout_photo_check_result_new, null);
            final ScanCheckView resultView = (ScanCheckView) view.findViewById(R.id.id_result_pic);
            resultView.setTag(position);
            final OcrTaskPage.TaskDetail item = pageItems.get(position);
            if (item != null && !TextUtils.isEmpty(item.picUrl)) {
                resultView.showImage(item.picUrl, item.positions);
            }
            resultView.setOnPointClipListener(new ScanCheckView.OnPointClipListener() {
                @Override
                public void onPointSelected(final ArrayList<SelectableResult> list, int selectedIndex) {
                    Bundle arg = new Bundle();
                    arg.putSerializable("OCR_QUESTION_POINT_LIST", list);
                    arg.putInt("OCR_QUESTION_POINT_LIST_POSITION", selectedIndex);

                    OcrCheckResultFragment pointInfoFragment = OcrCheckResultFragment.newInstance(getActivity());
                    boolean deleteFakeRecord = AppPrefs.getBoolean("deleete_fake_record" + LoginHelper.getLoginId(), false);
                    // Only the very last record, with no more to load and the fake-record flag
                    // unset, opens the detail in example mode.
                    if (!hasMore && !deleteFakeRecord && position == pageItems.size() - 1) {
                        arg.putBoolean("params_example", true);
                    }
                    pointInfoFragment.setArguments(arg);
                    pointInfoFragment.setListener(new OcrCheckResultFragment.OcrCheckResultListener() {
                        @Override
                        public void onResultChanged(ViewConfig item, int selIndex, boolean isServer) {
                            if (!isServer) {
                                // A local change is first posted to the server (action 2). The
                                // counters change in onGet, once the post has succeeded.
                                loadData(2, 2, item, resultView);
                            } else {
                                // A change already confirmed by the server is applied right away.
                                // Unlike the action-2 path, the index label is not refreshed and
                                // the listener is not told.
                                resultView.refreshItem(item);
                                if (item.checked) {
                                    currentItem.wrongCount++;
                                } else {
                                    currentItem.wrongCount--;
                                }
                            }
                        }

                        @Override
                        public void onStatusChanged(int status, int selIndex) {
                            SelectableResult result = list.get(selIndex);
                            // The new status is written into the shared SelectableResult. The
                            // page's regions list then reflects it without reloading.
                            result.region.y = status;
                        }

                        @Override
                        public void onDismiss() {

                        }
                    });
                    pointInfoFragment.show(CheckHistoryFragment.this);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its inflated root view.
            return view == object;
        }
    }

    /**
     * 收到刷新金币提示的通知时，隐藏金币提示
     */
    @Override
    public void onFriendsDataChange(Intent args) {
        super.onFriendsDataChange(args);
        String action = args.getStringExtra("friend_refresh");
        if ("refresh_coin_tip".equals(action)) {
            // Only the "refresh_coin_tip" broadcast hides the coin hint. Other friend-refresh
            // actions leave it as it is.
            coinText.setVisibility(View.GONE);
        }
    }
}
