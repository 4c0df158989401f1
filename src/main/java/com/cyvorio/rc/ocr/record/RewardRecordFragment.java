/*
 * Shows a paged honor wall of certificates in a three-column grid, with an editable child name in
 * the title and a login prompt for users who are not in role 1. loadData runs onProcess, which
 * builds the page URL from lastId, and then onGet, which replaces or appends adapter items and
 * moves lastId to the page's last certificate. The name is stored in AppPrefs under a key tied to
 * the login id, and it is pushed into the adapter whenever it changes. The keyboard-detecting
 * layout listener drives focus, and losing focus commits the typed name. Account events reset the
 * list and reload the first page.
 */
package com.cyvorio.rc.ocr.record;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.logout.LogoutResultListener;
import com.cyvorio.rc.ocr.logout.LogoutStartListener;
import com.cyvorio.rc.ocr.model.CertificateList;
import com.cyvorio.rc.ocr.record.stickyrecycler.LoadMoreRecyclerView;
import com.cyvorio.rc.ocr.record.stickyrecycler.OnLoadMoreListener;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyItem;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyItemClickListener;
import com.cyvorio.rc.ocr.record.stickyrecycler.StickyRecyclerAdapter;

import java.util.ArrayList;

public class RewardRecordFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    /**
     * Injected by the annotation's service key, then used to read the current user and to register
     * loginListener.
     */
    @SystemService("com.knownbox.ocr_login_service")
    private AccountService loginService;
    private LoadMoreRecyclerView recyclerView;
    private View backButton,loginLayout,closeTip,loginButton,nameSuffix,inputNameTip,mask;
    private TextView nameText;
    private EditText nameEdit;
    /**
     * Paging cursor: 0 asks for the first page, and any other value is the certId of the last
     * certificate received.
     */
    private int lastId = 0;
    private String rewardName;
    /**
     * Backing list given to the adapter when it is created. It starts with three drawable
     * certificates and is cleared and refilled on account changes.
     */
    private ArrayList<StickyItem<CertificateList.Certificate>> rewardItems = new ArrayList<>();
    private RewardRecordAdapter adapter;
    private LogoutResultListener honorLoader;
    /**
     * Set from every non-null response, and load-more requests are sent only while it is true.
     */
    private boolean hasMore = false;
    private boolean loggedIn;
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // With ADJUST_PAN the window pans instead of resizing when the keyboard opens, and
        // layoutListener detects the keyboard from the visible frame instead.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_reward_record_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Paired with the removal in onDestroyView, so the service only calls this listener while
        // the views exist.
        loginService.getListeners().addListener(loginListener);
        recyclerView = (LoadMoreRecyclerView) view.findViewById(R.id.recycler_view);
        backButton = view.findViewById(R.id.id_back_btn);
        loginLayout = view.findViewById(R.id.id_login_ll);
        closeTip = view.findViewById(R.id.id_close_tip);
        loginButton = view.findViewById(R.id.id_login);
        nameSuffix = view.findViewById(R.id.id_name_suffix);
        nameText = ((TextView) view.findViewById(R.id.id_name_tv));
        nameEdit = ((EditText) view.findViewById(R.id.id_name_edit));
        inputNameTip = view.findViewById(R.id.id_input_name_tip);
        mask = view.findViewById(R.id.id_mask);
        // The mask starts hidden and is shown only while the keyboard is detected, and tapping it
        // dismisses the keyboard.
        mask.setVisibility(View.GONE);
        mask.setOnClickListener(this);
        backButton.setOnClickListener(this);
        closeTip.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // The three placeholder certificates go into rewardItems before the adapter is built, so
        // the grid has content until the first page arrives.
        addFakeRewards();
        adapter = new RewardRecordAdapter(getContext(), rewardItems);
        // Three columns, scrolling vertically.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.setOnRecyclerLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Action 2 continues from lastId, and once hasMore is false, reaching the end
                // sends nothing.
                if (hasMore) {
                    loadData(1, 2);
                }
            }
        });

        adapter.setOnItemClickListener(new StickyItemClickListener<CertificateList.Certificate>() {
            @Override
            public void onItemClick(View view, CertificateList.Certificate data, int type) {
                // Only items with position 0 and a positive certId open the detail dialog, and
                // every other tap is ignored.
                if (data != null && data.position == 0 && data.certId > 0) {
                    OcrRewardRecordDetailDialog dialog = (OcrRewardRecordDetailDialog) FrameDialog.showScale(getActivity(), OcrRewardRecordDetailDialog.class, Gravity.TOP);
                    Bundle bundle = new Bundle();
                    // When no name is saved, a fixed greeting is used instead.
                    bundle.putString("reward_name", !TextUtils.isEmpty(rewardName) ? rewardName : "亲爱的");
                    bundle.putString("reward_time", data.thirdContent);
                    bundle.putString("reward_question_count", data.secondContent);
                    dialog.setArguments(bundle);
                    dialog.setCancelable(false);
                    dialog.show(RewardRecordFragment.this);
                }
            }
        });

        // The first-page request starts before the saved name is read, because the name only
        // affects the title and the adapter, not the request.
        loadData(1, 1);
        // The name is stored per user, so "reward_name" plus the login id keeps accounts on one
        // device separate.
        rewardName = AppPrefs.getString("reward_name" + LoginHelper.getLoginId());
        adapter.setRewardName(rewardName);
        if (TextUtils.isEmpty(rewardName)) {
            nameText.setText("我家宝贝的荣誉墙");
            // The tip appears only when no name is saved and the tip flag was never set, and
            // focusListener sets that flag the first time the field gains focus.
            if (!AppPrefs.getBoolean("reward_record_input_tip", false)) {
                inputNameTip.setVisibility(View.VISIBLE);
            }
        } else {
            nameText.setText(rewardName + "的荣誉墙");
            inputNameTip.setVisibility(View.GONE);
        }
        nameEdit.setFocusable(true);
        nameEdit.setFocusableInTouchMode(true);
        nameEdit.setOnFocusChangeListener(focusListener);
        // The layout listener runs on every layout pass of the view tree, not only when the
        // keyboard opens or closes.
        nameEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        UserItem item = loginService.getUser();
        if (item != null) {
            // Only role 1 counts as logged in, and a null user is treated the same as another
            // role, so the login layout is shown.
            loggedIn = item.role == 1 ? true : false;
        } else {
            loggedIn = false;
        }
        if (!loggedIn) {
            loginLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        // Without this the service would keep calling a listener whose views are gone.
        loginService.getListeners().removeListener(loginListener);
        super.onDestroyView();
    }

    @Override
    public void onPreAction(int loaderType, int action) {
        // Only the first-page load of loader 1 reaches the base pre-action handling, and load-more
        // pages skip it.
        if (loaderType == 1 && action == 1) {
            super.onPreAction(loaderType, action);
        }
    }


    @Override
    public HttpResult onProcess(int loaderType, int action, Object... params) {
        if (loaderType == 1) {
            // action 1 starts over from the first page, action 2 continues after lastId
            if (action == 1) {
                lastId = 0;
            }
            // For example, after a page ending with certId 57 the next load-more asks for "57",
            // while action 1 first resets the cursor so it sends "0".
            String url = OcrApi.getHonorWallUrl(lastId + "");
            return new HttpRequest<CertificateList>().get(url, new CertificateList());
        }
        // Any loader type other than 1 produces no request.
        return null;
    }

    @Override
    public void onGet(int loaderType, int action, HttpResult data, Object... result) {
        super.onGet(loaderType, action, data, result);
        if (loaderType == 1) {
            CertificateList list = (CertificateList) data;
            // A null result leaves hasMore, lastId and the list unchanged.
            if (list == null) {
                return;
            }
            hasMore = list.hasMore;
            if (action == 1) {
                if (list != null && list.certificates != null && list.certificates.size() > 0) {
                    // The cursor becomes the certId of the last certificate in the page, so the
                    // next page depends on the order the server returns them in.
                    lastId = list.certificates.get(list.certificates.size() - 1).certId;
                    adapter.setItems(buildItems(list.certificates));
                } else {
                    // An empty first page replaces the whole list, placeholders included, with a
                    // single sticky-header item.
                    showEmptyState();
                }
            } else if (action == 2) {
                // An empty load-more page changes nothing except hasMore.
                if (list != null && list.certificates != null && list.certificates.size() > 0) {
                    lastId = list.certificates.get(list.certificates.size() - 1).certId;
                    // Load-more appends the new page after the certificates already shown.
                    adapter.appendItems(buildItems(list.certificates));
                }
            }
            if (!hasMore) {
                // Once the server reports no more data, loading is disabled. A reload from the
                // start that reports more data enables it again.
                adapter.setLoadMoreEnabled(false);
            } else if (action == 1) {
                adapter.setLoadMoreEnabled(true);
            }
        }
    }

    @Override
    public void onFail(int loaderType, int action, HttpResult data, Object... result) {
        super.onFail(loaderType, action, data, result);
    }

    /**
     * Builds three certificates from drawable resources, each as a plain item with empty sticky
     * text. It appends, so callers clear rewardItems first to avoid duplicates.
     */
    private void addFakeRewards() {
        CertificateList.Certificate certificate1 = new CertificateList.Certificate(R.drawable.ic_fake_reward_1);
        CertificateList.Certificate certificate2 = new CertificateList.Certificate(R.drawable.ic_fake_reward_2);
        CertificateList.Certificate certificate3 = new CertificateList.Certificate(R.drawable.ic_fake_reward_3);
        rewardItems.add(new StickyItem<CertificateList.Certificate>(certificate1, StickyRecyclerAdapter.TYPE_ITEM, ""));
        rewardItems.add(new StickyItem<CertificateList.Certificate>(certificate2, StickyRecyclerAdapter.TYPE_ITEM, ""));
        rewardItems.add(new StickyItem<CertificateList.Certificate>(certificate3, StickyRecyclerAdapter.TYPE_ITEM, ""));
    }

    private void showEmptyState() {
        // An empty certificate is wrapped as TYPE_STICKY_HEADER, and the adapter decides how that
        // header is drawn.
        CertificateList.Certificate certificate = new CertificateList.Certificate();
        ArrayList<StickyItem<CertificateList.Certificate>> items = new ArrayList<>();
        items.add(new StickyItem<CertificateList.Certificate>(certificate, StickyRecyclerAdapter.TYPE_STICKY_HEADER, ""));
        adapter.setItems(items);
    }

    private ArrayList<StickyItem<CertificateList.Certificate>> buildItems(ArrayList<CertificateList.Certificate> certificates) {
        ArrayList<StickyItem<CertificateList.Certificate>> items = new ArrayList<>();
        // Null or empty input yields an empty list rather than null.
        if (certificates != null && certificates.size() > 0) {
            for (int i = 0; i < certificates.size(); i++) {
                items.add(new StickyItem<CertificateList.Certificate>(certificates.get(i), StickyRecyclerAdapter.TYPE_ITEM, ""));
            }
        }
        return items;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.id_back_btn) {
            finish();
        } else if (id == R.id.id_close_tip) {
            // Hides the prompt only until an account event or a new view shows it again.
            loginLayout.setVisibility(View.GONE);
        } else if (id == R.id.id_login) {
            // If no login flow was set through setLoginChecker, the tap does nothing.
            if (honorLoader != null) {
                // The focus and layout listeners are detached while the flow runs and come back
                // only when onLogoutStart is called, so until then keyboard tracking and name
                // saving stay off.
                nameEdit.setOnFocusChangeListener(null);
                nameEdit.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                honorLoader.onLogoutResult(new LogoutStartListener() {
                    @Override
                    public void onLogoutStart() {
                        nameEdit.setOnFocusChangeListener(focusListener);
                        nameEdit.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                    }
                }, "loadingHonor");
            }
        } else if (id == R.id.id_mask) {
            InputMethodManager inputMethodManager = (InputMethodManager) nameEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. The mask is hidden directly instead of
            // waiting for layoutListener to notice the keyboard closing.
            inputMethodManager.hideSoftInputFromWindow(nameEdit.getWindowToken(), 2);
            mask.setVisibility(View.GONE);
        }
    }

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Layout callbacks can arrive after the fragment leaves its activity, so they do
            // nothing then.
            if (getActivity() != null) {
                Rect r = new Rect();
                //获取当前界面可视部分
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                //获取屏幕的高度
                int screenHeight = getActivity().getWindow().getDecorView().getRootView().getHeight();
                //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
                boolean isKeyboardShow = screenHeight - r.bottom > (screenHeight / 3);
                // For example, on a 1920-pixel screen a visible bottom of 1100 leaves 820, which
                // is more than 640, so the keyboard counts as shown, while a bottom of 1920 leaves
                // 0. Requesting focus fires focusListener, and clearing focus commits the name.
                if (isKeyboardShow) {
                    nameEdit.requestFocus();
                    mask.setVisibility(View.VISIBLE);
                } else {
                    nameEdit.clearFocus();
                    mask.setVisibility(View.GONE);
                }
            }
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        @Instrumented
        public void onFocusChange(View v, boolean hasFocus) {
            VdsAgent.onFocusChange(this, v, hasFocus);
            // On focus the title is swapped for the suffix view and the tip is hidden, and on
            // losing focus the title returns.
            if (hasFocus) {
                nameText.setVisibility(View.GONE);
                nameSuffix.setVisibility(View.VISIBLE);
                inputNameTip.setVisibility(View.GONE);
                // The tip flag key has no login id, so once set, the tip stays hidden for every
                // account on the device.
                AppPrefs.putBoolean("reward_record_input_tip", true);
            } else {
                nameSuffix.setVisibility(View.GONE);
                nameText.setVisibility(View.VISIBLE);
                String text = nameEdit.getText().toString();
                // Empty text on blur keeps the previous name and title.
                if (!TextUtils.isEmpty(text)) {
                    nameText.setText(text + "的荣誉墙");
                    nameEdit.setText("");
                    // Saved under the same per-login key that onViewCreatedImpl and onUserUpdated
                    // read.
                    AppPrefs.putString("reward_name" + LoginHelper.getLoginId(), text);
                    rewardName = text;
                    adapter.setRewardName(rewardName);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private AccountListener loginListener = new AccountListener() {
        @Override
        public void onUserRemoved(final UserItem userItem) {
            // The reset is deferred through ThreadUtil.post rather than run inside the callback.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // The list is reset to the three placeholders, the first page is requested,
                    // and the login prompt is shown again.
                    rewardItems.clear();
                    addFakeRewards();
                    loadData(1, 1);
                    loginLayout.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onUserUpdated(final UserItem user) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // A null user is ignored and the screen stays as it is.
                    if (user != null) {
                        if (user.role == 1) {
                            rewardItems.clear();
                            addFakeRewards();
                            loadData(1, 1);
                            loginLayout.setVisibility(View.GONE);
                            // The name is read again because the login id, and with it the prefs
                            // key, may have changed.
                            rewardName = AppPrefs.getString("reward_name" + LoginHelper.getLoginId());
                            adapter.setRewardName(rewardName);
                            adapter.notifyDataSetChanged();
                            if (TextUtils.isEmpty(rewardName)) {
                                nameText.setText("我家宝贝的荣誉墙");
                                if (!AppPrefs.getBoolean("reward_record_input_tip", false)) {
                                    inputNameTip.setVisibility(View.VISIBLE);
                                }
                            } else {
                                nameText.setText(rewardName + "的荣誉墙");
                                inputNameTip.setVisibility(View.GONE);
                            }
                        } else {
                            // Any role other than 1 is handled like a removed user.
                            rewardItems.clear();
                            addFakeRewards();
                            loadData(1, 1);
                            loginLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    };

    /** The login flow the login tip opens. */
    public RewardRecordFragment setLoginChecker(LogoutResultListener loginChecker) {
        // Returns this so the call can be chained after construction.
        this.honorLoader = loginChecker;
        return this;
    }
}
