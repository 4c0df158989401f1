/*
 * Runs photo text recognition as a dialog: each image path passed in the arguments is compressed,
 * uploaded to the upload service, registered with the recognition API, and then polled until the
 * server reports every image checked. Uploads run one at a time: the compression task feeds
 * uploadNext, the upload callback triggers API_UPLOAD, and its response triggers a result query
 * that either starts the next upload or, once the queue is empty, begins polling every two
 * seconds. When all results are complete, the recognized lines are joined into one indented text
 * with answer ranges shifted to match, and passed to another module. Failures, timeouts and empty
 * results show a toast and close the dialog.
 */
package com.cyvorio.rc.ocr.composition;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.base.service.upload.UploadService;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.CompositionShootFragment;
import com.cyvorio.rc.ocr.OcrConfig;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.bean.ImageGroup;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.PickedImage;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionManager;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.CorrectAnswer;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.TaskImageResult;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.TaskListResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.json.JSONArray;

public class RecognitionDialog extends FrameDialog {

    /**
     * Starts at STATE_OCRING but is set to 0 before the first upload, and onGet sets it to 0 again
     * while results are incomplete.
     */
    public int state = STATE_OCRING;
    private static final int STATE_OCR_SUCCESS = 1;
    private static final int STATE_OCR_FAILED = 2;
    private static final int STATE_OCR_TIMEOUT = 3;
    private static final int STATE_OCRING = 4;

    /**
     * Original paths from the arguments; its size decides whether one failed upload fails the
     * whole run.
     */
    private List<String> imagePaths;
    /**
     * One entry per image, in argument order; fetchUrl swaps each entry's path for the compressed
     * file path.
     */
    private List<PickedImage> pageItems;
    /**
     * Pending uploads; the head is compressed in place by UrlFetchTask and then removed by
     * uploadNext, so the head must not change between those two steps.
     */
    private Queue<UploadRequest> uploadQueue;
    /**
     * The upload in flight, also used by onGet to map the server image id to its path; cancelled
     * on timeout and on destroy.
     */
    private UploadRequest currentUpload;
    private int pageIndex;
    TaskListResult.TaskDetail currentRecord;
    private UploadService uploadService;
    private RouterService moduleManager;

    @Override
    public View createDefaultContentView() {
        return View.inflate(getDialogContext(), R.layout.composition_recognition, null);
    }

    @Override
    public View createContentView(Bundle bundle) {
        return null;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);
        // The services are looked up through custom system-service names, so they exist only if
        // the hosting activity provides them.
        uploadService = (UploadService) getActivity().getSystemService("com.cyvorio.service.upload_qiniu");
        moduleManager = (RouterService) getActivity().getSystemService("com.cyvorio.module_manager");
        // Base for the polling limit: the handler stops after this value times 2000 milliseconds.
        timeoutSeconds = OcrConfig.getNetworkType();
        imagePaths = new ArrayList<>();
        pageItems = new ArrayList<>();
        uploadedUrls = new HashMap<>();
        uploadedFlags = new HashMap<>();
        uploadQueue = new LinkedList<>();
        if (getArguments() != null) {
            List<String> paths = getArguments().getStringArrayList("key_bundle_arg");
            // Each path gets both an upload request and a PickedImage with an empty TaskDetail, so
            // the two lists stay aligned by path.
            if (paths != null && !paths.isEmpty()) {
                imagePaths.addAll(paths);
                for (String path : imagePaths) {
                    uploadQueue.add(new UploadRequest(1, path));
                    PickedImage image = new PickedImage(path, new TaskListResult.TaskDetail());
                    pageItems.add(image);
                }
            }
        }
        // finish is called here, but execution goes on into startOcrTask, which returns at once
        // because the queue is empty.
        if (pageItems.isEmpty()) {
            finish();
        }
        state = 0;
        startOcrTask();
    }

    /**
     * Compresses the queue head on a background thread, then on completion stores the compressed
     * path in the request and starts its upload.
     */
    private class UrlFetchTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchUrl((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object objects) {
            onUrlFetched((String) objects);
        }

        protected String fetchUrl(String... objects) {
            // Reads the head without removing it; removal happens later in uploadNext, after the
            // path has been replaced.
            String imgPath = uploadQueue.peek().path;
            String compressPath = PhotoUtil.compressImage(imgPath, OcrConfig.getConnectTimeout(), OcrConfig.getReadTimeout());
            // Only the first PickedImage with a matching path is updated, so duplicate paths get
            // compressed copies one call at a time.
            for (PickedImage image : pageItems) {
                if (TextUtils.equals(image.path, imgPath)) {
                    image.path = compressPath;
                    break;
                }
            }
            return compressPath;
        }

        protected void onUrlFetched(String url) {
            uploadQueue.peek().path = url;
            uploadNext();
        }
    }

    /**
     * While uploads or polling are active, back asks for confirmation instead of closing.
     */
    private void handleBack() {
        if (uploading) {
            showCancelDialog();
        } else {
            finish();
        }
    }

    private int timeoutSeconds;
    private UrlFetchTask fetchTask;

    /**
     * Entry point for each upload; it is called first from onViewCreatedImpl and then again after
     * each result query or failed upload while the queue still holds requests.
     */
    private void startOcrTask() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            LogUtils.log("RecognitionDialog", "无网络");
            ToastUtils.showToast(getContext(), "网络中断，请稍后重试");
            finish();
            return;
        }
        // An empty queue stops the chain here; polling is started from onGet, not from this
        // method.
        if (uploadQueue.isEmpty()) {
            LogUtils.log("RecognitionDialog", "--------------队列为空，结束上传----------");
            return;
        }
        if (!isAdded()) {
            return;
        }
        uploading = true;
        fetchTask = new UrlFetchTask();
        fetchTask.execute(new String[0]);
    }

    /**
     * Removes the compressed head and hands it to the upload service; the flag stays false until
     * the server acknowledges the image in onGet.
     */
    private void uploadNext() {
        currentUpload = uploadQueue.poll();
        uploadedFlags.put(currentUpload.path, false);
        if (uploadService != null) {
            uploadService.upload(currentUpload, uploadListener);
        } else {
            // Looks the service up again if it is still null when the first upload starts.
            uploadService = (UploadService) getActivity().getSystemService("com.cyvorio.service.upload_qiniu");
            uploadService.upload(currentUpload, uploadListener);
        }
    }

    /**
     * URL returned by the last successful upload, read by onProcess when building the API_UPLOAD
     * request.
     */
    private String imageUrl;
    private long elapsedTime = 0;
    private long startTime = 0;

    private boolean uploading = false;
    /**
     * Makes sure the polling timer starts once, when the queue first drains, not on every poll.
     */
    private boolean timerPending = true;

    private void setState(int newState) {
        state = newState;
        switch (newState) {
            case STATE_OCR_SUCCESS:
                // pageIndex is never assigned here, so this reads the first page's detail.
                currentRecord = pageItems.get(pageIndex).taskDetail;
                break;
            // Failure and timeout both show the same toast and close the dialog.
            case STATE_OCR_FAILED:
            case STATE_OCR_TIMEOUT:
                ToastUtils.showToast(getContext(), "上传照片失败");
                finish();
                break;
        }
    }

    // Polls the recognition result until twice the configured time has passed
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            elapsedTime = System.currentTimeMillis() - startTime;
            LogUtils.log("RecognitionDialog", "mTimeOut: " + elapsedTime + ",mOverTime * 1000 * 2: " + timeoutSeconds * 1000 * 2);
            // Example: with a configured value of 30, polling stops once more than 60000 ms have
            // passed since the queue drained.
            if (elapsedTime > timeoutSeconds * 1000 * 2) {
                Bundle bundle = new Bundle();
                bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
                // Asks the record fragment to refresh, so it shows the partial batch.
                notifyFriendsDataChange(bundle);
                LogUtils.log("RecognitionDialog", "轮询超时");
                uploading = false;
                if (currentUpload != null) {
                    uploadService.cancel(currentUpload.getTaskId());
                    currentUpload = null;
                }
                // The handler is nulled so onGet cannot schedule another poll after the timeout.
                if (timeoutHandler != null) {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;
                }
                // setState closes the dialog before the loop below runs; any detail still at
                // status 0 is then set to status 3.
                setState(STATE_OCR_TIMEOUT);
                for (PickedImage image : pageItems) {
                    if (image.taskDetail != null && image.taskDetail.status == 0) {
                        image.taskDetail.status = 3;
                    }
                }
            } else {
                // Each result query reschedules the next poll from onGet, so polls are at least
                // two seconds apart.
                loadData(API_LIST_REQUEST, 2);
            }
        }
    };

    private int batchId;
    private int sequenceNo;
    private static final int API_UPLOAD = 10001;
    private static final int API_LIST_REQUEST = 1002;
    private HashMap<Integer, String> uploadedUrls;
    private HashMap<String, Boolean> uploadedFlags;

    @Override
    public HttpResult onProcess(int type, int phase, Object... args) {
        if (type == API_UPLOAD) {
            LogUtils.log("RecognitionDialog", "开始给服务器传图片url");
            // Sends the uploaded URL with the current batch id and the total page count; batchId
            // is 0 until the first response sets it.
            ApiRequest request = OcrApi.buildUploadPicRequest(imageUrl, batchId, pageItems.size());
            return new HttpRequest<TaskImageResult>().post(request.url, request.params, new TaskImageResult());
        }
        if (type == API_LIST_REQUEST) {
            LogUtils.log("RecognitionDialog", "开始查询识别结果");
            JSONArray keys = new JSONArray();
            // Queries every image the server has acknowledged so far, keyed by the ids it
            // returned.
            Set<Integer> mapKeys = uploadedUrls.keySet();
            for (Integer i : mapKeys) {
                keys.put(i);
            }
            ApiRequest request = OcrApi.buildOcrResultRequest(keys.toString(), batchId);
            return new HttpRequest<TaskListResult>().post(request.url, request.params, new TaskListResult());
        }
        return super.onProcess(type, phase, args);
    }

    @Override
    public void onGet(int type, int phase, HttpResult result, Object... args) {
        if (type == API_UPLOAD) {
            TaskImageResult temp = (TaskImageResult) result;
            // The first response sets the batch id, and later uploads reuse it so all images join
            // one task.
            batchId = temp.info.taskId;
            sequenceNo = temp.info.imgId;
            uploadedUrls.put(sequenceNo, currentUpload.path);
            uploadedFlags.put(currentUpload.path, true);
            // A result query follows every acknowledged upload, and its response decides whether
            // to upload the next image or start polling.
            loadData(API_LIST_REQUEST, 2);
        } else if (type == API_LIST_REQUEST) {
            TaskListResult temp = (TaskListResult) result;
            // A null result does nothing, so no further poll or upload is scheduled.
            if (temp != null) {
                LogUtils.log("RecognitionDialog", "轮询成功，更新各个图片状态");
                if (temp.completeCount != temp.totalCount) {
                    LogUtils.log("RecognitionDialog", "还未检查完毕,继续");
                    state = 0;
                } else {
                    state = STATE_OCR_SUCCESS;
                    LogUtils.log("RecognitionDialog", "检查完毕");
                    showContent();
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        timeoutHandler = null;
                    }
                    uploading = false;
                    List<TaskListResult.TaskDetail> taskDetailList = temp.taskDetails;
                    StringBuilder stringBuilder = new StringBuilder();
                    // The detail list is reversed before joining, so the last detail the server
                    // returns comes first in the text.
                    Collections.reverse(taskDetailList);
                    String sentence = "";
                    ArrayList<CorrectAnswer> correctAnswers = new ArrayList<>();
                    for (int i = 0; i < taskDetailList.size(); i++) {
                        TaskListResult.TaskDetail taskDetail = taskDetailList.get(i);
                        if (taskDetail.results != null && !taskDetail.results.isEmpty()) {
                            for (int j = 0; j < taskDetail.results.size(); j++) {
                                TaskListResult.AnswerResult answerResult = taskDetail.results.get(j);
                                if (j > 0) {
                                    TaskListResult.AnswerResult lastResult = taskDetail.results.get(j - 1);
                                    // A change of groupId between consecutive lines of one detail
                                    // starts a new paragraph with a line break and two ideographic
                                    // spaces; lines from different details are joined directly.
                                    if (!TextUtils.equals(answerResult.groupId, lastResult.groupId)) {
                                        stringBuilder.append("\n　　");
                                    }
                                }
                                if (!answerResult.correctAnswers.isEmpty()) {
                                    // Ranges are relative to this piece; move them to the joined text
                                    int length = stringBuilder.length();
                                    for (CorrectAnswer correctAnswer : answerResult.correctAnswers) {
                                        correctAnswer.index += length;
                                        correctAnswer.endIndex += length;
                                    }
                                    correctAnswers.addAll(answerResult.correctAnswers);
                                }
                                stringBuilder.append(answerResult.line);
                            }
                            // If the first two lines of the first detail belong to different
                            // groups, the first line is taken as the title sentence.
                            if (i == 0 && taskDetail.results.size() > 1) {
                                if (!TextUtils.equals(taskDetail.results.get(0).groupId, taskDetail.results.get(1).groupId)) {
                                    sentence = taskDetail.results.get(0).line;
                                }
                            }
                        }
                    }
                    String title = stringBuilder.toString();
                    if (TextUtils.isEmpty(sentence) && TextUtils.isEmpty(title)) {
                        ToastUtils.showToast(getContext(), "糟糕，照片中没有找到文字");
                        finish();
                    } else {
                        // Removes the title and its paragraph break from the body. Example: a
                        // 2-character sentence plus the 3-character separator moves a range from
                        // 7..9 back to 2..4.
                        if (sentence != null && title != null && title.startsWith(sentence + "\n　　")) {
                            title = title.substring((sentence + "\n　　").length());
                            for (CorrectAnswer correctAnswer : correctAnswers) {
                                correctAnswer.index -= (sentence + "\n　　").length();
                                correctAnswer.endIndex -= (sentence + "\n　　").length();
                            }
                        }
                        // Adds the first-paragraph indent; the same range then becomes 4..6.
                        title = "　　" + title;
                        for (CorrectAnswer correctAnswer : correctAnswers) {
                            correctAnswer.index += "　　".length();
                            correctAnswer.endIndex += "　　".length();
                        }
                        Bundle bundle = new Bundle();
                        ImageGroup imageGroup = new ImageGroup(sentence, title);
                        imageGroup.images = correctAnswers;
                        bundle.putSerializable("wordSententceInfo", imageGroup);
                        // Hands the title and indented body with their ranges to the main module,
                        // clears the album selection, and tells the shooting fragment the shot is
                        // finished.
                        moduleManager.navigate(this, "MODULE_ID_CYVORIO_MAIN", "scene_wrong_word", bundle);
                        SelectionManager.getInstance().clear();
                        Bundle bundle1 = new Bundle();
                        bundle1.putBoolean("action_ocr_shoot_finish", true);
                        notifyFriendsDataChange(bundle1);
                        finish();
                    }
                }
                // This part runs for both incomplete and complete results; after completion the
                // handler is null, so no poll is scheduled.
                LogUtils.log("RecognitionDialog", "开始下次");
                // When the queue is empty, polling begins, and the elapsed time is measured from
                // the first time this branch runs.
                if (uploadQueue.isEmpty()) {
                    if (timerPending) {
                        LogUtils.log("RecognitionDialog", "--------------开始计时----------");
                        startTime = System.currentTimeMillis();
                        timerPending = false;
                    }
                    LogUtils.log("RecognitionDialog", "--------------结束上传,开始计时查询结果----------");
                    if (timeoutHandler != null) {
                        timeoutHandler.sendEmptyMessageDelayed(0, 2000);
                    }
                    return;
                }
                // Otherwise the next queued image is compressed and uploaded.
                startOcrTask();
            }
        }
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle args) {
        Class[] classes = new Class[2];
        classes[0] = CompositionShootFragment.class;
        classes[1] = com.cyvorio.rc.ocr.record.ShootRecordFragment.class;
        return classes;
    }

    /**
     * Any failure of the URL registration or the result query ends the whole run, even if other
     * images are still queued.
     */
    @Override
    public void onFail(int type, int phase, HttpResult result, Object... args) {
        if (type == API_LIST_REQUEST) {
            ToastUtils.showToast(getContext(), "识别失败，请重试");
        } else if (type == API_UPLOAD) {
            ToastUtils.showToast(getContext(), "上传照片失败，请重试");
        }
        finish();
    }

    public void onCancel(int type, int phase) {
    }

    @Override
    public void onPreAction(int type, int phase) {
    }

    private UploadCallback uploadListener = new UploadCallback() {
        @Override
        public void onUploadStart(UploadRequest request) {
            LogUtils.log("RecognitionDialog", "开始上传给七牛图片");
        }

        @Override
        public void onUploadProgress(UploadRequest request, double percent) {
        }

        // Keeps the URL for onProcess and registers it only while the dialog is still attached.
        @Override
        public void onUploadSuccess(UploadRequest request, String url) {
            LogUtils.log("RecognitionDialog", "给七牛图片成功==================剩余数量==============" + uploadQueue.size());
            imageUrl = url;
            if (isAdded()) {
                loadData(API_UPLOAD, 2);
            }
        }

        @Override
        public void onUploadError(UploadRequest request, int code, String msg, String requestId) {
            // The failure handling is posted through ThreadUtil before it touches the queue and
            // the dialog.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtil.isNetworkAvailable(getContext())) {
                        ToastUtils.showToast(getContext(), "网络中断，请稍后重试");
                        finish();
                        return;
                    }
                    // With a single image, one failed upload fails the run; with several, the
                    // failed image is skipped.
                    if (imagePaths.size() == 1) {
                        setState(STATE_OCR_FAILED);
                    } else {
                        if (!uploadQueue.isEmpty() && isAdded()) {
                            startOcrTask();
                        } else if (isAdded()) {
                            // Once the queue is empty, the run fails only if no image was
                            // acknowledged; otherwise the acknowledged images are queried.
                            if (uploadedUrls.isEmpty()) {
                                setState(STATE_OCR_FAILED);
                            } else {
                                loadData(API_LIST_REQUEST, 2);
                            }
                        }
                    }
                }
            });
        }

        @Override
        public void onUploadRetry(UploadRequest request, int code, String msg, String requestId) {
        }
    };

    private void showCancelDialog() {
        NewCommonDialog cancelDialog = CommonDialogHelper.showCommonDialog(
                getActivity(), "提示", "取消后将无法识别？", "确定", "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog parent, int button) {
                        // Closes the prompt first; button 0 also closes the recognition dialog,
                        // and any other button resumes waiting.
                        if (parent.isShown()) {
                            parent.dismiss();
                        }
                        if (button == 0) {
                            finish();
                        }
                    }
                });
        // A cancelled prompt leaves the recognition running.
        cancelDialog.setCancelable(true);
        cancelDialog.show(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, so the framework's default back handling never runs for
        // this dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroyImpl() {
        if (currentUpload != null) {
            uploadService.cancel(currentUpload.getTaskId());
            currentUpload = null;
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        super.onDestroyImpl();
    }
}
