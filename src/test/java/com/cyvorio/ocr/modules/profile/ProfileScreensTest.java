package com.cyvorio.ocr.modules.profile;

import static com.cyvorio.ocr.modules.login.AccountSteps.accounts;
import static com.cyvorio.ocr.modules.login.AccountSteps.idleUntil;
import static com.cyvorio.ocr.modules.login.AccountSteps.texts;
import static com.cyvorio.ocr.modules.login.AccountSteps.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.login.AccountSteps;
import com.cyvorio.ocr.modules.login.LoginRegisterFragment;
import com.cyvorio.ocr.modules.profile.location.SelectSchoolNewFragment;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeUserNameFragment;
import com.cyvorio.ocr.modules.profile.settingInfo.SettingUserInfoFragment;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The "Mine" tab, settings and the personal-info editor, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /** Taps the view under root that shows this text. */
    static boolean tapText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (tapText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void mineShowsTheMemberWithServerRowsContactAboutAndLogoutAfterConfirming() throws Exception {
        AccountSteps app = new AccountSteps();
        app.signIn("13800000001");
        idleUntil(() -> app.fragment(LoginRegisterFragment.class) == null);
        View mine = app.fragment(ProfileMainFragment.class).getView();
        idleUntil(() -> texts(mine.findViewById(R.id.tv_username)).contains("王家长"));
        assertEquals(View.GONE, mine.findViewById(R.id.layout_tourist).getVisibility());
        idleUntil(() -> texts(mine.findViewById(R.id.rl_net_views_layout)).contains("学习报告"));

        mine.findViewById(R.id.rl_contact_we).performClick();
        idleUntil(() -> app.top() instanceof ContactWeFragment);
        assertEquals("400-555-0100", ((TextView) app.view(R.id.tv_contact_phone)).getText().toString());
        app.top().finish();

        mine.findViewById(R.id.rl_setting).performClick();
        idleUntil(() -> app.top() instanceof SettingFragment);
        app.view(R.id.rl_about).performClick();
        idleUntil(() -> app.top() instanceof AboutFragment);
        assertTrue(texts(app.view(R.id.tv_about_version)).startsWith("版本 "));
        app.top().finish();
        idleUntil(() -> app.top() instanceof SettingFragment);

        app.view(R.id.tv_logout).performClick();
        idleUntil(() -> app.top() instanceof NewCommonDialog);
        assertTrue(accounts().isLoggedIn());
        app.view(R.id.dialog_common_confirm).performClick();
        idleUntil(() -> !accounts().isLoggedIn() && app.fragment(SettingFragment.class) == null);
        idleUntil(() -> mine.findViewById(R.id.layout_tourist).getVisibility() == View.VISIBLE);
    }

    @Test
    public void personalInfoRefusesATakenNameSavesANewOneAndPicksASchoolBySearch() throws Exception {
        AccountSteps app = new AccountSteps();
        app.signIn("13800000001");
        idleUntil(() -> app.fragment(LoginRegisterFragment.class) == null);
        app.fragment(ProfileMainFragment.class).getView().findViewById(R.id.rl_user).performClick();
        idleUntil(() -> app.top() instanceof SettingUserInfoFragment);
        assertEquals("138 **** 0001", texts(app.view(R.id.tv_account_number)));

        app.view(R.id.rl_user_name_layout).performClick();
        idleUntil(() -> app.top() instanceof ChangeUserNameFragment);
        EditText name = app.view(R.id.et_change_user_name);
        // Names hold no spaces and at most ten characters.
        name.setText("王大明");
        name.getText().append(" ");
        assertEquals("王大明", name.getText().toString());
        name.setText("一二三四五六七八九十百");
        assertEquals("一二三四五六七八九十", name.getText().toString());
        name.setText("李同学");
        assertTrue(tapText(app.top().getView(), "完成"));
        idleUntil(() -> toasted("姓名不可用"));
        name.setText("王大明");
        assertTrue(tapText(app.top().getView(), "完成"));
        idleUntil(() -> app.top() instanceof SettingUserInfoFragment);
        idleUntil(() -> "王大明".equals(accounts().getUser().userName));
        assertEquals("王大明", texts(app.view(R.id.tv_user_name)));

        app.view(R.id.rl_school_info_layout).performClick();
        idleUntil(() -> app.top() instanceof SelectSchoolNewFragment);
        EditText search = app.view(R.id.edit_text_edt);
        search.setText("中关村");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = app.view(R.id.search_school_list);
        idleUntil(() -> results.getAdapter().getItemCount() == 1);
        results.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 720, 1280);
        assertTrue(texts(results).contains("北京市"));
        results.getChildAt(0).findViewById(R.id.search_school_layout).performClick();
        idleUntil(() -> "中关村第一小学".equals(accounts().getUser().schoolName));
        idleUntil(() -> texts(app.view(R.id.tv_school_info)).contains("中关村第一小学"));
    }
}
