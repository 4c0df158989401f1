/*
 * Hosts the app's screens as fragments. On a fresh start it shows the splash; when the splash ends
 * or its ad is tapped, it adds MainFragment as the root and opens the ad's page above it. After a
 * restore it reconnects with the recreated fragments instead of adding new ones. It also starts
 * the push client, serves navigate_svs, and forwards intents, keys and permission results.
 */
package com.cyvorio.ocr;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solsabex.framework.app.activity.BaseActivity;
import com.solsabex.framework.app.activity.callback.ActivityCallback;
import com.solsabex.framework.app.fragment.BaseFragment;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.service.navigate.NavigateContainer;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.ocr.modules.login.SplashFragment;
import com.cyvorio.ocr.service.PushIntentService;
import com.cyvorio.rc.commons.data.BannerItem;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.service.permission.PermissionService;
import com.cyvorio.rc.commons.web.WebFragment;
import com.igexin.sdk.PushManager;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher: hosts the screen stack, starts with the splash, then makes MainFragment the root;
 * hands keys, new intents and permission results to the screens and serves navigate_svs.
 */
public class MainActivity extends BaseActivity implements NavigateContainer {

    private FrameLayout navigateContainer;
    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added to the decor view rather than the content view, filling the window; getContainer
        // hands out this view.
        navigateContainer = new FrameLayout(this);
        ((ViewGroup) getWindow().getDecorView()).addView(navigateContainer,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        SplashFragment restoredSplash = null;
        if (savedInstanceState != null) {
            // The manager has recreated the fragments by now. MainFragment is found by the
            // class-name tag that showMain gives it, and the splash is found by type, since it is
            // added without a tag.
            FragmentManager manager = getSupportFragmentManager();
            mainFragment = (MainFragment) manager.findFragmentByTag(MainFragment.class.getName());
            for (Fragment fragment : manager.getFragments()) {
                if (fragment instanceof SplashFragment) {
                    restoredSplash = (SplashFragment) fragment;
                }
            }
        }
        // With both restored, the splash is finished. With only the splash, it gets a listener
        // again because the recreated splash has none. With neither, a fresh splash starts. With
        // only main, nothing is added.
        if (restoredSplash != null) {
            if (mainFragment != null) {
                restoredSplash.finish();
            } else {
                setSplashListener(restoredSplash);
            }
        } else if (mainFragment == null) {
            showSplash();
        }
        // The push client starts with the launcher; the client id it reports is bound once.
        PushManager.getInstance().registerPushIntentService(getApplicationContext(), PushIntentService.class);
        PushManager.getInstance().initialize(getApplicationContext());
    }

    private void showSplash() {
        final SplashFragment splash = BaseUIFragment.newFragment(this, SplashFragment.class);
        setSplashListener(splash);
        // commitNow adds it synchronously into the content view, so the splash exists before
        // onCreate goes on.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, splash).commitNow();
    }

    private void setSplashListener(final SplashFragment splash) {
        splash.setListener(new SplashFragment.SplashListener() {
            @Override
            public void onSplashFinished() {
                showMain(splash, null);
            }

            @Override
            public void onAdClicked(BannerItem bannerItem) {
                showMain(splash, bannerItem);
            }
        });
    }

    private void showMain(SplashFragment splash, BannerItem ad) {
        // MainFragment is created once; if the splash reports again after that, only the splash is
        // finished and any ad opens over the existing main screen.
        if (mainFragment == null) {
            mainFragment = BaseUIFragment.newFragment(this, MainFragment.class);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, mainFragment, MainFragment.class.getName()).commitNow();
            // The fragment did not exist when the activity got its intent, so the latest one is
            // passed by hand; onNewIntent keeps getIntent current for this.
            mainFragment.onNewIntent(getIntent());
        }
        splash.finish();
        // A tapped ad opens its gotoUrl, built into an H5 URL, in a WebFragment titled after the
        // ad and shown from MainFragment.
        if (ad != null) {
            WebFragment web = BaseUIFragment.newFragment(this, WebFragment.class);
            Bundle args = new Bundle();
            args.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(ad.gotoUrl, null));
            args.putString(WebFragment.TITLE, ad.title);
            web.setArguments(args);
            mainFragment.showFragment(web);
        }
    }

    public void setActivityCallback(ActivityCallback callback) {
        register(callback);
    }

    public void updateUserInfo(ActivityCallback callback) {
        register(callback);
    }

    /**
     * Keeps only the given screens, removing every other one.
     */
    public void setFragmentStack(BaseFragment[] stack) {
        // Matched by identity, since Fragment's equals is identity. Every fragment not in the
        // array, splash and MainFragment included, is removed at once, even after the state is
        // saved.
        List<BaseFragment> keep = Arrays.asList(stack);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            if (!keep.contains(fragment)) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public ViewGroup getContainer() {
        return navigateContainer;
    }

    @Override
    public Object getSystemService(String name) {
        // Screens asking for navigate_svs get this activity as their NavigateContainer; every
        // other name goes to the default lookup.
        if ("navigate_svs".equals(name)) {
            return this;
        }
        return super.getSystemService(name);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so getIntent returns the newest intent, which showMain hands to MainFragment if
        // it is created later.
        setIntent(intent);
        if (mainFragment != null) {
            mainFragment.onNewIntent(intent);
        }
    }

    /**
     * The top screen gets the key first; back then closes it unless it is the root.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FragmentManager manager = getSupportFragmentManager();
        BaseUIFragment<?> top = BaseUIFragment.getTopFragment(manager);
        // If the top screen does not consume the key, back closes it; e.g. back on an ad's
        // WebFragment finishes it and returns to MainFragment. Back on MainFragment, or with no
        // top screen, goes to BaseActivity's handling.
        if (top != null) {
            if (top.onKeyDown(keyCode, event)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK && top != mainFragment) {
                top.finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs after super, so the activity's own handling comes first; the cast assumes
        // service_permission resolves to a PermissionService.
        PermissionService permissionService = (PermissionService) getSystemService("service_permission");
        permissionService.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
