/*
 * Robolectric tests that drive the composition tab's think map, starting from a home screen that
 * AccountSteps builds before each test. openThinkMap taps the tab, waits for the composition list
 * to lay out its header row and opens the map. study taps a node's study button and waits for the
 * examples pager; the tests then close the pager with its next button to return to the map.
 * Progress is checked both on screen and against CompositionDesk's record of studied nodes per
 * user. Nodes must be studied in map order, because each one unlocks only after the one before it.
 */
package com.cyvorio.ocr.modules.composition;

import static com.cyvorio.ocr.StartTest.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.StartTest;
import com.cyvorio.ocr.modules.MainFragment;
import com.cyvorio.ocr.modules.login.AccountSteps;
import com.cyvorio.ocr.modules.profile.settingInfo.NewChangeGradeDialog;
import com.cyvorio.ocr.widgets.thinkmap.NodeView;
import com.cyvorio.ocr.widgets.thinkmap.TreeView;
import com.cyvorio.rc.ocr.widgets.wheelview.WheelView;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.CompositionDesk;
import stubserver.StubServer;

/** The think map from the composition tab: units, locked nodes, studying examples, the grade picker. */
@RunWith(RobolectricTestRunner.class)
public class ThinkMapTest {

    /**
     * Set again before every test. Its activity, fragment lookup, top() and view() are what every
     * helper here reads.
     */
    AccountSteps app;

    @Before
    public void start() throws Exception {
        app = AccountSteps.atHome();
    }

    /** The composition tab, then the think-map entry of its header (the list's first row). */
    ThinkMapFragment openThinkMap() throws InterruptedException {
        app.activity.findViewById(R.id.main_tab_second).performClick();
        // Both the fragment and its view are checked: the fragment can be found before its view
        // exists, and the next line dereferences getView().
        idleUntil(() -> app.fragment(CompositionMainFragment.class) != null
                && app.fragment(CompositionMainFragment.class).getView() != null);
        RecyclerView list = app.fragment(CompositionMainFragment.class).getView().findViewById(R.id.rv_result);
        // The header row exists only after the recycler has laid out. Layout is therefore forced
        // on every poll, not once, since one early layout could run before the adapter has data.
        idleUntil(() -> {
            CompositionScreensTest.layout(list);
            return list.findViewById(R.id.layout_to_thinkmap) != null;
        });
        list.findViewById(R.id.layout_to_thinkmap).performClick();
        idleUntil(() -> app.top() instanceof ThinkMapFragment);
        // The wait needs children as well as visibility, so that node() has NodeViews to search
        // when a test calls it.
        TreeView tree = app.view(R.id.edit_map_tree_view);
        idleUntil(() -> tree.getVisibility() == View.VISIBLE && tree.getChildCount() > 0);
        return (ThinkMapFragment) app.top();
    }

    /**
     * Searches the tree's direct children in order, casting each to NodeView, and matches the node
     * data's content exactly. Instead of returning null it fails the test, naming the missing
     * node.
     */
    static NodeView node(TreeView tree, String content) {
        for (int i = 0; i < tree.getChildCount(); i++) {
            NodeView view = (NodeView) tree.getChildAt(i);
            if (content.equals(view.getTreeNode().getData().content)) {
                return view;
            }
        }
        throw new AssertionError("no node " + content);
    }

    /** Studies a node: its button opens the examples, "next" closes them again. */
    ViewPager study(View map, String node) throws InterruptedException {
        // The tree is looked up under the map view the caller holds, not through app.view, so a
        // map view kept from before still works after returning from the study screen.
        node(map.findViewById(R.id.edit_map_tree_view), node).findViewById(R.id.tv_to_study).performClick();
        idleUntil(() -> app.top() instanceof CompositionStudyFragment);
        ViewPager pager = app.view(R.id.id_view_pager);
        // The pager gets children only after its adapter is set and a layout pass has run. The
        // study screen is then laid out as a whole so that texts() reads laid-out pages.
        idleUntil(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        CompositionScreensTest.layout(app.top().getView());
        return pager;
    }

    /**
     * A synthetic tap at the view's horizontal centre and the given y: a DOWN, then an UP 50 ms
     * later at the same point. Both are dispatched straight to the view, so the view's own touch
     * handling decides what the tap selects.
     */
    void tap(View view, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, view.getWidth() / 2f, y, 0));
    }

    @Test
    public void nodesUnlockOneByOneAsTheyAreStudiedAndAnotherGradeShowsItsMaps() throws Exception {
        View map = openThinkMap().getView();
        // The current user's token is turned into the stub server's account key. That key is used
        // below to read which nodes the account has recorded as studied.
        String user = StubServer.account(AccountSteps.accounts().getUser().token);
        assertEquals("写一处景物", ((TextView) map.findViewById(R.id.tv_title)).getText().toString());
        // A guest starts at the third grade's first volume; the grade has two units.
        assertEquals("三年级上", ((TextView) map.findViewById(R.id.tv_change_grade)).getText().toString());
        assertEquals(2, ((RecyclerView) map.findViewById(R.id.titleRV)).getAdapter().getItemCount());

        // The second node stays locked until the first is studied.
        node(map.findViewById(R.id.edit_map_tree_view), "中间：按顺序描写").findViewById(R.id.tv_to_study).performClick();
        // Tapping a locked node's button only shows a toast. No screen opens, so the test carries
        // on with the same map.
        assertTrue(AccountSteps.toasted("还未解锁"));
        ViewPager pager = study(map, "开头：点明景物");
        assertEquals(2, pager.getAdapter().getCount());
        String page = AccountSteps.texts(pager.getChildAt(0));
        assertTrue(page, page.contains("秋天的校园") && page.contains("开门见山") && !page.contains("银杏"));
        // The record is written asynchronously, so the test polls. Comparing the whole list with
        // [n1] also rules out a duplicate or an extra entry for unit x3101.
        idleUntil(() -> CompositionDesk.studied(user, "x3101").equals(Arrays.asList("n1")));
        app.view(R.id.tv_next).performClick();
        idleUntil(() -> app.top() instanceof ThinkMapFragment);

        pager = study(map, "中间：按顺序描写");
        page = AccountSteps.texts(pager.getChildAt(0));
        assertTrue(page, page.contains("银杏") && page.contains("由远及近"));
        idleUntil(() -> CompositionDesk.studied(user, "x3101").equals(Arrays.asList("n1", "n2")));
        app.view(R.id.tv_next).performClick();
        idleUntil(() -> app.top() instanceof ThinkMapFragment);

        // The tips, then the fourth grade picked on the grade wheel.
        map.findViewById(R.id.iv_tip).performClick();
        idleUntil(() -> AccountSteps.texts(app.top().getView()).contains("学一学"));
        app.view(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> app.top() instanceof ThinkMapFragment);
        map.findViewById(R.id.tv_change_grade).performClick();
        idleUntil(() -> app.top() instanceof NewChangeGradeDialog);
        WheelView grades = app.view(R.id.wheel_grade);
        CompositionScreensTest.layout(app.top().getView());
        // Each pass moves the wheel by at most two rows: steps is 3 minus the current item,
        // clamped to -2..2, and the tap lands that many fifths of the wheel's height from its
        // centre. From item 0, steps is 2 and the tap lands at 0.5h + 0.4h = 0.9h; from item 2,
        // steps is 1 and it lands at 0.7h. The half-second idle lets the wheel settle before its
        // current item is read again.
        while (grades.getCurrentItem() != 3) {
            int steps = Math.max(-2, Math.min(2, 3 - grades.getCurrentItem()));
            tap(grades, grades.getHeight() / 2f + steps * grades.getHeight() / 5f);
            StartTest.idle(500);
        }
        app.view(R.id.btn_wheel_ok).performClick();
        // The title is waited on as well, because the map fragment is back on top before the new
        // grade's map has loaded.
        idleUntil(() -> app.top() instanceof ThinkMapFragment
                && ((TextView) map.findViewById(R.id.tv_title)).getText().toString().equals("写一次活动"));
        assertEquals("四年级上", ((TextView) map.findViewById(R.id.tv_change_grade)).getText().toString());
    }

    @Test
    public void aUnitStudiedThroughShowsAllItsExamplesInFullAlsoOnTheNextVisit() throws Exception {
        View map = openThinkMap().getView();
        RecyclerView units = map.findViewById(R.id.titleRV);
        CompositionScreensTest.layout(map);
        // Child 1 is the second unit's row. The layout on the line before makes sure that row
        // exists.
        units.getChildAt(1).findViewById(R.id.tv_unit).performClick();
        idleUntil(() -> ((TextView) map.findViewById(R.id.tv_title)).getText().toString().equals("写一个人"));
        // See all starts out disabled for this unit. The loop studies both of its nodes in order,
        // since the second unlocks only after the first.
        assertFalse(map.findViewById(R.id.tv_see_all).isEnabled());
        for (String node : new String[]{"外貌", "事例"}) {
            study(map, node);
            app.view(R.id.tv_next).performClick();
            idleUntil(() -> app.top() instanceof ThinkMapFragment);
        }
        assertTrue(map.findViewById(R.id.tv_see_all).isEnabled());

        // Leaving and coming back: the server's record of studied nodes unlocks "see all" again.
        map.findViewById(R.id.iv_back).performClick();
        idleUntil(() -> app.top() instanceof MainFragment);
        // Reopening builds a new map fragment, so after this point see all can only be enabled
        // from the server's record of studied nodes.
        View again = openThinkMap().getView();
        CompositionScreensTest.layout(again);
        ((RecyclerView) again.findViewById(R.id.titleRV)).getChildAt(1).findViewById(R.id.tv_unit).performClick();
        // The unit list of the new view is laid out before its second row is tapped, and see all
        // is polled because the record arrives asynchronously.
        idleUntil(() -> again.findViewById(R.id.tv_see_all).isEnabled());
        again.findViewById(R.id.tv_see_all).performClick();
        idleUntil(() -> app.top() instanceof CompositionStudyFragment);
        ViewPager pager = app.view(R.id.id_view_pager);
        idleUntil(() -> pager.getChildCount() > 0);
        CompositionScreensTest.layout(app.top().getView());
        String page = AccountSteps.texts(pager.getChildAt(0));
        // The first page alone must hold both examples' text and both nodes' explanations, so see
        // all puts the whole unit on that page.
        assertTrue(page, page.contains("圆圆的脸") && page.contains("尺子")
                && page.contains("外貌详解抓住外貌特点") && page.contains("事例详解用一件小事"));
    }
}
