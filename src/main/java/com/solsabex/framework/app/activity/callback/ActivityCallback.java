/*
 * Plain holder of three strings set by the constructor. The fields stay public and mutable, so a
 * caller may replace the token later.
 */
package com.solsabex.framework.app.activity.callback;

/**
 * The signed-in user as the activity hands it to the application: ApiUrls puts {@link #token}
 * into every request.
 */
public class ActivityCallback {
    public String userId;
    public String userName;
    public String token;

    public ActivityCallback(String userId, String userName, String token) {
        this.userId = userId;
        this.userName = userName;
        this.token = token;
    }
}
