/*
 * Shows and edits the signed-in user's profile: identity, avatar, nickname, sex, birthday, grade,
 * school and textbook. When the view is created it reads the cached login record from LoginHelper
 * and fills each row. A click on a row opens a bottom dialog, a date picker or a child fragment.
 * Most choices then call loadData with action 8 and a numeric request kind; onProcess turns that
 * into a JSON post, and onGet writes the reply back to LoginHelper, the screen and the linked
 * fragments. The avatar path chains camera or gallery, then crop, upload and a kind 4 update. The
 * requestType field is shared between onProcess and the result callbacks.
 */
package com.cyvorio.ocr.modules.profile.settingInfo;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.image.view.CircleImageAware;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.ImageLoader;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.base.service.upload.UploadService;
import com.cyvorio.library.camera.CameraUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.composition.CompositionMainFragment;
import com.cyvorio.ocr.modules.profile.ProfileMainFragment;
import com.cyvorio.ocr.modules.profile.location.OnlineSchoolInfo;
import com.cyvorio.ocr.modules.profile.location.SelectSchoolNewFragment;
import com.cyvorio.ocr.modules.profile.location.CityItem;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.service.DisplayLabels;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.service.permission.PermissionListener;
import com.cyvorio.rc.commons.service.permission.PermissionService;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.util.StorageUtil;

import java.io.File;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for all eight rows itself, so one onClick switch on view id routes
 * every row.
 */
public class SettingUserInfoFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    
    /**
     * Tags the log lines for birthday parsing and for the uploaded avatar URL.
     */
    private static final String TAG = "SettingUserInfoFragment";
    
    /**
     * 角色类型
     */
    @AttachViewId(R.id.rl_role_type_layout)
    private View roleTypeLayout;
    
    /**
     * 用户头像
     */
    @AttachViewId(R.id.rl_user_icon_layout)
    private View userIconLayout;
    
    /**
     * 用户昵称
     */
    @AttachViewId(R.id.rl_user_name_layout)
    private View userNameLayout;
    
    /**
     * 用户性别
     */
    @AttachViewId(R.id.rl_user_sex_layout)
    private View userSexLayout;
    
    /**
     * 用户生日
     */
    @AttachViewId(R.id.rl_user_birthday_layout)
    private View userBirthdayLayout;
    
    /**
     * 就读年级
     */
    @AttachViewId(R.id.rl_user_grade_layout)
    private View userGradeLayout;
    
    /**
     * 所在地区/学校
     */
    @AttachViewId(R.id.rl_school_info_layout)
    private View schoolInfoLayout;
    
    /**
     * 版本教材设置
     */
    @AttachViewId(R.id.rl_textbook_layout)
    private View textbookLayout;
    
    /**
     * 档案标题
     */
    @AttachViewId(R.id.tv_user_role_title)
    private TextView roleTitleText;
    
    /**
     * 用户标识
     */
    @AttachViewId(R.id.tv_account_number)
    private TextView accountNumberText;
    
    /**
     * 角色类型
     */
    @AttachViewId(R.id.tv_account_type)
    private TextView accountTypeText;
    
    /**
     * 用户头像
     */
    @AttachViewId(R.id.iv_user_icon)
    private ImageView userIconView;
    
    /**
     * 用户昵称
     */
    @AttachViewId(R.id.tv_user_name)
    private TextView userNameText;
    
    /**
     * 用户性别
     */
    @AttachViewId(R.id.tv_user_sex)
    private TextView userSexText;
    
    /**
     * 用户生日
     */
    @AttachViewId(R.id.tv_user_birthday)
    private TextView userBirthdayText;
    
    /**
     * 就读年级
     */
    @AttachViewId(R.id.tv_user_grade)
    private TextView userGradeText;
    
    /**
     * 所在地区/学校
     */
    @AttachViewId(R.id.tv_school_info)
    private TextView schoolInfoText;
    
    /**
     * Cached login record that the rows and click guards read; onGet replaces it with the server's
     * copy after each successful update.
     */
    UserItem userInfo;
    
    /**
     * Target file for the crop activity's output, which is uploaded after request 162; it is null
     * when no user was logged in at creation.
     */
    private File cropFile;
    
    /**
     * File the camera writes the photo into; onActivityResult rebuilds its URI instead of reading
     * one from the result intent.
     */
    private File captureFile;
    
    /**
     * Upload service looked up by name on the activity; it reports through uploadCallback.
     */
    private UploadService uploadService;

    /**
     * Permission service whose listener list receives permissionCallback for the whole life of
     * this fragment.
     */
    private PermissionService permissionService;
    
    /**
     * Held so that showCameraPermissionDialog can tell whether a prompt is already on screen and
     * not stack a second one.
     */
    private NewCommonDialog permissionDialog;
    
    /**
     * Held so that the avatar dialog can be dismissed once a cropped image is ready for upload.
     */
    private ChangeFaceDialog changeFaceDialog;
    
    /**
     * Request kind of the last action 8 call, written by onProcess and read by onGet and onFail to
     * choose analytics or error toasts; a call without params keeps the previous value.
     */
    private int requestType;
    
    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
        setSlideable(true);
        setAnimationType(SceneAnimation.RIGHT_TO_LEFT);
        // Both temp files get names before any click so that openCamera and cropImage can check
        // them; createCropFile returns null when nobody is logged in.
        cropFile = createCropFile();
        captureFile = createCaptureFile();
        // Looked up through the activity by a service name string, not through this fragment's own
        // getSystemService as the permission service is.
        uploadService = (UploadService) getActivity().getSystemService("com.cyvorio.service.upload_qiniu");
        permissionService = (PermissionService) getSystemService("service_permission");
        // Registered here and removed in both finish and onDestroyViewImpl, so the listener is
        // detached on whichever teardown runs first.
        permissionService.getListeners().addListener(permissionCallback);
    }
    
    @Override
    public View onCreateViewImpl(Bundle bundle) {
        getTitleBar().setTitle("个人信息");
        return View.inflate(getActivity(), R.layout.fragment_setting_user_info, null);
    }
    
    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);
        // Listeners are bound before the data is shown, because showUserInfo can immediately open
        // the identity dialog when no identity is set.
        bindClickListeners();
        // A null login record leaves the rows unfilled and makes onClick ignore every tap.
        userInfo = LoginHelper.getLoginInfo();
        showUserInfo(userInfo);
    }
    
    @Override
    public void finish() {
        super.finish();
        // Removal is guarded because onCreateImpl may not have run, which leaves permissionService
        // null.
        if (permissionService != null) {
            permissionService.getListeners().removeListener(permissionCallback);
        }
    }
    
    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        if (permissionService != null) {
            permissionService.getListeners().removeListener(permissionCallback);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Without a login record no row can act, since every branch below reads userInfo.
        if (userInfo == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.rl_role_type_layout:
                showIdentityDialog();
                break;
            case R.id.rl_user_icon_layout:
                // Identity 0 means no role chosen yet; every row except the role row is blocked
                // until one is picked.
                if (userInfo.identity == 0){
                    ToastUtils.showToast(getActivity(), "请先选择身份");
                    return ;
                }
                showFaceDialog();
                break;
            case R.id.rl_user_name_layout: {
                if (userInfo.identity == 0){
                    ToastUtils.showToast(getActivity(), "请先选择身份");
                    return ;
                }
                // The nickname editor gets an empty argument bundle; its result comes back through
                // the friend notification handled in onFriendsDataChange.
                ChangeUserNameFragment changeUserNameFragment = (ChangeUserNameFragment) BaseUIFragment.newFragment(getContext(), ChangeUserNameFragment.class);
                changeUserNameFragment.setArguments(new Bundle());
                showFragment(changeUserNameFragment);
            }
            break;
            case R.id.rl_user_sex_layout:
                if (userInfo.identity == 0){
                    ToastUtils.showToast(getActivity(), "请先选择身份");
                    return ;
                }
                showSexDialog();
                break;
            case R.id.rl_user_birthday_layout:
                if (userInfo.identity == 0){
                    ToastUtils.showToast(getActivity(), "请先选择身份");
                    return ;
                }
                showBirthdayDialog(userInfo);
                break;
            case R.id.rl_user_grade_layout:
                if (userInfo.identity == 0){
                    ToastUtils.showToast(getActivity(), "请先选择身份");
                    return ;
                }
                showGradeDialog();
                break;
            case R.id.rl_school_info_layout:
                if (userInfo.identity == 0){
                    ToastUtils.showToast(getActivity(), "请先选择身份");
                    return ;
                }
                showSchoolSelect();
                break;
            case R.id.rl_textbook_layout:
                if (userInfo.identity == 0){
                    ToastUtils.showToast(getActivity(), "请先选择身份");
                    return ;
                }
                // The textbook row also needs a grade, since grade 0 means unset in showUserInfo.
                if (userInfo.grade == 0){
                    ToastUtils.showToast(getActivity(), "请先选择年级");
                    return;
                }
                ChangeTextBookFragment changeTextBookFragment = (ChangeTextBookFragment)BaseUIFragment.newFragment(getContext(), ChangeTextBookFragment.class);
                changeTextBookFragment.setArguments(new Bundle());
                showFragment(changeTextBookFragment);

                break;
            default:
                break;
        }
    }
    
    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle bundle) {
        // Names the fragment classes the base class treats as friends of this one for data change
        // notifications.
        return new Class[]{ProfileMainFragment.class, CompositionMainFragment.class};
    }
    
    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        String action = intent.getStringExtra("friend_action");
        // Both the user info and the role change actions refresh the rows from LoginHelper rather
        // than from the intent's data.
        if ("friend_params_userinfo_change".equals(action)) {
            showUserInfo(LoginHelper.getLoginInfo());
            
        } else if ("friend_params_user_role_change".equals(action)) {
            showUserInfo(LoginHelper.getLoginInfo());
        }
    }
    
    @Override
    public HttpResult onProcess(int action, int type, Object... params) {
        // Action 8 is the profile update used by every loadData call in this class; other actions
        // fall through to the base class.
        if (action == 8) {
            String url = OcrApi.getUpdateRoleInfoUrl();
            // params[0] is the request kind, for example 3 for school, and params[1] onward are
            // its values as strings.
            if (params.length > 0) {
                requestType = (int) params[0];
            }
            JSONObject object;
            try {
                object = OcrApi.buildCommonParamsJson();
                // Kinds: 1 identity, 2 grade, 3 city and school, 4 avatar URL, 6 sex, 7 birthday;
                // any other kind sends only the common parameters.
                switch (requestType) {

                    case 1:
                        // Kind 1 sends the newly chosen identity; every other kind resends the
                        // identity already stored in the login record.
                        object.put("identity",(String) params[1]);
                        break;
                    case 2:
                        object.put("identity", LoginHelper.getLoginInfo().identity);
                        object.put("grade", (String) params[1]);
                        break;
                    case 3:
                        object.put("identity", LoginHelper.getLoginInfo().identity);
                        // Kind 3 is the only kind with two values: the city key in params[1] and
                        // the school id in params[2].
                        object.put("cityId", (String) params[1]);
                        object.put("schoolId", (String)params[2]);
                        break;
                    case 4:
                        object.put("identity", LoginHelper.getLoginInfo().identity);
                        object.put("headPhoto", (String)params[1]);
                        break;
                    case 6:
                        object.put("identity", LoginHelper.getLoginInfo().identity);
                        object.put("sex", (String)params[1]);
                        break;
                    case 7:
                        object.put("identity", LoginHelper.getLoginInfo().identity);
                        object.put("birthday", (String) params[1]);
                        break;
                    default:
                        break;
                }
                // Posts the JSON body to the update URL and parses the reply into a
                // UserInfoResponse.
                return new HttpRequest<UserInfoResponse>().post(url, object.toString(), new UserInfoResponse());
            } catch (JSONException e) {
                // A JSON error is printed and the call falls through to the base class's
                // onProcess.
                e.printStackTrace();
            }
        }
        return super.onProcess(action, type, params);
    }
    
    @Override
    public void onGet(int action, int type, HttpResult result, Object... params) {
        super.onGet(action, type, result, params);
        // The result is cast without a type check, and a null response or one without userInfo
        // changes nothing.
        UserInfoResponse response = (UserInfoResponse)result;
        if (response != null && response.userInfo != null) {
            if (action == 8) {
                // The server's copy replaces both the local field and LoginHelper, so later guards
                // and same-value checks see the saved state.
                userInfo = response.userInfo;
                LoginHelper.setLoginInfo(response.userInfo);
                showUserInfo(userInfo);
                // Tells the friend fragments about the change, so that other screens showing the
                // profile can refresh.
                FriendNotifier.notifyUserInfoChanged(this);
            }
            // The analytics user variable is set only for identity and grade changes, using the
            // display name of the returned value.
            if (requestType == 1){
                GrowingIO.getInstance().setPeopleVariable("loginUserIdentity", DisplayLabels.getRoleName(response.userInfo.identity));
            }else if (requestType == 2){
                GrowingIO.getInstance().setPeopleVariable("loginUserGrade", DisplayLabels.getGradeName(response.userInfo.grade));

            }
        }
    }

    @Override
    public void onFail(int action, int type, HttpResult result, Object... objects) {
        super.onFail(action, type, result, objects);
        // Only school (3) and avatar (4) failures show a toast; other failed kinds stay silent
        // here.
        if (action == 8){
            switch (requestType){
                case 3:
                    ToastUtils.showToast(getContext(), "学校修改失败");
                    break;
                case 4:
                    ToastUtils.showToast(getContext(), "头像修改失败");
                    break;
            }
        }
    }

    /**
     * 设置点击监听
     */
    private void bindClickListeners() {
        roleTypeLayout.setOnClickListener(this);
        userIconLayout.setOnClickListener(this);
        userNameLayout.setOnClickListener(this);
        userSexLayout.setOnClickListener(this);
        userBirthdayLayout.setOnClickListener(this);
        userGradeLayout.setOnClickListener(this);
        schoolInfoLayout.setOnClickListener(this);
        textbookLayout.setOnClickListener(this);
    }
    
    /**
     * 显示用户相关信息
     */
    private void showUserInfo(UserItem user) {
        if (user == null) {
            return;
        }
        // Masks the middle digits: 13812345678 shows as "138 **** 5678", using indices 0–2 and
        // 7–10, so the number must have at least 11 characters.
        accountNumberText.setText(user.phoneNumber.substring(0,3) + " **** "+ user.phoneNumber.substring(7, 11));
        // Loads the avatar into a circular view and shows the default drawable until the image
        // loads or when none is set.
        ImageLoader.getInstance().display(user.headPhoto, new CircleImageAware(userIconView), R.drawable.default_headphoto_login);
        if (TextUtils.isEmpty(user.userName)) {
            // Placeholders such as 未填写 use the grey 0xFFB8BDCC and filled values use the dark
            // 0xFF1F2433, a pattern every row below repeats.
            userNameText.setTextColor(0xFFB8BDCC);
            userNameText.setText("未填写");
        } else {
            userNameText.setTextColor(0xFF1F2433);
            userNameText.setText(user.userName);
        }
        // Sex 0 is unset, 1 male, 2 female; any other value leaves the text as it was.
        switch (user.sex) {
            case 0:
                userSexText.setTextColor(0xFFB8BDCC);
                userSexText.setText("未选择");
                break;
            case 1:
                userSexText.setTextColor(0xFF1F2433);
                userSexText.setText("男");
                break;
            case 2:
                userSexText.setTextColor(0xFF1F2433);
                userSexText.setText("女");
                break;
            default:
                break;
        }
        // "0000-00-00" and "0" count as unset, just like an empty string.
        if (TextUtils.isEmpty(user.birthday) || TextUtils.equals("0000-00-00", user.birthday) || TextUtils.equals("0", user.birthday)) {
            userBirthdayText.setTextColor(0xFFB8BDCC);
            userBirthdayText.setText("未选择");
        } else {
            userBirthdayText.setTextColor(0xFF1F2433);
            userBirthdayText.setText(user.birthday);
        }
        // Grades 1–6 map to first through sixth grade; 0 is unset and other values leave the text
        // unchanged.
        switch (user.grade) {
            case 0:
                userGradeText.setTextColor(0xFFB8BDCC);
                userGradeText.setText("未选择");
                break;
            case 1:
                userGradeText.setTextColor(0xFF1F2433);
                userGradeText.setText("一年级");
                break;
            case 2:
                userGradeText.setTextColor(0xFF1F2433);
                userGradeText.setText("二年级");
                break;
            case 3:
                userGradeText.setTextColor(0xFF1F2433);
                userGradeText.setText("三年级");
                break;
            case 4:
                userGradeText.setTextColor(0xFF1F2433);
                userGradeText.setText("四年级");
                break;
            case 5:
                userGradeText.setTextColor(0xFF1F2433);
                userGradeText.setText("五年级");
                break;
            case 6:
                userGradeText.setTextColor(0xFF1F2433);
                userGradeText.setText("六年级");
                break;
            default:
                break;
        }
        if (!TextUtils.isEmpty(user.schoolName)) {
            schoolInfoText.setTextColor(0xFF1F2433);
            schoolInfoText.setText(user.schoolName);
        } else {
            schoolInfoText.setTextColor(0xFFB8BDCC);
            schoolInfoText.setText("未选择");
        }
        // The identity decides both the archive title and the role label; values outside 0–3
        // change neither.
        switch (user.identity) {
            case 0:
                roleTitleText.setText("个人档案");
                accountTypeText.setTextColor(0xFFB8BDCC);
                accountTypeText.setText("请选择身份");
                // Opens the identity dialog automatically, so a user without a role is prompted
                // each time the rows are redrawn with identity 0.
                showIdentityDialog();
                break;
            case 1:
                roleTitleText.setText("孩子的学习档案");
                accountTypeText.setTextColor(0xFF1F2433);
                accountTypeText.setText("家长");
                break;
            case 2:
                roleTitleText.setText("我的学习档案");
                accountTypeText.setTextColor(0xFF1F2433);
                accountTypeText.setText("学生");
                break;
            case 3:
                roleTitleText.setText("我的教学档案");
                accountTypeText.setTextColor(0xFF1F2433);
                accountTypeText.setText("老师");
                break;
            default:
                break;
        }
    }
    
    /**
     * 显示身份选择弹框
     */
    private void showIdentityDialog() {
        ChangeIdentityDialog dialog = (ChangeIdentityDialog) FrameDialog.showBottomWithArgs(getActivity(), ChangeIdentityDialog.class, 0, null);
        dialog.setOnIdentitySelectedListener(new ChangeIdentityDialog.OnIdentitySelectedListener() {
            @Override
            public void onIdentitySelected(int identity) {
                // Choosing the current identity sends nothing; the comparison uses LoginHelper,
                // which onGet keeps in step with the server.
                if (LoginHelper.getLoginInfo().identity == identity) {
                    return;
                }
                // Kind 1 with the identity as a string, which onProcess puts into the "identity"
                // field.
                loadData(8, 2, 1, String.valueOf(identity));
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show((BaseUIFragment) null);
    }
    
    /**
     * 显示性别选择弹框
     */
    private void showSexDialog() {
        ChangeSexDialog dialog = (ChangeSexDialog) FrameDialog.showBottomWithArgs(getActivity(), ChangeSexDialog.class, 0, null);
        dialog.setOnSexSelectedListener(new ChangeSexDialog.OnSexSelectedListener() {
            @Override
            public void onSexSelected(int gender) {
                // Same pattern as the identity dialog: an unchanged choice is dropped, and a new
                // one goes out as kind 6.
                if (LoginHelper.getLoginInfo().sex == gender) {
                    return;
                }
                loadData(8, 2, 6, String.valueOf(gender));
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show((BaseUIFragment) null);
    }
    
    /**
     * 显示出生日期选择弹框
     */
    private void showBirthdayDialog(UserItem user) {
        // Year and day use 0 as unparsed; month needs its own sentinel because 0 is a valid month.
        int year = 0;
        // -1 表示未解析到月份（0 为一月）
        int month = -1;
        int day = 0;
        if (!TextUtils.isEmpty(user.birthday)) {
            // Splits on "-" and fills only the parts present, so "2010-05" sets year and month and
            // leaves the day at 0; each part must parse as an integer.
            String[] splits = user.birthday.trim().split("-");
            for (int i = 0; i < splits.length; i++) {
                switch (i) {
                    case 0:
                        year = Integer.parseInt(splits[0]);
                        break;
                    case 1:
                        // Converts the stored one-based month to the zero-based value Calendar and
                        // DatePicker use, for example "05" becomes 4.
                        month = Integer.parseInt(splits[1]) - 1;
                        break;
                    case 2:
                        day = Integer.parseInt(splits[2]);
                        break;
                    default:
                        break;
                }
                
            }
        }
        LogUtils.log(TAG, "1 year:" + year + " month:" + month + " day:" + day);
        Calendar calendar = Calendar.getInstance();
        // Any unparsed or zero part falls back to today's value; "0000-00-00" yields 0, -1 and 0,
        // so the picker opens on today.
        year = year <= 0 ? calendar.get(Calendar.YEAR) : year;
        month = month < 0 ? calendar.get(Calendar.MONTH) : month;
        day = day <= 0 ? calendar.get(Calendar.DAY_OF_MONTH) : day;
        LogUtils.log(TAG, "2 year:" + year + " month:" + month + " day:" + day);
        // Uses the Holo light theme and starts the picker at the parsed or fallback date.
        DatePickerDialog dialog = new DatePickerDialog(getContext(), DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                LogUtils.log(TAG, "onDateSet year:" + year + " month:" + month + " day:" + day);
                // The picker's month is zero-based, so 1 is added back; values are not
                // zero-padded, so picking 20 May 2010 sends "2010-5-20".
                loadData(8, 2, 7, year + "-" + (month + 1) + "-" +day);
            }
        }, year, month, day);
        dialog.show();
        // Hands the shown dialog to VdsAgent, matching the VdsAgent.onClick calls in the click
        // handlers.
        VdsAgent.showDialog((Dialog) dialog);
    }
    
    /**
     * 显示年级选择弹框
     */
    private void showGradeDialog() {
        ChangeGradeDialog dialog = (ChangeGradeDialog) FrameDialog.showBottomWithArgs(getActivity(), ChangeGradeDialog.class, 0, null);
        dialog.setOnGradeSelectedListener(new ChangeGradeDialog.OnGradeSelectedListener() {
            @Override
            public void onGradeSelected(int grade) {
                // An unchanged grade is dropped; a new grade goes out as kind 2, which also
                // updates the analytics grade in onGet.
                if (LoginHelper.getLoginInfo().grade == grade) {
                    return;
                }
                loadData(8, 2, 2, String.valueOf(grade));
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show((BaseUIFragment) null);
    }
    
    /**
     * 显示学校选择页面
     */
    private void showSchoolSelect() {
        Bundle bundle = new Bundle();
        // Marks the school picker as opened from this edit screen, not from another entry point.
        bundle.putString("from", "from_modify");
        SelectSchoolNewFragment fragment = (SelectSchoolNewFragment) Fragment.instantiate(getActivity(),
                SelectSchoolNewFragment.class.getName(), bundle);
        fragment.setSchoolSelectListener(new SelectSchoolNewFragment.SchoolSelectListener() {
            @Override
            public void onSchoolSelected(CityItem cityItem, OnlineSchoolInfo.SchoolItem schoolInfo) {
                // Sends kind 3 with the city key and school id that onProcess places in cityId and
                // schoolId.
                loadData(8, 2, 3, cityItem.key, schoolInfo.schoolId);
            }
        });
        showFragment(fragment);
    }

    private void showFaceDialog() {
        // The dialog is stored in a field so that onActivityResult can dismiss it after a
        // successful crop.
        changeFaceDialog = (ChangeFaceDialog) FrameDialog.showBottomWithArgs(getActivity(), ChangeFaceDialog.class, 0, null);
        changeFaceDialog.setButtons("选择更换头像方式", "拍照", "从相册中选", new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Opens the camera at once when permission is held; otherwise it requests
                // permission, and permissionCallback opens the camera after a grant.
                if (permissionService.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                    openCamera();
                } else {
                    permissionService.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA});
                }
            }
        }, new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Asks any gallery app for an image; the chosen URI returns under request code
                // 161.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                try {
                    // 从相册中选取
                    startActivityForResult(intent, 161);
                } catch (Throwable e) {
                    // 无法打开相册时忽略
                }
            }
        });
        changeFaceDialog.setCancelable(true);
        changeFaceDialog.setCanceledOnTouchOutside(true);
        changeFaceDialog.show((BaseUIFragment) null);
    }


    /**
     * 裁剪拍照或相册选取的图片
     */
    private void cropImage(Uri inputUri) {
        // Each crop writes to a fresh file name, so an old crop is deleted and a new name is
        // generated; a null cropFile is left as is.
        if (cropFile != null && cropFile.exists()) {
            cropFile.delete();
            cropFile = createCropFile();
        }
        // Uses the crop action string; the cropped image comes back under request code 162.
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(inputUri, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect and 150×150 output make a square avatar.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 150);
        intent.putExtra("outputY", 150);
        // With return-data false the crop is written to the EXTRA_OUTPUT target instead of being
        // returned in the result intent.
        intent.putExtra("return-data", false);
        // From API 24 on, the crop activity gets a content URI it may write, as openCamera does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Uri outputUri = FileProvider.getUriForFile(BaseApp.getAppContext(),
                    "com.cyvorio.ocr.fileprovider", cropFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, outputUri));
        } else {
            // Below API 24 a plain file URI to cropFile is passed.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
        }
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // Request 162 leads to the upload branch in onActivityResult.
        startActivityForResult(intent, 162);
    }


    /**
     * 打开系统相机拍照获取图片
     */
    private void openCamera() {
        // 先删除拍照的临时文件，重新生成
        if (captureFile.exists()) {
            captureFile.delete();
            captureFile = createCaptureFile();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri;
        // From API 24, file URIs cannot be shared with other apps, so a FileProvider content URI
        // is used; older versions get a plain file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fileUri = FileProvider.getUriForFile(BaseApp.getAppContext(),
                    "com.cyvorio.ocr.fileprovider", captureFile);
        } else {
            fileUri = Uri.fromFile(captureFile);
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // Request 160 leads back to onActivityResult, which passes the same captureFile URI on to
        // cropImage.
        startActivityForResult(intent, 160);
    }


    /**
     * 创建一个新的裁剪文件
     */
    private File createCropFile() {
        String cropFileName;
        // Without a login record there is no user id for the name, so no crop file is made.
        if (LoginHelper.getLoginInfo() == null) {
            return null;
        }
        // Names look like <userId>_<millis>_<0–9999>.jpg; the time and random parts keep
        // successive crops from colliding.
        cropFileName = LoginHelper.getLoginInfo().userId
                + "_" + System.currentTimeMillis()
                + "_" + (int) (Math.random() * 10000)
                + ".jpg";
        return new File(StorageUtil.getImageDir(), cropFileName);
    }


    /**
     * 创建一个用于拍照的临时文件
     */
    private File createCaptureFile() {
        StringBuilder builder = new StringBuilder();
        // Unlike the crop file, a capture file is still created without a login, just with no user
        // id prefix.
        if (LoginHelper.getLoginInfo() != null && !TextUtils.isEmpty(LoginHelper.getLoginInfo().userId)) {
            builder.append(LoginHelper.getLoginInfo().userId).append("_");
        }
        builder.append(System.currentTimeMillis())
                .append("_")
                .append((int) (Math.random() * 10000))
                .append(".tmp");
        return new File(StorageUtil.getImageDir(), builder.toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results for any of the three codes are ignored.
        if (requestCode == 160 && resultCode == Activity.RESULT_OK) {
            // 相机拍照
            Uri inputUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The photo is read back from captureFile, because the camera was given that file
                // as EXTRA_OUTPUT; the URI is built the same way as in openCamera.
                inputUri = FileProvider.getUriForFile(BaseApp.getAppContext(), "com.cyvorio.ocr.fileprovider", captureFile);
            } else {
                inputUri = Uri.fromFile(captureFile);
            }
            cropImage(inputUri);
        } else if (requestCode == 161 && resultCode == Activity.RESULT_OK) {
            // 从相册中选择
            Uri fromAlbum = data.getData();
            cropImage(fromAlbum);
        } else if (requestCode == 162 && resultCode == Activity.RESULT_OK) {
            // 裁剪图片
            if (cropFile.exists()) {
                if (changeFaceDialog != null) {
                    changeFaceDialog.dismiss();
                }
                // The upload's result URL arrives in uploadCallback.onUploadSuccess.
                UploadRequest request = new UploadRequest(1,
                        cropFile.getAbsolutePath());
                uploadService.upload(request, uploadCallback);
            }
        }
    }

    /**
     * Final step of the avatar chain: a successful upload becomes a kind 4 profile update with the
     * returned URL.
     */
    private UploadCallback uploadCallback = new UploadCallback() {
        @Override
        public void onUploadStart(UploadRequest uploadRequest) {
            // Shows a loading message for the duration of the upload.
            getLoadingView().showLoading("头像上传中...");
        }

        @Override
        public void onUploadSuccess(UploadRequest uploadRequest, String s) {
            // Drops the result if the fragment is no longer initialised, so no request is sent for
            // a closed screen.
            if (!isInited()) {
                return;
            }
            // 开始上报
            LogUtils.log(TAG, "url = " + s);
            // Kind 4 stores the uploaded URL as headPhoto; if this update fails, onFail shows the
            // avatar failure toast.
            loadData(8, 2, 4, s);
        }

        // Retry and progress events are ignored; the loading message stays unchanged until success
        // or error.
        @Override
        public void onUploadRetry(UploadRequest uploadRequest, int i, String s, String s1) {

        }

        @Override
        public void onUploadProgress(final UploadRequest uploadRequest, double v) {

        }

        @Override
        public void onUploadError(final UploadRequest uploadRequest, final int i, final String s, final String s1) {
            // Hides the loading view and shows a toast, with both calls run through
            // ThreadUtil.post rather than directly in the callback.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    showContent();
                    ToastUtils.showToast(BaseApp.getAppContext(), "上传失败，请稍候重试");
                }
            });
        }
    };

    /**
     * Receives the outcome of the camera request made in showFaceDialog.
     */
    private PermissionListener permissionCallback = new PermissionListener() {

        @Override
        public void onGranted() {
            // Skips acting once the activity is gone or finishing, since opening the camera or a
            // dialog needs a live activity.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            openCamera();
        }

        @Override
        public void onDenied() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            showCameraPermissionDialog();
        }

        @Override
        public void onNeverAskAgain() {
            // Unlike onDenied this path has no activity check; it shows the same settings prompt.
            showCameraPermissionDialog();
        }
    };

    private void showCameraPermissionDialog() {
        // Prompts only if the camera permission is still missing, and only when no earlier prompt
        // is showing.
        if (!CameraUtils.hasCameraPermission(getActivity())) {
            if (permissionDialog == null || !permissionDialog.isShown()) {
                permissionDialog = CommonDialogHelper.showCommonDialog(getActivity(), "权限提示",
                        "相机权限被禁用了，请设置为允许", "去设置", "取消",
                        new CommonDialogHelper.ButtonListener() {
                            @Override
                            public void onButtonClick(FrameDialog frameDialog, int position) {
                                frameDialog.dismiss();
                                // Position 0 is the 去设置 button and opens this app's system detail
                                // page; any other button only closes the dialog.
                                if (position == 0) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // The "package:" scheme plus the app's package name selects
                                    // this app's settings page.
                                    Uri uri = Uri.parse("package:" + BaseApp.getAppContext().getPackageName());
                                    intent.setData(uri);
                                    getContext().startActivity(intent);
                                }
                            }
                        });
                permissionDialog.setCanceledOnTouchOutside(false);
                permissionDialog.show(this);
            }
        }
    }
}
