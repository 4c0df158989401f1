/*
 * Takes one homework photo through compression, upload, server-side checking and result display,
 * and switches the screen for each stage. onViewCreatedImpl starts CompressImageTask. When
 * compression ends, uploadImage sends the file, and a successful upload registers the returned
 * file URL with request type 2. The task and image ids from that response drive a result poll
 * (type 1), which pollHandler reschedules until the server reports a final status or pollTimeout
 * seconds pass. setState moves between stages by switching views, animations and dialogs. The
 * number in the int field state also decides whether back asks for confirmation. The first
 * argument of each loadData call (0 to 3) links the request built in onProcess to the matching
 * branch in onGet and onFail.
 */
package com.cyvorio.rc.ocr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ResourceUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.base.service.upload.QiniuUploadService;
import com.cyvorio.base.service.upload.UFileUploadService;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.library.upload.BackupUploader;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.EncourageAniDialog;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.HomeworkTask;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.ImageUploadResult;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.widget.ScanCheckView;
import com.cyvorio.rc.ocr.widgets.OcrVideoGuideView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads image_path, source_come_from and source_take_time from its arguments. Throughout the
 * class, sourceFrom 0 selects one set of event names and any other value selects the other set.
 */
public class HomeworkSingleCheckResultFragment extends BaseUIFragment<BoxFragmentDelegate> {
    /**
     * Shows the photo with the checked regions once state 1 is reached. Tapping a region reports
     * the selectable list and position to the listener set in onViewCreatedImpl.
     */
    @AttachViewStrId("id_result_pic")
    private ScanCheckView resultPicView;

    /**
     * Progress strip with the looping Lottie animation. It is visible only in state 0.
     */
    @AttachViewStrId("id_bottom_progress_ll")
    private View bottomProgressLayout;

    @AttachViewStrId("id_bottom_progress_im")
    private LottieAnimationView bottomProgressAnim;

    /**
     * Plain preview of the photo. It is loaded before compression starts and stays visible while
     * checking and in most failure states.
     */
    @AttachViewStrId("id_check_pic_iv")
    private ImageView checkPicView;

    /**
     * Scan-line image that startScanAnimation fades and slides down the screen while the photo is
     * being checked.
     */
    @AttachViewStrId("id_checking_ani")
    private ImageView checkingAniView;

    /**
     * Example video opened from the no-question dialog. Both skipping it and reaching its end
     * close the fragment.
     */
    @AttachViewStrId("ocr_video_guide_view")
    private OcrVideoGuideView videoGuideView;

    /**
     * Supplies the feedback page URL. The feedback click checks it and every link down to
     * ocrConfig before using it.
     */
    @SystemService("cn.cyvorio.rc.parent_config")
    private DataProvider parentConfigService;

    /**
     * Bottom bar with coin, feedback, share and retake actions. It is shown only when the result
     * is displayed in state 1.
     */
    @AttachViewStrId("ocr_result_single_bottom_rl")
    private View bottomLayout;

    @AttachViewStrId("ocr_result_single_bottom_coin")
    private TextView coinText;

    @AttachViewStrId("ocr_result_single_bottom_feedback")
    private TextView feedbackText;

    @AttachViewStrId("ocr_result_single_bottom_share")
    private TextView shareText;

    @AttachViewStrId("ocr_result_single_bottom_retake")
    private ImageView retakeView;

    /**
     * Created in onCreateImpl with the retry count and two upload services. onDestroyImpl cancels
     * it and sets it to null, and uploadImage does nothing while it is null.
     */
    private BackupUploader uploader;
    private HomeworkSingleCheckResultFragment.CompressImageTask compressTask;
    /**
     * imageId and taskId stay 0 until the type 2 response arrives. After that they identify the
     * task in the poll, correction and feedback URLs.
     */
    private int imageId = 0;
    private int taskId = 0;
    /**
     * Starts as the path passed in the arguments. compressImage then replaces it, on the
     * background thread, with the path returned by PhotoUtil.compressImage. Later uploads and
     * result display use that new path.
     */
    private String imagePath = "";
    private ImageUploadResult uploadResult;
    /**
     * result holds the latest poll response, and its regions are what resultPicView draws.
     * localResult is rebuilt from each response with cloned regions and is read only by the share
     * action.
     */
    private HomeworkTask result;
    private HomeworkTask localResult;
    /**
     * Stage codes: -1 before compression, 0 checking, 1 result shown, 2 server error, 3
     * recognition failed or timed out, 4 no network, 5 upload failed. handleExit asks for
     * confirmation only in state 0.
     */
    public int state = -1;
    /**
     * A time limit in seconds: pollHandler compares it times 1000 with milliseconds since
     * pollStartTime. It is read from OcrConfig.getNetworkType() in onCreateViewImpl.
     */
    private int pollTimeout;
    /**
     * Millisecond timestamps. setState(1) subtracts them to report total, compression, upload and
     * recognition durations, but only when takeTime came in the arguments as a positive value.
     */
    private long takeTime;
    private long compressStartTime;
    private long compressEndTime;
    private long uploadStartTime;
    private long uploadEndTime;
    private long ocrStartTime;
    private long displayTime;
    /**
     * Milliseconds since pollStartTime, recomputed on each poll message. onGet uses it to pick a 1
     * s or 2 s interval before the next poll.
     */
    private long pollElapsed = 0;
    private long pollStartTime = 0;
    private AnimatorSet animatorSet;
    /**
     * While true, every finished scan animation starts a new one. stopScanAnimation clears it.
     */
    private boolean animationLocked = true;
    /**
     * Question and wrong-answer counts from the final poll response. Corrections made in the
     * detail dialog move wrongCount up or down by one, and showResultDialog reads both counts.
     */
    private int questionCount = 0;
    private int wrongCount = 0;
    /**
     * Kept so that each result or error dialog can close an open exit confirmation before showing
     * itself.
     */
    private NewCommonDialog exitDialog;
    private int sourceFrom = 1;
    /**
     * File URL returned by the uploader. Results are drawn in state 1 only when it is non-empty.
     */
    private String uploadedUrl;

    /**
     * Builds the uploader with the configured retry count and two upload services looked up by
     * key. onFallback in uploadImage logs which of the two keys it falls back to.
     */
    @SuppressLint("WrongConstant")
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        uploader = new BackupUploader(com.cyvorio.rc.ocr.OcrConfig.getRetryCount(), (QiniuUploadService) getActivity().getSystemService("com.cyvorio.service.upload_qiniu"),
                (UFileUploadService) getActivity().getSystemService("com.cyvorio.service.upload_ufile"));
    }

    /**
     * Reads the arguments before the view is built. source_come_from defaults to 1, and a failure
     * reading source_take_time leaves takeTime at 0, which turns off the timing report in
     * setState(1).
     */
    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        if (getArguments() != null) {
            imagePath = getArguments().getString("image_path");
            sourceFrom = getArguments().getInt("source_come_from", 1);
            try {
                takeTime = getArguments().getLong("source_take_time");
            } catch (Exception e) {
            }
        }
        pollTimeout = com.cyvorio.rc.ocr.OcrConfig.getNetworkType();
        View contentView = View.inflate(getContext(), com.cyvorio.rc.ocr.R.layout.fragment_homework_photo_check_single_result, null);
        return contentView;
    }

    /**
     * Back is always consumed here, so leaving goes through handleExit: a confirmation during
     * checking, and a direct finish otherwise.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * injectViews must run before any listener or view call below, because every annotated field
     * is filled by that lookup.
     */
    @Override
    public void onViewCreatedImpl(View contentView, Bundle savedInstanceState) {
        super.onViewCreatedImpl(contentView, savedInstanceState);
        injectViews();
        contentView.findViewById(com.cyvorio.rc.ocr.R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                handleExit();
            }
        });
        // Opens the per-question detail dialog for the tapped region. pointDialogShown blocks a
        // second dialog until onDismiss clears it.
        resultPicView.setOnPointClipListener(new ScanCheckView.OnPointClipListener() {
            @Override
            public void onPointSelected(final ArrayList<SelectableResult> list, int pos) {
                if (pointDialogShown) {
                    return;
                }
                Bundle args = new Bundle();
                args.putInt("source", 0);
                args.putSerializable("OCR_QUESTION_POINT_LIST", list);
                args.putInt("OCR_QUESTION_POINT_LIST_POSITION", pos);
                OcrCheckResultFragment fragment = OcrCheckResultFragment.newInstance(getActivity());
                fragment.setArguments(args);
                fragment.setListener(new OcrCheckResultFragment.OcrCheckResultListener() {
                    @Override
                    public void onResultChanged(ViewConfig config, int position, boolean detail) {
                        SelectableResult result = list.get(position);
                        result.checked = true;
                        if (!config.checked)
                            wrongCount--;
                        else
                            wrongCount++;
                        resultPicView.refreshItem(config);
                        if (!detail) {
                            loadData(0, 2, config);
                        }
                    }

                    @Override
                    public void onDismiss() {
                        pointDialogShown = false;
                    }

                    // Writes the reported value into the y field of the item's region. No other
                    // step runs.
                    @Override
                    public void onStatusChanged(int x, int position) {
                        SelectableResult result = list.get(position);
                        result.region.y = x;
                    }
                });
                fragment.show(HomeworkSingleCheckResultFragment.this);
                pointDialogShown = true;
            }
        });
        // Compression runs off the UI thread. Its onPreExecute switches to state 0, and its
        // onPostExecute calls uploadImage, so this execute call starts the whole pipeline.
        PhotoUtil.loadImage(imagePath, checkPicView);
        compressTask = new HomeworkSingleCheckResultFragment.CompressImageTask();
        compressTask.execute();
        // Both skipping the guide video and letting it finish hide the video and close the
        // fragment.
        videoGuideView.setListener(new OcrVideoGuideView.VideoGuideListener() {
            @Override
            public void onSkip() {
                videoGuideView.setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onPrepared() {

            }

            @Override
            public void onPlayCompleted() {
                videoGuideView.setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onAnimationEnd() {

            }
        });

        feedbackText.setOnClickListener(feedbackClickListener);
        shareText.setOnClickListener(shareClickListener);
        // Retake logs an event and closes this fragment.
        retakeView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                //重拍 编号pzy056
                PhotoLoader.loadPhoto("pzy056");
                finish();
            }
        });
        // The coin label appears only when the preference for the current login id is 1, for
        // example +20金币 when the stored count is 20. onFriendsDataChange hides it later.
        if (AppPrefs.getInt("share_coin" + LoginHelper.getLoginId(), 0) == 1) {
            int coin = AppPrefs.getInt("share_coin_count" + LoginHelper.getLoginId(), 0);
            coinText.setText("+" + coin + "金币");
            coinText.setVisibility(View.VISIBLE);
        } else {
            coinText.setVisibility(View.GONE);
        }
    }

    /**
     * 显示结果
     */
    private void showResultDialog() {
        if (exitDialog != null && exitDialog.isShown())
            exitDialog.finish();
        if (wrongCount == 0) {
            if (questionCount >= 10) {
                boolean rewardOpen = AppPrefs.getInt("show_certificate" + LoginHelper.getLoginId(), 0) == 1;
                if (rewardOpen) {
                    OcrRewardFragment fragment = (OcrRewardFragment) newFragment(getContext(), OcrRewardFragment.class);
                    Bundle args = new Bundle();
                    args.putInt("question_count", questionCount);
                    fragment.setArguments(args);
                    fragment.setOnSaveListener(new OcrRewardFragment.OnSaveListener() {
                        @Override
                        public void onSave(String name, String time, String exp, String version) {
                            AppPrefs.putString("reward_name" + LoginHelper.getLoginId(), name);
                            loadData(3, 1, name, time, exp, version);
                        }
                    });
                    showFragment(fragment);
                    AppPrefs.putInt("show_certificate" + LoginHelper.getLoginId(), 0);
                } else {
                    EncourageAniDialog dialog = (EncourageAniDialog) FrameDialog.showDrop(getActivity(), EncourageAniDialog.class, 0);
                    dialog.setAnimated(true);
                    dialog.show(HomeworkSingleCheckResultFragment.this);
                }
            } else {
                EncourageAniDialog dialog = (EncourageAniDialog) FrameDialog.showDrop(getActivity(), EncourageAniDialog.class, 0);
                dialog.setAnimated(true);
                dialog.show(HomeworkSingleCheckResultFragment.this);
            }
        } else {
            showWrongQuestionTip();
        }
    }

    /**
     * The first time for each login id, a dialog explains the wrong-question book. Its button then
     * shows the toast, and the flag is stored right after the dialog is shown. Later calls show
     * only the toast.
     */
    private void showWrongQuestionTip() {
        if (!AppPrefs.getBoolean("show_first_wrong_dialog" + LoginHelper.getLoginId(), false)) {
            NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示", "错题已支持加入错题本\n点击红框可查看详情", "好的", "",
                    new CommonDialogHelper.ButtonListener() {
                        @Override
                        public void onButtonClick(FrameDialog dialog, int btnId) {
                            if (btnId == 0) {
                                if (dialog.isShown())
                                    dialog.dismiss();
                                // The img src carries the drawable resource id as a decimal
                                // string. The ImageGetter parses it back with Integer.parseInt and
                                // loads that drawable inline before the count.
                                Spanned text = Html.fromHtml("请仔细检查带<img src='" + com.cyvorio.rc.ocr.R.drawable.ocr_wrong + "'/>的" + wrongCount + "道题",
                                        new Html.ImageGetter() {
                                            @Override
                                            public Drawable getDrawable(String s) {
                                                int key = Integer.parseInt(s);
                                                Drawable drawable = getResources().getDrawable(key);
                                                // Bounds run from -5 at the top and widen the icon
                                                // by 10 px and its height by 5 px. For example, a 40
                                                // by 40 icon gets bounds (0, -5, 50, 45).
                                                drawable.setBounds(0, -5, drawable.getIntrinsicWidth() + 5 + 5, drawable.getIntrinsicHeight() + 5);
                                                return drawable;
                                            }
                                        }, null);

                                ToastUtils.showToast(getContext(), text);
                            }
                        }
                    });
            dialog.setCancelable(false);
            dialog.hideCancel();
            dialog.show(HomeworkSingleCheckResultFragment.this);
            AppPrefs.putBoolean("show_first_wrong_dialog" + LoginHelper.getLoginId(), true);
        } else {
            Spanned text = Html.fromHtml("请仔细检查带<img src='" + com.cyvorio.rc.ocr.R.drawable.ocr_wrong + "'/>的" + wrongCount + "道题", new Html.ImageGetter() {
                @Override
                public Drawable getDrawable(String s) {
                    int key = Integer.parseInt(s);
                    Drawable drawable = getResources().getDrawable(key);
                    drawable.setBounds(0, -5, drawable.getIntrinsicWidth() + 5 + 5, drawable.getIntrinsicHeight() + 5);
                    return drawable;
                }
            }, null);
            ToastUtils.showToast(getContext(), text);
        }

    }

    /**
     * Only state 0, when checking is still in progress, logs an exit event and asks for
     * confirmation. Every other state finishes at once.
     */
    private void handleExit() {
        if (state == 0) {
            //退出进度框打点 OCRX0024 / OCRX0032
            if (sourceFrom == 0) {
                PhotoLoader.loadPhoto("OCRX0024");
            } else {
                PhotoLoader.loadPhoto("OCRX0032");
            }
            showExitConfirm();
        } else {
            finish();
        }
    }

    /**
     * Opens the feedback web page with taskId, imgId and type 0 as URL parameters. When the parent
     * config or its ocrConfig is missing, the click only logs the stat event.
     */
    View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            StatLogger.logEventWithParams("ocr094", null);
            Bundle args = new Bundle();

            HashMap<String, String> params = new HashMap<>();
            params.put("taskId", taskId + "");
            params.put("imgId", imageId + "");
            params.put("type", "0");
            if (parentConfigService != null && parentConfigService.getData() != null && parentConfigService.getData().ocrConfig != null) {
                StringBuilder sb = new StringBuilder(ApiUrls.buildH5Url(parentConfigService.getData().ocrConfig.feedbackUrl, params));

                args.putString(WebFragment.WEBURL, sb.toString());
                WebFragment fragment = BaseUIFragment.newFragment(getContext(), WebFragment.class);
                fragment.setArguments(args);
                showFragment(fragment);
            }
        }
    };

    /**
     * Does nothing until a poll response has produced localResult.
     */
    View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            PhotoLoader.loadPhoto("pzy054");
            if (localResult == null) {
                return;
            }
            // The share page gets a fresh object built from the snapshot counts. rightRate is a
            // whole-number percentage truncated by integer division; for example, 10 results with
            // 3 wrong gives 7 * 100 / 10 = 70, and no results give 0.
            OcrResultShareFragment fragment = BaseUIFragment.newFragment(getContext(), OcrResultShareFragment.class);
            HomeworkTask result = new HomeworkTask();
            result.resultCount = localResult.resultCount;
            result.wrongCount = localResult.wrongCount;
            result.correctCount = result.resultCount - result.wrongCount;
            result.rightRate = localResult.resultCount == 0 ? 0 : result.correctCount * 100 / localResult.resultCount;
            result.imgUrl = imagePath;
            result.regions = localResult.regions;
            Bundle args = new Bundle();
            args.putSerializable("ocr_result_share", result);
            args.putInt("come_from", 0);
            fragment.setArguments(args);
            showFragment(fragment);
        }
    };

    /**
     * Builds the HTTP request for each loadData type. 0 posts a judgment correction, 1 fetches the
     * task result, 2 registers the uploaded file URL, and 3 posts certificate details. A type with
     * no branch, or a type 3 JSON error, falls through to the superclass.
     */
    @Override
    public HttpResult onProcess(int type, int action, Object... params) {
        if (type == 0) {
            String url = "";
            ViewConfig region = (ViewConfig) params[0];
            // Encodes the region as a bracketed list. For example, start (10,20) and end (110,220)
            // give "[10,20,110,220]".
            String data = "[" + region.startX + "," + region.startY +
                    "," + region.endX + "," + region.endY + "]";
            url = OcrApi.getFeedbackToOcrFaultUrl(taskId, imageId);
            try {
                JSONObject jsonObject = OcrApi.buildCommonParamsJson();
                jsonObject.put("taskId", taskId);
                jsonObject.put("imgId", imageId);
                jsonObject.put("data", data);
                HttpRequest<HttpResult> request = new HttpRequest<HttpResult>();
                // If building the JSON body throws, the catch falls through to the post below,
                // which sends an empty body to the same URL.
                return request.post(url, jsonObject.toString(), new HttpResult());
            } catch (Exception ex) {
            }
            HttpRequest<HttpResult> request = new HttpRequest<HttpResult>();
            return request.post(url, "", new HttpResult());
        } else if (type == 1) {
            LogUtils.info("photoCheck", "轮询获取结果");
            String url = OcrApi.getTaskImgOcrResultUrl(taskId, imageId);
            HttpRequest<HomeworkTask> request = new HttpRequest<HomeworkTask>();
            return request.get(url, new HomeworkTask());
        } else if (type == 2) {
            LogUtils.info("photoCheck", "上传图片url");
            String fileUrl = (String) params[0];
            String url = OcrApi.getUploadQuestionPicUrl(fileUrl, 0, 1);
            HttpRequest<ImageUploadResult> request = new HttpRequest<ImageUploadResult>();
            return request.get(url, new ImageUploadResult());
        } else if (type == 3) {
            String url = OcrApi.getAddCertificateUrl();
            try {
                JSONObject jsonObject = OcrApi.buildCommonParamsJson();
                // The first three params become a JSON array, and its string form is stored under
                // content. For example, name A, time B, exp C gives ["A","B","C"] as text.
                // params[3] goes to rewardVersion.
                String[] arr = new String[]{(String) params[0], (String) params[1], (String) params[2]};
                jsonObject.put("content", new JSONArray(Arrays.asList(arr)).toString());
                jsonObject.put("rewardVersion", (String) params[3]);
                HttpRequest<HttpResult> request = new HttpRequest<HttpResult>();
                return request.post(url, jsonObject.toString(), new HttpResult());
            } catch (JSONException e) {

            }
        }
        return super.onProcess(type, action, params);
    }

    @Override
    public void onGet(int type, int action, HttpResult result, Object... params) {
        super.onGet(type, action, result, params);
        if (type == 0) {
            LogUtils.info("photoCheck", "改判成功");
            Bundle bundle = new Bundle();
            bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
            notifyFriendsDataChange(bundle);
        } else if (type == 1) {
            this.result = (HomeworkTask) result;
            // localResult is rebuilt from every response. If cloning a region throws, the loop
            // stops and the snapshot keeps only the regions cloned so far, while wrongCount is
            // still copied below.
            localResult = new HomeworkTask();
            localResult.resultCount = this.result.resultCount;
            try {
                for (int i = 0; i < this.result.regions.size(); i++) {
                    ViewConfig config = this.result.regions.get(i);
                    localResult.regions.add((ViewConfig) config.clone());
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            localResult.wrongCount = this.result.wrongCount;
            LogUtils.info("photoCheck", "获得识别状态:" + this.result.status);
            // Status 0 means still processing: the next poll comes 1 s later while pollElapsed is
            // at most 5000 ms, and 2 s later after that. Status 1 shows the result, and -1 to -8
            // go to state 3. Any other status schedules nothing, so polling stops with the screen
            // still in state 0.
            if (this.result.status == 0) {
                if (pollElapsed <= 5000) {
                    pollHandler.sendEmptyMessageDelayed(0, 1000);
                } else {
                    pollHandler.sendEmptyMessageDelayed(0, 2000);
                }
            } else if (this.result.status == 1) {
                trackStatusWithResult(5, this.result.status);
                // The counts must be set before setState(1), because that call runs
                // showResultDialog, which reads them.
                questionCount = this.result.resultCount;
                wrongCount = this.result.wrongCount;
                setState(1);
                Bundle bundle = new Bundle();
                bundle.putString("ocr_correct_record_refresh", "action_ocr_correct_record");
                notifyFriendsDataChange(bundle);
                //识别成功打点 OCRX0027 / OCRX0035
                if (sourceFrom == 0) {
                    PhotoLoader.loadPhoto("OCRX0027");
                } else {
                    PhotoLoader.loadPhoto("OCRX0035");
                }
                JSONObject para = null;
                try {
                    para = new JSONObject();
                    para.put("questions", this.questionCount);
                    para.put("questions_fb", "" + this.questionCount);
                } catch (JSONException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                GrowingIO.getInstance().track("g00002", para);
                GrowingIO.getInstance().track("g00004");
            } else if (this.result.status == -1
                    || this.result.status == -2
                    || this.result.status == -3
                    || this.result.status == -4
                    || this.result.status == -5
                    || this.result.status == -6
                    || this.result.status == -7
                    || this.result.status == -8) {
                trackStatusWithResult(5, this.result.status);
                setState(3);
                Bundle bundle = new Bundle();
                bundle.putString("ocr_correct_record_refresh", "action_ocr_correct_record");
                HashMap<String, String> data = new HashMap<>();
                data.put("failtype", this.result.status + "");
                //识别失败打点 OCRX0028 / OCRX0036
                if (sourceFrom == 0) {
                    PhotoLoader.logEventWithParams("OCRX0028", data);
                } else {
                    PhotoLoader.logEventWithParams("OCRX0036", data);
                }
                GrowingIO.getInstance().track("g00003");
                GrowingIO.getInstance().track("g00004");
            }
        } else if (type == 2) {
            trackStatus(3);
            GrowingIO.getInstance().track("g00001");
            uploadResult = (ImageUploadResult) result;
            // The ids must be stored before the first poll, because getTaskImgOcrResultUrl is
            // built from them. pollStartTime set here is the base for the timeout check in
            // pollHandler.
            imageId = uploadResult.imgId;
            taskId = uploadResult.taskId;
            pollStartTime = System.currentTimeMillis();
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The first poll comes straight from here rather than from pollHandler, so
                    // pollElapsed is still 0 when its response arrives and the next interval is 1
                    // s.
                    loadData(1, 2);
                }
            }, 1000);
        } else if (type == 3) {
            LogUtils.e("photoCheck", "上传奖状成功");
        }
    }

    @Override
    public void onFail(int type, int action, HttpResult result, Object... params) {
        if (type == 0) {
            LogUtils.info("photoCheck", "改判失败");
            super.onFail(type, action, result, params);
        } else if (type == 1) {
            GrowingIO.getInstance().track("g00003");
            GrowingIO.getInstance().track("g00004");
            LogUtils.info("photoCheck", result.getErrorCode() + result.getErrorDescription());
            setState(2);
            trackStatus(6);
        } else if (type == 2) {
            uploadResult = (ImageUploadResult) result;
            LogUtils.info("photoCheck", "上传url失败," + result.getErrorCode() + result.getErrorDescription());
            trackStatus(4);
            if ("10009".equals(result.getErrorCode())) {
                state = 2;
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultPicView.setVisibility(View.GONE);
                checkingAniView.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                checkingAniView.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                showErrorMessageDialog(result.getErrorDescription());
            } else
                setState(2);
        } else if (type == 3) {
            LogUtils.e("photoCheck", "上传奖状失败");
        }
    }

    /**
     * Compresses imagePath off the UI thread and hands the result to uploadImage. onDestroyImpl
     * cancels it.
     */
    private class CompressImageTask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... strings) {
            return compressImage(strings);
        }

        @Override
        protected void onPostExecute(String s) {
            onCompressDone(s);
        }

        @Override
        protected void onPreExecute() {
            LogUtils.info("photoCheck", "压缩开始");
            // onPreExecute already runs on the UI thread, so this post only delays the start time
            // and the switch to state 0 to a later message.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    compressStartTime = System.currentTimeMillis();
                    setState(0);
                }
            });
        }

        /**
         * The two OcrConfig values are passed to PhotoUtil.compressImage as the maximum width and
         * height. If compression throws, imagePath keeps its current value and that file is
         * uploaded.
         */
        protected String compressImage(String... strings) {
            final int maxWidth = OcrConfig.getConnectTimeout();
            final int maxHeight = OcrConfig.getReadTimeout();
            try {
                imagePath = PhotoUtil.compressImage(imagePath,maxWidth,maxHeight);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            return imagePath;
        }

        protected void onCompressDone(String s) {
            LogUtils.info("photoCheck", "压缩结束");
            compressEndTime = System.currentTimeMillis();
            uploadImage();
        }
    }

    /**
     * Stores the stage in state and applies its layout. 0 shows the preview with scan and progress
     * animations. 1 shows the checked picture and the result feedback. 2 and 3 with status -2 show
     * the busy dialog with retry. 3 otherwise shows the no-question dialog. 4 shows the network
     * dialog. 5 shows the upload-failed dialog.
     */
    private void setState(int state) {
        this.state = state;
        switch (state) {
            case 0:
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultPicView.setVisibility(View.GONE);
                checkingAniView.setVisibility(View.VISIBLE);
                // startScanAnimation reads checkingAniView's height for its travel range, so the
                // start is posted to run after the current message rather than at the moment the
                // view is made visible.
                checkingAniView.post(new Runnable() {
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
                resultPicView.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                checkingAniView.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                // Example timing, all in ms: taken at 1000, compression 1200 to 1500, upload 1500
                // to 2300 (recognition starts at 2300), shown at 5000. That reports total 4000,
                // compress 300, upload 800 and ocr 2700.
                if (!TextUtils.isEmpty(uploadedUrl) && result != null) {
                    resultPicView.showFile(imagePath, result.regions);
                    if (takeTime > 0) {
                        displayTime = System.currentTimeMillis();
                        long total = displayTime - takeTime;
                        long compress = compressEndTime - compressStartTime;
                        long upload = uploadEndTime - uploadStartTime;
                        long ocr = displayTime - ocrStartTime;

                        HashMap<String, String> data = new HashMap<>();
                        data.put("totalTime", total + "");
                        data.put("compressTime", compress + "");
                        data.put("upLoadTime", upload + "");
                        data.put("ocrTime", ocr + "");
                        StatLogger.logEventWithParams("pzy666", data);
                    }
                }
                checkingAniView.setVisibility(View.GONE);
                StatLogger.logEventWithParams("ocr093", null);
                LogUtils.info("photoCheck", "显示完成");
                Bundle bundle = new Bundle();
                bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
                notifyFriendsDataChange(bundle);
                bottomLayout.setVisibility(View.VISIBLE);

                showResultDialog();
                break;
            case 2:
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultPicView.setVisibility(View.GONE);
                checkingAniView.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                checkingAniView.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                showServerBusyDialog();
                break;
            case 3:
                // result is never null here when the call comes from the poll path, because
                // pollHandler messages are sent only after onGet has stored a response. A timeout
                // with status still 0 takes the default branch and shows the no-question dialog.
                switch (result.status) {
                    case -7:
                    case -4:
                    case -5:
                    case -6:
                    case -8:
                    case -1:
                    case -3:
                        bottomLayout.setVisibility(View.GONE);
                        HashMap<String, String> data = new HashMap<>();
                        data.put("source",sourceFrom+"");
                        PhotoLoader.logEventWithParams("pzy001", data);
                        bottomProgressLayout.setVisibility(View.GONE);
                        checkingAniView.setVisibility(View.GONE);
                        checkingAniView.post(new Runnable() {
                            @Override
                            public void run() {
                                stopScanAnimation();
                            }
                        });
                        showNoQuestionDialog();
                        break;
                    case -2:
                        bottomLayout.setVisibility(View.GONE);
                        bottomProgressLayout.setVisibility(View.GONE);
                        checkPicView.setVisibility(View.VISIBLE);
                        resultPicView.setVisibility(View.GONE);
                        checkingAniView.setVisibility(View.GONE);
                        checkingAniView.post(new Runnable() {
                            @Override
                            public void run() {
                                stopScanAnimation();
                            }
                        });
                        showServerBusyDialog();
                        break;
                    default:
                        bottomLayout.setVisibility(View.GONE);
                        HashMap<String, String> data2 = new HashMap<>();
                        data2.put("source",sourceFrom+"");
                        PhotoLoader.logEventWithParams("pzy001", data2);
                        bottomProgressLayout.setVisibility(View.GONE);
                        checkingAniView.setVisibility(View.GONE);
                        checkingAniView.post(new Runnable() {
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
                resultPicView.setVisibility(View.GONE);
                checkingAniView.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                checkingAniView.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                showNetworkErrorDialog();
                break;
            case 5:
                bottomLayout.setVisibility(View.GONE);
                checkPicView.setVisibility(View.VISIBLE);
                resultPicView.setVisibility(View.GONE);
                checkingAniView.setVisibility(View.GONE);
                bottomProgressLayout.setVisibility(View.GONE);
                checkingAniView.post(new Runnable() {
                    @Override
                    public void run() {
                        stopScanAnimation();
                    }
                });
                showUploadFailedDialog();
                break;
        }
    }

    /**
     * The listeners are removed before cancel so that the end callback, which would restart the
     * loop, does not run for this cancellation.
     */
    protected void stopScanAnimation() {
        animationLocked = false;
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
        }
    }

    /**
     * Does nothing for an empty path. Without a network it logs an event and moves to state 4.
     * Otherwise the uploader sends the file and reports start, success, error and fallback through
     * the callbacks below. The retry buttons in the network and busy dialogs call this again with
     * the current imagePath.
     */
    private void uploadImage() {
        if (TextUtils.isEmpty(imagePath))
            return;
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            PhotoLoader.logEventWithParams("ocr082", null);
            setState(4);
            return;
        }
        if (uploader != null) {
            uploader.upload(imagePath, new UploadCallback() {
                @Override
                public void onUploadStart(UploadRequest request) {
                    LogUtils.info("photoCheck", "开始上传图片");
                    // The upload start time is taken here, in the callback itself. The tracking
                    // call and the move back to state 0 are posted through ThreadUtil.post. A
                    // retry from a failure state therefore brings the checking layout back.
                    uploadStartTime = System.currentTimeMillis();
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            trackStatus(0);
                            if (state != 0) {
                                setState(0);
                            }
                        }
                    });
                }

                @Override
                public void onUploadProgress(UploadRequest request, double progress) {

                }

                @Override
                public void onUploadSuccess(UploadRequest request, final String result) {
                    // Upload and recognition timestamps are taken at once, but the work inside
                    // waits 1000 ms. uploadedUrl is set before the registration request so that
                    // setState(1) can later draw the result.
                    uploadEndTime = System.currentTimeMillis();
                    ocrStartTime = System.currentTimeMillis();
                    ThreadUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.info("photoCheck", "上传成功,图片地址" + result);
                            if (imagePath != null) {
                                HashMap<String, String> data = new HashMap<>();
                                data.put("source", "0");
                                File file = new File(imagePath);
                                String name = file.getName();
                                // All three file-name prefixes, 90, 180 and 270, log the same
                                // event with the same data. Other names log nothing.
                                if (name.startsWith("90")) {
                                    PhotoLoader.logEventWithParams("pzy015", data);
                                } else if (name.startsWith("180")) {
                                    PhotoLoader.logEventWithParams("pzy015", data);
                                } else if (name.startsWith("270")) {
                                    PhotoLoader.logEventWithParams("pzy015", data);
                                }
                            }
                            trackStatus(1);
                            uploadedUrl = result;
                            GrowingIO.getInstance().track("g00007");
                            loadData(2, 2, result);
                        }
                    }, 1000);
                }

                @Override
                public void onUploadError(UploadRequest request, int errorCode, final String errorMsg, String desc) {
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.info("photoCheck", "上传失败,图片地址" + imagePath);
                            trackStatus(2);
                            setState(5);
                        }
                    });
                }

                @Override
                public void onUploadRetry(UploadRequest request, int retryNo, final String errorMsg, String desc) {

                }
            }, new BackupUploader.UploadFallbackListener() {
                @Override
                public void onFallback(String fallbackServiceKey) {
                    if ("com.cyvorio.service.upload_qiniu".equals(fallbackServiceKey)) {
                        PhotoLoader.loadPhoto("ocr092");
                    } else if ("com.cyvorio.service.upload_ufile".equals(fallbackServiceKey)) {
                        PhotoLoader.loadPhoto("ocr091");
                    }
                }
            });

        }
    }

    /**
     * Each pass fades the scan line in over 1000 ms, slides it down linearly for 2500 ms, then
     * fades it out over 340 ms starting at 2500 ms, for 2840 ms in all. It restarts while
     * animationLocked is true. The end offset is the screen height minus the view, bottom bar and
     * status bar heights: for 1920, 100, 0 and 60 it is 1760. Without a context nothing starts.
     */
    private void startScanAnimation() {
        animatorSet = new AnimatorSet();
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(checkingAniView, "alpha", 0, 1);
        fadeIn.setDuration(1000);
        float startT = -checkingAniView.getHeight();
        if (getContext() != null) {
            float endT = getContext().getResources().getDisplayMetrics().heightPixels - checkingAniView.getHeight() - bottomLayout.getHeight() - getUIFragmentHelper().getStatusBarHeight();
            ObjectAnimator moveDown = ObjectAnimator.ofFloat(checkingAniView, "translationY", startT, endT);
            moveDown.setDuration(2500);
            moveDown.setInterpolator(new LinearInterpolator());
            ObjectAnimator fadeOut = ObjectAnimator.ofFloat(checkingAniView, "alpha", 1, 0);
            fadeOut.setStartDelay(2500);
            fadeOut.setDuration(340);
            animatorSet.playTogether(fadeIn, moveDown, fadeOut);
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (animationLocked)
                        startScanAnimation();
                }
            });
            animatorSet.start();
        }

    }

    /**
     * Runs one poll step per message. With pollTimeout 20, a message arriving more than 20000 ms
     * after pollStartTime moves to state 3; any earlier message requests the result again.
     */
    private Handler pollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pollElapsed = System.currentTimeMillis() - pollStartTime;
            if (pollElapsed > pollTimeout * 1000) {
                LogUtils.info("photoCheck", "轮询超时");
                setState(3);
            } else {
                loadData(1, 2);
            }
        }
    };

    @Override
    public void onPreAction(int type, int action) {

    }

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
        if (resultPicView != null) {
            resultPicView = null;
        }
        stopScanAnimation();
        super.onDestroyImpl();
    }

    /**
     * Confirming logs an event and finishes. Cancelling only closes the dialog and logs an event,
     * and checking continues. The dialog is kept in exitDialog so that a result or error dialog
     * can close it when it appears.
     */
    private void showExitConfirm() {
        exitDialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示", "即将检查完成，确定退出吗？", "确定", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog frameDialog, int btnId) {
                if (btnId == 0) {
                    if (frameDialog.isShown())
                        frameDialog.dismiss();
                    if (sourceFrom == 0) {
                        PhotoLoader.loadPhoto("OCRX0025");
                    } else {
                        PhotoLoader.loadPhoto("OCRX0033");
                    }
                    finish();
                } else {
                    if (frameDialog.isShown())
                        frameDialog.dismiss();
                    if (sourceFrom == 0) {
                        PhotoLoader.loadPhoto("OCRX0026");
                    } else {
                        PhotoLoader.loadPhoto("OCRX0034");
                    }
                }
            }
        });
        exitDialog.setBackgroundDim(true);
        exitDialog.show(this);
    }

    private boolean pointDialogShown = false;

    /**
     * For each field from getFields() that carries AttachViewStrId with a non-empty name, resolves
     * the id by that name through ResourceUtil and assigns the matching view from the fragment's
     * root view. Any exception is printed and ends the loop.
     */
    private void injectViews() {
        try {
            Field[] fields = getClass().getFields();
            if (fields == null) {
                return;
            }
            AttachViewStrId attachView;
            for (Field f : fields) {
                if (f.isAnnotationPresent(AttachViewStrId.class)) {
                    attachView = f.getAnnotation(AttachViewStrId.class);
                    String id = attachView.value();
                    if (!TextUtils.isEmpty(id)) {
                        f.setAccessible(true);
                        f.set(this, getView().findViewById(ResourceUtil.getIdentifier(getContext(), id)));
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Both helpers log the same event. trackStatus sends only the stage number, while
     * trackStatusWithResult also sends the server status, for example status 5 with resultStatus
     * -3.
     */
    private void trackStatus(int status) {
        HashMap<String, String> data = new HashMap<>();
        data.put("status", status + "");
        PhotoLoader.logEventWithParams("ocr081", data);
    }

    private void trackStatusWithResult(int status, int result) {
        HashMap<String, String> data = new HashMap<>();
        data.put("status", status + "");
        data.put("resultStatus", result + "");
        PhotoLoader.logEventWithParams("ocr081", data);
    }

    /**
     * Shown in state 3. Retake logs an event and finishes. The other button logs an event and
     * plays the example video, whose end or skip then finishes. Either way the dialog closes, and
     * it appears after a 500 ms delay.
     */
    private void showNoQuestionDialog() {
        if (exitDialog != null && exitDialog.isShown())
            exitDialog.finish();
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "未检测到可识别的题目", "可能是题型不支持，也可能是图片模糊、倾斜导致", "重拍", "查看示例",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int btnId) {
                        if (btnId == 0) {
                            PhotoLoader.loadPhoto("pzy003");
                            finish();
                        } else {
                            PhotoLoader.loadPhoto("pzy002");
                            videoGuideView.setVisibility(View.VISIBLE);
                            videoGuideView.play();
                        }
                        frameDialog.dismiss();
                    }
                });
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(HomeworkSingleCheckResultFragment.this);
                }
            }, 500);
        }
    }

    /**
     * Retry closes the dialog and runs uploadImage again, which moves back to state 4 if there is
     * still no network. Cancel finishes. Like the other dialogs, it closes any exit confirmation
     * first and appears after 500 ms.
     */
    private void showNetworkErrorDialog() {
        if (exitDialog != null && exitDialog.isShown())
            exitDialog.finish();
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "", "请检查网络后重试", "重试", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog frameDialog, int i) {
                if (frameDialog.isShown())
                    frameDialog.dismiss();
                if (i == 0) {
                    uploadImage();
                } else {
                    finish();
                }
            }
        });
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(HomeworkSingleCheckResultFragment.this);
                }
            }, 500);
        }
    }

    /**
     * Has only the confirm button, because the cancel button is hidden and the dialog cannot be
     * cancelled. Pressing it finishes the fragment, so an upload failure ends this screen.
     */
    private void showUploadFailedDialog() {
        if (exitDialog != null && exitDialog.isShown())
            exitDialog.finish();
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "", "作业上传失败，请重新上传吧", "我知道了", "", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog frameDialog, int i) {
                if (i == 0) {
                    if (frameDialog.isShown())
                        frameDialog.dismiss();
                    finish();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.hideCancel();
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(HomeworkSingleCheckResultFragment.this);
                }
            }, 500);
        }
    }

    /**
     * Shared by state 2 and by state 3 with status -2. Retry uploads the same image again, which
     * starts a new registration and poll. Cancel finishes.
     */
    private void showServerBusyDialog() {
        if (exitDialog != null && exitDialog.isShown())
            exitDialog.finish();
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "", "当前使用的人太多啦，请稍后再试...", "重试", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog frameDialog, int i) {
                if (frameDialog.isShown())
                    frameDialog.dismiss();
                if (i == 0) {
                    uploadImage();
                } else {
                    finish();
                }
            }
        });
        dialog.setCancelable(false);
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(HomeworkSingleCheckResultFragment.this);
                }
            }, 500);
        }
    }

    /**
     * Shows the server's error description for registration code 10009. The only button finishes
     * the fragment.
     */
    private void showErrorMessageDialog(String msg) {
        if (exitDialog != null && exitDialog.isShown())
            exitDialog.finish();
        final NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "", msg, "我知道了", "", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog frameDialog, int i) {
                if (i == 0) {
                    if (frameDialog.isShown())
                        frameDialog.dismiss();
                    finish();
                }
            }
        });
        dialog.setCancelable(false);
        dialog.hideCancel();
        if (dialog != null && !dialog.isShown()) {
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialog.show(HomeworkSingleCheckResultFragment.this);
                }
            }, 500);
        }
    }

    /**
     * The guide video resumes and pauses with the fragment, but only while it is visible.
     */
    @Override
    public void onResumeImpl() {
        super.onResumeImpl();
        if (videoGuideView != null) {
            if (videoGuideView.getVisibility() == View.VISIBLE)
                videoGuideView.resumePlayback();
        }
    }

    @Override
    public void onPauseImpl() {
        super.onPauseImpl();
        if (videoGuideView != null) {
            if (videoGuideView.getVisibility() == View.VISIBLE)
                videoGuideView.pausePlayback();
        }
    }

    /**
     * A refresh_coin_tip notice from another screen hides the coin label shown by
     * onViewCreatedImpl.
     */
    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        if ("refresh_coin_tip".equals(intent.getStringExtra("friend_refresh"))) {
            coinText.setVisibility(View.GONE);
        }
    }
}
