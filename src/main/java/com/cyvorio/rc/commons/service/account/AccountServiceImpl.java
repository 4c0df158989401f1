/*
 * Keeps the current account user and drives login, tourist login and logout against the server.
 * The user is cached in a field and, if that is empty, loaded from the first row of the
 * HomeUserDao table. Login, autoLogin and logout each run on a new thread. On success they wipe
 * every DAO table except HomeCompositionDao, then store or clear the user and notify the
 * ListenerList. Callbacks and listeners run on that worker thread, not the UI thread.
 */
package com.cyvorio.rc.commons.service.account;

import android.text.TextUtils;

import com.growingio.android.sdk.collection.GrowingIO;
import com.solsabex.framework.database.BaseDao;
import com.solsabex.framework.database.BaseDatabaseHelper;
import com.solsabex.framework.database.DatabaseManager;
import com.solsabex.framework.error.ErrorManager;
import com.solsabex.framework.http.Header;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.database.table.HomeCompositionDao;
import com.cyvorio.rc.commons.database.table.HomeUserDao;
import com.cyvorio.rc.commons.helper.ApiUrls;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * 用于账户系统
 */
public class AccountServiceImpl implements AccountService {

    /**
     * Current user in memory. It is null until getUser loads it, login, autoLogin or saveUser set
     * it, and logout clears it again. Worker threads write it.
     */
    private UserItem user;
    private ListenerList listeners;
    /**
     * Token and phone holder handed out by getSession; no method in this class reads or sets its
     * values.
     */
    private Session session;

    public AccountServiceImpl() {
        this.listeners = new ListenerList();
        this.session = new Session();
    }

    @Override
    public boolean isLoggedIn() {
        // Called for its side effect of filling the user field from the database when that field
        // is still empty.
        getUser();
        // Only role 1 counts as logged in; any other role, or no stored user at all, returns
        // false.
        return user != null && user.role == 1;
    }

    /**
     * Returns the cached user, or else caches the first stored row. With no DAO or an empty table
     * it returns null and leaves the field null, so the next call queries the database again.
     */
    @Override
    public UserItem getUser() {
        if (user != null) {
            return user;
        }

        HomeUserDao userDao = DatabaseManager.getInstance()
                .getDao(HomeUserDao.class);
        if (userDao != null) {
            List<UserItem> users = userDao.queryAll();
            if (users != null && users.size() > 0) {
                user = users.get(0);
                return user;
            }
        }

        return null;
    }

    @Override
    public void login(final String phoneNumber, final String checkCode, final LoginCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                String url = ApiUrls.getLoginUrl();
                List<Header> params = ApiUrls.getLoginParams(phoneNumber, checkCode);
                UserInfoResponse response = new HttpRequest<UserInfoResponse>()
                        .post(url, params, new UserInfoResponse());
                if (response.isAvailable()) {
                    try {
                        user = response.userInfo;
                        // The phone number the caller passed is written onto the returned user
                        // before it is stored.
                        user.phoneNumber = phoneNumber;
                        HomeUserDao userDao = DatabaseManager.getInstance()
                                .getDao(HomeUserDao.class);
                        if (userDao != null) {
                            // Wiping the tables before the insert clears the previous account's
                            // rows, while the new user's row, inserted afterwards, survives.
                            resetCaches();
                            userDao.insert(user);
                        }
                    } catch (Exception e) {
                    }
                    if (callback != null) {
                        callback.onSuccess(response);
                    }

                    // Listeners hear of the new user only after the caller's onSuccess has
                    // returned.
                    getListeners().notifyUserUpdated(user);
                } else {
                    String message = "网络连接异常，请稍候再试!";
                    // The default message stays when the response has no error code; otherwise
                    // ErrorManager builds one from the code and the raw response body.
                    if (!TextUtils.isEmpty(response.getErrorCode())) {
                        message = ErrorManager.getInstance().getErrorMessage(response.getErrorCode(), response.getRawResult());
                    }

                    if (callback != null) {
                        callback.onFailure(response.getErrorCode(), message);
                    }
                }
            }
        }).start();
    }

    @Override
    public void autoLogin(final LoginCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onStart();
                }
                String url = ApiUrls.getTouristLoginUrl();
                List<Header> params = ApiUrls.getTouristLoginParams();
                UserInfoResponse response = new HttpRequest<UserInfoResponse>()
                        .post(url, params, new UserInfoResponse());
                if (response.isAvailable()) {
                    try {
                        user = response.userInfo;
                        HomeUserDao userDao = DatabaseManager.getInstance()
                                .getDao(HomeUserDao.class);
                        if (userDao != null) {
                            resetCaches();
                            userDao.insert(user);
                        }
                    } catch (Exception e) {
                    }
                    if (callback != null) {
                        callback.onSuccess(response);
                    }

                    getListeners().notifyUserUpdated(user);
                } else {
                    String message = "网络连接异常，请稍候再试!";
                    if (!TextUtils.isEmpty(response.getErrorCode())) {
                        message = ErrorManager.getInstance().getErrorMessage(response.getErrorCode(), response.getRawResult());
                    }

                    if (callback != null) {
                        callback.onFailure(response.getErrorCode(), message);
                    }
                }
            }
        }).start();
    }

    @Override
    public void saveUser(UserItem userItem) {
        if (userItem != null) {
            UserItem current = getUser();
            if (current != null) {
                // An update reply may leave out token and mobile; the session keeps its own. The
                // cached user and its row take the new values.
                if (TextUtils.isEmpty(userItem.token)) {
                    userItem.token = current.token;
                }
                if (TextUtils.isEmpty(userItem.phoneNumber)) {
                    userItem.phoneNumber = current.phoneNumber;
                }
                user = userItem;
                DatabaseManager.getInstance().getDao(HomeUserDao.class).updateCurrentUser(userItem);
                return;
            }
            user = userItem;
            DatabaseManager.getInstance().getDao(HomeUserDao.class).insert(userItem);
        }
    }

    @Override
    public void logout(final LoginListener listener) {

        LogUtils.log("alex", "logout");
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart();
                }
                String url = ApiUrls.getLogoutUrl();
                List<Header> params = ApiUrls.getLogoutParams();
                HttpResult result = new HttpRequest<HttpResult>().post(url, params, new HttpResult());
                if (result.isAvailable()) {
                    GrowingIO.getInstance().clearUserId();
                    // Runs before the user field is cleared, so listeners see both the user and
                    // the tables removed.
                    resetCaches();
                    // With no cached user there is no removal notice, but onSuccess is still
                    // called.
                    if (user != null) {
                        // The user is cleared before notifying; listeners receive the removed
                        // user.
                        UserItem removed = user;
                        user = null;
                        getListeners().notifyUserRemoved(removed);
                    }
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
            }
        }).start();
    }

    @Override
    public ListenerList getListeners() {
        return listeners;
    }

    @Override
    public Session getSession() {
        return session;
    }

    /**
     * Plain mutable holder; the setters return this so calls can chain, for example
     * setToken(t).setPhone(p).
     */
    public static class Session {
        private String token;
        private String phone;

        public String getToken() {
            return token;
        }

        public Session setToken(String token) {
            this.token = token;
            return this;
        }

        public String getPhone() {
            return phone;
        }

        public Session setPhone(String phone) {
            this.phone = phone;
            return this;
        }
    }

    /**
     * Walks every DAO registered in the database helper and calls delete(null, null) on it, with
     * no selection, except HomeCompositionDao, whose rows are kept across account changes. With no
     * helper it does nothing.
     */
    public void resetCaches() {
        DatabaseManager dbManager = DatabaseManager.getInstance();
        BaseDatabaseHelper cacheManager = dbManager.getHelper();
        if (cacheManager != null) {
            Hashtable table = cacheManager.getDaos();
            Set<Class> keys = (Set<Class>) table.keySet();
            for (Class key : keys) {
                BaseDao dao = (BaseDao) table.get(key);
                if (dao instanceof HomeCompositionDao) {
                    continue;
                }
                dao.delete(null, null);
            }
        }
    }
}
