/*
 * Drives the homework check of tab 0 end to end against a local stub server. Setup starts the
 * server, opens MainActivity, accepts the privacy dialog and waits for an account. Each test then
 * shoots, picks or reviews pages and follows the app's screens. pointCameraAt draws a page with a
 * chosen number of lines and puts its path in the camera.picture property, which is cleared after
 * each test. The helpers idleUntil, top, find and views poll the fragment stack and view tree, and
 * assertions read server state back through HomeworkDesk. Gallery answers media-store queries in
 * the tests that register it.
 */
package com.cyvorio.rc.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.StartTest;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.ocr.modules.composition.CompositionCollectShareTest;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.ocr.scanthing.newalbum.AlbumFragment;
import com.cyvorio.rc.ocr.scanthing.newalbum.AlbumPreviewFragment;
import com.cyvorio.rc.ocr.scanthing.widget.photoView.NewCheckView;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.BaseApp;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import javax.imageio.ImageIO;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.HomeworkDesk;
import stubserver.StubServer;

/** The homework check (tab 0) from the app's start: shoot, upload, check, marks. */
@RunWith(RobolectricTestRunner.class)
public class HomeworkCheckTest {

    /**
     * The activity built in setup. Every helper reads its support fragment manager.
     */
    MainActivity activity;

    /**
     * Gives setup the running test's name, so the first-run guide test can keep the guide open.
     */
    @org.junit.Rule
    public org.junit.rules.TestName name = new org.junit.rules.TestName();

    @Before
    public void start() throws Exception {
        // The stub server is stopped and then started again before every test.
        StubServer.stop();
        StubServer.start();
        // Permissions are granted before the activity is built, so they already hold when its
        // first screens ask for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the main screen, then for the privacy dialog to reach the top of the stack.
        idleUntil(() -> find(MainFragment.class) != null);
        idleUntil(() -> top() instanceof PrivacyDialog);
        android.webkit.WebView page = activity.findViewById(com.cyvorio.ocr.R.id.webview_privacy);
        // Robolectric's WebView loads nothing by itself, so the page's progress is driven to 100
        // through its chrome client before confirm is clicked.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        top().getView().findViewById(com.cyvorio.ocr.R.id.confirm).performClick();
        idleUntil(() -> !(top() instanceof PrivacyDialog));
        View skip = activity.findViewById(R.id.id_skip_video);
        // Every test except the first-run guide test skips the guide video and presses the photo
        // button, so it starts at the camera.
        if (skip != null && skip.isShown() && !name.getMethodName().startsWith("theFirstRunGuide")) {
            skip.performClick();
            activity.findViewById(com.cyvorio.ocr.R.id.txt_paizhao).performClick();
        }
        // The account service is looked up by its service name. Setup ends only once the service
        // holds a user, because user() and every HomeworkDesk query need that user's token.
        AccountService accounts = (AccountService) BaseApp.getAppContext().getSystemService("com.knownbox.ocr_login_service");
        idleUntil(() -> accounts.getUser() != null);
    }

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 20 ms of real time, which gives background work such as stub server
        // calls time to finish, then advances the main looper by 50 ms. There are at most 100
        // rounds, about 5 s of looper time. StartTest.idleUntil receives the same condition
        // afterwards whether or not it already holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        StartTest.idleUntil(condition);
    }

    /**
     * The fragment on top of the activity's stack, as BaseUIFragment reports it. Most waits
     * compare against this value.
     */
    BaseUIFragment<?> top() {
        return BaseUIFragment.getTopFragment(activity.getSupportFragmentManager());
    }

    <T> T find(Class<T> type) {
        // Looks the type up among the activity's fragments through StartTest.find. Callers test
        // the result against null.
        return StartTest.find(activity.getSupportFragmentManager(), type);
    }


    /**
     * Walks the tree depth-first. The root is added first if it matches, then each child subtree
     * in child order, all into found, which is returned. Callers pass a fresh list each time so
     * results from different calls stay apart.
     */
    static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                views(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The camera of tab 0, once it shows its shutter. */
    ShootFragment camera() throws InterruptedException {
        // The camera fragment must exist, have a view and show its shutter. isShown needs the
        // shutter and all its parents to be visible.
        idleUntil(() -> find(ShootFragment.class) != null && find(ShootFragment.class).getView() != null
                && find(ShootFragment.class).getView().findViewById(R.id.iv_take).isShown());
        return find(ShootFragment.class);
    }

    /** Takes one picture with the camera of tab 0 and waits for the check screen's result. */
    HomeworkSingleCheckResultFragment shootOne() throws InterruptedException {
        return shootOne(1);
    }

    /** Takes one picture and waits for the check screen to reach the given state. */
    HomeworkSingleCheckResultFragment shootOne(int state) throws InterruptedException {
        // The state argument is the value the check screen's state field must reach. The
        // marked-result tests wait for 1, and the tests whose polling ends without marks wait for
        // 3.
        ShootFragment shoot = camera();
        shoot.getView().findViewById(R.id.iv_take).performClick();
        // A check screen that is still being removed, such as the one left behind by a retake,
        // does not count as the new result.
        idleUntil(() -> find(HomeworkSingleCheckResultFragment.class) != null
                && !find(HomeworkSingleCheckResultFragment.class).isRemoving());
        HomeworkSingleCheckResultFragment check = find(HomeworkSingleCheckResultFragment.class);
        idleUntil(() -> check.state == state);
        return check;
    }

    @Test
    public void aShotPageIsUploadedCheckedAndItsQuestionsMarked() throws Exception {
        HomeworkSingleCheckResultFragment check = shootOne();
        // The result picture is visible, and at least one NewCheckView inside it shows that
        // questions were marked.
        View marked = check.getView().findViewById(R.id.id_result_pic);
        assertTrue(marked.isShown());
        List<NewCheckView> marks = views(marked, NewCheckView.class, new ArrayList<>());
        assertTrue(marks.size() > 0);
        // The wrong-book note may cover the bottom buttons on first use, so it is closed before
        // feedback is clicked.
        closeWrongBookNote();
        check.getView().findViewById(R.id.ocr_result_single_bottom_feedback).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.commons.web.WebFragment);
        String page = top().getArguments().getString(com.cyvorio.rc.commons.web.WebFragment.WEBURL);
        // The feedback URL must carry an image id other than 0, which shows that the uploaded
        // picture's id reached the page. The URL is the assertion message.
        assertTrue(page, page.contains("feedback") && page.contains("imgId=") && !page.contains("imgId=0&"));
        // Back returns to the same check screen. Retake then removes that screen and leaves the
        // camera showing its shutter.
        StartTest.pressBack(activity);
        idleUntil(() -> top() == check);
        check.getView().findViewById(R.id.ocr_result_single_bottom_retake).performClick();
        idleUntil(() -> find(HomeworkSingleCheckResultFragment.class) == null);
        assertTrue(find(ShootFragment.class).getView().findViewById(R.id.iv_take).isShown());
    }

    /** Closes the first-run note about the wrong-question book, if it shows. */
    void closeWrongBookNote() throws InterruptedException {
        // This condition holds at once, so the polling loop runs no round and control goes
        // straight to StartTest.idleUntil.
        idleUntil(() -> true);
        // Only a NewCommonDialog on top is closed. Any other screen is left alone.
        if (top() instanceof com.cyvorio.rc.ocr.dialog.NewCommonDialog) {
            top().getView().findViewById(R.id.dialog_common_confirm).performClick();
            idleUntil(() -> !(top() instanceof com.cyvorio.rc.ocr.dialog.NewCommonDialog));
        }
    }

    @Test
    public void aWrongMarkOpensItsSheetWhereItIsAddedToAndRemovedFromTheWrongBookAndOverruled() throws Exception {
        HomeworkSingleCheckResultFragment check = shootOne();
        closeWrongBookNote();
        // The first clickable mark is taken as the wrong one. Marks that cannot be clicked are
        // skipped.
        NewCheckView wrong = views(check.getView(), NewCheckView.class, new ArrayList<>()).stream()
                .filter(View::isClickable).findFirst().get();
        wrong.performClick();
        idleUntil(() -> top() instanceof OcrCheckResultFragment);
        android.widget.TextView add = top().getView().findViewById(R.id.tv_add_group);
        // The sheet's add button switches its label between the add text and the remove text. On
        // each switch the stub server's wrong book goes from empty to one entry and back to empty.
        assertEquals("添加到错题本", add.getText().toString());
        add.performClick();
        idleUntil(() -> "移出错题本".equals(add.getText().toString()));
        assertEquals(1, HomeworkDesk.wrongBook(user()).size());
        add.performClick();
        idleUntil(() -> "添加到错题本".equals(add.getText().toString()));
        assertTrue(HomeworkDesk.wrongBook(user()).isEmpty());

        // The wrong-answer count is read before overruling, so the test can check that it drops by
        // exactly one.
        int wrongBefore = HomeworkDesk.wrongAnswers(user());
        OcrCheckResultFragment sheet = (OcrCheckResultFragment) top();
        sheet.getView().findViewById(R.id.tv_commute).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.dialog.NewCommonDialog);
        top().getView().findViewById(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> HomeworkDesk.wrongAnswers(user()) == wrongBefore - 1);
        // After confirming the dialog, the overrule button's text changes to the overruled label
        // on the same sheet.
        assertEquals("已改判", ((android.widget.TextView) sheet.getView().findViewById(R.id.tv_commute)).getText().toString());
    }

    static String user() {
        AccountService accounts = (AccountService) BaseApp.getAppContext().getSystemService("com.knownbox.ocr_login_service");
        // Maps the signed-in user's token to the account key that HomeworkDesk queries take.
        return StubServer.account(accounts.getUser().token);
    }

    /** Points the camera at a page of equally long written lines (none: a blank page). */
    static void pointCameraAt(int lines) throws Exception {
        // Writes the page to a temp JPEG and publishes its path in the camera.picture property.
        // pointCameraBack, or shootPageOf in RecordsTest, clears it again.
        File file = File.createTempFile("page", ".jpg");
        ImageIO.write(page(lines), "jpg", file);
        System.setProperty("camera.picture", file.getPath());
    }

    /** A page of equally long written lines. */
    static BufferedImage page(int lines) {
        // Draws a white page 600 by 800. Line i is a black bar 420 by 14 at x 60 and y 40 + 60i.
        // For example, 10 lines end at y 594, and 13 lines, which end at 774, are the most that
        // fit.
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        g.setColor(Color.BLACK);
        for (int i = 0; i < lines; i++) {
            g.fillRect(60, 40 + i * 60, 420, 14);
        }
        g.dispose();
        return image;
    }

    @After
    public void pointCameraBack() {
        // Clears the chosen picture so the next test starts without one. The network type goes
        // back to 30, because the time-limit test sets it to 0.
        System.clearProperty("camera.picture");
        OcrConfig.setNetworkType(30);
    }

    @Test
    public void tenRightQuestionsEarnTheCertificateWhichIsNamedAndRecorded() throws Exception {
        // Ten equal lines make the all-right page that earns the certificate. Nine lines, in a
        // later test, do not.
        pointCameraAt(10);
        shootOne();
        idleUntil(() -> top() instanceof OcrRewardFragment);
        android.widget.EditText name = top().getView().findViewById(R.id.id_edit_name);
        name.setText("小明");
        View reward = top().getView();
        // The gallery count is taken before saving so the test can check that exactly one picture
        // is added.
        int pictures = CompositionCollectShareTest.galleryImages();
        reward.findViewById(R.id.id_save_share_btn).performClick();
        idleUntil(() -> find(com.cyvorio.rc.ocr.dialog.RecommendDialog.class) != null);
        // The recommend dialog gets the saved card's path as img_path. That file must exist and be
        // non-empty.
        String saved = find(com.cyvorio.rc.ocr.dialog.RecommendDialog.class).getArguments().getString("img_path");
        assertTrue(saved, saved != null && new File(saved).length() > 0);
        assertEquals(pictures + 1, CompositionCollectShareTest.galleryImages());
        StartTest.pressBack(activity);
        idleUntil(() -> find(com.cyvorio.rc.ocr.dialog.RecommendDialog.class) == null);
        // Closing the reward screen records the certificate on the stub server with the name typed
        // into it.
        reward.findViewById(R.id.id_close_btn).performClick();
        idleUntil(() -> HomeworkDesk.certificates(user()).size() == 1);
        assertTrue(HomeworkDesk.certificates(user()).get(0).contains("小明"));

        // The certificate is given once: the next all-right page gets the encouragement.
        HomeworkSingleCheckResultFragment first = find(HomeworkSingleCheckResultFragment.class);
        first.getView().findViewById(R.id.ocr_result_single_bottom_retake).performClick();
        idleUntil(() -> find(HomeworkSingleCheckResultFragment.class) == null);
        // Watching starts before the second shot, so dialogs that open and close during polling
        // are still recorded.
        List<Fragment> opened = watchOpened();
        shootOne();
        idleUntil(() -> opened.stream().anyMatch(f -> f instanceof com.cyvorio.rc.ocr.dialog.EncourageAniDialog));
        assertTrue(opened.stream().noneMatch(f -> f instanceof OcrRewardFragment));
    }

    /** The screens and dialogs opened from now on. */
    List<Fragment> watchOpened() {
        // Callbacks are registered non-recursively. Only fragments attached directly to the
        // activity's manager are recorded, in attach order, from this call on.
        List<Fragment> opened = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentAttached(android.support.v4.app.FragmentManager fm, Fragment f, android.content.Context context) {
                        opened.add(f);
                    }
                }, false);
        return opened;
    }

    @Test
    public void fewerThanTenRightQuestionsGetTheEncouragementInstead() throws Exception {
        // Nine lines earn the encouragement dialog only. No reward screen opens and no certificate
        // is recorded.
        pointCameraAt(9);
        List<Fragment> opened = watchOpened();
        shootOne();
        idleUntil(() -> opened.stream().anyMatch(f -> f instanceof com.cyvorio.rc.ocr.dialog.EncourageAniDialog));
        assertTrue(opened.stream().noneMatch(f -> f instanceof OcrRewardFragment));
        assertTrue(HomeworkDesk.certificates(user()).isEmpty());
    }

    @Test
    public void aBlankPageEndsThePollingWithTheNoQuestionNote() throws Exception {
        // A page with no lines makes the check reach state 3 and then show the common dialog.
        pointCameraAt(0);
        shootOne(3);
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.dialog.NewCommonDialog);
    }

    @Test
    public void pollingStopsAtTheConfiguredTimeLimit() throws Exception {
        // With network type 0, polling ends at state 3 and the result shows no NewCheckView at
        // all.
        OcrConfig.setNetworkType(0);
        shootOne(3);
        assertTrue(views(find(HomeworkSingleCheckResultFragment.class).getView(), NewCheckView.class, new ArrayList<>()).isEmpty());
    }

    @Test
    public void compressionWritesANewSmallerPictureAndKeepsTheUsersPhoto() throws Exception {
        // A 1600 by 1200 picture of random colours drawn from a fixed seed gives the same noisy
        // and large JPEG on every run.
        BufferedImage image = new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(1);
        for (int y = 0; y < 1200; y++) {
            for (int x = 0; x < 1600; x++) {
                image.setRGB(x, y, random.nextInt(0xffffff));
            }
        }
        File photo = File.createTempFile("album", ".jpg");
        ImageIO.write(image, "jpg", photo);
        byte[] before = Files.readAllBytes(photo.toPath());
        // compressImage must return a new path, leave the original file byte for byte unchanged,
        // and scale the picture to 800 wide.
        String compressed = com.cyvorio.rc.ocr.scanthing.util.PhotoUtil.compressImage(photo.getPath(), 800, 600);
        assertTrue(!compressed.equals(photo.getAbsolutePath()));
        assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(photo.toPath())));
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile fills only outWidth and outHeight and builds no
        // bitmap.
        bounds.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(compressed, bounds);
        assertEquals(800, bounds.outWidth);

        // A picture under the size limit (300 KB) keeps its size.
        File small = File.createTempFile("page", ".jpg");
        ImageIO.write(page(3), "jpg", small);
        // A small page 600 wide comes back still 600 wide. The same bounds object is reused and
        // overwritten.
        android.graphics.BitmapFactory.decodeFile(com.cyvorio.rc.ocr.scanthing.util.PhotoUtil.compressImage(small.getPath(), 800, 600), bounds);
        assertEquals(600, bounds.outWidth);
    }

    @Test
    public void twoShotPagesAreCheckedTogetherAndTheCurrentOneMarked() throws Exception {
        // Picker position 1 selects the multi-page mode. Shots collect there and the count label
        // counts them.
        ShootFragment shoot = camera();
        ((com.cyvorio.rc.ocr.scrollpicker.ScrollPickerView) shoot.getView().findViewById(R.id.model_picker)).setSelectedPosition(1);
        View confirm = shoot.getView().findViewById(R.id.tv_confirm);
        android.widget.TextView count = shoot.getView().findViewById(R.id.tv_selected_num);
        shoot.getView().findViewById(R.id.iv_take).performClick();
        // Each shot must show in the count label, at 1 and then 2, before the next one, so the two
        // shots do not overlap.
        idleUntil(() -> "1".equals(count.getText().toString()));
        shoot.getView().findViewById(R.id.iv_take).performClick();
        idleUntil(() -> "2".equals(count.getText().toString()));
        confirm.performClick();
        idleUntil(() -> find(MultiPhotoCheckFragment.class) != null);
        MultiPhotoCheckFragment multi = find(MultiPhotoCheckFragment.class);
        // checkState 1 means the pages were checked. Marks then appear for the current page.
        idleUntil(() -> multi.checkState == 1);
        idleUntil(() -> !views(multi.getView(), NewCheckView.class, new ArrayList<>()).isEmpty());
    }

    @Test
    public void theFirstRunGuideShowsADemoCheckThenOpensTheCamera() throws Exception {
        // Setup left the guide open for this test only, because of the name check in start.
        idleUntil(() -> top() instanceof OcrVideoGuideFragment);
        // The demo runs inside the guide's own view: skip, its own shutter, then its scan check
        // view. The photo button then closes the guide and shows the real camera.
        View guide = top().getView();
        guide.findViewById(R.id.id_skip_video).performClick();
        idleUntil(() -> guide.findViewById(R.id.iv_take).isShown());
        guide.findViewById(R.id.iv_take).performClick();
        idleUntil(() -> guide.findViewById(R.id.scan_check_view).isShown());
        guide.findViewById(R.id.txt_paizhao).performClick();
        idleUntil(() -> find(OcrVideoGuideFragment.class) == null);
        assertTrue(find(ShootFragment.class).getView().findViewById(R.id.iv_take).isShown());
    }

    /** The device's media store (the gallery): the rows put in, answered to queries for their columns. */
    public static class Gallery extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The selection string is ignored. When args are given, only rows whose MIME type is
            // among them are kept. The sort string is read as a column name holding a long and
            // sorted ascending. With no sort every key is 0, and the stable sort keeps insert
            // order. Columns a row lacks come back null.
            rows.stream().filter(r -> args == null || Arrays.asList(args).contains(r.getAsString(MediaStore.Images.Media.MIME_TYPE)))
                    .sorted(Comparator.comparingLong(r -> sort == null ? 0 : r.getAsLong(sort)))
                    .forEach(r -> cursor.addRow(Arrays.stream(projection).map(r::get).toArray()));
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // A copy of the values is kept. The returned id is the new row count, so the first
            // insert gets id 1.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports JPEG. Delete and update below change nothing and return 0 rows.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Saves a page of written lines into the gallery's album folder, as added at the given time. */
    File galleryPhoto(File album, int lines, long added) throws Exception {
        album.mkdirs();
        // The file name carries the added time, so times must differ within one album. The row
        // gives the path, the JPEG type and the date added, and it reaches whatever provider is
        // registered for the media authority.
        File file = new File(album, "IMG_" + added + ".jpg");
        ImageIO.write(page(lines), "jpg", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, added);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    /** Opens the album picker from the camera (multi mode) once the gallery holds its photos. */
    View openAlbum() throws InterruptedException {
        ShootFragment shoot = camera();
        ((com.cyvorio.rc.ocr.scrollpicker.ScrollPickerView) shoot.getView().findViewById(R.id.model_picker)).setSelectedPosition(1);
        // Queued work runs once after the mode switch, before the album button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shoot.getView().findViewById(R.id.tv_album).performClick();
        idleUntil(() -> top() instanceof AlbumFragment);
        return top().getView();
    }

    static View cell(RecyclerView list, int position) {
        // Only a laid-out position has a view holder. Asking for one that is not laid out fails
        // with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void albumPhotosArePickedInOrderPreviewedAndCheckedTogether() throws Exception {
        // Registers Gallery under the media authority, so the app's queries for images reach its
        // rows.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        File camera = new File(Files.createTempDirectory("dcim").toFile(), "Camera");
        // The older photo has 3 lines and time 100. The newer one has 5 lines and time 200. Both
        // sit in a folder named Camera.
        File older = galleryPhoto(camera, 3, 100);
        galleryPhoto(camera, 5, 200);
        byte[] mine = Files.readAllBytes(older.toPath());
        View album = openAlbum();
        RecyclerView grid = album.findViewById(R.id.recyclerview);
        idleUntil(() -> grid.isShown() && grid.getChildCount() == 2);
        // Back from the photo grid leads to the album list, which holds two cells.
        StartTest.pressBack(activity);
        RecyclerView albums = album.findViewById(R.id.id_album_rv);
        idleUntil(() -> albums.isShown() && albums.getChildCount() == 2);
        // Cell 1 is the Camera folder, shown with its count of 2.
        assertEquals("Camera(2)", StartTest.texts(cell(albums, 1)));
        cell(albums, 1).performClick();
        // Each grid cell's second child is clicked, cell 1 before cell 0. The server later sees
        // pages of 5 and then 3 questions, which is the order they were picked in.
        idleUntil(() -> grid.isShown() && grid.getChildCount() == 2);
        ((ViewGroup) cell(grid, 1)).getChildAt(1).performClick();
        ((ViewGroup) cell(grid, 0)).getChildAt(1).performClick();
        album.findViewById(R.id.button_preview).performClick();
        idleUntil(() -> top() instanceof AlbumPreviewFragment);
        View preview = top().getView();
        String index = ((android.widget.TextView) preview.findViewById(R.id.tv_index)).getText().toString();
        // The preview opens on the second picked photo, so its index begins with 2/.
        assertTrue(index, index.startsWith("2/"));
        preview.findViewById(R.id.button_apply).performClick();
        idleUntil(() -> find(MultiPhotoCheckFragment.class) != null && find(AlbumFragment.class) == null);
        idleUntil(() -> HomeworkDesk.pageQuestions(user()).equals(Arrays.asList(5, 3)));
        // The user's original photo keeps its bytes after the check.
        assertTrue(java.util.Arrays.equals(mine, Files.readAllBytes(older.toPath())));
    }

    @Test
    public void anEmptyGallerySaysSo() throws Exception {
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        View album = openAlbum();
        // With no rows, the album shows its empty view and hides the photo grid.
        idleUntil(() -> album.findViewById(R.id.empty_view).isShown());
        assertTrue(!album.findViewById(R.id.recyclerview).isShown());
    }

    @Test
    public void aPhotoDeletedInTheReviewIsLeftOutOfTheCheck() throws Exception {
        ShootFragment shoot = camera();
        ((com.cyvorio.rc.ocr.scrollpicker.ScrollPickerView) shoot.getView().findViewById(R.id.model_picker)).setSelectedPosition(1);
        android.widget.TextView count = shoot.getView().findViewById(R.id.tv_selected_num);
        // Shoots pages of 2, 4 and 6 lines. After each shot the count label shows lines / 2, which
        // gives 1, 2 and 3.
        for (int lines = 2; lines <= 6; lines += 2) {
            pointCameraAt(lines);
            shoot.getView().findViewById(R.id.iv_take).performClick();
            String shots = "" + lines / 2;
            idleUntil(() -> shots.equals(count.getText().toString()));
        }
        shoot.getView().findViewById(R.id.iv_preview).performClick();
        idleUntil(() -> top() instanceof PhotoEditFragment);
        View review = top().getView();
        android.widget.TextView pageNumber = review.findViewById(R.id.tv_page);
        // The review opens on the last of three pages. Deleting it leaves 2/2, and only the pages
        // of 2 and 4 lines are uploaded.
        assertEquals("3/3", pageNumber.getText().toString());
        review.findViewById(R.id.iv_delete).performClick();
        assertEquals("2/2", pageNumber.getText().toString());
        review.findViewById(R.id.bt_ok).performClick();
        idleUntil(() -> find(MultiPhotoCheckFragment.class) != null && find(PhotoEditFragment.class) == null);
        idleUntil(() -> HomeworkDesk.pageQuestions(user()).size() == 2);
        List<Integer> pages = new ArrayList<>(HomeworkDesk.pageQuestions(user()));
        // The page counts are sorted before comparing, so only which pages were uploaded is
        // checked, not the order they arrived in.
        java.util.Collections.sort(pages);
        assertEquals(Arrays.asList(2, 4), pages);
    }

    @Test
    public void theCameraLightsItsTorchOpensItsBannerAndHasAGuestSignInForTheWrongBook() throws Exception {
        ShootFragment shoot = camera();
        View torch = shoot.getView().findViewById(R.id.iv_light);
        // Each click on the torch flips its selected state.
        torch.performClick();
        assertTrue(torch.isSelected());
        torch.performClick();
        assertTrue(!torch.isSelected());
        shoot.getView().findViewById(R.id.id_banner).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.commons.web.WebFragment);
        String banner = top().getArguments().getString("weburl");
        // The banner opens a web screen whose weburl argument holds the banner page path.
        assertTrue(banner, banner.contains("/web/activity/banner1.html"));
        StartTest.pressBack(activity);
        idleUntil(() -> find(com.cyvorio.rc.commons.web.WebFragment.class) == null);

        shoot.getView().findViewById(R.id.id_wrong_question_note).performClick();
        // The guest's wrong-book entry leads to the login screen, sometimes behind a privacy
        // dialog that is accepted first.
        idleUntil(() -> top() instanceof com.cyvorio.ocr.modules.login.LoginRegisterFragment || top() instanceof PrivacyDialog);
        if (top() instanceof PrivacyDialog) {
            StartTest.agreePrivacy(activity);
        }
        String phone = "13900006666";
        ((android.widget.EditText) top().getView().findViewById(com.cyvorio.ocr.R.id.et_phone)).setText(phone);
        top().getView().findViewById(com.cyvorio.ocr.R.id.tv_btn).performClick();
        // The verification code is read back from the stub server once it has been sent.
        idleUntil(() -> stubserver.AccountDesk.lastCode(phone) != null);
        com.cyvorio.rc.commons.widgets.VerifyCodeView code = top().getView().findViewById(com.cyvorio.ocr.R.id.codeView);
        // The code is typed one character at a time, the way the code view takes input.
        for (char c : stubserver.AccountDesk.lastCode(phone).toCharArray()) {
            code.setText(String.valueOf(c));
        }
        idleUntil(() -> find(com.cyvorio.ocr.modules.login.LoginChooseIdentityFragment.class) != null);
        // A fixed wait before checking again for a privacy dialog over the identity screen.
        StartTest.idle(1500);
        if (top() instanceof PrivacyDialog) {
            StartTest.agreePrivacy(activity);
        }
        find(com.cyvorio.ocr.modules.login.LoginChooseIdentityFragment.class).getView().findViewById(com.cyvorio.ocr.R.id.id_skip).performClick();
        idleUntil(() -> find(com.cyvorio.rc.ocr.record.WrongQuestionBookFragment.class) != null);
    }

    @Test
    public void aPageWhoseUploadFailedIsRetriedOnItsOwn() throws Exception {
        ShootFragment shoot = camera();
        ((com.cyvorio.rc.ocr.scrollpicker.ScrollPickerView) shoot.getView().findViewById(R.id.model_picker)).setSelectedPosition(1);
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView count = shoot.getView().findViewById(R.id.tv_selected_num);
        shoot.getView().findViewById(R.id.iv_take).performClick();
        idleUntil(() -> "1".equals(count.getText().toString()));
        // The cloud storage cannot write: its folder has become a plain file.
        File storage = new File(System.getProperty("basedir", "."), "target/stubs/uploads");
        File away = new File(storage.getPath() + ".away");
        storage.renameTo(away);
        Files.write(storage.toPath(), new byte[0]);
        MultiPhotoCheckFragment multi;
        try {
            shoot.getView().findViewById(R.id.tv_confirm).performClick();
            // checkState 2 is the state reached when the page's upload has failed.
            idleUntil(() -> find(MultiPhotoCheckFragment.class) != null && find(MultiPhotoCheckFragment.class).checkState == 2);
            multi = find(MultiPhotoCheckFragment.class);
        } finally {
            // The finally block restores the folder even if the wait fails, so later tests can
            // upload again.
            storage.delete();
            away.renameTo(storage);
        }
        View retry = multi.getView().findViewById(R.id.bt_ok);
        assertTrue(retry.isShown());
        // Retrying once storage works brings checkState to 1, with one page on the server and
        // marks shown.
        retry.performClick();
        idleUntil(() -> multi.checkState == 1);
        assertEquals(1, HomeworkDesk.pageQuestions(user()).size());
        idleUntil(() -> !views(multi.getView(), NewCheckView.class, new ArrayList<>()).isEmpty());
    }
}
