package com.cyvorio.ocr;

import static com.cyvorio.ocr.StartTest.agreePrivacy;
import static com.cyvorio.ocr.StartTest.find;
import static com.cyvorio.ocr.StartTest.idleUntil;
import static com.cyvorio.ocr.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.dialog.VersionDialog;
import com.solsabex.framework.error.ErrorManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import stubserver.AppDesk;
import stubserver.StubServer;

/**
 * The app-wide services the screens use, from the app's start: sound effects, statistics, server
 * error texts and the crash handler.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServicesTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        StubServer.stop();
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        agreePrivacy(activity);
    }

    @Test
    public void anEffectPlaysWhileThePagesOnScreenHoldTheirTracks() throws Exception {
        List<DataSource> played = Collections.synchronizedList(new ArrayList<DataSource>());
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 0);
        });
        MainFragment main = find(activity.getSupportFragmentManager(), MainFragment.class);
        BoxFragmentDelegate page = (BoxFragmentDelegate) main.getUIFragmentHelper();
        page.playSound("music/homework_countdown_three.mp3", true);
        idleUntil(() -> played.size() == 1);
        // As the home tab does when the photo window opens, over the page's track.
        page.playSound("music/onclick_photo_icon.mp3", false);
        idleUntil(() -> played.size() == 2);
    }

    @Test
    public void eventsAreLoggedWithTheUserAndChannel() throws Exception {
        idleUntil(() -> ShadowLog.getLogsForTag("StatLog").stream()
                .anyMatch(item -> item.msg.startsWith("realtime event=OCRX0001 params={} userId=")
                        && item.msg.endsWith("productId=9 source=androidOCR")));
    }

    @Test
    public void errorCodesGiveTheirTextAndAnOutdatedAppIsOfferedTheUpdate() throws Exception {
        assertEquals("验证码不正确", ErrorManager.getInstance().getErrorMessage("20021", "wrong code"));
        assertEquals("该姓名已被使用", ErrorManager.getInstance().getErrorMessage("10002", "该姓名已被使用"));
        AppDesk.publishRelease("5", 1, "请更新到新版本");
        assertEquals("网络连接异常，请稍候再试!", ErrorManager.getInstance().getErrorMessage("10005", ""));
        idleUntil(() -> find(activity.getSupportFragmentManager(), VersionDialog.class) != null);
        assertTrue(texts(find(activity.getSupportFragmentManager(), VersionDialog.class).getView())
                .contains("请更新到新版本"));
    }

    @Test
    public void aCrashIsLoggedToStorageAndEndsTheProcess() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("测试崩溃"));
        File[] logs = new File(Environment.getExternalStorageDirectory(), "com.cyvorio.ocr/crashLog").listFiles();
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("java.lang.IllegalStateException: 测试崩溃"));
        assertTrue(log.contains("versionCode=1"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
