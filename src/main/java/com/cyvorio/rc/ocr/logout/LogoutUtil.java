package com.cyvorio.rc.ocr.logout;

import android.text.TextUtils;

import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.account.LoginListener;

/**
 * Logs the user out when the server reports an expired login, so the caller can send them back to
 * sign in.
 */
public class LogoutUtil {

    /**
     * Returns true only when a logout was actually started; the listener then fires only after a
     * successful logout, and not at all on failure.
     */
    public static boolean logoutIfExpired(String errNo, final LogoutSuccessListener listener) {
        if (TextUtils.equals(errNo, "20003")) {
            AccountService accountService = (AccountService) BaseApp.getAppContext().getSystemService("com.knownbox.ocr_login_service");
            if (accountService != null && accountService.isLoggedIn()) {
                accountService.logout(new LoginListener() {
                    @Override
                    public void onStart() {
                        LogUtils.log("LOG_TAG","登出开始");
                    }

                    @Override
                    public void onSuccess() {

                        LogUtils.log("LOG_TAG","登出成功");
                        // The listener is called without a null check, so callers that can hit
                        // this path must pass one. Logout answers on its worker thread; the
                        // listener shows screens, so it runs on the main thread.
                        ThreadUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onLogoutSuccess();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        LogUtils.log("LOG_TAG","登出失败");
                    }
                });
                return true;
            }
        }

        return false;
    }

}
