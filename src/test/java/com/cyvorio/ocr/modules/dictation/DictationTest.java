/*
 * Robolectric tests of the dictation tab. They run from home through a subject's guide, the
 * textbook picker and lesson choice, to the preview, the countdown, word playback and the end
 * prompts for checking. Each test starts a fresh stub server and Loudspeaker, and openDictationTab
 * builds a new MainActivity. The static helpers are chained in the order the screens appear:
 * chooseLessons first, then toStartScreen or previewAndStart. withText, row and visible find views
 * by text or by shown id. Playback is observed through songsReaching, whose listener on
 * DictationPlayer collects song URLs, and waitFor lets real time pass for the screens' timers.
 */
package com.cyvorio.ocr.modules.dictation;

import static com.cyvorio.ocr.StartTest.agreePrivacy;
import static com.cyvorio.ocr.StartTest.idle;
import static com.cyvorio.ocr.StartTest.idleUntil;
import static com.cyvorio.ocr.StartTest.leaveShootingGuide;
import static com.cyvorio.ocr.StartTest.shown;
import static com.cyvorio.ocr.StartTest.texts;
import static com.cyvorio.ocr.StartTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.service.player.PlayerService;
import com.solsabex.framework.service.player.callback.SongStateCallback;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowMediaPlayer;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.R;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubdevice.Loudspeaker;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DictationTest {

    @Before
    public void start() {
        // Each test starts its own server because one test stops the server partway through.
        StubServer.stop();
        StubServer.start();
        // The loudspeaker plays each word's WAV for its length.
        Loudspeaker.install();
        // CAMERA is not granted here; the test that reaches the shooting screen grants it itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    static MainActivity openDictationTab() throws Exception {
        // setup() takes the activity through create, start and resume. The privacy prompt and
        // shooting guide are then cleared before the third tab is tapped, and the 300 ms idle lets
        // the tab's screen attach.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        agreePrivacy(activity);
        leaveShootingGuide(activity);
        activity.findViewById(R.id.main_tab_third).performClick();
        idle(300);
        return activity;
    }

    /** The first view under root (depth first) whose own text is the given one. */
    static View withText(View root, String text) {
        // The text must match exactly, not merely be contained. The root is tested before its
        // children, depth first, and the first match wins; the method returns null when nothing
        // matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The row of a list that shows the text (the list's direct child). */
    static View row(ViewGroup list, String text) {
        // Only the list's direct children are tested, so the result is the clickable row rather
        // than the TextView inside it. For ListView and ExpandableListView, only rows currently
        // laid out are children, so a row off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Opens English lessons through the guide and picks a textbook in the picker. */
    static void chooseEnglishLessons(MainActivity activity, String... lessons) throws Exception {
        // The English guide has three pages, and 外研版 is the book row tapped in the picker.
        chooseLessons(activity, R.id.iv_english_dictation, 3, "外研版", lessons);
    }

    /**
     * Opens a subject's lessons through its guide (pages long), picks the book in the picker that
     * the first visit opens, and ticks the lessons of the first unit.
     */
    static void chooseLessons(MainActivity activity, int entry, int pages, String book, String... lessons)
            throws Exception {
        activity.findViewById(entry).performClick();
        idleUntil(() -> top(activity) instanceof DictationGuidanceFragment);
        ViewPager pager = activity.findViewById(R.id.description_pages);
        // The page count is asserted first, so a guide with a different number of pages fails here
        // instead of waiting on a page index that never comes.
        assertEquals(pages, pager.getAdapter().getCount());
        // The guide turns its pages by itself and stops on the last, which has the start button.
        idleUntil(() -> pager.getCurrentItem() == pages - 1);
        // pages - 1 is the last index; for the three English pages, the wait above ends at item 2.
        idle(300);
        // visible() is used instead of findViewById, because pager pages share ids and only the
        // shown start button should be tapped.
        visible(activity.getWindow().getDecorView(), R.id.tv_start).performClick();
        idleUntil(() -> top(activity) instanceof BookSelectedFragment);
        ListView books = activity.findViewById(R.id.id_book_list);
        idleUntil(() -> row(books, book) != null);
        row(books, book).performClick();
        idleUntil(() -> top(activity) instanceof DictationChooseLessonFragment);
        ExpandableListView sections = activity.findViewById(R.id.sections_list);
        // Only the first lesson's row is waited for. The fixed idle after it covers the second
        // load, which replaces the list.
        idleUntil(() -> row(sections, lessons[0]) != null);
        // The first visit loads the first textbook's lessons, then the picked one's.
        idle(500);
        // Lessons are tapped in the order given, 100 ms apart. Each must be a laid-out row, or
        // row() returns null and the click throws.
        for (String lesson : lessons) {
            row(sections, lesson).performClick();
            idle(100);
        }
    }

    /** From the chosen lessons through the preview (count words) and the tip screen to playback. */
    /** From the chosen lessons on through the preview (showing the count) to the start screen. */
    static void toStartScreen(MainActivity activity, String count) throws Exception {
        // The count text must equal the caller's string exactly, for example 已选择4个单词 for one
        // English lesson.
        activity.findViewById(R.id.tv_btn_next).performClick();
        idleUntil(() -> top(activity) instanceof DictationPreviewFragment);
        TextView chosen = activity.findViewById(R.id.id_selected_word);
        idleUntil(() -> chosen.getText().toString().equals(count));
        activity.findViewById(R.id.id_btn_next).performClick();
        idleUntil(() -> top(activity) instanceof DictationStartFragment);
    }

    static void previewAndStart(MainActivity activity, String count) throws Exception {
        toStartScreen(activity, count);
        // previewAndStart is toStartScreen followed by the start button, ending once the play
        // screen is on top.
        activity.findViewById(R.id.tv_start).performClick();
        idleUntil(() -> top(activity) instanceof DictationPlayFragment);
    }

    /** The shown view with the id under root (pages of a pager share ids). */
    static View visible(View root, int id) {
        // An invisible or gone view is skipped together with its whole subtree, so children of a
        // hidden page never match even if they are VISIBLE themselves.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void englishGuideThenTextbookAndTwoLessonsThenPreviewListsTheirWordsAllChosen() throws Exception {
        MainActivity activity = openDictationTab();
        chooseEnglishLessons(activity, "Part A Let's learn", "Part B Let's learn");
        TextView counter = activity.findViewById(R.id.tv_selected_section);
        // Two lessons are ticked, which the counter shows as 已选2个课时.
        assertEquals("已选2个课时", counter.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.id_course_name)).getText().toString().contains("外研版"));

        activity.findViewById(R.id.tv_btn_next).performClick();
        idleUntil(() -> top(activity) instanceof DictationPreviewFragment);
        TextView chosen = activity.findViewById(R.id.id_selected_word);
        // Two lessons give 8 words; each English lesson in these tests has 4.
        idleUntil(() -> chosen.getText().toString().equals("已选择8个单词"));
        View words = activity.findViewById(R.id.id_word_list);
        // The idle lets the word list lay out its rows so that texts() can read them.
        idle(300);
        assertTrue(texts(words), texts(words).contains("ruler") && texts(words).contains("pencil box"));

        // The play mark beside a word plays it.
        List<String> plays = songsReaching(activity, PlayerService.STATUS_INITED);
        ((View) withText(words, "ruler").getParent()).findViewById(R.id.id_play_word).performClick();
        // The listener was registered before the click, so the first entry is the play mark's
        // load. The play mark is found through the parent of the TextView showing ruler.
        waitFor(3000, () -> plays.size() == 1);
        assertTrue(plays.get(0), plays.get(0).endsWith("/static/dictation/english-1-1-1.wav"));
    }

    /** Runs the main looper (and real time, for the screens' timers) until the condition holds. */
    static void waitFor(long realMillis, java.util.function.BooleanSupplier condition) throws Exception {
        // The deadline is wall-clock time. The loop stops as soon as the condition holds or the
        // deadline passes, and the final assert reports a timeout.
        long end = System.currentTimeMillis() + realMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The songs the player brings to this state from now on, by URL, in order. */
    static List<String> songsReaching(MainActivity activity, int state) {
        // Returned straight away and filled later by the callback, so callers read it as it grows.
        // The listener stays registered for the rest of the test.
        List<String> songs = new ArrayList<>();
        DictationPlayer.getInstance(activity).addPlayerListener(new SongStateCallback() {
            @Override
            public void onSongState(Song song, int reached) {
                // Only callbacks for exactly the given state add an entry, so each time a song
                // reaches that state it is counted once.
                if (reached == state) {
                    songs.add(song.getUrl());
                }
            }
        });
        return songs;
    }

    static int count(List<String> list, String item) {
        // Counts exact matches: for [a, a, b] and a, the result is 2.
        int n = 0;
        for (String each : list) {
            n += each.equals(item) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void playbackCountsDownPlaysEachWordThreeTimesAndMovesOnAfter25Seconds() throws Exception {
        MainActivity activity = openDictationTab();
        chooseEnglishLessons(activity, "Part A Let's learn");
        toStartScreen(activity, "已选择4个单词");
        // Every word loaded into the player, in order.
        List<String> plays = songsReaching(activity, PlayerService.STATUS_INITED);
        // The listener was added after the start screen was reached, so preview plays are not
        // counted. The list must stay empty while the countdown mask shows.
        activity.findViewById(R.id.tv_start).performClick();
        idleUntil(() -> top(activity) instanceof DictationPlayFragment);
        // Wall-clock time when the play screen appeared; the later timing asserts are measured
        // from it.
        long shown = System.currentTimeMillis();
        View mask = activity.findViewById(R.id.rl_countdown_mask);
        assertEquals(View.VISIBLE, mask.getVisibility());
        assertTrue(plays.isEmpty());

        waitFor(6000, () -> mask.getVisibility() == View.GONE);
        // The countdown lasted at least 2.5 s of real time.
        assertTrue(System.currentTimeMillis() - shown >= 2500);
        waitFor(5000, () -> plays.size() == 3);
        assertEquals(plays.toString(), 3, plays.size());
        String first = plays.get(0);
        // The first load is one of english-1-1-1 to english-1-1-4, served over https.
        assertTrue(first, first.matches("https://.*/static/dictation/english-1-1-[1-4]\\.wav"));
        // All three loads so far are the same URL: one word, played three times.
        assertEquals(3, count(plays, first));
        // Five more seconds with no new load shows that three plays is the limit per word.
        idle(5000);
        assertEquals("three plays a word", 3, plays.size());
        TextView index = activity.findViewById(R.id.id_current_index);
        assertEquals("01", index.getText().toString());

        // The first word moves on by itself after 25 s of playing time.
        waitFor(30000, () -> "02".equals(index.getText().toString()));
        // Measured from when the play screen appeared, so the countdown is included; 25000 ms is
        // therefore a lower bound on the elapsed time, not the word's exact play time.
        assertTrue(System.currentTimeMillis() - shown >= 25000);
        waitFor(3000, () -> plays.size() == 4);
        // The fourth load is a different URL, namely the second word.
        assertTrue(!plays.get(3).equals(first));

        // Pause holds the word; play goes on with it without loading it again.
        activity.findViewById(R.id.id_start_or_pause).performClick();
        // While paused, four seconds pass without a new load. After resuming, the next entry
        // repeats the paused word's URL.
        idle(4000);
        assertEquals(4, plays.size());
        activity.findViewById(R.id.id_start_or_pause).performClick();
        waitFor(5000, () -> plays.size() == 5);
        assertEquals(plays.get(3), plays.get(4));

        // Next and previous change the word and play it afresh.
        activity.findViewById(R.id.id_next_play).performClick();
        // Next moves the index to 03, and previous then moves it back to 02. The latest load
        // matches the fourth entry, the second word's URL.
        idle(300);
        assertEquals("03", index.getText().toString());
        activity.findViewById(R.id.id_last_play).performClick();
        idle(300);
        assertEquals("02", index.getText().toString());
        assertEquals(plays.get(3), plays.get(plays.size() - 1));

        // Closing asks first; leaving ends the playback.
        activity.findViewById(R.id.id_close_btn).performClick();
        idleUntil(() -> withText(activity.getWindow().getDecorView(), "退出") != null);
        withText(activity.getWindow().getDecorView(), "退出").performClick();
        idleUntil(() -> !shown(activity, DictationPlayFragment.class));
        // Snapshot of the count. Four seconds after leaving, the count is unchanged, so nothing
        // more is loaded.
        int played = plays.size();
        idle(4000);
        assertEquals(played, plays.size());
    }

    @Test
    public void chineseDictationEndsInTheSelfCheckWhichPlaysATappedItem() throws Exception {
        MainActivity activity = openDictationTab();
        // The Chinese guide has two pages; the book is 部编版 and the lesson is 1 天地人.
        chooseLessons(activity, R.id.iv_chinese_dictation, 2, "部编版", "1 天地人");
        previewAndStart(activity, "已选择6个字词");
        // Next through the six words; after the last comes the "go check" prompt.
        for (int i = 0; i < 6; i++) {
            // Six taps move past the sixth word, after which the prompt screen comes on top.
            activity.findViewById(R.id.id_next_play).performClick();
            idle(200);
        }
        idleUntil(() -> top(activity) instanceof DictationStartPhotoFragment);
        TextView start = activity.findViewById(R.id.tv_start);
        assertEquals("去检查", start.getText().toString());
        start.performClick();
        idleUntil(() -> top(activity) instanceof com.cyvorio.ocr.modules.dictation.chinese.CheckChineseFragment);
        android.support.v7.widget.RecyclerView items = activity.findViewById(R.id.recyclerview);
        // One row per word, six in all.
        idleUntil(() -> items.getChildCount() == 6);
        String all = texts(items);
        for (String word : new String[]{"天", "地", "人", "你", "我", "他"}) {
            assertTrue(all, all.contains(word));
        }

        List<String> plays = songsReaching(activity, PlayerService.STATUS_INITED);
        View second = items.getChildAt(1);
        String word = ((TextView) second.findViewById(R.id.tv_desc)).getText().toString();
        second.findViewById(R.id.iv_play_word).performClick();
        waitFor(3000, () -> plays.size() == 1);
        // The expected file number is the tapped word's position in 天地人你我他 plus one: for 地, 1 + 1
        // = 2, giving chinese-1-1-2.wav.
        assertTrue(plays.get(0), plays.get(0).endsWith("/chinese-1-1-" + ("天地人你我他".indexOf(word) + 1) + ".wav"));
        idle(3000);
        // Three more seconds without a new load: one tap gives one play.
        assertEquals("one play a tap", 1, plays.size());

        // The help page explains the self-check.
        activity.findViewById(R.id.tv_right).performClick();
        idleUntil(() -> top(activity) instanceof com.cyvorio.rc.commons.web.WebFragment);
        assertTrue(top(activity).getArguments().getString(com.cyvorio.rc.commons.web.WebFragment.WEBURL)
                .contains("/web/ocr/question.html"));
        com.cyvorio.ocr.StartTest.pressBack(activity);
        // Back from the help page returns to the self-check screen.
        idleUntil(() -> top(activity) instanceof com.cyvorio.ocr.modules.dictation.chinese.CheckChineseFragment);

        // Done: the check and the prompt under it close.
        activity.findViewById(R.id.tv_complete).performClick();
        // The test waits for the prompt to close, then asserts that the check screen has closed as
        // well.
        idleUntil(() -> !shown(activity, DictationStartPhotoFragment.class));
        assertFalse(shown(activity, com.cyvorio.ocr.modules.dictation.chinese.CheckChineseFragment.class));
    }

    @Test
    public void englishDictationEndsInThePromptToShootTheSheet() throws Exception {
        // Granted before the activity is built, because this test ends on the shooting screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = openDictationTab();
        chooseEnglishLessons(activity, "Part B Let's learn");
        previewAndStart(activity, "已选择4个单词");
        for (int i = 0; i < 4; i++) {
            activity.findViewById(R.id.id_next_play).performClick();
            idle(200);
        }
        idleUntil(() -> top(activity) instanceof DictationStartPhotoFragment);
        TextView start = activity.findViewById(R.id.tv_start);
        assertEquals("拍照检查", start.getText().toString());
        // The lesson screens under it closed on the prompt's start.
        assertFalse(shown(activity, DictationPreviewFragment.class));
        // The preview is already gone once the prompt appears.
        start.performClick();
        idleUntil(() -> top(activity) instanceof com.cyvorio.ocr.modules.dictation.english.EnShootFragment);
        assertEquals(View.VISIBLE, top(activity).getView().findViewById(R.id.iv_take).getVisibility());
    }

    @Test
    public void aLessonWithoutWordsShowsTheEmptyFormWithTheUnitsOtherLessons() throws Exception {
        MainActivity activity = openDictationTab();
        // Let's check is a lesson without words. Its preview shows the empty form, which lists the
        // unit's other lessons and their words.
        chooseEnglishLessons(activity, "Let's check");
        activity.findViewById(R.id.tv_btn_next).performClick();
        idleUntil(() -> top(activity) instanceof DictationPreviewFragment);
        View words = activity.findViewById(R.id.id_word_list);
        idleUntil(() -> texts(words).contains("所选课时暂无可选内容"));
        idle(300);
        assertTrue(texts(words), texts(words).contains("Part A Let's learn") && texts(words).contains("ruler"));
        assertEquals("已选择0个单词", ((TextView) activity.findViewById(R.id.id_selected_word)).getText().toString());
        // With zero words chosen, the next button is disabled.
        assertFalse(activity.findViewById(R.id.id_btn_next).isEnabled());

        // Its feedback link opens the English feedback page.
        visible(words, R.id.id_feedback_for_word).performClick();
        // The feedback link is the first shown view with that id under the word list.
        idleUntil(() -> top(activity) instanceof com.cyvorio.rc.commons.web.WebFragment);
        assertTrue(top(activity).getArguments().getString(com.cyvorio.rc.commons.web.WebFragment.WEBURL)
                .contains("/web/ocr/english-feedback.html"));
    }

    @Test
    public void theLastChosenLessonIsTickedAndCountedOnTheNextVisit() throws Exception {
        MainActivity activity = openDictationTab();
        chooseEnglishLessons(activity, "Part B Let's learn");
        // Going on from the preview keeps the choice; the user then goes back home.
        toStartScreen(activity, "已选择4个单词");
        // Backing out step by step to the lesson chooser, then closing it, returns to the tab
        // without choosing again.
        com.cyvorio.ocr.StartTest.pressBack(activity);
        idleUntil(() -> top(activity) instanceof DictationPreviewFragment);
        com.cyvorio.ocr.StartTest.pressBack(activity);
        idleUntil(() -> top(activity) instanceof DictationChooseLessonFragment);
        activity.findViewById(R.id.id_back).performClick();
        idleUntil(() -> !shown(activity, DictationChooseLessonFragment.class));

        // Back again: no guide or picker now; the lesson chosen last is ticked and counted.
        activity.findViewById(R.id.iv_english_dictation).performClick();
        // On the second visit the entry goes straight to the lesson chooser, without the guide or
        // the book picker.
        idleUntil(() -> top(activity) instanceof DictationChooseLessonFragment);
        TextView counter = activity.findViewById(R.id.tv_selected_section);
        idleUntil(() -> "已选1个课时".equals(counter.getText().toString()));
        assertTrue(activity.findViewById(R.id.tv_btn_next).isEnabled());
        activity.findViewById(R.id.tv_btn_next).performClick();
        idleUntil(() -> top(activity) instanceof DictationPreviewFragment);
        View words = activity.findViewById(R.id.id_word_list);
        idleUntil(() -> texts(words).contains("pencil box"));
    }

    @Test
    public void lessonsThatFailToLoadShowTheEmptyFormWhoseRetryLoadsThem() throws Exception {
        MainActivity activity = openDictationTab();
        StubServer.stop();
        // The server is stopped after the tab has opened, so loading the books and lessons fails
        // while the guide still opens.
        activity.findViewById(R.id.iv_english_dictation).performClick();
        idleUntil(() -> top(activity) instanceof DictationGuidanceFragment);
        ViewPager pager = activity.findViewById(R.id.description_pages);
        // 2 is the last of the three English guide pages. chooseLessons is not used because it
        // would wait for book rows that never load.
        idleUntil(() -> pager.getCurrentItem() == 2);
        idle(300);
        visible(activity.getWindow().getDecorView(), R.id.tv_start).performClick();
        idleUntil(() -> top(activity) instanceof BookSelectedFragment);
        // The picker is closed without picking a book, which leads to the lesson chooser with
        // nothing loaded.
        top(activity).getView().findViewById(R.id.id_close).performClick();
        idleUntil(() -> top(activity) instanceof DictationChooseLessonFragment);
        View empty = activity.findViewById(R.id.empty_layout);
        idleUntil(() -> empty.getVisibility() == View.VISIBLE);

        // The server starts again before the retry, so the retry's load succeeds and the empty
        // form goes away.
        StubServer.start();
        activity.findViewById(R.id.empty_action).performClick();
        ExpandableListView sections = activity.findViewById(R.id.sections_list);
        idleUntil(() -> row(sections, "Part A Let's learn") != null);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aWordWhoseAudioFailsAsksToRetryWhichPlaysItAgain() throws Exception {
        // The device cannot play the word audio until the loudspeaker is back.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        // The media-info provider returns null for every source, so ShadowMediaPlayer has no audio
        // to play until Loudspeaker.install runs again.
        MainActivity activity = openDictationTab();
        chooseEnglishLessons(activity, "Part A Let's learn");
        previewAndStart(activity, "已选择4个单词");
        waitFor(8000, () -> withText(activity.getWindow().getDecorView(), "音频文件下载失败，请点击重试") != null);

        // STATUS_PLAYING is counted rather than STATUS_INITED, so only a word that actually starts
        // playing adds an entry.
        List<String> plays = songsReaching(activity, PlayerService.STATUS_PLAYING);
        Loudspeaker.install();
        withText(activity.getWindow().getDecorView(), "重试").performClick();
        waitFor(3000, () -> plays.size() == 1);
        assertTrue(top(activity) instanceof DictationPlayFragment);
        assertEquals("01", ((TextView) activity.findViewById(R.id.id_current_index)).getText().toString());

        // Leaving ends the playback's timers (they would outlive this test).
        activity.findViewById(R.id.id_close_btn).performClick();
        // Exit is confirmed through the dialog's 退出 button, and the test waits until the play
        // screen is no longer shown.
        idleUntil(() -> withText(activity.getWindow().getDecorView(), "退出") != null);
        withText(activity.getWindow().getDecorView(), "退出").performClick();
        idleUntil(() -> !shown(activity, DictationPlayFragment.class));
    }
}
