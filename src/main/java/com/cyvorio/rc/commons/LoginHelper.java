/*
 * Static access to the logged-in user held by an account service looked up by name on the
 * application context, with derived values for token, user id, guest status and an app name.
 */
package com.cyvorio.rc.commons;

import android.text.TextUtils;

import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.verify.SignatureValidator;

public class LoginHelper {

    private static String cachedAppName;

    public static UserItem getLoginInfo() {
        AccountService accountService = (AccountService) BaseApp.getAppContext()
                .getSystemService("com.knownbox.ocr_login_service");
        if (accountService == null) {
            // No account service means no user, which the getters below turn into an empty string.
            return null;
        }
        return accountService.getUser();
    }

    public static void setLoginInfo(UserItem userItem) {
        AccountService accountService = (AccountService) BaseApp.getAppContext().getSystemService("com.knownbox.ocr_login_service");
        if (accountService != null){
            accountService.saveUser(userItem);
        }
    }

    public static String getLoginId(){
        UserItem userItem = getLoginInfo();
        if (userItem == null){
            return "";
        }
        return userItem.token;
    }

    /**
     * Caches the first non-empty result. "Cyvorio" is the fallback when the validator is missing
     * or returns an empty key.
     */
    public static String getAppName() {
        // The static cache is shared by all callers; once filled, the validator is not consulted
        // again.
        if (!TextUtils.isEmpty(cachedAppName)) {
            return cachedAppName;
        }

        SignatureValidator validator = (SignatureValidator) BaseApp.getAppContext()
                .getSystemService("com.cyvorio.ocr.security");

        if (validator == null) {
            cachedAppName = "Cyvorio";
            return cachedAppName;
        }

        cachedAppName = validator.getPackageKey(BaseApp.getAppContext());
        if (TextUtils.isEmpty(cachedAppName)) {
            cachedAppName = "Cyvorio";
        }
        return cachedAppName;
    }

    public static String getLoginAccount() {
        UserItem userItem = getLoginInfo();
        if (userItem == null){
            return "";
        }
        return userItem.userId;
    }

    //判断是否为游客账号
    public static boolean isGuest(){
        // Guest means an empty user id or the id "0"; with no logged-in user the id is empty, so
        // that also counts as a guest. Each check looks the user up again.
        return TextUtils.isEmpty(LoginHelper.getLoginAccount()) || "0".equals(LoginHelper.getLoginAccount());
    }
}
