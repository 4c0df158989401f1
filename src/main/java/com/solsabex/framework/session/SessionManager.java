/*
 * Lazily created singleton, locked during creation, whose clear drops the callback held by
 * BaseApp.
 */
package com.solsabex.framework.session;

import com.solsabex.framework.utils.BaseApp;

/**
 * The signed-in session of the framework, which is the user (id, name, token) held by
 * {@link BaseApp}: clear() forgets it, so requests no longer carry the user's token until a new
 * user is set.
 */
public class SessionManager {

    private static SessionManager instance;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public void clear() {
        // After a null callback, getUserInfo and getActivityHelper return null for every caller.
        BaseApp.getAppContext().setActivityHelper(null, null);
    }
}
