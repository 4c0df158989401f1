// Stand-in for the GrowingIO analytics SDK class com.growingio.android.sdk.collection.GrowingIO
// (not served by any Maven registry). Analytics are not sent anywhere here: every call is a no-op.
package com.growingio.android.sdk.collection;

import android.app.Activity;

import org.json.JSONObject;

/**
 * GrowingIO analytics entry point: custom events, user id, people variables and manual page views.
 * No-op stand-in.
 */
public class GrowingIO {

    private static final GrowingIO INSTANCE = new GrowingIO();

    public static GrowingIO getInstance() {
        return INSTANCE;
    }

    public void track(String eventId) {
    }

    public void track(String eventId, JSONObject eventLevelVariable) {
    }

    public GrowingIO setUserId(String userId) {
        return this;
    }

    public GrowingIO clearUserId() {
        return this;
    }

    public GrowingIO setPeopleVariable(String key, String value) {
        return this;
    }

    public void manualPageShow(Activity activity, String pageName) {
    }
}
