/*
 * Robolectric tests of hold-to-talk voice input in composition search. Microphone feeds a
 * recording in real time, and AsrDesk on the stub server keeps each recognition session. Before
 * each test the stub server and the app start fresh, the app is walked from privacy consent to the
 * search screen, and a shrinking layout makes the record button show. touch presses or releases
 * that button. waitFor advances both wall time and the main looper: the audio flows in real time,
 * while UI callbacks only run when the looper is idled.
 */
package com.cyvorio.ocr.modules.composition;

import static com.cyvorio.ocr.StartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.StartTest;
import com.cyvorio.ocr.modules.MainFragment;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubdevice.Microphone;
import stubserver.AsrDesk;
import stubserver.StubServer;

/**
 * Voice input in material search, from the app's start: the microphone hears stubs/mic/voice.wav
 * (0.8 s of tone between silences), the recognition stand-in answers a sentence computed from it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceSearchTest {

    /**
     * Filled by openSearch before each test. record is the hold-to-talk button, and input is the
     * search box that recognition fills.
     */
    MainActivity activity;
    View search;
    TextView record;
    EditText input;

    @Before
    public void openSearch() throws Exception {
        // Stopping and starting again gives every test an empty server, so
        // AsrDesk.sessions().get(0) is always this test's first session.
        StubServer.stop();
        StubServer.start();
        Microphone.install();
        // Granted on the shadow application, which Robolectric consults for permission checks,
        // before the activity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> StartTest.find(activity.getSupportFragmentManager(), MainFragment.class) != null);
        StartTest.agreePrivacy(activity);
        // The shooting guide is left only when its skip control is present and shown. findViewById
        // can return null here.
        View skip = activity.findViewById(R.id.id_skip_video);
        if (skip != null && skip.isShown()) {
            StartTest.leaveShootingGuide(activity);
        }
        activity.findViewById(R.id.main_tab_second).performClick();
        idleUntil(() -> StartTest.find(activity.getSupportFragmentManager(), CompositionMainFragment.class) != null);
        StartTest.find(activity.getSupportFragmentManager(), CompositionMainFragment.class).inputLayout.performClick();
        idleUntil(() -> StartTest.top(activity) instanceof CompositionSearchFragment);
        search = StartTest.top(activity).getView();
        record = search.findViewById(R.id.tv_record);
        input = search.findViewById(R.id.et_input);
        // The keyboard opens: the screen gets shorter and the hold-to-talk button shows above it.
        View screen = search.findViewById(R.id.resizeLayout);
        // Two passes give the layout a real change of height, from 2000 down to 1200 px; this is
        // the shrink that the comment above treats as the keyboard opening.
        size(screen, 2000);
        size(screen, 1200);
        idleUntil(record::isShown);
    }

    /** Leaves the search screen, which lets the recogniser go. */
    @After
    public void leave() throws Exception {
        // Clears the recording override that a test may set, so the next test hears the default
        // recording again.
        System.clearProperty(Microphone.RECORDING_PROPERTY);
        StartTest.pressBack(activity);
        idleUntil(() -> !(StartTest.top(activity) instanceof CompositionSearchFragment));
    }

    @Test
    public void holdingTheMicFillsTheBoxWithWhatWasSaidAndSearchesIt() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        assertEquals("你说 我在听", record.getText().toString());
        // Held until the whole recording has gone up, then released.
        waitFor(() -> !AsrDesk.sessions().isEmpty() && AsrDesk.sessions().get(0).audioMillis() >= 1400);
        // Released only once 1400 ms of audio has gone up in the first session, so the whole
        // default recording has been sent before the end is signalled.
        touch(MotionEvent.ACTION_UP);
        assertEquals("请按住 说话", record.getText().toString());
        waitFor(() -> AsrDesk.sessions().get(0).closed);
        assertEquals("[语音0.8秒]", AsrDesk.sessions().get(0).sentences.toString());
        waitFor(() -> input.getText().toString().equals("语音0.8秒"));

        // Runs the search as the keyboard's search key would. Either the empty view or the result
        // list counts as finished, because only the search history is checked.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> search.findViewById(R.id.view_empty).isShown()
                || search.findViewById(R.id.rv_result).isShown());
        assertEquals("[语音0.8秒]", CompositionScreensTest.words(search.findViewById(R.id.history_container)).toString());
    }

    @Test
    public void aServerErrorCodeStopsListeningAndIsShown() throws Exception {
        // The server limit of 500 ms is shorter than the recording. The session therefore ends
        // with an error while the button is still held, and the label resets without a release.
        AsrDesk.maxAudioMillis(500);
        touch(MotionEvent.ACTION_DOWN);
        waitFor(() -> "请按住 说话".equals(record.getText().toString()));
        assertEquals("9412", AsrDesk.sessions().get(0).errorCode);
        assertEquals("超过最大处理语音长度", StartTest.texts(ShadowToast.getLatestToast().getView()));
        // The release is still dispatched, so the button gets a complete DOWN/UP pair even though
        // listening already stopped.
        touch(MotionEvent.ACTION_UP);
    }

    @Test
    public void aRefusedConnectionIsRetriedAndRecognitionGoesOn() throws Exception {
        // Only one refusal is queued. The session list counts only the accepted handshake, which
        // is why exactly one session is expected.
        AsrDesk.refuseNext(1);
        touch(MotionEvent.ACTION_DOWN);
        waitFor(() -> input.getText().toString().equals("语音0.8秒"));
        touch(MotionEvent.ACTION_UP);
        // The first handshake was refused, the second carried the audio (a WAV first chunk again).
        waitFor(() -> !AsrDesk.sessions().isEmpty() && !AsrDesk.sessions().get(0).sentences.isEmpty());
        assertEquals(1, AsrDesk.sessions().size());
        assertEquals("[语音0.8秒]", AsrDesk.sessions().get(0).sentences.toString());
    }

    @Test
    public void releasingEndsTheSessionAndTheNextHoldStartsAFreshOne() throws Exception {
        touch(MotionEvent.ACTION_DOWN);
        // 200 ms of audio falls within the leading silence, so the release comes before any tone
        // has been sent.
        waitFor(() -> !AsrDesk.sessions().isEmpty() && AsrDesk.sessions().get(0).audioMillis() >= 200);
        // Released within the leading silence: the end goes up, nothing was said.
        touch(MotionEvent.ACTION_UP);
        waitFor(() -> AsrDesk.sessions().get(0).closed);
        assertTrue(AsrDesk.sessions().get(0).endReceived);
        assertEquals("[]", AsrDesk.sessions().get(0).sentences.toString());
        assertEquals("", input.getText().toString());

        // A second recording with a 0.5 s tone. Its different answer shows the text came from a
        // new session, not from the first.
        System.setProperty(Microphone.RECORDING_PROPERTY, tone(500).getPath());
        touch(MotionEvent.ACTION_DOWN);
        waitFor(() -> input.getText().toString().equals("语音0.5秒"));
        touch(MotionEvent.ACTION_UP);
        assertEquals(2, AsrDesk.sessions().size());
    }

    /** A recording of 0.2 s silence, a 440 Hz tone of the given length and 0.3 s silence. */
    static File tone(int millis) throws IOException {
        // At 16 kHz there are 16 samples per millisecond. For a 500 ms tone, samples = 16 × (200 +
        // 500 + 300) = 16000, and the buffer is 44 + 32000 bytes.
        int samples = 16 * (200 + millis + 300);
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte RIFF/WAVE header, little-endian as WAV requires: PCM, mono, 16000
        // Hz, 32000 bytes per second (16000 × 2), block align 2, 16 bits. The RIFF size field is
        // 36 plus the data length.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * samples);
        for (int i = 0; i < samples; i++) {
            // Samples from index 3200 (0.2 s) up to 16 × (200 + millis) carry the 440 Hz tone at
            // amplitude 8000; all other samples are zero.
            boolean on = i >= 16 * 200 && i < 16 * (200 + millis);
            wav.putShort((short) (on ? 8000 * Math.sin(2 * Math.PI * 440 * i / 16000) : 0));
        }
        // The file is always written to this one path under target, replacing the previous one.
        File file = new File("target/mic-tone.wav");
        Files.write(file.toPath(), wav.array());
        return file;
    }

    void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // The point (10, 10) falls inside the button. The looper is idled afterwards so that the
        // button's handlers have run before the caller asserts.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void size(View view, int height) {
        // Measured at exactly 1080 wide by the given height, then laid out at the origin with that
        // same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** Like idleUntil, but the microphone speaks in real time: up to 15 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 50 ms of real time and advances the looper 50 ms, for at most 300
        // rounds, which is 15 s. The condition is checked once more afterwards, so a timeout fails
        // with "timed out".
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
