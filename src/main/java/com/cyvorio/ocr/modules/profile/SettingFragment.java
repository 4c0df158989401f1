/*
 * Shows the settings page, which opens help, about, recommendation and account-cancellation pages
 * and runs logout behind a confirmation dialog. The account service carries out logout and reports
 * progress through loginListener: a loading view while it runs, an error toast on failure, and on
 * success the optional LogoutListener is told and the page closes. accountListener is registered
 * from onCreateImpl until onDestroyImpl and also closes the page whenever the user is removed.
 */
package com.cyvorio.ocr.modules.profile;

import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.menu.TitleBarMenuItem;
import com.solsabex.framework.app.widget.TitleBar;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.login.CancellationTransFragment;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.account.LoginListener;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.dialog.RecommendDialog;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;

/**
 * 设置页
 */
public class SettingFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    @AttachViewId(R.id.rl_supported_type)
    View supportedTypeRow;
    @AttachViewId(R.id.rl_about)
    View aboutRow;
    @AttachViewId(R.id.tv_logout)
    View logoutView;
    @AttachViewId(R.id.rl_recommand)
    View recommendRow;
    @AttachViewId(R.id.rl_cancel_account)
    View cancelAccountRow;

    @SystemService("com.knownbox.ocr_login_service")
    private AccountService accountService;

    /**
     * Kept so that opening the dialog again can first dismiss one still showing.
     */
    private RecommendDialog recommendDialog;

    /**
     * Called after a successful logout when non-null; when null, onSuccess just closes the page.
     */
    private LogoutListener logoutListener;

    private LoginListener loginListener = new LoginListener() {
        @Override
        public void onStart() {
            // Each progress callback posts its view work through ThreadUtil.post instead of
            // touching views directly.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    getLoadingView().showLoading("正在退出，请稍候...");
                }
            });
        }

        @Override
        public void onSuccess() {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    getLoadingView().setVisibility(View.GONE);
                    // The listener is told before finish closes this page.
                    if (logoutListener != null) {
                        logoutListener.onLogout();
                    }
                    finish();
                }
            });
        }

        @Override
        public void onFailure() {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    // On failure the content comes back and the page stays open.
                    showContent();
                    ToastUtils.showErrorToast(getContext(), "退出失败", true);
                }
            });
        }
    };

    private AccountListener accountListener = new AccountListener() {
        @Override
        public void onUserUpdated(UserItem user) {

        }

        @Override
        public void onUserRemoved(UserItem user) {
            // When the user is removed from the account service, this page closes whether or not
            // logout was started here. The call may come off the main thread.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    };

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        accountService = (AccountService) getActivity().getSystemService("com.knownbox" +
                ".ocr_login_service");
        // Removed again in onDestroyImpl, so the listener lives as long as the fragment.
        accountService.getListeners().addListener(accountListener);
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        accountService.getListeners().removeListener(accountListener);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_setting, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Styles the shared title bar for this page; its back button closes the page.
        getUIFragmentHelper().getBoxTitleBar().setBackgroundColor(getContext().getResources().getColor(R
                .color.white));
        getUIFragmentHelper().getBoxTitleBar().setTitle("设置");
        getUIFragmentHelper().getBoxTitleBar().setTitleColor(getContext().getResources().getColor(R.color.color_1f2433));
        getUIFragmentHelper().getBoxTitleBar().setBackBtnResource(R.drawable.icon_default_back);
        getUIFragmentHelper().getBoxTitleBar().setTitleBarListener(new TitleBar.TitleBarListener() {
            @Override
            public void onBackClick(View view) {
                finish();
            }

            @Override
            public void onMenuItemClick(TitleBarMenuItem titleBar) {
            }
        });

        aboutRow.setOnClickListener(this);
        logoutView.setOnClickListener(this);
        supportedTypeRow.setOnClickListener(this);
        recommendRow.setOnClickListener(this);
        cancelAccountRow.setOnClickListener(this);

        // The logout and cancel-account rows follow the login state only at view creation; nothing
        // on this page updates them later.
        if (accountService.isLoggedIn()) {
            logoutView.setVisibility(View.VISIBLE);
            cancelAccountRow.setVisibility(View.VISIBLE);
        } else {
            logoutView.setVisibility(View.GONE);
            cancelAccountRow.setVisibility(View.GONE);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.rl_supported_type:
                Bundle args = new Bundle();
                StatLogger.logEvent("OCRX0005");
                // The help page URL is read from AppPrefs under ocr_explain_url and shown with a
                // fixed title.
                args.putString("weburl", AppPrefs.getString("ocr_explain_url"));
                args.putString("title","题型支持说明");
                WebFragment webFragment = (WebFragment) WebFragment.newFragment(getActivity(),
                        WebFragment.class);
                webFragment.setArguments(args);
                showFragment(webFragment);
                break;
            case R.id.rl_about:
                StatLogger.logEvent("OCRX0062");
                showFragment(AboutFragment.class , null);
                break;
            case R.id.tv_logout:
                // Login is checked again at click time, because the row's visibility was set only
                // at view creation.
                if (accountService.isLoggedIn()) {
                    StatLogger.logEvent("OCRX0063");
                    showLogoutDialog();
                }
                break;
            case R.id.rl_recommand:
                PhotoLoader.loadPhoto("pzy048");
                showRecommendDialog();
                break;
            case R.id.rl_cancel_account:
                showFragment(new CancellationTransFragment());
                break;
        }
    }

    private void showRecommendDialog() {
        // Any recommend dialog still showing is dismissed before the reference is replaced by a
        // new one.
        if (recommendDialog != null && recommendDialog.isShown()) {
            recommendDialog.dismiss();
        }
        Bundle bundle = new Bundle();
        // The come_from value of 1 is set on the dialog before show is called.
        bundle.putInt("come_from", 1);
        recommendDialog = (RecommendDialog) FrameDialog.showBottom(getActivity(),
                RecommendDialog.class, 0);
        recommendDialog.setArguments(bundle);
        recommendDialog.setCancelable(true);
        recommendDialog.show(this);
    }

    private void showLogoutDialog() {
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "确定退出吗?", "退出登录后记录仅保存3个月", "确定", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog dialog, int which) {
                // A which of 0 starts logout with loginListener, which then drives the loading
                // view and the closing; any other value only logs an event. The dialog is
                // dismissed either way.
                if (which == 0) {
                    accountService.logout(loginListener);
                    StatLogger.logEvent("OCRX0064");
                } else {
                    StatLogger.logEvent("OCRX0065");
                }
                dialog.dismiss();
            }
        });

        // Shown only when the dialog is non-null and not already shown.
        if (dialog != null && !dialog.isShown()) {
            dialog.show(this);
        }
    }

    /**
     * Callback told once logout succeeds, just before the settings page finishes.
     */
    public interface LogoutListener {
        public void onLogout();
    }
}
