/*
 * Shows the user's wrong-question book as a paged list and lets the user select and remove
 * questions. Requests are keyed by an integer index. 1001 loads the list: page 1 starts over and
 * page 2 appends from the last loaded item's id. 1002 removes the selected questions and 1003
 * removes them all. onProcess builds each HTTP request, and onGet updates the adapter, the
 * counters and the header views. Item and date-group selection is kept in flags on the question
 * objects, which the adapter callbacks toggle and the delete button reads; account changes and the
 * login tip reload the list.
 */
package com.cyvorio.rc.ocr.record;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.DateUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.logout.LogoutResultListener;
import com.cyvorio.rc.ocr.model.WrongQuestionPage;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.FixLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One listener handles the back button, the edit toggle, both delete buttons and the login tip,
 * and onClick tells them apart by view id.
 */
public class WrongQuestionBookFragment extends BaseUIFragment<FragmentHelper> implements View.OnClickListener {

    public static final String TAG = "WrongQuestionBookFragment";
    /**
     * Set from the server total on a first-page load, then lowered locally for each removed
     * question so the header text stays current without a reload.
     */
    private int questionCount = 0;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private TextView rightTextView;
    private TextView questionNumberTextView;
    private RecyclerView recyclerView;

    private View deleteBarView;
    private TextView deleteAllTextView;
    private TextView deleteTextView;
    private WrongQuestionBookAdapter adapter;
    /**
     * Set when the delete button is pressed and reused by the confirm dialog text and the success
     * toast. It is not the live selection count, which updateDeleteState receives instead.
     */
    private int selectedCount = 0;
    /**
     * Copied from each list response; the load-more listener fetches only while it is true.
     */
    private boolean hasMore = false;
    /**
     * Edit-mode flag, flipped by the right-hand header button; the adapter keeps its own copy,
     * read back through getCompile.
     */
    private boolean compileMode = false;
    /**
     * Never assigned in this class, yet onViewCreatedImpl dereferences it at once, so it must
     * already be non-null by then.
     */
    private @SystemService("com.knownbox.ocr_login_service")
    AccountService loginService;
    private LogoutResultListener loginListener;
    private View loginTipLayout;
    private View closeTipView;
    private View loginView;
    /**
     * Cursor for the next list request: 0 for the first page, otherwise the wrongQuestionId of the
     * last item in the adapter, so that page 2 continues after it.
     */
    private int pageIndex;

    @Override
    @SuppressLint("WrongConstant")
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(true);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_question_error_book, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Registered before the first load so that a login change during it triggers a reload.
        // onDestroyView removes this same object, which is why the listener is a field.
        loginService.getListeners().addListener(loginStateListener);
        initViews(view);
        checkLoginState();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this removal the account service would keep calling into a fragment whose views
        // are gone.
        loginService.getListeners().removeListener(loginStateListener);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.btn_back) {
            finish();
        } else if (R.id.tv_right == v.getId()) {
            compileMode = !compileMode;
            setCompileMode(compileMode);
        } else if (R.id.tv_del_all == v.getId()) {
            confirmRemoveAll();
        } else if (R.id.tv_del == v.getId()) {
            // Counting restarts at zero on each press; for example, three selected items give
            // selectedCount 3 and a three-element JSON array string of their resultIds.
            selectedCount = 0;
            final JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < adapter.getData().size(); i++) {
                WrongQuestionPage.WrongQuestion question = adapter.getData().get(i);
                if (question.selected) {
                    selectedCount++;
                    jsonArray.put(question.resultId);
                }
            }
            removeQuestions(jsonArray.toString());
        } else if (v.getId() == R.id.id_close_tip) {
            loginTipLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.id_login) {
            if (loginListener != null) {
                // Hands off to the checker set through setLoginChecker, with a fixed source tag;
                // with no checker the click does nothing.
                loginListener.onLogoutResult(null, "loadingErrorbook");
            }
        }
    }

    private void removeQuestions(final String id) {
        // Button id 0 is the confirm button. Only it starts request 1002, passing the id array
        // string and isAll 0 as the params that onProcess reads; either button closes the dialog.
        NewCommonDialog dlg = CommonDialogHelper.showCommonDialog(getActivity(), "确定移出" + selectedCount + "道错题?", "", "确定", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog dlg, int id1) {
                if (0 == id1) {
                    loadData(1002, 2, id, 0);
                }
                dlg.dismiss();
            }
        });
        // The dialog is shown only if it exists and is not already on screen, so repeated taps do
        // not stack dialogs.
        if (dlg != null && !dlg.isShown()) {
            dlg.show(this);
        }
    }

    private void confirmRemoveAll() {
        NewCommonDialog dlg = CommonDialogHelper.showCommonDialog(getActivity(), "确定移出所有" + questionCount + "道错题吗?", "", "全部移出", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog dlg, int id1) {
                if (0 == id1) {
                    // Request 1003 sends an empty id with isAll 1, asking the server to clear the
                    // whole book rather than a list of ids.
                    loadData(1003, 2, "", 1);
                }
                dlg.dismiss();
            }
        });
        if (dlg != null && !dlg.isShown()) {
            dlg.show(this);
        }
    }

    @Override
    public void onPreAction(int index, int page) {
        // Only a first-page list load shows the pull-to-refresh spinner; load-more pages skip it,
        // and other requests use the base class behaviour.
        if (index == 1001) {
            if (page == 1) {
                refreshLayout.setRefreshing(true);
            }
        } else {
            super.onPreAction(index, page);
        }
    }

    @Override
    public HttpResult onProcess(int index, int pageNo, Object... param) {
        if (index == 1001) {
            if (pageNo == 1) {
                // A refresh discards the cursor, so the list starts again from the top even after
                // paging.
                pageIndex = 0;
            }
            String url = OcrApi.getWrongQuestionListUrl(pageIndex);
            HttpRequest<WrongQuestionPage> request = new HttpRequest<>();
            return request.get(url, new WrongQuestionPage());
        } else if (index == 1002 || index == 1003) {
            // The params are positional: first the string of result ids, then an int flag, 0 for
            // selected or 1 for all, which is sent as the string "0" or "1".
            String id = (String) param[0];
            int isAll = (Integer) param[1];
            String url = OcrApi.getDelWrongQuestionUrl();
            try {
                JSONObject object = OcrApi.buildCommonParamsJson();
                object.put("resultId", id);
                object.put("isAll", isAll + "");
                HttpRequest<HttpResult> request = new HttpRequest<>();
                return request.post(url, object.toString(), new HttpResult());
            } catch (Exception e) {
                HttpRequest<HttpResult> request = new HttpRequest<>();
                return request.post(url, "", new HttpResult());
            }
        }
        // Any other index produces no request result.
        return null;
    }

    @Override
    public void onGet(int index, int page, HttpResult result, Object... param) {
        super.onGet(index, page, result, param);
        if (index == 1001) {
            WrongQuestionPage data = (WrongQuestionPage) result;
            // A null result leaves the list, the counters and the spinner untouched.
            if (data == null) {
                return;
            }
            if (page == 1) {
                // Page 1 replaces the list. With items, it shows the count header and the edit
                // button; otherwise it empties the adapter, shows the empty view and hides the
                // delete bar and the edit button.
                questionCount = data.totalCount;
                refreshLayout.setRefreshing(false);
                if (data.items != null && data.items.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    questionNumberTextView.setVisibility(View.VISIBLE);
                    questionNumberTextView.setText("共" + questionCount + "道错题待复习");
                    adapter.replaceData(data.items);
                    rightTextView.setVisibility(View.VISIBLE);
                } else {
                    adapter.replaceData(new ArrayList<WrongQuestionPage.WrongQuestion>());
                    emptyView.setVisibility(View.VISIBLE);
                    deleteBarView.setVisibility(View.GONE);
                    questionNumberTextView.setVisibility(View.GONE);
                    rightTextView.setVisibility(View.GONE);
                }
            } else {
                // Later pages are appended, then edit mode is reapplied so the new rows match the
                // current selection mode.
                adapter.addData(data.items);
                setCompileMode(adapter.getCompile());
                adapter.notifyDataSetChanged();
            }

            hasMore = data.hasMore;
            // When the server reports no further pages, the adapter's load-more is marked as
            // ended.
            if (!hasMore) {
                adapter.loadMoreEnd();
            }
        } else if (index == 1002) {
            ToastUtils.showToast(getContext(), "已从错题本移出" + selectedCount + "道题");
            // Removes the selected items in place, stepping i back after each removal because the
            // next item shifts into slot i. For [A selected, B selected, C], A is removed at 0, i
            // returns to 0, B is found there and removed, C stays, and questionCount drops by 2.
            for (int i = 0; i < adapter.getData().size(); i++) {
                WrongQuestionPage.WrongQuestion question = adapter.getData().get(i);
                if (question.selected) {
                    adapter.getData().remove(i);
                    i--;
                    questionCount--;
                    questionNumberTextView.setText("共" + questionCount + "道错题待复习");
                }
            }

            // If the removal emptied the loaded list, a fresh first-page load fetches what remains
            // on the server or shows the empty view.
            if (adapter.getData().size() == 0) {
                loadData(1001, 1);
            } else {
                setCompileMode(adapter.getCompile());
                adapter.notifyDataSetChanged();
            }
            // The selection is gone, so the delete button is disabled again.
            updateDeleteState(0);
            // After a removal, a refresh key is passed to notifyFriendsDataChange.
            Bundle bundle = new Bundle();
            bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");//只是通知
            notifyFriendsDataChange(bundle);

        } else if (index == 1003) {
            ToastUtils.showToast(getContext(), "已移出全部的错题");
            // Everything was removed, so the list is reloaded from page 1 instead of being edited
            // locally.
            loadData(1001, 1);
            updateDeleteState(0);
            Bundle bundle = new Bundle();
            bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");//只是通知
            notifyFriendsDataChange(bundle);
        }
    }

    @Override
    public void onFail(int index, int page, HttpResult result, Object... param) {
        // Failures arriving after the activity is gone or finishing are dropped, so no views are
        // touched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // A first-page list failure stops the pull-to-refresh spinner; all failures reach the base
        // handler.
        if (index == 1001 && page == 1) {
            refreshLayout.setRefreshing(false);
        }
        super.onFail(index, page, result, param);
    }

    private void initViews(View view) {
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        emptyView = view.findViewById(R.id.view_enpty);
        rightTextView = (TextView) view.findViewById(R.id.tv_right);
        questionNumberTextView = (TextView) view.findViewById(R.id.tv_question_number);

        deleteBarView = view.findViewById(R.id.rl_del_view);
        deleteAllTextView = (TextView) view.findViewById(R.id.tv_del_all);
        deleteTextView = (TextView) view.findViewById(R.id.tv_del);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        // Pulling down reloads from page 1; setCompileMode turns this off while editing.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(1001, 1);
            }
        });
        recyclerView.setLayoutManager(new FixLinearLayoutManager(getActivity()));
        ((DefaultItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        adapter = new WrongQuestionBookAdapter(new ArrayList<WrongQuestionPage.WrongQuestion>());
        adapter.setOnItemClickQuestionListener(new WrongQuestionBookAdapter.OnItemClickQuestionListener() {
            @Override
            public void onQuestionSelect(String date, int wrongQuestionId, int selectCount) {
                List<WrongQuestionPage.WrongQuestion> subList = new ArrayList<>();
                int allSize = 0;
                for (int i = 0; i < adapter.getData().size(); i++) {
                    WrongQuestionPage.WrongQuestion questionItem = adapter.getData().get(i);
                    if (wrongQuestionId == questionItem.wrongQuestionId) {
                        questionItem.selected = !questionItem.selected;
                    }
                    if (questionItem.selected) {
                        allSize++;
                    }
                    if (date.equals(DateUtils.formatCompactDate(questionItem.addTime))) {
                        subList.add(questionItem);
                    }
                }
                int subSize = 0;
                for (int i = 0; i < subList.size(); i++) {
                    if (subList.get(i).selected) {
                        subSize++;
                    }
                }
                // The group's checked flag follows its members. If every question of that date is
                // now selected, all of them are marked checked, otherwise none are; with 3
                // questions on a date, selecting the third checks all three and deselecting one
                // clears all three. With no matching item, both counts are 0 and the first branch
                // loops over nothing.
                if (subList.size() == subSize) {
                    for (int i = 0; i < subList.size(); i++) {
                        subList.get(i).checked = true;
                        subList.get(i).selected = true;
                    }
                    // Every row is refreshed because group headers and items can change together.
                    adapter.notifyItemRangeChanged(0, adapter.getData().size());

                } else {
                    for (int i = 0; i < subList.size(); i++) {
                        subList.get(i).checked = false;
                    }
                    adapter.notifyItemRangeChanged(0, adapter.getData().size());

                }
                updateDeleteState(allSize);


            }

            @Override
            public void onTimeSelect(String key, boolean checked) {
                // The checked argument is the group's state before the tap, so a checked group is
                // cleared and an unchecked one fully selected; selected then counts selections
                // across the whole list for the delete button.
                int selected = 0;
                for (int i = 0; i < adapter.getData().size(); i++) {
                    WrongQuestionPage.WrongQuestion item = adapter.getData().get(i);
                    if (key.equals(DateUtils.formatCompactDate(item.addTime))) {
                        if (checked) {
                            item.checked = false;
                            item.selected = false;
                        } else {
                            item.checked = true;
                            item.selected = true;
                        }
                    }
                    if (item.selected) {
                        selected++;
                    }
                }
                adapter.notifyItemRangeChanged(0, adapter.getData().size());
                updateDeleteState(selected);
            }
        });
        recyclerView.setAdapter(adapter);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                LogUtils.log(TAG, "    isHasMore: " + hasMore);
                if (hasMore) {
                    adapter.setEnableLoadMore(true);
                    adapter.openLoadAnimation();
                    // The cursor is the last loaded question's id; for example, when the final row
                    // has wrongQuestionId 57, the next request is built with 57.
                    pageIndex = adapter.getData().get(adapter.getData().size() - 1).wrongQuestionId;
                    loadData(1001, 2);
                }
            }
        }, recyclerView);
        rightTextView.setOnClickListener(this);
        deleteAllTextView.setOnClickListener(this);
        deleteTextView.setOnClickListener(this);
        // Starts disabled and is enabled only when updateDeleteState sees at least one selection.
        deleteTextView.setEnabled(false);
        loginTipLayout = view.findViewById(R.id.id_login_ll);
        closeTipView = view.findViewById(R.id.id_close_tip);
        loginView = view.findViewById(R.id.id_login);
        closeTipView.setOnClickListener(this);
        loginView.setOnClickListener(this);
    }

    private void checkLoginState() {
        UserItem loginUser = loginService.getUser();
        boolean hasLogin = false;
        // Only a user with role 1 counts as logged in. Anyone else, including no user, sees the
        // login tip, and the list loads in both cases.
        if (loginUser != null && loginUser.role == 1) {
            hasLogin = true;
        }
        if (!hasLogin) {
            loginTipLayout.setVisibility(View.VISIBLE);
        }
        loadData(1001, 1);
    }

    private void updateDeleteState(int selected) {
        // Any positive count enables the delete button; zero or less disables it.
        if (selected > 0) {
            deleteTextView.setEnabled(true);
        } else {
            deleteTextView.setEnabled(false);
        }
    }

    /**
     * Edit mode shows the delete bar and the cancel label and turns off pull-to-refresh, so a
     * reload cannot replace the list during selection. The null check covers calls made before
     * initViews creates the adapter.
     */
    public void setCompileMode(boolean isCompile) {
        if (isCompile) {
            rightTextView.setText("取消");
            refreshLayout.setEnabled(false);
            rightTextView.setTextColor(0xFF7A8299);
            deleteBarView.setVisibility(View.VISIBLE);
        } else {
            rightTextView.setText("整理");
            refreshLayout.setEnabled(true);
            rightTextView.setTextColor(0xFF7A8299);
            deleteBarView.setVisibility(View.GONE);
        }
        if (adapter != null) {
            adapter.setCompile(isCompile);
            adapter.notifyItemRangeChanged(0, adapter.getData().size());
        }
    }

    private AccountListener loginStateListener = new AccountListener() {
        @Override
        public void onUserRemoved(UserItem userItem) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    loadData(1001, 1);
                    loginTipLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onUserUpdated(UserItem userItem) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    loadData(1001, 1);
                    loginTipLayout.setVisibility(View.GONE);
                }
            });
        }
    };

    /** The login flow the login tip opens (the camera's checker). */
    public WrongQuestionBookFragment setLoginChecker(LogoutResultListener loginChecker) {
        // Returns this so the call can be chained after construction; without a checker, the login
        // button does nothing.
        this.loginListener = loginChecker;
        return this;
    }
}
