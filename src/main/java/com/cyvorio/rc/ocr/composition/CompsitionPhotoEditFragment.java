/*
 * Shows the photos picked for a composition as a paged preview with a thumbnail strip, lets the
 * user delete or swipe between them, then uploads and recognizes them and opens the result. Each
 * path becomes an UploadRequest in uploadQueue. Pressing OK makes RecognizeTask compress the queue
 * head off the main thread, uploads it through UploadService, reports the returned URL to the
 * server (request 10001) and queries the recognition status (request 1002). Once the queue is
 * drained, timeoutHandler repeats the status query every two seconds until every record is
 * complete or the time limit passes. On completion the recognized lines are joined into one text
 * with answer ranges shifted to match, and the result is handed to another module before this
 * fragment finishes.
 */
package com.cyvorio.rc.ocr.composition;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.base.service.upload.UploadService;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.widgets.SpaceItemDecoration;
import com.cyvorio.rc.ocr.CompositionShootFragment;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrConfig;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.bean.ImageGroup;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionManager;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.CorrectAnswer;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.PickedImage;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.TaskImageResult;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.TaskListResult;
import com.cyvorio.rc.ocr.scanthing.photoProcessing.EditGalleryAdapter;
import com.cyvorio.rc.ocr.scanthing.photoProcessing.SmoothScrollLayoutManager;
import com.cyvorio.rc.ocr.widgets.HorizontalRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;

/**
 * Upload and polling state lives in fields shared by the click listeners, the upload callback,
 * RecognizeTask and timeoutHandler, so the order in which these run decides what each one sees.
 */
public class CompsitionPhotoEditFragment extends BaseUIFragment<FragmentHelper> {

    /**
     * One entry per picked image, pairing its path with a task detail. Its size is sent as the
     * image count with each URL report, and the compressed path replaces the original here once
     * RecognizeTask finishes.
     */
    private List<PickedImage> pageItems;
    /**
     * Maps each record id returned for an uploaded image to that image's path. Its keys form the
     * JSON id array sent with every status query.
     */
    private HashMap<Integer, String> pathByRecordId;
    /**
     * Paths shown by the preview and the thumbnail strip, in picking order. currentIndex indexes
     * into this list, this list is handed to the adapter, and resetState rebuilds the queue from
     * it.
     */
    private List<String> imagePaths;
    /**
     * Progress code handled by setState: 0 while uploading or polling, 1 done, 2 upload failure, 3
     * recognition failure. The starting value 4 has no case there.
     */
    public int state = 4;

    private ImageView sampleImage;
    private HorizontalRecyclerView galleryList;
    private ImageView backButton;
    private ImageView deleteButton;
    private TextView okButton;
    private View loadingLayout;
    private TextView pageText;
    private View topLayout;
    private View guideView;
    private EditGalleryAdapter adapter;

    /**
     * Position of the page on show. It is set by showPage, by fling gestures and by deletePhoto.
     */
    private int currentIndex;
    /**
     * The value from OcrConfig.getNetworkType() is used as seconds. Polling stops once the elapsed
     * time exceeds twice this value in milliseconds.
     */
    private int timeoutSeconds;

    private long elapsedTime = 0;
    /**
     * Time of the first poll tick after the queue drained. The poll limit is measured from here
     * and reset whenever isFirstRound is true again.
     */
    private long startTime = 0;
    /**
     * True from the first compression until results arrive, a request fails or polling times out.
     * While it is true, going back asks the user before leaving.
     */
    private boolean isUploading = false;
    /**
     * Lets only the first drained-queue answer stamp startTime. It is cleared there and set again
     * by every retry path and by resetState.
     */
    private boolean isFirstRound = true;
    /**
     * Images still to compress and upload, oldest first. RecognizeTask reads the head and
     * uploadNext removes it.
     */
    private Queue<UploadRequest> uploadQueue;
    /**
     * Request most recently taken from the queue. Its path is linked to the record id when request
     * 10001 succeeds, and it is cancelled on timeout or destroy.
     */
    private UploadRequest currentUploadTask;
    /**
     * Maps a path to whether the server has accepted the image: false when its upload starts, true
     * when its URL report succeeds. The upload retry requeues only the false entries.
     */
    private HashMap<String, Boolean> uploadedMap;
    /**
     * URL the upload service returned for the latest image, sent with request 10001.
     */
    private String uploadedUrl;
    /**
     * Task id from the server. It stays 0 until the first URL report succeeds, later reports send
     * it back, and a drained queue polls only while it is non-zero.
     */
    private int requestId;
    /**
     * Image id from the latest URL report, used as the record key.
     */
    private int recordId;
    /**
     * Filled from the page on show when state becomes 1.
     */
    TaskListResult.TaskDetail currentResult;

    private RecognizeTask recognizeTask;
    private GestureDetectorCompat gestureDetector;
    private UploadService uploadService;
    private RouterService moduleManager;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // The router is fetched from the activity as a named system service and is later used to
        // open the result scene.
        moduleManager = (RouterService) getActivity().getSystemService("com.cyvorio.module_manager");
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.composition_photo_edit, null);
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        super.setVisibleToUser(isVisibleToUser);
        // Leaving view, pausing, pressing OK and the timed task all close the guide through
        // hideGuide, which also marks it as seen.
        if (!isVisibleToUser) {
            hideGuide();
        }
    }

    @Override
    public void onPauseImpl() {
        super.onPauseImpl();
        hideGuide();
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // The upload service is fetched as a named system service. uploadNext fetches it again if
        // this field is still null.
        uploadService = (UploadService) getActivity().getSystemService("com.cyvorio.service.upload_qiniu");

        timeoutSeconds = OcrConfig.getNetworkType();

        imagePaths = new ArrayList<>();
        pageItems = new ArrayList<>();
        pathByRecordId = new HashMap<>();
        uploadedMap = new HashMap<>();
        uploadQueue = new LinkedList<>();
        // Each passed path becomes both a queued upload and a page entry, so the queue, pageItems
        // and imagePaths start in the same order.
        if (getArguments() != null) {
            List<String> sourceList = getArguments().getStringArrayList("key_bundle_arg");
            if (sourceList != null && !sourceList.isEmpty()) {
                imagePaths.addAll(sourceList);
                for (String path : imagePaths) {
                    uploadQueue.add(new UploadRequest(1, path));
                    PickedImage pickedImage = new PickedImage(path, new TaskListResult.TaskDetail());
                    pageItems.add(pickedImage);
                }
            }
        }

        // With nothing to edit, the fragment is closed.
        if (pageItems.isEmpty()) {
            finish();
        }

        sampleImage = (ImageView) view.findViewById(R.id.horizontal_gallery_sample_image);
        loadingLayout = view.findViewById(R.id.loading_layout);
        sampleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        galleryList = (HorizontalRecyclerView) view.findViewById(R.id.horizontal_gallery);
        topLayout = view.findViewById(R.id.id_top_fl);
        topLayout.setBackgroundColor(getContext().getResources().getColor(R.color.black));
        backButton = (ImageView) view.findViewById(R.id.iv_back);
        deleteButton = (ImageView) view.findViewById(R.id.iv_delete);
        okButton = (TextView) view.findViewById(R.id.bt_ok);
        pageText = (TextView) view.findViewById(R.id.tv_page);

        guideView = view.findViewById(R.id.guide_start);

        // Back goes through handleBack, which asks for confirmation only while an upload is
        // running.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                handleBack();
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                showDeleteDialog();
            }
        });

        // Starts the upload. setState(2) later replaces this listener with the retry listener, and
        // an empty result replaces it with a re-query.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                hideGuide();
                startUpload();
            }
        });

        // The horizontal thumbnail strip uses 10 dp spacing. Change animations are turned off so
        // that moving the selection redraws an item without a cross-fade.
        SmoothScrollLayoutManager layoutManager = new SmoothScrollLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        galleryList.setLayoutManager(layoutManager);
        galleryList.addItemDecoration(new SpaceItemDecoration(DimenUtils.dpToPx(10.0F), DimenUtils.dpToPx(0.0F)));
        RecyclerView.ItemAnimator itemAnimator = galleryList.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        adapter = new EditGalleryAdapter(getContext(), imagePaths);
        adapter.setDescending(false);
        galleryList.setAdapter(adapter);
        // Scrolling the strip and tapping a thumbnail both go through showPage, which keeps
        // currentIndex, the large image, the page counter and the adapter selection in step.
        galleryList.setOnItemScrollChangeListener(new HorizontalRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onItemScrolled(View view, int position) {
                showPage(position);
            }
        });
        adapter.setItemClickListener(new EditGalleryAdapter.EditGalleryItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showPage(position);
            }
        });
        // Only flings matter to this detector. The other callbacks return false or do nothing.
        gestureDetector = new GestureDetectorCompat(this.getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts once the horizontal travel exceeds 50 pixels. A finger moving
                // left shows the next page: going from x=300 to x=200 is 100, so the page
                // advances. At the last page nothing changes, but the fling is still consumed.
                if (e1.getX() - e2.getX() > 50) {
                    LogUtils.log("PhotoEditFragment", "向左滑...");
                    if (currentIndex == imagePaths.size() - 1) {
                        return true;
                    }
                    currentIndex++;
                    showPage(currentIndex);
                    galleryList.setIsScrollStateChanged(true);
                    // The strip scrolls so that the newly shown thumbnail comes into view.
                    galleryList.smoothScrollToPosition(currentIndex);
                    return true;
                } else if (e2.getX() - e1.getX() > 50) {
                    LogUtils.log("PhotoEditFragment", "向右滑...");
                    if (currentIndex == 0) {
                        return true;
                    }
                    currentIndex--;
                    showPage(currentIndex);
                    galleryList.setIsScrollStateChanged(true);
                    galleryList.smoothScrollToPosition(currentIndex);
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Every touch on the top area is fed to the detector and consumed by returning true, so
        // the swipe works anywhere over the large image.
        topLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        // The first photo is shown and selected before the guide decision.
        showPage(0);

        // The guide appears only until it is dismissed once. It hides itself after 5000 ms, and
        // hideGuide stores false so that later visits skip it.
        if (AppPrefs.getBoolean("composition_edit_photo_guide", true)) {
            guideView.setVisibility(View.VISIBLE);
            guideView.postDelayed(hideGuideTask, 5000);
        } else {
            guideView.setVisibility(View.GONE);
        }
    }

    private Runnable hideGuideTask = new Runnable() {
        @Override
        public void run() {
            hideGuide();
        }
    };

    /**
     * Only a guide that is actually shown is hidden and recorded as seen. The pending auto-hide is
     * removed so it does not run again later.
     */
    private void hideGuide() {
        if (guideView == null) {
            return;
        }
        if (guideView.isShown()) {
            guideView.setVisibility(View.GONE);
            AppPrefs.putBoolean("composition_edit_photo_guide", false);
            guideView.removeCallbacks(hideGuideTask);
        }
    }

    /**
     * Without a network only the error dialog appears. Otherwise state goes to 0, work on the
     * first queued image starts and OK stays hidden until a failure shows it again.
     */
    private void startUpload() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            showNetworkErrorDialog();
            return;
        }
        setState(0);
        startRecognizeTask();
        okButton.setVisibility(View.GONE);
    }

    /**
     * Button index 0 is the confirm button, and only it deletes. Both buttons dismiss the dialog
     * first.
     */
    private void showDeleteDialog() {
        NewCommonDialog newCommonDialog = CommonDialogHelper.showCommonDialog(getActivity(),
                "提示",
                "是否确认删除？",
                "确定",
                "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        if (which == 0) {
                            deletePhoto();
                        }
                    }
                });
        newCommonDialog.setCancelable(true);
        newCommonDialog.show(this);
    }

    private void deletePhoto() {
        // Deleting the only remaining photo clears the shared selection, blanks the views and
        // closes the screen.
        if (imagePaths.size() == 1) {
            imagePaths.remove(0);
            SelectionManager.getInstance().clear();
            adapter.notifyItemRemoved(0);
            adapter.notifyDataSetChanged();
            galleryList.setVisibility(View.GONE);
            sampleImage.setVisibility(View.GONE);
            pageText.setText("0/0");
            deleteButton.setVisibility(View.GONE);
            okButton.setVisibility(View.GONE);
            finish();
        } else {
            // The path is read before removal because the shared selection and the queue are
            // matched by path.
            String removedPath = imagePaths.get(currentIndex);
            SelectionManager.getInstance().removeByPath(removedPath);
            imagePaths.remove(currentIndex);
            // The photo also leaves the upload queue and the page list, so it is neither uploaded
            // nor counted in the image total.
            for (UploadRequest request : new ArrayList<>(uploadQueue)) {
                if (TextUtils.equals(request.path, removedPath)) {
                    uploadQueue.remove(request);
                }
            }
            for (int i = pageItems.size() - 1; i >= 0; i--) {
                if (TextUtils.equals(pageItems.get(i).path, removedPath)) {
                    pageItems.remove(i);
                }
            }
            adapter.notifyItemRemoved(currentIndex);
            adapter.notifyDataSetChanged();
            // When the deleted photo was the last one in the list, the index steps back. With 3
            // photos at index 2, the size becomes 2, so the index becomes 1 and the new last photo
            // is shown.
            if (imagePaths.size() == currentIndex) {
                currentIndex--;
            }
            PhotoUtil.loadImage(imagePaths.get(currentIndex), sampleImage);
            adapter.setSelectedPosition(currentIndex);
            pageText.setText((currentIndex + 1) + "/" + imagePaths.size());
        }
    }

    private void handleBack() {
        if (isUploading) {
            showExitDialog();
        } else {
            finish();
        }
    }

    /**
     * Runs the next compress-and-upload step, or resumes polling when nothing is queued.
     */
    private void startRecognizeTask() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            LogUtils.log("PhotoEditFragment", "无网络");
            return;
        }
        if (uploadQueue.isEmpty()) {
            LogUtils.log("PhotoEditFragment", "--------------队列为空，结束上传----------");
            // Every photo is submitted (a retry after a timeout): polling starts over.
            if (requestId != 0 && timeoutHandler != null) {
                isUploading = true;
                loadData(1002, 2);
            }
            return;
        }
        // A fragment no longer attached starts no new compression.
        if (!isAdded()) {
            return;
        }
        isUploading = true;
        // A new task is created on every call, since an AsyncTask instance can be executed only
        // once.
        recognizeTask = new RecognizeTask();
        recognizeTask.execute();
    }

    /**
     * Removes the head that RecognizeTask just compressed, marks it as not yet accepted and hands
     * it to the upload service with uploadCallback.
     */
    private void uploadNext() {
        currentUploadTask = uploadQueue.poll();
        uploadedMap.put(currentUploadTask.path, false);
        if (uploadService != null) {
            uploadService.upload(currentUploadTask, uploadCallback);
        } else {
            uploadService = (UploadService) getActivity().getSystemService("com.cyvorio.service.upload_qiniu");
            uploadService.upload(currentUploadTask, uploadCallback);
        }
    }

    /**
     * Hides the loading overlay that RecognizeTask shows before each compression.
     */
    @Override
    public void showContent() {
        if (loadingLayout.isShown()) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Besides storing the code, states 1 to 3 have side effects. States 0 and 4 only set the
     * field.
     */
    private void setState(int state) {
        this.state =state;
        switch (state) {
            case 1:
                // Takes the task detail of the page currently on show.
                currentResult = pageItems.get(currentIndex).taskDetail;
                break;
            case 2:
                ToastUtils.showToast(getContext(), "上传照片失败");
                okButton.setVisibility(View.VISIBLE);
                okButton.setText("重试");
                // Replaces the OK listener. After a network check it requeues every path whose
                // server report never succeeded, resets the timer flag and resumes. For example,
                // with three images where only the second report failed, only the second is queued
                // again.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        if (!NetworkUtil.isNetworkAvailable(getContext())) {
                            showNetworkErrorDialog();
                            return;
                        }
                        for (String path : uploadedMap.keySet()) {
                            if (!uploadedMap.get(path)) {
                                uploadQueue.add(new UploadRequest(1, path));
                            }
                        }
                        isFirstRound = true;
                        setState(0);
                        startRecognizeTask();
                    }
                });
                break;
            // OK reappears with whichever listener it last had, so pressing it either restarts the
            // upload or, when requestId is set, resumes polling.
            case 3:
                ToastUtils.showToast(getContext(), "识别失败，请重试");
                okButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public HttpResult onProcess(int type, int action, Object... objArr){
        // Reports the uploaded image URL with the current task id (0 for the first image) and the
        // total page count.
        if (type == 10001) {
            LogUtils.log("PhotoEditFragment", "开始给服务器传图片url");
            ApiRequest apiRequest = OcrApi.buildUploadPicRequest(uploadedUrl, requestId, pageItems.size());
            return new HttpRequest<TaskImageResult>().post(apiRequest.url, apiRequest.params, new TaskImageResult());
        }else if (type == 1002) {
            LogUtils.log("PhotoEditFragment", "开始查询识别结果");
            // All known record ids go into one JSON array, so a single query returns the status of
            // every uploaded image.
            JSONArray jsonArray = new JSONArray();
            for (Integer recordId : pathByRecordId.keySet()) {
                jsonArray.put(recordId);
            }
            ApiRequest apiRequest = OcrApi.buildOcrResultRequest(jsonArray.toString(), requestId);
            return new HttpRequest<TaskListResult>().post(apiRequest.url, apiRequest.params, new TaskListResult());
        }
        return super.onProcess(type, action, objArr);
    }

    @Override
    public void onGet(int requestType, int resultType, HttpResult result, Object... objArr) {
        if (requestType == 10001) {
            TaskImageResult task = (TaskImageResult) result;
            // The task id and image id from the answer are stored, the image in flight is linked
            // to that record and marked as accepted, and a status query follows at once.
            requestId = task.info.taskId;
            recordId = task.info.imgId;
            pathByRecordId.put(recordId, currentUploadTask.path);
            uploadedMap.put(currentUploadTask.path, true);
            loadData(1002, 2);
        } else if (requestType == 1002) {
            TaskListResult taskList = (TaskListResult) result;
            if (taskList != null) {
                LogUtils.log("PhotoEditFragment", "轮询成功，更新各个图片状态");
                // The task counts as done only when completeCount equals totalCount. Otherwise
                // state returns to 0 and the scheduling step below keeps polling.
                if (taskList.completeCount != taskList.totalCount) {
                    LogUtils.log("PhotoEditFragment", "还未检查完毕,继续");
                    state = 0;
                } else {
                    state = 1;
                    LogUtils.log("PhotoEditFragment", "检查完毕");
                    // Stopping and nulling the handler means the scheduling step below sends no
                    // further query.
                    if (timeoutHandler != null) {
                        timeoutHandler.removeCallbacksAndMessages(null);
                        timeoutHandler = null;
                    }
                    isUploading = false;

                    StringBuilder builder = new StringBuilder();
                    List<TaskListResult.TaskDetail> taskDetails = taskList.taskDetails;
                    // The details list is reversed in place, and the joined text follows that
                    // reversed order.
                    Collections.reverse(taskDetails);
                    ArrayList<CorrectAnswer> correctAnswers = new ArrayList<>();
                    String tips = "";
                    for (int i = 0; i < taskDetails.size(); i++) {
                        TaskListResult.TaskDetail detailTask = taskDetails.get(i);
                        if (detailTask.results == null || detailTask.results.isEmpty()) {
                            continue;
                        }
                        for (int j = 0; j < detailTask.results.size(); j++) {
                            TaskListResult.AnswerResult answer =  detailTask.results.get(j);
                            // A change of group starts a new paragraph: a newline and two
                            // full-width spaces are appended before any line whose groupId differs
                            // from the line before it.
                            if (j > 0) {
                                TaskListResult.AnswerResult preAnswer = detailTask.results.get(j - 1);
                                if (!TextUtils.equals(answer.groupId, preAnswer.groupId)) {
                                    builder.append("\n　　");
                                }
                            }
                            // Shift answer ranges to their position in the joined text
                            if (!answer.correctAnswers.isEmpty()) {
                                for (CorrectAnswer correctAnswer : answer.correctAnswers) {
                                    // Ranges arrive relative to their own line. With 12 characters
                                    // already joined, a range of 3 to 5 becomes 15 to 17.
                                    int nowTotalLength = builder.length();
                                    correctAnswer.index += nowTotalLength;
                                    correctAnswer.endIndex += nowTotalLength;
                                }
                                correctAnswers.addAll(answer.correctAnswers);
                            }
                            builder.append(answer.line);
                        }
                        // Only the first detail can supply the title. When its first two results
                        // belong to different groups, its first line is kept as tips.
                        if (i == 0 && detailTask.results.size() > 1) {
                            if (!TextUtils.equals(detailTask.results.get(0).groupId, detailTask.results.get(1).groupId)) {
                                tips = detailTask.results.get(0).line;
                            }
                        }
                    }
                    String content = builder.toString();
                    // With neither a title nor any text, the loading view is closed and OK is set
                    // to query the status again instead of uploading.
                    if (TextUtils.isEmpty(tips) && TextUtils.isEmpty(content)) {
                        showContent();
                        ToastUtils.showToast(getContext(), "糟糕，照片中没有找到文字");
                        okButton.setVisibility(View.VISIBLE);
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            @Instrumented
                            public void onClick(View v) {
                                VdsAgent.onClick(this, v);
                                loadData(1002, 2);
                            }
                        });
                    } else {
                        // When the text starts with the title and the paragraph break (a newline and
                        // two full-width spaces), both are cut off and every answer range moves back
                        // by that length, e.g. a 5-character title shifts ranges left by 8.
                        if (tips != null && content != null && content.startsWith(tips + "\n　　")) {
                            content = content.substring((tips + "\n　　").length());
                            for (CorrectAnswer correctAnswer: correctAnswers) {
                                correctAnswer.index = correctAnswer.index - (tips + "\n　　").length();
                                correctAnswer.endIndex = correctAnswer.endIndex - (tips + "\n　　").length();
                            }
                        }
                        // Two full-width spaces indent the first paragraph, so every range moves
                        // right by 2: a range of 0 to 3 becomes 2 to 5.
                        content = "　　" + content;
                        for (CorrectAnswer correctAnswer: correctAnswers) {
                            correctAnswer.index = correctAnswer.index + "　　".length();
                            correctAnswer.endIndex = correctAnswer.endIndex + "　　".length();
                        }
                        showContent();
                        // The title, text and ranges travel as one ImageGroup under the key
                        // wordSententceInfo to the scene opened through the router. The selection
                        // is then cleared, the friend fragments are told that the shoot finished,
                        // and this fragment closes.
                        Bundle bundle = new Bundle();
                        ImageGroup group = new ImageGroup(tips, content);
                        group.images = correctAnswers;
                        bundle.putSerializable("wordSententceInfo", group);
                        moduleManager.navigate(this, "MODULE_ID_CYVORIO_MAIN", "scene_wrong_word", bundle);
                        SelectionManager.getInstance().clear();
                        Bundle bundleFreshOcr = new Bundle();
                        bundleFreshOcr.putBoolean("action_ocr_shoot_finish", true);
                        notifyFriendsDataChange(bundleFreshOcr);
                        finish();
                    }
                }
                // This step runs after every status answer, including the final one.
                LogUtils.log("PhotoEditFragment", "开始下次");
                // Once the queue is drained, the first round stamps startTime and the handler gets
                // a tick 2000 ms later unless it was nulled above. While images are still queued,
                // the next one is compressed and uploaded instead, so uploads and status queries
                // alternate.
                if (uploadQueue.isEmpty()) {
                    if (isFirstRound) {
                        LogUtils.log("PhotoEditFragment", "--------------开始计时----------");
                        startTime = System.currentTimeMillis();
                        isFirstRound = false;
                    }
                    LogUtils.log("PhotoEditFragment", "--------------结束上传,开始计时查询结果----------");
                    if (timeoutHandler != null) {
                        timeoutHandler.sendEmptyMessageDelayed(0, 2000);
                    }
                    return;
                } else {
                    startRecognizeTask();
                }
            }
        }
    }

    /**
     * Names the two fragment classes treated as friends. This fragment sends friend data-change
     * bundles after a successful result and on poll timeout.
     */
    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle arguments) {
        return new Class[]{CompositionShootFragment.class, com.cyvorio.rc.ocr.record.ShootRecordFragment.class};
    }

    @Override
    public void onFail(int requestType, int resultType, HttpResult result, Object... objArr) {
        // A failed status query ends the run as a recognition failure. Nothing here schedules
        // another poll.
        if (requestType == 1002) {
            LogUtils.log("PhotoEditFragment", "查询结果失败：错误描述：" + result.getErrorDescription() + "，错误码：" + result.getErrorCode());
            setState(3);
            isUploading = false;
        } else if (requestType == 10001) {
            LogUtils.log("PhotoEditFragment", "上传url失败,错误描述：" + result.getErrorDescription() + "，错误码：" + result.getErrorCode());
            // A lost network shows OK and the network dialog, whose retry resets everything and
            // starts over.
            if (!NetworkUtil.isNetworkAvailable(getContext())) {
                showContent();
                okButton.setVisibility(View.VISIBLE);
                showNetworkErrorDialog();
                return;
            }
            // A single photo fails at once. With several, the remaining ones still go up, and the
            // failure state waits until the queue is empty.
            if (imagePaths.size() == 1) {
                setState(2);
            } else {
                if (!uploadQueue.isEmpty()) {
                    startRecognizeTask();
                } else {
                    showContent();
                    setState(2);
                }
            }
        }
    }

    /**
     * Success and error drive the chain forward. Start only logs, and retry and progress are
     * ignored.
     */
    private UploadCallback uploadCallback = new UploadCallback() {

        @Override
        public void onUploadStart(UploadRequest request) {
            LogUtils.log("PhotoEditFragment", "开始上传给七牛图片");
        }

        @Override
        public void onUploadSuccess(UploadRequest request, String response) {
            LogUtils.log("PhotoEditFragment", "给七牛图片成功==================剩余数量==============" + uploadQueue.size());
            // The URL is kept for onProcess, and the server report is sent only while the fragment
            // is attached.
            uploadedUrl = response;
            if (isAdded()) {
                loadData(10001, 2);
            }
        }

        @Override
        public void onUploadRetry(UploadRequest request, int code, String msg, String result) {
        }

        @Override
        public void onUploadError(UploadRequest request, int code, final String msg, String result) {
            // Error handling is posted through ThreadUtil and follows the same rules as a failed
            // URL report, with attachment checks before any further work.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtil.isNetworkAvailable(getContext())) {
                        showContent();
                        okButton.setVisibility(View.VISIBLE);
                        showNetworkErrorDialog();
                        return;
                    }
                    if (imagePaths.size() == 1) {
                        setState(2);
                    } else {
                        if (!uploadQueue.isEmpty() && isAdded()) {
                            startRecognizeTask();
                        } else if (isAdded()) {
                            showContent();
                            setState(2);
                        }
                    }
                }
            });
        }

        @Override
        public void onUploadProgress(UploadRequest request, double progress) {
        }
    };

    // Polls the recognition result until twice the configured time has passed
    @SuppressLint("HandlerLeak")
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With timeoutSeconds 10 the limit is 20000 ms. A tick 21000 ms after startTime stops
            // polling, while a tick at 8000 ms queries again, and the answer to that query
            // schedules the next tick 2000 ms later.
            elapsedTime = System.currentTimeMillis() - startTime;
            LogUtils.log("PhotoEditFragment", "mTimeOut: " + elapsedTime + ",mOverTime * 1000 * 2: " + timeoutSeconds * 1000 * 2);
            if (elapsedTime > timeoutSeconds * 1000 * 2) {
                // The friend fragments are sent the record-refresh bundle before the failure is
                // shown.
                Bundle bundle = new Bundle();
                bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
                notifyFriendsDataChange(bundle);

                LogUtils.log("PhotoEditFragment", "轮询超时");
                isUploading = false;
                // The upload in flight is cancelled and forgotten, so onDestroyImpl does not
                // cancel it again.
                if (currentUploadTask != null) {
                    uploadService.cancel(currentUploadTask.getTaskId());
                    currentUploadTask = null;
                }
                // Polling stops; a retry (the button) polls again with a new time limit.
                removeMessages(0);
                isFirstRound = true;
                setState(3);
                // Pages still at status 0 are set to status 3. Other statuses are left as they
                // are.
                for (PickedImage pickedImage : pageItems) {
                    if (pickedImage.taskDetail != null && pickedImage.taskDetail.status == 0) {
                        pickedImage.taskDetail.status = 3;
                    }
                }
            } else {
                loadData(1002, 2);
            }
        }
    };

    /**
     * Cancelled requests need no cleanup here.
     */
    public void onCancel(int requestType, int resultType) {

    }

    /**
     * No setup is done before a request starts.
     */
    @Override
    public void onPreAction(int requestType, int action) {
    }

    /**
     * Compresses the queue head on a worker thread. Back on the main thread, it uploads the head
     * only if the head is still the same request, and otherwise starts over for the new head.
     */
    private class RecognizeTask extends AsyncTask<String, Integer, String> {
        private UploadRequest request;

         protected String doInBackground(String... data) {
            return recognize(data);
        }

        protected void onPostExecute(String data) {
            handleResult(data);
        }

        protected void onPreExecute() {
            // The loading overlay is shown before compression begins and stays up until
            // showContent hides it.
            if (!loadingLayout.isShown()) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }

        protected String recognize(String... data) {
            // The head is read but not removed, so a deletion during compression can be detected
            // afterwards by identity.
            request = uploadQueue.peek();
            String path = request.path;
            // The configured connect and read timeouts are passed to the compression call along
            // with the source path.
            String newPath = PhotoUtil.compressImage(path, OcrConfig.getConnectTimeout(), OcrConfig.getReadTimeout());
            // Only the first page with a matching path is switched to the compressed file.
            for (PickedImage pickedImage : pageItems) {
                if (TextUtils.equals(pickedImage.path, path)) {
                    pickedImage.path = newPath;
                    break;
                }
            }
            return newPath;
        }

        protected void handleResult(String newPath) {
            // The head is compared by reference, so a request removed by deletePhoto while
            // compressing is never uploaded.
            if (uploadQueue.peek() != request) {
                startRecognizeTask();
                return;
            }
            // The queued request is pointed at the compressed file, which uploadNext then sends.
            uploadQueue.peek().path = newPath;
            uploadNext();
        }
    }

    /**
     * Does nothing once the photo list is empty. Otherwise it moves the large image, the counter
     * and the strip selection to the given position.
     */
    private void showPage(int position) {
        if (imagePaths == null || imagePaths.isEmpty()) {
            return;
        }
        currentIndex = position;
        PhotoUtil.loadImage(imagePaths.get(position), sampleImage);
        pageText.setText((position + 1) + "/" + imagePaths.size());
        adapter.setSelectedPosition(position);
    }

    /**
     * Only the confirm button (index 0) closes the fragment. Both buttons dismiss the dialog.
     */
    private void showExitDialog() {
        NewCommonDialog newCommonDialog = CommonDialogHelper.showCommonDialog(getActivity(),
                "提示",
                "退出后将无法识别？",
                "确定",
                "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        if (which == 0) {
                            finish();
                        }
                    }
                });
        newCommonDialog.setCancelable(true);
        newCommonDialog.show(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same check as the back button and is always
        // consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroyImpl() {
        // Cancels the upload in flight, drops pending poll ticks and nulls the handler so that
        // later answers schedule nothing, and cancels the compression task, all before the base
        // teardown.
        if (currentUploadTask != null) {
            uploadService.cancel(currentUploadTask.getTaskId());
            currentUploadTask = null;
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler = null;
        }
        if (recognizeTask != null) {
            recognizeTask.cancel(true);
            recognizeTask = null;
        }
        super.onDestroyImpl();
    }

    /**
     * Retry waits 500 ms, then rebuilds the queue from scratch and starts the upload again. Cancel
     * only dismisses the dialog.
     */
    private void showNetworkErrorDialog() {
        NewCommonDialog newCommonDialog = CommonDialogHelper.showCommonDialog(getActivity(),
                "提示",
                "网络连接异常，请稍后再试？",
                "重试",
                "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        if (which == 0) {
                            ThreadUtil.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    resetState();
                                    startUpload();
                                }
                            }, 500);
                        }
                    }
                });
        newCommonDialog.setCancelable(true);
        newCommonDialog.show(this);
    }

    /**
     * Forgets the server task. With requestId back at 0, an empty queue no longer polls. Record
     * ids and acceptance marks are cleared, and every current path is queued again in list order.
     */
    private void resetState() {
        isFirstRound = true;
        isUploading = false;
        requestId = 0;
        pathByRecordId.clear();
        uploadedMap.clear();
        uploadQueue.clear();

        for (String path : imagePaths) {
            uploadQueue.add(new UploadRequest(1, path));
        }
    }

}
