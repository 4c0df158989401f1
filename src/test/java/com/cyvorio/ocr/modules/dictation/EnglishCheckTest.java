/*
 * Drives the English dictation flow end to end on a simulated device. Each test draws a JPEG sheet
 * of black bars and publishes its path as the camera.picture property before the shot; the
 * property is cleared after every test. dictateAndShoot then dictates four words, presses the
 * shutter and returns the check screen. The tests follow that screen's state and dialogs to the
 * outcome. Setup is borrowed from DictationTest, so both classes start the app the same way.
 */
package com.cyvorio.ocr.modules.dictation;

import static com.cyvorio.ocr.StartTest.find;
import static com.cyvorio.ocr.StartTest.idle;
import static com.cyvorio.ocr.StartTest.idleUntil;
import static com.cyvorio.ocr.StartTest.texts;
import static com.cyvorio.ocr.StartTest.top;
import static com.cyvorio.ocr.modules.dictation.DictationTest.chooseEnglishLessons;
import static com.cyvorio.ocr.modules.dictation.DictationTest.openDictationTab;
import static com.cyvorio.ocr.modules.dictation.DictationTest.previewAndStart;
import static com.cyvorio.ocr.modules.dictation.DictationTest.waitFor;
import static com.cyvorio.ocr.modules.dictation.DictationTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.dialog.HomeWorkLevelDialog;
import com.cyvorio.ocr.modules.dictation.english.EnOcrFeedbackFragment;
import com.cyvorio.ocr.modules.dictation.english.EnOcrHomeworkCheckFragment;
import com.cyvorio.ocr.modules.dictation.english.EnOcrQuestionResultFragment;
import com.cyvorio.ocr.modules.dictation.english.EnResultPagerAdapter;
import com.cyvorio.ocr.modules.dictation.english.EnShootFragment;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.widget.photoView.NewCheckView;
import com.google.gson.JsonObject;
import com.solsabex.framework.service.player.PlayerService;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.DictationDesk;
import stubserver.StubServer;

/** The written English dictation sheet is shot, checked by the server and gone through word by word. */
@RunWith(RobolectricTestRunner.class)
public class EnglishCheckTest {

    @Before
    public void start() throws Exception {
        // Reuses DictationTest's setup rather than repeating it, so both classes start from the
        // same app and server preparation.
        new DictationTest().start();
        // The camera permission is granted up front, so a camera permission check on the shoot
        // screen finds it granted and no prompt needs answering.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void pointCameraBack() {
        // Clears the picture path so a later test does not pick up this test's temporary sheet.
        System.clearProperty("camera.picture");
    }

    /** Points the camera at a sheet of written lines, of the given widths in pixels (of 600). */
    static void pointCameraAtSheet(int... widths) throws Exception {
        // The sheet is 600 by 800 and white, with one black bar per width. Bar i starts at x 60, y
        // 60 + 80i and is 16 px high. Widths 400, 400, 200, 400 give bars at y 60, 140, 220 and
        // 300, with the third half as long. With no widths the sheet stays blank; a width above
        // 540 runs past the right edge and is cut off there.
        BufferedImage sheet = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        g.setColor(Color.BLACK);
        for (int i = 0; i < widths.length; i++) {
            g.fillRect(60, 60 + i * 80, widths[i], 16);
        }
        g.dispose();
        // A fresh temp file is made on each call, and its path is what the camera property is set
        // to.
        File file = File.createTempFile("sheet", ".jpg");
        ImageIO.write(sheet, "jpg", file);
        System.setProperty("camera.picture", file.getPath());
    }

    /** Dictates the four words of one lesson and shoots the sheet; the check screen is returned. */
    static EnOcrHomeworkCheckFragment dictateAndShoot(MainActivity activity) throws Exception {
        return dictateAndShoot(activity, false);
    }

    /** As above; with serverDown the server is gone when the shutter is pressed. */
    static EnOcrHomeworkCheckFragment dictateAndShoot(MainActivity activity, boolean serverDown) throws Exception {
        // Dictation starts only once the preview reports four selected words. The next-play button
        // is then clicked four times, idling 200 ms after each, to step through every word.
        chooseEnglishLessons(activity, "Part A Let's learn");
        previewAndStart(activity, "已选择4个单词");
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.id_next_play).performClick();
            idle(200);
        }
        // The photo prompt appears after the last word; waiting for it keeps the tv_start click
        // from landing on an earlier screen.
        idleUntil(() -> top(activity) instanceof DictationStartPhotoFragment);
        activity.findViewById(R.id.tv_start).performClick();
        idleUntil(() -> top(activity) instanceof EnShootFragment);
        View take = top(activity).getView().findViewById(R.id.iv_take);
        // The shutter is waited on until shown, so the click lands on a live camera screen.
        idleUntil(take::isShown);
        // The server is stopped here, after dictation but before the shot, so everything up to the
        // shot succeeds while the upload that follows fails.
        if (serverDown) {
            StubServer.stop();
        }
        take.performClick();
        // The check screen is searched for in the whole fragment manager rather than taken from
        // the top, since a dialog may already sit above it.
        idleUntil(() -> find(activity.getSupportFragmentManager(), EnOcrHomeworkCheckFragment.class) != null);
        return find(activity.getSupportFragmentManager(), EnOcrHomeworkCheckFragment.class);
    }

    /**
     * Depth-first walk that appends every clickable NewCheckView under root to found and returns
     * that same list. A caller passes an empty list and gets the marks in layout order; marks that
     * are not clickable are skipped.
     */
    static List<View> clickableMarks(View root, List<View> found) {
        if (root instanceof NewCheckView && root.isClickable()) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickableMarks(((ViewGroup) root).getChildAt(i), found);
            }
        }
        return found;
    }

    @Test
    public void aSheetWithOneShortWordGetsThreeStarsItsMarkOpensTheWordWhichPlaysAndTakesFeedback() throws Exception {
        // Bars of 400, 400, 200 and 400: the third line is short, so only its word is expected to
        // be marked wrong.
        pointCameraAtSheet(400, 400, 200, 400);
        MainActivity activity = openDictationTab();
        // The star dialog closes by itself after 5 s: what it shows is taken when it opens.
        List<String> stars = new ArrayList<>();
        // Registered with recursion on, so dialogs in child fragment managers are seen too. The
        // two star texts are joined into one string, expected to read 3/4.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof HomeWorkLevelDialog) {
                    stars.add(((TextView) v.findViewById(R.id.tv_star)).getText() + ""
                            + ((TextView) v.findViewById(R.id.tv_star_all)).getText());
                }
            }
        }, true);
        EnOcrHomeworkCheckFragment check = dictateAndShoot(activity);
        idleUntil(() -> check.state == 1);

        // Three of four words are right: the star dialog says so, then the note on the wrong mark.
        idleUntil(() -> !stars.isEmpty());
        assertEquals("3/4", stars.get(0));
        // The dialog may already have dismissed itself; its root is tapped only if it is still on
        // top.
        if (top(activity) instanceof HomeWorkLevelDialog) {
            top(activity).getView().findViewById(R.id.view_root).performClick();
        }
        idleUntil(() -> top(activity) instanceof NewCommonDialog);
        assertTrue(texts(top(activity).getView()).contains("不在本次听写的范围"));
        top(activity).getView().findViewById(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> top(activity) instanceof EnOcrHomeworkCheckFragment);

        List<View> marks = clickableMarks(check.getView(), new ArrayList<>());
        // Exactly one mark is clickable, matching the single wrong line.
        assertEquals(1, marks.size());
        marks.get(0).performClick();
        idleUntil(() -> top(activity) instanceof EnOcrQuestionResultFragment);
        View sheet = top(activity).getView();
        idle(500);
        // The wrong word's page (the third line's, the one tapped): the dictated word and the
        // shorter text read from the sheet.
        ViewPager pages = sheet.findViewById(R.id.id_view_pager);
        // Pages are zero-based, so index 2 is the third line's page, the one for the tapped mark.
        // The adapter's cached fragment for that index supplies its view.
        assertEquals(2, pages.getCurrentItem());
        View page = ((EnResultPagerAdapter) pages.getAdapter()).getCachedFragment(2).getView();
        String word = ((TextView) page.findViewById(R.id.id_english_word)).getText().toString();
        String read = ((TextView) page.findViewById(R.id.qtv_result)).getText().toString();
        // The read text must be a non-empty proper prefix of the dictated word, since the short
        // bar covers only part of it. The message carries both texts for a failing run.
        assertTrue(word + " / " + read, read.length() > 0 && read.length() < word.length() && word.startsWith(read));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.view_bottom).getVisibility());

        // Collects songs that reach STATUS_INITED, so playing the word should add exactly one
        // entry within 3 s.
        List<String> plays = DictationTest.songsReaching(activity, PlayerService.STATUS_INITED);
        page.findViewById(R.id.id_play_word).performClick();
        waitFor(3000, () -> plays.size() == 1);
        // The word's place in the lesson is its list index plus one. For example, eraser gives 3
        // and expects a file ending english-1-1-3.wav. A word not in the list gives 0 and the
        // assertion fails.
        int place = java.util.Arrays.asList("ruler", "pencil", "eraser", "crayon").indexOf(word) + 1;
        assertTrue(plays.get(0), plays.get(0).endsWith("/static/dictation/english-1-1-" + place + ".wav"));

        // Feedback on the recognition: pick a problem, send, and the word shows it was sent.
        TextView feedback = sheet.findViewById(R.id.tv_feedback);
        feedback.performClick();
        idleUntil(() -> top(activity) instanceof EnOcrFeedbackFragment);
        RecyclerView problems = activity.findViewById(R.id.id_feedback_problem);
        idleUntil(() -> problems.getChildCount() == 4);
        ((View) withText(problems, "框选的位置不对").getParent()).performClick();
        idle(100);
        withText(top(activity).getView().getRootView(), "提交").performClick();
        // The feedback label changing to the sent text shows the submit round trip finished; only
        // then is the server's record read.
        idleUntil(() -> "已反馈".equals(feedback.getText().toString()));
        List<JsonObject> sent = DictationDesk.feedback();
        assertEquals(1, sent.size());
        // The chosen problem is expected to arrive as index 3. taskId and imgId must be all
        // digits, and point must be JSON array text.
        assertEquals("3", sent.get(0).get("feedbackIndex").getAsString());
        assertTrue(sent.get(0).toString(), sent.get(0).get("taskId").getAsString().matches("\\d+")
                && sent.get(0).get("imgId").getAsString().matches("\\d+"));
        assertTrue(sent.get(0).get("point").getAsString().startsWith("["));
    }

    @Test
    public void aBlankSheetEndsInTheNoQuestionDialogWhoseRetakeGoesBackToTheCamera() throws Exception {
        // With no widths, the sheet is all white with nothing written on it.
        pointCameraAtSheet();
        MainActivity activity = openDictationTab();
        EnOcrHomeworkCheckFragment check = dictateAndShoot(activity);
        // The test waits for state 3, then the dialog and its retake button. Retaking must remove
        // the check screen, not just cover it.
        idleUntil(() -> check.state == 3);
        idleUntil(() -> top(activity) instanceof NewCommonDialog);
        assertTrue(texts(top(activity).getView()).contains("未检测到可识别的题目"));
        withText(top(activity).getView(), "重拍").performClick();
        idleUntil(() -> top(activity) instanceof EnShootFragment
                && find(activity.getSupportFragmentManager(), EnOcrHomeworkCheckFragment.class) == null);
    }

    @Test
    public void aSheetThatCannotBeUploadedSaysSoAndGoesBackToTheCamera() throws Exception {
        pointCameraAtSheet(400, 400);
        MainActivity activity = openDictationTab();
        // The server is stopped just before the shot, so the upload fails and state 5 follows.
        EnOcrHomeworkCheckFragment check = dictateAndShoot(activity, true);
        idleUntil(() -> check.state == 5);
        idleUntil(() -> top(activity) instanceof NewCommonDialog);
        assertTrue(texts(top(activity).getView()).contains("作业上传失败，请重新上传吧"));
        // Acknowledging the dialog drops the check screen and returns to the camera.
        withText(top(activity).getView(), "我知道了").performClick();
        idleUntil(() -> top(activity) instanceof EnShootFragment
                && find(activity.getSupportFragmentManager(), EnOcrHomeworkCheckFragment.class) == null);
    }
}
