/*
 * Robolectric tests that drive the composition screens from the home screen through AccountSteps,
 * checking the stub server's CompositionBookDesk records, screen texts and local drafts. Helpers
 * open the book or the camera from the composition tab's header row, lay views out at a fixed
 * 1080-pixel width so RecyclerView rows exist, read row texts, and tap by drawing a view and
 * dispatching down and up touch events at computed coordinates. Photos come from pickAndCrop,
 * which answers the gallery pick and crop intents with a generated page image. Waiting is done
 * with idleUntil; one test stops the stub server to make a save fail, another sets OcrConfig's
 * network type to 0 and restores it in finally.
 */
package com.cyvorio.ocr.modules.composition;

import static com.cyvorio.ocr.StartTest.idle;
import static com.cyvorio.ocr.StartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.StartTest;
import com.cyvorio.ocr.modules.login.AccountSteps;
import com.cyvorio.rc.ocr.composition.OcrCompositionEditFragment;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.CompositionBookDesk;
import stubserver.StubServer;

/** The composition book, editor, teacher, camera and wrong-word screens from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CompositionBookTest {

    /**
     * The app at its home screen, set up anew before each test; the instance helpers use its
     * activity, fragment lookups, sign-in and top-fragment checks.
     */
    AccountSteps app;

    @Before
    public void start() throws Exception {
        app = AccountSteps.atHome();
    }

    static void layout(View view) {
        // Lays out at the full 1920-pixel height.
        layout(view, 1920);
    }

    /** Taps a view of the composition tab's header (the home list's first row). */
    void tapOnCompositionTab(int id) throws InterruptedException {
        app.activity.findViewById(R.id.main_tab_second).performClick();
        CompositionMainFragment home = app.fragment(CompositionMainFragment.class);
        RecyclerView list = home.getView().findViewById(R.id.rv_result);
        // The list is laid out again on each poll because nothing else measures it in a test, and
        // a RecyclerView only creates its row views during layout.
        idleUntil(() -> {
            layout(list);
            return list.findViewById(id) != null;
        });
        list.findViewById(id).performClick();
    }

    CompositionBookFragment openBook() throws InterruptedException {
        tapOnCompositionTab(R.id.layout_to_book);
        // The book is shown after the tap, not at once, so the fragment is looked up only once it
        // exists.
        idleUntil(() -> app.fragment(CompositionBookFragment.class) != null);
        return app.fragment(CompositionBookFragment.class);
    }

    /** The titles of the book's rows. */
    static String rows(CompositionBookFragment book) {
        RecyclerView list = book.getView().findViewById(R.id.recyclerview);
        // Laid out first so the children read below are the rows currently bound.
        layout(list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            // Only rows with a title view count, so other rows are skipped; titles are
            // comma-joined, e.g. rows 春游 and 秋游 give "春游,秋游", and no titled rows give "".
            if (title != null) {
                titles.append(titles.length() > 0 ? "," : "").append(title.getText());
            }
        }
        return titles.toString();
    }

    OcrCompositionEditFragment newComposition(CompositionBookFragment book) throws InterruptedException {
        book.getView().findViewById(R.id.iv_add).performClick();
        // A 400 ms idle lets the add menu come up before its typed-input option is tapped.
        idle(400);
        book.getView().findViewById(R.id.iv_add_from_input).performClick();
        idleUntil(() -> app.top() instanceof OcrCompositionEditFragment);
        return (OcrCompositionEditFragment) app.top();
    }

    static void write(View editor, String title, String content) {
        ((EditText) editor.findViewById(R.id.et_title)).setText(title);
        ((EditText) editor.findViewById(R.id.et_content)).setText(content);
    }

    @Test
    public void aGuestsDraftStaysOnTheDeviceAndIsSyncedToTheBookAfterLogin() throws Exception {
        CompositionBookFragment book = openBook();
        // A guest's book starts empty.
        assertTrue(book.getView().findViewById(R.id.view_empty).isShown());
        View editor = newComposition(book).getView();
        write(editor, "春游", "今天我们去春游。");
        // 今天我们去春游。 is seven characters plus the full stop, so the editor's count, which includes
        // punctuation, reads 共8.
        assertEquals("共8", ((TextView) editor.findViewById(R.id.tv_word_count)).getText().toString());
        editor.findViewById(R.id.iv_back).performClick();
        // Leaving the editor returns to this same book instance, which now lists the draft.
        idleUntil(() -> app.top() == book && rows(book).equals("春游"));

        // The guest leaves the book for home before signing in, so the book is opened afresh as
        // the signed-in user.
        app.top().getView().findViewById(R.id.iv_back).performClick();
        idleUntil(() -> !(app.top() instanceof CompositionBookFragment));
        app.signIn("13800000001");
        // The stub server's account for the new token, used to read that user's compositions on
        // the desk.
        String user = StubServer.account(AccountSteps.accounts().getUser().token);
        idleUntil(() -> app.top() instanceof com.cyvorio.ocr.modules.MainFragment);
        CompositionBookFragment mine = openBook();
        idleUntil(() -> app.top() instanceof NewCommonDialog);
        // The dialog lies over the book rather than replacing it.
        assertEquals(mine, app.fragment(CompositionBookFragment.class));
        // Confirming uploads the guest's draft to this user's book on the server, with its
        // content, and lists it in the book.
        app.view(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> CompositionBookDesk.titles(user).equals(Arrays.asList("春游")));
        idleUntil(() -> rows(mine).equals("春游"));
        assertEquals("今天我们去春游。", CompositionBookDesk.content(user, "春游"));

        // Edit mode: check the row, delete it on the server.
        mine.getView().findViewById(R.id.tv_edit).performClick();
        RecyclerView list = mine.getView().findViewById(R.id.recyclerview);
        layout(list);
        // findViewById on the list returns the check box of the first row, the only row here.
        list.findViewById(R.id.iv_check).performClick();
        mine.getView().findViewById(R.id.tv_delete).performClick();
        idleUntil(() -> app.top() instanceof NewCommonDialog);
        app.view(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> CompositionBookDesk.titles(user).isEmpty());
        idleUntil(() -> mine.getView().findViewById(R.id.view_empty).isShown());

        // A save the server does not take is kept as a local draft of this user.
        View editor2 = newComposition(mine).getView();
        write(editor2, "秋游", "今天我们去秋游。");
        // With the server stopped, the save on leaving the editor cannot reach it.
        StubServer.stop();
        editor2.findViewById(R.id.iv_back).performClick();
        idleUntil(() -> app.top() == mine);
        String me = AccountSteps.accounts().getUser().userId;
        // The local database is queried by the signed-in user's id, so the one draft found is
        // stored under this user rather than as a guest's.
        java.util.List<com.cyvorio.rc.commons.database.model.Composition> drafts = com.solsabex.framework.database
                .DatabaseManager.getInstance().getDao(com.cyvorio.rc.commons.database.table.HomeCompositionDao.class)
                .queryByUserId(me);
        assertEquals(1, drafts.size());
        assertEquals("秋游", drafts.get(0).title);
    }

    static void layout(View view, int height) {
        // Exactly 1080 wide and the given height; 1920 stands for the full screen and a smaller
        // height for the screen with the keyboard up.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** The texts of a list's rows, each the text of the view with this id. */
    static java.util.List<String> texts(RecyclerView list, int id) {
        layout(list);
        java.util.List<String> texts = new java.util.ArrayList<>();
        // Rows without a view of that id are skipped, so the list can be shorter than the child
        // count.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    static View row(RecyclerView list, int id, String text) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(id);
            // Returns the first laid-out row whose view with that id shows exactly the text, or
            // null when none does.
            if (view != null && view.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theEditorSavesAfterThirtySecondsRecommendsSentencesForAKeywordAndDeletesWhenEmptied() throws Exception {
        app.signIn("13800000002");
        String user = StubServer.account(AccountSteps.accounts().getUser().token);
        idleUntil(() -> app.top() instanceof com.cyvorio.ocr.modules.MainFragment);
        OcrCompositionEditFragment edit = newComposition(openBook());
        View editor = edit.getView();
        write(editor, "春天", "春天来了，公园里生机勃勃。小鸟在唱歌。");
        // 春天来了，公园里生机勃勃。小鸟在唱歌。 is 16 characters and three punctuation marks; the editor counts all
        // of them, giving 共19.
        assertEquals("共19", ((TextView) editor.findViewById(R.id.tv_word_count)).getText().toString());
        // Twenty-nine seconds on the looper clock leave the desk empty, showing the save does not
        // come earlier; the wait after it sees the save arrive.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(29));
        assertTrue(CompositionBookDesk.titles(user).isEmpty());
        idleUntil(() -> CompositionBookDesk.titles(user).equals(Arrays.asList("春天")));
        // After the save the title bar shows the last save time instead of the title.
        idleUntil(() -> ((TextView) editor.findViewById(R.id.tv_title)).getText().toString().startsWith("上次保存时间："));

        // Sharing opens the share screen; going back returns to this same editor instance.
        editor.findViewById(R.id.iv_share).performClick();
        idleUntil(() -> app.top() instanceof com.cyvorio.rc.ocr.composition.CompositionShareFragment);
        StartTest.pressBack(app.activity);
        idleUntil(() -> app.top() == edit);

        // The keyboard opens over the first sentence: its words come up, a word's sentences follow.
        EditText content = editor.findViewById(R.id.et_content);
        // Offset 3 puts the cursor inside the first sentence, whose words are what the keyword row
        // offers.
        content.setSelection(3);
        // Laying out at full height and then at 1100 shrinks the editor, as the keyboard opening
        // would.
        layout(editor, 1920);
        layout(editor, 1100);
        RecyclerView keywords = editor.findViewById(R.id.rv_keyword);
        idleUntil(() -> texts(keywords, R.id.tv_keyword).size() == 4);
        // The first entry searches the whole sentence; the other three are words of the sentence.
        assertEquals(Arrays.asList("搜整句", "春天", "公园", "生机勃勃"), texts(keywords, R.id.tv_keyword));
        row(keywords, R.id.tv_keyword, "生机勃勃").performClick();
        RecyclerView cards = editor.findViewById(R.id.recommendRV);
        idleUntil(() -> cards.isShown() && texts(cards, R.id.tv_sentence).size() > 0);
        assertEquals(Arrays.asList("我爱这生机勃勃的春天。"), texts(cards, R.id.tv_sentence));
        // Copying puts the card's sentence on the system clipboard; tapping the sentence itself
        // opens the composition it comes from, titled 美丽的春天.
        cards.findViewById(R.id.tv_copy).performClick();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                app.activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("我爱这生机勃勃的春天。", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        cards.findViewById(R.id.tv_sentence).performClick();
        idleUntil(() -> app.top() instanceof OcrCompositionDetailFragment);
        idleUntil(() -> ((TextView) app.view(R.id.tv_title)).getText().toString().equals("美丽的春天"));
        StartTest.pressBack(app.activity);
        idleUntil(() -> app.top() == edit);

        // Emptied, the composition is deleted on leaving.
        write(editor, "", "");
        editor.findViewById(R.id.iv_back).performClick();
        idleUntil(() -> CompositionBookDesk.titles(user).isEmpty());
        idleUntil(() -> app.top() instanceof CompositionBookFragment);
    }

    /** Draws the view as the screen would, so the segments learn where they stand. */
    static void draw(View view) {
        view.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1080, 1920,
                android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** Draws the view and taps the middle of a segment's first line. */
    static void tap(View view, com.cyvorio.rc.commons.database.model.WaveSegment segment) {
        draw(view);
        tap(view, (segment.hintLeft + segment.rectRight) / 2, (segment.rectTop + segment.hintTop) / 2);
    }

    static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theTeacherUnderlinesSentencesWithCommentsAndRecommendsSentencesThatOpenTheirComposition() throws Exception {
        View editor = newComposition(openBook()).getView();
        // The body is 49 characters without its seven punctuation marks and three sentences ending
        // in 。; the teacher's count leaves punctuation out, unlike the editor's.
        write(editor, "春天", "春天来了，公园里生机勃勃。小鸟在唱歌。"
                + "我们在草地上放风筝，风筝飞得很高很高，一直飞到了白云的旁边，真是太开心了。");
        editor.findViewById(R.id.iv_teacher_entrance2).performClick();
        idleUntil(() -> app.top() instanceof com.cyvorio.rc.ocr.composition.CompositionTeacherFragment);
        View teacher = app.top().getView();
        assertEquals("全文共49字，3句，有1处好句。注意把长句子写短一些。",
                ((TextView) teacher.findViewById(R.id.tv_teacher_comment)).getText().toString());
        // The teacher screen's evaluation, read from its arguments, gives the sentence lists the
        // taps below use.
        com.cyvorio.rc.ocr.composition.bean.CompositionEvaluation evaluation =
                (com.cyvorio.rc.ocr.composition.bean.CompositionEvaluation) app.top().getArguments()
                        .getSerializable("composition_evaluation");
        assertEquals("小鸟在唱歌。", evaluation.maybeGoodSentences.get(0).text);
        assertEquals(1, evaluation.badSentences.size());

        View content = teacher.findViewById(R.id.tv_content);
        // The teacher view is laid out so its content view has a size before it is drawn and
        // tapped.
        layout(teacher);
        // Tapping the first sentence marked beautiful shows its recommended sentences and a
        // comment in the guide view.
        tap(content, evaluation.beautifulSentences.get(0));
        RecyclerView cards = teacher.findViewById(R.id.sv_result);
        idleUntil(() -> cards.isShown() && texts(cards, R.id.tv_sentence).size() > 0);
        assertEquals(Arrays.asList("我爱这生机勃勃的春天。", "春天来了，小草从地里探出头来，柳树抽出了嫩绿的枝条。"),
                texts(cards, R.id.tv_sentence));
        assertTrue(StartTest.texts(teacher.findViewById(R.id.guideView)).contains("点评：用上了「生机勃勃」，写得生动。"));
        // Tapping a card opens the composition that sentence comes from.
        cards.findViewById(R.id.layout_content).performClick();
        idleUntil(() -> app.top() instanceof OcrCompositionDetailFragment);
        idleUntil(() -> ((TextView) app.view(R.id.tv_title)).getText().toString().equals("美丽的春天"));
    }

    /**
     * A page of handwriting as the camera sees it: a short title line, six full lines and a short
     * line that ends the paragraph (dark bars on white).
     */
    static java.awt.image.BufferedImage page() {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(800, 1000,
                java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 800, 1000);
        g.setColor(java.awt.Color.BLACK);
        g.fillRect(300, 50, 200, 30);
        for (int line = 0; line < 6; line++) {
            g.fillRect(40, 150 + line * 90, 720, 30);
        }
        g.fillRect(40, 150 + 6 * 90, 350, 30);
        g.dispose();
        return image;
    }

    /** The user picks a photo in the system gallery and crops it; the crop app writes this page. */
    void pickAndCrop(View shoot) throws Exception {
        // The album button starts the gallery pick for a result; Robolectric records it, and the
        // test answers with a temporary JPEG of the page.
        shoot.findViewById(R.id.tv_album).performClick();
        org.robolectric.shadows.ShadowActivity host = org.robolectric.Shadows.shadowOf(app.activity);
        android.content.Intent pick = host.getNextStartedActivityForResult().intent;
        assertEquals(android.content.Intent.ACTION_PICK, pick.getAction());
        java.io.File picked = java.io.File.createTempFile("picked", ".jpg");
        javax.imageio.ImageIO.write(page(), "jpg", picked);
        host.receiveResult(pick, android.app.Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(picked)));
        // The app then starts the crop action with an output Uri; the test writes the page to that
        // path itself, creating its folder, and answers OK with no data intent.
        android.content.Intent crop = host.getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        java.io.File output = new java.io.File(((android.net.Uri) crop.getParcelableExtra("output")).getPath());
        output.getParentFile().mkdirs();
        javax.imageio.ImageIO.write(page(), "jpg", output);
        host.receiveResult(crop, android.app.Activity.RESULT_OK, null);
        // Gives the app time to take in the cropped file.
        idle(300);
    }

    com.cyvorio.rc.ocr.CompositionShootFragment openCamera() throws InterruptedException {
        // Camera permission is granted before the tab is tapped, so the shoot screen opens without
        // a permission request.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.CAMERA);
        tapOnCompositionTab(R.id.layout_to_edit);
        idleUntil(() -> app.fragment(com.cyvorio.rc.ocr.CompositionShootFragment.class) != null);
        return app.fragment(com.cyvorio.rc.ocr.CompositionShootFragment.class);
    }

    @Test
    public void aGuestInTheCameraIsAskedToSignInForTheWrongQuestionBook() throws Exception {
        // Without signing in, the wrong-question button leads to the login screen.
        openCamera().getView().findViewById(R.id.id_wrong_question_note).performClick();
        idleUntil(() -> app.fragment(com.cyvorio.ocr.modules.login.LoginRegisterFragment.class) != null);
    }

    @Test
    public void twoCroppedPhotosOneDeletedOnThePhotoPageTheOtherIsReadIntoTheWrongWordPage() throws Exception {
        // The stub server's account for the app's current user token, used to read the
        // recognitions the desk receives.
        String user = StubServer.account(AccountSteps.accounts().getUser().token);
        View shoot = openCamera().getView();
        pickAndCrop(shoot);
        pickAndCrop(shoot);
        // Each pick and crop adds one photo to the selection count.
        assertEquals("2", ((TextView) shoot.findViewById(R.id.tv_selected_num_cn)).getText().toString());

        shoot.findViewById(R.id.preview_layout_cn).performClick();
        idleUntil(() -> app.top() instanceof com.cyvorio.rc.ocr.composition.CompsitionPhotoEditFragment);
        View photos = app.top().getView();
        // The page indicator shows the first of two photos; after confirming the delete it reads
        // 1/1.
        assertEquals("1/2", ((TextView) photos.findViewById(R.id.tv_page)).getText().toString());
        photos.findViewById(R.id.iv_delete).performClick();
        idleUntil(() -> app.top() instanceof NewCommonDialog);
        app.view(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> ((TextView) photos.findViewById(R.id.tv_page)).getText().toString().equals("1/1"));
        photos.findViewById(R.id.bt_ok).performClick();

        idleUntil(() -> app.top() instanceof WrongWordFragment);
        // Only the remaining photo is sent to be read, as one recognition.
        assertEquals(1, CompositionBookDesk.recognitions(user).size());
        assertEquals("[1, 1]", Arrays.toString(CompositionBookDesk.recognitions(user).get(0)));
        View page = app.top().getView();
        assertEquals("快乐的星期天", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
        String text = ((TextView) page.findViewById(R.id.tv_content)).getText().toString();
        // The text begins with two ideographic spaces indenting the paragraph.
        assertTrue(text, text.startsWith("　　今天是星期天，我和爸爸妈妈一起去公园玩。"));
        assertTrue(text, text.endsWith("一样快乐。回家的路上，我"));
    }

    @Test
    public void wrongWordsOfARecognizedPhotoAreReplacedOneThenAllAndTheTextGoesToTheEditor() throws Exception {
        View shoot = openCamera().getView();
        pickAndCrop(shoot);
        // Confirming goes straight to the wrong-word page without the photo page.
        shoot.findViewById(R.id.tv_confirm).performClick();
        idleUntil(() -> app.top() instanceof WrongWordFragment);
        View page = app.top().getView();
        TextView content = page.findViewById(R.id.tv_content);
        assertTrue(content.getText().toString().startsWith("　　今天是星期天"));
        // After 600 ms the first correction, 已经, is offered.
        idle(600);
        assertEquals("更正为：已经", ((TextView) page.findViewById(R.id.tv_replace_word)).getText().toString());
        // Tapping the other red word puts its correction just above the arrow over it, on screen.
        tapText(content, "象今天");
        View popup = page.findViewById(R.id.float_layout);
        View arrow = page.findViewById(R.id.iv_arrow);
        assertEquals("更正为：像今天", ((TextView) page.findViewById(R.id.tv_replace_word)).getText().toString());
        // The popup sits fully on screen with its bottom no lower than the arrow's top and less
        // than 10 pixels above it.
        assertTrue(popup.getTop() >= 0 && popup.getBottom() <= arrow.getTop()
                && arrow.getTop() - popup.getBottom() < 10);
        tapText(content, "以经");
        assertEquals("更正为：已经", ((TextView) page.findViewById(R.id.tv_replace_word)).getText().toString());
        // Replacing changes only the selected word, so 象今天 is still there afterwards.
        page.findViewById(R.id.iv_replace).performClick();
        assertTrue(content.getText().toString().contains("我已经很久没有这么开心了，真希望每天都象今天"));
        // After another 600 ms the remaining wrong word's correction is offered.
        idle(600);
        assertEquals("更正为：像今天", ((TextView) page.findViewById(R.id.tv_replace_word)).getText().toString());
        // Replacing all corrects the rest and changes the button's text to 替换完成.
        page.findViewById(R.id.tv_edit).performClick();
        assertEquals("替换完成", ((TextView) page.findViewById(R.id.tv_edit)).getText().toString());
        String corrected = content.getText().toString();
        assertTrue(corrected, corrected.contains("我已经很久没有这么开心了，真希望每天都像今天一样快乐。"));

        // Next carries the title and the corrected text into the editor unchanged.
        page.findViewById(R.id.tv_next).performClick();
        idleUntil(() -> app.top() instanceof OcrCompositionEditFragment);
        View editor = app.top().getView();
        assertEquals("快乐的星期天", ((TextView) editor.findViewById(R.id.et_title)).getText().toString());
        assertEquals(corrected, ((TextView) editor.findViewById(R.id.et_content)).getText().toString());
    }

    /** Draws the text and taps the middle of the first place it shows the word. */
    static void tapText(TextView view, String word) throws InterruptedException {
        // Drawn first so the TextView has a layout to measure the word's position from.
        draw(view);
        android.text.Layout text = view.getLayout();
        int offset = view.getText().toString().indexOf(word);
        // x is the midpoint of the word's first and past-the-end horizontal positions; y is half a
        // text size above the line's baseline, which getLineBounds returns, so it falls within the
        // glyphs. The word must occur in the text.
        tap(view, (text.getPrimaryHorizontal(offset) + text.getPrimaryHorizontal(offset + word.length())) / 2,
                view.getLineBounds(text.getLineForOffset(offset), null) - view.getTextSize() / 2);
        // A 200 ms idle lets the tap's correction popup update.
        idle(200);
    }

    @Test
    public void afterTheReadingTimesOutTheRetryButtonPollsAgain() throws Exception {
        View shoot = openCamera().getView();
        pickAndCrop(shoot);
        shoot.findViewById(R.id.preview_layout_cn).performClick();
        // The current value is saved here and restored in finally, so later tests keep it even if
        // the wait fails.
        int overtime = com.cyvorio.rc.ocr.OcrConfig.getNetworkType();
        // The server's configured reading time is 0 s: the first pending reply times out.
        com.cyvorio.rc.ocr.OcrConfig.setNetworkType(0);
        try {
            idleUntil(() -> app.top() instanceof com.cyvorio.rc.ocr.composition.CompsitionPhotoEditFragment);
        } finally {
            com.cyvorio.rc.ocr.OcrConfig.setNetworkType(overtime);
        }
        View photos = app.top().getView();
        TextView ok = photos.findViewById(R.id.bt_ok);
        ok.performClick();
        // The timed-out reading shows the retry toast and the OK button again; the second tap,
        // with the value restored, reads the photo and reaches the wrong-word page.
        idleUntil(() -> AccountSteps.toasted("识别失败，请重试") && ok.isShown());
        ok.performClick();
        idleUntil(() -> app.top() instanceof WrongWordFragment);
    }
}
