/*
 * Grade selection step of the login profile flow: six choice views act as a single-choice group
 * mapped to grades 1 to 6. The next button stays disabled until one is picked. Next posts the
 * token, the stored identity and the chosen grade to the role-info update URL. On a valid response
 * the returned user info replaces the stored login info, the grade name goes to GrowingIO, and
 * LoginChooseSchoolFragment opens. Skip closes the page, notifies friend fragments and tracks a
 * skip event, and a login_process_skip friend intent also closes the page.
 */
package com.cyvorio.ocr.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.service.DisplayLabels;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.ocr.OcrApi;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginChooseGradeFragment extends BaseUIFragment<BoxFragmentDelegate> implements
        View.OnClickListener {
    @AttachViewStrId("id_back_btn")
    private View backButton;
    @AttachViewStrId("id_skip")
    private View skipView;
    @AttachViewStrId("id_choose_first")
    private View firstChoice;
    @AttachViewStrId("id_choose_second")
    private View secondChoice;
    @AttachViewStrId("id_choose_third")
    private View thirdChoice;
    @AttachViewStrId("id_choose_fourth")
    private View fourthChoice;
    @AttachViewStrId("id_choose_fifth")
    private View fifthChoice;
    @AttachViewStrId("id_choose_sixth")
    private View sixthChoice;
    @AttachViewStrId("id_next_step")
    private View nextStepButton;
    @AttachViewStrId("id_title")
    private TextView titleView;


    /**
     * Selected grade, from 1 to 6 in choice order; 0 means none chosen. Next is disabled until a
     * choice sets this field, so 0 is not sent through the next button.
     */
    private int grade = 0;


    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        View view = View.inflate(getActivity(), R.layout.fragment_login_choose_grade, null);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);

        backButton.setOnClickListener(this);
        skipView.setOnClickListener(this);
        firstChoice.setOnClickListener(this);
        secondChoice.setOnClickListener(this);
        thirdChoice.setOnClickListener(this);
        fourthChoice.setOnClickListener(this);
        fifthChoice.setOnClickListener(this);
        sixthChoice.setOnClickListener(this);
        // All choices start unselected, and onClick then keeps exactly one selected.
        firstChoice.setSelected(false);
        secondChoice.setSelected(false);
        thirdChoice.setSelected(false);
        fourthChoice.setSelected(false);
        fifthChoice.setSelected(false);
        sixthChoice.setSelected(false);

        nextStepButton.setOnClickListener(this);
        // Enabled only by one of the six choice cases in onClick.
        nextStepButton.setEnabled(false);

        // The title wording depends on the stored identity, where 1, 2 and 3 are the parent,
        // student and teacher codes set in LoginChooseIdentityFragment. Any other value, or
        // missing login info, keeps the layout's title.
        UserItem item = LoginHelper.getLoginInfo();
        if (item != null) {
            if (item.identity == 1) {
                titleView.setText("请选择您孩子的年级");
            } else if (item.identity == 2) {
                titleView.setText("请选择你的年级");
            } else if (item.identity == 3) {
                titleView.setText("请选择您学生的年级");
            }
        }
    }

    @Override
    protected Animation getAnimationOut() {
        // The exit animation slides the page right by its own full width (x from 0 to 1.0 of its
        // width) with no vertical movement, over 200 ms with an accelerating interpolator.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Each choice case selects its own view, clears the other five, enables next and
            // records its grade, e.g. tapping the third choice sets grade to 3.
            case R.id.id_choose_first:
                firstChoice.setSelected(true);
                secondChoice.setSelected(false);
                thirdChoice.setSelected(false);
                fourthChoice.setSelected(false);
                fifthChoice.setSelected(false);
                sixthChoice.setSelected(false);
                nextStepButton.setEnabled(true);
                grade = 1;
                break;
            case R.id.id_choose_second:
                firstChoice.setSelected(false);
                secondChoice.setSelected(true);
                thirdChoice.setSelected(false);
                fourthChoice.setSelected(false);
                fifthChoice.setSelected(false);
                sixthChoice.setSelected(false);

                nextStepButton.setEnabled(true);
                grade = 2;
                break;
            case R.id.id_choose_third:
                firstChoice.setSelected(false);
                secondChoice.setSelected(false);
                thirdChoice.setSelected(true);
                fourthChoice.setSelected(false);
                fifthChoice.setSelected(false);
                sixthChoice.setSelected(false);
                nextStepButton.setEnabled(true);
                grade = 3;
                break;
            case R.id.id_choose_fourth:
                firstChoice.setSelected(false);
                secondChoice.setSelected(false);
                thirdChoice.setSelected(false);
                fourthChoice.setSelected(true);
                fifthChoice.setSelected(false);
                sixthChoice.setSelected(false);
                nextStepButton.setEnabled(true);
                grade = 4;
                break;
            case R.id.id_choose_fifth:
                firstChoice.setSelected(false);
                secondChoice.setSelected(false);
                thirdChoice.setSelected(false);
                fourthChoice.setSelected(false);
                fifthChoice.setSelected(true);
                sixthChoice.setSelected(false);
                nextStepButton.setEnabled(true);
                grade = 5;
                break;
            case R.id.id_choose_sixth:
                firstChoice.setSelected(false);
                secondChoice.setSelected(false);
                thirdChoice.setSelected(false);
                fourthChoice.setSelected(false);
                fifthChoice.setSelected(false);
                sixthChoice.setSelected(true);
                nextStepButton.setEnabled(true);
                grade = 6;
                break;
            case R.id.id_back_btn:
                finish();
                break;
            case R.id.id_skip:
                // 跳过
                finish();
                // After the page closes, friend fragments are told the login steps were skipped.
                // The skip position "grade" is then tracked under the g00028 event, and a JSON
                // error only prints its trace.
                FriendNotifier.notifyLoginSkipped(LoginChooseGradeFragment.this);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("skipPosition", "grade");
                    GrowingIO.getInstance().track("g00028", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.id_next_step:
                // Type 1 is the only request type this fragment handles in onProcess and onGet.
                loadData(1, 2);
                break;
        }
    }

    @Override
    public HttpResult onProcess(int type, int taskType, Object... params) {
        if (type == 1) {
            // Without stored login info the request is not built, and the call falls through to
            // the base class.
            String url = OcrApi.getUpdateRoleInfoUrl();
            UserItem loginInfo = LoginHelper.getLoginInfo();
            if (loginInfo != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // A JSONException here only prints its trace; the body is still posted with
                    // whatever fields were already put.
                    jsonObject.put("token", LoginHelper.getLoginId());
                    jsonObject.put("identity", loginInfo.identity);
                    jsonObject.put("grade", grade);
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                HttpRequest request = new HttpRequest<>();
                // The body is sent as a JSON string and parsed into a UserInfoResponse.
                HttpResult result = request.post(url, jsonObject.toString(), new UserInfoResponse());
                return result;
            }

        }
        return super.onProcess(type, taskType, params);
    }

    @Override
    public void onGet(int type, int taskType, HttpResult result, Object... params) {
        super.onGet(type, taskType, result, params);
        if (type == 1) {
            UserInfoResponse response = (UserInfoResponse) result;
            // A missing response or missing user info ends here, leaving the page open with
            // nothing updated.
            if (response == null || response.userInfo == null) {
                return;
            }
            // Tracks the grade name taken from the server's returned user info, not from the local
            // grade field.
            GrowingIO.getInstance().setPeopleVariable("loginUserGrade", DisplayLabels.getGradeName(response.userInfo.grade));
            // The returned info replaces the stored login info, and then the school selection step
            // is created and shown.
            LoginHelper.setLoginInfo(response.userInfo);
            showFragment((LoginChooseSchoolFragment) newFragment(getContext(),
                    LoginChooseSchoolFragment.class));
        }
    }

    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        // Closes the page on a friend intent whose friend_action extra is login_process_skip;
        // other intents get only the base handling.
        if (intent != null && "login_process_skip".equals(intent.getStringExtra("friend_action"))) {
            finish();
        }
    }

    @Override
    public void onFail(int type, int taskType, HttpResult result, Object... params) {
        // Failures are left entirely to the base class.
        super.onFail(type, taskType, result, params);
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle arguments) {
        // Returns LoginChooseIdentityFragment as this fragment's friend tag for the base class.
        return new Class[]{LoginChooseIdentityFragment.class};
    }


}
