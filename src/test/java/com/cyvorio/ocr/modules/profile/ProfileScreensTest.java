/*
 * Robolectric tests that sign a user in against the local server and drive the Mine tab, settings,
 * the personal-info editor and the think-map grade picker through real taps. They poll with
 * idleUntil until each screen or saved value appears. Checks cover both what the server stored,
 * through AccountService's cached user, and what each screen then shows. Static helpers tap a view
 * by its text, fake touches on a wheel, map FileProvider URIs to the files the camera and crop
 * flow writes, and read an uploaded avatar back over HTTP.
 */
package com.cyvorio.ocr.modules.profile;

import static com.cyvorio.ocr.modules.login.AccountSteps.accounts;
import static com.cyvorio.ocr.modules.login.AccountSteps.idleUntil;
import static com.cyvorio.ocr.modules.login.AccountSteps.texts;
import static com.cyvorio.ocr.modules.login.AccountSteps.toasted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.composition.ThinkMapFragment;
import com.cyvorio.ocr.modules.login.AccountSteps;
import com.cyvorio.ocr.modules.login.LoginRegisterFragment;
import com.cyvorio.ocr.modules.profile.location.SelectSchoolNewFragment;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeFaceDialog;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeGradeDialog;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeIdentityDialog;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeSexDialog;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeTextBookDialog;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeTextBookFragment;
import com.cyvorio.ocr.modules.profile.settingInfo.ChangeUserNameFragment;
import com.cyvorio.ocr.modules.profile.settingInfo.NewChangeGradeDialog;
import com.cyvorio.ocr.modules.profile.settingInfo.SettingUserInfoFragment;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.lesson.Textbook;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.dialog.RecommendDialog;
import com.cyvorio.rc.ocr.record.RewardRecordFragment;
import com.cyvorio.rc.ocr.widgets.wheelview.WheelView;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The "Mine" tab, settings and the personal-info editor, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    /** Taps the view under root that shows this text. */
    static boolean tapText(View root, String text) {
        // Only an exact text match counts. performClick's result is returned, so a matching view
        // with no click listener gives false and the search goes on to later siblings.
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
        // signIn returns once logged in, but the login screen may still be on top, so this waits
        // for it to go before the Mine view is read.
        idleUntil(() -> app.fragment(LoginRegisterFragment.class) == null);
        View mine = app.fragment(ProfileMainFragment.class).getView();
        // The member's name comes back from the server after login, so it is polled rather than
        // asserted at once.
        idleUntil(() -> texts(mine.findViewById(R.id.tv_username)).contains("王家长"));
        assertEquals(View.GONE, mine.findViewById(R.id.layout_tourist).getVisibility());
        // The server-driven rows get their own wait before any of them is clicked.
        idleUntil(() -> texts(mine.findViewById(R.id.rl_net_views_layout)).contains("学习报告"));

        // FAQ and feedback open the configured pages, honours the member's records.
        int[] rows = {R.id.rl_problem, R.id.rl_feedback, R.id.rl_honor};
        // null marks the honours row, which opens RewardRecordFragment instead of a web page; the
        // other two are matched by a part of the WEBURL argument.
        String[] pages = {"/web/ocr/question.html", "/web/ocr/feedback.html", null};
        for (int i = 0; i < rows.length; i++) {
            mine.findViewById(rows[i]).performClick();
            // Copied to a local so the lambda can capture this pass's value; i itself is not
            // effectively final.
            String page = pages[i];
            idleUntil(() -> page == null ? app.top() instanceof RewardRecordFragment
                    : app.top() instanceof WebFragment && app.top().getArguments().getString(WebFragment.WEBURL).contains(page));
            // The shown class is kept before finish, so the wait below can check that this exact
            // screen has gone before the next row is tapped.
            Class<?> shown = app.top().getClass();
            app.top().finish();
            idleUntil(() -> app.fragment(shown) == null);
        }

        mine.findViewById(R.id.rl_contact_we).performClick();
        idleUntil(() -> app.top() instanceof ContactWeFragment);
        assertEquals("400-555-0100", ((TextView) app.view(R.id.tv_contact_phone)).getText().toString());
        // No wait follows, because the settings tap below goes through the held Mine view, not
        // through top().
        app.top().finish();

        mine.findViewById(R.id.rl_setting).performClick();
        idleUntil(() -> app.top() instanceof SettingFragment);
        app.view(R.id.rl_about).performClick();
        idleUntil(() -> app.top() instanceof AboutFragment);
        // Only the prefix is checked, so the assertion holds for any version string the build
        // carries.
        assertTrue(texts(app.view(R.id.tv_about_version)).startsWith("版本 "));
        app.top().finish();
        // Each sub-screen is closed and settings is back on top before the next row, because
        // view() reads the top fragment.
        idleUntil(() -> app.top() instanceof SettingFragment);

        app.view(R.id.rl_supported_type).performClick();
        idleUntil(() -> app.top() instanceof WebFragment);
        assertTrue(app.top().getArguments().getString(WebFragment.WEBURL).endsWith("/web/ocr/explain.html"));
        app.top().finish();
        idleUntil(() -> app.top() instanceof SettingFragment);
        app.view(R.id.rl_recommand).performClick();
        idleUntil(() -> app.top() instanceof RecommendDialog);
        ((RecommendDialog) app.top()).dismiss();
        idleUntil(() -> app.top() instanceof SettingFragment);

        app.view(R.id.tv_logout).performClick();
        idleUntil(() -> app.top() instanceof NewCommonDialog);
        // Still logged in while the confirm dialog is up: the logout tap by itself only asks.
        assertTrue(accounts().isLoggedIn());
        app.view(R.id.dialog_common_confirm).performClick();
        // Confirming both logs out and closes settings; after that, the Mine header switches back
        // to the guest layout.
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
        // The account number is shown masked and grouped; the expected string fixes both the
        // spacing and which digits are hidden.
        assertEquals("138 **** 0001", texts(app.view(R.id.tv_account_number)));

        app.view(R.id.rl_user_name_layout).performClick();
        idleUntil(() -> app.top() instanceof ChangeUserNameFragment);
        EditText name = app.view(R.id.et_change_user_name);
        // Names hold no spaces and at most ten characters.
        name.setText("王大明");
        // Appending after setText checks that the no-space filter also applies to edits, not only
        // to text set whole.
        name.getText().append(" ");
        assertEquals("王大明", name.getText().toString());
        // Eleven characters go in and ten are kept: the length limit cuts the excess rather than
        // refusing the whole text.
        name.setText("一二三四五六七八九十百");
        assertEquals("一二三四五六七八九十", name.getText().toString());
        // This name is refused as taken: the screen stays put and a toast reports it.
        name.setText("李同学");
        assertTrue(tapText(app.top().getView(), "完成"));
        idleUntil(() -> toasted("姓名不可用"));
        name.setText("王大明");
        assertTrue(tapText(app.top().getView(), "完成"));
        idleUntil(() -> app.top() instanceof SettingUserInfoFragment);
        // The cached user is polled, not read once, since it may update after the info screen has
        // returned.
        idleUntil(() -> "王大明".equals(accounts().getUser().userName));
        assertEquals("王大明", texts(app.view(R.id.tv_user_name)));

        app.view(R.id.rl_school_info_layout).performClick();
        idleUntil(() -> app.top() instanceof SelectSchoolNewFragment);
        // The search is run only after the province list has an adapter, that is, once the
        // screen's own load has finished.
        idleUntil(() -> ((android.widget.ListView) app.view(R.id.province_list)).getAdapter() != null);
        EditText search = app.view(R.id.edit_text_edt);
        search.setText("中关村");
        // Fires the search the way the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView results = app.view(R.id.search_school_list);
        idleUntil(() -> results.getAdapter().getItemCount() == 1);
        // Measured and laid out by hand at 720 by 1280 so the RecyclerView creates its row views;
        // without that, getChildAt(0) would have no row to tap.
        results.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 720, 1280);
        assertTrue(texts(results).contains("北京市"));
        results.getChildAt(0).findViewById(R.id.search_school_layout).performClick();
        // Picking a result saves the school; the cached user is polled first, then the label on
        // the info screen.
        idleUntil(() -> "中关村第一小学".equals(accounts().getUser().schoolName));
        idleUntil(() -> texts(app.view(R.id.tv_school_info)).contains("中关村第一小学"));
    }

    @Test
    public void personalInfoPickersAvatarAndTextbookAreSavedAndCached() throws Exception {
        AccountSteps app = new AccountSteps();
        app.signIn("13800000001");
        idleUntil(() -> app.fragment(LoginRegisterFragment.class) == null);
        app.fragment(ProfileMainFragment.class).getView().findViewById(R.id.rl_user).performClick();
        idleUntil(() -> app.top() instanceof SettingUserInfoFragment);
        // Kept to compare its token after the several saves below.
        UserItem user = accounts().getUser();

        app.view(R.id.rl_user_sex_layout).performClick();
        idleUntil(() -> app.top() instanceof ChangeSexDialog);
        app.view(R.id.tv_girl).performClick();
        // 2 is the sex value the girl option saves, and the dialog must also have closed.
        idleUntil(() -> accounts().getUser().sex == 2 && app.top() instanceof SettingUserInfoFragment);
        assertEquals("女", texts(app.view(R.id.tv_user_sex)));

        app.view(R.id.rl_user_birthday_layout).performClick();
        // The birthday picker is a plain DatePickerDialog, not a BaseUIFragment, so it is taken
        // from ShadowDialog instead of top().
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March; the date is saved as 2015-3-5
        // with no zero padding.
        date.updateDate(2015, 2, 5);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> "2015-3-5".equals(accounts().getUser().birthday));
        idleUntil(() -> "2015-3-5".equals(texts(app.view(R.id.tv_user_birthday))));

        app.view(R.id.rl_user_grade_layout).performClick();
        idleUntil(() -> app.top() instanceof ChangeGradeDialog);
        app.view(R.id.tv_grade_4).performClick();
        idleUntil(() -> accounts().getUser().grade == 4 && app.top() instanceof SettingUserInfoFragment);
        assertEquals("四年级", texts(app.view(R.id.tv_user_grade)));

        app.view(R.id.rl_role_type_layout).performClick();
        idleUntil(() -> app.top() instanceof ChangeIdentityDialog);
        app.view(R.id.tv_teacher).performClick();
        // 3 is the identity value the teacher option saves, and the role title on the screen
        // changes with it.
        idleUntil(() -> accounts().getUser().identity == 3 && app.top() instanceof SettingUserInfoFragment);
        assertEquals("老师", texts(app.view(R.id.tv_account_type)));
        assertEquals("我的教学档案", texts(app.view(R.id.tv_user_role_title)));
        // Each save kept what the others saved.
        assertEquals(2, accounts().getUser().sex);
        assertEquals(user.token, accounts().getUser().token);

        // Avatar by camera (asked for first), cropped and uploaded.
        ShadowActivity screen = shadowOf(app.activity);
        app.view(R.id.rl_user_icon_layout).performClick();
        idleUntil(() -> app.top() instanceof ChangeFaceDialog);
        app.view(R.id.tv_camera).performClick();
        // The camera option asks for CAMERA first. The grant is applied to the application and
        // then reported to the activity by hand, because Robolectric shows no system prompt.
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Read relative to the working directory the tests run in.
        byte[] photo = Files.readAllBytes(new File("stubs/camera/page.jpg").toPath());
        Intent capture = screen.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Plays the camera app: writes the photo to the EXTRA_OUTPUT URI, resolved through file(),
        // then returns RESULT_OK with no data intent.
        Files.write(file(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), photo);
        screen.receiveResult(capture, Activity.RESULT_OK, null);
        Intent crop = screen.getNextStartedActivityForResult().intent;
        // 150 is the side of the square the crop request asks for.
        assertEquals(150, crop.getIntExtra("outputX", 0));
        // The crop app reads the photo and writes its square where it is asked to.
        assertArrayEquals(photo, Files.readAllBytes(file(crop.getData()).toPath()));
        Files.write(file(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).toPath(), photo);
        screen.receiveResult(crop, Activity.RESULT_OK, null);
        idleUntil(() -> !TextUtils.isEmpty(accounts().getUser().headPhoto));
        // The avatar URL is fetched and must equal the photo's bytes, which shows the upload
        // carried the written file unchanged.
        assertArrayEquals(photo, fetch(accounts().getUser().headPhoto));
        idleUntil(() -> app.top() instanceof SettingUserInfoFragment);

        // A gallery pick goes to the crop app too; a cancelled crop keeps the avatar.
        String avatar = accounts().getUser().headPhoto;
        app.view(R.id.rl_user_icon_layout).performClick();
        idleUntil(() -> app.top() instanceof ChangeFaceDialog);
        app.view(R.id.tv_photo).performClick();
        Intent pick = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A made-up media URI; it is only passed on as the crop input and never opened.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        crop = screen.getNextStartedActivityForResult().intent;
        assertEquals(picked, crop.getData());
        // The crop is cancelled, and the face dialog, still on top, is then closed with its own
        // cancel button.
        screen.receiveResult(crop, Activity.RESULT_CANCELED, null);
        app.view(R.id.tv_cancel).performClick();
        idleUntil(() -> app.top() instanceof SettingUserInfoFragment);
        assertEquals(avatar, accounts().getUser().headPhoto);

        // Textbooks are listed for the grade just saved.
        app.view(R.id.rl_textbook_layout).performClick();
        idleUntil(() -> app.top() instanceof ChangeTextBookFragment);
        app.view(R.id.rl_mathematics).performClick();
        idleUntil(() -> app.top() instanceof ChangeTextBookDialog);
        ListView books = app.view(R.id.id_book_list);
        // Row 1 is expected to be this edition, whose id is 1042; the tap passes 1 as both
        // position and id.
        assertEquals("北师大版", ((Textbook.TextbookVersion) books.getAdapter().getItem(1)).name);
        books.performItemClick(null, 1, 1);
        idleUntil(() -> accounts().getUser().mathJiaoCaiId == 1042);
        idleUntil(() -> "北师大版".equals(texts(app.view(R.id.tv_mathematics))));
        assertEquals("北师大版", accounts().getUser().mathJiaoCai);
    }

    @Test
    public void theThinkMapsGradeWheelsPickGradeAndVolumeWhichTheMapKeeps() throws Exception {
        // No sign-in here: the label first shows the guest's default grade.
        AccountSteps app = new AccountSteps();
        app.activity.findViewById(R.id.main_tab_second).performClick();
        idleUntil(() -> app.activity.findViewById(R.id.layout_to_thinkmap) != null);
        app.activity.findViewById(R.id.layout_to_thinkmap).performClick();
        idleUntil(() -> app.top() instanceof ThinkMapFragment);
        // A guest starts at grade three, first volume.
        assertEquals("三年级上", texts(app.view(R.id.tv_change_grade)));
        app.view(R.id.tv_change_grade).performClick();
        idleUntil(() -> app.top() instanceof NewChangeGradeDialog);
        WheelView grades = app.view(R.id.wheel_grade);
        WheelView volumes = app.view(R.id.wheel_volume);
        // The wheels have no size until laid out, and tapRowBelow needs a height to aim at.
        idleUntil(() -> grades.getHeight() > 0);
        // Index 2 is the third row, matching the grade-three label.
        assertEquals(2, grades.getCurrentItem());
        // One row down on each wheel turns grade three into grade four and the first volume into
        // the second, which gives the label asserted below.
        tapRowBelow(grades);
        tapRowBelow(volumes);
        // A fixed wait lets the wheels settle on the tapped rows before OK reads them.
        AccountSteps.idle(500);
        app.view(R.id.btn_wheel_ok).performClick();
        idleUntil(() -> app.top() instanceof ThinkMapFragment);
        assertEquals("四年级下", texts(app.view(R.id.tv_change_grade)));

        // Leaving and reopening the map checks that the choice is kept, not reset to the guest
        // default.
        app.top().finish();
        idleUntil(() -> !(app.top() instanceof ThinkMapFragment));
        app.activity.findViewById(R.id.layout_to_thinkmap).performClick();
        idleUntil(() -> app.top() instanceof ThinkMapFragment);
        assertEquals("四年级下", texts(app.view(R.id.tv_change_grade)));
    }

    /** Taps the wheel on the row under its current one. */
    private static void tapRowBelow(WheelView wheel) {
        // Aims at 70% of the height, below the centre, with a DOWN and an UP at the same point 10
        // ms apart so the wheel gets a tap and no movement.
        float x = wheel.getWidth() / 2f;
        float y = wheel.getHeight() * 0.7f;
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The file behind a content URI of the app's FileProvider, where the camera and crop apps write. */
    private static File file(Uri uri) {
        // Only URIs of the app's FileProvider with external as the first segment are accepted. The
        // remaining segments become a path under external storage, so a URI ending in
        // /external/a/b.jpg maps to a/b.jpg in that directory.
        assertEquals("com.cyvorio.ocr.fileprovider", uri.getAuthority());
        List<String> path = uri.getPathSegments();
        assertEquals("external", path.get(0));
        return new File(Environment.getExternalStorageDirectory(), TextUtils.join("/", path.subList(1, path.size())));
    }

    private static byte[] fetch(String url) throws Exception {
        // Reads the whole response body; the URL must be reachable from the test process.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}
