/*
 * Lets a logged-in user pick a school during login. Tapping the chooser opens a school picker
 * whose listener fills cityId, schoolId and schoolName, and then updateNextStepState refreshes the
 * hint, the name label and the next-step button. Next step calls loadData(1, 1). onProcess then
 * posts the token, identity, school and city to the role-update URL, and onGet stores the returned
 * user info and closes the screen. Skip closes the screen at once, without a request, and logs an
 * analytics event.
 */
package com.cyvorio.ocr.modules.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.modules.profile.location.CityItem;
import com.cyvorio.ocr.modules.profile.location.OnlineSchoolInfo;
import com.cyvorio.ocr.modules.profile.location.SelectSchoolNewFragment;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.ocr.OcrApi;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginChooseSchoolFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewStrId("id_title")
    private TextView titleView;

    @AttachViewStrId("id_back_btn")
    private View backButton;

    @AttachViewStrId("id_skip")
    private View skipButton;

    @AttachViewStrId("id_choose_school")
    private View chooseSchoolView;

    @AttachViewStrId("id_choose_tip")
    private View chooseTipView;

    @AttachViewStrId("id_school_name")
    private TextView schoolNameView;

    @AttachViewStrId("id_next_step")
    private View nextStepButton;

    /**
     * Set only by the picker callback. The next-step button is enabled only when both cityId and
     * schoolId are non-empty.
     */
    private String cityId;

    private String schoolId;

    /**
     * Used only for display. An empty name still enables next step, but the tip stays shown
     * instead of the name.
     */
    private String schoolName;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_login_choose_school, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        backButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        chooseSchoolView.setOnClickListener(this);
        nextStepButton.setOnClickListener(this);

        // Starting state: the tip is visible, the name is hidden and next step is disabled until
        // the picker returns a city and a school.
        chooseTipView.setVisibility(View.VISIBLE);
        schoolNameView.setVisibility(View.GONE);
        nextStepButton.setEnabled(false);
        UserItem userItem = LoginHelper.getLoginInfo();
        if (userItem != null) {
            // Identity values 1, 2 and 3 choose the title wording. Any other value, or no
            // logged-in user, keeps the title from the layout.
            if (userItem.identity == 1) {
                titleView.setText("请选择您孩子的学校");
            } else if (userItem.identity == 2) {
                titleView.setText("请选择你的学校");
            } else if (userItem.identity == 3) {
                titleView.setText("请选择您的学校");
            }
        }
    }

    @Override
    protected Animation getAnimationOut() {
        // Slides the view right by its own full width while the vertical offset stays 0. It runs
        // for 200 ms and speeds up as it goes.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f);
        animation.setDuration(200L);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int id = view.getId();
        if (id == R.id.id_back_btn) {
            finish();
        } else if (id == R.id.id_skip) {
            // Skipping sends no request, so cityId and schoolId are never submitted on this path.
            finish();
            FriendNotifier.notifyLoginSkipped(this);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("skipPosition", "school");
                // The event carries skipPosition "school". A JSONException is only printed, so the
                // skip has already finished either way.
                GrowingIO.getInstance().track("g00028", jsonObject);
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        } else if (id == R.id.id_choose_school) {
            // A new picker is built on every tap and gets its own listener. Each selection it
            // reports updates this fragment's fields.
            SelectSchoolNewFragment fragment = (SelectSchoolNewFragment) newFragment(getContext(), SelectSchoolNewFragment.class);
            fragment.setSchoolSelectListener(new SelectSchoolNewFragment.SchoolSelectListener() {
                @Override
                public void onSchoolSelected(CityItem cityItem, OnlineSchoolInfo.SchoolItem schoolItem) {
                    // A null city or school leaves the earlier value in place. So a later partial
                    // result keeps the previous half of the selection.
                    if (cityItem != null) {
                        cityId = cityItem.key;
                    }

                    if (schoolItem != null) {
                        schoolId = schoolItem.schoolId;
                        schoolName = schoolItem.schoolName;
                    }
                    updateNextStepState();
                }
            });
            showFragment(fragment);
        } else if (id == R.id.id_next_step) {
            // Action type 1 is the key that the actionType checks in onProcess and onGet compare
            // against.
            loadData(1, 1);
        }
    }

    @Override
    public HttpResult onProcess(int actionType, int pageNum, Object... objects) {
        // Builds a request only for action 1 with a logged-in user. Otherwise the superclass
        // result is returned. If a put fails, the request is still sent with whatever fields were
        // added before the failure.
        if (actionType == 1) {
            String url = OcrApi.getUpdateRoleInfoUrl();
            UserItem item = LoginHelper.getLoginInfo();
            if (item != null) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("token", LoginHelper.getLoginId());
                    jsonObject.put("identity", item.identity);

                    // org.json removes a key whose value is null. Next step is only enabled once
                    // both ids are non-empty, though, so both keys are normally present.
                    jsonObject.put("schoolId", schoolId);
                    jsonObject.put("cityId", cityId);

                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                return new HttpRequest<UserInfoResponse>().post(url, jsonObject.toString(), new UserInfoResponse());
            }
        }
        return super.onProcess(actionType, pageNum, objects);
    }

    @Override
    public void onGet(int actionType, int pageNum, HttpResult result, Object... objects) {
        super.onGet(actionType, pageNum, result, objects);
        if (actionType == 1) {
            // A null response or a missing userInfo leaves the screen open, and this method shows
            // nothing to the user.
            UserInfoResponse response = (UserInfoResponse) result;
            if (response != null && response.userInfo != null) {
                // The login info is stored before finishing, so whatever runs after finish sees
                // the updated identity and school.
                LoginHelper.setLoginInfo(response.userInfo);
                finish();
                FriendNotifier.notifyLoginSkipped(this);
            }
        }
    }

    @Override
    public void onFail(int actionType, int pageNum, HttpResult result, Object... objects) {
        super.onFail(actionType, pageNum, result, objects);
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle bundle) {
        // Returns the identity and grade login fragments as this fragment's friend classes for the
        // framework.
        return new Class[]{LoginChooseIdentityFragment.class, LoginChooseGradeFragment.class};
    }

    private void updateNextStepState() {
        // Example: with cityId "c1", schoolId "s9" and an empty schoolName, the button is enabled
        // but the tip still shows. If schoolName is "X", the tip is hidden and "X" is shown.
        if (TextUtils.isEmpty(cityId) || TextUtils.isEmpty(schoolId)) {
            chooseTipView.setVisibility(View.VISIBLE);
            schoolNameView.setVisibility(View.GONE);
            nextStepButton.setEnabled(false);
        } else {
            nextStepButton.setEnabled(true);
            if (!TextUtils.isEmpty(schoolName)) {
                chooseTipView.setVisibility(View.GONE);
                schoolNameView.setVisibility(View.VISIBLE);
                schoolNameView.setText(schoolName);
            } else {
                chooseTipView.setVisibility(View.VISIBLE);
                schoolNameView.setVisibility(View.GONE);
            }
        }
    }
}
