/*
 * Stores itself in a static field during onCreate, so getAppContext returns null until the
 * application is created. The static callback is shared app-wide, and both getActivityHelper and
 * getUserInfo return it.
 */
package com.solsabex.framework.utils;

import android.app.Activity;
import android.app.Application;

import com.solsabex.framework.app.activity.callback.ActivityCallback;
import com.solsabex.framework.service.ServiceContainer;
import com.solsabex.framework.service.ServiceLocator;

/**
 * Application base: holds the application context and the signed-in user, and serves the keyed
 * services of the {@link ServiceLocator} container before the platform's, as BaseActivity does.
 */
public class BaseApp extends Application {

    private static BaseApp appContext;
    private static ActivityCallback activityHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    public static BaseApp getAppContext() {
        return appContext;
    }

    public void setActivityHelper(Activity activity, ActivityCallback callback) {
        // Static, so the latest callback replaces any earlier one for the whole app.
        activityHelper = callback;
    }

    public static ActivityCallback getActivityHelper() {
        return activityHelper;
    }

    public static ActivityCallback getUserInfo() {
        return activityHelper;
    }

    @Override
    public Object getSystemService(String name) {
        ServiceContainer container = ServiceLocator.getInstance().getContainer();
        if (container != null) {
            // A container key equal to a platform service name would shadow that platform service
            // for every caller.
            Object service = container.get(name);
            if (service != null) {
                return service;
            }
        }
        // When there is no container, or no service under the name, the lookup falls back to the
        // platform.
        return super.getSystemService(name);
    }
}
