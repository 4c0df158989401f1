/*
 * Launches MainActivity against a stub server to check account handling at start. A new install
 * gets a guest account whose token and config reach the app and survive a restart. A stored login
 * that the server rejects is signed out, and the user is asked to sign in again.
 */
package com.cyvorio.ocr;

import static com.cyvorio.ocr.StartTest.agreePrivacy;
import static com.cyvorio.ocr.StartTest.idle;
import static com.cyvorio.ocr.StartTest.idleUntil;
import static com.cyvorio.ocr.StartTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.database.table.HomeUserDao;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.ocr.OcrConfig;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.solsabex.framework.app.activity.callback.ActivityCallback;
import com.solsabex.framework.database.DatabaseManager;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.BaseApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountStartTest {

    @Before
    public void start() {
        // Stopping first gives each test a newly started server rather than one left over from an
        // earlier test.
        StubServer.stop();
        StubServer.start();
        // Both permissions are granted before any activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    private static AccountService accounts() {
        return (AccountService) BaseApp.getAppContext().getSystemService("com.knownbox.ocr_login_service");
    }

    @Test
    public void guestIsSignedInWithConfigAndVersionAndASecondStartKeepsTheUser() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The guest login follows the version check's answer (the server's version is current).
        idleUntil(() -> accounts().getUser() != null);
        // Waits until the app-wide user info and the account service agree on the same user id.
        idleUntil(() -> BaseApp.getUserInfo() != null
                && accounts().getUser().userId.equals(BaseApp.getUserInfo().userId));
        ActivityCallback guest = BaseApp.getUserInfo();
        assertFalse(guest.token.isEmpty());
        // The guest has a token, yet isLoggedIn stays false, so a guest does not count as signed
        // in.
        assertFalse(accounts().isLoggedIn());

        // Waiting on this pref first lets the config answer arrive before the other values are
        // read.
        idleUntil(() -> AppPrefs.getInt("orc_over_time") == 3);
        assertEquals(5, AppPrefs.getInt("orc_max_img"));
        assertEquals(3, OcrConfig.networkType);
        assertEquals(guest.token, OcrConfig.getToken());

        // Agreeing is recorded by the server for the token the app sends.
        agreePrivacy(first);
        DataProvider config = (DataProvider) BaseApp.getAppContext().getSystemService("cn.cyvorio.rc.parent_config");
        idleUntil(() -> config.getData().agreePrivacy);
        first.finish();

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fixed idle gives a consent dialog or a new login time to appear before the checks
        // run.
        idle(3000);
        assertFalse(top(second) instanceof PrivacyDialog);
        assertEquals(guest.userId, BaseApp.getUserInfo().userId);
        // Both sources still hold the first run's guest, so no new guest was created.
        assertEquals(guest.userId, accounts().getUser().userId);
    }

    @Test
    public void anExpiredLoginIsLoggedOutAndAskedToSignInAgain() throws Exception {
        UserItem signedIn = new UserItem();
        signedIn.userId = "100001";
        signedIn.userName = "家长";
        signedIn.token = "token-the-server-no-longer-knows";
        signedIn.phoneNumber = "13800000001";
        signedIn.role = 1;
        // Storing the user before launch makes the app start as signed in, and the assert below
        // confirms this.
        DatabaseManager.getInstance().getDao(HomeUserDao.class).insert(signedIn);
        assertTrue(accounts().isLoggedIn());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The agreement is sent with the stale token; the server answers 20003.
        agreePrivacy(activity);
        idleUntil(() -> !accounts().isLoggedIn());
        // The sign-in prompt (the new guest's consent dialog may come over it).
        idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NewCommonDialog));
    }
}
