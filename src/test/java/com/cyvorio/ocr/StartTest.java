/*
 * Robolectric tests of MainActivity's start, together with static helpers that SplashTest and
 * WebBridgeTest import. The helpers drive the main looper in short steps with real sleeps in
 * between, so that replies from the StubServer, which arrive on other threads, can post their work
 * before the looper runs. The @Before method starts that server before each test. The tests cover
 * three things: the splash's permission request leading to a four-tab home, the privacy dialog,
 * and two backs to leave; a recreated activity keeping exactly one MainFragment; and router
 * navigation to known and unknown modules.
 */
package com.cyvorio.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.webkit.WebView;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.ocr.modules.login.LoginRegisterFragment;
import com.cyvorio.ocr.modules.login.SplashFragment;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The order matters: the test compares this array with the requested permissions through List
     * equality.
     */
    private static final String[] SPLASH_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    @Before
    public void startServer() {
        StubServer.start();
    }

    /**
     * Runs the main looper until the condition holds (requests go to the stand-in server on other
     * threads), at most ten seconds of the looper's clock; a loaded machine's slower replies get up
     * to 20 s more without the clock moving.
     */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Phase one: 200 rounds of 50 ms of looper time give the ten seconds, and each 20 ms sleep
        // first lets a reply from another thread post its work.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Phase two runs only tasks that are already due, so no delayed task fires here; it only
        // waits for late replies.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more, so a success in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs ceil(millis/100) rounds of 100 ms of looper time; for example, 2500 gives 25 rounds,
     * which is 2.5 s of looper time and about 0.5 s of real sleep. A value of zero or less runs
     * nothing.
     */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    public static BaseUIFragment<?> top(MainActivity activity) {
        return BaseUIFragment.getTopFragment(activity.getSupportFragmentManager());
    }

    /**
     * Sends only the key-down event. The idle() runs what the handler posted, such as a fragment
     * pop, before the caller checks; the looper's clock doesn't move.
     */
    public static boolean pressBack(MainActivity activity) {
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /**
     * The consent dialog's buttons work once its page has loaded; the user agrees.
     */
    public static void agreePrivacy(MainActivity activity) throws InterruptedException {
        // The dialog may appear only after network replies, so this waits for it first.
        idleUntil(() -> top(activity) instanceof PrivacyDialog);
        WebView page = activity.findViewById(R.id.webview_privacy);
        // Robolectric's WebView loads nothing, so the finished load is reported by hand through
        // the chrome client the dialog installed.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        activity.findViewById(R.id.confirm).performClick();
        idleUntil(() -> !(top(activity) instanceof PrivacyDialog));
    }

    /**
     * The first start shows the shooting guide over home; the user skips the video and goes on to
     * take photos.
     */
    public static void leaveShootingGuide(MainActivity activity) {
        activity.findViewById(R.id.id_skip_video).performClick();
        activity.findViewById(R.id.txt_paizhao).performClick();
        // Idling after both clicks lets the guide's removal run before the caller looks at the top
        // fragment.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void splashAsksForPermissionsThenHomeShowsFourTabsAndBackTwiceLeaves() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Permissions are not granted yet, so the splash stays on top and has already asked for
        // them.
        assertTrue(top(activity) instanceof SplashFragment);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(SPLASH_PERMISSIONS), Arrays.asList(asked));

        // Granting in the shadow first makes later permission checks agree with the result
        // delivered next.
        shadowOf(activity.getApplication()).grantPermissions(SPLASH_PERMISSIONS);
        activity.onRequestPermissionsResult(0xFF, SPLASH_PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle(2500);

        MainFragment main = (MainFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainFragment.class.getName());
        assertNotNull(main);
        assertTrue(activity.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof SplashFragment));

        ViewPager pager = activity.findViewById(R.id.main_pagers);
        assertEquals(4, pager.getAdapter().getCount());
        // Tabs map to zero-based pager pages: the third tab gives item 2 and the fourth gives item
        // 3.
        activity.findViewById(R.id.main_tab_third).performClick();
        assertEquals(2, pager.getCurrentItem());
        activity.findViewById(R.id.main_tab_fourth).performClick();
        assertEquals(3, pager.getCurrentItem());

        idleUntil(() -> top(activity) instanceof PrivacyDialog);
        android.view.View agree = activity.findViewById(R.id.confirm);
        int[] at = new int[2];
        agree.getLocationInWindow(at);
        // The confirm button must lie fully inside the decor view vertically: its top is below 0
        // and its bottom is at most the decor height.
        assertTrue(at[1] > 0 && at[1] + agree.getHeight() <= activity.getWindow().getDecorView().getHeight());
        agreePrivacy(activity);
        leaveShootingGuide(activity);
        assertEquals(main, top(activity));
        // Both presses happen at the same looper time, because pressBack never advances the clock.
        // The first press is consumed without finishing, and the second finishes the activity.
        assertTrue(pressBack(activity));
        assertFalse(activity.isFinishing());
        assertTrue(pressBack(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedLauncherKeepsOneHomeAndNoSplash() throws Exception {
        // Granting before setup means the splash needn't ask and can go straight on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SPLASH_PERMISSIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil(() -> shown(controller.get(), MainFragment.class) && !shown(controller.get(), SplashFragment.class));
        // recreate() tears the activity down and builds it again with the saved fragment state;
        // the count below catches a second MainFragment added on top of the restored one.
        controller.recreate();
        MainActivity activity = controller.get();
        idle(2500);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainFragment).count());
        assertFalse(shown(activity, SplashFragment.class));
    }

    /** The first fragment of this type, also among child fragments (the tabs are MainFragment's). */
    public static <T> T find(android.support.v4.app.FragmentManager manager, Class<T> type) {
        for (android.support.v4.app.Fragment f : manager.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * Looks only at the activity manager's own fragments, not at child fragments as find does.
     */
    public static boolean shown(MainActivity activity, Class<?> screen) {
        return activity.getSupportFragmentManager().getFragments().stream().anyMatch(screen::isInstance);
    }

    /**
     * Joins texts depth-first without separators; for example, TextViews "a" and "b" in one group
     * give "ab". Views that are not TextViews add nothing, and a TextView's own children are never
     * read.
     */
    public static String texts(android.view.View view) {
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void namedScenesOpenThroughTheRouterAndAnUnknownModuleOpensNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SPLASH_PERMISSIONS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName()) != null);
        MainFragment main = (MainFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainFragment.class.getName());
        // The router comes from getSystemService under this name, so that name must match what the
        // activity serves.
        RouterService router = (RouterService) activity.getSystemService("com.cyvorio.module_manager");

        // An unknown module id shows a toast and opens no screen; the toast's text is read by
        // walking its view.
        router.navigate(main, "MODULE_ID_UNKNOWN", "scene_login", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("该模块暂未安装或安装失败！"));
        assertFalse(shown(activity, LoginRegisterFragment.class));

        router.navigate(main, "MODULE_ID_CYVORIO_MAIN", "scene_login", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, LoginRegisterFragment.class));
    }
}
