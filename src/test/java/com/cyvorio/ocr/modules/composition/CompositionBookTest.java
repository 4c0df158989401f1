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

/** The composition book, editor, teacher, camera and wrong-word screens (part 2) from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class CompositionBookTest {

    AccountSteps app;

    @Before
    public void start() throws Exception {
        app = new AccountSteps();
        View skip = app.activity.findViewById(R.id.id_skip_video);
        if (skip != null && skip.isShown()) {
            StartTest.leaveShootingGuide(app.activity);
        }
        idleUntil(() -> AccountSteps.accounts().getUser() != null);
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    /** Taps a view of the composition tab's header (the home list's first row). */
    void tapOnCompositionTab(int id) throws InterruptedException {
        app.activity.findViewById(R.id.main_tab_second).performClick();
        app.fragment(com.cyvorio.ocr.modules.MainFragment.class).setVisibleToUser(true);
        CompositionMainFragment home = app.fragment(CompositionMainFragment.class);
        RecyclerView list = home.getView().findViewById(R.id.rv_result);
        idleUntil(() -> {
            layout(list);
            return list.findViewById(id) != null;
        });
        list.findViewById(id).performClick();
    }

    CompositionBookFragment openBook() throws InterruptedException {
        tapOnCompositionTab(R.id.layout_to_book);
        idleUntil(() -> app.fragment(CompositionBookFragment.class) != null);
        return app.fragment(CompositionBookFragment.class);
    }

    /** The titles of the book's rows. */
    static String rows(CompositionBookFragment book) {
        RecyclerView list = book.getView().findViewById(R.id.recyclerview);
        layout(list);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tv_title);
            if (title != null) {
                titles.append(titles.length() > 0 ? "," : "").append(title.getText());
            }
        }
        return titles.toString();
    }

    OcrCompositionEditFragment newComposition(CompositionBookFragment book) throws InterruptedException {
        book.getView().findViewById(R.id.iv_add).performClick();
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
        assertTrue(book.getView().findViewById(R.id.view_empty).isShown());
        View editor = newComposition(book).getView();
        write(editor, "春游", "今天我们去春游。");
        assertEquals("共8", ((TextView) editor.findViewById(R.id.tv_word_count)).getText().toString());
        editor.findViewById(R.id.iv_back).performClick();
        idleUntil(() -> app.top() == book && rows(book).equals("春游"));

        app.top().getView().findViewById(R.id.iv_back).performClick();
        idleUntil(() -> !(app.top() instanceof CompositionBookFragment));
        app.signIn("13800000001");
        String user = StubServer.account(AccountSteps.accounts().getUser().token);
        idleUntil(() -> app.top() instanceof com.cyvorio.ocr.modules.MainFragment);
        CompositionBookFragment mine = openBook();
        idleUntil(() -> app.top() instanceof NewCommonDialog);
        assertEquals(mine, app.fragment(CompositionBookFragment.class));
        app.view(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> CompositionBookDesk.titles(user).equals(Arrays.asList("春游")));
        idleUntil(() -> rows(mine).equals("春游"));
        assertEquals("今天我们去春游。", CompositionBookDesk.content(user, "春游"));

        // Edit mode: check the row, delete it on the server.
        mine.getView().findViewById(R.id.tv_edit).performClick();
        RecyclerView list = mine.getView().findViewById(R.id.recyclerview);
        layout(list);
        list.findViewById(R.id.iv_check).performClick();
        mine.getView().findViewById(R.id.tv_delete).performClick();
        idleUntil(() -> app.top() instanceof NewCommonDialog);
        app.view(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> CompositionBookDesk.titles(user).isEmpty());
        idleUntil(() -> mine.getView().findViewById(R.id.view_empty).isShown());
    }
}
