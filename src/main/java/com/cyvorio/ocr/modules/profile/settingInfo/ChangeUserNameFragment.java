/*
 * Edits the user's name and saves it on the server. initViews fills the input with the stored name
 * and limits it to 10 characters, dropping a typed space or newline. It enables the title bar's 完成
 * (done) button only while the trimmed text is non-empty. Pressing 完成 calls loadDefaultData(1),
 * and onProcess posts the current input text as the new name. On success, onGet stores the
 * returned user info, notifies friend pages and closes the fragment. On failure, onFail shows one
 * of two toasts depending on the error code.
 */
package com.cyvorio.ocr.modules.profile.settingInfo;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.ThreadUtil;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.modules.profile.ProfileMainFragment;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.OcrApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户名
 */
public class ChangeUserNameFragment extends BaseUIFragment<BoxFragmentDelegate> {

    @AttachViewId(R.id.et_change_user_name)
    private EditText nameInput;
    @AttachViewId(R.id.edit_text_clear)
    private View clearButton;
    @AttachViewId(R.id.root_view)
    private View rootView;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(true);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        getTitleBar().setTitle("填写姓名");
        return View.inflate(getActivity(), R.layout.fragment_change_username, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getUIFragmentHelper().getTitleBar().setTitleMoreEnable(false);
        initViews();
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... pArgs) {

        // The action is not checked. Every request from this fragment is a name update built from
        // the input's text at the moment onProcess runs.
        String url = OcrApi.getUpdateRoleInfoUrl();
        try {
            JSONObject jsonObject = OcrApi.buildCommonParamsJson();
            jsonObject.put("identity", LoginHelper.getLoginInfo().identity);
            jsonObject.put("name", nameInput.getText().toString());
            return new HttpRequest<>().post(url, jsonObject.toString(), new UserInfoResponse());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when building the JSON fails, in which case no request is made.
        return super.onProcess(action, type, pArgs);
    }

    @Override
    public void onGet(int action, int type, HttpResult httpResult, Object... pArgs) {
        super.onGet(action, type, httpResult, pArgs);
        UserInfoResponse response = (UserInfoResponse) httpResult;
        // The server's user info replaces the stored login info before friend pages are notified,
        // so the stored copy already holds the new name at that point.
        LoginHelper.setLoginInfo(response.userInfo);
        FriendNotifier.notifyUserInfoChanged(this);
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
            }
        });
        // The page closes only on success. On failure it stays open with the entered text.
        finish();
    }

    @Override
    public void onFail(int action, int type, HttpResult httpResult, Object... pArgs) {
        super.onFail(action, type, httpResult, pArgs);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        showContent();

        // Error code 10002 shows the 姓名不可用 (name not available) toast. Any other code shows 修改失败
        // (update failed).
        if (httpResult.getErrorCode().equals("10002")) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getActivity(), "姓名不可用", Toast.LENGTH_SHORT);
                    toast.show();
                    VdsAgent.showToast(toast);
                }
            });
        } else {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(getActivity(), "修改失败", Toast.LENGTH_SHORT);
                    toast.show();
                    VdsAgent.showToast(toast);
                }
            });
        }
    }

    @Override
    public void onPreAction(int action, int type) {
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle intent) {
        return new Class[]{SettingUserInfoFragment.class, ProfileMainFragment.class};
    }

    private void initViews() {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                DimenUtils.hideKeyboard(getActivity());
            }
        });

        // Relies on login info being present, since userName is read from it directly.
        final UserItem item = LoginHelper.getLoginInfo();
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                nameInput.setText("");
            }
        });
        // The stored name is set before the text watcher is added, so setting it does not enable
        // 完成. The button stays disabled until the user edits the text.
        if (!TextUtils.isEmpty(item.userName)) {
            nameInput.setText(item.userName);
            clearButton.setVisibility(View.VISIBLE);
        }
        //设置文本类型
        nameInput.setHint(" 请输入您的姓名");
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        // The first filter drops inserted text only when it is exactly one space or one newline. A
        // space typed on its own is therefore rejected, while longer inserted text that contains
        // spaces passes. LengthFilter then caps the text at 10 characters.
        nameInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                //禁止输入空格和换行
                if (source.equals(" ") || source.toString().contentEquals("\n"))
                    return "";
                return null;
            }
        }, new InputFilter.LengthFilter(10)});
        nameInput.setFocusable(true);
        nameInput.setFocusableInTouchMode(true);
        nameInput.requestFocus();
        DimenUtils.showKeyboard(getActivity());

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text made only of whitespace counts as empty, so it hides the clear button and
                // disables 完成.
                if (!TextUtils.isEmpty(nameInput.getText().toString().trim())) {
                    clearButton.setVisibility(View.VISIBLE);
                    getUIFragmentHelper().getTitleBar().setTitleMoreEnable(true);
                    getUIFragmentHelper().getTitleBar().setRightTextColor(Color.parseColor("#4db5fd"));
                } else {
                    clearButton.setVisibility(View.GONE);
                    getUIFragmentHelper().getTitleBar().setTitleMoreEnable(false);
                    getUIFragmentHelper().getTitleBar().setRightTextColor(Color.parseColor("#667a8299"));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Because LengthFilter stops at 10, this shows the 10-character warning on every
                // change that leaves the text at exactly 10 characters.
                if (nameInput.getText().toString().length() >= 10) {
                    ToastUtils.showToast(getActivity(), "最多输入10个字符");

                }
            }
        });

        // 右边的保存灰色背景
        getUIFragmentHelper().getTitleBar().setTitleMoreEnable(false);
        // 完成 starts disabled and faded. Only the text watcher switches it on.
        getUIFragmentHelper().getTitleBar().setRightTextColor(Color.parseColor("#667a8299"));
        getUIFragmentHelper().getTitleBar().setRightText("完成", new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                DimenUtils.hideKeyboard(getActivity());
                // The keyboard is hidden first. The request then reads the name from the input
                // inside onProcess.
                loadDefaultData(1);
            }
        });
    }

    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        // Hides the keyboard that initViews opened when the view is torn down.
        DimenUtils.hideKeyboard(getActivity());
    }
}
