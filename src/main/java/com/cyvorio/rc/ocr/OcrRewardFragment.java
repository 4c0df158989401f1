/*
 * Builds a reward certificate showing the question count from the arguments, falling snow, the
 * current date and a name field filled from preferences for the logged-in user. Typing keeps the
 * name free of spaces, and the save button is enabled only while the name is non-empty. Saving
 * runs an AsyncTask. The certificate area is captured on the main thread, combined off the main
 * thread with an optional QR code into a fixed-size share image, and written to the gallery and to
 * a screenshot file. The returned path then opens a recommend dialog. The sharing flag blocks a
 * second save until that dialog is shown, and the task is cancelled on destroy.
 */
package com.cyvorio.rc.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.DateUtils;
import com.cyvorio.rc.commons.helper.FileUtils;
import com.cyvorio.rc.commons.helper.QrCodes;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.widgets.SnowFall;
import com.cyvorio.rc.ocr.dialog.RecommendDialog;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;
import com.cyvorio.rc.ocr.widgets.OcrRewardShareView;

import java.util.HashMap;

/**
 * Full-screen reward certificate: the user types a name, the certificate area is captured with a
 * share QR code, saved to a file, and a recommend dialog is shown. The listener receives the name,
 * count, date and source when the fragment finishes with a name entered.
 */
public class OcrRewardFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    /**
     * 用户数据提供者
     */
    @SystemService("cn.cyvorio.rc.parent_config")
    private DataProvider parentConfig;

    private SnowFall snowView; //雪花

    private View saveContent; //截图区域
    private EditText nameEdit;   //填写名字
    private TextView contentText;  //内容
    private TextView dateText;  //日期

    private View saveShareButton;  //保存分享
    private View closeButton;  //取消

    private String source = "1";   //标志来自那里的截图

    private String date;   //日期
    private View rootView;  //根布局

    private OnSaveListener listener;

    public interface OnSaveListener {
        void onSave(String name, String number, String date, String source);
    }

    /**
     * Set in onPreExecute and cleared in showRecommend, both on the main thread. onClick checks it
     * so that repeated taps start only one share task.
     */
    private volatile boolean sharing = false;

    /**
     * Stays zero when the fragment has no arguments; getInt also returns zero when the key is
     * missing.
     */
    private int questionCount = 0;

    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
        if (getArguments() != null) {
            questionCount = getArguments().getInt("question_count");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        // 设置软键盘
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Inflated without a parent, so root layout params from the XML are not applied.
        return View.inflate(getContext(), R.layout.fragment_homework_all_right_reward, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);
        rootView = view.findViewById(R.id.id_root_view);
        snowView = (SnowFall) view.findViewById(R.id.id_snowfall);
        saveContent = view.findViewById(R.id.id_save_content);
        nameEdit = (EditText) view.findViewById(R.id.id_edit_name);
        contentText = (TextView) view.findViewById(R.id.id_content_tv);
        dateText = (TextView) view.findViewById(R.id.id_date_tv);
        saveShareButton = view.findViewById(R.id.id_save_share_btn);
        closeButton = view.findViewById(R.id.id_close_btn);

        snowView.setSnowRes(new int[]{
                R.drawable.piece_1, R.drawable.piece_2, R.drawable.piece_3, R.drawable.piece_4,
                R.drawable.piece_5, R.drawable.piece_6, R.drawable.piece_7, R.drawable.piece_8
        });
        snowView.start(8);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removes every space from the name. For example, "Li Ming" becomes "LiMing".
                if (s.toString().contains(" ")) {
                    String[] parts = s.toString().split(" ");
                    String joined = "";
                    for (int i = 0; i < parts.length; i++) {
                        joined += parts[i];
                    }
                    // Detaches the watcher during setText so the rewrite does not call
                    // onTextChanged again on the text it just produced.
                    nameEdit.removeTextChangedListener(this);
                    nameEdit.setText(joined);
                    nameEdit.addTextChangedListener(this);
                }
                // Runs on every edit, including the rewrite above, so the button tracks whether
                // the name is empty.
                updateSaveEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The first format argument is the question count and the second is the fixed title text.
        // The leading &nbsp sequence indents the first line when rendered through Html.fromHtml.
        String content = String.format(getContext().getString(R.string.ocr_share_reward_content), questionCount,"「口算小达人」");
        contentText.setText(Html.fromHtml(" &nbsp &nbsp &nbsp &nbsp " + content));
        // DateUtils receives seconds, not milliseconds. The same date string is shown here and
        // later passed to the save listener.
        date = DateUtils.formatChineseDate(System.currentTimeMillis() / 1000);
        dateText.setText(date);
        saveShareButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The saved name key ends with the login id, so each account gets its own stored name.
        // Setting it fires the watcher, which strips spaces and updates the button.
        String name = AppPrefs.getString("reward_name" + LoginHelper.getLoginId());
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setText(name);
        }
        // Needed when no name was stored, because then setText never runs and the watcher never
        // sets the initial disabled state.
        updateSaveEnabled();
        PhotoLoader.logEvent("pzy050");
        // Starts hidden at 80% scale, then fades and grows to full size over 2000 ms.
        // setListener(null) clears any listener left on the view's shared animator.
        rootView.setAlpha(0.0f);
        rootView.setScaleX(0.8f);
        rootView.setScaleY(0.8f);

        rootView.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(2000)
                .setListener(null);
    }

    /**
     * The save button is enabled only when the name field holds at least one character.
     */
    private void updateSaveEnabled() {
        if (TextUtils.isEmpty(nameEdit.getText().toString())) {
            saveShareButton.setEnabled(false);
        } else {
            saveShareButton.setEnabled(true);
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        if (id == R.id.id_save_share_btn) {
            // 隐藏键盘
            DimenUtils.hideKeyboard(getActivity());

            // The analytics event records "1" when a name is present and "0" when it is empty.
            HashMap<String, String> map = new HashMap<>();
            if (TextUtils.isEmpty(nameEdit.getText().toString())) {
                map.put("name", "0");
            } else {
                map.put("name", "1");
            }
            PhotoLoader.logEventWithParams("pzy051", map);
            if (!sharing) {
                // Hides the cursor before the certificate area is captured. The recommend dialog's
                // finish callback shows it again.
                nameEdit.setCursorVisible(false);
                shareReward();
            }

        } else if (id == R.id.id_close_btn) {
            // Goes through the overridden finish, so closing also reports a non-empty name to the
            // listener.
            finish();
        }
    }

    /**
     * Every close path with a name entered reports the name, the count as a string, the date and
     * the source to the listener before finishing.
     */
    @Override
    public void finish() {
        if (listener != null && !TextUtils.isEmpty(nameEdit.getText().toString())) {
            listener.onSave(
                    nameEdit.getText().toString(),
                    "" + questionCount,
                    date, source);
        }
        super.finish();
    }

    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        // Guards against the view never having been created before its destruction.
        if (snowView != null) {
            snowView.stop();
        }
    }

    /**
     * 保存分享
     */
    private void shareReward() {
        // Kept in shareTask so onDestroyImpl can cancel a save that is still running.
        shareTask = new AsyncTask<Void, Void, String>() {
            private Bitmap bitmap;

            @Override
            protected void onPreExecute() {
                // onPreExecute runs on the main thread, where the view's drawing cache can be
                // built and read. The capture happens here, before any background work begins.
                sharing = true;
                // 生成图片
                saveContent.setDrawingCacheEnabled(true);
                saveContent.buildDrawingCache();
                bitmap = Bitmap.createBitmap(saveContent.getDrawingCache());
                saveContent.setDrawingCacheEnabled(false);
                ToastUtils.showToast(getContext(),
                        "奖状已保存至相册", true);
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(Void... params) {

                Bitmap qrcodeBitmap  = null;
                // The QR code is drawn only when the share config and its shareConfig exist; otherwise
                // null is passed to the share view.
                if (parentConfig != null && parentConfig.getData() != null && parentConfig.getData().shareConfig != null){
                    // The QR code is drawn as a 60 dp square.
                    qrcodeBitmap = QrCodes.createQrCodeBitmap(
                            parentConfig.getData().shareConfig.certificateQRUrl,
                            DimenUtils.dpToPx(60),
                            DimenUtils.dpToPx(60),null,"");
                }

                // This share view is never attached to a window, so it must be measured and laid
                // out by hand at exactly 375 x 471 dp before it can draw. On a screen with density
                // 2, that gives a 750 x 942 pixel ARGB_8888 bitmap.
                OcrRewardShareView rewardShareView =
                        new OcrRewardShareView(getContext());
                rewardShareView.setBitmaps(
                        bitmap,
                        qrcodeBitmap);
                int width = DimenUtils.dpToPx(375);
                int height = DimenUtils.dpToPx(471);
                rewardShareView.measure(
                        View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                rewardShareView.layout(0, 0, width, height);
                Bitmap shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(shareBitmap);
                rewardShareView.draw(canvas);
                // The image is written twice: once to the gallery, and once as a screenshot file
                // whose path becomes the task result.
                FileUtils.saveImageToGallery(getContext(), shareBitmap);
                return FileUtils.saveScreenshot(shareBitmap);
            }

            @Override
            protected void onPostExecute(String filePath) {
                // Runs on the main thread once doInBackground returns. AsyncTask skips it if the
                // task was cancelled.
                showRecommend(filePath);
            }

            protected void showRecommend(String filePath) {
                RecommendDialog dialog = (RecommendDialog) FrameDialog.showBottom(getActivity(),
                        RecommendDialog.class, 0);
                Bundle bundle = new Bundle();
                bundle.putString("img_path", filePath);
                bundle.putInt("come_from", 2);
                dialog.setArguments(bundle);
                dialog.setFinishCallback(new RecommendDialog.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        // 设置软键盘
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        // Restores the cursor that was hidden before capture.
                        nameEdit.setCursorVisible(true);
                        nameEdit.setVisibility(View.VISIBLE);
                    }
                });
                dialog.setCanceledOnTouchOutside(true);
                dialog.show(OcrRewardFragment.this);
                // Cleared only after the dialog is shown, so a tap made while the image is being
                // built cannot start a second task.
                sharing = false;
            }

        }.execute();
    }

    private AsyncTask<Void, Void, String> shareTask;

    @Override
    public void onDestroyImpl() {
        // cancel(true) may interrupt the background work and prevents onPostExecute from opening
        // the dialog after the fragment is gone.
        if (shareTask != null && !shareTask.isCancelled()) {
            shareTask.cancel(true);
        }
        super.onDestroyImpl();
    }

    /**
     * Without a listener, finish closes the screen without reporting anything.
     */
    public void setOnSaveListener(OnSaveListener listener) {
        this.listener = listener;
    }

}
