/*
 * Activity base class that fixes window setup and logs lifecycle steps. On create it removes the
 * title bar, locks portrait orientation and sets the soft-keyboard mode. System service lookups
 * first consult the application's ServiceContainer, so services registered there override the
 * platform ones by name. It also lets an activity register a callback with the application
 * context.
 */
package com.solsabex.framework.app.activity;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.solsabex.framework.annotation.NotProguard;
import com.solsabex.framework.app.activity.callback.ActivityCallback;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.service.ServiceContainer;
import com.solsabex.framework.service.ServiceLocator;
import com.solsabex.framework.utils.BaseApp;

/**
 * @ClassName: BaseActivity
 * @Description: Activity base class
 */
@NotProguard
public class BaseActivity extends FragmentActivity {

    private boolean baseContextAttached = false;
    /**
     * True between onResume and onPause.
     */
    private boolean resumed = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        if (baseContextAttached && getBaseContext() != null) {
            log("Base context already set");
            return;
        }
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so it comes before any setContentView a subclass makes
        // once the super call returns, which requestWindowFeature requires.
        setupWindow();
        log(getClass().getSimpleName() + "|msg:" + "onCreate");
    }

    protected void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The keyboard starts hidden, and the window pans instead of resizing when it opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        log(getClass().getSimpleName() + "|msg:" + "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
        log(getClass().getSimpleName() + "|msg:" + "onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        log(getClass().getSimpleName() + "|msg:" + "onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Any Throwable from the framework's state saving is swallowed so the activity does
            // not crash; the bundle then holds whatever was saved before the failure.
            super.onSaveInstanceState(outState);
        } catch (Throwable e) {
            //ignore
        }
    }

    @Override
    public Object getSystemService(String name) {
        // A service in the container is returned when present; otherwise, or without a container,
        // the platform service is used.
        ServiceLocator locator = ServiceLocator.getInstance();
        ServiceContainer container;
        if ((container = locator.getContainer()) != null) {
            Object service = container.get(name);
            if (service != null) {
                return service;
            }
        }
        return super.getSystemService(name);
    }

    public void log(String message) {
        // Tagged with the concrete subclass name, so each activity's messages are told apart.
        LogUtils.e(getClass().getSimpleName(), message);
    }

    /**
     * @Description: Set activity callback
     */
    public void register(ActivityCallback activityCallback) {
        // Hands this activity and its callback to the application context.
        BaseApp.getAppContext().setActivityHelper(this, activityCallback);
    }
}
