/*
 * Compresses a photographed English dictation page, uploads it, registers the upload with the
 * server and polls for the recognition result, then shows the marked-up page or an error dialog. A
 * CompressTask runs first; its completion calls uploadImage, the upload success sends request
 * action 2, whose success schedules action 1, and each unfinished action 1 result re-arms
 * pollHandler until a final status or the timeout. Every outcome goes through setState, which
 * switches the visible views and the scan animation for the numbered states and opens the matching
 * dialog. The fields taskId, imgId, checkResult, rightCount and uploadedImageUrl are filled along
 * this path and later packed into the bundles for the per-question result page, the level dialog
 * and the feedback page.
 */
package com.cyvorio.ocr.modules.dictation.english;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.collection.GrowingIO;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ResourceUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.base.service.upload.QiniuUploadService;
import com.cyvorio.base.service.upload.UFileUploadService;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.library.upload.BackupUploader;
import com.cyvorio.ocr.App;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.modules.dialog.HomeWorkLevelDialog;
import com.cyvorio.ocr.modules.dictation.DictationStartPhotoFragment;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.lesson.SectionListResponse;
import com.cyvorio.rc.commons.lesson.section.SectionItem;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrConfig;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.HomeworkTask;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.ImageUploadResult;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;
import com.cyvorio.rc.ocr.scanthing.widget.ScanCheckView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作业页面识别结果
 */
public class EnOcrHomeworkCheckFragment extends BaseUIFragment {
    /**
     * Questions passed in through the arguments. A missing or empty list closes the page in
     * onViewCreatedImpl, and every later loop pairs results with these entries in list order.
     */
    private ArrayList<SectionListResponse.SectionQuestion> questionInfos;
    /**
     * Upload helper built with the configured retry count and two upload services. onDestroyImpl
     * cancels it and sets it to null, after which uploadImage skips the upload.
     */
    private BackupUploader uploader;
    /**
     * Latest poll response. Its status selects the branch in onGet and in setState(3), and its
     * level and regions feed the result page and the dialogs.
     */
    private HomeworkTask checkResult;
    /**
     * Response of the image registration request, carrying the imgId and taskId used for polling.
     */
    private ImageUploadResult uploadResult;
    /**
     *	识别的状态
     */
    public int state = -1;
    /**
     * Copied from checkResult.resultCount on success and sent only to the analytics tracker.
     */
    private int wordQuality = 0;
    /**
     * Copied from checkResult.wrongCount on success. Zero or less makes showFirstWrongDialog
     * return without showing anything.
     */
    private int wrongWordCount = 0;

    /**
     *	作业的的id
     */
    private int taskId = 0;

    /**
     *	作业的图片的id
     */
    private int imgId = 0;

    /**
     * Path of the photo to check. doInBackground replaces it with the compressed file's path, and
     * resultView later draws this same path.
     */
    private String imagePath = "";

    /**
     * 轮询超时的秒数
     */
    private int timeoutSeconds;
    /**
     * Milliseconds since startTime, recomputed by pollHandler before each poll. onGet reads it to
     * choose a 1 s or 2 s poll delay.
     */
    private long elapsedTime = 0;
    /**
     * Set when the image registration succeeds, so the poll timeout counts from that moment and
     * not from the start of the upload.
     */
    private long startTime = 0;

    /**
     * The views below are assigned by injectViews, which resolves the resource name in each
     * annotation to a view id.
     */
    @AttachViewStrId(value = "ocr_result_single_bottom_rl")
    private View bottomLayout;
    @AttachViewStrId(value = "id_result_pic")
    private ScanCheckView resultView;

    @AttachViewStrId(value = "ocr_result_single_bottom_feedback")
    private TextView feedbackView;
    @AttachViewStrId(value = "ocr_result_single_bottom_retake")
    private View retakeView;
    @AttachViewStrId(value = "view_cover")
    private View coverView;
    @AttachViewStrId(value = "ocr_result_single_bottom_reshoot")
    private View reshootView;

    @AttachViewStrId(value = "id_bottom_progress_ll")
    private View bottomProgressLayout;
    @AttachViewStrId(value = "id_bottom_progress_im")
    private LottieAnimationView bottomProgressAnim;
    @AttachViewStrId(value = "id_check_pic_iv")
    private ImageView checkPicView;
    @AttachViewStrId(value = "id_checking_ani")
    private ImageView checkingAnim;
    /**
     * Address returned by the upload. setState(1) draws the result only when this is non-empty,
     * and it is passed on to the result page.
     */
    private String uploadedImageUrl;
    private CompressTask compressTask;
    private AnimatorSet animatorSet;
    /**
     * Cleared by stopScanAnimation so that the end listener of the running set does not start
     * another pass.
     */
    private boolean animating = true;

    /**
     * Number of returned regions whose checked flag is false. It decides between the level dialog
     * and the wrong-word hint.
     */
    private int rightCount = 0;
    /**
     * Supplies the feedback URL used by openReportListener.
     */
    @SystemService(value = "cn.cyvorio.rc.parent_config")
    private DataProvider configService;

    /**
     * Runs before the view exists, so it only builds the uploader and reads the arguments. The
     * poll timeout in seconds is taken from OcrConfig.getNetworkType().
     */
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        uploader = new BackupUploader(OcrConfig.getRetryCount(), (QiniuUploadService) getActivity()
                .getSystemService("com.cyvorio.service.upload_qiniu"), (UFileUploadService) getActivity()
                .getSystemService("com.cyvorio.service.upload_ufile"));
        if (getArguments() != null) {
            imagePath = getArguments().getString("image_path");
            questionInfos = (ArrayList<SectionListResponse.SectionQuestion>) getArguments().getSerializable("en_question_infos");
        }
        timeoutSeconds = OcrConfig.getNetworkType();
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        View mContentView = View.inflate(getContext(), R.layout.fragment_english_homework_check_result, null);
        return mContentView;
    }

    /**
     * The back key is always consumed here so that handleBack can ask for confirmation while the
     * check is still running.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        injectViews();
        // Without questions there is nothing to pair with the recognized regions. The page closes
        // with notification before any listener or task starts.
        if (questionInfos == null || questionInfos.size() <= 0) {
            exitPage(true);
            return;
        }
        view.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        // Tapping a marked point opens the per-question result page at that point's position.
        resultView.setOnPointClipListener(new ScanCheckView.OnPointClipListener() {
            @Override
            public void onPointSelected(ArrayList<SelectableResult> selectableResults, int pos) {
                // Regions are keyed by their color field and then looked up by each question's
                // questionId. A question with no matching key gets a null info, and a duplicate
                // color keeps only the last region.
                Map<String, ViewConfig> viewConfigMap = new HashMap<>();
                for (int i = 0; i < selectableResults.size(); i++) {
                    ViewConfig viewConfig = selectableResults.get(i).region;
                    viewConfigMap.put(viewConfig.color, viewConfig);
                }
                ArrayList<SectionItem> results = new ArrayList<>();
                for (int i = 0; i < questionInfos.size(); i++) {
                    SectionItem item = new SectionItem();
                    item.question = questionInfos.get(i);
                    ViewConfig viewConfig = viewConfigMap.get(item.question.questionId);
                    item.info = viewConfig;
                    results.add(item);
                }

                Bundle bunb = new Bundle();
                bunb.putInt("OCR_QUESTION_POINT_LIST_POSITION", pos);
                bunb.putSerializable("english_point_result", results);
                bunb.putInt("right_count", rightCount);
                // checkResult.level is read without a null check. resultView is made visible only
                // in setState(1), which onGet reaches after storing checkResult.
                bunb.putInt("result_level", checkResult.level);
                bunb.putString("img_id", imgId + "");
                bunb.putString("task_id", taskId + "");
                bunb.putString("img_url", uploadedImageUrl);
                // The cover stays visible while the result page is open and is hidden again from
                // its finish callback.
                coverView.setVisibility(View.VISIBLE);
                EnOcrQuestionResultFragment questionPointResultListFragment = (EnOcrQuestionResultFragment) newFragment(getContext(),
                        EnOcrQuestionResultFragment.class);
                questionPointResultListFragment.setArguments(bunb);
                questionPointResultListFragment.setOnFinishListener(new EnOcrQuestionResultFragment.OnFinishListener() {
                    @Override
                    public void onFinish() {
                        coverView.setVisibility(View.GONE);
                    }
                });
                showFragment(questionPointResultListFragment);
            }

        });
        // The original photo is shown at once, before compression replaces imagePath.
        PhotoUtil.loadImage(imagePath, checkPicView);
        // Compression starts the whole chain: its completion calls uploadImage, which leads to
        // registration and then polling.
        compressTask = new CompressTask();
        compressTask.execute();
        StatLogger.logEvent("ocrx0122");

        feedbackView.setOnClickListener(openReportListener);

        // Opens the same per-question result page as a point tap, built from all points and
        // starting at position 0. Nothing happens while resultView returns no points.
        retakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatLogger.logEvent("ocrx0126");

                ArrayList<SelectableResult> selectableResults = resultView.getAllPoint();
                if (selectableResults != null) {
                    Map<String, ViewConfig> viewConfigMap = new HashMap<>();
                    for (int i = 0; i < selectableResults.size(); i++) {
                        ViewConfig viewConfig = selectableResults.get(i).region;
                        viewConfigMap.put(viewConfig.color, viewConfig);
                    }
                    ArrayList<SectionItem> results = new ArrayList<>();
                    for (int i = 0; i < questionInfos.size(); i++) {
                        SectionItem item = new SectionItem();
                        item.question = questionInfos.get(i);
                        ViewConfig viewConfig = viewConfigMap.get(item.question.questionId);
                        item.info = viewConfig;
                        results.add(item);
                    }

                    Bundle bunb = new Bundle();
                    bunb.putInt("OCR_QUESTION_POINT_LIST_POSITION", 0);
                    bunb.putSerializable("english_point_result", results);
                    bunb.putInt("right_count", rightCount);
                    bunb.putInt("result_level", checkResult.level);
                    bunb.putString("img_id", imgId + "");
                    bunb.putString("task_id", taskId + "");
                    bunb.putString("img_url", uploadedImageUrl);
                    coverView.setVisibility(View.VISIBLE);
                    EnOcrQuestionResultFragment questionPointResultListFragment = (EnOcrQuestionResultFragment) newFragment(getContext(),
                            EnOcrQuestionResultFragment.class);
                    questionPointResultListFragment.setArguments(bunb);
                    questionPointResultListFragment.setOnFinishListener(new EnOcrQuestionResultFragment.OnFinishListener() {
                        @Override
                        public void onFinish() {
                            coverView.setVisibility(View.GONE);
                        }
                    });
                    showFragment(questionPointResultListFragment);
                }

            }
        });

        // Leaves without the completion notification, unlike leaving with back after the check has
        // ended.
        reshootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPage(false);
            }
        });
    }

    /**
     * Builds the feedback H5 address from the configured feedback URL plus taskId, imgId and type,
     * and shows it in a WebFragment. Before registration succeeds, both ids are still 0.
     */
    View.OnClickListener openReportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bundle args = new Bundle();
            HashMap<String, String> params = new HashMap<>();
            params.put("taskId", taskId + "");
            params.put("imgId", imgId + "");
            params.put("type", "6");
            StringBuilder url = new StringBuilder(ApiUrls.buildH5Url(configService.getData().ocrConfig.feedbackUrl,params));
            args.putString(WebFragment.WEBURL, url.toString());
            WebFragment webFragment = (WebFragment) newFragment(getContext(), WebFragment.class);
            webFragment.setArguments(args);
            showFragment(webFragment);
        }
    };

    /**
     * Shows the explanation dialog once per login id, remembered in AppPrefs. On every later call,
     * and after that dialog is confirmed, a short toast with the wrong-word count appears instead.
     * With wrongWordCount 3 and the flag set, the toast asks to check the 3 words marked with the
     * icon.
     */
    private void showFirstWrongDialog() {
        if (wrongWordCount <= 0) {
            return;
        }
        boolean showed = AppPrefs.getBoolean("show_first_wrong_dialog" + LoginHelper.getLoginId(), false);
        if (showed) {
            // The img src carries the drawable resource id as text, and the ImageGetter parses it
            // back with Integer.parseInt to load the icon. The bounds widen it by 10 px and extend
            // it 5 px above and below: a 48 px square icon gets bounds 0,-5,58,53, that is 58 by
            // 58.
            Spanned msg = Html.fromHtml("请仔细检查带<img src='" + R.drawable.ocr_wrong + "'/>的" + wrongWordCount + "个单词", new Html.ImageGetter() {
                public Drawable getDrawable(String source) {
                    int id = Integer.parseInt(source);
                    Drawable drawable = App.getInstance().getResources().getDrawable(id);
                    drawable.setBounds(0, -5, drawable.getIntrinsicWidth() + 5 + 5, drawable.getIntrinsicHeight() + 5);
                    return drawable;
                }
            }, null);
            ToastUtils.showToast(App.getInstance(), msg);
        } else {
            Spanned msg = Html.fromHtml("标记<img src='" + R.drawable.ocr_wrong + "'/>的单词可能拼写错误或不在本次听写的范围，点击红框可查看本次听写的范围", new Html.ImageGetter() {
                public Drawable getDrawable(String source) {
                    int id = Integer.parseInt(source);
                    Drawable drawable = App.getInstance().getResources().getDrawable(id);
                    drawable.setBounds(0, -5, drawable.getIntrinsicWidth() + 5 + 5, drawable.getIntrinsicHeight() + 5);
                    return drawable;
                }
            }, null);
            // Only the confirm button (type 0) leads to the toast. The dialog cannot be cancelled
            // and hides its cancel button, so confirming is the way out.
            NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示", msg, "确定", "", new CommonDialogHelper.ButtonListener() {
                @Override
                public void onButtonClick(FrameDialog dialog, int type) {
                    if (type == 0) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        Spanned msg = Html.fromHtml("请仔细检查带<img src='" + R.drawable.ocr_wrong + "'/>的" + wrongWordCount + "个单词", new Html.ImageGetter() {
                            public Drawable getDrawable(String source) {
                                int id = Integer.parseInt(source);
                                Drawable drawable = App.getInstance().getResources().getDrawable(id);
                                drawable.setBounds(0, -5, drawable.getIntrinsicWidth() + 5 + 5, drawable.getIntrinsicHeight() + 5);
                                return drawable;
                            }
                        }, null);
                        ToastUtils.showToast(App.getInstance(), msg);
                    }
                }
            });
            dialog.setCancelable(false);
            dialog.hideCancel();
            dialog.show(this);
            // The flag is saved as soon as the dialog is shown. The dialog does not appear again
            // for this login, even if the page closes before it is confirmed.
            AppPrefs.putBoolean("show_first_wrong_dialog" + LoginHelper.getLoginId(), true);

        }
    }

    /**
     * State 0 means compression, upload or polling is still running, so leaving asks for
     * confirmation first. In every other state the page closes and notifies.
     */
    private void handleBack() {
        if (state == 0) {
            showExitConfirm();
        } else {
            exitPage(true);
        }
    }

    /**
     * Shrinks the photo off the main thread and hands the resulting path to uploadImage. The
     * String parameters of execute are not used.
     */
    private class CompressTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            LogUtils.log("photoCheck", "压缩开始");
            // The checking state is applied through a posted call, so the views switch after
            // onPreExecute returns.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    setState(0);
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            int targetWidth = OcrConfig.getConnectTimeout();
            int targetHeight = OcrConfig.getReadTimeout();
            // The target size comes from OcrConfig.getConnectTimeout and getReadTimeout. If
            // compression throws, the exception is only logged and the original path is returned,
            // so the upload still goes ahead with the uncompressed photo.
            try {
                imagePath = PhotoUtil.compressImage(imagePath, targetWidth,
                        targetHeight);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return imagePath;
        }

        @Override
        protected void onPostExecute(String result) {
            onCompressFinished(result);
        }

        /**
         * Runs on the main thread from onPostExecute. It only logs and starts the upload.
         */
        protected void onCompressFinished(String result) {
            LogUtils.log("photoCheck", "压缩结束");
            uploadImage();
        }
    }

    /**
     * 1：轮询识别结果；2：提交上传后的图片地址
     */
    @Override
    public HttpResult onProcess(int action, int type, Object... objects) {
        // Builds and runs the request for actions 1 and 2; their results arrive in onGet or onFail
        // under the same action numbers. Action 1 polls with a one-element JSON array holding the
        // image id as a string, so imgId 57 gives ["57"].
        if (action == 1) {
            LogUtils.log("photoCheck", "轮询获取结果");
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(imgId + "");
            String url = OcrApi.getEnglishTaskOcrResultUrl(taskId, jsonArray.toString());
            return new HttpRequest<>().get(url, new HomeworkTask());
        } else if (action == 2) {
            LogUtils.log("photoCheck", "上传图片url");
            String imgUrl = (String) objects[0];
            // Action 2 registers the uploaded address together with one object per question,
            // holding courseSectionId and questionId as strings. A question whose JSON put fails
            // is only logged and left out of the array.
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < questionInfos.size(); i++) {
                SectionListResponse.SectionQuestion question = questionInfos.get(i);
                try {
                    JSONObject json = new JSONObject();
                    json.put("courseSectionId", "" + question.courseSectionId);
                    json.put("questionId", "" + question.questionId);
                    jsonArray.put(json);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            String url = OcrApi.getEnglishUploadQuestionPicUrl(imgUrl, 0, 1, jsonArray.toString());
            return new HttpRequest<>().get(url, new ImageUploadResult());
        } else {
            return super.onProcess(action, type, objects);
        }
    }

    @Override
    public void onGet(int action, int type, HttpResult data, Object... objects) {
        super.onGet(action, type, data, objects);
        // Status 0 means not finished yet and re-arms the poll, 1 is success, and -1 to -8 end in
        // state 3.
        if (action == 1) {
            checkResult = (HomeworkTask) data;
            LogUtils.log("photoCheck", "获得识别状态:" + checkResult.status);
            if (checkResult.status == 0) {
                // elapsedTime is 0 until pollHandler first runs, so the first response always
                // waits 1 s. After that, polls are 1 s apart until 5000 ms have passed since
                // registration, then 2 s apart.
                if (elapsedTime <= 5000) {
                    pollHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    pollHandler.sendEmptyMessageDelayed(0, 2000);
                }
            } else if (checkResult.status == 1) {
                wordQuality = checkResult.resultCount;
                wrongWordCount = checkResult.wrongCount;
                // Regions not flagged as checked count as right. rightCount only grows here and is
                // not reset.
                if (checkResult != null && checkResult.regions != null) {
                    for (int i = 0; i < checkResult.regions.size(); i++) {
                        if (!checkResult.regions.get(i).checked) {
                            rightCount++;
                        }
                    }
                }
                // setState(1) runs before the analytics calls, and through onCheckFinished it
                // already opens the level dialog or the wrong-word hint.
                setState(1);
                Bundle arg1 = new Bundle();
                arg1.putString("ocr_correct_record_refresh", "action_ocr_correct_record");
                notifyFriendsDataChange(arg1);
                StatLogger.logEvent("ocrx0123");

                StatLogger.logEvent("ocrx0125");
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("wordquality", wordQuality);
                    jsonObject.put("wordquality_fb", "" + wordQuality);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                GrowingIO.getInstance().track("g00011");
                GrowingIO.getInstance().track("g00012", jsonObject);
            } else if (checkResult.status == -1 || checkResult.status == -2 || checkResult.status == -3
                    || checkResult.status == -4 || checkResult.status == -5 || checkResult.status == -6
                    || checkResult.status == -7 || checkResult.status == -8) {
                // Statuses -1 to -8 all end in state 3, where setState picks the dialog from the
                // status. Any other status value matches no branch, so no further poll is
                // scheduled and the state is unchanged.
                GrowingIO.getInstance().track("g00011");
                GrowingIO.getInstance().track("g00013");
                setState(3);
                Bundle arg1 = new Bundle();
                arg1.putString("ocr_correct_record_refresh", "action_ocr_correct_record");
                notifyFriendsDataChange(arg1);
                StatLogger.logEvent("ocrx0123");
            }
        } else if (action == 2) {
            // On registration success the returned ids are stored and the first poll is sent 1 s
            // later. startTime, set here, is the zero point of the timeout.
            uploadResult = (ImageUploadResult) data;
            imgId = uploadResult.imgId;
            taskId = uploadResult.taskId;
            startTime = System.currentTimeMillis();
            ThreadUtil.postDelayed(new Runnable() {
                public void run() {
                    loadData(1, 2);
                }
            }, 1000);
        }
    }

    @Override
    public void onFail(int action, int type, HttpResult data, Object... objects) {
        // A failed poll request ends the check as busy (state 2). That dialog's retry runs the
        // upload again from the start.
        if (action == 1) {
            GrowingIO.getInstance().track("g00011");
            GrowingIO.getInstance().track("g00013");
            LogUtils.log("photoCheck", data.getErrorDescription() + data.getErrorCode());
            setState(2);
            StatLogger.logEvent("ocrx0124");
        } else if (action == 2) {
            // Error code 10009 shows the server's own error description in a dialog, and
            // confirming it closes the page with notification. Other failures show the busy dialog
            // through setState(2).
            uploadResult = (ImageUploadResult) data;
            LogUtils.log("photoCheck", "上传url失败," + data.getErrorDescription() + data.getErrorCode());
            if ("10009".equals(data.getErrorCode())) {
                // The state is set directly instead of through setState, so the busy dialog is not
                // opened. The view changes below repeat those of state 2.
                state = 2;
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.GONE);
                checkingAnim.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                showErrorDialog(data.getErrorDescription());
            } else {
                setState(2);
            }
        }
    }

    @Override
    public void onPreAction(int action, int type) {
    }

    /**
     * Records the state and switches views: 0 is checking with scan and progress animations, 1
     * result, 2 busy, 3 recognition failure or timeout, 4 no network, 5 upload failure. States 2
     * to 5 each open a dialog, and state 1 calls onCheckFinished instead; a value outside 0 to 5
     * is only recorded.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.GONE);
                checkingAnim.setVisibility(View.VISIBLE);
                // startScanAnimation reads view heights, so it is deferred through the view's
                // queue instead of running while the visibility change is still pending.
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        startScanAnimation();
                    }
                });
                bottomProgressLayout.setVisibility(View.VISIBLE);
                bottomProgressAnim.setAnimation("ocr/paizhao.json");
                bottomProgressAnim.setImageAssetsFolder("ocr/images/");
                bottomProgressAnim.loop(true);
                bottomProgressAnim.setScale(0.5f);
                bottomProgressAnim.playAnimation();
                break;
            case 1:
                bottomProgressLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                // The marked-up page is drawn only when both the uploaded address and a result
                // exist. The local imagePath is drawn together with the regions from the result.
                if (!TextUtils.isEmpty(uploadedImageUrl) && checkResult != null) {
                    resultView.setSubject(2);
                    resultView.showFile(imagePath, checkResult.regions);
                }
                checkingAnim.setVisibility(View.GONE);
                LogUtils.log("photoCheck", "显示完成");
                Bundle arg1 = new Bundle();
                arg1.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
                notifyFriendsDataChange(arg1);
                bottomLayout.setVisibility(View.VISIBLE);
                onCheckFinished();
                break;
            case 2:
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.GONE);
                checkingAnim.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                showBusyDialog();
                break;
            case 3:
                // A timeout from pollHandler also arrives here with the last status still 0, so it
                // takes the default branch to the no-question dialog. Only -2 is treated as busy.
                switch (checkResult.status) {
                    case -2:
                        bottomLayout.setVisibility(View.GONE);
                        bottomProgressLayout.setVisibility(View.GONE);
                        checkPicView.setVisibility(View.VISIBLE);
                        resultView.setVisibility(View.GONE);
                        checkingAnim.setVisibility(View.GONE);
                        checkingAnim.post(new Runnable() {
                            @Override
                            public void run() {
                                stopScanAnimation();
                            }
                        });
                        showBusyDialog();
                        break;
                    case -3:
                    case -1:
                    case -4:
                    case -5:
                    case -6:
                    case -7:
                    case -8:
                        bottomLayout.setVisibility(View.GONE);
                        bottomProgressLayout.setVisibility(View.GONE);
                        checkingAnim.setVisibility(View.GONE);
                        checkingAnim.post(new Runnable() {
                            @Override
                            public void run() {
                                stopScanAnimation();
                            }
                        });
                        showNoQuestionDialog();
                        break;
                    default:
                        bottomLayout.setVisibility(View.GONE);
                        bottomProgressLayout.setVisibility(View.GONE);
                        checkingAnim.setVisibility(View.GONE);
                        checkingAnim.post(new Runnable() {
                            @Override
                            public void run() {
                                stopScanAnimation();
                            }
                        });
                        showNoQuestionDialog();
                        break;
                }
                break;
            case 4:
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.GONE);
                checkingAnim.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                showNetworkDialog();
                break;
            case 5:
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.GONE);
                checkingAnim.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                showUploadFailDialog();
                break;
        }
    }

    /**
     * Each message updates elapsedTime, then either ends the check with state 3 once it exceeds
     * timeoutSeconds, or sends the next poll. With 20 s the limit is 20000 ms. Messages are sent
     * only from onGet after a status 0 result.
     */
    private Handler pollHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            elapsedTime = System.currentTimeMillis() - startTime;

            if (elapsedTime > timeoutSeconds * 1000) {
                LogUtils.log("photoCheck", "轮询超时");
                setState(3);
            } else {
                loadData(1, 2);
            }
        }

    };

    /**
     * 识别结束
     */
    private void onCheckFinished() {
        // Closes an open exit confirmation first, since the check has ended. With at least one
        // right answer the level dialog comes first and the wrong-word hint follows when it
        // finishes; otherwise the hint is shown at once.
        if (dialog != null && dialog.isShown()) {
            dialog.finish();
        }
        if (rightCount > 0) {
            showLevelDialog();
        } else {
            showFirstWrongDialog();
        }
    }

    /**
     * Passes the level, the right count as stars and the question count as the star total. For
     * example, 7 right out of 10 questions gives params_star 7 and params_star_all 10.
     */
    private void showLevelDialog() {
        Bundle bundle = new Bundle();
        bundle.putInt("rootViewBgColor", R.color.color_bleak_80);
        bundle.putInt("params_level", checkResult.level);
        bundle.putInt("params_star", rightCount);
        bundle.putInt("params_star_all", questionInfos.size());
        HomeWorkLevelDialog dialog = (HomeWorkLevelDialog) FrameDialog
                .create(getActivity(), HomeWorkLevelDialog.class, 0, bundle);
        dialog.setFinishListener(new HomeWorkLevelDialog.OnFinishListener() {
            @Override
            public void onFinish() {
                showFirstWrongDialog();
            }
        });
        dialog.show(this);
    }

    /**
     * Holds only the exit confirmation from showExitConfirm. The show…Dialog methods declare a
     * local of the same name, so their opening check closes this confirmation and not each other's
     * dialogs.
     */
    private NewCommonDialog dialog;

    /**
     * Listeners are removed before cancel because cancelling fires onAnimationEnd, whose handler
     * would otherwise start a new pass. Clearing animating covers a pass that ends on its own.
     */
    protected void stopScanAnimation() {
        animating = false;
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
        }
    }

    /**
     * This is also the retry entry point from the network and busy dialogs. An empty path returns
     * with no state change, and no network shows state 4. Otherwise the uploader reports start,
     * success and error through the callback below.
     */
    private void uploadImage() {
        if (TextUtils.isEmpty(imagePath)) {
            return;
        }
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            setState(4);
        } else {
            if (uploader != null) {
                uploader.upload(imagePath, new UploadCallback() {
                    @Override
                    public void onUploadStart(UploadRequest ur) {
                        LogUtils.log("photoCheck", "开始上传图片");
                        // The callback work is moved onto ThreadUtil before touching views. State
                        // 0 is set again only when coming from another state, as on a retry, so
                        // the animations are not restarted during a first upload.
                        ThreadUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                if (state != 0) {
                                    setState(0);
                                }
                            }
                        });
                    }

                    @Override
                    public void onUploadProgress(UploadRequest ur, double percent) {
                    }

                    @Override
                    public void onUploadSuccess(UploadRequest ur, final String retUrl) {
                        // After a 1 s delay the address is saved and registered through request
                        // action 2, which leads to polling.
                        ThreadUtil.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.log("photoCheck", "上传成功,图片地址" + retUrl);
                                if (imagePath != null) {
                                    Map<String, String> imgKeysParams = new HashMap<String, String>();
                                    imgKeysParams.put("source", "0");
                                    File imgFile = new File(imagePath);
                                    String fileName = imgFile.getName();
                                    if (fileName.startsWith("90")) {
                                    } else if (fileName.startsWith("180")) {
                                    } else if (fileName.startsWith("270")) {
                                    }
                                }
                                uploadedImageUrl = retUrl;
                                loadData(2, 2, retUrl);
                            }
                        }, 1000);
                    }

                    @Override
                    public void onUploadError(UploadRequest ur, int errorCode, String errorMessage, String retUrl) {
                        // An upload error ends in state 5, whose only button leaves the page
                        // without notification.
                        ThreadUtil.post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtils.log("photoCheck", "上传失败,图片地址" + imagePath);
                                setState(5);
                            }
                        });
                    }

                    @Override
                    public void onUploadRetry(UploadRequest ur, int errorCode, String errorMessage, String retUrl) {
                    }
                }, new BackupUploader.UploadFallbackListener() {
                    @Override
                    public void onFallback(String fallback) {
                        if ("com.cyvorio.service.upload_qiniu".equals(fallback)) {
                        } else if ("com.cyvorio.service.upload_ufile".equals(fallback)) {
                        }
                    };
                });
            }
        }
    }

    /**
     * Plays one sweep of the scan line: fade in over 1000 ms, a linear slide over 2500 ms, then
     * fade out from 2500 ms for 340 ms, so one pass lasts 2840 ms. The end listener starts a fresh
     * set while animating is true. The slide runs from one image height above to the screen height
     * minus the image, bottom bar and title bar heights; screen 1920, image 40, bar 0 and title
     * 120 give -40 to 1760.
     */
    private void startScanAnimation() {
        animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(checkingAnim, "alpha", 0f, 1f);
        animator1.setDuration(1000);

        float startY = -checkingAnim.getHeight();
        float endY = BaseApp.getAppContext().getResources().getDisplayMetrics().heightPixels - checkingAnim.getHeight()
                - bottomLayout.getHeight() - getUIFragmentHelper().getTitleBarHeight();
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(checkingAnim, "translationY", startY, endY);
        animator2.setDuration(2500);
        animator2.setInterpolator(new LinearInterpolator());
        ObjectAnimator animator3 = ObjectAnimator.ofFloat(checkingAnim, "alpha", 1f, 0f);
        animator3.setStartDelay(2500);
        animator3.setDuration(340);

        animatorSet.playTogether(animator1, animator2, animator3);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animating) startScanAnimation();
            }

        });
        animatorSet.start();
    }

    /**
     * Stops every source of later callbacks: the upload, the compression, queued polls and the
     * scan loop. Afterwards uploader and pollHandler are null.
     */
    @Override
    public void onDestroyImpl() {
        if (uploader != null) {
            uploader.cancelAll();
            uploader = null;
        }
        if (compressTask != null && !compressTask.isCancelled()) {
            compressTask.cancel(true);
            compressTask = null;
        }
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
        if (resultView != null) {
            resultView = null;

        }
        stopScanAnimation();
        super.onDestroyImpl();
    }

    /**
     * Either button closes the dialog, but only confirm (type 0) also closes the page with
     * notification. Touching outside cancels it, and the dialog is kept in the field for
     * onCheckFinished and the error dialogs.
     */
    private void showExitConfirm() {
        dialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示", "即将检查完成，确定退出吗？", "确定", "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int type) {
                        if (type == 0) {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                            exitPage(true);
                        } else {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show(this);
    }

    /**
     * For each field returned by getClass().getFields() that carries AttachViewStrId with a
     * non-empty name, the name is resolved to a view id through ResourceUtil and the found view is
     * assigned. Any reflection or lookup failure ends the loop and is only logged.
     */
    private void injectViews() {
        try {
            Field[] fields = getClass().getFields();
            if (fields == null) {
                return;
            }
            for (Field field : fields) {
                if (field.isAnnotationPresent(AttachViewStrId.class)) {
                    AttachViewStrId i2v = field.getAnnotation(AttachViewStrId.class);
                    String name = i2v.value();
                    if (!TextUtils.isEmpty(name)) {
                        field.setAccessible(true);
                        field.set(this, getView().findViewById(ResourceUtil.getIdentifier(getContext(), name)));
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Offers only the retake button, which leaves without notification. The dialog is built at
     * once but shown 500 ms later.
     */
    private void showNoQuestionDialog() {
        if (dialog != null && dialog.isShown()) {
            dialog.finish();
        }
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "未检测到可识别的题目", "可能是题型不支持，也可能是图片模糊、倾斜导致", "重拍", "",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int type) {
                        if (type == 0) {
                            exitPage(false);
                        }
                        dialog.dismiss();
                    }
                });
        dialog.hideCancel();
        dialog.setCancelable(false);
        // The isShown check guards the delayed show. The other dialogs below use the same 500 ms
        // delay.
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(EnOcrHomeworkCheckFragment.this);
                }
            }, 500);
        }
    }

    /**
     * Retry runs uploadImage again from the start, which checks the network again. Cancel leaves
     * without notification.
     */
    private void showNetworkDialog() {
        if (dialog != null && dialog.isShown()) {
            dialog.finish();
        }
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "", "请检查网络后重试", "重试", "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int type) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        if (type == 0) {
                            uploadImage();
                        } else {
                            exitPage(false);
                        }
                    }
                });
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(EnOcrHomeworkCheckFragment.this);
                }
            }, 500);
        }
    }

    /**
     * Confirming leaves without notification. Other button types are ignored, so this dialog,
     * which cannot be cancelled, stays open until it is confirmed.
     */
    private void showUploadFailDialog() {
        if (dialog != null && dialog.isShown()) {
            dialog.finish();
        }
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "", "作业上传失败，请重新上传吧", "我知道了", "",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int type) {
                        if (type == 0) {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                            exitPage(false);
                        }
                    }
                });
        dialog.setCancelable(false);
        dialog.hideCancel();
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(EnOcrHomeworkCheckFragment.this);
                }
            }, 500);
        }
    }

    /**
     * Used for state 2 and for state 3 with status -2. Retry repeats the whole upload, which leads
     * to a new registration and new polling.
     */
    private void showBusyDialog() {
        if (dialog != null && dialog.isShown()) {
            dialog.finish();
        }
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "", "当前使用的人太多啦，请稍后再试...", "重试", "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int type) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        if (type == 0) {
                            uploadImage();
                        } else {
                            exitPage(false);
                        }
                    }
                });
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(EnOcrHomeworkCheckFragment.this);
                }
            }, 500);
        }
    }

    /**
     * Shows a message supplied by the server. Confirming closes the page with notification, unlike
     * the other error dialogs.
     */
    private void showErrorDialog(String message) {
        if (dialog != null && dialog.isShown()) {
            dialog.finish();
        }
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "", message,
                "我知道了", "", new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int type) {
                        if (type == 0) {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                            exitPage(true);
                        }
                    }
                });
        dialog.setCancelable(false);
        dialog.hideCancel();
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(EnOcrHomeworkCheckFragment.this);
                }
            }, 500);
        }
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle bundle) {
        Class[] classes = new Class[]{
                EnShootFragment.class, DictationStartPhotoFragment.class
        };
        return classes;
    }


    /**
     * Back navigation, the exit confirmation, the empty-question exit and the 10009 error dialog
     * pass true. Reshoot and the other error dialogs pass false, so no dictation-complete notice
     * is sent.
     */
    public void exitPage(boolean needNotify) {
        if (needNotify) {
            FriendNotifier.notifyDictationComplete(this);
        }
        super.finish();
    }
}
