/*
 * Runs a two-step phone login: the user types a mobile number, requests an SMS code, then enters
 * the code to log in through the account service. A stack of panel views tracks the current step.
 * nextStep and preStep slide panels in and out, and finish closes the screen only once the stack
 * is back to its first panel. The text watcher stores a validated number in both mPhoneNum and the
 * service session, and onProcess reads the session copy when it sends the SMS request. A 60-second
 * countdown disables the resend button after each successful send, and the login callback saves
 * the number and then either closes the screen or opens an identity-choice fragment.
 */
package com.cyvorio.ocr.modules.login;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.annotation.Scene;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.error.ErrorManager;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.DisplayLabels;
import com.cyvorio.ocr.service.PhoneCallHelper;
import com.cyvorio.ocr.service.PhoneValidator;
import com.cyvorio.ocr.service.ViewShakeUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.data.MobileCodeInfo;
import com.cyvorio.rc.commons.data.UserInfoResponse;
import com.cyvorio.rc.commons.dialog.CommonDialog;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.DialogUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.account.LoginCallback;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.commons.widgets.CountdownTimer;
import com.cyvorio.rc.commons.widgets.VerifyCodeView;
import com.cyvorio.rc.ocr.logout.LogoutStartListener;

import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录注册界面
 */
@Scene("scene_login")
public class LoginRegisterFragment extends BaseUIFragment<BoxFragmentDelegate>
        implements View.OnClickListener {

    /**
     * Argument key for the login source; when present, a successful login reports it as an
     * analytics property.
     */
    public static final String LOGIN_COME_FROM = "login_come_from";

    @AttachViewId(R.id.til_phone)
    TextInputLayout mTilPhone;

    @AttachViewId(R.id.et_phone)
    EditText mEtPhone;

    @AttachViewId(R.id.send_sms_code_btn)
    TextView mSendCodeBtn;

    @AttachViewId(R.id.iv_back)
    View mIvBack;

    @AttachViewId(R.id.iv_right_close)
    View mIvClose;

    @AttachViewId(R.id.tv_help)
    View mTvHelp;

    @AttachViewId(R.id.tv_btn)
    TextView mTvBtn;

    @AttachViewId(R.id.tv_tip_code)
    TextView mTvTipCode;

    @AttachViewId(R.id.tv_bottom_tip)
    TextView mTvBottomTip;

    @AttachViewId(R.id.rl_phone_check)
    View mRlPhoneCheck;

    @AttachViewId(R.id.rl_code)
    View mRlCode;

    @AttachViewId(R.id.codeView)
    VerifyCodeView mCodeView;

    /**
     * Action types passed to loadData. Both send the same request; they differ only in how onGet
     * reacts (first send advances to the code step, resend stays).
     */
    private static final int SEND_SMS_CODE = 2;

    private static final int SEND_SMS_CODE_AGAIN = 3;

    private AccountService mLoginService;

    private DisplayMetrics mDisplayMetrics;

    private String mLoginSource;

    /**
     * Panels the user has stepped through. The bottom entry is always the phone panel, pushed in
     * onViewCreatedImpl, so size 1 means the first step.
     */
    private Stack<View> mStepStack = new Stack<View>();

    public static final String STEP_CHECK = "STEP_CHECK";
    public static final String STEP_CODE = "STEP_CODE";

    private String mPhoneNum;

    private String mCode;

    /**
     * Number the last first-time code was sent to. The next button compares it with mPhoneNum to
     * decide whether a new code is needed.
     */
    private String mSentPhoneNum;

    private LogoutStartListener mOnLoginFinishListener;

    private CommonDialog mCustomerServiceDialog;

    private String mCustomerServicePhone = "400-555-0100";

    /**
     * Countdown started after each successful send. Its listener toggles mSendCodeBtn, whose
     * enabled state doubles as the "no code pending" flag.
     */
    private CountdownTimer mReSendSmsCodeTimer;


    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(true);
        // The account service is fetched from the activity by a string key. It supplies the
        // session phone used by onProcess and performs the login.
        mLoginService = (AccountService) getActivity().getSystemService("com.knownbox.ocr_login_service");
        // Without arguments mLoginSource stays null, and onSuccess then skips the source tracking
        // event.
        if (getArguments() != null) {
            mLoginSource = getArguments().getString(LOGIN_COME_FROM);
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_new_login_register, null);
    }

    /**
     * Wires listeners, restores the last logged-in number, seeds the step stack with the phone
     * panel, builds the policy links and shows the privacy dialog.
     */
    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);

        mIvClose.setOnClickListener(this);
        mIvBack.setOnClickListener(this);
        mTvHelp.setOnClickListener(this);

        mTilPhone.setHintTextAppearance(R.style.label_normal);
        mTvBtn.setOnClickListener(this);
        // Starts disabled and is enabled only by the text watcher once a valid 11-character number
        // is present.
        mTvBtn.setEnabled(false);

        mEtPhone.addTextChangedListener(mTextWatcher);
        mEtPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                StatLogger.logEvent("OCRX0056");
            }
        });

        // 获取上次登录的用户
        mPhoneNum = AppPrefs.getString("login_name");
        // setText fires mTextWatcher, so a stored valid number immediately enables the next button
        // and is written to the session.
        if (!TextUtils.isEmpty(mPhoneNum)) {
            mEtPhone.setText(mPhoneNum);
        }

        // Screen width in pixels is the slide distance used by nextStep and preStep.
        mDisplayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);

        // Tags the first panel so preStep can re-run initPanel for it by tag after a back step.
        mRlPhoneCheck.setTag(STEP_CHECK);
        mStepStack.push(mRlPhoneCheck);
        mCodeView.setInputCompleteListener(
                new VerifyCodeView.InputCompleteListener() {
                    @Override
                    public void onInputComplete() {
                        String code = mCodeView.getTextContent();
                        // Requires at least 4 characters before logging in. Shorter content
                        // reported as complete is ignored, and the code is kept in mCode for
                        // login().
                        if (code.length() > 3) {
                            StatLogger.logEvent("OCRX0058");
                            mCode = code;
                            login();
                        }
                    }

                    @Override
                    public void onInputChanged() {
                        mCodeView.getTextContent();
                    }
                });

        mSendCodeBtn.setOnClickListener(this);

        StatLogger.logEvent("OCRX0055");

        // Span offsets 8 to 14 (《隐私政策》) are character indices into this exact literal. They must
        // be changed together with the text.
        SpannableString spanBottomTipString = new SpannableString("点击下一步即同意《隐私政策》和");
        spanBottomTipString.setSpan(new ClickableSpan() {
            @Override
            @Instrumented
            public void onClick(View widget) {
                VdsAgent.onClick(this, widget);
                Bundle args = new Bundle();
                args.putString(WebFragment.TITLE, "隐私政策");
                args.putString(WebFragment.WEBURL, "https://app.example/protocol/privacy-protocol-ocr.html");
                showFragment(WebFragment.class, args);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setUnderlineText(false);
                paint.setColor(0xff4db5fd);
            }
        }, 8, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTvBottomTip.append(spanBottomTipString);

        // A second SpannableString is appended rather than added to the first literal, so this
        // span simply covers its whole text.
        spanBottomTipString = new SpannableString("《服务条款》");
        spanBottomTipString.setSpan(new ClickableSpan() {
            @Override
            @Instrumented
            public void onClick(View widget) {
                VdsAgent.onClick(this, widget);
                Bundle args = new Bundle();
                args.putString(WebFragment.TITLE, "服务条款");
                args.putString(WebFragment.WEBURL, "https://app.example/protocol/service-protocol-ocr.html");
                showFragment(WebFragment.class, args);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                super.updateDrawState(paint);
                paint.setUnderlineText(false);
                paint.setColor(0xff4db5fd);
            }
        }, 0, spanBottomTipString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTvBottomTip.append(spanBottomTipString);
        // LinkMovementMethod is what lets the ClickableSpans receive taps inside the TextView.
        mTvBottomTip.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs on every view creation. Declining closes the fragment through finish() while only
        // the phone panel is on the stack.
        showPricacyDialog();

    }


    /**
     * Builds the network request for both SMS action types. The number comes from the session (set
     * by the text watcher), not from the edit text. Any other action type returns null.
     */
    @Override
    public HttpResult onProcess(int actionType, int loaderType, Object... params) {
        if (actionType == SEND_SMS_CODE || actionType == SEND_SMS_CODE_AGAIN) {
            String phoneNum = mLoginService.getSession().getPhone();
            String httpUrl = ApiUrls.getSendSmsUrl();
            return new HttpRequest<>().post(httpUrl, ApiUrls.getSendSmsParams(phoneNum), new MobileCodeInfo());
        }
        return null;
    }

    /**
     * Reached after a successful send.
     */
    @Override
    public void onGet(int actionType, int loaderType, HttpResult result, Object... exprs) {
        super.onGet(actionType, loaderType, result, exprs);
        // First send: cancels any running countdown, records which number got the code, restarts
        // the 60-second countdown and slides to the code panel.
        if (actionType == SEND_SMS_CODE) {
            ToastUtils.showSuccessToast(getContext(), "已发送验证码", true);
            if (mReSendSmsCodeTimer != null) {
                mReSendSmsCodeTimer.cancel();
            }
            mSentPhoneNum = mPhoneNum;
            mReSendSmsCodeTimer = new CountdownTimer();
            mReSendSmsCodeTimer.setTotalSeconds(60);
            mReSendSmsCodeTimer.setListener(mTimeChangerListener);
            mReSendSmsCodeTimer.start();
            nextStep(STEP_CODE);
        } else if (actionType == SEND_SMS_CODE_AGAIN) {
            ToastUtils.showSuccessToast(getContext(), "已发送验证码", true);
            mReSendSmsCodeTimer = new CountdownTimer();
            mReSendSmsCodeTimer.setTotalSeconds(60);
            mReSendSmsCodeTimer.setListener(mTimeChangerListener);
            mReSendSmsCodeTimer.start();
        }
    }

    /**
     * Clears any loading state. An error toast is shown only for SMS actions that produced a
     * result object; other failures pass silently.
     */
    @Override
    public void onFail(int actionType, int loaderType, HttpResult result, Object... exprs) {
        showContent();
        if ((actionType == SEND_SMS_CODE || actionType == SEND_SMS_CODE_AGAIN) && result != null) {
            String message = ErrorManager.getInstance().getErrorMessage(result.getErrorCode(), result.getErrorDescription());
            ToastUtils.showErrorToast(getActivity(), message, true);
        }
    }

    /**
     * Acts as a back action while deeper steps are on the stack. Only at the first step does it
     * close the fragment and notify the finish listener.
     */
    @Override
    public void finish() {
        if (mStepStack.size() == 1) {
            super.finish();
            if (mOnLoginFinishListener != null) {
                mOnLoginFinishListener.onLogoutStart();
            }
        } else {
            preStep();
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.iv_right_close:
                finish();
                break;
            case R.id.tv_btn:
                StatLogger.logEvent("OCRX0057");
                // The send button stays disabled while the 60 second countdown runs, which means a
                // code was already sent. In that case, unless the number changed, this skips a new
                // request and just returns to the code step.
                if (mSendCodeBtn.isEnabled() || !TextUtils.equals(mPhoneNum, mSentPhoneNum)) {
                    loadData(SEND_SMS_CODE, 2);
                } else {
                    nextStep(STEP_CODE);
                }
                break;
            case R.id.tv_help:
                showCustomerServiceDialog();
                break;
            // The resend button only works when enabled, which is after the countdown's onFinish.
            case R.id.send_sms_code_btn:
                StatLogger.logEvent("OCRX0059");
                loadData(SEND_SMS_CODE_AGAIN, 2);
                break;
        }
    }

    /**
     * Prepares the target panel's controls, slides the current top panel one screen width left,
     * places the target one width right and animates it to 0, then pushes it. Example: width 1080,
     * the phone panel moves to -1080 while the code panel moves from 1080 to 0.
     */
    protected void nextStep(String tag) {
        initPanel(tag);
        ViewCompat.animate(mStepStack.peek()).translationX(-mDisplayMetrics.widthPixels);
        View view = getPanel(tag);
        ViewCompat.setTranslationX(view, mDisplayMetrics.widthPixels);
        view.setVisibility(View.VISIBLE);
        ViewCompat.animate(view).translationX(0);
        mStepStack.push(view);
    }


    /**
     * Reverse of nextStep: the top panel slides right off-screen and is popped, and the panel
     * beneath is re-initialised from its tag and animated back to 0. Callers must ensure at least
     * two entries, as finish does.
     */
    protected void preStep() {
        ViewCompat.animate(mStepStack.pop()).translationX(mDisplayMetrics.widthPixels);
        View view = mStepStack.peek();
        initPanel((String) view.getTag());
        view.setVisibility(View.VISIBLE);
        ViewCompat.animate(view).translationX(0);
    }

    /**
     * Maps a step tag to its panel and stamps the tag on the view for later preStep lookups.
     * Unknown tags fall back to the phone panel.
     */
    View getPanel(String type) {
        switch (type) {
            case STEP_CHECK:
                mRlPhoneCheck.setTag(type);
                return mRlPhoneCheck;
            case STEP_CODE:
                mRlCode.setTag(type);
                return mRlCode;
            default:
                return mRlPhoneCheck;
        }
    }


    /**
     * Null, empty or unknown tags leave the controls unchanged.
     */
    void initPanel(String type) {
        if (TextUtils.isEmpty(type)) {
            return;
        }
        switch (type) {
            case STEP_CHECK:
                initCheckPanel();
                break;
            case STEP_CODE:
                initCodePanel();
                break;
            default:
                break;
        }
    }

    /**
     * Phone step: the close icon is shown instead of back, help is hidden and the next button is
     * re-enabled and visible.
     */
    private void initCheckPanel() {
        DimenUtils.showKeyboard(getActivity());
        mEtPhone.requestFocus();
        mTvHelp.setVisibility(View.GONE);
        mIvClose.setVisibility(View.VISIBLE);
        mIvBack.setVisibility(View.INVISIBLE);
        mTvBtn.setText("下一步");
        mTvBtn.setEnabled(true);
        mTvBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Code step: the back icon replaces close, help is shown, the next button is hidden and the
     * code view is emptied and focused.
     */
    private void initCodePanel() {
        DimenUtils.showKeyboard(getActivity());
        mTvHelp.setVisibility(View.VISIBLE);
        mIvClose.setVisibility(View.INVISIBLE);
        mIvBack.setVisibility(View.VISIBLE);
        // The substring calls need mPhoneNum to hold at least 11 characters. Example: 13812345678
        // is shown grouped as 138 1234 5678.
        mTvTipCode.setText("已发送至" + mPhoneNum.substring(0,3) + " " + mPhoneNum.substring(3,7) + " " + mPhoneNum.substring(7,11));
        mCodeView.requestFocus();
        mCodeView.clearAll();
        mTvBtn.setVisibility(View.INVISIBLE);
    }


    /**
     * Stops with a toast when there is no network. Otherwise it hides the keyboard and calls the
     * service 500 ms later on ThreadUtil, passing mLoginListener for the result.
     */
    private void login() {
        if (!NetworkUtil.isNetworkAvailable(getActivity())) {
            ToastUtils.showErrorToast(getContext(), "网络连接异常", true);
            return;
        }
        DimenUtils.hideKeyboard(getActivity());
        ThreadUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoginService.login(mPhoneNum, mCode, mLoginListener);
            }
        }, 500);
    }

    /**
     * Only onTextChanged has logic.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Validation runs only at exactly 11 characters. A valid number is stored in mPhoneNum
            // and the session and enables the next button. An invalid one shows an error hint and
            // shakes the field, without changing the button.
            if (mEtPhone.getText().length() == 11) {
                if (PhoneValidator.isValidPhone(mEtPhone.getText().toString().trim())) {
                    mPhoneNum = mEtPhone.getText().toString();
                    mLoginService.getSession().setPhone(mPhoneNum);
                    //手机号正确
                    mTvBtn.setEnabled(true);
                    mTilPhone.setHint("手机号可用");
                    mTilPhone.setHintTextAppearance(R.style.label_right);
                } else {
                    mTilPhone.setHint("手机号错误");
                    mTilPhone.setHintTextAppearance(R.style.label_error);
                    ViewShakeUtils.shake(mTilPhone);
                }
            } else {
                mTvBtn.setEnabled(false);
                mTilPhone.setHint("请输入您的手机号");
                mTilPhone.setHintTextAppearance(R.style.label_normal);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Each callback posts its work through ThreadUtil.post before touching views or the fragment.
     */
    private LoginCallback mLoginListener = new LoginCallback() {
        @Override
        public void onStart() {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    getLoadingView().showLoading("正在登录，请稍候...");
                }
            });
        }

        // Sets the analytics user id, records the login source if one was given, saves the number
        // for prefill and broadcasts a login-success bundle to the friend fragments.
        @Override
        public void onSuccess(final UserInfoResponse response) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (response != null && response.userInfo != null) {
                        GrowingIO.getInstance().setUserId(response.userInfo.userId);
                    }

                    StatLogger.logEvent("OCRX0060");

                    if (!TextUtils.isEmpty(mLoginSource)) {
                        JSONObject params = null;
                        try {
                            params = new JSONObject();
                            params.put("loginSource", mLoginSource);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        GrowingIO.getInstance().track("g00009", params);
                    }

                    // Read back by onViewCreatedImpl the next time this screen opens.
                    AppPrefs.putString("login_name", mPhoneNum);
                    Bundle bb = new Bundle();
                    bb.putString("action_broadcast", "action_login_success");
                    notifyFriendsDataChange(bb);

                    // When the response or its userInfo is null, neither branch below runs and the
                    // fragment stays open.
                    if (response != null && response.userInfo != null) {
                        GrowingIO.getInstance().setPeopleVariable("loginUserIdentity", DisplayLabels.getRoleName(response.userInfo.identity));
                        GrowingIO.getInstance().setPeopleVariable("loginUserGrade", DisplayLabels.getGradeName(response.userInfo.grade));
                        // A value of "1" hands over to the identity-choice fragment, which
                        // receives both the login-finish listener and mOnFinishListener.
                        if (TextUtils.equals(response.userInfo.needChooseIdentity, "1")) {
                            LoginChooseIdentityFragment loginChooseIdentityFragment = (LoginChooseIdentityFragment) newFragment(getContext(), LoginChooseIdentityFragment.class);
                            loginChooseIdentityFragment.setIdentityListener(mOnLoginFinishListener);
                            loginChooseIdentityFragment.setFinishListener(mOnFinishListener);
                            showFragment(loginChooseIdentityFragment);
                        } else {
                            if (LoginRegisterFragment.this != null) {
                                // super.finish skips this class's step-aware finish, so the screen
                                // closes even while the code panel is on top.
                                LoginRegisterFragment.super.finish();
                                if (mOnLoginFinishListener != null) {
                                    mOnLoginFinishListener.onLogoutStart();
                                }
                            }
                        }
                    }
                }
            });
        }

        // Removes the loading state, shows the service's message and empties the code view so a
        // new code can be typed.
        @Override
        public void onFailure(String error, final String message) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    showContent();
                    ToastUtils.showErrorToast(getActivity(), message, true);
                    mCodeView.clearAll();
                }
            });
        }
    };

    /**
     * Used by the identity-choice fragment to close this one directly through the base finish,
     * bypassing the step stack.
     */
    private LoginChooseIdentityFragment.OnFinishListener mOnFinishListener =
            new LoginChooseIdentityFragment.OnFinishListener() {
        @Override
        public void onFinish() {
            if (LoginRegisterFragment.this != null) {
                LoginRegisterFragment.super.finish();
            }
        }
    };

    /**
     * Declares WebFragment as the friend class that receives notifyFriendsDataChange bundles.
     */
    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle arguments) {
        return new Class[]{WebFragment.class};
    }

    /**
     * Builds a message dialog showing the customer-service number. When the listener reports view
     * id 0, dashes and spaces are stripped and the number is dialled; every click then dismisses
     * the dialog.
     */
    private void showCustomerServiceDialog() {
        mCustomerServiceDialog = DialogUtils.showMessageDialog(getActivity(), "客服电话", "拨打", "取消",
                mCustomerServicePhone, new DialogUtils.DialogClickListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int viewId) {
                        if (viewId == 0) {
                            // 拨打电话号码
                            String phoneNum = mCustomerServicePhone.replace("-", "").replace(" ", "");
                            PhoneCallHelper.callPhone(getActivity(), phoneNum);
                        }
                        dialog.dismiss();
                    }
                });
        // show is called only if the dialog is not already displayed.
        if (!mCustomerServiceDialog.isShown()) {
            mCustomerServiceDialog.show(LoginRegisterFragment.this);
        }
    }

    /**
     * Cancels the countdown so its listener stops posting updates to this fragment's views.
     */
    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        if (mReSendSmsCodeTimer != null) {
            mReSendSmsCodeTimer.cancel();
        }
    }

    /**
     * Each callback posts to ThreadUtil before changing the button. onTick shows the remaining
     * seconds, for example 42s.
     */
    private CountdownTimer.OnCountdownListener mTimeChangerListener = new CountdownTimer.OnCountdownListener() {
        @Override
        public void onTick(final int currentTime) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    mSendCodeBtn.setText(currentTime + "s");
                }
            });
        }

        // Disabling here is what makes the next button skip a new request while a code is pending.
        @Override
        public void onStart(int totalTime) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    mSendCodeBtn.setEnabled(false);
                }
            });
        }

        // Re-enables sending and changes the label to a resend prompt.
        @Override
        public void onFinish(int currentTime) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    mSendCodeBtn.setEnabled(true);
                    mSendCodeBtn.setText("重新发送");
                }
            });
        }
    };

    /**
     * Called when the screen closes at its first step, and on login success when no identity
     * choice is needed.
     */
    public void setOnLoginFinishListener(LogoutStartListener onLoginFinishListener) {
        mOnLoginFinishListener = onLoginFinishListener;
    }

    /**
     * Shows the privacy dialog as non-cancelable, so back presses and outside touches cannot
     * dismiss it. Only the cancel callback closes it, and that also finishes the fragment.
     */
    private void showPricacyDialog() {
        PrivacyDialog privacyDialog = (PrivacyDialog) FrameDialog.showDrop(getActivity(), PrivacyDialog.class, 0);
        privacyDialog.setListener(new PrivacyDialog.PrivacyDialogListener() {
            @Override
            public void onCancel(FrameDialog dialog) {
                dialog.dismiss();
                finish();
            }

            // Confirming simply leaves the login screen open.
            @Override
            public void onConfirm() {

            }
        });
        privacyDialog.setCancelable(false);
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.show(this);
    }
}
