/*
 * Plays a guide video before the homework photo check and then leads on to the shooting screen.
 * When the view is created it shows a cover image and a spinner, then either plays a finished
 * local copy or starts a download through the shared DownloadManager, whose finish callback starts
 * playback. Player state changes drive setUIStatus and a Handler that ticks once a second to count
 * down the skip label. Taps on the video toggle the back button while playing, and clicks handle
 * back, skip and replay. onDestroyImpl detaches the download listener and drops pending ticks.
 */
package com.cyvorio.rc.ocr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.Scene;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.download.DownloadManager;
import com.solsabex.framework.download.DownloadTask;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.ImageLoader;
import com.solsabex.framework.utils.ResourceUtil;
import com.cyvorio.rc.ocr.video.listener.PlayerStateListener;
import com.cyvorio.rc.ocr.video.player.BasePlayer;
import com.cyvorio.rc.ocr.video.player.VideoPlayer;
import com.cyvorio.rc.ocr.scanthing.util.StorageUtil;

import java.io.File;
import java.lang.reflect.Field;

@Scene("HomeworkCheckGuideFragment")
public class HomeworkCheckGuideFragment extends BaseUIFragment<FragmentHelper> implements View.OnClickListener {

    @AttachViewStrId("id_loading")
    private View loading;
    @AttachViewStrId("id_guide_back")
    private View guideBack;
    @AttachViewStrId("id_repeat")
    private View repeat;

    @AttachViewStrId("id_video_time")
    private TextView videoTimeTv;

    @AttachViewStrId("id_video_img")
    private ImageView videoImg;

    /**
     * Set on the loading animation in onViewCreatedImpl so the spinner turns at a constant speed.
     */
    private LinearInterpolator lin;
    private String imageUrl;

    private  GestureDetector gestureDetector;
    @AttachViewStrId("id_video_view")
    private VideoView mVideoView;
    private BasePlayer mVideoPlayController;
    //实例化动画对象
    private Animation animation;
    private File file;
    /**
     * Last state given to setUIStatus, -1 until the first call; showOrHideStatus reads it.
     */
    private int curreatStatus = -1;
    private String videoUrl = "";
    private String taskId = "";
    private String videoLocalPath = "";
    /**
     * Seconds shown on the skip label, from the "guide_video_length" argument; it stays 0 when
     * there are no arguments.
     */
    private int videoLength = 0;
    public static final String IS_PHOTO_GUIDE_SHOWED="is_photo_guide_showed";

    /**
     * PLAYING and COMPLETE serve both as UI states for setUIStatus and as message codes for
     * refreshHandler.
     */
    public static final int REFRESH_DELAY = 1000;
    public static final int PLAYING = 0;
    public static final int COMPLETE = 1;
    public static final int IDLE = 2;

    /**
     * Seconds elapsed in the current play, advanced by each PLAYING tick and reset to 0 on
     * COMPLETE.
     */
    private int tmpTime = 0;


    private PlayerStateListener playStatusChangeListener = new PlayerStateListener() {

        @Override
        public void onStateChanged(int state) {

            // Only these two player states are handled; any other state leaves the UI and the
            // countdown unchanged.
            switch (state) {
                case 3:
                    //开始
                    setUIStatus(PLAYING);
                    // The first tick is delayed, so the label first drops after one full second of
                    // playback.
                    refreshHandler.sendEmptyMessageDelayed(PLAYING, REFRESH_DELAY);
                    break;
                case 5:
                    //播放完成
                    setUIStatus(COMPLETE);
                    // Sent without delay so the countdown stops and the label resets as soon as
                    // playback ends.
                    refreshHandler.sendEmptyMessage(COMPLETE);
                    break;
            }

        }
    };
    private DownloadTask task;

    private DownloadTask.DownloadTaskListener taskListener = new DownloadTask.DownloadTaskListener() {
        @Override
        public void onStart(DownloadTask task) {

        }

        @Override
        public void onProgress(DownloadTask task, long downloaded, long total) {

        }

        @Override
        public void onFinish(DownloadTask task, int status) {// 下载结束，status 为 0 表示成功
            // The listener is registered on a shared manager and may hear about other downloads,
            // so only a successful finish for this guide's URL starts playback.
            if (videoUrl.equals(task.getUrl()) && status == 0) {
                mVideoPlayController.setVideoUrl(videoLocalPath);
                mVideoPlayController.play();
            }
        }

        @Override
        public void onUpdate(DownloadTask task, long startOffset, long total) {

        }
    };

    private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PLAYING:
                    // With videoLength 10, the third tick makes tmpTime 3 and the label reads
                    // "跳过7S".
                    tmpTime++;
                    if (tmpTime <= videoLength) {
                        videoTimeTv.setText("跳过"+(videoLength - tmpTime) + "S");
                    }
                    // Rescheduled on every tick, even once tmpTime passes videoLength; the guard
                    // above only keeps the label from going below zero, and only a COMPLETE
                    // message removes the pending tick.
                    refreshHandler.sendEmptyMessageDelayed(PLAYING, REFRESH_DELAY);
                    break;
                case COMPLETE:
                    tmpTime = 0;
                    videoTimeTv.setText("跳过" + videoLength + "S");
                    refreshHandler.removeMessages(PLAYING);
                    break;
                default:
                    break;
            }
        }
};
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            // The guide is marked as shown as soon as arguments arrive, before the video has
            // played.
            AppPrefs.putBoolean(IS_PHOTO_GUIDE_SHOWED,true);
            imageUrl = getArguments().getString("guide_cover");
            videoUrl = getArguments().getString("guide_video");
            videoLength = getArguments().getInt("guide_video_length");

        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        View layout = View.inflate(getContext(), R.layout.fragment_homework_photo_check_guide, null);
        return layout;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        autoAttachAllView();
        guideBack.setOnClickListener(this);
        videoTimeTv.setOnClickListener(this);
        repeat.setOnClickListener(this);

        //加载视频封面
        ImageLoader.getInstance().display(imageUrl, videoImg, R.drawable.image_previewer_book);
        // The state listener is attached before any play() call below, so the first state change
        // reaches it.
        mVideoPlayController = new VideoPlayer(mVideoView);
        mVideoPlayController.setListener(playStatusChangeListener);
        String localVideoUrl = StorageUtil.getVideoDir() + "/guide_video.mp4";
        file = new File(localVideoUrl );
        // Same path as file: the download writes to file's absolute path and the player reads from
        // this string.
        videoLocalPath = StorageUtil.getVideoDir() + "/guide_video.mp4" ;

        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }

            @Override
            public boolean onDown(MotionEvent event) {
                // Returning true claims the gesture, which GestureDetector needs before it can
                // report onSingleTapConfirmed.
                return  true;
            }
        });

        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (null != gestureDetector) {
                    // A new double-tap listener is installed on every touch event; only a
                    // confirmed single tap does anything.
                    gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            showOrHideStatus();
                            return true;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            return false;
                        }
                    });
                }
                // The detector's result tells the VideoView whether the event was consumed.
                return gestureDetector.onTouchEvent(event);
            }
        });

        //  加载旋转动画
        animation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);

        lin = new LinearInterpolator();
        animation.setInterpolator(lin);

        taskId = DownloadManager.getInstance().getTaskId(videoUrl);
        task = DownloadManager.getInstance().getTask(taskId);
        // 状态 6 表示已下载完成
        if (task != null && task.getStatus() == 6 && file.exists() && file.length() > 0) {
            mVideoPlayController.setVideoUrl(videoLocalPath);
            mVideoPlayController.play();
        } else {
            // The listener is added before startTask, so a quick finish still reaches onFinish.
            DownloadManager.getInstance().addTaskListener(taskListener);
            // Any failure to start the download is swallowed, which leaves the spinner showing.
            try {
                DownloadManager.getInstance().startTask(taskId, "urltask", videoUrl,
                        file.getAbsolutePath());
            } catch (Throwable e) {
            }
        }

        //加载中
        setUIStatus(IDLE);
        videoTimeTv.setText("跳过" + videoLength + "S");


    }


    /**
     * IDLE shows the cover and spinner with neither back nor replay, PLAYING swaps the cover for
     * the video, and COMPLETE returns to the cover with replay and back shown; the skip label
     * stays visible in every state.
     */
    private void setUIStatus(int status) {
        curreatStatus = status;
        switch (status) {
            case PLAYING:
                videoImg.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                videoTimeTv.setVisibility(View.VISIBLE);
                repeat.setVisibility(View.GONE);
                // INVISIBLE rather than GONE keeps the button's space, so toggling it by tap does
                // not shift the layout.
                guideBack.setVisibility(View.INVISIBLE);
                rotateLoadingShow(false);
                break;
            case COMPLETE:
                videoImg.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.GONE);
                videoTimeTv.setVisibility(View.VISIBLE);
                repeat.setVisibility(View.VISIBLE);
                guideBack.setVisibility(View.VISIBLE);
                rotateLoadingShow(false);
                break;
            case IDLE:
                videoImg.setVisibility(View.VISIBLE);
                mVideoView.setVisibility(View.GONE);
                videoTimeTv.setVisibility(View.VISIBLE);
                repeat.setVisibility(View.GONE);
                guideBack.setVisibility(View.GONE);
                rotateLoadingShow(true);
                break;
        }
    }

    private void rotateLoadingShow(boolean isShow) {
        loading.setVisibility(isShow ? View.VISIBLE : View.GONE);
        if (isShow) {
            loading.startAnimation(animation);
        } else {
            // Clearing the animation stops the rotation; hiding the view alone would not end it.
            loading.clearAnimation();
        }
    }

    @Override
    public void onDestroyImpl() {
        // Detaching the listener stops the shared manager from calling back into this destroyed
        // fragment.
        DownloadManager.getInstance().removeTaskListener(taskListener);
        if (refreshHandler != null) {
            refreshHandler.removeMessages(0);
            refreshHandler.removeMessages(1);
            // This already removes every pending message; nulling the field afterwards keeps later
            // code from posting through it.
            refreshHandler.removeCallbacksAndMessages(null);
            refreshHandler = null;
        }
        super.onDestroyImpl();
    }


    /**
     * 返回、跳过、重播
     */
    @Instrumented
    @Override
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // Back stops playback and closes the guide, the skip label opens ShootFragment without
        // arguments in its place, and repeat replays the video.
        if (id == R.id.id_guide_back) {
            mVideoView.stopPlayback();
            finish();
        } else if (id == R.id.id_video_time) {
            showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), ShootFragment.class.getName(), null));
            finish();
        } else if (id == R.id.id_repeat) {
            // Replays the URL already set on the player; tmpTime was zeroed by the COMPLETE tick,
            // so the countdown starts again from the full length.
            mVideoPlayController.play();
            videoTimeTv.setText("跳过" + videoLength + "S");
        }
    }

    /**
     * 显示或到隐藏当前的播放状态
     */
    private void showOrHideStatus() {
        // Only while playing does a tap toggle the back button; in the other states setUIStatus
        // fixes its visibility.
        if (curreatStatus == PLAYING) {
            guideBack.setVisibility(guideBack.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * 自动为所有打了注解的view赋值
     */
    private void autoAttachAllView() {
        try {
            // Relies on getView(), so it must run after the layout is inflated.
            Field[] fields = getClass().getFields();
            if (fields == null) return;
            for (Field f : fields) {
                if (f.isAnnotationPresent(AttachViewStrId.class)) {
                    String name = f.getAnnotation(AttachViewStrId.class).value();
                    if (!TextUtils.isEmpty(name)) {
                        f.setAccessible(true);
                        // The annotation's string is resolved to a view id through ResourceUtil
                        // and looked up in the fragment's root view.
                        f.set(this, getView().findViewById(ResourceUtil.getIdentifier(getContext(), name)));
                    }
                }
            }
        } catch (Exception e) {
            // The first exception ends the loop, so fields after the failing one stay unassigned.
            ThrowableExtension.printStackTrace(e);
        }
    }
}
