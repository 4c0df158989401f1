/*
 * Builds the profile tab: it shows the signed-in user's name and avatar or a guest sign-in panel,
 * lists extra rows fetched from the server, and sends row clicks to login, settings, web and
 * record pages. Account changes arrive through accountListener, which is registered in
 * onCreateImpl and removed in onDestroyImpl. Each change redraws the user area and starts a fresh
 * fetch. The fetch also runs each time the tab becomes visible. loadExtInfo runs it on an
 * AsyncTask and stores the result in extData, and renderExtItems turns that into ProfileItemView
 * rows, reusing existing rows where it can.
 */
package com.cyvorio.ocr.modules.profile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.activity.callback.ActivityCallback;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.login.LoginRegisterFragment;
import com.cyvorio.rc.ocr.logout.LogoutResultListener;
import com.cyvorio.rc.ocr.logout.LogoutStartListener;
import com.cyvorio.ocr.modules.profile.settingInfo.SettingUserInfoFragment;
import com.cyvorio.ocr.modules.views.ProfileItemView;
import com.cyvorio.ocr.service.ImageLoaderUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.data.ExtResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.OcrConfig;
import com.cyvorio.rc.ocr.record.RewardRecordFragment;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的
 */
public class ProfileMainFragment extends BaseUIFragment<BoxFragmentDelegate> implements
        View.OnClickListener {
    @AttachViewId(R.id.tv_username)
    TextView nameView;
    @AttachViewId(R.id.iv_photo)
    ImageView avatarView;
    @AttachViewId(R.id.rl_problem)
    View problemRow;
    @AttachViewId(R.id.rl_setting)
    View settingRow;
    @AttachViewId(R.id.rl_honor)
    View honorRow;
    @AttachViewId(R.id.rl_feedback)
    View feedbackRow;
    @AttachViewId(R.id.rl_contact_we)
    View contactRow;
    @AttachViewId(R.id.rl_net_views_layout)
    LinearLayout netViewsLayout;
    @AttachViewId(R.id.layout_tourist)
    LinearLayout touristLayout;
    @AttachViewId(R.id.rl_user)
    View userRow;
    @AttachViewId(R.id.id_black_view1)
    View blackView1;
    @AttachViewId(R.id.id_black_view2)
    View blackView2;
    @AttachViewId(R.id.id_black_view3)
    View blackView3;
    @AttachViewId(R.id.id_login_container)
    View loginContainer;

    @SystemService("com.knownbox.ocr_login_service")
    private AccountService accountService;
    @SystemService("cn.cyvorio.rc.parent_config")
    private DataProvider dataProvider;

    /**
     * Last server response whose extList was non-null; a null or list-less response leaves the
     * previous value and rows in place. renderExtItems reads it, so it must be set before that
     * call.
     */
    protected ExtResponse extData;

    private RouterService routerService;
    /**
     * The most recently started fetch; each loadExtInfo call replaces it, and onDestroyViewImpl
     * cancels whichever task is held here.
     */
    private AsyncTask<Void, Void, ExtResponse> loadTask;
    /**
     * One shared instance, so setVisibleToUser can post the same reload each time the tab is
     * shown.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadExtInfo();
        }
    };

    /**
     * When invoked, clears the displayed name and switches the avatar to the logged-out image.
     */
    private SettingFragment.LogoutListener logoutListener = new SettingFragment.LogoutListener() {
        @Override
        public void onLogout() {
            nameView.setText("");
            avatarView.setImageResource(R.drawable.default_headphoto_logout);
        }
    };

    private AccountListener accountListener = new AccountListener() {
        @Override
        public void onUserUpdated(final UserItem user) {
            // View changes are handed to ThreadUtil.post instead of running directly in the
            // callback.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // A null user changes nothing: no host update, no reload and no token change.
                    // The host activity must be a MainActivity for the cast below.
                    if (user != null) {
                        ((MainActivity) getActivity()).updateUserInfo(new ActivityCallback(user.userId,
                                user.userName, user.token));
                        // Each update refetches the extra rows, so an account or role change gets
                        // its own list.
                        loadExtInfo();
                        // The avatar is set here only when the user has a token; for role 1,
                        // updateUserView below loads it again in any case.
                        if (!TextUtils.isEmpty(user.token)) {
                            if (!TextUtils.isEmpty(user.headPhoto)) {
                                ImageLoaderUtils.loadImage(user.headPhoto, avatarView, R.drawable
                                        .default_headphoto_login);
                            } else {
                                avatarView.setImageResource(R.drawable.default_headphoto_login);
                            }
                        }
                        // Role 1 shows the name and the logged-in container, and any other role
                        // shows the guest sign-in panel. This is the same split onViewCreatedImpl
                        // makes on first draw.
                        if (user.role == 1) {
                            nameView.setVisibility(View.VISIBLE);
                            updateUserView(user);
                            loginContainer.setVisibility(View.VISIBLE);
                            touristLayout.setVisibility(View
                                    .GONE);
                        } else {
                            nameView.setVisibility(View.GONE);
                            loginContainer.setVisibility(View.GONE);
                            touristLayout.setVisibility(View
                                    .VISIBLE);
                        }
                        // Runs after every non-null update and passes the current login id from
                        // LoginHelper to OcrConfig.
                        OcrConfig.setToken(LoginHelper.getLoginId());
                    }
                }
            });
        }

        @Override
        public void onUserRemoved(UserItem user) {

        }
    };

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setTitleStyle(1);

        // Looked up by the same service name as the field annotation, so the field is set before
        // the listener is added.
        accountService = (AccountService) getActivity().getSystemService("com.knownbox" +
                ".ocr_login_service");
        // Registered for the fragment's life; onDestroyImpl removes it.
        accountService.getListeners().addListener(accountListener);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_main_profile, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);

        routerService = (RouterService) getActivity().getSystemService("com.cyvorio" +
                ".module_manager");

        problemRow.setOnClickListener(this);
        feedbackRow.setOnClickListener(this);
        contactRow.setOnClickListener(this);
        touristLayout.setOnClickListener(this);
        userRow.setOnClickListener(this);
        settingRow.setOnClickListener(this);
        honorRow.setOnClickListener(this);

        // The first state comes from the account service at view creation; later changes arrive
        // through accountListener and onFriendsDataChange.
        UserItem user = accountService.getUser();
        if (user != null) {
            if (user.role == 1) {
                nameView.setVisibility(View.VISIBLE);
                updateUserView(user);
                touristLayout.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);
            } else {
                nameView.setVisibility(View.GONE);
                loginContainer.setVisibility(View.GONE);
                touristLayout.setVisibility(View.VISIBLE);
            }
        } else {
            // With no user at all, the page is treated like a non-role-1 user: only the guest
            // panel shows.
            touristLayout.setVisibility(View.VISIBLE);
            nameView.setVisibility(View.GONE);
            loginContainer.setVisibility(View.GONE);
        }
        StatLogger.logEvent("OCRX0061");
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        super.setVisibleToUser(isVisibleToUser);
        // Each switch to visible posts a fresh reload; switching away does not stop a reload
        // already running.
        if (isVisibleToUser) {
            ThreadUtil.post(refreshRunnable);
        }
    }

    /**
     * Starts a new AsyncTask on each call. fetchExtInfo runs the GET away from the main thread,
     * and onPostExecute passes its result to applyExtInfo on the main thread.
     */
    protected void loadExtInfo() {
        loadTask = new AsyncTask<Void, Void, ExtResponse>() {
            @Override
            protected ExtResponse doInBackground(Void... params) {
                return fetchExtInfo(params);
            }

            @Override
            protected void onPostExecute(ExtResponse args) {
                applyExtInfo(args);
            }

            protected ExtResponse fetchExtInfo(Void... params) {
                String url = ApiUrls.getExtInfoUrl();
                HttpRequest<ExtResponse> request = new HttpRequest<>();
                // The URL and an empty ExtResponse go to HttpRequest.get, and whatever it returns
                // is what applyExtInfo receives.
                return request.get(url, new ExtResponse());
            }

            protected void applyExtInfo(ExtResponse args) {
                // A null response or a missing list is ignored, and the rows already shown stay as
                // they are.
                if (args != null && args.extList != null) {
                    extData = args;
                    renderExtItems();
                }
            }
        };
        loadTask.execute();
    }

    @Override
    public void onDestroyViewImpl() {
        // A task cancelled before it finishes does not reach onPostExecute, so renderExtItems will
        // not run against a view that is being torn down.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        super.onDestroyViewImpl();
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        // Pairs with the addListener in onCreateImpl; without it the account service would keep
        // calling into this destroyed fragment.
        accountService.getListeners().removeListener(accountListener);
    }

    /**
     * Matches netViewsLayout to extData.extList by position. Example: 2 existing rows and 4 items
     * reuse rows 0 and 1 and add two more; 5 rows and 3 items update rows 0 to 2 and remove the
     * last two.
     */
    protected void renderExtItems() {
        // Skipped when the fragment is detached, since new rows need a Context.
        if (getContext() == null) {
            return;
        }

        // With an empty layout, one new row is created per item, in list order.
        if (netViewsLayout.getChildCount() <= 0) {
            for (int i = 0; i < extData.extList.size(); i++) {
                ProfileItemView itemView = new ProfileItemView(getContext());
                itemView.setData(extData.extList.get(i));
                itemView.setBaseFrament(this);
                netViewsLayout.addView(itemView);
            }
        } else {
            List<ProfileItemView> reuseChildren = new ArrayList<>();
            int childCount = netViewsLayout.getChildCount();

            for (int i = 0; i < extData.extList.size(); i++) {
                ExtResponse.ExtItem item = extData.extList.get(i);
                if (i < childCount) {
                    ProfileItemView itemView = (ProfileItemView) netViewsLayout.getChildAt(i);
                    // A row whose item equals the new one keeps its data; only positions that
                    // differ are rebound.
                    if (!item.equals(itemView.getExtInfo())) {
                        itemView.setData(item);
                    }
                } else {
                    ProfileItemView view = new ProfileItemView(getContext());
                    view.setData(item);
                    view.setBaseFrament(this);
                    netViewsLayout.addView(view);
                }
            }
            if (childCount > extData.extList.size()) {
                // drop the rows left over from a longer previous list
                int size = extData.extList.size();
                // Removal always happens at index size while later rows shift down. With 5 rows
                // and size 3, it removes index 3 twice, leaving 3 rows.
                while (size < netViewsLayout.getChildCount()) {
                    // Each row is detached from this fragment with setBaseFrament(null) before it
                    // leaves the layout.
                    View view = netViewsLayout.getChildAt(size);
                    ((ProfileItemView) view).setBaseFrament(null);
                    netViewsLayout.removeViewAt(size);
                }
            }
        }

        // The three divider views are shown once any row exists; nothing in this class hides them
        // again.
        if (netViewsLayout != null && netViewsLayout.getChildCount() > 0) {
            blackView1.setVisibility(View.VISIBLE);
            blackView2.setVisibility(View.VISIBLE);
            blackView3.setVisibility(View.VISIBLE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the analytics agent before handling it.
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Opens the login page as a pop-up with its origin set to loadingPersonal; the
            // rl_honor and rl_user rows do the same when logged out.
            case R.id.layout_tourist:
                // 点击登录
                Bundle arguments4 = new Bundle();
                arguments4.putString("login_come_from", "loadingPersonal");
                LoginRegisterFragment loginRegisterFragment = (LoginRegisterFragment)
                        BaseUIFragment.newFragment(getContext(), LoginRegisterFragment.class);
                loginRegisterFragment.setArguments(arguments4);
                showPopFragment(loginRegisterFragment);
                break;
            case R.id.rl_contact_we:    // 联系我们
                showFragment(ContactWeFragment.class, null);
                break;
            case R.id.rl_feedback:  // 在线反馈
                // The tag goes to PhotoLoader.loadPhoto first, even when no URL is configured.
                PhotoLoader.loadPhoto("pzy025");
                // The page opens only when the config chain down to feedbackUrl exists and the URL
                // is non-empty; otherwise nothing opens.
                if (dataProvider != null && dataProvider.getData() != null && dataProvider
                        .getData().ocrConfig != null && !TextUtils.isEmpty(dataProvider.getData().ocrConfig.feedbackUrl)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(dataProvider.getData()
                            .ocrConfig.feedbackUrl, (HashMap) null));
                    WebFragment fragment = (WebFragment) BaseUIFragment.newFragment(getContext(),
                            WebFragment.class);
                    fragment.setArguments(bundle);
                    showFragment(fragment);
                }
                break;
            case R.id.rl_honor: // 我的荣耀
                if (!accountService.isLoggedIn()) {
                    Bundle arguments = new Bundle();
                    arguments.putString("login_come_from", "loadingPersonal");
                    LoginRegisterFragment loginFragment = (LoginRegisterFragment)
                            BaseUIFragment.newFragment(getContext(), LoginRegisterFragment.class);
                    loginFragment.setArguments(arguments);
                    showPopFragment(loginFragment);
                } else {
                    // When logged in, opens the record page with a callback. When that page asks
                    // for login, the callback pops up the login page with the given origin and
                    // hands it the finish listener.
                    showFragment(((RewardRecordFragment) BaseUIFragment.newFragment(getContext(),
                            RewardRecordFragment.class)).setLoginChecker(new LogoutResultListener() {
                        @Override
                        public void onLogoutResult(LogoutStartListener loginFinished, String from) {
                            Bundle arguments = new Bundle();
                            arguments.putString("login_come_from", from);
                            LoginRegisterFragment loginFragment = (LoginRegisterFragment)
                                    BaseUIFragment.newFragment(getContext(), LoginRegisterFragment.class);
                            loginFragment.setArguments(arguments);
                            loginFragment.setOnLoginFinishListener(loginFinished);
                            showPopFragment(loginFragment);
                        }
                    }));
                }
                break;
            case R.id.rl_problem:   // 常见问题
                PhotoLoader.loadPhoto("pzy024");
                // Uses the same guard and web page as the feedback row, but with questionUrl.
                if (dataProvider != null && dataProvider.getData() != null && dataProvider
                        .getData().ocrConfig != null && !TextUtils.isEmpty(dataProvider.getData().ocrConfig.questionUrl)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(dataProvider.getData()
                            .ocrConfig.questionUrl, (HashMap) null));
                    WebFragment fragment = (WebFragment) BaseUIFragment.newFragment(getContext(),
                            WebFragment.class);
                    fragment.setArguments(bundle);
                    showFragment(fragment);
                }
                break;
            case R.id.rl_setting:
                // 设置
                PhotoLoader.loadPhoto("pzy062");
                showFragment(SettingFragment.class, null);
                break;
            case R.id.rl_user:
                // Logged out opens the login pop-up; logged in opens the user-info page with an
                // empty argument bundle.
                if (!accountService.isLoggedIn()) {
                    Bundle arguments = new Bundle();
                    arguments.putString("login_come_from", "loadingPersonal");
                    LoginRegisterFragment fragment = (LoginRegisterFragment)
                            BaseUIFragment.newFragment(getContext(), LoginRegisterFragment.class);
                    fragment.setArguments(arguments);
                    showPopFragment(fragment);
                } else {
                    SettingUserInfoFragment fragment = (SettingUserInfoFragment)
                            BaseUIFragment.newFragment(getContext(), SettingUserInfoFragment.class);
                    Bundle arg = new Bundle();
                    fragment.setArguments(arg);
                    showFragment(fragment);
                }
                break;
        }
    }

    /**
     * Sets the avatar and display name from a user item; a null item changes nothing. With a
     * non-empty userName the text depends on identity: 0 shows a prefix plus phoneNumber from
     * index 5, 1 adds a parent suffix, 2 shows userName alone, and 3 adds a teacher suffix. Any
     * other identity leaves the text as it was.
     */
    private void updateUserView(UserItem item) {
        if (item != null) {
            if (!TextUtils.isEmpty(item.headPhoto)) {
                ImageLoaderUtils.loadImage(item.headPhoto, avatarView, R.drawable
                        .default_headphoto_login);
            } else {
                avatarView.setImageResource(R.drawable.default_headphoto_login);
            }

            if (!TextUtils.isEmpty(item.userName)) {
                if (item.identity == 0) {
                    String subUserName = item.phoneNumber.substring(5);
                    nameView.setText("用户" + subUserName);
                } else if (item.identity == 1) {
                    nameView.setText(item.userName + "的家长");
                } else if (item.identity == 2) {
                    nameView.setText(item.userName);
                } else if (item.identity == 3) {
                    nameView.setText(item.userName + "老师");
                }
            } else {
                // An empty userName falls back to the prefix plus phoneNumber from index 7. An
                // 11-character number leaves its last 4 characters here, against 6 for index 5
                // above.
                String subUserName = item.phoneNumber.substring(7);
                nameView.setText("用户" + subUserName);
            }

        }
    }

    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        // Only the user-info and role-change actions refresh the name and avatar; row visibility
        // is left as it is.
        if (intent != null) {
            String action = intent.getStringExtra("friend_action");
            if ("friend_params_userinfo_change".equals(action)
                    || "friend_params_user_role_change".equals(action)) {
                updateUserView(LoginHelper.getLoginInfo());
            }
        }
    }
}
