/*
 * Runs a batch check of several photos: each picked image is compressed in the background,
 * uploaded to a storage service, registered with the server under one shared task id, and the
 * server is then polled for per-image recognition results. Uploads run one at a time from
 * uploadQueue. An upload success leads to a registration request (10001), its reply triggers a
 * result poll (1002), and a poll reply either starts the next upload or, once the queue is empty,
 * schedules another poll through the Handler until the task completes or the time limit passes.
 * The shared maps idToPath, pathToUrl and uploadedMap link a local path to its server image id,
 * its uploaded URL and its registration progress. setCheckState redraws the visible page from a
 * numeric status and writes that status back to the current item, so the thumbnail strip mirrors
 * it.
 */
package com.cyvorio.rc.ocr;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.collection.GrowingIO;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ResourceUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.base.service.upload.UploadService;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionManager;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.PickedImage;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.TaskImageResult;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.TaskListResult;
import com.cyvorio.rc.ocr.scanthing.photoProcessing.CheckGalleryAdapter;
import com.cyvorio.rc.ocr.scanthing.photoProcessing.HorizontalRecyclerView;
import com.cyvorio.rc.ocr.scanthing.photoProcessing.SmoothScrollLayoutManager;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.widget.ScanCheckView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiPhotoCheckFragment extends BaseUIFragment<FragmentHelper> {

    /**
     * These view fields are bound by resource name through AttachViewStrId in injectViews, which
     * onViewCreatedImpl calls before any of them is used.
     */
    @AttachViewStrId("id_checking_ani")
    private ImageView checkingAnim;

    @AttachViewStrId("id_bottom_rl")
    private View bottomLayout;
    @AttachViewStrId("horizontal_gallery_sample_image")
    private ImageView sampleImage;

    @AttachViewStrId("id_result_pic")
    private ScanCheckView resultPic;

    @AttachViewStrId("horizontal_gallery")
    private HorizontalRecyclerView horizontalGallery;

    @AttachViewStrId("iv_back")
    private ImageView backButton;

    @AttachViewStrId("bt_ok")
    private Button okButton;
    @AttachViewStrId("tv_state")
    private TextView stateText;
    @AttachViewStrId("id_desc_tv")
    private TextView descText;

    @AttachViewStrId("id_top_fl")
    private View topLayout;
    @AttachViewStrId("id_feedback")
    private View feedbackView;

    /**
     * Adapter over photoItems for the thumbnail strip; it shares the same list, so changes to an
     * item's taskDetail show after a notifyItemChanged or refreshStatus call.
     */
    private CheckGalleryAdapter photoAdapter;
    /**
     * Index into photoItems of the page on screen. setCheckState, updateResultText and the retry
     * button all read or write the item at this index, so it has to stay within the list.
     */
    private int currentIndex;
    /**
     * Milliseconds since startTime, recomputed on every Handler tick and compared with the timeout
     * limit.
     */
    private long elapsed = 0;
    /**
     * Set only once per polling round, when the upload queue first drains (see firstPoll), so the
     * timeout counts from the end of uploading rather than from the start.
     */
    private long startTime = 0;
    /**
     * Used only to log how many seconds passed from the start of one compress-upload round to its
     * poll reply.
     */
    private long uploadStartTime = 0;
    private GestureDetectorCompat gestureDetector;
    private AnimatorSet animatorSet;
    private boolean animating;
    /**
     * Read from the arguments; picks which of two event codes is logged on back, exit and
     * completion.
     */
    private int sourceFrom;
    /**
     * Holds the default 0 until the first registration reply; that reply's task id is then sent
     * with every later registration, with polls and with corrections, so all images land in one
     * task.
     */
    private int taskId;
    /**
     * Last image id set by a registration reply or by showPage; corrections and the feedback page
     * send it.
     */
    private int imgId;
    public int comeFrom;
    // 判断是否正在轮询
    private boolean polling = false;
    /**
     * Makes onGet start the timeout clock only on the first poll after the queue drains; the retry
     * button sets it back to true so a retried page gets a fresh time window.
     */
    private boolean firstPoll = true;

    @SystemService("cn.cyvorio.rc.parent_config")
    private DataProvider parentConfigService;
    // 当前页的检查状态
    public int checkState = 4;
    /**
     * Incremented in poll replies when the current page's detail carries status 2 or 3.
     */
    public int failCount;
    private SpannableString hintText;

    TaskListResult.TaskDetail currentResult;

    private boolean isPaused = true;

    private boolean isLoading = true;

    private static final String APPTAG = "MultiPhotoCheckFragment";

    /**
     * Kept so onDestroyImpl can cancel a compression still running.
     */
    private ImageCompressTask compressTask;

    @SuppressLint("HandlerLeak")
    private Handler handler = createPollHandler();

    @SuppressLint("HandlerLeak")
    private Handler createPollHandler() {
        return new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The limit is overTime * 2000 ms. For example, with overTime 30 the limit is 60000
            // ms, which with 5-second waits between polls allows roughly a dozen more poll replies
            // before timing out.
            elapsed = System.currentTimeMillis() - startTime;
            LogUtils.log(APPTAG, "mTimeOut: " + elapsed + ",mOverTime * 1000 * 2: " + overTime * 1000 * 2);
            // Under the limit, a new poll (1002) is requested; its reply in onGet schedules the
            // next tick, which makes the loop.
            if (elapsed > overTime * 1000 * 2) {
                GrowingIO.getInstance().track("g00004");
                // Broadcasts a refresh request for the shoot records to related fragments, the
                // same bundle sent on completion and after a correction.
                Bundle _bundle = new Bundle();
                _bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
                notifyFriendsDataChange(_bundle);

                LogUtils.log(APPTAG, "轮询超时");
                polling = false;
                // Cancels any upload still in flight and clears the single-flight flag so a later
                // startUpload is not blocked.
                if (currentTask != null) {
                    uploadService.cancel(currentTask.getTaskId());
                    currentTask = null;
                    uploading = false;
                }
                // Dropping the Handler ends the poll loop: onGet checks for null before scheduling
                // another tick.
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
                // The current page becomes status 3; the loop then turns every other item still at
                // status 0 into 3 so no thumbnail keeps showing the checking state, while items
                // with any other status keep it.
                setCheckState(3);
                for (PickedImage photoItem : photoItems) {
                    if (photoItem.taskDetail != null) {
                        if (photoItem.taskDetail.status == 0){
                            photoItem.taskDetail.status = 3;
                        }
                    }
                }
                photoAdapter.refreshStatus();
            } else {
                //继续轮询
                loadData(1002, 2);
            }
        }
        };
    }

    /**
     * uploading is the single-flight flag for startUpload; it is cleared when a registration reply
     * arrives, when registration fails or when an upload errors.
     */
    private boolean hasUploaded = false;
    private boolean uploading = false;
    //七牛上传图片的回调
    private UploadCallback uploadListener = new UploadCallback() {
        @Override
        public void onUploadStart(UploadRequest task) {
            LogUtils.log(APPTAG, "开始上传给七牛图片");
        }

        @Override
        public void onUploadProgress(UploadRequest task, double progress) {
        }

        @Override
        public void onUploadSuccess(UploadRequest task, String url) {
            // Files whose names start with 90, 180 or 270 log the same event; any other name logs
            // nothing here.
            hasUploaded = true;
            LogUtils.log(APPTAG, "给七牛图片成功==================剩余数量==============" + uploadQueue.size());
            if (task.path != null) {
                String name = new File(task.path).getName();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("source", "1");
                if (name.startsWith("90")) {
                    PhotoLoader.logEventWithParams("pzy015", map);
                } else if (name.startsWith("180")) {
                    PhotoLoader.logEventWithParams("pzy015", map);
                } else if (name.startsWith("270")) {
                    PhotoLoader.logEventWithParams("pzy015", map);
                }
            }
            // currentUrl is read by onProcess for the registration request; pathToUrl is read
            // later by setCheckState case 1 to show the uploaded picture.
            currentUrl = url;
            pathToUrl.put(task.path, url);
            // hasUploaded was set just above, so this fires whenever the queue is already empty
            // here, that is, after the last queued image finishes uploading.
            if (uploadQueue.size() <= 0 && hasUploaded) {
                GrowingIO.getInstance().track("g00007");
            }
            // Skips registration if the fragment has been detached, since loadData callbacks would
            // then touch views that are gone.
            if (isAdded()) {
                loadData(10001, 2);
            }
        }

        @Override
        public void onUploadRetry(UploadRequest task, int errorCode, String reason, String why) {
        }

        @Override
        public void onUploadError(final UploadRequest task, final int errorCode, String reason, String why) {
            // The handling is posted through ThreadUtil.post, and the body changes view state and
            // the adapter.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    uploading = false;
                    if (photoItems != null && task != null) {
                        for (int i = 0; i < photoItems.size(); i++) {
                            PickedImage item = photoItems.get(i);
                            if (item != null && TextUtils.equals(item.path, task.path)) {
                                // Only an image not yet registered (uploadedMap not TRUE) is
                                // marked as failed: the current page through setCheckState(2),
                                // which shows the retry button, and any other page by setting
                                // status 2 on its detail directly.
                                if (!Boolean.TRUE.equals(uploadedMap.get(item.path))) {
                                    if (i == currentIndex) {
                                        setCheckState(2);
                                    } else if (item.taskDetail != null) {
                                        item.taskDetail.status = 2;
                                        photoAdapter.notifyItemChanged(i);
                                    }
                                }
                                break;
                            }
                        }
                    }

                    // Moves on to the next queued image so one failed upload does not stall the
                    // rest of the batch.
                    if (!uploadQueue.isEmpty() && isAdded()) {
                        startUpload();
                    }
                }
            });
        }

    };

    /**
     * Asks before leaving while polling is active; button 0 confirms and finishes, any other
     * button only logs and closes the dialog.
     */
    private void showExitDialog() {
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示", "退出后剩余页面将无法检查？", "确定", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog dialog, int which) {
                if (which == 0) {
                    if (sourceFrom == 0) {
                        PhotoLoader.loadPhoto("OCRX0011");
                    } else {
                        PhotoLoader.loadPhoto("OCRX0018");
                    }
                    if (dialog.isShown()) {
                        dialog.dismiss();
                    }
                    finish();
                } else {
                    if (sourceFrom == 0) {
                        PhotoLoader.loadPhoto("OCRX0012");
                    } else {
                        PhotoLoader.loadPhoto("OCRX0019");
                    }
                    if (dialog.isShown()) {
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.setCancelable(true);

        dialog.show(MultiPhotoCheckFragment.this);
    }

    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        // Inflated without a parent; the framework base class is expected to attach it.
        return View.inflate(getContext(), R.layout.fragment_multi_photo_check, null);
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Must run before anything below touches the annotated view fields.
        injectViews();

        // 获取上传服务
        uploadService = (UploadService) getActivity().getSystemService("com.cyvorio.service.upload_qiniu");

        // overTime feeds the poll timeout, checked in the Handler as overTime * 2000 ms.
        overTime = OcrConfig.getNetworkType();
        imagePaths = new ArrayList<>();
        photoItems = new ArrayList<>();
        idToPath = new HashMap<>();
        pathToUrl = new HashMap<>();
        uploadedMap = new HashMap<>();
        uploadQueue = new LinkedList<>();
        // Each path gets both an UploadRequest and a PickedImage with an empty TaskDetail, in the
        // same order, so a page index matches both imagePaths and photoItems. A missing or empty
        // list leaves the queue and items empty.
        Bundle arguments = getArguments();
        if (arguments != null) {
            imagePaths = arguments.getStringArrayList("key_bundle_arg");
            if (imagePaths != null && !imagePaths.isEmpty()) {
                for (String imagePath : imagePaths) {
                    uploadQueue.add(new UploadRequest(1, imagePath));
                    PickedImage photoItem = new PickedImage(imagePath, new TaskListResult.TaskDetail());
                    photoItems.add(photoItem);
                }
            }
            comeFrom = arguments.getInt("come_from");
            sourceFrom = arguments.getInt("source_come_from");
        }

        // Tapping a marked region opens a result sheet for that point list; its callbacks keep the
        // wrong-answer count and labels in step with the user's edits.
        resultPic.setOnPointClipListener(new ScanCheckView.OnPointClipListener() {
            @Override
            public void onPointSelected(final ArrayList<SelectableResult> pointList, int position) {
                Bundle bundle = new Bundle();
                bundle.putInt("source", 1);
                bundle.putSerializable("OCR_QUESTION_POINT_LIST", pointList);
                bundle.putInt("OCR_QUESTION_POINT_LIST_POSITION", position);
                final OcrCheckResultFragment fragment = OcrCheckResultFragment.newInstance(getActivity());
                fragment.setArguments(bundle);
                fragment.setListener(new OcrCheckResultFragment.OcrCheckResultListener() {
                    @Override
                    public void onResultChanged(ViewConfig viewConfig, int i, boolean isUploaded) {
                        // The count moves by one per change; for example, wrongCount 2 with
                        // viewConfig.checked true becomes 3, and unchecking it again brings it
                        // back to 2.
                        SelectableResult selectableResult = pointList.get(i);
                        selectableResult.checked = true;
                        if (viewConfig != null) {
                            if (viewConfig.checked) {
                                photoItems.get(currentIndex).taskDetail.wrongCount += 1;
                            } else {
                                photoItems.get(currentIndex).taskDetail.wrongCount -= 1;
                            }
                            resultPic.refreshItem(viewConfig);
                            updateResultText();
                            // Only a change not yet sent to the server is posted as a correction
                            // (1003).
                            if (!isUploaded) {
                                loadData(1003, 2, viewConfig);
                            }
                        }
                    }

                    @Override
                    public void onStatusChanged(int status, int pos) {
                        SelectableResult selectableResult = pointList.get(pos);
                        // The sheet's status for a point is stored in the region's y field.
                        selectableResult.region.y = status;
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
                fragment.show(MultiPhotoCheckFragment.this);
            }
        });

        gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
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
                // A fling counts only when it moves more than 50 px sideways; for example, from x
                // 300 to x 200 the difference is 100, so the next page opens, while at either end
                // the gesture is consumed and nothing changes.
                if (e1.getX() - e2.getX() > 50) {
                    LogUtils.log(APPTAG, "向左滑...");
                    if (currentIndex == photoItems.size() - 1) {
                        return true;
                    }
                    currentIndex++;
                    showPage(currentIndex);
                    horizontalGallery.setIsScrollStateChanged(true);
                    horizontalGallery.smoothScrollToPosition(currentIndex);
                    return true;
                } else if (e2.getX() - e1.getX() > 50) {
                    LogUtils.log(APPTAG, "向右滑...");
                    if (currentIndex == 0) {
                        return true;
                    }
                    currentIndex--;
                    showPage(currentIndex);
                    horizontalGallery.setIsScrollStateChanged(true);
                    horizontalGallery.smoothScrollToPosition(currentIndex);
                    return true;
                }
                return false;
            }
        });
        // Every touch on the top area is fed to the gesture detector and consumed, so page changes
        // there happen only through flings.
        topLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return true;
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        // The icon is sized to one text line and replaces the two characters at offsets 2 to 4 of
        // the hint string.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_photo_wrong);
        drawable.setBounds(0, 0, descText.getLineHeight(), descText.getLineHeight());
        ImageSpan imageSpan = new ImageSpan(drawable);
        hintText = new SpannableString("标记ic的题目可能有错，点击红框可查看详情");
        hintText.setSpan(imageSpan, 2, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        SmoothScrollLayoutManager layoutManager = new SmoothScrollLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        horizontalGallery.setLayoutManager(layoutManager);
        // Each thumbnail gets a 10-pixel transparent divider.
        horizontalGallery.addItemDecoration(new com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration.Builder(getActivity()).size(10).color(getResources().getColor(R.color.transparent)).build());
        // Without change animations, the frequent notifyItemChanged calls during polling redraw
        // items without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = horizontalGallery.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        photoAdapter = new CheckGalleryAdapter(getContext(), photoItems);
        horizontalGallery.setAdapter(photoAdapter);
        horizontalGallery.setOnItemScrollChangeListener(new HorizontalRecyclerView.OnItemScrollChangeListener() {
            @Override
            public void onItemScrolled(View view, int position) {

            }
        });
        // Tapping a thumbnail other than the current one switches the large page to it.
        photoAdapter.setItemClickListener(new CheckGalleryAdapter.CheckGalleryItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (currentIndex != position) {
                    showPage(position);
                }
            }
        });

        // showPage runs first so currentIndex and currentResult are set before setCheckState
        // writes into the current item.
        showPage(0);

        checkState = 0;
        setCheckState(checkState);

        // 全部压缩-上传
        startUpload();
        feedbackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatLogger.logEventWithParams("ocr094", null);
                Bundle arguments = new Bundle();
                HashMap<String, String> otherData = new HashMap<>();
                otherData.put("taskId", taskId + "");
                otherData.put("imgId", imgId + "");
                otherData.put("type", "0");
                // Without the remote config holding a feedback URL, the click does nothing beyond
                // logging.
                if (parentConfigService != null && parentConfigService.getData() != null && parentConfigService.getData().ocrConfig != null) {
                    final StringBuilder url = new StringBuilder(ApiUrls.buildH5Url(parentConfigService.getData().ocrConfig.feedbackUrl, otherData));
                    arguments.putString(WebFragment.WEBURL, url.toString());
                    WebFragment webFragment = (WebFragment) newFragment(getContext(), WebFragment.class);
                    webFragment.setArguments(arguments);
                    showFragment(webFragment);

                }
            }
        });

        GrowingIO.getInstance().track("g00001");
    }

    /**
     * The back button and the back key both route here; the checking-state event is logged before
     * the exit decision.
     */
    private void handleBack() {
        if (checkState == 0) {
            if (sourceFrom == 0) {
                PhotoLoader.loadPhoto("OCRX0010");
            } else {
                PhotoLoader.loadPhoto("OCRX0017");
            }

        }
        if (polling) {
            showExitDialog();
        } else {
            finish();
        }
    }

    /**
     * The large image comes from imagePaths, the paths as received, while photoItems may by now
     * hold compressed paths.
     */
    private void showPage(int position) {
        if (imagePaths != null && imagePaths.size() > 0) {
            PhotoUtil.loadImage(imagePaths.get(position), sampleImage);
        }
        photoAdapter.setSelectedPosition(position);
        currentIndex = position;
        // currentIndex is set before this lookup and before setCheckState, since both read the
        // item at that index.
        if (photoItems != null && photoItems.size() > 0) {
            currentResult = (photoItems.get(currentIndex) != null) ? photoItems.get(currentIndex).taskDetail : null;
        }
        if (currentResult != null) {
            imgId = currentResult.imgId;
            // Re-applies the stored status; setCheckState writes the same value back into the
            // item.
            setCheckState(currentResult.status);
        } else {
            setCheckState(4);
        }
    }


    private List<String> imagePaths;
    private List<PickedImage> photoItems;
    private Queue<UploadRequest> uploadQueue;

    /**
     * Maps a server image id to the local path that was uploaded, which is the compressed path
     * once ImageCompressTask has run.
     */
    private HashMap<Integer, String> idToPath;
    /**
     * Maps an uploaded local path to the URL the upload service returned.
     */
    private HashMap<String, String> pathToUrl;
    /**
     * false from uploadNext until the registration reply sets true; a path with no entry was never
     * sent.
     */
    private HashMap<String, Boolean> uploadedMap;
    private String currentUrl;

    private UploadRequest currentTask;
    private UploadService uploadService;

    private int overTime;

    /**
     * Returns quietly when offline, when the queue is empty, when detached or when a round is
     * already running; queued images stay in place until a later call.
     */
    private void startUpload() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            LogUtils.log(APPTAG, "无网络");
            return;
        }
        if (uploadQueue.isEmpty()) {
            LogUtils.log(APPTAG, "--------------队列为空，结束上传----------");
            return;
        }

        if (!isAdded()) return;
        if (uploading) return;
        uploading = true;
        uploadStartTime = System.currentTimeMillis();
        // Polling is flagged here so handleBack asks before leaving as soon as a round starts.
        polling = true;
        compressTask = new ImageCompressTask();
        compressTask.execute();
    }

    /**
     * Removes the queue head, whose path ImageCompressTask has just replaced, and marks it as sent
     * but not yet registered.
     */
    private void uploadNext() {
        currentTask = uploadQueue.poll();
        uploadedMap.put(currentTask.path, false);
        if (uploadService != null) {
            uploadService.upload(currentTask, uploadListener);
        } else {
            uploadService = (UploadService) getActivity().getSystemService("com.cyvorio.service.upload_qiniu");
            uploadService.upload(currentTask, uploadListener);
        }
    }

    /**
     * Compresses the image at the head of the queue off the main thread, then hands it to
     * uploadNext; only one runs at a time because startUpload checks the uploading flag.
     */
    private class ImageCompressTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            return compressImage(params);
        }

        protected String compressImage(String... params) {
            // The head is only peeked here; it is removed later in uploadNext once its path has
            // been updated.
            String oldPath = uploadQueue.peek().path;
            // 压缩图片
            String newPath = PhotoUtil.compressImage(oldPath, OcrConfig.getConnectTimeout(), OcrConfig.getReadTimeout());
            // 成功压缩，更新数据源中的图片路径
            for (PickedImage photoItem : photoItems) {
                // Later lookups by path (uploadedMap, idToPath, onUploadError, the retry button)
                // use the compressed path, so the item's path is swapped to match.
                if (TextUtils.equals(photoItem.path, oldPath)) {
                    photoItem.path = newPath;

                    break;
                }
            }

            return newPath;
        }

        @Override
        protected void onPostExecute(String newPath) {
            // 完成圧缩后，上传图片
            onCompressDone(newPath);
        }

        /**
         * Runs on the main thread after doInBackground; the head's request must carry the
         * compressed path before uploadNext sends it.
         */
        protected void onCompressDone(String newPath) {
            // 更新队头的图片路径
            uploadQueue.peek().path = newPath;

            uploadNext();
        }
    }

    /**
     * Maps a status to the page's views: 4 waiting, 0 checking with the scan animation, 1 result
     * with marked regions, 3 and the negative codes unrecognised, -2 busy, and 2 busy with a retry
     * button. Whatever the case, the status is stored in the current item afterwards.
     */
    private void setCheckState(int state) {
        checkState = state;
        switch (state) {
            case 4:
                okButton.setVisibility(View.INVISIBLE);
                stateText.setText("本页待检查...");
                descText.setVisibility(View.GONE);
                resultPic.setVisibility(View.GONE);
                sampleImage.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                checkingAnim.setVisibility(View.GONE);
                // Stopping is posted, so it runs after any start request already posted to the
                // view.
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopCheckAnim();
                    }
                });
                feedbackView.setVisibility(View.GONE);
                break;
            case 1:
                // The result path looks up the upload URL in two steps: image id to local path
                // through idToPath, then path to URL through pathToUrl; for example, id 17 gives
                // its compressed path and that gives the URL shown.
                currentResult = photoItems.get(currentIndex).taskDetail;
                descText.setVisibility(View.GONE);
                updateResultText();
                okButton.setVisibility(View.INVISIBLE);
                sampleImage.setVisibility(View.GONE);
                resultPic.setVisibility(View.VISIBLE);
                String imageUrl = pathToUrl.get(idToPath.get(currentResult.imgId));
                LogUtils.log(APPTAG, "imageUrl: " + imageUrl + ",detail: " + currentResult);
                if (!TextUtils.isEmpty(imageUrl) && currentResult != null) {
                    resultPic.showImageWithLabel(imageUrl, currentResult.regions, currentResult.imgId + "");
                }
                checkingAnim.setVisibility(View.GONE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopCheckAnim();
                    }
                });
                feedbackView.setVisibility(View.VISIBLE);
                StatLogger.logEventWithParams("ocr093", null);

                break;
            case 0:
                checkingAnim.setVisibility(View.VISIBLE);
                // Posted so the animation starts after the view has been made visible and laid
                // out, since playCheckAnim reads view heights.
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        startCheckAnim();
                    }
                });
                okButton.setVisibility(View.INVISIBLE);
                sampleImage.setVisibility(View.VISIBLE);
                stateText.setText("本页正在努力检查中...");
                descText.setVisibility(View.GONE);
                resultPic.setVisibility(View.GONE);
                feedbackView.setVisibility(View.GONE);
                break;
            case 3:
                stateText.setText("无可识别题型");
                descText.setVisibility(View.GONE);
                feedbackView.setVisibility(View.VISIBLE);
                StatLogger.logEventWithParams("ocr093", null);
                okButton.setVisibility(View.GONE);
                sampleImage.setVisibility(View.VISIBLE);
                resultPic.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                checkingAnim.setVisibility(View.GONE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopCheckAnim();
                    }
                });
                break;
            // Busy without a retry button, unlike case 2.
            case -2:
                descText.setText("请稍后再试...");
                descText.setVisibility(View.VISIBLE);
                stateText.setText("服务器正忙");
                feedbackView.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                sampleImage.setVisibility(View.VISIBLE);
                resultPic.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                checkingAnim.setVisibility(View.GONE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopCheckAnim();
                    }
                });
                break;
            // Busy with a retry button that re-queues the current page's image.
            case 2:
                descText.setVisibility(View.VISIBLE);
                descText.setText("请稍后再试…");
                stateText.setText("服务器正忙");
                okButton.setVisibility(View.VISIBLE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = photoItems.get(currentIndex).path;
                        // Ignores taps while the page is already being checked.
                        if (checkState == 0) {
                            ToastUtils.showErrorToast(getActivity(), "正在检查，请稍后", true);
                            return;
                        }
                        setCheckState(0);
                        if (photoItems.get(currentIndex).taskDetail != null) {
                            photoItems.get(currentIndex).taskDetail.status = 0;
                            photoAdapter.notifyItemChanged(currentIndex);
                        }
                        // Re-queues the current path (the compressed one if compression ran) and
                        // resets firstPoll so the timeout window restarts.
                        uploadQueue.add(new UploadRequest(1, path));
                        firstPoll = true;
                        // The Handler is null after a timeout or completion; without a new one no
                        // polls would be scheduled.
                        if (handler == null) {
                            handler = createPollHandler();
                        }
                        startUpload();
                    }
                });
                resultPic.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                checkingAnim.setVisibility(View.GONE);
                sampleImage.setVisibility(View.VISIBLE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopCheckAnim();
                    }
                });
                feedbackView.setVisibility(View.GONE);

                break;
            // All these negative codes share the unrecognised layout of case 3.
            case -8:
            case -7:
            case -6:
            case -5:
            case -4:
            case -3:
            case -1:
                stateText.setText("无可识别题型");
                descText.setVisibility(View.GONE);
                feedbackView.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.GONE);
                sampleImage.setVisibility(View.VISIBLE);
                resultPic.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.VISIBLE);
                checkingAnim.setVisibility(View.GONE);
                checkingAnim.post(new Runnable() {
                    @Override
                    public void run() {
                        stopCheckAnim();
                    }
                });
                StatLogger.logEventWithParams("ocr093", null);
                break;

            // Unknown codes leave the views unchanged but are still stored in the item below.
            default:
                break;
        }
        // Writing the status back keeps the thumbnail badge in step with the large page.
        if (photoItems.get(currentIndex).taskDetail != null) {
            photoItems.get(currentIndex).taskDetail.status = checkState;
            photoAdapter.notifyItemChanged(currentIndex);
        }

    }

    /**
     * 更新题目检查结果
     */
    private void updateResultText() {
        // Picks one of two string resources; for example, 10 results with wrongCount 0 gives the
        // all-right text with 10, while wrongCount 3 gives the other text with 10 and 3. The text
        // is parsed as HTML so markup in the resources shows.
        TaskListResult.TaskDetail taskDetail = photoItems.get(currentIndex).taskDetail;
        String hint;
        if (taskDetail.wrongCount == 0) {
            hint = String.format(getContext().getString(R.string.single_photo_check_result_all_right), taskDetail.results.size());
        } else {
            hint = String.format(getContext().getString(R.string.single_photo_check_result), taskDetail.results.size(), taskDetail.wrongCount);
        }
        stateText.setText(Html.fromHtml(hint));

    }

    @Override
    public HttpResult onProcess(int urlType, int dataType, Object... params) {
        if (urlType == 10001) {
            LogUtils.log(APPTAG, "开始给服务器传图片url");
            String url = OcrApi.getUploadQuestionPicUrl(currentUrl, taskId, photoItems.size());
            TaskImageResult result = new TaskImageResult();

            return new HttpRequest<TaskImageResult>().get(url, result);
        } else if (urlType == 1002) {
            LogUtils.log(APPTAG, "开始查询识别结果");
            String url = OcrApi.getTaskOcrResultUrl(taskId);
            TaskListResult result = new TaskListResult();

            return new HttpRequest<TaskListResult>().get(url, result);
        } else if (urlType == 1003) {
            LogUtils.log(APPTAG, "开始纠正");
            try {
                ViewConfig viewConfig = (ViewConfig) params[0];
                // The corrected box is sent as a bracketed list; for example, start 10,20 and end
                // 110,80 give "[10,20,110,80]".
                String data = "[" + viewConfig.startX + "," + viewConfig.startY + "," + viewConfig.endX + "," + viewConfig.endY + "]";
                String url = OcrApi.getFeedbackToOcrFaultUrl(taskId, imgId);
                JSONObject jsonObject = OcrApi.buildCommonParamsJson();
                jsonObject.put("taskId", taskId);
                jsonObject.put("imgId", imgId);
                jsonObject.put("data", data);
                HttpResult result = new HttpRequest().post(url, jsonObject.toString(), new HttpResult());

                return result;
            } catch (JSONException e) {
            }
        }

        // A JSONException in the correction branch also ends up here.
        return super.onProcess(urlType, dataType, params);
    }

    @Override
    public void onGet(int urlType, int dataType, HttpResult httpResult, Object... params) {
        super.onGet(urlType, dataType, httpResult, params);
        if (urlType == 10001) {
            TaskImageResult result = (TaskImageResult) httpResult;
            // Registration done: the single-flight flag is released and the new ids are recorded
            // against the uploaded path before the first poll is sent.
            uploading = false;
            taskId = result.info.taskId;
            imgId = result.info.imgId;
            idToPath.put(imgId, currentTask.path);
            uploadedMap.put(currentTask.path, true);
            loadData(1002, 2);
        } else if (urlType == 1002) {
            TaskListResult result = (TaskListResult) httpResult;
            if (result == null) {
                return;
            }
            LogUtils.log(APPTAG, "轮询成功，更新各个图片状态");
            // Each returned detail is attached to the item whose path matches its image id,
            // replacing the placeholder detail.
            List<TaskListResult.TaskDetail> taskDetails = result.taskDetails;
            boolean flag = false;
            for (TaskListResult.TaskDetail taskDetail : taskDetails) {
                String path = idToPath.get(taskDetail.imgId);
                for (PickedImage photoItem : photoItems) {
                    if (TextUtils.equals(path, photoItem.path)) {
                        photoItem.taskDetail = taskDetail;
                        photoItem.index = taskDetail.imgId;
                        LogUtils.log(APPTAG, "-----成功赋值----");
                    }
                }
                // Once a finished status (1, 2 or 3) has been applied to the current page, later
                // details in this reply no longer change its state.
                if (!flag) {
                    TaskListResult.TaskDetail data = photoItems.get(currentIndex).taskDetail;
                    if (data != null && TextUtils.equals(photoItems.get(currentIndex).path, path)) {
                        LogUtils.log(APPTAG, "-----更新当前页面状态----");
                        setCheckState(taskDetail.status);
                        if (taskDetail.status == 1 || taskDetail.status == 2 || taskDetail.status == 3) {
                            if (taskDetail.status == 2 || taskDetail.status == 3) {
                                failCount++;
                            }
                            flag = true;
                        }
                    }
                }
            }

            LogUtils.log(APPTAG, "checkResult.completeCnt:" + result.completeCount + ",checkResult.totalCnt: " + result.totalCount);
            // Incomplete tasks keep checkState at 0 without redrawing; a complete task ends
            // polling and logs totals.
            if (result.completeCount != result.totalCount) {
                LogUtils.log(APPTAG, "还未检查完毕,继续");
                checkState = 0;
            } else {
                GrowingIO.getInstance().track("g00004");
                Bundle _bundle = new Bundle();
                _bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
                notifyFriendsDataChange(_bundle);
                checkState = 1;
                LogUtils.log(APPTAG, "检查完毕");
                if (handler != null) {
                    handler.removeCallbacksAndMessages(null);
                    handler = null;
                }
                polling = false;
                // A detail with status 2 or 3 counts as failed; for example, totalCount 5 with two
                // failures logs a success quantity of 3, a fail quantity of 2 and the list of
                // their statuses.
                int fail = 0;
                int success = 0;
                List<Integer> failtype = new ArrayList<>();
                for (TaskListResult.TaskDetail taskDetail : taskDetails) {
                    LogUtils.log("tracer", taskDetail.status + "");
                    if (taskDetail.status == 2 || taskDetail.status == 3) {
                        fail++;
                        failtype.add(taskDetail.status);
                        success += taskDetails.size();
                    }
                }

                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject();
                    jsonObject.put("questions", success);
                    jsonObject.put("questions_fb", success + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // One event when every detail failed, another with the JSON payload otherwise.
                if (fail == taskDetails.size()) {
                    GrowingIO.getInstance().track("g00003");
                } else {
                    GrowingIO.getInstance().track("g00002", jsonObject);
                }

                HashMap<String, String> map = new HashMap<>();
                map.put("successQuantity", (result.totalCount - fail) + "");
                map.put("sum", "" + result.totalCount);
                map.put("failQuantity", "" + fail);
                map.put("failtype", failtype.toString());
                if (sourceFrom == 0) {
                    PhotoLoader.logEventWithParams("OCRX0013", map);
                } else {
                    PhotoLoader.logEventWithParams("OCRX0020", map);
                }

            }

            photoAdapter.refreshStatus();
            LogUtils.log(APPTAG, "每次压缩-上传-检查耗时：" + ((System.currentTimeMillis() - uploadStartTime) / 1000));
            LogUtils.log(APPTAG, "开始下次");
            // With the queue empty the next poll is scheduled 5000 ms later; otherwise the next
            // image is compressed and uploaded, so uploads and polls alternate until the queue
            // drains.
            if (uploadQueue.isEmpty()) {
                //开始计时
                if (firstPoll) {
                    LogUtils.log(APPTAG, "--------------开始计时----------");
                    startTime = System.currentTimeMillis();
                    firstPoll = false;
                }
                LogUtils.log(APPTAG, "--------------结束上传,开始计时查询结果----------");
                if (handler != null)
                    handler.sendEmptyMessageDelayed(0, 5 * 1000);
            } else
                startUpload();
        } else if (urlType == 1003) {
            // Tells related fragments to reload their records after a successful correction.
            LogUtils.log(APPTAG, "改判成功");
            Bundle _bundle = new Bundle();
            _bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
            notifyFriendsDataChange(_bundle);
        }
    }

    @Override
    public void onFail(int urlType, int dataType, HttpResult httpResult, Object... params) {
        super.onFail(urlType, dataType, httpResult, params);
        if (urlType == 1003) {
            LogUtils.log(APPTAG, "改判失败");
        } else if (urlType == 1002) {
            GrowingIO.getInstance().track("g00004");
            LogUtils.log(APPTAG, "查询结果失败：错误描述：" + httpResult.getErrorDescription() + "，错误码：" + httpResult.getErrorCode());
            // A failed poll marks only the current page as unrecognisable and stops polling unless
            // images remain in the queue. Other pages keep their last status.
            setCheckState(3);
            polling = false;
            if (!uploadQueue.isEmpty()) {
                startUpload();
            }
        } else if (urlType == 10001) {
            LogUtils.log(APPTAG, "上传url失败," + "错误描述：" + httpResult.getErrorDescription() + "，错误码：" + httpResult.getErrorCode());
            if (photoItems != null && photoItems.size()>0 && currentIndex < photoItems.size() && photoItems.get(currentIndex) != null) {
                String imgPath = photoItems.get(currentIndex).path;
                // Only a current page whose entry is false, sent but not registered, is marked as
                // failed; a path with no entry counts as uploaded here, so the page keeps its
                // state.
                boolean isUpload = !Boolean.FALSE.equals(uploadedMap.get(imgPath));
                if (!isUpload) {
                    setCheckState(2);
                }
            }
            uploading = false;
            if (!uploadQueue.isEmpty()) {
                startUpload();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void finish() {
        SelectionManager.getInstance().clear();
        super.finish();
    }

    @Override
    public void onDestroyImpl() {
        if (currentTask != null) {
            uploadService.cancel(currentTask.getTaskId());
            currentTask = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (compressTask != null) {
            compressTask.cancel(true);
            compressTask = null;
        }
        stopCheckAnim();

        super.onDestroyImpl();
    }

    /**
     * The animating flag lets playCheckAnim restart itself when each pass ends.
     */
    private void startCheckAnim() {
        animating = true;
        playCheckAnim();
    }

    @Override
    public void onPreAction(int urlType, int dataType) {

    }

    /**
     * One pass fades in over 1000 ms, slides down linearly over 2500 ms and fades out over 340 ms
     * starting at 2500 ms, about 2840 ms in all; a new set is not built while one is running.
     */
    private void playCheckAnim() {
        if (animatorSet != null && animatorSet.isRunning()) {
            return;
        }
        animatorSet = new AnimatorSet();
        ObjectAnimator alpha1 = ObjectAnimator.ofFloat(checkingAnim, "alpha", 0f, 1f);
        alpha1.setDuration(1000);
        float start = -checkingAnim.getHeight();
        // The slide ends above the bottom bar and the gallery; for example, screen height 1920
        // with view heights 100, 200 and 300 gives an end of 1320.
        float end = getContext().getResources().getDisplayMetrics().heightPixels - checkingAnim.getHeight() - bottomLayout.getHeight() - horizontalGallery.getHeight();
        ObjectAnimator translationY = ObjectAnimator.ofFloat(checkingAnim, "translationY", start, end);
        translationY.setDuration(2500);
        translationY.setInterpolator(new LinearInterpolator());
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(checkingAnim, "alpha", 1f, 0f);
        alpha2.setStartDelay(2500);
        alpha2.setDuration(340);
        animatorSet.playTogether(alpha1, translationY, alpha2);
        // Replays the pass while animating is true, making a loop until stopCheckAnim.
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (animating) {
                    playCheckAnim();
                }
            }
        });
        animatorSet.start();
    }

    /**
     * Listeners are removed before cancel, because cancel ends the set and onAnimationEnd would
     * otherwise try to replay it.
     */
    protected void stopCheckAnim() {
        animating = false;
        if (animatorSet != null) {
            animatorSet.removeAllListeners();
            animatorSet.cancel();
        }
    }

    /**
     * Assigns each field carrying AttachViewStrId the view whose resource id matches the
     * annotation's name, skipping empty names; any reflection error is printed and the remaining
     * fields are left as they are.
     */
    private void injectViews() {
        try {
            Field[] fields = getClass().getFields();
            int viewId = 0;
            if (fields == null) {
                return;
            }
            String strId = "";
            for (Field f : fields) {
                if (f.isAnnotationPresent(AttachViewStrId.class)) {
                    strId = f.getAnnotation(AttachViewStrId.class).value();
                    if (TextUtils.isEmpty(strId)) {
                        continue;
                    }

                    viewId = ResourceUtil.getIdentifier(getContext(), strId);
                    f.setAccessible(true);
                    f.set(this, getView().findViewById(viewId));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
