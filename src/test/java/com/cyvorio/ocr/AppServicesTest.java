/*
 * Robolectric tests that start the real main activity against a freshly started stub server, with
 * storage and phone-state permissions granted and the stub loudspeaker installed, and accept the
 * privacy agreement before each test. The sound tests reach the sound service's private players
 * and handler by reflection through field(), and wait on the sound thread with playing() or a
 * posted latch rather than by moving the looper clock. The other tests watch the statistics log
 * tag, the error manager's texts around a published release, and the default uncaught-exception
 * handler writing a crash file and ending the process.
 */
package com.cyvorio.ocr;

import static com.cyvorio.ocr.StartTest.agreePrivacy;
import static com.cyvorio.ocr.StartTest.find;
import static com.cyvorio.ocr.StartTest.idleUntil;
import static com.cyvorio.ocr.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.dialog.VersionDialog;
import com.cyvorio.rc.commons.services.audio.SoundPlayer;
import com.solsabex.framework.error.ErrorManager;
import com.solsabex.framework.utils.BaseApp;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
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
import stubdevice.Loudspeaker;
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
        // Stopped first so each test runs against a newly started stub server rather than one left
        // running by an earlier test.
        StubServer.stop();
        StubServer.start();
        // Granted before the activity is built, so both are already held while the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Installed before the activity is set up, so it is in place for the whole of the app's
        // start.
        Loudspeaker.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every test begins with the privacy agreement accepted.
        agreePrivacy(activity);
    }

    @Test
    public void anEffectPlaysWhileThePagesOnScreenHoldTheirTracks() throws Exception {
        MainFragment main = find(activity.getSupportFragmentManager(), MainFragment.class);
        BoxFragmentDelegate page = (BoxFragmentDelegate) main.getUIFragmentHelper();
        // With true the sound lands on the main player, as the next lines check; with false,
        // below, it lands on the effect player, so both play at once.
        page.playSound("music/homework_countdown_three.mp3", true);
        MediaPlayer track = player("mainPlayer");
        playing(track);
        // As the home tab does when the photo window opens, over the page's track.
        page.playSound("music/onclick_photo_icon.mp3", false);
        MediaPlayer effect = player("effectPlayer");
        playing(effect);
        // The asset's WAV data: 1200 bytes at 8000 bytes a second.
        assertEquals(150, effect.getDuration());
        // Moving the main looper 149 ms leaves the 150 ms effect still started; the one further
        // millisecond brings it to completion, so playback ends exactly at its duration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(149));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(effect).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, shadowOf(effect).getState());
    }

    @Test
    public void effectsPlayedAgainAndAgainLeaveNoFilesOpen() throws Exception {
        MainFragment main = find(activity.getSupportFragmentManager(), MainFragment.class);
        BoxFragmentDelegate page = (BoxFragmentDelegate) main.getUIFragmentHelper();
        // The sound service's private handler; work for the players runs on its thread.
        Handler soundThread = (Handler) field("handler");
        int plays = 40;
        // Open descriptors of this process before the loop, counted from /proc/self/fd, so only
        // those the 40 plays add are measured.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < plays; i++) {
            page.playSound("music/onclick_photo_icon.mp3", false);
            CountDownLatch played = new CountDownLatch(1);
            // The countdown is queued behind the play request just made, so awaiting it waits
            // until the sound thread has handled that play.
            soundThread.post(played::countDown);
            played.await();
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player("effectPlayer")).getState());
        // The host's asset reader keeps one file of its own open for each asset it opens; the
        // descriptor it hands the player is the app's to close, so a leak would double the count.
        int opened = new File("/proc/self/fd").list().length - open;
        // With 40 plays the bound is 60: one host-held file per play gives about 40, while a
        // descriptor left open per play as well would reach about 80.
        assertTrue(opened + " files left open", opened < plays + plays / 2);
    }

    /** The sound service's player of that name (SoundPlayer keeps its two players to itself). */
    private static MediaPlayer player(String name) throws ReflectiveOperationException {
        return (MediaPlayer) field(name);
    }

    private static Object field(String name) throws ReflectiveOperationException {
        // Reads a private field of SoundPlayer from the object the app context returns for that
        // service name; callers cast the result to the field's type.
        Field field = SoundPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(BaseApp.getAppContext().getSystemService("srv_bg_audio_graded"));
    }

    /** Waits, without moving the clock, until the sound thread has started the player. */
    private static void playing(MediaPlayer player) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds of wall time, because the player is
        // started on the sound thread and idling the looper instead would move the clock the
        // effect's timing test depends on.
        for (int i = 0; i < 500 && shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED; i++) {
            Thread.sleep(10);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
    }

    @Test
    public void eventsAreLoggedWithTheUserAndChannel() throws Exception {
        // Waits until the statistics tag logs the event with any user id, ending in the product id
        // and source.
        idleUntil(() -> ShadowLog.getLogsForTag("StatLog").stream()
                .anyMatch(item -> item.msg.startsWith("realtime event=OCRX0001 params={} userId=")
                        && item.msg.endsWith("productId=9 source=androidOCR")));
    }

    @Test
    public void errorCodesGiveTheirTextAndAnOutdatedAppIsOfferedTheUpdate() throws Exception {
        // Code 20021 gives the app's own text in place of the server's message; for 10002 the
        // server's message is what comes back.
        assertEquals("验证码不正确", ErrorManager.getInstance().getErrorMessage("20021", "wrong code"));
        assertEquals("该姓名已被使用", ErrorManager.getInstance().getErrorMessage("10002", "该姓名已被使用"));
        // After the stub server publishes a release, code 10005 yields the network-error text and
        // the version dialog appears showing the release's message.
        AppDesk.publishRelease("5", 1, "请更新到新版本");
        assertEquals("网络连接异常，请稍候再试!", ErrorManager.getInstance().getErrorMessage("10005", ""));
        idleUntil(() -> find(activity.getSupportFragmentManager(), VersionDialog.class) != null);
        assertTrue(texts(find(activity.getSupportFragmentManager(), VersionDialog.class).getView())
                .contains("请更新到新版本"));
    }

    @Test
    public void aCrashIsLoggedToStorageAndEndsTheProcess() throws Exception {
        // Marked mounted so external storage is there for the crash handler to write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Calls the installed default handler directly on the test thread rather than throwing, so
        // the test keeps running to check the file and the kill.
        Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(Thread.currentThread(), new IllegalStateException("测试崩溃"));
        File[] logs = new File(Environment.getExternalStorageDirectory(), "com.cyvorio.ocr/crashLog").listFiles();
        // Exactly one file in the package's crashLog folder, the one this crash wrote; it must
        // carry the exception line and the app's version code.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        assertTrue(log.contains("java.lang.IllegalStateException: 测试崩溃"));
        assertTrue(log.contains("versionCode=1"));
        // Robolectric's process shadow records the kill instead of ending the test process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
