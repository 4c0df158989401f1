/*
 * Second step of account cancellation: shows the grouped phone number, requests an SMS code as
 * soon as the view is created, and deletes the account once a code of at least four characters is
 * submitted. Requests go through loadData, and the type is matched in onProcess, onGet and onFail.
 * Type 1 posts the send-SMS request for phoneNumber, and type 2 posts the delete request with the
 * entered code. A successful send starts a 60-second CountdownTimer whose listener disables and
 * relabels the send button. A successful delete clears the session, logs out through
 * AccountService and closes the page, and the timer is cancelled when the view is destroyed.
 */
package com.cyvorio.ocr.modules.login;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.error.ErrorManager;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.session.SessionManager;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.MobileCodeInfo;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.widgets.CountdownTimer;
import com.cyvorio.rc.commons.widgets.VerifyCodeView;

/**
 * 注销账号第二步
 */
public class CancellationFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewId(R.id.iv_back)
    View backView;

    @AttachViewId(R.id.tv_tip_code)
    TextView tipView;
    /**
     * 发送验证码
     */
    @AttachViewId(R.id.send_sms_code_btn)
    TextView sendCodeButton;
    /**
     * 验证码输入框
     */
    @AttachViewId(R.id.codeView)
    VerifyCodeView codeView;
    /**
     * 确认注销按钮
     */
    @AttachViewId(R.id.tv_btn)
    TextView submitButton;

    private AccountService userService;

    /**
     * Created anew on each successful send in onGet and cancelled in onDestroyViewImpl.
     */
    private CountdownTimer countDownTimer;

    /**
     * Read from the stored login info and used both for the grouped tip text and as the send-SMS
     * parameter.
     */
    private String phoneNumber;


    /**
     * Drives the send button from the countdown: it is disabled at start, shows the remaining
     * count with an "s" suffix on each tick, and is re-enabled with the resend label at the end.
     * Each update is handed to ThreadUtil.post instead of changing the view inline in the
     * callback.
     */
    private CountdownTimer.OnCountdownListener countDownListener = new CountdownTimer.OnCountdownListener() {

        @Override
        public void onStart(int i) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    sendCodeButton.setEnabled(false);
                }
            });
        }

        @Override
        public void onTick(final int i) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    sendCodeButton.setText(i + "s");
                }
            });
        }

        @Override
        public void onFinish(int i) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText("重新发送");
                }
            });
        }
    };

    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        View view = View.inflate(getActivity(), R.layout.fragment_cancellation_layout, null);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);

        // Looks up the account service by a custom service name on the activity; it is used only
        // after a successful deletion, to log out.
        userService = (AccountService) getActivity().getSystemService("com.knownbox.ocr_login_service");
        
        backView.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        phoneNumber = LoginHelper.getLoginInfo().phoneNumber;
        // Groups the number as 3-4-4, e.g. 13812345678 becomes "138 1234 5678"; phoneNumber must
        // be non-null and at least 11 characters long, or substring throws.
        tipView.setText("已发送至" + phoneNumber.substring(0, 3) + " " + phoneNumber.substring(3, 7) + " " + phoneNumber.substring(7, 11));

        codeView.requestFocus();
        codeView.showKeyboard();
        // Submit stays disabled until the code view reports complete input.
        submitButton.setEnabled(false);
        codeView.setInputCompleteListener(new VerifyCodeView.InputCompleteListener() {
            @Override
            public void onInputComplete() {
                // Needs more than three characters, i.e. at least four; any deletion disables
                // submit again through onInputDelete.
                if (codeView.getTextContent().length() > 3) {
                    submitButton.setEnabled(true);
                }
            }

            @Override
            public void onInputDelete() {
                submitButton.setEnabled(false);
            }
        });

        // Requests the first code right away, without waiting for a tap on the send button.
        loadData(1,1);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.send_sms_code_btn://发送验证码
                // The button is disabled while the countdown runs, so taps during the 60 seconds
                // send nothing.
                if (sendCodeButton.isEnabled()){
                    loadData(1,1);
                }
                break;
            case R.id.tv_btn://提交
                loadData(2,1);
                break;
        }
    }


    @Override
    public HttpResult onProcess(int type, int taskType, Object... params) {
        if (type == 1) {
            String url = ApiUrls.getSendSmsUrl();
            HttpRequest request = new HttpRequest<>();
            HttpResult result = request.post(url, ApiUrls.getSendSmsParams(phoneNumber), new MobileCodeInfo());
            return result;
        } else if (type == 2) {
            String url = ApiUrls.getDeleteUserUrl();
            HttpRequest request = new HttpRequest<>();
            HttpResult result = request.post(url, ApiUrls.getCodeParams(codeView.getTextContent()), new HttpResult());
            return result;
        }
        // Types other than 1 and 2 are left to the base class.
        return super.onProcess(type, taskType, params);
    }

    @Override
    public void onGet(int type, int taskType, HttpResult result, Object... params) {
        super.onGet(type, taskType, result, params);
        if (type == 1) {
            ToastUtils.showSuccessToast(getContext(), "已发送验证码", true);
            // A fresh 60-second timer per successful send; its listener restores the button when
            // the countdown finishes.
            countDownTimer = new CountdownTimer();
            countDownTimer.setTotalSeconds(60);
            countDownTimer.setListener(countDownListener);
            countDownTimer.start();
        } else if (type == 2) {// 注销账号
            // The local session is cleared before the account service logout, and then the page
            // closes.
            SessionManager.getInstance().clear();
            userService.logout(null);
            ToastUtils.showSuccessToast(getContext(), "账号已注销", true);
            finish();
        }
    }

    @Override
    public void onFail(int type, int taskType, HttpResult result, Object... params) {
        // Restores the content view on any failure before reporting it.
        showContent();
        // A send failure shows the error text resolved by ErrorManager, but only when a result
        // exists; a delete failure always shows the fixed failure message.
        if (type == 1 && result != null) {
            String msg = ErrorManager.getInstance().getErrorMessage(result.getErrorCode(), result.getErrorDescription());
            ToastUtils.showErrorToast(getActivity(), msg, true);
        } else if (type == 2) {
            ToastUtils.showErrorToast(getContext(), "注销失败", true);
        }
    }

    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        // Stops the countdown so its listener no longer updates the send button after the view is
        // gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}
