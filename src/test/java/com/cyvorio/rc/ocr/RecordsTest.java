/*
 * Follows a check from the camera into the records list, its photo pager, the wrong-question book,
 * the honor wall and the share panels. Setup signs one account in unless the test name starts with
 * aGuest; those tests sign in through the records entry instead. AccountSteps builds the activity
 * and provides the fragment lookups. idleUntil here fails with an assertion on timeout. Each
 * screen action is confirmed by reading the stub server's HomeworkDesk, and HomeworkCheckTest
 * supplies the camera picture and the view-walking helpers.
 */
package com.cyvorio.rc.ocr;

import static com.cyvorio.ocr.StartTest.find;
import static com.cyvorio.ocr.StartTest.idle;
import static com.cyvorio.ocr.StartTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.PopupWindow;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.modules.login.AccountSteps;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.record.ShootRecordFragment;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.HomeworkDesk;

/** Check records, their photo pager, the wrong-question book, the honor wall and sharing, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {

    AccountSteps steps;
    MainActivity activity;
    /**
     * The signed-in account's userId, used as the key for HomeworkDesk queries. It stays null in
     * the aGuest tests.
     */
    String user;

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        steps = new AccountSteps();
        activity = steps.activity;
        // A fixed second of idling lets the first screens settle before the guide is looked for.
        idle(1000);
        View skip = activity.findViewById(R.id.id_skip_video);
        if (skip != null && skip.isShown()) {
            skip.performClick();
            idleUntil(() -> activity.findViewById(R.id.txt_paizhao) != null);
            activity.findViewById(R.id.txt_paizhao).performClick();
        }
        // Signing in happens on the fourth tab once its guest layout shows. Afterwards the first
        // tab, the camera, is opened again.
        if (!name.getMethodName().startsWith("aGuest")) {
            activity.findViewById(com.cyvorio.ocr.R.id.main_tab_fourth).performClick();
            idleUntil(() -> activity.findViewById(com.cyvorio.ocr.R.id.layout_tourist) != null);
            steps.signIn("13800000001");
            user = AccountSteps.accounts().getUser().userId;
            activity.findViewById(com.cyvorio.ocr.R.id.main_tab_first).performClick();
        }
    }

    @org.junit.Rule
    public org.junit.rules.TestName name = new org.junit.rules.TestName();

    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 300 rounds of 20 ms real sleep and 50 ms of looper time, about 15 s of looper
        // time. If the condition still fails, the assertion reports the timeout.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    BaseUIFragment<?> top() {
        return steps.top();
    }

    /** Takes one picture with the camera of tab 0 and waits for its marks; the check it shows. */
    HomeworkSingleCheckResultFragment takeAndCheck() throws InterruptedException {
        ShootFragment shoot = steps.fragment(ShootFragment.class);
        idleUntil(() -> shoot.getView().findViewById(R.id.iv_take).isShown());
        shoot.getView().findViewById(R.id.iv_take).performClick();
        idleUntil(() -> steps.fragment(HomeworkSingleCheckResultFragment.class) != null);
        HomeworkSingleCheckResultFragment check = steps.fragment(HomeworkSingleCheckResultFragment.class);
        // The test waits for state 1, which means the page is marked, plus a further half second
        // before the check is returned.
        idleUntil(() -> check.state == 1);
        idle(500);
        return check;
    }

    /** Takes one picture with the camera of tab 0, waits for its marks and goes back to the camera. */
    void checkOnePage() throws InterruptedException {
        takeAndCheck();
        backHome();
    }

    /** Closes screens until home is on top. */
    void backHome() throws InterruptedException {
        // Each round finishes whatever is on top and idles 300 ms, until MainFragment is on top
        // again.
        while (!(top() instanceof com.cyvorio.ocr.modules.MainFragment)) {
            top().finish();
            idle(300);
        }
    }

    /** Takes a picture of a page of this many lines with the camera of tab 0 and waits until the condition holds. */
    void shootPageOf(int lines, BooleanSupplier until) throws Exception {
        HomeworkCheckTest.pointCameraAt(lines);
        try {
            ShootFragment shoot = steps.fragment(ShootFragment.class);
            idleUntil(() -> shoot.getView().findViewById(R.id.iv_take).isShown());
            shoot.getView().findViewById(R.id.iv_take).performClick();
            idleUntil(until);
        } finally {
            // The picture is cleared in finally because this class has no @After that clears it.
            System.clearProperty("camera.picture");
        }
    }

    /** The rows of a list whose view type is given (the sticky lists: 1 an item, 2 a day). */
    static java.util.List<View> rows(RecyclerView list, int type) {
        java.util.List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only laid-out children are looked at, so rows scrolled out of view are missing.
            if (list.getChildViewHolder(row).getItemViewType() == type) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** How many rows of this type a list holds (laid out or not). */
    static int items(RecyclerView list, int type) {
        int count = 0;
        // Counts through the adapter, so rows that are not laid out count as well.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            count += list.getAdapter().getItemViewType(i) == type ? 1 : 0;
        }
        return count;
    }

    /** The user pulls the list down. */
    static void pullToRefresh(android.support.v4.widget.SwipeRefreshLayout layout) throws Exception {
        // Reads SwipeRefreshLayout's private mListener by reflection and calls onRefresh directly,
        // with no swipe gesture. The layout must already have a listener set.
        java.lang.reflect.Field listener = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    void confirmDialog() throws InterruptedException {
        // Waits for a common dialog, confirms it, and returns once it has left the top.
        idleUntil(() -> top() instanceof NewCommonDialog);
        top().getView().findViewById(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> !(top() instanceof NewCommonDialog));
    }

    @Test
    public void aFinishedCheckIsListedUnderItsDayBesideTheExampleAndDeletedInEditMode() throws Exception {
        checkOnePage();
        // After one check the stub server holds exactly one record for this user.
        assertEquals(1, HomeworkDesk.records(user).size());
        activity.findViewById(R.id.tv_feedback).performClick();
        idleUntil(() -> top() instanceof ShootRecordFragment);
        View screen = top().getView();
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // Two item rows: the new check and the example row that openRecords also counts.
        idleUntil(() -> items(list, 1) == 2);
        assertTrue(texts(list).contains("批改记录(共2页题)"));
        assertTrue(texts(rows(list, 2).get(0)).contains("/周"));
        // The second day row's report link opens a web screen, which is then finished.
        rows(list, 2).get(1).findViewById(R.id.id_report_ll).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.commons.web.WebFragment);
        top().finish();
        idleUntil(() -> top() instanceof ShootRecordFragment);

        // The delete icon turns on edit mode. Selecting the first item row then shows the delete
        // bar as a popup window.
        list.findViewById(R.id.id_delete_iv).performClick();
        idleUntil(() -> true);
        rows(list, 1).get(0).performClick();
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bar.isShowing());
        bar.getContentView().findViewById(R.id.tv_delete_selected).performClick();
        confirmDialog();
        idleUntil(() -> HomeworkDesk.records(user).isEmpty());
        // Deleting clears the server's records, and the list keeps only the example row.
        idleUntil(() -> items(list, 1) == 1);
    }

    /** Opens the check records and waits for the newest check in the list. */
    RecyclerView openRecords() throws InterruptedException {
        activity.findViewById(R.id.tv_feedback).performClick();
        idleUntil(() -> top() instanceof ShootRecordFragment);
        RecyclerView list = top().getView().findViewById(R.id.recycler_view);
        // The list is ready when it holds one item row per server record plus the example row.
        idleUntil(() -> items(list, 1) == HomeworkDesk.records(user).size() + 1);
        return list;
    }

    @Test
    public void aRecordOpensItsMarkedPhotoWhereAMarkIsOverruledAndTheResultCardShared() throws Exception {
        checkOnePage();
        RecyclerView list = openRecords();
        rows(list, 1).get(0).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.record.CheckHistoryFragment);
        View pager = top().getView();
        idleUntil(() -> HomeworkCheckTest.views(pager, com.cyvorio.rc.ocr.scanthing.widget.photoView.NewCheckView.class,
                new java.util.ArrayList<>()).stream().anyMatch(View::isClickable));
        // The wrong-answer count is read before overruling in the pager, so a drop of exactly one
        // can be checked.
        int wrongBefore = HomeworkDesk.wrongAnswers(user);
        HomeworkCheckTest.views(pager, com.cyvorio.rc.ocr.scanthing.widget.photoView.NewCheckView.class, new java.util.ArrayList<>())
                .stream().filter(View::isClickable).findFirst().get().performClick();
        idleUntil(() -> top() instanceof OcrCheckResultFragment);
        top().getView().findViewById(R.id.tv_commute).performClick();
        confirmDialog();
        idleUntil(() -> HomeworkDesk.wrongAnswers(user) == wrongBefore - 1);
        top().finish();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.record.CheckHistoryFragment);

        pager.findViewById(R.id.photo_check_hostory_share).performClick();
        idleUntil(() -> top() instanceof OcrResultShareFragment);
        idle(500);
        top().getView().findViewById(R.id.id_share_weixin).performClick();
        // Sharing the result card to WeChat credits 10 coins on the stub server.
        idleUntil(() -> HomeworkDesk.coins(user) == 10);
    }

    @Test
    public void theRecordOfAPageWithNoQuestionsSharesItsCard() throws Exception {
        // The no-question page ends on the common dialog. Its record still opens a pager whose
        // card can be shared.
        shootPageOf(0, () -> top() instanceof NewCommonDialog);
        backHome();
        RecyclerView list = openRecords();
        rows(list, 1).get(0).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.record.CheckHistoryFragment);
        idle(500);
        top().getView().findViewById(R.id.photo_check_hostory_share).performClick();
        idleUntil(() -> top() instanceof OcrResultShareFragment);
    }

    @Test
    public void theRecommendPanelSharesThroughTheShareClientAndEarnsCoinsOnce() throws Exception {
        ShootFragment shoot = steps.fragment(ShootFragment.class);
        idle(500);
        // If the share button is hidden, one back press clears whatever covers the camera.
        if (!shoot.getView().findViewById(R.id.id_share_iv).isShown()) {
            com.cyvorio.ocr.StartTest.pressBack(activity);
        }
        idleUntil(() -> shoot.getView().findViewById(R.id.id_share_iv).isShown());
        shoot.getView().findViewById(R.id.id_share_iv).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.dialog.RecommendDialog);
        View panel = top().getView();
        assertEquals("+10金币", ((android.widget.TextView) panel.findViewById(R.id.id_gold_count)).getText().toString());
        panel.findViewById(R.id.id_share_wx).performClick();
        // The first share shows the coin animation and credits 10 coins, after which the panel
        // hides its coin label.
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.dialog.GoldAnimationDialog);
        idleUntil(() -> HomeworkDesk.coins(user) == 10);
        idleUntil(() -> !panel.findViewById(R.id.id_gold_count).isShown());
        top().finish();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.dialog.RecommendDialog);
        panel.findViewById(R.id.id_share_qq).performClick();
        idle(1000);
        // A second share through QQ shows no animation and leaves the coins at 10, so coins are
        // paid only once.
        assertTrue(!(top() instanceof com.cyvorio.rc.ocr.dialog.GoldAnimationDialog));
        assertEquals(10, HomeworkDesk.coins(user));
    }

    @Test
    public void aQuestionAddedFromItsCheckIsInTheWrongBookUnderItsDayAndRemovedThere() throws Exception {
        HomeworkSingleCheckResultFragment check = takeAndCheck();
        // The first-use wrong-book note is confirmed if it shows, so it cannot block the mark.
        if (top() instanceof NewCommonDialog) {
            confirmDialog();
        }
        HomeworkCheckTest.views(check.getView(), com.cyvorio.rc.ocr.scanthing.widget.photoView.NewCheckView.class, new java.util.ArrayList<>())
                .stream().filter(View::isClickable).findFirst().get().performClick();
        idleUntil(() -> top() instanceof OcrCheckResultFragment);
        top().getView().findViewById(R.id.tv_add_group).performClick();
        idleUntil(() -> HomeworkDesk.wrongBook(user).size() == 1);
        backHome();

        activity.findViewById(R.id.id_wrong_question_note).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.record.WrongQuestionBookFragment);
        View book = top().getView();
        RecyclerView list = book.findViewById(R.id.recyclerview);
        idleUntil(() -> texts(book).contains("共1道错题待复习"));
        // The day row's text comes from DateUtils applied to today's time in seconds, so the entry
        // is filed under today.
        assertTrue(texts(list.getChildAt(0)).contains(com.cyvorio.rc.commons.helper.DateUtils.formatDateWithWeekday(System.currentTimeMillis() / 1000)));
        // The right-hand button starts edit mode. The day's select icon is tapped, then delete and
        // its confirmation empty the book.
        book.findViewById(R.id.tv_right).performClick();
        idle(300);
        list.getChildAt(0).findViewById(R.id.iv_selsect_time).performClick();
        idle(300);
        book.findViewById(R.id.tv_del).performClick();
        confirmDialog();
        idleUntil(() -> HomeworkDesk.wrongBook(user).isEmpty());
        idleUntil(() -> book.findViewById(R.id.view_enpty).isShown());
    }

    @Test
    public void aCertificateEarnedByACheckHangsOnTheHonorWallAndOpensItsDetail() throws Exception {
        // Ten lines earn the reward screen. Closing it records a certificate with the typed name.
        shootPageOf(10, () -> top() instanceof OcrRewardFragment);
        ((android.widget.EditText) top().getView().findViewById(R.id.id_edit_name)).setText("小明");
        top().getView().findViewById(R.id.id_close_btn).performClick();
        idleUntil(() -> HomeworkDesk.certificates(user).size() == 1);
        backHome();

        activity.findViewById(com.cyvorio.ocr.R.id.main_tab_fourth).performClick();
        activity.findViewById(com.cyvorio.ocr.R.id.rl_honor).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.record.RewardRecordFragment);
        RecyclerView wall = top().getView().findViewById(R.id.recycler_view);
        // The honor wall is ready once it holds a row and shows the current year.
        idleUntil(() -> wall.getAdapter().getItemCount() >= 1 && texts(wall).contains(
                new java.text.SimpleDateFormat("yyyy").format(new java.util.Date())));
        rows(wall, 1).get(0).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.record.OcrRewardRecordDetailDialog);
        // The certificate's detail dialog contains 10, the number of questions on the page.
        assertTrue(texts(top().getView()).contains("10"));
    }

    /** A guest taps the records entry and signs in with a new phone number; the records it opens. */
    ShootRecordFragment signInFromRecords() throws InterruptedException {
        // A guest user must exist before the records entry is tapped, because that tap leads to
        // the login screen.
        idleUntil(() -> AccountSteps.accounts().getUser() != null);
        activity.findViewById(R.id.tv_feedback).performClick();
        steps.agreePrivacy();
        idleUntil(() -> top() instanceof com.cyvorio.ocr.modules.login.LoginRegisterFragment);
        ((android.widget.EditText) steps.view(com.cyvorio.ocr.R.id.et_phone)).setText("13800000001");
        steps.view(com.cyvorio.ocr.R.id.tv_btn).performClick();
        idleUntil(() -> stubserver.AccountDesk.lastCode("13800000001") != null);
        steps.typeCode(stubserver.AccountDesk.lastCode("13800000001"));
        idleUntil(() -> steps.fragment(ShootRecordFragment.class) != null);
        // After the code is typed, the records screen opens. The new-user agreement is accepted,
        // and the account must then be logged in.
        steps.agreeAsNewUser();
        assertTrue(AccountSteps.accounts().isLoggedIn());
        return steps.fragment(ShootRecordFragment.class);
    }

    @Test
    public void aGuestSignsInFromTheRecordsEntryWhichThenOpensAndAnExpiredSessionLogsOut() throws Exception {
        ShootRecordFragment records = signInFromRecords();

        // The logout request for the current session runs on its own thread. The thread is joined
        // before the list is refreshed.
        Thread elsewhere = new Thread(() -> new com.solsabex.framework.network.HttpRequest<com.solsabex.framework.network.HttpResult>()
                .post(com.cyvorio.rc.commons.helper.ApiUrls.getLogoutUrl(), com.cyvorio.rc.commons.helper.ApiUrls.getLogoutParams(),
                        new com.solsabex.framework.network.HttpResult()));
        elsewhere.start();
        elsewhere.join();
        // The refresh hits the ended session. The app shows the expired-login dialog and drops the
        // login.
        pullToRefresh(records.getView().findViewById(R.id.id_swipe_refresh_layout));
        idleUntil(() -> steps.fragment(NewCommonDialog.class) != null);
        assertTrue(texts(steps.fragment(NewCommonDialog.class).getView()).contains("登录信息已过期"));
        assertTrue(!AccountSteps.accounts().isLoggedIn());
        steps.agreeAsNewUser();
        confirmDialog();
        // Confirming the dialog leads back to the login screen.
        idleUntil(() -> steps.fragment(com.cyvorio.ocr.modules.login.LoginRegisterFragment.class) != null);
    }

    @Test
    public void aGuestWhoSignsInFromTheRecordsSeesTheExampleChecksPictureInTheListAndItsPager() throws Exception {
        RecyclerView list = signInFromRecords().getView().findViewById(R.id.recycler_view);
        // For this new user the list holds only the example row. Its thumbnail and the pager's
        // picture must both load as bitmaps, with no load-failure toast.
        idleUntil(() -> items(list, 1) == 1 && rows(list, 1).size() == 1);
        android.widget.ImageView tile = rows(list, 1).get(0).findViewById(R.id.img_mini);
        idleUntil(() -> tile.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        rows(list, 1).get(0).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.rc.ocr.record.CheckHistoryFragment);
        View page = top().getView().findViewById(R.id.id_result_pic);
        idleUntil(() -> page.getBackground() instanceof android.graphics.drawable.BitmapDrawable);
        assertTrue(!AccountSteps.toasted("图片加载失败"));
    }

    @Test
    public void aGuestOpensTheGuideVideoThroughTheRouterWhichDownloadsAndPlaysIt() throws Exception {
        com.cyvorio.rc.commons.data.HomeConfig config = ((com.cyvorio.rc.commons.service.config.DataProvider) activity
                .getSystemService("cn.cyvorio.rc.parent_config")).getData();
        // Waits until the config holds its OCR part. The guide's cover, video URL and length are
        // passed from there as navigation arguments.
        idleUntil(() -> config.ocrConfig != null);
        Bundle args = new Bundle();
        args.putString("guide_cover", config.ocrConfig.coverImg);
        args.putString("guide_video", config.ocrConfig.videoUrl);
        args.putInt("guide_video_length", config.ocrConfig.videoLength);
        java.io.File video = new java.io.File(com.cyvorio.rc.ocr.scanthing.util.StorageUtil.getVideoDir(), "guide_video.mp4");
        // The cached video is deleted first, so the guide has to fetch it again.
        video.delete();
        ((com.cyvorio.rc.commons.service.router.RouterService) activity.getSystemService("com.cyvorio.module_manager"))
                .navigate(steps.fragment(com.cyvorio.ocr.modules.MainFragment.class), "MODULE_ID_CYVORIO_MAIN", "HomeworkCheckGuideFragment", args);
        idleUntil(() -> top() instanceof HomeworkCheckGuideFragment);
        android.widget.VideoView player = top().getView().findViewById(R.id.id_video_view);
        // The skip label shows the configured video length in seconds.
        assertEquals("跳过" + config.ocrConfig.videoLength + "S", ((android.widget.TextView) top().getView().findViewById(R.id.id_video_time)).getText().toString());
        // The player must be given the local file's path once the download has finished.
        idleUntil(() -> video.getPath().equals(shadowOf(player).getVideoURIString()));
        // The downloaded bytes must equal the stub server's tutor.mp4.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(video.toPath()),
                java.nio.file.Files.readAllBytes(new java.io.File("stubs/server/data/static/tutor.mp4").toPath())));
    }
}
