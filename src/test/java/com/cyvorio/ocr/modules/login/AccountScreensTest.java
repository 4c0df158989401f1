/*
 * Walks the account screens from a fresh app start. It covers SMS login with its countdown and
 * code check, correcting the number mid-countdown, and first-login onboarding through identity,
 * grade and school. It also covers account deletion by texted code and the logged-out Mine tab
 * with its terms links and help call. Each test builds an AccountSteps, whose helpers open
 * screens, type codes and wait. Results are checked both on screen and in what AccountDesk and
 * StubServer recorded. Codes are never written into the tests; they are read back from the desk
 * after sending.
 */
package com.cyvorio.ocr.modules.login;

import static com.cyvorio.ocr.modules.login.AccountSteps.accounts;
import static com.cyvorio.ocr.modules.login.AccountSteps.idleUntil;
import static com.cyvorio.ocr.modules.login.AccountSteps.tapRow;
import static com.cyvorio.ocr.modules.login.AccountSteps.texts;
import static com.cyvorio.ocr.modules.login.AccountSteps.toasted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.profile.location.SelectSchoolNewFragment;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.dialog.CommonDialog;
import com.cyvorio.rc.commons.web.WebFragment;
import java.util.concurrent.locks.LockSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubserver.AccountDesk;
import stubserver.StubServer;

/** Login, onboarding and account deletion from the app's start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /** Tests after these find the server up, as a test that takes it down does not leave it. */
    @After
    public void serverUp() {
        StubServer.start();
    }

    @Test
    public void smsLoginSendsACodeCountsDownRefusesAWrongCodeAndSignsInWithTheRightOne() throws Exception {
        AccountSteps app = new AccountSteps();
        String phone = "13912345678";
        app.openLogin();
        EditText phoneField = app.view(R.id.et_phone);
        TextView next = app.view(R.id.tv_btn);
        // Ten digits keep the next button disabled; the eleventh enables it.
        phoneField.setText("1391234567");
        assertFalse(next.isEnabled());
        phoneField.setText(phone);
        assertTrue(next.isEnabled());

        next.performClick();
        idleUntil(() -> AccountDesk.lastCode(phone) != null);
        TextView resend = app.view(R.id.send_sms_code_btn);
        // During the countdown the resend button is disabled and its text ends in s. The tip shows
        // the number in groups of 3, 4 and 4.
        idleUntil(() -> !resend.isEnabled() && resend.getText().toString().endsWith("s"));
        assertEquals("已发送至139 1234 5678", ((TextView) app.view(R.id.tv_tip_code)).getText().toString());

        String right = AccountDesk.lastCode(phone);
        // A wrong code is any code other than the one sent: 1111 if the sent code is 0000,
        // otherwise 0000.
        app.typeCode(right.equals("0000") ? "1111" : "0000");
        idleUntil(() -> toasted("验证码不正确"));
        assertFalse(accounts().isLoggedIn());

        // A busy device is slow to hand background tasks on (the config refresh after login):
        // the member's consent, sent meanwhile, still goes with the member's token.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            LockSupport.parkNanos(300_000_000L);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        app.typeCode(right);
        idleUntil(() -> accounts().isLoggedIn());
        assertEquals(phone, accounts().getUser().phoneNumber);
        // Consent must be recorded under the signed-in member's token.
        idleUntil(() -> StubServer.agreedPrivacy(accounts().getUser().token));
        // The override is lifted before going on, so later steps run background tasks without the
        // delay.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // A first login goes on to choosing an identity.
        app.agreeAsNewUser();
        idleUntil(() -> app.top() instanceof LoginChooseIdentityFragment);
    }

    @Test
    public void aNumberCorrectedDuringTheCountdownGetsACodeOfItsOwn() throws Exception {
        AccountSteps app = new AccountSteps();
        app.openLogin();
        EditText phoneField = app.view(R.id.et_phone);
        // Once the first number's code is sent and the tip shows it, back returns to the number
        // field while the countdown still runs.
        phoneField.setText("13912345678");
        app.view(R.id.tv_btn).performClick();
        idleUntil(() -> AccountDesk.lastCode("13912345678") != null);
        TextView tip = app.view(R.id.tv_tip_code);
        idleUntil(() -> tip.getText().toString().endsWith("5678"));
        app.view(R.id.iv_back).performClick();
        phoneField.setText("13912345679");
        // The corrected number differs only in its last digit. It must still get its own code and
        // its own tip, even though the first countdown has not ended.
        app.view(R.id.tv_btn).performClick();
        idleUntil(() -> AccountDesk.lastCode("13912345679") != null);
        idleUntil(() -> tip.getText().toString().endsWith("5679"));
        assertEquals("已发送至139 1234 5679", tip.getText().toString());
    }

    @Test
    public void aFirstLoginChoosesIdentityGradeAndSchoolAndTheServerKeepsThem() throws Exception {
        AccountSteps app = new AccountSteps();
        app.signIn("13700001111");
        idleUntil(() -> app.top() instanceof LoginChooseIdentityFragment);
        // Student and third grade are expected to be stored below as identity 2 and grade 3.
        app.view(R.id.id_choose_student).performClick();
        app.view(R.id.id_next_step).performClick();
        idleUntil(() -> app.top() instanceof LoginChooseGradeFragment);
        app.view(R.id.id_choose_third).performClick();
        app.view(R.id.id_next_step).performClick();
        idleUntil(() -> app.top() instanceof LoginChooseSchoolFragment);

        app.view(R.id.id_choose_school).performClick();
        idleUntil(() -> app.top() instanceof SelectSchoolNewFragment);
        ListView areas = app.view(R.id.province_list);
        idleUntil(() -> areas.getAdapter() != null && areas.getAdapter().getCount() > 0);
        // The same list is tapped at each level, province then city then district, which is why
        // the same name is tapped twice. The school list fills only after the district is chosen.
        tapRow(areas, "北京市");
        tapRow(areas, "北京市");
        tapRow(areas, "海淀区");
        ListView schools = app.view(R.id.school_list);
        idleUntil(() -> schools.getAdapter() != null && schools.getAdapter().getCount() > 0);
        tapRow(schools, "中关村第一小学");
        // Picking a school returns to the school step, whose next step ends onboarding.
        idleUntil(() -> app.top() instanceof LoginChooseSchoolFragment);
        app.view(R.id.id_next_step).performClick();

        // Onboarding is done when both the school and identity screens have left the stack. The
        // stored user then holds the choices and the district's city id.
        idleUntil(() -> app.fragment(LoginChooseSchoolFragment.class) == null
                && app.fragment(LoginChooseIdentityFragment.class) == null);
        UserItem user = accounts().getUser();
        assertEquals(2, user.identity);
        assertEquals(3, user.grade);
        assertEquals("中关村第一小学", user.schoolName);
        assertEquals(110108, user.cityId);
    }

    @Test
    public void deletingTheAccountNeedsTheTextedCodeThenLogsOutAndTheServerForgetsIt() throws Exception {
        AccountSteps app = new AccountSteps();
        String phone = "13800000002";
        // The account exists on the server before the test, so its absence at the end shows the
        // deletion took effect.
        assertTrue(AccountDesk.hasAccount(phone));
        app.signIn(phone);
        idleUntil(() -> app.fragment(LoginRegisterFragment.class) == null);
        app.activity.findViewById(R.id.rl_setting).performClick();
        idleUntil(() -> app.top() instanceof com.cyvorio.ocr.modules.profile.SettingFragment);
        app.view(R.id.rl_cancel_account).performClick();
        idleUntil(() -> app.top() instanceof CancellationTransFragment);
        app.view(R.id.id_confirm).performClick();
        idleUntil(() -> app.top() instanceof CancellationFragment);
        // A code is texted as the page opens; submit waits for all four digits.
        idleUntil(() -> AccountDesk.codesSent(phone) == 2);
        assertFalse(app.view(R.id.tv_btn).isEnabled());
        app.typeCode(AccountDesk.lastCode(phone));
        assertTrue(app.view(R.id.tv_btn).isEnabled());
        app.view(R.id.tv_btn).performClick();

        // Deletion both logs out and closes the cancellation and settings screens.
        idleUntil(() -> !accounts().isLoggedIn() && app.fragment(CancellationFragment.class) == null);
        idleUntil(() -> app.fragment(com.cyvorio.ocr.modules.profile.SettingFragment.class) == null);
        assertFalse(AccountDesk.hasAccount(phone));
    }

    @Test
    public void withNoUserYetMineOffersLoginWhoseHelpCallsServiceAndWhoseLinksOpenTheTerms() throws Exception {
        // The server is down, so no guest account is made: the header's third state.
        AccountSteps app = new AccountSteps(false);
        // Opens the fourth tab. With no user, the guest layout shows and the user name is hidden.
        app.activity.findViewById(R.id.main_tab_fourth).performClick();
        idleUntil(() -> app.activity.findViewById(R.id.layout_tourist) != null);
        assertNull(accounts().getUser());
        assertEquals(View.VISIBLE, app.activity.findViewById(R.id.layout_tourist).getVisibility());
        assertEquals(View.GONE, app.activity.findViewById(R.id.tv_username).getVisibility());
        app.activity.findViewById(R.id.layout_tourist).performClick();
        app.agreePrivacy();

        TextView terms = app.view(R.id.tv_bottom_tip);
        // The two clickable spans are expected in text order, privacy first, each checked by the
        // text it covers.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        String[] names = {"《隐私政策》", "《服务条款》"};
        String[] pages = {"privacy-protocol-ocr.html", "service-protocol-ocr.html"};
        for (int i = 0; i < 2; i++) {
            Spanned text = (Spanned) terms.getText();
            assertEquals(names[i], text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
            // Clicking a span opens a web page whose URL ends in the matching protocol file.
            // Finishing that page returns to login for the next link.
            links[i].onClick(terms);
            idleUntil(() -> app.top() instanceof WebFragment);
            assertTrue(app.top().getArguments().getString(WebFragment.WEBURL).endsWith("/protocol/" + pages[i]));
            app.top().finish();
            idleUntil(() -> app.top() instanceof LoginRegisterFragment);
        }

        app.view(R.id.tv_help).performClick();
        idleUntil(() -> app.top() instanceof CommonDialog);
        assertEquals("400-555-0100", texts(app.view(R.id.dialog_common_container)));
        app.view(R.id.dialog_common_confirm).performClick();
        // Dialling needs the phone permission first; the call follows its grant.
        ShadowActivity screen = shadowOf(app.activity);
        // The confirm click first asks for CALL_PHONE, which the shadow activity records as a
        // started permission request.
        ShadowActivity.PermissionsRequest asked = screen.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getNextStartedActivity().getAction());
        // The grant is made and the result delivered by hand, since nothing else answers the
        // request here. Only after it is the call started.
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call intent carries the shown number as a tel: URI without dashes.
        assertEquals("tel:4005550100", call.getDataString());
    }
}
