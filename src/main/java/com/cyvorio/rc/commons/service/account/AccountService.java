/*
 * Contract for the account system: login state, the current user and its storage, asynchronous
 * login, tourist login and logout with callbacks, change listeners and a session holder.
 */
package com.cyvorio.rc.commons.service.account;

import com.solsabex.framework.service.Service;
import com.cyvorio.rc.commons.database.model.UserItem;

public interface AccountService extends Service {

    boolean isLoggedIn();

    UserItem getUser();

    void login(String phoneNumber, String checkCode, LoginCallback loginCallback);

    void autoLogin(LoginCallback callback);

    void logout(LoginListener listener);

    void saveUser(UserItem userItem);

    ListenerList getListeners();

    AccountServiceImpl.Session getSession();
}
