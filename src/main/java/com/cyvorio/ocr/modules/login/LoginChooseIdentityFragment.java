/*
 * Identity selection step of the login profile flow: three choice views form a single-choice group
 * with parent preselected, so next can be used at once. Next posts the token and the chosen
 * identity to the role-info update URL. On a valid response the stored login info is replaced, the
 * role name is tracked, friend fragments are told the role changed, and LoginChooseGradeFragment
 * opens. The back key is swallowed, so the page leaves only through skip, a login_process_skip
 * friend intent or another finish call. Every finish also fires the optional logout-start and
 * finish listeners.
 */
package com.cyvorio.ocr.modules.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.modules.profile.ProfileMainFragment;
import com.cyvorio.ocr.service.DisplayLabels;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.logout.LogoutStartListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择用户身份
 */
public class LoginChooseIdentityFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    @AttachViewStrId("id_skip")
    private View skipView;
    @AttachViewStrId("id_choose_parent")
    private View parentChoice;
    @AttachViewStrId("id_choose_student")
    private View studentChoice;
    @AttachViewStrId("id_choose_teacher")
    private View teacherChoice;
    @AttachViewStrId("id_next_step")
    private View nextButton;

    /**
     * Optional callbacks set by the host; both run after super.finish inside finish.
     */
    private LogoutStartListener identityListener;

    private OnFinishListener finishListener;

    private int identity = 0;//1家长 2学生 3老师

    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        View view = View.inflate(getActivity(), R.layout.fragment_login_choose_identity, null);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);
        skipView.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        parentChoice.setOnClickListener(this);
        // Parent is selected by default, which matches identity 1 and the next button enabled
        // below.
        parentChoice.setSelected(true);
        // Set before any tap can reach onClick, so a next request carries 1, 2 or 3 rather than 0.
        identity = 1;
        studentChoice.setOnClickListener(this);
        studentChoice.setSelected(false);
        teacherChoice.setOnClickListener(this);
        teacherChoice.setSelected(false);
        nextButton.setEnabled(true);//默认选中

    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            // Each choice case selects its own view, clears the other two and records its code;
            // next stays enabled throughout.
            case R.id.id_choose_parent:
                parentChoice.setSelected(true);
                studentChoice.setSelected(false);
                teacherChoice.setSelected(false);
                identity = 1;
                break;
            case R.id.id_choose_student:
                parentChoice.setSelected(false);
                studentChoice.setSelected(true);
                teacherChoice.setSelected(false);
                identity = 2;
                break;
            case R.id.id_choose_teacher:
                parentChoice.setSelected(false);
                studentChoice.setSelected(false);
                teacherChoice.setSelected(true);
                identity = 3;
                break;
            case R.id.id_next_step:
                loadData(1, 2);
                break;
            case R.id.id_skip:
                // 跳过
                finish();
                // After the page closes, which also fires the listeners in finish, the skip
                // position "identity" is tracked under g00028; a JSON error only prints its trace.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("skipPosition", "identity");
                    GrowingIO.getInstance().track("g00028", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // The base finish runs first, then the logout-start listener, then the finish listener;
        // each listener is skipped when it is not set.
        super.finish();
        if (identityListener != null) {
            identityListener.onLogoutStart();
        }
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    @Override
    public HttpResult onProcess(int type, int taskType, Object... params) {
        if (type == 1) {
            String url = OcrApi.getUpdateRoleInfoUrl();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("token", LoginHelper.getLoginId());
                // A JSONException only prints its trace, and the partly filled body is still
                // posted.
                jsonObject.put("identity", identity);
            } catch (JSONException e) {
                e.printStackTrace();

            }
            HttpRequest request = new HttpRequest<>();
            HttpResult result = request.post(url, jsonObject.toString(), new UserInfoResponse());
            return result;
        }
        return super.onProcess(type, taskType, params);
    }

    @Override
    public void onGet(int type, int taskType, HttpResult result, Object... params) {
        super.onGet(type, taskType, result, params);
        if (type == 1) {
            UserInfoResponse response = (UserInfoResponse) result;
            // A missing response or missing user info stops here, with nothing stored, no
            // notification and no next step.
            if (response == null || response.userInfo == null) {
                return;
            }
            // The tracked role name comes from the identity the server returned.
            GrowingIO.getInstance().setPeopleVariable("loginUserIdentity", DisplayLabels.getRoleName(response.userInfo.identity));

            LoginHelper.setLoginInfo(response.userInfo);
            // Friend fragments are notified after the new info is stored, and then the grade step
            // opens.
            FriendNotifier.notifyUserRoleChanged(LoginChooseIdentityFragment.this);
            showGradeFragment();
        }
    }

    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        if (intent != null && "login_process_skip".equals(intent.getStringExtra("friend_action"))) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so this step cannot be left by going back; other keys go to the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 不允许走退出，只允许走跳过
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle arguments) {
        // Returns ProfileMainFragment as this fragment's friend tag for the base class.
        return new Class[]{ProfileMainFragment.class};
    }

    public void setIdentityListener(LogoutStartListener identityListener) {
        this.identityListener = identityListener;
    }

    private void showGradeFragment() {
        showFragment((LoginChooseGradeFragment) newFragment(getContext(),
                LoginChooseGradeFragment.class));
    }

    public void setFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * Callback fired from finish, after the base finish and after the logout-start listener.
     */
    public interface OnFinishListener {
        void onFinish();
    }
}
