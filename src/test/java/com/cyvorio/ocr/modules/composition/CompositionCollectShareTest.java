/*
 * Checks a signed-in user's collection and the share sheets of compositions and materials, driving
 * MainActivity through AccountSteps and reading what StubServer's CompositionDesk recorded. It
 * borrows layout, row and titles from CompositionScreensTest. As a result, lists are laid out 1080
 * by 4000, and only rows with a collect icon count as titles. openCompositionTab waits for the
 * tab's list to show a given title before a test touches a row. galleryImages and the count of
 * screenshot files each turn a save or share into a number that must rise by exactly one.
 */
package com.cyvorio.ocr.modules.composition;

import static com.cyvorio.ocr.StartTest.idleUntil;
import static com.cyvorio.ocr.modules.composition.CompositionScreensTest.layout;
import static com.cyvorio.ocr.modules.composition.CompositionScreensTest.row;
import static com.cyvorio.ocr.modules.composition.CompositionScreensTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.StartTest;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.ocr.modules.composition.dialog.MaterialShareFragment;
import com.cyvorio.ocr.modules.login.AccountSteps;
import com.cyvorio.ocr.modules.login.LoginRegisterFragment;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.cyvorio.rc.ocr.composition.CompositionShareFragment;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.CompositionDesk;
import stubserver.StubServer;

/** The collection of a signed-in user, and the share sheets of compositions and materials. */
@RunWith(RobolectricTestRunner.class)
public class CompositionCollectShareTest {

    AccountSteps app;

    @Before
    public void start() throws Exception {
        // Every test starts from the home screen that AccountSteps.atHome returns.
        app = AccountSteps.atHome();
    }

    /** The composition tab once its list shows this title. */
    RecyclerView openCompositionTab(String title) throws InterruptedException {
        app.activity.findViewById(R.id.main_tab_second).performClick();
        // Waits for the fragment and its view both, since the list is taken from that view.
        idleUntil(() -> app.fragment(CompositionMainFragment.class) != null
                && app.fragment(CompositionMainFragment.class).getView() != null);
        RecyclerView list = app.fragment(CompositionMainFragment.class).getView().findViewById(R.id.rv_result);
        // Lays the list out again on each poll, because rows are only bound by a layout pass.
        idleUntil(() -> {
            layout(list);
            return titles(list).contains(title);
        });
        return list;
    }

    /**
     * Pictures kept by the gallery: rows added to the media store's image table and not taken back
     * (the host takes a row back when writing its picture fails; pom.xml opens java.io for that write).
     */
    public static int galleryImages() {
        // Reads the recorded inserts and deletes of the application's content resolver.
        org.robolectric.shadows.ShadowContentResolver resolver =
                shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        int count = 0;
        for (org.robolectric.shadows.ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            // Only inserts into the external image table count, but every recorded delete is
            // subtracted whatever its Uri. For example, three image inserts and one delete give 2.
            count += insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? 1 : 0;
        }
        return count - resolver.getDeleteStatements().size();
    }

    @Test
    public void aMemberSeesBothCollectionsNewestFirstAndDeletesTheCheckedOnes() throws Exception {
        app.signIn("13800000001");
        idleUntil(() -> app.fragment(LoginRegisterFragment.class) == null);
        String user = StubServer.account(AccountSteps.accounts().getUser().token);
        // The member's third grade shows the third grade's compositions.
        RecyclerView list = openCompositionTab("我的妈妈");
        // Two compositions, then two materials, collected in this order; the shelf's ordering
        // below depends on it.
        String[] collect = {"美丽的春天", "我的妈妈", "无微不至", "读书破万卷，下笔如有神。"};
        for (int i = 0; i < collect.length; i++) {
            // count is a fresh copy for each pass, because a lambda may only capture a final or
            // effectively final local.
            int count = i + 1;
            row(list, collect[i]).findViewById(R.id.iv_collect).performClick();
            idleUntil(() -> CompositionDesk.collected(user).size() == count);
            // The list is laid out again before the next row lookup reads it.
            layout(list);
        }
        list.findViewById(R.id.layout_to_collect).performClick();
        idleUntil(() -> app.top() instanceof CompositionCollectFragment);
        RecyclerView shelf = app.view(R.id.recyclerview);
        idleUntil(() -> {
            layout(shelf);
            return titles(shelf).size() == 2;
        });
        // Newest first: 美丽的春天 was collected before 我的妈妈, so 我的妈妈 comes first. The header counts
        // the two.
        assertEquals("[我的妈妈, 美丽的春天]", titles(shelf).toString());
        assertTrue(AccountSteps.texts(shelf).contains("已收藏 2 篇"));

        app.view(R.id.tv_material).performClick();
        idleUntil(() -> {
            layout(shelf);
            // The materials tab is newest first too: the quote, collected last, heads the list.
            return titles(shelf).toString().equals("[读书破万卷，下笔如有神。, 无微不至]");
        });
        app.view(R.id.tv_edit).performClick();
        layout(shelf);
        row(shelf, "无微不至").findViewById(R.id.iv_check).performClick();
        app.view(R.id.tv_delete).performClick();
        // The dialog must both be on top and show its delete question before confirm is clicked.
        idleUntil(() -> app.top() instanceof com.cyvorio.rc.ocr.dialog.NewCommonDialog && app.top().getView() != null
                && AccountSteps.texts(app.top().getView()).contains("是否确认删除"));
        app.view(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> !CompositionDesk.collected(user).contains("i203|4"));
        // The other three entries stay on the server in the order they were collected.
        assertEquals(Arrays.asList("c101", "c102", "q301|2"), CompositionDesk.collected(user));
        idleUntil(() -> {
            layout(shelf);
            return titles(shelf).toString().equals("[读书破万卷，下笔如有神。]");
        });
    }

    /** How many of the detail's own rating stars are lit. */
    static int litStars(View detail) {
        // Lottie children are skipped. Every other child must be an ImageView, or the cast throws.
        android.view.ViewGroup stars = detail.findViewById(R.id.rl_comment_container);
        int lit = 0;
        for (int i = 0; i < stars.getChildCount(); i++) {
            View star = stars.getChildAt(i);
            // A star counts as lit when its drawable was created from the light star resource.
            if (!(star instanceof com.airbnb.lottie.LottieAnimationView) && shadowOf(((ImageView) star).getDrawable())
                    .getCreatedFromResId() == R.drawable.compsition_detail_comment_star_light) {
                lit++;
            }
        }
        return lit;
    }

    @Test
    public void aMembersRatingShowsAsTheirOwnStarsWhenTheCompositionIsOpenedAgain() throws Exception {
        app.signIn("13800000001");
        idleUntil(() -> app.fragment(LoginRegisterFragment.class) == null);
        RecyclerView list = openCompositionTab("美丽的春天");
        row(list, "美丽的春天").findViewById(R.id.layout_content).performClick();
        // The wait ends only once the detail has loaded and shows that nobody has rated yet.
        idleUntil(() -> app.top() instanceof OcrCompositionDetailFragment
                && ((TextView) app.view(R.id.tv_star_people_count)).getText().toString().equals("0人已打分"));
        android.view.ViewGroup stars = app.view(R.id.rl_comment_container);
        // The star tagged 3 is clicked, and once the rating is submitted the detail must show four
        // lit stars when reopened.
        stars.findViewWithTag(3).performClick();
        app.view(R.id.tv_submit).performClick();
        idleUntil(() -> AccountSteps.toasted("评分成功"));
        app.view(R.id.iv_back).performClick();
        idleUntil(() -> app.top() instanceof MainFragment);

        // The home list is laid out again after coming back, before the same row is looked up.
        layout(list);
        row(list, "美丽的春天").findViewById(R.id.layout_content).performClick();
        idleUntil(() -> app.top() instanceof OcrCompositionDetailFragment
                && ((TextView) app.view(R.id.tv_star_people_count)).getText().toString().equals("1人已打分"));
        // On reopening, one rater is recorded, and the member's own rating shows as four lit
        // stars.
        assertEquals(4, litStars(app.top().getView()));
    }

    @Test
    public void aGuestIsSentToSignInFirstAndThenSeesTheCollection() throws Exception {
        RecyclerView list = openCompositionTab("美丽的春天");
        list.findViewById(R.id.layout_to_collect).performClick();
        // The privacy dialog may come before the login screen, so either one ends the wait.
        idleUntil(() -> app.top() instanceof LoginRegisterFragment || app.top() instanceof PrivacyDialog);
        if (app.top() instanceof PrivacyDialog) {
            app.agreePrivacy();
        }
        ((android.widget.EditText) app.view(R.id.et_phone)).setText("13800000002");
        app.view(R.id.tv_btn).performClick();
        idleUntil(() -> stubserver.AccountDesk.lastCode("13800000002") != null);
        app.typeCode(stubserver.AccountDesk.lastCode("13800000002"));
        // After sign-in the app goes on to the collection itself, and the login fragment is gone.
        idleUntil(() -> app.fragment(CompositionCollectFragment.class) != null);
        assertEquals(null, app.fragment(LoginRegisterFragment.class));
    }

    @Test
    public void aMaterialsShareCardShowsItsTextAndTheAppsQrCodeAndGoesToTheGallery() throws Exception {
        RecyclerView list = openCompositionTab("生机勃勃");
        row(list, "生机勃勃").findViewById(R.id.iv_share).performClick();
        idleUntil(() -> app.top() instanceof MaterialShareFragment);
        View sheet = app.top().getView();
        // The card fills in later, so the wait ends when its text includes a word that is only on
        // the card.
        idleUntil(() -> AccountSteps.texts(sheet.findViewById(R.id.shareView)).contains("欣欣向荣"));
        String card = AccountSteps.texts(sheet.findViewById(R.id.shareView));
        assertEquals("生机勃勃", AccountSteps.texts(sheet.findViewById(R.id.ll_word_container)));
        assertEquals("shēngjībóbó", AccountSteps.texts(sheet.findViewById(R.id.ll_spell_container)));
        assertTrue(card, card.contains("形容自然界充满生命力"));
        ImageView qr = sheet.findViewById(R.id.id_qr_iv);
        // The QR code must be a generated bitmap, not a resource drawable.
        assertTrue(qr.getDrawable() instanceof BitmapDrawable);

        // Lays the sheet out at 1080 by 4000, so its card has a nonzero size when the save handler
        // renders it.
        layout(sheet);
        int before = galleryImages();
        sheet.findViewById(R.id.id_save_gallery).performClick();
        // The save is synchronous: exactly one image row must be added with no idle in between,
        // and a success toast must show.
        assertEquals(before + 1, galleryImages());
        assertTrue(AccountSteps.toasted("图片保存成功"));
    }

    @Test
    public void aCompositionsShareSheetShowsItAndSharesItsPictureToWeChat() throws Exception {
        RecyclerView list = openCompositionTab("美丽的春天");
        row(list, "美丽的春天").findViewById(R.id.iv_share).performClick();
        idleUntil(() -> app.top() instanceof CompositionShareFragment);
        View sheet = app.top().getView();
        assertEquals("美丽的春天", ((TextView) sheet.findViewById(R.id.tv_share_title)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.tv_share_content)).getText().toString().startsWith("春天来了"));
        assertNotNull(((ImageView) sheet.findViewById(R.id.iv_share_qr)).getDrawable());

        // The share goes out as a picture of the card, saved first.
        layout(sheet);
        File shots = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "screenshot");
        // list() gives null while the screenshot folder does not exist yet, which counts as 0.
        int before = shots.list() == null ? 0 : shots.list().length;
        sheet.findViewById(R.id.id_share_weixin).performClick();
        // Sharing writes exactly one new screenshot synchronously, before the click returns.
        assertEquals(before + 1, shots.list().length);
        sheet.findViewById(R.id.tv_cancel).performClick();
        // Cancel closes the sheet and goes back to the main screen.
        idleUntil(() -> app.top() instanceof MainFragment);
    }
}
