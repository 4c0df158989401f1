/*
 * Drives the composition tab of a freshly started MainActivity against StubServer's library: the
 * home list and category filter, search with hot words and history, the composition detail, and
 * the idiom and quote drawers. start launches the activity, accepts the privacy dialog and waits
 * for the account service to hold a user, so every test begins as a guest on the home screen. The
 * static helpers titles, row, layout and texts are also used by CompositionCollectShareTest. row
 * and titles only see rows that have already been laid out, so callers lay the list out first.
 */
package com.cyvorio.ocr.modules.composition;

import static com.cyvorio.ocr.StartTest.idleUntil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.StartTest;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.BaseApp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubserver.CompositionDesk;
import stubserver.StubServer;

/** The composition tab from the app's start, against the stand-in server's library. */
@RunWith(RobolectricTestRunner.class)
public class CompositionScreensTest {

    MainActivity activity;

    @Before
    public void start() throws Exception {
        // stop comes before start, so start never runs while a server from an earlier test is
        // still up.
        StubServer.stop();
        StubServer.start();
        // Granted up front, so no permission prompt interrupts start-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // setup runs the activity's lifecycle through to resumed before the first wait.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> fragment(MainFragment.class) != null);
        // The privacy dialog comes first. An intro video may follow, and when it shows, it is
        // skipped and the button after it is clicked.
        agreePrivacy();
        View skip = activity.findViewById(R.id.id_skip_video);
        if (skip != null && skip.isShown()) {
            skip.performClick();
            activity.findViewById(R.id.txt_paizhao).performClick();
        }
        // The account service holds a user even before anyone signs in, and the tests read that
        // guest's token.
        idleUntil(() -> accounts().getUser() != null);
    }

    void agreePrivacy() throws InterruptedException {
        idleUntil(() -> top() instanceof PrivacyDialog);
        android.webkit.WebView page = top().getView().findViewById(R.id.webview_privacy);
        // Reports the privacy page as fully loaded (progress 100) through its WebChromeClient
        // before confirm is clicked.
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        top().getView().findViewById(R.id.confirm).performClick();
        idleUntil(() -> !(top() instanceof PrivacyDialog));
    }

    /** On the login screen: the phone, then the code the server texted to it. */
    void signIn(String phone) throws InterruptedException {
        idleUntil(() -> top() instanceof com.cyvorio.ocr.modules.login.LoginRegisterFragment
                || top() instanceof PrivacyDialog);
        if (top() instanceof PrivacyDialog) {
            agreePrivacy();
        }
        ((android.widget.EditText) top().getView().findViewById(R.id.et_phone)).setText(phone);
        top().getView().findViewById(R.id.tv_btn).performClick();
        idleUntil(() -> stubserver.AccountDesk.lastCode(phone) != null);
        com.cyvorio.rc.commons.widgets.VerifyCodeView code = top().getView().findViewById(R.id.codeView);
        // The code view takes one character per setText, so the texted code is fed in a character
        // at a time.
        for (char c : stubserver.AccountDesk.lastCode(phone).toCharArray()) {
            code.setText(String.valueOf(c));
        }
        idleUntil(() -> accounts().isLoggedIn());
    }

    static AccountService accounts() {
        // Fetches the account service by its registered name from the application context.
        return (AccountService) BaseApp.getAppContext().getSystemService("com.knownbox.ocr_login_service");
    }

    BaseUIFragment<?> top() {
        return BaseUIFragment.getTopFragment(activity.getSupportFragmentManager());
    }

    <T> T fragment(Class<T> type) {
        return StartTest.find(activity.getSupportFragmentManager(), type);
    }


    /** The titles of the material rows a list shows (header and footer rows have none). */
    static List<String> titles(RecyclerView list) {
        // A row counts only if it has both tv_title and iv_collect, which keeps out header and
        // footer rows.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null && list.getChildAt(i).findViewById(R.id.iv_collect) != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    static View row(RecyclerView list, String title) {
        // Does not lay the list out itself, and returns null when no bound row has exactly this
        // title.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.tv_title);
            if (view != null && view.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void layout(View view) {
        // 4000 high, so the whole short test library fits and every one of its rows is bound.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    CompositionMainFragment openCompositionTab() throws InterruptedException {
        activity.findViewById(R.id.main_tab_second).performClick();
        // The home fragment is fetched right after the tab click, without a wait. The list is then
        // laid out on each poll until a titled row appears.
        CompositionMainFragment home = fragment(CompositionMainFragment.class);
        RecyclerView list = home.getView().findViewById(R.id.rv_result);
        idleUntil(() -> {
            layout(list);
            return titles(list).size() > 0;
        });
        return home;
    }

    @Test
    public void homeListsTheGradesMaterialsFiltersByCategoryAndCollects() throws Exception {
        CompositionMainFragment home = openCompositionTab();
        RecyclerView list = home.getView().findViewById(R.id.rv_result);
        UserItem user = accounts().getUser();
        // A guest has no grade: the first grade's library shows.
        assertEquals("[美丽的春天, 生机勃勃, 万紫千红, 读书破万卷，下笔如有神。, 春风像一位温柔的母亲]", titles(list).toString());

        RecyclerView categories = home.getView().findViewById(R.id.rv_filter);
        layout(categories);
        // Five category chips. The fifth filters the list down to its two rows.
        assertEquals(5, categories.getChildCount());
        assertEquals("成语", ((TextView) categories.getChildAt(4).findViewById(R.id.tv_keyword)).getText().toString());
        categories.getChildAt(4).performClick();
        layout(list);
        assertEquals("[生机勃勃, 万紫千红]", titles(list).toString());

        row(list, "万紫千红").findViewById(R.id.iv_collect).performClick();
        // The server must record the collection for this user's account key.
        idleUntil(() -> CompositionDesk.collected(StubServer.account(user.token)).contains("i202|4"));
        // The row knows it is collected once the reply is back.
        idleUntil(() -> {
            // The second tap is made only after the row's MaterialInfo tag says collected, so it
            // removes the collection rather than adding it again.
            layout(list);
            View collected = row(list, "万紫千红");
            return collected != null && ((com.cyvorio.ocr.modules.model.MaterialInfo) collected
                    .findViewById(R.id.iv_collect).getTag()).collected;
        });
        layout(list);
        row(list, "万紫千红").findViewById(R.id.iv_collect).performClick();
        idleUntil(() -> CompositionDesk.collected(StubServer.account(user.token)).isEmpty());
    }

    static List<String> words(android.view.ViewGroup flow) {
        List<String> words = new ArrayList<>();
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Every child of the flow layout must be a TextView, or the cast throws.
            words.add(((TextView) flow.getChildAt(i)).getText().toString());
        }
        return words;
    }

    @Test
    public void searchShowsHotWordsSearchesAWordOrTypedTextAndKeepsTheHistory() throws Exception {
        CompositionMainFragment home = openCompositionTab();
        home.inputLayout.performClick();
        idleUntil(() -> top() instanceof CompositionSearchFragment);
        View search = top().getView();
        android.view.ViewGroup hot = search.findViewById(R.id.hotword_container);
        idleUntil(() -> hot.getChildCount() > 0);
        // The first batch of eight hot words, in server order.
        assertEquals("[春天, 我的妈妈, 坚持, 友谊, 读书, 秋天, 勤奋, 诚信]", words(hot).toString());

        // Tapping the first hot word searches for it and finds one composition.
        hot.getChildAt(0).performClick();
        RecyclerView list = search.findViewById(R.id.rv_result);
        idleUntil(() -> {
            layout(list);
            return titles(list).size() > 0;
        });
        assertEquals("[美丽的春天]", titles(list).toString());

        android.widget.EditText input = search.findViewById(R.id.et_input);
        input.setText("春");
        // Typed text is searched through the keyboard's search action, not a button.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        idleUntil(() -> {
            layout(list);
            return titles(list).size() == 2;
        });
        assertEquals("[美丽的春天, 春风像一位温柔的母亲]", titles(list).toString());
        // The history lists the newest search first: the typed text, then the hot word searched
        // earlier.
        assertEquals("[春, 春天]", words(search.findViewById(R.id.history_container)).toString());

        // The next batch of hot words follows, and the searched word now ranks first.
        search.findViewById(R.id.iv_change_hotword).performClick();
        // Waits until the first batch has been replaced: either its first word is gone or fewer
        // than eight words show.
        idleUntil(() -> !words(hot).contains("春天") || words(hot).size() < 8);
        assertEquals("[梦想, 感恩, 大自然, 成长, 春]", words(hot).toString());
    }

    /** The composition tab's header row (the list's first row). */
    static View header(RecyclerView list) {
        // Returns the first bound child, which is the header only while the list is scrolled to
        // its top.
        return list.getChildAt(0);
    }

    @Test
    public void detailShowsTheCompositionItsTagsAndIdiomsAndSendsAGuestToLogin() throws Exception {
        CompositionMainFragment home = openCompositionTab();
        RecyclerView list = home.getView().findViewById(R.id.rv_result);
        row(list, "美丽的春天").findViewById(R.id.layout_content).performClick();
        idleUntil(() -> top() instanceof OcrCompositionDetailFragment);
        View detail = top().getView();
        TextView content = detail.findViewById(R.id.tv_content);
        // The content loads later, so the wait ends on a word from the body.
        idleUntil(() -> content.getText().toString().contains("燕子"));
        assertEquals("美丽的春天", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        // The tags' texts are joined with no separator by texts.
        assertEquals("写景三年级", texts(detail.findViewById(R.id.tag_flow_layout)));
        // Exactly two idioms are listed under the composition.
        assertEquals(2, ((android.view.ViewGroup) detail.findViewById(R.id.ll_idiom_container)).getChildCount());
        assertEquals("0人已打分", ((TextView) detail.findViewById(R.id.tv_star_people_count)).getText().toString());

        // A guest (userId "0") is sent to the login page to collect.
        detail.findViewById(R.id.iv_collect).performClick();
        // The login fragment is looked for among all fragments, not only the top one.
        idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof com.cyvorio.ocr.modules.login.LoginRegisterFragment));
    }

    static String texts(View view) {
        // Any TextView, Button and EditText included, is a leaf, and its own text is returned.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder all = new StringBuilder();
        // A group's texts are joined depth-first with no separator. A view that is neither a
        // TextView nor a group adds an empty string.
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    @Test
    public void anIdiomOpensInTheDrawerWithItsCardsAndIsCollectedFromThere() throws Exception {
        CompositionMainFragment home = openCompositionTab();
        RecyclerView list = home.getView().findViewById(R.id.rv_result);
        String user = StubServer.account(accounts().getUser().token);
        row(list, "生机勃勃").findViewById(R.id.layout_content).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.ocr.modules.composition.dialog.IdiomDetailDialog);
        View drawer = top().getView();
        TextView collect = drawer.findViewById(R.id.tv_collect);
        RecyclerView cards = drawer.findViewById(R.id.content_rv);
        // The drawer is laid out on each poll, so its cards are bound and their text can be read.
        idleUntil(() -> {
            layout(drawer);
            return texts(cards).contains("欣欣向荣");
        });
        String shown = texts(drawer);
        // The definition's number, label and text run together, because texts adds no separators.
        assertTrue(shown, shown.contains("01释义形容自然界充满生命力") && shown.contains("死气沉沉"));
        assertEquals("生机勃勃", texts(drawer.findViewById(R.id.ll_word_container)));
        assertEquals("shēngjībóbó", texts(drawer.findViewById(R.id.ll_spell_container)));
        assertEquals("收藏", collect.getText().toString());

        // The collect toggle is checked twice over: the server's record and the button's label
        // must both change, first to collected, then back.
        drawer.findViewById(R.id.layout_collect).performClick();
        idleUntil(() -> CompositionDesk.collected(user).contains("i201|4"));
        idleUntil(() -> collect.getText().toString().equals("已收藏"));
        drawer.findViewById(R.id.layout_collect).performClick();
        idleUntil(() -> CompositionDesk.collected(user).isEmpty());
        idleUntil(() -> collect.getText().toString().equals("收藏"));
    }

    @Test
    public void aQuoteOpensInTheDrawerUnderItsTextAndSource() throws Exception {
        CompositionMainFragment home = openCompositionTab();
        RecyclerView list = home.getView().findViewById(R.id.rv_result);
        row(list, "读书破万卷，下笔如有神。").findViewById(R.id.layout_content).performClick();
        idleUntil(() -> top() instanceof com.cyvorio.ocr.modules.composition.dialog.IdiomDetailDialog);
        View drawer = top().getView();
        // The quote drawer fills in later, so the wait ends once its title view exists and has
        // text.
        idleUntil(() -> {
            layout(drawer);
            TextView title = drawer.findViewById(R.id.tv_material_title);
            return title != null && title.getText().length() > 0;
        });
        assertEquals("读书破万卷，下笔如有神。", ((TextView) drawer.findViewById(R.id.tv_material_title)).getText().toString());
        // The source line is shown under the quote's text.
        assertEquals("一 唐·杜甫", ((TextView) drawer.findViewById(R.id.tv_material_source)).getText().toString());
    }
}
