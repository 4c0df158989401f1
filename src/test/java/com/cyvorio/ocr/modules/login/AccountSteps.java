/*
 * Drives the whole app under Robolectric for the account tests. Each instance restarts the local
 * StubServer, grants storage and phone-state permissions, builds MainActivity and waits for
 * MainFragment. It then either agrees the consent dialog or waits out the failing start requests.
 * Helpers find fragments by type across nested child managers, read views of the topmost
 * BaseUIFragment, poll the main looper through StartTest and fetch the AccountService from the app
 * context. The login path chains openLogin, typing the phone, reading the code AccountDesk
 * recorded and typing it character by character, so it needs the server to be up.
 */
package com.cyvorio.ocr.modules.login;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.StartTest;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.ocr.modules.profile.location.CityItem;
import com.cyvorio.ocr.modules.profile.location.OnlineSchoolInfo;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.widgets.VerifyCodeView;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.BaseApp;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubserver.AccountDesk;
import stubserver.StubServer;

/** Steps through the account screens shared by the account tests (a fresh server, the app started). */
public class AccountSteps {

    /**
     * Built and set up once in the constructor; every view lookup and fragment search goes through
     * its support fragment manager.
     */
    public final MainActivity activity;

    /**
     * Defaults to the server running, so a consent dialog is expected at start and agreed.
     */
    public AccountSteps() throws Exception {
        this(true);
    }

    /** The app started with the server up, or down (then no guest account is made and no consent asked). */
    /** The app started against the stand-in, past the first-run guide, with its guest signed in. */
    public static AccountSteps atHome() throws Exception {
        AccountSteps app = new AccountSteps();
        // The skip view is checked for both null and visibility, so the guide is left only when it
        // is actually on screen.
        View skip = app.activity.findViewById(R.id.id_skip_video);
        if (skip != null && skip.isShown()) {
            StartTest.leaveShootingGuide(app.activity);
        }
        // Returns only after the account service holds a user, so callers can rely on getUser
        // being non-null.
        idleUntil(() -> accounts().getUser() != null);
        return app;
    }

    public AccountSteps(boolean serverUp) throws Exception {
        // Stopping first makes every instance start against a fresh server, even if an earlier
        // test left one running.
        StubServer.stop();
        if (serverUp) {
            StubServer.start();
        }
        // Granted before the activity is built, so these permissions are already held when it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // setup() runs create, start, resume and visible, so the activity's fragments are
        // attaching when the wait below begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> fragment(MainFragment.class) != null);
        if (serverUp) {
            // With the server up, a consent dialog is expected on top; agreePrivacy blocks until
            // it appears and then until it is closed.
            agreePrivacy();
        } else {
            // Home has settled once the splash is gone and the start's requests have failed.
            idleUntil(() -> fragment(SplashFragment.class) == null);
            // This is a fixed 2500 ms idle rather than a condition, because the failed requests
            // leave no state that this helper polls for.
            idle(2500);
        }
    }

    public static AccountService accounts() {
        // Returns whatever the app context maps to this service name, cast to AccountService; it
        // is looked up anew on each call, not cached.
        return (AccountService) BaseApp.getAppContext().getSystemService("com.knownbox.ocr_login_service");
    }

    /**
     * Every wait in these steps and in the tests that import it goes through StartTest's polling.
     */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        StartTest.idleUntil(condition);
    }

    public static void idle(long millis) throws InterruptedException {
        StartTest.idle(millis);
    }

    public BaseUIFragment<?> top() {
        // The topmost fragment as BaseUIFragment decides it; view() and the tests' instanceof
        // checks all read from this.
        return BaseUIFragment.getTopFragment(activity.getSupportFragmentManager());
    }

    /** The shown screen of this type, also among the home tabs. */
    public <T> T fragment(Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Searches depth-first: each fragment is tested before its children, and only added fragments
     * are descended into. The first match in list order wins, so if a type has two instances, the
     * outer or earlier one is returned. Returns null when nothing matches.
     */
    private static <T> T find(android.support.v4.app.FragmentManager manager, Class<T> type) {
        for (Fragment f : manager.getFragments()) {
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

    /** A view of the screen on top. */
    public <T extends View> T view(int id) {
        // The top fragment must already have a view, or getView() is null and this throws; callers
        // first idle until the expected fragment is on top. Gives null if the id is not in that
        // screen.
        return top().getView().findViewById(id);
    }

    public void agreePrivacy() throws InterruptedException {
        idleUntil(() -> top() instanceof PrivacyDialog);
        android.webkit.WebView page = view(R.id.webview_privacy);
        // Reports the privacy page as fully loaded (progress 100) to the dialog's own
        // WebChromeClient before confirm is tapped, since a Robolectric WebView loads no page
        // itself.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        view(R.id.confirm).performClick();
        // Returns only once the dialog has left the top, so the next step sees the screen behind
        // it.
        idleUntil(() -> !(top() instanceof PrivacyDialog));
    }

    /**
     * Concatenates the text of a TextView, or of every TextView under a ViewGroup depth-first,
     * with no separators; other views and null give an empty string. For example, a group holding
     * TextViews "ab" and "cd" gives "abcd", so contains checks can span child boundaries.
     */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                all.append(texts(group.getChildAt(i)));
            }
        }
        return all.toString();
    }

    public static boolean toasted(String text) {
        // True when the latest toast's custom view contains the text, or when its plain text
        // equals it exactly. With no toast shown yet, the result is false.
        return ShadowToast.getLatestToast() != null
                && (texts(ShadowToast.getLatestToast().getView()).contains(text)
                || text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** "Mine" tab, logged-out header, then the phone + code screen with its consent dialog agreed. */
    public LoginRegisterFragment openLogin() throws InterruptedException {
        activity.findViewById(R.id.main_tab_fourth).performClick();
        // Waits for a user and the tourist header together, since the header is tapped right
        // after.
        idleUntil(() -> accounts().getUser() != null && activity.findViewById(R.id.layout_tourist) != null);
        activity.findViewById(R.id.layout_tourist).performClick();
        // Opening login brings up another consent dialog; it is agreed here so the top returned is
        // the login screen.
        agreePrivacy();
        // Cast without a check: if some other fragment is on top after consent, this throws
        // ClassCastException.
        return (LoginRegisterFragment) top();
    }

    public void typeCode(String code) {
        VerifyCodeView codeView = view(R.id.codeView);
        // Each setText call carries one character, so a four-digit code makes four calls in order.
        for (char c : code.toCharArray()) {
            codeView.setText(String.valueOf(c));
        }
    }

    /** Signs in with the code the server texts to this phone. */
    public void signIn(String phone) throws InterruptedException {
        openLogin();
        ((EditText) view(R.id.et_phone)).setText(phone);
        view(R.id.tv_btn).performClick();
        // AccountDesk records the code sent for each phone; waiting until it is non-null covers
        // the request round trip.
        idleUntil(() -> AccountDesk.lastCode(phone) != null);
        typeCode(AccountDesk.lastCode(phone));
        idleUntil(() -> accounts().isLoggedIn());
        agreeAsNewUser();
    }

    /** A user signed in anew is asked for consent once the start's config comes back for them. */
    public void agreeAsNewUser() throws InterruptedException {
        // Nothing polled here marks whether consent will be asked, so a fixed 1500 ms idle is
        // given and the dialog is agreed only if it is on top.
        idle(1500);
        if (top() instanceof PrivacyDialog) {
            agreePrivacy();
        }
    }

    /** Taps the row of a pinned list whose area or school has this name. */
    public static void tapRow(ListView list, String name) {
        // Only CityItem and SchoolItem rows are expected. Names match exactly and disabled rows
        // are skipped. The first enabled match is clicked with both position and id set to i. If
        // nothing matches, the AssertionError fails the test.
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            String rowName = item instanceof CityItem ? ((CityItem) item).value
                    : ((OnlineSchoolInfo.SchoolItem) item).schoolName;
            if (adapter.isEnabled(i) && name.equals(rowName)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }
}
