/*
 * Drives full app starts against a stub server and AppDesk, which publishes releases and adverts
 * and counts push registrations. Each test builds one or more MainActivity instances in sequence.
 * leave ends each run the way a user exit would, so the next start reads whatever the last one
 * cached in AppPrefs. Helpers find the home fragment and join the StatLog output, which the tests
 * search for statistics events.
 */
package com.cyvorio.ocr;

import static com.cyvorio.ocr.StartTest.agreePrivacy;
import static com.cyvorio.ocr.StartTest.find;
import static com.cyvorio.ocr.StartTest.idle;
import static com.cyvorio.ocr.StartTest.idleUntil;
import static com.cyvorio.ocr.StartTest.shown;
import static com.cyvorio.ocr.StartTest.texts;
import static com.cyvorio.ocr.StartTest.top;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.ocr.modules.login.SplashFragment;
import com.cyvorio.ocr.service.PushIntentService;
import com.cyvorio.ocr.wxapi.WXEntryActivity;
import com.cyvorio.rc.commons.dialog.AdvertiseDialog;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.cyvorio.rc.commons.dialog.VersionDialog;
import com.cyvorio.rc.commons.web.WebFragment;
import com.solsabex.framework.utils.AppPrefs;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import stubserver.AppDesk;
import stubserver.StubServer;

/**
 * The home screen's extras from the app's start: privacy consent, the update check with its APK
 * download, the open-screen and pop-up adverts, push notifications, WeChat's entry.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeExtrasTest {

    @Before
    public void start() {
        // Each test starts from a newly started stub server.
        StubServer.stop();
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    private static MainFragment home(MainActivity activity) {
        // Returns null until the home fragment has been added under its class-name tag, which
        // makes it usable as a wait condition.
        return (MainFragment) activity.getSupportFragmentManager().findFragmentByTag(MainFragment.class.getName());
    }

    /** The user leaves: the activity finishes and is destroyed. */
    private static void leave(ActivityController<MainActivity> controller) {
        // Calling finish before the lifecycle calls makes destroy run as a real exit rather than a
        // configuration change.
        controller.get().finish();
        controller.pause().stop().destroy();
    }

    private static String statLog() {
        StringBuilder all = new StringBuilder();
        // Joined with newlines so one contains() call can search every entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatLog")) {
            all.append(item.msg).append('\n');
        }
        return all.toString();
    }

    @Test
    public void declinedConsentAsksAgainAndStaysUntilAgreed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog comes up after start-up work, so the test waits for it to be on top.
        idleUntil(() -> top(activity) instanceof PrivacyDialog);
        android.webkit.WebView page = activity.findViewById(R.id.webview_privacy);
        // Reports the privacy page as fully loaded to the dialog's web chrome client.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        activity.findViewById(R.id.cancel).performClick();
        // The short idle lets the toast appear.
        StartTest.idle(300);
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("您需要同意才能继续使用产品和服务"));
        // Declining leaves the dialog in place.
        assertTrue(top(activity) instanceof PrivacyDialog);
        agreePrivacy(activity);
    }

    @Test
    public void anUpdateDownloadsTheApkWithProgressAndAForcedOneLeavesTheApp() throws Exception {
        AppDesk.publishRelease("2", 1, "拍照检查更快了");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        idleUntil(() -> find(activity.getSupportFragmentManager(), VersionDialog.class) != null);
        View dialog = find(activity.getSupportFragmentManager(), VersionDialog.class).getView();
        assertEquals("拍照检查更快了", ((TextView) dialog.findViewById(R.id.dialog_content)).getText().toString());

        // The right button starts the download.
        dialog.findViewById(R.id.dialog_right).performClick();
        // The file name matches the first argument published above.
        File apk = new File(Environment.getExternalStorageDirectory(), "download/2.apk");
        byte[] served = Files.readAllBytes(new File("stubs/server/data/static/ocr-release.apk").toPath());
        // The download is done when the file has the served size and the progress dialog has been
        // dismissed.
        idleUntil(() -> apk.length() == served.length && ShadowDialog.getLatestDialog() != null
                && !ShadowDialog.getLatestDialog().isShowing());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("下载更新", shadowOf(progress).getTitle().toString());
        // Progress ends at 100 once all bytes are in.
        assertEquals(100, progress.getProgress());
        assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
        // The version dialog is gone after the download.
        assertFalse(shown(activity, VersionDialog.class));
        leave(first);

        // Published with 2 where the first release had 1. For this release, the left button
        // finishes the activity.
        AppDesk.publishRelease("3", 2, "必须更新");
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new start runs the version check again, this time against the newer release.
        idleUntil(() -> find(second.getSupportFragmentManager(), VersionDialog.class) != null);
        find(second.getSupportFragmentManager(), VersionDialog.class).getView()
                .findViewById(R.id.dialog_left).performClick();
        assertTrue(second.isFinishing());
    }

    @Test
    public void advertsAreCachedThenShownOnTheSplashInTurnAndAsAPopUp() throws Exception {
        // true marks the two open-screen adverts and false marks the pop-up, as the later checks
        // show.
        AppDesk.publishAdvert(true, "开屏一", "banner1.png", "web/ad/open1.html");
        AppDesk.publishAdvert(true, "开屏二", "tutor-cover.png", "web/ad/open2.html");
        AppDesk.publishAdvert(false, "弹窗", "banner1.png", "web/ad/pop.html");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // The first start only caches. It waits until the stored JSON holds the pop-up's id and
        // the second open-screen advert's id.
        idleUntil(() -> AppPrefs.getString("popup_window_CONTENT").contains("pop-1")
                && AppPrefs.getString("open_screen_content").contains("open-2"));
        // Agreeing here keeps the consent dialog out of the later starts.
        agreePrivacy(first.get());
        leave(first);

        // Second start: the first advert with its countdown; skipping goes home, where the pop-up
        // advert follows the version check.
        ActivityController<MainActivity> secondStart = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity second = secondStart.get();
        TextView skip = second.findViewById(R.id.id_skip_time);
        // The skip label appears once the splash countdown runs.
        idleUntil(() -> skip.getText().toString().startsWith("跳过"));
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        idleUntil(() -> !shown(second, SplashFragment.class));
        idleUntil(() -> shown(second, AdvertiseDialog.class));
        // The event's JSON keys may come in either order, so both orders are accepted.
        assertTrue(statLog().contains("event=ggtc_dj_bg params={\"event\":\"2\",\"adId\":\"pop-1\"}")
                || statLog().contains("event=ggtc_dj_bg params={\"adId\":\"pop-1\",\"event\":\"2\"}"));
        // Tapping the pop-up image opens the advert's page with a token query parameter appended.
        second.findViewById(R.id.id_ad_img).performClick();
        idleUntil(() -> top(second) instanceof WebFragment);
        assertTrue(find(second.getSupportFragmentManager(), WebFragment.class).getArguments()
                .getString(WebFragment.WEBURL).contains("/web/ad/pop.html?token="));
        leave(secondStart);

        // Third start: the next advert in turn; tapping it opens its page over home.
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A visible skip label means this start's advert is showing.
        idleUntil(() -> third.findViewById(R.id.id_skip_time).getVisibility() == View.VISIBLE);
        third.findViewById(R.id.id_splash_iv).performClick();
        idleUntil(() -> top(third) instanceof WebFragment);
        assertTrue(find(third.getSupportFragmentManager(), WebFragment.class).getArguments()
                .getString(WebFragment.WEBURL).contains("/web/ad/open2.html"));
        // Home was still created beneath the advert page.
        assertNotNull(home(third));
    }

    @Test
    public void aPushBecomesANotificationWhoseTapOpensTheTabAndTheChannelIsRegisteredOnce() throws Exception {
        // The controller is kept so the notification's intent can later be delivered to this same
        // activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idleUntil(() -> home(activity) != null);

        // setPackage keeps the broadcast inside the app's own receivers.
        Intent push = new Intent("com.jens.base.service.push").setPackage(activity.getPackageName());
        // extInfo carries pushDotId, which the statistics event reports once the notification is
        // opened.
        push.putExtra("msg", "{\"msgType\":70,\"title\":\"新的报告\",\"content\":\"本周的检查报告已生成\","
                + "\"headPhoto\":\"\",\"extInfo\":{\"pushInfoType\":\"openMe\",\"pushDotId\":\"dot-7\"}}");
        activity.sendBroadcast(push);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until exactly one notification has been posted.
        idleUntil(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("新的报告", notification.extras.getString(Notification.EXTRA_TITLE));

        // Delivers the notification's saved intent to the running activity, as a tap on the
        // notification would.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        StartTest.idle(300);
        // The pager lands on MainFragment.SCENE_TAB4.
        assertEquals(MainFragment.SCENE_TAB4, ((ViewPager) activity.findViewById(R.id.main_pagers)).getCurrentItem());
        assertTrue(statLog().contains("event=push66 params={\"pushDotId\":\"dot-7\"}"));

        // The client id the push SDK reports is registered with the server once per install (the
        // flag is reset as on a fresh install: it can outlive an earlier test's app in this JVM).
        AppPrefs.putBoolean("register_channel_id", false);
        // Called directly with a client id, as the push service would be on receiving one.
        new PushIntentService().onReceiveClientId(activity.getApplicationContext(), "client-7");
        // The flag turns true only after the server has counted one registration.
        idleUntil(() -> AppDesk.registrations("client-7") == 1 && AppPrefs.getBoolean("register_channel_id", false));
        new PushIntentService().onReceiveClientId(activity.getApplicationContext(), "client-7");
        // The idle gives a repeated registration time to reach the server before the count is
        // checked.
        idle(1000);
        assertEquals(1, AppDesk.registrations("client-7"));
    }

    @Test
    public void weChatOpensTheAppOrShowsItsMessage() {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 3);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, open).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(entry.isFinishing());

        Intent message = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("_wxapi_command_type", 4)
                .putExtra("_wxappextendobject_extInfo", "来自微信的作业");
        Robolectric.buildActivity(WXEntryActivity.class, message).setup();
        // With command type 4, the toast text must equal the ext info exactly.
        assertEquals("来自微信的作业", texts(ShadowToast.getLatestToast().getView()));
    }
}
