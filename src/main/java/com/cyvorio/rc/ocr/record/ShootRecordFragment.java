/*
 * Shows the signed-in user's grading records as a three-column grid of task rows grouped under
 * date header rows, with weekly report entries placed between them by time, plus paging,
 * pull-to-refresh, an edit mode for deleting records, and login prompts. Loading runs through
 * loadData, and the overrides onPreAction, onProcess, onGet and onFail branch on its action code
 * (1 list, 2 delete selected, 3 delete all) and its type code. onGet keeps the taskList and
 * reportList fields, the paging cursors lastTaskId and lastReportTime, and hasMore, then turns
 * each page into rows with buildListItems and hands them to the adapter through submitItems. When
 * the server reports no more pages, submitItems adds a locally built example report and example
 * task, tracked through fakeReport, fakeTask and a per-login preference flag. Deletes start from
 * popup dialogs, and onGet either removes the selected rows locally or resets and reloads the
 * first page.
 */
package com.cyvorio.rc.ocr.record;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.http.Header;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.NetworkManager;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.DateUtils;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.logout.LogoutResultListener;
import com.cyvorio.rc.ocr.logout.LogoutSuccessListener;
import com.cyvorio.rc.ocr.logout.LogoutUtil;
import com.cyvorio.rc.ocr.model.OcrTaskPage;
import com.cyvorio.rc.ocr.record.stickyrecycler.LoadMoreRecyclerView;
import com.cyvorio.rc.ocr.record.stickyrecycler.OnLoadMoreListener;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyItem;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyItemClickListener;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyRecyclerAdapter;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyViewHolder;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.HomeworkTask;
import com.cyvorio.rc.ocr.widgets.ActionPopup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the record list; every field below is shared between the view callbacks, the
 * loading hooks and the deletion dialogs, so a change to one path usually has to be mirrored in
 * the others.
 */
public class ShootRecordFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    private LoadMoreRecyclerView recyclerView;
    private View emptyLayout;
    private View emptyAction;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Header delete controls live in the view built by initHeader; the top* views below are their
     * twins in the fragment's own layout, and each visibility change is applied to both pairs
     * together.
     */
    private View headerDeleteIcon;
    private View headerDeleteText;
    private TextView headerCountText;
    private View topDeleteIcon;
    private View topDeleteText;
    private TextView topCountText;
    /**
     * Floating top bar; the scroll listener hides it when the first attached child has view type 3
     * and shows it otherwise.
     */
    private View topContainer;
    /** 分页加载，表示后台是否还有更多数据 */
    private boolean hasMore = true;
    /**
     * Every task loaded so far across pages, in server order; fakeTask is appended by
     * buildExampleItems when example items are added.
     */
    private ArrayList<OcrTaskPage.DailyTask> taskList = new ArrayList<>();
    /**
     * Flat list of all task details, rebuilt from taskList by rebuildPreviewList and passed to the
     * preview screen.
     */
    private ArrayList<OcrTaskPage.TaskDetail> previewList = new ArrayList<>();
    /**
     * Tasks checked in edit mode; its ids form the body of the action 2 request and its detail
     * counts feed countSelected.
     */
    private ArrayList<OcrTaskPage.DailyTask> selectedTasks = new ArrayList<>();
    /**
     * Reports loaded so far, together with fakeReport when buildExampleItems has run.
     */
    private ArrayList<OcrTaskPage.ReportItem> reportList = new ArrayList<>();

    // 0: 普通模式, 1: 编辑模式
    private int editMode = 0;
    /**
     * Paging cursor: the taskId of the last task of the latest page, sent with lastReportTime to
     * getGrowthRecordUrl; zero requests the first page.
     */
    private long lastTaskId = 0;
    /**
     * Paging cursor: the reportTime of the last report of the latest page; reset to zero together
     * with lastTaskId whenever the list restarts.
     */
    private long lastReportTime = 0;
    private View loginLayout;
    private View closeTip;
    private View loginButton;
    private View backButton;
    /**
     * Count shown in the header; set from taskPage.totalPages, raised by one while the example
     * record is still shown, and lowered by local deletes.
     */
    private int totalCount;
    private View headerView;

    /**
     * Account service whose listener list receives loginListener for the fragment's lifetime and
     * whose getUser decides the initial login state.
     */
    @SystemService("com.knownbox.ocr_login_service")
    private AccountService loginService;
    /**
     * Both callbacks post their work through ThreadUtil before touching fields and views.
     */
    private AccountListener loginListener = new AccountListener() {
        @Override
        public void onUserRemoved(UserItem user) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the lists and zeroing the cursors makes the next load start from
                    // the first page rather than append to the previous user's data.
                    taskList.clear();
                    reportList.clear();
                    previewList.clear();
                    selectedTasks.clear();
                    isLoginValid = false;
                    lastReportTime = 0;
                    lastTaskId = 0;
                    loginLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        // A null user is ignored; role 1 counts as a valid login, and both outcomes reload the
        // first page, differing only in login state and the login bar.
        @Override
        public void onUserUpdated(final UserItem user) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if(user != null) {
                        if(user.role == 1) {
                            isLoginValid = true;
                            loadData(1, 1);
                            loginLayout.setVisibility(View.GONE);
                        }else{
                            isLoginValid = false;
                            loadData(1, 1);
                            loginLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };
    /**
     * Popup offering delete-all and delete-selected; it is created hidden here and again lazily in
     * showActionPopup, and its visibility follows the selection count.
     */
    private ActionPopup actionPopup;
    private ActionPopup.ActionPopupListener popupListener;
    private ShootRecordAdapter recordAdapter;
    /**
     * True only when the current user's role is 1; decides whether the login bar is shown and
     * whether a report tap opens the report directly.
     */
    private boolean isLoginValid;
    /**
     * Set once the close tip is tapped; afterwards the edit-mode exits in this fragment stop
     * re-showing the login bar.
     */
    private boolean tipClosed = false;
    /**
     * Passed to LogoutUtil.logoutIfExpired in onFail; its callback shows the login-expired dialog.
     */
    private LogoutSuccessListener loginExpiredCallback = new LogoutSuccessListener() {
        @Override
        public void onLogoutSuccess() {
            showLoginExpiredDialog();
        }
    };
    /**
     * Set only through setLoginChecker and null-checked at each use, so without it the login
     * button and the first report tap do nothing.
     */
    private LogoutResultListener loginHelper;
    /**
     * Looked up in onViewCreatedImpl and used by showLoginExpiredDialog to navigate to the login
     * scene.
     */
    private RouterService moduleService;
    /**
     * Built once and reused, so the reference checks with contains and remove in onGet and the
     * delete dialog find the same objects that buildExampleItems added.
     */
    private OcrTaskPage.DailyTask fakeTask = null;
    private OcrTaskPage.ReportItem fakeReport = null;

    /**
     * Listener registration here pairs with its removal in onDestroyImpl, so callbacks stop once
     * the fragment is destroyed.
     */
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
        loginService.getListeners().addListener(loginListener);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_ocr_record, null);
    }

    /**
     * The listener is removed before the base teardown so no account callback runs against a
     * destroyed fragment.
     */
    @Override
    public void onDestroyImpl() {
        loginService.getListeners().removeListener(loginListener);
        super.onDestroyImpl();
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        moduleService = (RouterService) getSystemService("com.cyvorio.module_manager");
        swipeRefresh = view.findViewById(R.id.id_swipe_refresh_layout);
        emptyLayout = view.findViewById(R.id.empty_layout);
        emptyAction = view.findViewById(R.id.empty_action);
        // Retry button for the empty layout that onFail shows when the network is unavailable; it
        // hides that layout and reloads the first page.
        emptyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                emptyLayout.setVisibility(View.GONE);
                loadData(1, 1);
            }
        });
        emptyLayout.setVisibility(View.GONE);
        // Pull-to-refresh always reloads the first page; it is disabled while in edit mode.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(1, 1);
            }
        });

        closeTip = view.findViewById(R.id.id_close_tip);
        loginButton = view.findViewById(R.id.id_login);
        loginLayout = view.findViewById(R.id.id_login_ll);
        backButton = view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        closeTip.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        topDeleteIcon = view.findViewById(R.id.id_delete_iv_top);
        topDeleteText = view.findViewById(R.id.id_delete_tv_top);
        topCountText = view.findViewById(R.id.id_question_count_top);
        topContainer = view.findViewById(R.id.id_top_container);
        topContainer.setVisibility(View.GONE);
        topDeleteIcon.setOnClickListener(this);
        topDeleteText.setOnClickListener(this);


        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
        // hasMore is checked here and again inside loadData, so a scroll to the end after the last
        // page sends no request.
        recyclerView.setOnRecyclerLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (hasMore) {
                    loadData(1, 2);
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if(recyclerView != null) {
                    // Child 0 of the layout manager is the first attached row; its holder's view
                    // type decides whether the floating top bar duplicates the header.
                    View view = recyclerView.getLayoutManager().getChildAt(0);
                    if(view != null) {
                        StickyViewHolder vh = (StickyViewHolder) recyclerView.findContainingViewHolder(view);
                        if(vh != null) {
                            int type = vh.getItemViewType();
                            if(type == 3) {
                                topContainer.setVisibility(View.GONE);
                            }else{
                                topContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        });

        // Offsets task rows by their column within their date group, found by walking back from
        // the row to the nearest type 2 row.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                int position = parent.getChildAdapterPosition(view);
                // 1: 任务条目, 2: 日期标题
                if (recordAdapter != null && recordAdapter.getItemViewType(position) == 1) {
                    // Stays 0 when no header row is found before the row, so the column is counted
                    // from the start of the list.
                    int headerPosition = 0;
                    if (recordAdapter.isReversed()) {
                        for (int i = position - 1; i > 0; i--) {
                            if (recordAdapter.getItemViewType(i) == 2) {
                                headerPosition = i;
                                break;
                            }
                        }
                    } else {
                        for (int i = position - 1; i >= 0; i--) {
                            if (recordAdapter.getItemViewType(i) == 2) {
                                headerPosition = i;
                                break;
                            }
                        }
                    }

                    // Example: a header at position 4 gives item 5 a remainder of 1 (left 15dp),
                    // item 6 a remainder of 2 (left 10dp), and item 7 a remainder of 0 (left 5dp).
                    int detailPosition = (position - headerPosition) % 3;
                    if (detailPosition == 1) {
                        outRect.left = DimenUtils.dpToPx(15.0F);
                    } else if (detailPosition == 0) {
                        outRect.left = DimenUtils.dpToPx(5.0F);
                    } else if (detailPosition == 2) {
                        outRect.left = DimenUtils.dpToPx(10.0F);
                    }
                }
            }
        });
        // Created with no items; rows arrive later through setItems or appendItems in submitItems.
        recordAdapter = new ShootRecordAdapter(null, getActivity());
        // A report tap from a user without a valid login opens the login flow once per login id,
        // keyed by "report_show_login" plus the id; later taps open the report like a logged-in
        // tap.
        recordAdapter.setOnRecordClickListener(new ShootRecordAdapter.OnRecordClickListener() {
            @Override
            public void onRecordClick(OcrTaskPage.ReportItem reportItem) {
                GrowingIO.getInstance().track("g00008");
                if (!isLoginValid) {
                    if (!AppPrefs.getBoolean("report_show_login" + LoginHelper.getLoginId(), false)) {
                        if (loginHelper != null) {
                            // 首次查看周报时先引导登录
                            loginHelper.onLogoutResult(null, "firstLoadingReport");
                            // The flag is stored only when loginHelper exists, so the prompt
                            // repeats on each tap until a login flow is attached.
                            AppPrefs.putBoolean("report_show_login" + LoginHelper.getLoginId(), true);
                        }
                    } else {
                        // Null items and taps made in edit mode are ignored so selecting rows
                        // never opens a report.
                        if (reportItem == null || editMode == 1) {
                            return;
                        }
                        Bundle bundle = new Bundle();
                        // The report URL is wrapped by ApiUrls.buildH5Url with no extra parameters
                        // before being handed to the web fragment.
                        bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(reportItem.reportUrl, (HashMap) null));
                        WebFragment webFragment = (WebFragment) Fragment.instantiate(getContext(), WebFragment.class.getName());
                        webFragment.setArguments(bundle);
                        showFragment(webFragment);
                    }
                } else {
                    if (reportItem == null || editMode == 1) {
                        return;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(reportItem.reportUrl, (HashMap) null));
                    WebFragment webFragment = (WebFragment) Fragment.instantiate(getContext(), WebFragment.class.getName());
                    webFragment.setArguments(bundle);
                    showFragment(webFragment);
                }
            }
        });
        recordAdapter.setOnItemClickListener(new StickyItemClickListener<OcrTaskPage.DailyTask>() {
            @Override
            public void onItemClick(View view, OcrTaskPage.DailyTask item, int position) {
                // Only rows whose index is 1 respond; buildListItems sets that on task rows, while
                // header and report rows carry other values.
                if (item.index == 1) {
                    if (editMode == 0) {
                        HashMap<String, String> logParams = new HashMap<>();
                        // The logged type is "1" for a task with more than one page and "0"
                        // otherwise.
                        if (item.totalCount > 1) {
                            logParams.put("type", "1");
                        } else {
                            logParams.put("type", "0");
                        }
                        PhotoLoader.logEventWithParams("OCRX0044", logParams);
                        // 进入大图模式
                        rebuildPreviewList();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("preview_detail", previewList);
                        // The paging state travels with the bundle so the preview screen can keep
                        // loading pages from where this list stopped, and onDataLoaded merges what
                        // it loads.
                        bundle.putBoolean("has_more", hasMore);
                        bundle.putLong("last_task_id", lastTaskId);
                        bundle.putLong("last_report_time", lastReportTime);
                        // The start index is the position in previewList of the tapped task's
                        // first detail; it is omitted when that task has no details.
                        if(recordAdapter.getStickyItem(position) != null && recordAdapter.getStickyItem(position).getData() != null
                                && recordAdapter.getStickyItem(position).getData().details != null && recordAdapter.getStickyItem(position).getData().details.size() > 0) {
                            bundle.putInt("index", previewList.indexOf(recordAdapter.getStickyItem(position).getData().details.get(0)));
                        }
                        CheckHistoryFragment reportAllFragment = (CheckHistoryFragment) newFragment(getContext(), CheckHistoryFragment.class);
                        reportAllFragment.setArguments(bundle);
                        reportAllFragment.setHistoryListener(new CheckHistoryFragment.CheckHistoryListener() {
                            @Override
                            public void onDataLoaded(OcrTaskPage taskPage) {
                                if(taskPage != null) {
                                    if(taskPage.tasks != null && taskPage.tasks.size() > 0) {
                                        OcrTaskPage.DailyTask lastItem = taskPage.tasks.get(taskPage.tasks.size()-1);
                                        if(lastItem != null) {
                                            lastTaskId = lastItem.taskId;
                                        }
                                    }
                                    if(taskPage.reports != null && taskPage.reports.size() > 0) {
                                        OcrTaskPage.ReportItem lastItem = taskPage.reports.get(taskPage.reports.size()-1);
                                        if(lastItem != null) {
                                            lastReportTime = lastItem.reportTime;
                                        }
                                    }
                                    hasMore = taskPage.hasMore;
                                    // The page must be in taskList before buildListItems runs,
                                    // because with type 2 it reads the task just before the page
                                    // to find the previous date.
                                    taskList.addAll(taskPage.tasks);
                                    reportList.addAll(taskPage.reports);

                                    List<OcrTaskPage.DailyTask> newList = buildListItems(taskPage.tasks, taskPage.reports, 2);
                                    submitItems(newList, 2);
                                    rebuildPreviewList();
                                    recordAdapter.setHasMore(hasMore);
                                }
                            }

                            @Override
                            public void onItemFeedback(int taskId, boolean isWrong) {
                                int position = -1;
                                List<StickyItem<OcrTaskPage.DailyTask>> list = recordAdapter.getItems();
                                for (int i = 0; i < list.size(); i++) {
                                    OcrTaskPage.DailyTask dailyTask = list.get(i).getData();
                                    if (dailyTask.index == 1 && dailyTask.taskId == taskId) {
                                        position = i;
                                        if (isWrong) {
                                            dailyTask.correctQuestions--;
                                        } else {
                                            dailyTask.correctQuestions++;
                                        }
                                        break;
                                    }
                                }
                                if (position != -1) {
                                    recordAdapter.updateItem(position);
                                }
                            }
                        });
                        showFragment(reportAllFragment);
                    } else {
                        // 响应选中或取消
                        if(recordAdapter.getStickyItem(position) == null) return;
                        OcrTaskPage.DailyTask dailyTask = recordAdapter.getStickyItem(position).getData();
                        dailyTask.checked = !dailyTask.checked;
                        recordAdapter.refreshItem(position);
                        if (dailyTask.checked) {
                            selectedTasks.add(dailyTask);
                        } else {
                            selectedTasks.remove(dailyTask);
                        }

                        // The delete popup is visible only while at least one task is selected.
                        if (selectedTasks.size() == 0) {
                            if (actionPopup != null) {
                                actionPopup.setVisible(false);
                            }
                        } else {
                            if (actionPopup != null) {
                                actionPopup.setVisible(true);
                            }
                        }
                    }
                }
            }
        });
        // initHeader must run after recordAdapter exists, because it attaches the header view to
        // the adapter only when the adapter is non-null.
        recordAdapter.setHeaderVisible(true);
        initHeader();

        // 控制删除图标的显示与隐藏
        if(taskList != null && taskList.size() > 0) {
            topDeleteIcon.setVisibility(View.VISIBLE);
        }else{
            topDeleteIcon.setVisibility(View.GONE);
        }

        recyclerView.setAdapter(recordAdapter);

        // Without a user the login is treated as invalid.
        UserItem userItem = loginService.getUser();
        if (userItem != null) {
            isLoginValid = (userItem.role == 1);
        } else {
            isLoginValid = false;
        }

        if (!isLoginValid && !tipClosed) {
            loginLayout.setVisibility(View.VISIBLE);
        } else {
            loginLayout.setVisibility(View.GONE);
        }

        // Runs after initHeader because updateCountText does nothing until the header count view
        // exists.
        updateCountText();


        // Both popup actions log an event and then ask for confirmation before any request is
        // sent.
        popupListener = new ActionPopup.ActionPopupListener() {
            @Override
            public void onDeleteAllClick() {
                PhotoLoader.logEvent("OCRX0047");
                showDeleteAllDialog();
            }

            @Override
            public void onDeleteSelectedClick() {
                PhotoLoader.logEvent("OCRX0050");
                showDeleteSelectedDialog();
            }
        };
        actionPopup = new ActionPopup(getActivity());
        // Kept hidden until a task is selected in edit mode.
        actionPopup.setVisible(false);
        actionPopup.setListener(popupListener);
        // First page load, the same request as pull-to-refresh.
        loadData(1, 1);
    }

    // 根据加载到数据重新构造预览界面的列表数据
    protected void rebuildPreviewList() {
        previewList.clear();
        for (OcrTaskPage.DailyTask dailyTask : taskList) {
            previewList.addAll(dailyTask.details);
        }
    }

    @Override
    public void loadData(int action, int type, Object... objects) {
        // action 1: 加载列表; type 1: 首次加载, 2: 加载更多
        if ((action == 1) && (type == 2)) {
            if (!hasMore) {
                return;
            }
        }
        if (action == 1) {
            hasMore = true;
        }
        super.loadData(action, type, objects);
    }

    @Override
    public void onPreAction(int action, int type) {
        if (action == 1) {
            if (type == 1) {
                swipeRefresh.setRefreshing(true);
            }
        } else {
            super.onPreAction(action, type);
        }
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... objects) {
        HttpResult httpReturnData = null;
        if (action == 1) {
            if (type == 1) {
                // Zeroing the cursors makes the URL ask for the first page; load-more keeps the
                // cursors left by the previous onGet.
                lastTaskId = 0;
                lastReportTime = 0;
            }
            String url = OcrApi.getGrowthRecordUrl(lastTaskId, lastReportTime);
            httpReturnData = new HttpRequest<OcrTaskPage>().get(url, new OcrTaskPage());
        } else if (action == 2) {
            // 删除选中的记录
            String url = OcrApi.getDelHistoryUrl();
            // The body holds a JSON array of the selected task ids from selectedTaskIdsJson, for
            // example [12,15].
            ArrayList<Header> postParams = OcrApi.buildTaskParams(selectedTaskIdsJson());
            httpReturnData = new HttpRequest<HttpResult>().post(url, postParams, new HttpResult());
        } else if (action == 3) {
            // 删除全部记录
            String url = OcrApi.getDelAllHistoryUrl();
            httpReturnData = new HttpRequest<HttpResult>().post(url, OcrApi.buildCommonParams(), new HttpResult());
        }
        return httpReturnData;
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... objects) {
        super.onGet(action, type, result, objects);
        if (action == 1) {
            final OcrTaskPage taskPage = (OcrTaskPage) result;
            // A null page is ignored after the base handling, leaving lists and cursors unchanged.
            if (taskPage == null) return;
            // A first-page result leaves edit mode, closes the popup, recomputes totalCount and
            // clears both lists, so the page replaces what was loaded before.
            if (type == 1) {
                swipeRefresh.setRefreshing(false);
                if (editMode == 1) {
                    editMode = 0;
                    recordAdapter.setCompileMode(0);
                    swipeRefresh.setEnabled(true);
                    headerDeleteText.setVisibility(View.GONE);
                    topDeleteText.setVisibility(View.GONE);
                }


                if(actionPopup != null) {
                    actionPopup.setVisible(false);
                    actionPopup.dismiss();
                    if (!isLoginValid && !tipClosed) {
                        loginLayout.setVisibility(View.VISIBLE);
                    }
                }

                totalCount = taskPage.totalPages;
                // Example: totalPages 12 with the "deleete_fake_record" flag unset for this login
                // id shows 13, counting the example record.
                if (!AppPrefs.getBoolean("deleete_fake_record" + LoginHelper.getLoginId(), false)) {
                    totalCount++;
                }
                updateCountText();
                taskList.clear();
                reportList.clear();
            }

            // The cursors become the last task and last report of this page; an empty task or
            // report list leaves the matching cursor unchanged.
            hasMore = taskPage.hasMore;
            if(taskPage.tasks != null && taskPage.tasks.size() > 0) {
                OcrTaskPage.DailyTask lastTask = taskPage.tasks.get(taskPage.tasks.size()-1);
                if(lastTask != null) {
                    lastTaskId = lastTask.taskId;
                }
            }

            if(taskPage.reports != null && taskPage.reports.size() > 0) {
                OcrTaskPage.ReportItem lastReport = taskPage.reports.get(taskPage.reports.size()-1);
                if(lastReport != null) {
                    lastReportTime = lastReport.reportTime;
                }
            }

            // Lists are extended before buildListItems because it reads this.taskList to find the
            // date that came before the page.
            taskList.addAll(taskPage.tasks);
            reportList.addAll(taskPage.reports);

            List<OcrTaskPage.DailyTask> newList = buildListItems(taskPage.tasks, taskPage.reports, type);
            submitItems(newList, type);
            recordAdapter.setHasMore(hasMore);

            // With tasks present the header shows the icon in normal mode and the text in edit
            // mode; with none both are hidden.
            if(taskList != null && taskList.size() > 0) {
                if (editMode == 1) {
                    headerDeleteIcon.setVisibility(View.GONE);
                    headerDeleteText.setVisibility(View.VISIBLE);
                    topDeleteIcon.setVisibility(View.GONE);
                    topDeleteText.setVisibility(View.VISIBLE);
                } else {
                    headerDeleteIcon.setVisibility(View.VISIBLE);
                    headerDeleteText.setVisibility(View.GONE);
                    topDeleteIcon.setVisibility(View.VISIBLE);
                    topDeleteText.setVisibility(View.GONE);
                }
            } else {
                headerDeleteIcon.setVisibility(View.GONE);
                headerDeleteText.setVisibility(View.GONE);
                topDeleteIcon.setVisibility(View.GONE);
                topDeleteText.setVisibility(View.GONE);
            }
        } else if (action == 3) {
            // Delete-all always ends in a full reset and first-page reload.
            resetAfterDelete();
        } else if (action == 2) {
            boolean hasFakeRecord = AppPrefs.getBoolean("deleete_fake_record" + LoginHelper.getLoginId(), false);
            // Treated as a full delete when the flag is set and every task is selected, or when it
            // is unset and one more is selected than taskList holds; for example, flag unset, 4
            // tasks, 5 selected resets.
            if (hasFakeRecord && taskList.size() == selectedTasks.size() || !hasFakeRecord && taskList.size() + 1 == selectedTasks.size()) {
                resetAfterDelete();
            } else {
                taskList.removeAll(selectedTasks);
                // The detail count is taken before selectedTasks is cleared; totalCount falls by
                // pages, not tasks.
                int count = countSelected();
                totalCount -= count;
                selectedTasks.clear();
                // When no task is left, edit mode ends as in the delete-text click; otherwise only
                // the popup is hidden, because nothing is selected after the clear.
                if (taskList.size() <= 0) {
                    headerDeleteIcon.setVisibility(View.GONE);
                    topDeleteIcon.setVisibility(View.GONE);
                    editMode = 0;
                    recordAdapter.setCompileMode(0);
                    swipeRefresh.setEnabled(true);
                    headerDeleteText.setVisibility(View.GONE);
                    topDeleteText.setVisibility(View.GONE);


                    if(actionPopup != null) {
                        actionPopup.setVisible(false);
                        actionPopup.dismiss();
                        if (!isLoginValid && !tipClosed) {
                            loginLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    if(actionPopup != null) {
                        actionPopup.setVisible(false);
                    }
                }

                // The example task and report are removed so the rebuild holds only real records;
                // submitItems adds example items again when hasMore is false.
                if (taskList.contains(fakeTask)) {
                    taskList.remove(fakeTask);
                }
                if (reportList.contains(fakeReport)) {
                    reportList.remove(fakeReport);
                }
                updateCountText();
                // Rows are rebuilt from the whole remaining list with type 1 and submitted with
                // type 3, which replaces the adapter's items.
                submitItems(buildListItems(taskList, reportList, 1), 3);
            }
        }
    }

    /**
     * Sums detail counts, for example tasks with 3 and 1 details give 4; null tasks or tasks with
     * null details add nothing.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < selectedTasks.size(); i++) {
            OcrTaskPage.DailyTask task = selectedTasks.get(i);
            if(task != null && task.details != null) {
                count += task.details.size();
            }
        }
        return count;
    }

    private void updateCountText() {
        // The header views come from initHeader, so calls made before it are skipped.
        if (headerCountText == null || topCountText == null) {
            return;
        }
        // Zero or a negative total shows the title without a count.
        if (totalCount <= 0) {
            headerCountText.setText("批改记录");
            topCountText.setText("批改记录");
        } else {
            headerCountText.setText("批改记录(共" + totalCount + "页题)");
            topCountText.setText("批改记录(共" + totalCount + "页题)");
        }
    }

    @Override
    public void onFail(int action, int type, HttpResult result, Object... objects) {
        // Nothing is done when the activity is gone or finishing.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // An error code that LogoutUtil treats as expired ends handling here; the callback then
        // shows the login-expired dialog.
        if (result != null && LogoutUtil.logoutIfExpired(result.getErrorCode(), loginExpiredCallback)) {
            return;
        }
        if (action == 1) {
            // Only a first-page failure is handled here: the spinner stops, an offline device gets
            // the empty layout, and an online one sees only the example items, which replace the
            // list.
            if (type > 1) {
                super.onFail(action, type, result, objects);
            } else {
                swipeRefresh.setRefreshing(false);
                if (!NetworkManager.getInstance().getNetworkStatus().isAvailable()) {
                    PhotoLoader.logEvent("OCRX0054");
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    List<StickyItem<OcrTaskPage.DailyTask>> items = buildExampleItems();
                    recordAdapter.setItems(items);
                }
            }
        } else {
            super.onFail(action, type, result, objects);
        }
    }

    private void showLoginExpiredDialog() {
        // Button 0 opens the login scene through the module service; any button dismisses the
        // dialog.
        NewCommonDialog forceLoginDialog = CommonDialogHelper.showCommonDialog(getContext(), "", "登录信息已过期，请您重新登录，以便保存使用记录", "马上登录", "",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int button) {
                        if(button == 0) {
                            moduleService.navigate(ShootRecordFragment.this, "MODULE_ID_CYVORIO_MAIN", "scene_login", null);
                        }
                        frameDialog.dismiss();
                    }
                });
        // Cancel is hidden and the close control shown, so the user dismisses without the cancel
        // button.
        forceLoginDialog.hideCancel();
        forceLoginDialog.setCancelable(true);
        forceLoginDialog.showClose();
        forceLoginDialog.show(this);
    }

    /**
     * Returns to a blank first-page state after a full delete: cursors, selection and tasks are
     * cleared, edit mode ends, the count is zeroed and the first page is reloaded.
     */
    private void resetAfterDelete() {
        hasMore = true;
        lastTaskId = 0;
        lastReportTime = 0;
        selectedTasks.clear();
        taskList.clear();
        if(actionPopup != null) {
            actionPopup.setVisible(false);
            actionPopup.dismiss();
            if (!isLoginValid && !tipClosed) {
                loginLayout.setVisibility(View.VISIBLE);
            }
        }

        headerDeleteIcon.setVisibility(View.GONE);
        topDeleteIcon.setVisibility(View.GONE);

        editMode = 0;
        recordAdapter.setCompileMode(0);
        swipeRefresh.setEnabled(true);
        totalCount = 0;
        updateCountText();
        clearSelection();
        // With this flag set, buildExampleItems no longer adds the example task, so it does not
        // return after everything is deleted.
        AppPrefs.putBoolean("deleete_fake_record" + LoginHelper.getLoginId(), true);
        loadData(1, 1);
    }

    /**
     * Turns a page of tasks and reports into rows: header rows built with 2, task rows marked with
     * index 1, and report rows placed by time; the comparisons treat both lists as ordered newest
     * first.
     */
    private List<OcrTaskPage.DailyTask> buildListItems(ArrayList<OcrTaskPage.DailyTask> taskList, ArrayList<OcrTaskPage.ReportItem> reports, int type) {
        List<OcrTaskPage.DailyTask> newList = new ArrayList<>();

        String lastDate = "";
        // When the full list is longer than the page, the date of the task just before the page is
        // used; for example 25 loaded and 10 in the page gives index 14. With type 1 both sizes
        // match and lastDate stays empty.
        if(this.taskList != null && taskList != null && this.taskList.size() > taskList.size()) {
            lastDate = this.taskList.get(this.taskList.size() - taskList.size() - 1).date;
        }

        // Both times stay 0 for an empty page.
        long firstTaskTime = 0;
        long lastTaskTime = 0;
        if(taskList != null && taskList.size() > 0) {
            firstTaskTime = taskList.get(0).time;
            lastTaskTime = taskList.get(taskList.size()-1).time;
        }

        // 最后一个晚于首个任务的周报下标
        int reportBeforeTaskIndex = -1;
        // 末个任务处的周报分界下标
        int reportAfterTaskIndex = -1;
        // Example: report times 300, 200, 100 with firstTaskTime 250 give reportBeforeTaskIndex 0
        // (300 > 250, 200 <= 250); lastTaskTime 150 gives reportAfterTaskIndex 1 (200 >= 150, 100
        // < 150).
        if (reports != null && reports.size() > 0) {
            for (int i = 0; i < reports.size(); i++) {
                OcrTaskPage.ReportItem item = reports.get(i);
                int nextIndex = i+1;
                if(nextIndex < reports.size()) {
                    OcrTaskPage.ReportItem nextItem = reports.get(nextIndex);
                    if(item.reportTime > firstTaskTime && nextItem.reportTime <= firstTaskTime) {
                        reportBeforeTaskIndex = i;
                    }
                }

                if(nextIndex < reports.size()) {
                    OcrTaskPage.ReportItem nextItem = reports.get(nextIndex);
                    if(item.reportTime >= lastTaskTime && nextItem.reportTime < lastTaskTime) {
                        reportAfterTaskIndex = i;
                    }
                }
            }
        }



        // Reports newer than the first task come first as their own header rows; when no boundary
        // is found but even the last report is newer than the first task, every report goes on
        // top.
        if(reportBeforeTaskIndex >= 0) {
            for (int i = 0; i <= reportBeforeTaskIndex; i++) {
                OcrTaskPage.ReportItem item = reports.get(i);
                // The label is month-day for this year and a full date otherwise; this form
                // repeats for every report row below.
                String date = DateUtils.isThisYear(item.reportTime) ? DateUtils.formatMonthDay(item.reportTime) : DateUtils.formatChineseDate(item.reportTime);
                OcrTaskPage.DailyTask record = new OcrTaskPage.DailyTask(2, date, DateUtils.getWeekday(item.reportTime));
                record.report = item;
                newList.add(record);
            }
        }else if (reports != null && reports.size() > 0 && reports.get(reports.size()-1).reportTime > firstTaskTime) {
            for (int i = 0; i < reports.size(); i++) {
                OcrTaskPage.ReportItem item = reports.get(i);
                String date = DateUtils.isThisYear(item.reportTime) ? DateUtils.formatMonthDay(item.reportTime) : DateUtils.formatChineseDate(item.reportTime);
                OcrTaskPage.DailyTask record = new OcrTaskPage.DailyTask(2, date, DateUtils.getWeekday(item.reportTime));
                record.report = item;
                newList.add(record);
            }
        }

        for (int i = 0; i < taskList.size(); i++) {
            OcrTaskPage.DailyTask dailyTask = taskList.get(i);

            // For a full build a header is added before the first task and at each date change; a
            // Monday header also takes the report from the same day, if one exists.
            if (type == 1) {
                if (i == 0 || !TextUtils.equals(dailyTask.date, taskList.get(i - 1).date)) {
                    if (DateUtils.isMonday(dailyTask.time)) {
                        OcrTaskPage.DailyTask task = new OcrTaskPage.DailyTask(2, dailyTask.date, dailyTask.week);
                        if (reports != null && reports.size() > 0) {
                            for (int j = 0; j < reports.size(); j++) {
                                OcrTaskPage.ReportItem item = reports.get(j);
                                if (DateUtils.isSameDay(dailyTask.time, item.reportTime)) {
                                    task.report = item;
                                    break;
                                }
                            }
                        }
                        newList.add(task);
                    } else {
                        OcrTaskPage.DailyTask task = new OcrTaskPage.DailyTask(2, dailyTask.date, dailyTask.week);
                        newList.add(task);
                    }
                }
            } else if (type == 2) {
                // For an appended page the first task is compared with lastDate so a date
                // continuing from the previous page gets no second header.
                if ((i == 0 && !TextUtils.equals(dailyTask.date, lastDate)) || (i > 0 && !TextUtils.equals(dailyTask.date, taskList.get(i - 1).date))) {
                    if (DateUtils.isMonday(dailyTask.time)) {
                        OcrTaskPage.DailyTask task = new OcrTaskPage.DailyTask(2, dailyTask.date, dailyTask.week);
                        if (reports != null && reports.size() > 0) {
                            for (int j = 0; j < reports.size(); j++) {
                                OcrTaskPage.ReportItem item = reports.get(j);
                                if (DateUtils.isSameDay(dailyTask.time, item.reportTime)) {
                                    task.report = item;
                                    break;
                                }
                            }
                        }
                        newList.add(task);
                    } else if (!DateUtils.isSameDay(recordAdapter.getStickyItem(recordAdapter.getItems().size() - 1).getData().time, dailyTask.time)) {
                        OcrTaskPage.DailyTask task = new OcrTaskPage.DailyTask(2, dailyTask.date, dailyTask.week);
                        newList.add(task);
                    }
                }
            }

            // Marks the row as a task, which the click handler and the feedback search test for.
            dailyTask.index = 1;
            newList.add(dailyTask);

            // 插入那些处于两次任务之间的周报
            if(reports != null && reports.size() > 0 && (i+1) < taskList.size()) {
                OcrTaskPage.DailyTask nextTask = taskList.get(i+1);

                // With a boundary found, only reports up to reportAfterTaskIndex are considered;
                // otherwise all of them are.
                if(reportAfterTaskIndex >= 0) {
                    for (int j = 0; j <= reportAfterTaskIndex; j++) {
                        OcrTaskPage.ReportItem item = reports.get(j);
                        if(item.reportTime < dailyTask.time && item.reportTime > nextTask.time && !DateUtils.isSameDay(dailyTask.time, item.reportTime)) {
                            String date = DateUtils.isThisYear(item.reportTime) ? DateUtils.formatMonthDay(item.reportTime) : DateUtils.formatChineseDate(item.reportTime);
                            OcrTaskPage.DailyTask record = new OcrTaskPage.DailyTask(2, date, "周一");
                            record.report = item;
                            newList.add(record);
                        }
                    }
                }else{
                    for (int j = 0; j < reports.size(); j++) {
                        OcrTaskPage.ReportItem item = reports.get(j);
                        if(item.reportTime < dailyTask.time && item.reportTime > nextTask.time && !DateUtils.isSameDay(dailyTask.time, item.reportTime)) {
                            String date = DateUtils.isThisYear(item.reportTime) ? DateUtils.formatMonthDay(item.reportTime) : DateUtils.formatChineseDate(item.reportTime);
                            OcrTaskPage.DailyTask record = new OcrTaskPage.DailyTask(2, date, "周一");
                            record.report = item;
                            newList.add(record);
                        }
                    }
                }

            }
        }

        // 插入处于多次任务之后的周报
        if(reportAfterTaskIndex >= 0) {
            // In the earlier example reportAfterTaskIndex is 1, so the report at time 100 is
            // appended after the last task.
            for (int i = reportAfterTaskIndex+1; i < reports.size(); i++) {
                OcrTaskPage.ReportItem item = reports.get(i);
                String date = DateUtils.isThisYear(item.reportTime) ? DateUtils.formatMonthDay(item.reportTime) : DateUtils.formatChineseDate(item.reportTime);
                OcrTaskPage.DailyTask record = new OcrTaskPage.DailyTask(2, date, "周一");
                record.report = item;
                newList.add(record);
            }
        }else if(reports != null && reports.size() > 0) {
            // Without a boundary, all reports are appended at the end only when even the first
            // report is older than the last task.
            if(reports.get(0).reportTime < lastTaskTime) {
                for (int i = 0; i < reports.size(); i++) {
                    OcrTaskPage.ReportItem item = reports.get(i);
                    String date = DateUtils.isThisYear(item.reportTime) ? DateUtils.formatMonthDay(item.reportTime) : DateUtils.formatChineseDate(item.reportTime);
                    OcrTaskPage.DailyTask record = new OcrTaskPage.DailyTask(2, date, "周一");
                    record.report = item;
                    newList.add(record);
                }
            }
        }
        return newList;
    }

    /**
     * Wraps each row in a StickyItem with getIndex() as its view type and its date as the third
     * argument, then applies them to the adapter according to type.
     */
    private void submitItems(List<OcrTaskPage.DailyTask> newList, int type) {
        List<StickyItem<OcrTaskPage.DailyTask>> items = new ArrayList<>(newList.size());
        for (int i = 0; i < newList.size(); i++) {
            StickyItem<OcrTaskPage.DailyTask> item = new StickyItem<>
                    (newList.get(i),
                            newList.get(i).getIndex(),
                            newList.get(i).date);
            items.add(item);
        }

        // After the last page the example report and, while not deleted, the example task are
        // added after the real rows, so they appear at the end.
        if (!hasMore) {
            List<StickyItem<OcrTaskPage.DailyTask>> exampleItems = buildExampleItems();
            items.addAll(exampleItems);
        }

        // 1: 重新设置, 2: 追加, 3: 删除后重新设置
        if (type == 1) {
            recordAdapter.setItems(items);
        } else if (type == 2) {
            recordAdapter.appendItems(items);
        } else if (type == 3) {
            recordAdapter.setItems(items);
        }

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // Entering edit mode: the popup is shown but kept hidden until a selection exists, the
        // icons switch to text, refresh is disabled, and the login bar is hidden.
        if (id == R.id.id_delete_iv || id == R.id.id_delete_iv_top) {
            PhotoLoader.logEvent("OCRX0045");
            // Without adapter items edit mode is not entered.
            if (recordAdapter.getItems() == null) return;
            showActionPopup();
            headerDeleteIcon.setVisibility(View.GONE);
            headerDeleteText.setVisibility(View.VISIBLE);
            topDeleteIcon.setVisibility(View.GONE);
            topDeleteText.setVisibility(View.VISIBLE);
            editMode = 1;
            recordAdapter.setCompileMode(1);
            swipeRefresh.setEnabled(false);

            if(actionPopup != null) {
                actionPopup.setVisible(false);
            }

            if(loginLayout != null && loginLayout.isShown()) {
                loginLayout.setVisibility(View.GONE);
            }
        } else if (id == R.id.id_delete_tv || id == R.id.id_delete_tv_top) {
            // Leaving edit mode restores normal controls, closes the popup, re-shows the login bar
            // when allowed, and unchecks every row.
            PhotoLoader.logEvent("OCRX0046");
            headerDeleteIcon.setVisibility(View.VISIBLE);
            headerDeleteText.setVisibility(View.GONE);
            topDeleteIcon.setVisibility(View.VISIBLE);
            topDeleteText.setVisibility(View.GONE);
            editMode = 0;
            recordAdapter.setCompileMode(0);
            swipeRefresh.setEnabled(true);

            if(actionPopup != null) {
                actionPopup.setVisible(false);
                actionPopup.dismiss();
                if (!isLoginValid && !tipClosed) {
                    loginLayout.setVisibility(View.VISIBLE);
                }
            }

            clearSelection();
        } else if (id == R.id.id_close_tip) {
            loginLayout.setVisibility(View.GONE);
            // Stops the edit-mode exits and first-page results from bringing the login bar back.
            tipClosed = true;
        } else if (id == R.id.id_login) {
            if (loginHelper != null) {
                loginHelper.onLogoutResult(null, "loadingGrowup");
            }
        }else if(id == R.id.iv_back) {
            finish();
        }
    }

    private void clearSelection() {
        // Only the data flags are reset here; the rows redraw through whatever the adapter does on
        // its next bind or mode change.
        selectedTasks.clear();
        List<StickyItem<OcrTaskPage.DailyTask>> items = recordAdapter.getItems();
        if (items != null && items.size() > 0) {
            for(StickyItem<OcrTaskPage.DailyTask> item : items) {
                item.getData().checked = false;
            }
        }
    }


    private String selectedTaskIdsJson() {
        // Any exception while building the array is only logged, and whatever ids were added are
        // still returned.
        JSONArray jsonArray = new JSONArray();
        try {
            for (OcrTaskPage.DailyTask task : selectedTasks) {
                jsonArray.put(task.taskId);
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return jsonArray.toString();
    }


    private void showDeleteSelectedDialog() {
        // The title counts pages through countSelected, while the logged quantity counts selected
        // tasks.
        String title = "删除" + countSelected() + "张批改记录";

        NewCommonDialog commonDialog = CommonDialogHelper.showCommonDialog(getActivity(), title, "删除后不可恢复", "确定", "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int button) {
                        if (button == 0) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("quantity", "" + selectedTasks.size());
                            PhotoLoader.logEventWithParams("OCRX0051", params);
                            if (selectedTasks != null && selectedTasks.size() > 0) {
                                // A selected example task is removed locally because it was never
                                // loaded from the server; its flag is stored so buildExampleItems
                                // stops adding it.
                                if (fakeTask != null && selectedTasks.contains(fakeTask)) {
                                    AppPrefs.putBoolean("deleete_fake_record" + LoginHelper.getLoginId(), true);
                                    // When the example task is the only selection no request is
                                    // sent: it is dropped from the lists, the extra count added in
                                    // onGet is taken back, and the rows are rebuilt.
                                    if (selectedTasks.size() <= 1) {
                                        selectedTasks.clear();
                                        taskList.remove(fakeTask);
                                        totalCount -= 1;
                                        reportList.remove(fakeReport);

                                        if (taskList.size() <= 0) {
                                            headerDeleteIcon.setVisibility(View.GONE);
                                            topDeleteIcon.setVisibility(View.GONE);
                                            editMode = 0;
                                            recordAdapter.setCompileMode(0);
                                            swipeRefresh.setEnabled(true);

                                            headerDeleteText.setVisibility(View.GONE);
                                            topDeleteText.setVisibility(View.GONE);

                                            if (actionPopup != null) {
                                                actionPopup.setVisible(false);
                                                actionPopup.dismiss();
                                                if (!isLoginValid && !tipClosed) {
                                                    loginLayout.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        } else {
                                            if (actionPopup != null) {
                                                actionPopup.setVisible(false);
                                            }
                                        }
                                        submitItems(buildListItems(taskList, reportList, 1), 3);
                                        updateCountText();
                                    }else{
                                        // With real tasks also selected, the example task is taken
                                        // out of the selection and the rest go to the server as
                                        // action 2.
                                        selectedTasks.remove(fakeTask);
                                        reportList.remove(fakeReport);
                                        totalCount -= 1;
                                        loadData(2, 2);
                                    }
                                }else{
                                    loadData(2, 2);
                                }
                            }
                        } else {
                            PhotoLoader.logEvent("OCRX0052");
                        }
                        frameDialog.dismiss();
                    }
                });
        // The dialog is shown only if it is not already showing.
        if (commonDialog != null && !commonDialog.isShown()) {
            commonDialog.show(this);
        }
    }

    private void showDeleteAllDialog() {
        // The title uses totalCount, which includes the example record while it is shown.
        String title = "删除所有" + totalCount + "张记录吗？";
        NewCommonDialog commonDialog = CommonDialogHelper.showCommonDialog(getActivity(), title, "删除后不可恢复", "确定", "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int button) {
                        if (button == 0) {
                            HashMap<String, String> params = new HashMap<>();
                            params.put("quantity", "" + totalCount);
                            PhotoLoader.logEventWithParams("OCRX0048", params);
                            // 直接删除整个学生的批改历史
                            loadData(3, 2);
                        } else {
                            PhotoLoader.logEvent("OCRX0049");
                        }
                        frameDialog.dismiss();
                    }
                });
        if (commonDialog != null && !commonDialog.isShown()) {
            commonDialog.show(this);
        }
    }

    private void showActionPopup() {
        // The popup is recreated hidden with the same listener if it was cleared.
        if (actionPopup == null) {
            actionPopup = new ActionPopup(getActivity());
            actionPopup.setVisible(false);
            actionPopup.setListener(popupListener);
        }

        int width = 0;
        int height = 0;
        actionPopup.show(recyclerView, width, height);
    }

    @Override
    public void onFriendsDataChange(Intent data) {
        // A reload is requested only for the matching extra and while no load is running, so
        // broadcasts do not start overlapping loads.
        super.onFriendsDataChange(data);
        if (data != null) {
            String dataString = data.getStringExtra("ocr_shoot_record_refresh");
            if("action_ocr_shoot_record".equals(dataString) && !isLoading()) {
                loadData(1, 1);
            }
        }
    }

    private void initHeader() {
        // Holds the header copies of the delete icon, delete text and count text; the view is
        // handed to the adapter through setFooterView.
        headerView = View.inflate(getActivity(), R.layout.layout_record_list_header, null);

        headerDeleteIcon = headerView.findViewById(R.id.id_delete_iv);
        headerDeleteText = headerView.findViewById(R.id.id_delete_tv);
        headerCountText = (TextView) headerView.findViewById(R.id.id_question_count);

        // Mirrors the top icon's initial state from taskList.
        if(taskList != null && taskList.size() > 0) {
            headerDeleteIcon.setVisibility(View.VISIBLE);
        }else{
            headerDeleteIcon.setVisibility(View.GONE);
        }

        headerDeleteIcon.setOnClickListener(this);
        headerDeleteText.setOnClickListener(this);


        if (recordAdapter != null) {
            recordAdapter.setFooterView(headerView);
        }
    }

    /**
     * Builds the rows added after the last page: one expanded report header and, unless deleted
     * for this login, the example task; both objects are reused across calls.
     */
    private List<StickyItem<OcrTaskPage.DailyTask>> buildExampleItems() {
        List<StickyItem<OcrTaskPage.DailyTask>> items = new ArrayList<>(2);
        // Stored JSON is used when present and parseable; otherwise createExampleReport supplies
        // the report.
        String fakeRecordJsonStr = AppPrefs.getString("example_report_fake_data");
        if (fakeReport == null) {
            if (TextUtils.isEmpty(fakeRecordJsonStr)) {
                fakeReport = createExampleReport();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(fakeRecordJsonStr);
                    fakeReport = new OcrTaskPage.ReportItem(jsonObject);
                } catch (JSONException e) {
                    fakeReport = createExampleReport();
                }
            }
        }

        OcrTaskPage.DailyTask reportTask = new OcrTaskPage.DailyTask(2, DateUtils.isThisYear(fakeReport.reportTime) ? DateUtils.formatMonthDay(fakeReport.reportTime) : DateUtils.formatChineseDate(fakeReport.reportTime), DateUtils.getWeekday(fakeReport.reportTime));
        reportTask.report = fakeReport;
        reportTask.expanded = true;
        // Each call adds the report to reportList again; a first-page result clears that list.
        reportList.add(reportTask.report);
        items.add(new StickyItem<OcrTaskPage.DailyTask>(reportTask, StickyRecyclerAdapter.TYPE_STICKY_HEADER, ""));

        boolean hasDeleteExampleRecord = AppPrefs.getBoolean("deleete_fake_record" + LoginHelper.getLoginId(), false);
        if (!hasDeleteExampleRecord) {
            if (fakeTask == null) {
                fakeTask = buildFakeTask(fakeReport);
            }
            // The example task joins taskList so it is counted in previews and in the delete
            // checks in onGet and the dialog.
            taskList.add(fakeTask);
            StickyItem<OcrTaskPage.DailyTask> item = new StickyItem<OcrTaskPage.DailyTask>(fakeTask, StickyRecyclerAdapter.TYPE_ITEM, "");
            items.add(item);
        }
        return items;
    }

    private OcrTaskPage.DailyTask buildFakeTask(OcrTaskPage.ReportItem item) {
        // A parse failure is only logged, leaving HomeworkTask with its defaults, which the copies
        // below then use.
        HomeworkTask homeworkTask = new HomeworkTask();
        try {
            String jsonString = "{\"data\": \"wp0HmeOIqBXZqMgc532aF46gTlmz5X68AR90GK+D1HyX0Rsx8pawm6ze/lqvH/FquYM13P+BzkEa7enY81Y0QaIx0Whrx7xNUjPFbx4at8UI7zeED08q/yzJANIIUF0JPtEHKzxaGUAFC6yXpnErzt94kp6N7MiRR71smLZJPiceOc9EmQQuBRRIm5c/H0QXNlKZxbgwkEXGA5u63IzJccEkTCwje1oineqDfua4DhyWrO37nDxNaekRK85IGkrbnlRUVYdkArckIy4sjDYZGerib7sfZCTuHvPkjt2TObrzTwrDQKdhKmzvRet5JAn3UXLZq2iA3JUhZd++hCxtazoVjUsiWi3tXi01rRR1jUlpEC1vXyI7G/RJ2djsM+Uo9DwAZHt8cTLsTthMcMMYOMZ+jllB6QS1wI4k8PP2pGGg/hpUv9D6Jlll7mlqtpF9qoA1ewg08rFVFmO+UvulwPm7ebEGpsPVPdFucp5WlxJ2FXZ2+gs/V7CvoOjo4IXPtP4TKmTlkZj72GNLp/jshWy2HOs1xJnU9rj29dX8UMKaxnECoGTL7Q7lBD7qmGJffuRTaPElFBIJhNarPLk6VFVUBh21eKSgB/0o4jAIuGqfD8NB+Bk57ZCBf35VF37uiwiusE3gz7HqzWCgn3Kvm66AI0h1TCV/p0lnDI8FflpJBo0H1tkopp3rzcquq0K9A2BVUvf3mswuzInmks0cNFFhWTdVFDGp47Nh0o9ljWawNaSAGEth5ro4KBPZgFobPdFucp5WlxJ2FXZ2+gs/V7CvoOjo4IXPaSDBSotsa1bYLTppk6uJBKPAz8LSmkiedeciVae+JNEFsUYQ/9XTMVT4viCPBRI5+U81I/hBBLHxFBIuaNpr28aXRqlYLiwuXophl4IsW9duS0ARJXUiTs/mXWpYn3Dt9Cb1XERgc9vrQ49xt+FqDfkyWN8Fnye+oP4aVL/Q+iYeYv5TCBxyV2DliJosJ5um2cb9Q9rOwqsvSr+y7JgRPfXin74I4V1jHmfBrfMsf72s3MZei28u4iSSUtoG2hay+lsZj4W2HQwG7c3UEqYYL1mdkyQ/hVpJBYWKQ4soP1U4KJdS/yl8PaaLxy50c1BUiI/+eFsFcqCjWs8juHUJ7dCyh0XJVgHc2CT6YCWALCgWlpsdGXIYIB3Qft5fPi7ONxttRwYIc02aNrrPaENsSR/FoEg2CU3UoN46kH/Y18d9DJAiejoGIJjlUW9L54MJa4XvUhDeaK+zPCLnCdRyARt0REC8jW0iXhubsUEw/conUwn4MevChE5GrnwcwcEjkWhP0ID5F+D1WtYqekPoxZRWy2oJeJxNoJMvwBGV5t+6Ju8apsnjfY3BijCbnJLHr87Hgu3lEszfEpLBkeR29TzuBi1zQwPn3lEfaX4MtcdUVezLc2Sle3grULmTU7hcShya6MfWJCybealEv6R3aE7c3z6mXewknfKguZ8cmvnD/i32ELLPTEHUGp8l+CJc3+pFhn6dNpPUsc5V+oAfOdwj3XuU4V4/DOaEwDOFqwQkkhqH4/VzhrGel0amZ3ah59dB+xObGAGosiN+7qyoGtCyh0XJVgHcPBi5GNn21SHI1tv+cWX5v5XgFPpSUiD5fNk5DXGEGMK1bYgV0bWY+psWHw8UnNZAYLWcWiuiwibOB/zZa4WnuZ7AxH8O/qS5Y4Y4onstj1fFZzUW7pnXMey/IBMrjPBCArr7OO8c92gNPJGpidHAi1t6fuxn8Ok+CuxEs/juZhsRtl1Tsx0jLR/FoEg2CU3Uu9j+ipShd1AQY3kMN/OEBVeI6Cz+nT7syO/mar/93nsKctfC0wEoMzEFdChYaaAIo29eyyPMIAL6pA1EHWKGZSowI9U7/WdVRln/UmaOeFIywW+YPFeeL975gcENMbcF7XfguhpFTwohWwc/jlnYE/kos1Uu+9Xe76UmJrpSeYMTN1bvrOiUpIg/uELHbbekzEwVEvmmDMtjiwAUlsyztpo2vSpIu5EoKywenllA3xya98dbU7jF/+c1FzTmGOGtB5+VAORBWIuHiNe7VSEwwD/qqB7lTgJEG+nf9TJdvnXJGF69iPPMZk0QOOvHhcaZhINmtNjskcCV4kb+LyjbNq1g8tU/OozBdl2k5Kjmup9YfU7HWm8/BvNWmBgVfZkrYfyz5/xk9bvF3Xri549NFVVk7vZLomV70vkTieDtteGh9m1mcMX0sq8mM/BqJ7QShwTErT8qYDViv2TxrC+6HNVlrCOaUg7RnaOYgmEuuyJCKulVSbPWPm8FncplsXoVJCMuLIw2GRlK1uKIOu3T6//39Z050ut/NYopefDvQye0Jfj16ka6/CUjul5dOq/5rUgF3ljoaGclRgZ9/f2OrGYHtMU0IGV0Ai3sOV+Q9x/sru4gKb5vHDJqED8omfF+Ebhms+zs6Ruqc4MLbY5qnF9jKvgXa9UzC5LuAapgU2dHtJMuz3uNb/Xin74I4V1jNwyR3UTy/aKs3MZei28u4iSSUtoG2hayy/0RUOG5TAmHsztYhIk+pJa3cbiO1GvkPCQT8/sTxeeqLinX2eacpWSBqYuWWAQlylKHaTqGNYgJZpg8IT/Qax1C/PPbV77kXophl4IsW9duS0ARJXUiTs/mXWpYn3Dt9Cb1XERgc9vrQ49xt+FqDVfcNPBhMYmHllrUO3xZG8bQaJFi9nKak1tgb+d7nl+6VEDqnBuGPeU6dncG/zwD25cFYxO4ZKImYx4EfNRDjxTDplYFJyfMbCpK1BodGRhaLcu8MvhO9qAYEInzBBPDnGZc8BEklIA1ZG97irJK9zlcUbWLmYA4b55UVFWHZAK3JCMuLIw2GRnq4m+7H2Qk7mCDRtKUMCndcYPLlazNCikAva2TWjEbxel5sMuf0ueT+4TPcFO0MjfQsodFyVYB3Gn5NMB3a/82eoE0wskVqWGWsmfUkA17/PXGSzRIWI1zLsyJ5pLNHDQhxox+pK1MLWePTAt0dUOIul3CxPpTi1v0EkSySCivUfXin74I4V1jNwyR3UTy/aKs3MZei28u4iSSUtoG2hayjT+bh/Yp6BP+7ydjRJEeA6aLxy50c1BUv9D4Ir0ucsed1KTYa4O5jvCj2MFiaiOoRcl0ojYLvevLik+nzSjpDSFl376ELG1rOhWNSyJaLe1eLTWtFHWNSWkQLW9fIjsb9EnZ2Owz5Sj0PABke3xxMuxO2Exwwxg4eI+bZcTsok5ScylqBcyHioP3NHbbp5SYXUoLQxUe97/v4BdYNO6PIaD+GlS/0PomWWXuaWq2kX2AXmkZawO/+PpFStiatLBLQMvSSnCe1j890W5ynlaXEnYVdnb6Cz9XsK+g6Ojghc/HT8mrEhNWt9AagBtni/hYnlRUVYdkArckIy4sjDYZGerib7sfZCTuHvPkjt2TObrzTwrDQKdhKmzvRet5JAn3nXtcizouBIEhZd++hCxtazoVjUsiWi3tXi01rRR1jUlpEC1vXyI7G/RJ2djsM+Uo9DwAZHt8cTKbFhtlHoCHzbN5o1uPPXN9h1/XANokvYIJlAOAW2ZZrVGvaFPJzRkZ9eKfvgjhXWM3DJHdRPL9oqzcxl6Lby7iJJJS2gbaFrJYDhGSTe++ElH1j8MbQ/CsnaOYgmEuuyJCKulVSbPWPm8FncplsXoVJCMuLIw2GRlK1uKIOu3T64Z3fnz8RnXrB/0o4jAIuGqfD8NB+Bk57ZCBf35VF37uiwiusE3gz7HqzWCgn3Kvm2msWxILgDFjs8X/E4pebQ6L1T/3AxG55lz5b3kyAkIZR78UFZ5b6dxyYopAQlRuKxtpovhBMWi+pgMZzV5RGwv1ZsBIgwNaWvrErkoxCmD+6QOYO9SndbC4Pdvz+d0gyGggvIsBhWglYf6db8NgMybGMx7x8wOpybU+WedcgEFViI/+eFsFcqCQge38Ls4byWEFYEVgLbxA1e3OLNtbWQCV2bcKUAm6opy5lRrHEkDfAFDncRhXGvRWhqsYv3wizmx68KBCbqEwOQuKmlQQHRbhi4ES37qlgoqbbd6dRB7TAjab+rqxxCsIWPWlmBR0gMYDm7rcjMlxwSRMLCN7WiKd6oN+5rgOHIz9Ti13BPTDgVbm95xord9sthzrNcSZ1Pa49vXV/FDCmsZxAqBky+0O5QQ+6phiX37kU2jxJRQS5jgBbx6gIVU1iil58O9DJ7Ql+PXqRrr8JSO6Xl06r/mtSAXeWOhoZyVGBn39/Y6sZge0xTQgZXSFP4Ph7QlDzqpzgwttjmqcp50s2CtKSAKQXur/pYyqqDyM+wtBlliWCp6OWfCWqjdHdWIa4Iz5pogC9ebAjfD2pbKRnXdmqwtxWniJS1DbheoyQTDUjvJBgo9NkqHq7M7+7ydjRJEeA6aLxy50c1BUv9D4Ir0ucscaMw0U7Wwo2V9lvnNpA1mdbO9F63kkCfdnnQXKdlysTiFl376ELG1rOhWNSyJaLe1eLTWtFHWNSWkQLW9fIjsb9EnZ2Owz5Sj0PABke3xxMpsWG2UegIfNs3mjW489c32fUlp5tl4Dd9Y7ojx3XfG+DKPpS+4GMTUKno5Z8JaqN0d1YhrgjPmmiAL15sCN8PalspGdd2arC8nHowFUVeTi6fZtxZDeDNNIuDZXVjjugmggvIsBhWglYf6db8NgMybGMx7x8wOpybU+WedcgEFViI/+eFsFcqD2a3mceYzVLtCyh0XJVgHcvHPyi0PTMjgS3z2l9Kirfxh8JZOeLCSsyRhevYjzzGZNEDjrx4XGma2N6UGN8iDoBLtWZGnOhEnnQgdCcPZ2Fn37V5LIDYp5ENDhxyotNOedVuMDsv+KG4YUqRfAzrAD6bFGPOhvNFVxVy3jPVBOkMJ74z3Iv/3tG2mi+EExaL6mAxnNXlEbC/VmwEiDA1pa4vSlmt91b6XvsF6Op7aSwWy2HOs1xJnU9rj29dX8UMKaxnECoGTL7WaUzV14giWkdnmlcXgjhirbYEJQORC+jhuwvGyz7Pf2Xophl4IsW9duS0ARJXUiTs/mXWpYn3Dt9Cb1XERgc9vrQ49xt+FqDca17q4z6Sex7JkEsF0pJpAbMG5H2lGXBzd2ZoCmDvi2nt2VHotTAwRYfU7HWm8/BmidCoVIYFDkI15z5IZaLo5UmXYTD4sPYBnmr5UEhyxtPdFucp5WlxJ2FXZ2+gs/V7CvoOjo4IXPo+Xk55xk0kY7IGs2Dnlvg/onmrxGFDf9BA4WgRcleA5A6JAiT6+jLHRWi7GfPbwEtotVX9T2OmHPdiraPcsIMLf9bFcvo7t/zSI68/xd6miTRoXXezZNkue4Cxa71dBUHqcHv8SrRPboXo1GGRe/ystoiyqTGUZagpFBLBFIg6qWt3G4jtRr5DwkE/P7E8Xnqi4p19nmnKWZyIizhqUKNECdoiX2rgj9kOijdPNDX2IhZd++hCxtazoVjUsiWi3tXi01rRR1jUlpEC1vXyI7G/RJ2djsM+Uo9DwAZHt8cTKbFhtlHoCHzRdFdJzz1vewpOS3MLbpq0D6AGLEuX7mcyhDjwYaL2gC54WIyUy/880ty7wy+E72oBgQifMEE8OcZlzwESSUgDVuqmIsgpNDDiFbBz+OWdgTHrCXuCCkXp5Zj0FssQ/d4lorRNxfqgMJxKkVhsYGP98uYUOGGOZ4ZFPAIUryERPI4l21AMN4lSbrPCuOzenjvkWATcUG0HtOEj0acDisCcPYe81XQUgtW94lqaiQ8tiFWZ2TJD+FWkkFhYpDiyg/VTgol1L/KXw92FNaZG4BXW5K1uKIOu3T64Z3fnz8RnXrB/0o4jAIuGqfD8NB+Bk57ZCBf35VF37uiwiusE3gz7HqzWCgn3Kvm2msWxILgDFjs8X/E4pebQ7YHsa1+sYzLaYL7vRrYAC2EGQwTF1V6KUQyvHTkCWxC8YDm7rcjMlxwSRMLCN7WiKd6oN+5rgOHGiRMkEnIPJHPRA61LAULFD+7ydjRJEeA6aLxy50c1BUv9D4Ir0ucsed1KTYa4O5jvCj2MFiaiOoRcl0ojYLvesDyQvyPmIzQyFl376ELG1rOhWNSyJaLe1eLTWtFHWNSWkQLW9fIjsb9EnZ2Owz5Sj0PABke3xxMuxO2Exwwxg4xn6OWUHpBLXAjiTw8/akYaD+GlS/0PomFzyPnqUPAW2rqOXL3jGlrnFrVz5+VY+mEqG9/LNp74o90W5ynlaXEnYVdnb6Cz9XsK+g6Ojghc/yLwrH9fk5o4TEVUKxtfc1PERcwZ/91kpoILyLAYVoJWH+nW/DYDMmxjMe8fMDqcl15yJVp74k0bWo0HvkNIWQKDwpx1DsQ7d2lv5V6p1QKtXtzizbW1kAldm3ClAJuqKcuZUaxxJA3wBQ53EYVxr0VoarGL98Is7xwATNc2IrF6B/njJiwrb72fH625pAnquXlm392lUpIjkLippUEB0WO2bVNPicSnoO6/EF+8WcGk8oBf3bmjZdqhEqYC7tUpbCgNg8z62rjpq1glUy03991FcaJ3bo7pdM4/YDCIyE0Hg4qwhvGai2/u8nY0SRHgOmi8cudHNQVL/Q+CK9LnLHndSk2GuDuY7wo9jBYmojqEXJdKI2C73r9acW7IfpKYYhZd++hCxtazoVjUsiWi3tXi01rRR1jUlpEC1vXyI7G/RJ2djsM+Uo9DwAZHt8cTLc0/NzoqQU4/ljV2oBssJOLsyJ5pLNHDRjMTvB2D51ogVizVrZlHNX5c4rvGEPI+yBucVkTy4zEMYDm7rcjMlxwSRMLCN7WiKd6oN+5rgOHA9jjOPAPGwt4mdDRO9laeWBeVWYQ6HWQZ2jmIJhLrsiQirpVUmz1j5vBZ3KZbF6FSQjLiyMNhkZStbiiDrt0+thFAjk/is0mTWKKXnw70MntCX49epGuvwlI7peXTqv+a1IBd5Y6GhnJUYGff39jqxmB7TFNCBldPZIx5aBM6Db5dQ8jcmyevMKqZvDY223Pi7MieaSzRw0ouwpffZlACPvgG6keWKvf33krDDTdvVpKLQz3GzW0yX14p++COFdYzcMkd1E8v2irNzGXotvLuIkklLaBtoWskboO9zMJDDLRkg5cB5oRa1ZnZMkP4VaSQWFikOLKD9VOCiXUv8pfD2mi8cudHNQVIiP/nhbBXKgtUUZQTvfP4/QsodFyVYB3Lxz8otD0zI4Et89pfSoq38YfCWTniwkrMkYXr2I88xmTRA468eFxpmEg2a02OyRwPM+P7VduDamjVVipKuaBaaqc4MLbY5qnOPdp/DH0wZOXmT1pgz1/1l4XSFGUS+iCCpZVRdcmkftwoDYPM+tq46atYJVMtN/fdRXGid26O6XMIgdphi+2ETDLUV3Tp818Wy2HOs1xJnU9rj29dX8UMKaxnECoGTL7Q7lBD7qmGJffuRTaPElFBIJhNarPLk6VE3uuwEbNhK7B/0o4jAIuGqfD8NB+Bk57ZCBf35VF37uiwiusE3gz7HqzWCgn3Kvm66AI0h1TCV/3BP3nHgsFYD3M6qOxaXbHcj7F0L+x5fYs8X/E4pebQ7NhTEueXFskb+vUvghirTQYqp4NBAG+8LMRlSshuUWH8KA2DzPrauOmrWCVTLTf33UVxondujulzAmwmGAHZzJWuu4rY6eQenI46tp7VHgPHzZOQ1xhBjCjXJS6v7JJ23T7I44Ur1K/iFbBz+OWdgTeu7FjJUzfC1SVuKand52scTRqeLeawM83iWpqJDy2IVZnZMkP4VaSQWFikOLKD9VOCiXUv8pfD3YU1pkbgFdbkrW4og67dPrhnd+fPxGdesH/SjiMAi4ap8Pw0H4GTntkIF/flUXfu6LCK6wTeDPserNYKCfcq+baaxbEguAMWOzxf8Til5tDpof84J1uwlxy052q8ZGVVpuvjqm/rsaiP03R4p7j/NK9eKfvgjhXWM3DJHdRPL9oqzcxl6Lby7iJJJS2gbaFrJSi39lyrHdeRuVLclmnzjAIVsHP45Z2BPofelprrgIoxuVLclmnzjAIVsHP45Z2BM5Ee2LjDbeDqz1iPNgAdumf7Moj4FYFwna3JZKiQN/b3XnIlWnviTRBbFGEP/V0zFU+L4gjwUSOZaZFTqBK7XPRcl0ojYLvet2lv5V6p1QKtXtzizbW1kAldm3ClAJuqKcuZUaxxJA3wBQ53EYVxr0VoarGL98Is5sevCgQm6hMDkLippUEB0WhXbjo09u8fBEz6Msmy0m2KpdOSJNSRBTJpushWH8RVLGA5u63IzJccEkTCwje1oineqDfua4DhwNsIT+wiZk/IOGTgGxlK/GWx7vqOz2/Cp82TkNcYQYwmK7+Txa/zW4ZAgWC7FiqrQYJGs63MzQLZorEwm88G5aRf3vVaYnJF4ew53BJIBpNsTRqeLeawM8DqmllH8kJC4YJGs63MzQLZorEwm88G5ac5jmyrfAIlmdo5iCYS67IkIq6VVJs9Y+bwWdymWxehXGzLVZvfnQFPEUEi5o2mvbxpdGqVguLC5eimGXgixb125LQBEldSJOz+ZdalifcO30JvVcRGBz2+tDj3G34WoN+TJY3wWfJ75Ca4v9YyCe/w==\"}";
            // The embedded JSON is parsed by HomeworkTask.parse, which supplies the ids, counts
            // and regions used below.
            JSONObject jsonObject = new JSONObject(jsonString);
            homeworkTask.parse(jsonObject);
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
        }

        OcrTaskPage.DailyTask fakeTask = new OcrTaskPage.DailyTask();
        fakeTask.taskId = homeworkTask.taskId;
        fakeTask.status = homeworkTask.status;
        fakeTask.totalCount = homeworkTask.totalCnt;
        fakeTask.completeCount = homeworkTask.completeCount;
        // Time, date and weekday come from the report so the example task sits on the example
        // report's day.
        fakeTask.time = item.reportTime;
        fakeTask.date = DateUtils.isThisYear(item.reportTime) ? DateUtils.formatMonthDay(item.reportTime) : DateUtils.formatChineseDate(item.reportTime);
        fakeTask.picUrl = "http://images.example/29f0184bcafce193ba0a9cc50a1f74ca-07F0A78F-29EC-407E-860E-7D894009DC95-877-0000012F5199A4A4/877/20190215144571_3216.jpg?imageView2/0/w/182/h/242&type=11&iopcmd=thumbnail&height=242&width=182";
        fakeTask.week = DateUtils.getWeekday(item.reportTime);
        fakeTask.index = 1;

        OcrTaskPage.TaskDetail detail = new OcrTaskPage.TaskDetail();
        detail.imgId = homeworkTask.imgId;
        detail.taskId = homeworkTask.taskId;
        detail.picUrl = "http://images.example/29f0184bcafce193ba0a9cc50a1f74ca-07F0A78F-29EC-407E-860E-7D894009DC95-877-0000012F5199A4A4/877/20190215144571_3216.jpg";
        ArrayList<OcrTaskPage.AnswerMark> answerMarks = new ArrayList<>();
        ArrayList<ViewConfig> viewConfigs = new ArrayList<>();
        // Each region becomes one answer mark and one position; example: 5 regions give
        // totalQuestions 5 and correctQuestions 4.
        if(homeworkTask.regions != null && homeworkTask.regions.size() > 0) {
            for (int i = 0; i < homeworkTask.regions.size(); i++) {
                OcrTaskPage.AnswerMark mark = new OcrTaskPage.AnswerMark();
                mark.position = homeworkTask.regions.get(i);
                viewConfigs.add(mark.position);
                answerMarks.add(mark);
            }
            fakeTask.totalQuestions = homeworkTask.regions.size();
            fakeTask.correctQuestions = homeworkTask.regions.size()-1;
        }
        detail.answers = answerMarks;
        detail.positions = viewConfigs;
        // The single detail reports one wrong answer, and its result count equals the number of
        // positions.
        detail.wrongCount = 1;
        detail.resultCount = viewConfigs.size();
        detail.totalQuestions = homeworkTask.totalCnt;
        detail.correctQuestions = homeworkTask.totalCnt-1;
        detail.index = 0;
        detail.size = 1;
        fakeTask.details.add(detail);
        fakeTask.expanded = true;

        return fakeTask;
    }

    private OcrTaskPage.ReportItem createExampleReport() {
        // Fixed report values used when no stored example JSON exists or it fails to parse.
        OcrTaskPage.ReportItem reportItem = new OcrTaskPage.ReportItem();
        reportItem.reportTime = 1533513600L;
        reportItem.reportUrl = "https://reports.example/ocr/weekly/dist/production/index.html?userId=0&day=20180806";
        reportItem.title = "拍照批改周报";
        reportItem.desc = "07月30日-08月05日";
        return reportItem;
    }

    /** The login flow the login tip and the first weekly report open (the camera's checker). */
    public ShootRecordFragment setLoginChecker(LogoutResultListener loginChecker) {
        this.loginHelper = loginChecker;
        return this;
    }
}
