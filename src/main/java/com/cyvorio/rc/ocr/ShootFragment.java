/*
 * Runs the camera screen that takes photos and passes them on, either one at a time to a
 * single-check result screen or collected for a multi-photo check, plus a second flow (shotType 1)
 * that crops each shot and collects up to five for a RecognitionDialog. The CameraView is built
 * lazily in openCamera when the open-window animation opens or the fragment becomes visible, and
 * is torn down on pause, on hiding and after the window closes. isCapturing locks the shutter from
 * capturePicture until the background save finishes or is dropped. Photos collected in
 * MODEL_CORRECT or the crop flow go into the SelectionManager singleton, whose contents drive the
 * preview, counter and confirm views; it is cleared on several resets, such as a switch to
 * MODEL_CHECK, closing the window, view setup and teardown. The mode changes through the scroll
 * picker or horizontal swipes, and a remote config observer keeps maxImages and cached OCR
 * settings in AppPrefs current.
 */
package com.cyvorio.rc.ocr;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.collection.GrowingIO;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.DialogFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.service.action.Dispatcher;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.library.camera.CameraListener;
import com.cyvorio.library.camera.CameraOptions;
import com.cyvorio.library.camera.CameraUtils;
import com.cyvorio.library.camera.CameraView;
import com.cyvorio.library.camera.Facing;
import com.cyvorio.library.camera.Flash;
import com.cyvorio.library.camera.Gesture;
import com.cyvorio.library.camera.GestureAction;
import com.cyvorio.library.camera.Grid;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.HomeConfig;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.service.config.DataObserver;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.service.permission.PermissionListener;
import com.cyvorio.rc.commons.service.permission.PermissionService;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.TaobaoUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.composition.CompsitionPhotoEditFragment;
import com.cyvorio.rc.ocr.composition.RecognitionDialog;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.dialog.RecommendDialog;
import com.cyvorio.rc.ocr.logout.LogoutResultListener;
import com.cyvorio.rc.ocr.logout.LogoutStartListener;
import com.cyvorio.rc.ocr.record.ShootRecordFragment;
import com.cyvorio.rc.ocr.record.WrongQuestionBookFragment;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scanthing.newalbum.AlbumFragment;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionConfig;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionManager;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;
import com.cyvorio.rc.ocr.scrollpicker.ScrollPickerView;
import com.cyvorio.rc.ocr.scrollpicker.StringScrollPicker;
import com.cyvorio.rc.ocr.widgets.OcrVideoGuideView;
import com.cyvorio.rc.ocr.widgets.OpenWindowAnimation;
import com.cyvorio.rc.ocr.widgets.RatioImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import org.apache.http.NameValuePair;

/**
 * 主页面拍照
 */

public class ShootFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener,
        ScrollPickerView.OnSelectedListener {

    // 拍摄模式：单张/多张
    private static final int MODEL_CHECK = 0;
    /**
     * Index values that match modelOptions: mode holds one of them, and switchMode maps picker
     * positions 0 and 1 to these, so the option order and these numbers must stay aligned.
     */
    private static final int MODEL_CORRECT = 1;
    /**
     * Never assigned in this class, so it must already be set when onCreateImpl dereferences it;
     * onDestroyImpl still checks it for null.
     */
    @SystemService("com.knownbox.ocr_login_service")
    private AccountService loginService;
    private PermissionService permissionService;
    private CameraView cameraView;
    private LinearLayout cameraLayout;
    private Dispatcher ioHandler;
    private View takeButton;
    private TextView selectedNumText;
    private ImageView previewImage;
    private View backButton;
    private StringScrollPicker modelPicker;
    private View tipView;
    /**
     * True only when the current user's role is 1. It is set in onCreateImpl, kept current by
     * loginListener, and gates the wrong-question book and record screens.
     */
    private boolean isMember;

    /**
     * Labels for the mode picker: position 0 is MODEL_CHECK and position 1 is MODEL_CORRECT.
     */
    private String[] modelOptions = new String[]{
            "批改单张",
            "批改多张"
    };

    /**
     * Read from the shot_is_ch_type argument, default 0. Value 1 selects the crop-and-collect flow
     * with its fixed limit of five photos and hides the mode picker; any other value uses the
     * check/correct modes.
     */
    private int shotType;
    private ImageView lightButton;
    /**
     * Tracks whether the torch was requested. It is reset to false each time openCamera builds a
     * view, because the new view starts with Flash.OFF.
     */
    private boolean flashOn;
    private SelectionManager albumManager;
    private ImageView albumButton;
    private TextView confirmButton;
    /**
     * Shutter limit for the check/correct flow, seeded from AppPrefs (default 10) and replaced by
     * remote config; the shotType 1 branch of onClick overwrites it with 5.
     */
    private int maxImages;
    private View shareLayout;
    private View wrongQuestionButton;
    private View feedbackButton;

    // mode: 当前拍摄类型，单页、多页
    private int mode;

    private RatioImageView banner;
    /**
     * While true, setVisibleToUser creates no camera view. setListener and handleBack set it, and
     * both window-open paths clear it.
     */
    private boolean isTransitioning = false;
    /**
     * Last device angle reported by the camera listener, starting at 0. Rotation animations run
     * from the previous value to the new one.
     */
    private int orientation;

    private ShootFragment.ShootListener listener;
    private RouterService moduleManager;
    private View flashTip;
    /**
     * Shutter lock. It is true from a successful capturePicture until the saved file is handled,
     * the save is cancelled, no data arrives, or the camera is released.
     */
    private boolean isCapturing;
    private View selectedContent;

    private TextView cnSelectedNum;
    private ImageView cnPreviewImage;
    private View cnPreviewLayout;
    private View ocrGuideView;

    private OpenWindowAnimation openWindowAnimation;

    /**
     * Set at shutter time in MODEL_CHECK and passed as source_take_time to the single-check
     * result.
     */
    private long takeTime;
    private RecommendDialog recommendDialog;
    private Animation topInAnimation;
    private Animation topExitAnimation;
    private Animation bottomInAnimation;
    private Animation bottomExitAnimation;
    @SystemService("cn.cyvorio.rc.parent_config")
    DataProvider parentConfig;
    private DataObserver configObserver;
    private LogoutResultListener loginChecker;
    private OcrVideoGuideView videoGuideView;
    private OpenWindowAnimation.TouchListener openWindowListener;
    private TextView photoNumTip;
    /**
     * Target file of the last crop request. onActivityResult for code 162 reads it, so it must not
     * be replaced between cropImage and that result.
     */
    private File outputFile;
    private NewCommonDialog permissionDialog;
    private View compositionNextGuide;
    private View shotCompositionGuide;
    /**
     * Kept so onDestroyViewImpl can cancel a save that is still running when the view goes away.
     */
    private AsyncTask<byte[], Void, File> saveTask;
    private LottieAnimationView focusAnimation;
    /**
     * Stops the focus animation from restarting while it plays; the animation's end listener
     * clears it.
     */
    private boolean isFocusing = false;
    /**
     * Only a start event while idle plays the focus animation; stop events are ignored. View work
     * is posted through ThreadUtil.post rather than done inside the camera callback.
     */
    private Camera.AutoFocusMoveCallback autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            if (start && !isFocusing) {
                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        isFocusing = true;
                        focusAnimation.setVisibility(View.VISIBLE);
                        focusAnimation.playAnimation();
                    }
                });
            }
        }
    };

    /**
     * Pending auto-hide tasks are kept as fields so the hide methods can remove the same instances
     * with removeCallbacks.
     */
    private Runnable hideShotGuideTask = new Runnable() {
        @Override
        public void run() {
            hideShotGuide();
        }
    };
    private Runnable hideCompositionGuideTask = new Runnable() {
        @Override
        public void run() {
            hideCompositionGuide();
        }
    };

    /**
     * Registers the account and permission listeners that onDestroyImpl removes, and derives
     * isMember from the current user (false when there is none). shotType is read from the
     * arguments only when getNewArgument is non-null; otherwise it stays 0.
     */
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
        loginService.getListeners().addListener(loginListener);
        UserItem user = loginService.getUser();
        if (user != null) {
            isMember = user.role == 1;
        } else {
            isMember = false;
        }
        permissionService = (PermissionService) getSystemService("service_permission");
        permissionService.getListeners().addListener(permissionCallback);
        if (getNewArgument() != null) {
            shotType = getArguments().getInt("shot_is_ch_type", 0);
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.fragment_scanthing_shoot, null);
        return v;
    }

    /**
     * Answers the camera permission request made in openCamera. Every branch returns early when
     * the activity is gone or finishing. A grant starts an already built view, and both kinds of
     * denial show the settings dialog.
     */
    private PermissionListener permissionCallback = new PermissionListener() {
        @Override
        public void onDenied() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            showPermissionDialog();
        }

        @Override
        public void onGranted() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // Starts only a view that openCamera already built. If there is none yet, a later
            // openCamera call starts it directly once permission is present.
            if (cameraView != null && CameraUtils.hasCameraPermission(getActivity())) {
                cameraView.start();
            }
        }


        @Override
        public void onNeverAskAgain() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            showPermissionDialog();
        }

    };

    /**
     * Binds the views and click handlers, then wires the listeners. The order at the end matters:
     * openWindowListener is built before updateViewsForMode, which calls open() on it for shotType
     * 1, and showOcrGuideVideo runs last.
     */
    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        moduleManager = ((RouterService) getActivity().getSystemService("com.cyvorio.module_manager"));

        cameraLayout = (LinearLayout) view.findViewById(R.id.layout_camera);

        albumManager = SelectionManager.getInstance();
        banner = (RatioImageView) view.findViewById(R.id.id_banner);
        openWindowAnimation = (OpenWindowAnimation) view.findViewById(R.id.open_ocr);
        banner.setOnClickListener(this);
        shareLayout = view.findViewById(R.id.id_share_layout);
        View shareView = view.findViewById(R.id.id_share_iv);
        wrongQuestionButton = view.findViewById(R.id.id_wrong_question_note);
        shareView.setOnClickListener(this);
        wrongQuestionButton.setOnClickListener(this);

        ioHandler = (Dispatcher) getSystemService("srv_io_handler");

        takeButton = view.findViewById(R.id.iv_take);
        takeButton.setOnClickListener(this);
        selectedNumText = (TextView) view.findViewById(R.id.tv_selected_num);
        previewImage = (ImageView) view.findViewById(R.id.iv_preview);
        previewImage.setOnClickListener(this);

        selectedContent = view.findViewById(R.id.id_selected_content);

        cnSelectedNum = (TextView) view.findViewById(R.id.tv_selected_num_cn);
        cnPreviewImage = (ImageView) view.findViewById(R.id.iv_preview_cn);
        cnPreviewLayout = view.findViewById(R.id.preview_layout_cn);
        cnPreviewLayout.setOnClickListener(this);

        focusAnimation = (LottieAnimationView) view.findViewById(R.id.id_focus_ani);
        focusAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing isFocusing here is what lets autoFocusMoveCallback show the animation
                // again on the next focus start.
                focusAnimation.setVisibility(View.GONE);
                isFocusing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The picker lists modelOptions in order, and selecting position 0 matches the initial
        // mode value 0, which is MODEL_CHECK.
        modelPicker = (StringScrollPicker) view.findViewById(R.id.model_picker);
        ArrayList<CharSequence> datas = new ArrayList<>();
        for (String option : modelOptions) {
            datas.add(option);
        }
        modelPicker.setData(datas);
        modelPicker.setOnSelectedListener(this);
        modelPicker.setSelectedPosition(0);
        // 默认单张模式

        albumButton = (ImageView) view.findViewById(R.id.tv_album);
        albumButton.setOnClickListener(this);
        confirmButton = (TextView) view.findViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);

        lightButton = (ImageView) view.findViewById(R.id.iv_light);
        lightButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);


        tipView = view.findViewById(R.id.id_tip);

        flashTip = view.findViewById(R.id.id_flash_tip);
        flashTip.setOnClickListener(this);

        feedbackButton = view.findViewById(R.id.tv_feedback);
        compositionNextGuide = view.findViewById(R.id.guide_composition_next);
        shotCompositionGuide = view.findViewById(R.id.guide_start_shot_composition);
        photoNumTip = (TextView) view.findViewById(R.id.tv_photo_num_tip);
        feedbackButton.setOnClickListener(this);

        ocrGuideView = view.findViewById(R.id.iv_ocr_guide);
        videoGuideView = (OcrVideoGuideView) view.findViewById(R.id.ocr_video_guide_view);
        // Tapping the guide icon shows and plays the inline video guide. onSkip and
        // onPlayCompleted hide it again, and handleBack hides it before any other back action.
        ocrGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoLoader.loadPhoto("pzy014");
                videoGuideView.setVisibility(View.VISIBLE);
                videoGuideView.play();
            }
        });

        // Uses the value cached from the last config update, default 10, so a limit applies before
        // any new config arrives.
        maxImages = AppPrefs.getInt("orc_max_img", 10);

        videoGuideView.setListener(new OcrVideoGuideView.VideoGuideListener() {
            @Override
            public void onSkip() {
                videoGuideView.setVisibility(View.GONE);
            }

            @Override
            public void onPrepared() {

            }

            @Override
            public void onAnimationEnd() {

            }

            @Override
            public void onPlayCompleted() {
                videoGuideView.setVisibility(View.GONE);
            }
        });

        // Remote config observer, removed in onDestroyViewImpl. When an OCR section is present, it
        // writes the values to AppPrefs for later reads and to OcrConfig, and updates maxImages at
        // once. A null config or a null ocrConfig is ignored.
        parentConfig.getSubject().addObserver(configObserver = new DataObserver() {
            @Override
            public void update(Observable observable, Object data) {
                HomeConfig config = (HomeConfig) data;
                if (config != null && config.ocrConfig != null) {
                    AppPrefs.putInt("orc_max_img", config.ocrConfig.maxImageCount);
                    maxImages = config.ocrConfig.maxImageCount;
                    AppPrefs.putInt("orc_over_time", config.ocrConfig.overtime);
                    // The hidden-flag key includes the login id, so each account keeps its own
                    // value.
                    AppPrefs.putBoolean("orc_hidden" + LoginHelper.getLoginId(), config.ocrConfig.hidden);
                    AppPrefs.putInt("pic_dst_height", config.ocrConfig.imageHeight);
                    AppPrefs.putInt("pic_dst_width", config.ocrConfig.imageWidth);
                    AppPrefs.putInt("pic_compress_size", config.ocrConfig.compressSize);
                    OcrConfig.setNetworkType(config.ocrConfig.overtime);
                    OcrConfig.setReadTimeout(config.ocrConfig.imageHeight);
                    OcrConfig.setConnectTimeout(config.ocrConfig.imageWidth);
                    OcrConfig.setRetryCount(config.ocrConfig.storageType);
                    AppPrefs.putString("ocr_explain_url", config.ocrConfig.explainUrl);
                    AppPrefs.putString("guide_video", config.ocrConfig.videoUrl);
                    AppPrefs.putString("guide_cover", config.ocrConfig.coverImg);
                    AppPrefs.putInt("guide_video_length", config.ocrConfig.videoLength);
                    AppPrefs.putString("guide_video", config.ocrConfig.videoUrl);
                    AppPrefs.putString("guide_cover", config.ocrConfig.coverImg);
                    AppPrefs.putInt("guide_video_length", config.ocrConfig.videoLength);
                }
            }
        });
        // Runs when the window opens. It clears isTransitioning first so visibility changes may
        // open the camera again, then plays the exit animations for the feedback and share views,
        // notifies the listener, hides the shot guide and opens the camera.
        openWindowListener = new OpenWindowAnimation.TouchListener() {
            @Override
            public void open() {
                isTransitioning = false;
                openWindowAnimation.open();
                hideCompositionAnimations();
                getUIFragmentHelper().playSound("music/onclick_photo_icon.mp3", false);
                if (listener != null) {
                    listener.onOpened();
                }
                hideShotGuide();
                openCamera();
            }

            @Override
            public void close() {

            }
        };
        openWindowAnimation.setTouchListener(openWindowListener);

        // The enter animations keep their view hidden until they end, and the exit animations keep
        // it visible until they end, so each view's final visibility matches the direction played.
        topInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.translate_top_in);
        topExitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.translate_top_exit);
        bottomInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.translate_bottom_in);
        bottomExitAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.translate_bottom_exit);

        topInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                feedbackButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                feedbackButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        topExitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                feedbackButton.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                feedbackButton.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        bottomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                shareLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bottomExitAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                shareLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                shareLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // A listener marks the fragment as embedded: the open-window overlay and share row are
        // shown, and the content view fills its parent with zero margins. setListener must
        // therefore be called before the view is created for this layout to apply.
        if (listener != null) {
            openWindowAnimation.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            getContentView().setLayoutParams(layoutParams);
        }
        // updateViewsForMode needs openWindowListener from above, because for shotType 1 it opens
        // the window right away.
        updateViewsForMode();
        showOcrGuideVideo();
    }

    /**
     * Shows the settings dialog only while the camera permission is still missing and no earlier
     * dialog is on screen, so repeated denials do not stack dialogs. Button index 0 opens this
     * app's details page in system settings. Either button dismisses the dialog, and back cannot
     * cancel it.
     */
    private void showPermissionDialog() {
        if (!CameraUtils.hasCameraPermission(getActivity())) {
            if (permissionDialog == null || !permissionDialog.isShown()) {
                permissionDialog = CommonDialogHelper.showCommonDialog(getActivity(),
                        "权限提示",
                        "相机权限被禁用了，请设置为允许",
                        "去设置", "取消",
                        new CommonDialogHelper.ButtonListener() {
                            @Override
                            public void onButtonClick(FrameDialog dialog, int index) {
                                dialog.dismiss();
                                if (index == 0) {
                                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    i.setData(Uri.parse("package:" + BaseApp.getAppContext().getPackageName()));
                                    getContext().startActivity(i);
                                }
                            }
                        });
                permissionDialog.setCancelable(false);
                permissionDialog.show(this);
            }
        }
    }

    /**
     * Builds and attaches a new CameraView only when the layout is empty, so repeated calls do
     * nothing until a release removes the view. The view uses the back camera with flash off, a
     * 3x3 grid and no sounds. Pinch zooms and horizontal scroll corrects exposure; other gestures
     * are disabled. It starts at once if the permission is held; otherwise it asks for the
     * permission and leaves the start to onGranted.
     */
    private void openCamera() {
        if (cameraLayout.getChildCount() > 0) {
            return;
        }
        //相机预览
        LinearLayout.LayoutParams previewParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        cameraView = new CameraView(getActivity());
        cameraView.setCropOutput(true);
        cameraView.setCropOutput(false);
        cameraView.setFacing(Facing.BACK);
        cameraView.setFlash(Flash.OFF);
        cameraView.setGrid(Grid.DRAW_3X3);
        cameraView.setPlaySounds(false);
        cameraView.mapGesture(Gesture.TAP, GestureAction.NONE);
        cameraView.mapGesture(Gesture.PINCH, GestureAction.ZOOM);
        cameraView.mapGesture(Gesture.SCROLL_HORIZONTAL, GestureAction.EXPOSURE_CORRECTION);
        cameraView.mapGesture(Gesture.SCROLL_VERTICAL, GestureAction.NONE);
        cameraView.mapGesture(Gesture.LONG_TAP, GestureAction.NONE);
        cameraLayout.addView(cameraView, previewParam);

        // Camera events: pictures go to saveImage, while the other callbacks set up focus
        // handling, rotate the controls, scroll the mode picker on swipes and toggle the flash
        // hint.
        cameraView.addCameraListener(new CameraListener() {

            @Override
            public void onPictureTaken(byte[] jpeg) {
                saveImage(jpeg);
            }

            @Override
            public void onCameraOpened(CameraOptions result) {
                super.onCameraOpened(result);
                try {
                    // A camera that opens while the fragment is hidden gets no focus callback.
                    // NoClassDefFoundError is caught so that a runtime without that callback class
                    // does not crash the open path.
                    if (!ShootFragment.this.isVisibleToUser()) {
                        return;
                    }
                    cameraView.setAutoFocusMoveCallback(autoFocusMoveCallback);
                } catch (NoClassDefFoundError noClassDefFoundE) {
                    ThrowableExtension.printStackTrace(noClassDefFoundE);
                }
            }

            /**
             * 旋转屏幕方向
             * @param oritation 屏幕角度
             */
            @Override
            public void onOrientationChanged(int oritation) {
                super.onOrientationChanged(oritation);
                // Only changes are handled. The view receives every new angle, but only 0, 90 and
                // 270 animate the controls, so 180 updates orientation without animation. Example:
                // 0 to 270 loads rotate_0to90, and 270 back to 0 loads rotate_90to0.
                if (oritation != orientation) {
                    int lastOrientation = orientation;
                    orientation = oritation;
                    cameraView.setOritation(oritation);
                    if (orientation == 0
                            || orientation == 90
                            || orientation == 270) {
                        // One Animation object is shared by all the controls so they turn
                        // together. Optional views rotate only when they are currently showing.
                        Animation rotateAnim = getRotateAnimation(lastOrientation, orientation);
                        backButton.startAnimation(rotateAnim);
                        lightButton.startAnimation(rotateAnim);
                        tipView.startAnimation(rotateAnim);

                        if (selectedContent.isShown()) {
                            selectedContent.startAnimation(rotateAnim);
                        }
                        albumButton.startAnimation(rotateAnim);
                        if (cnPreviewLayout.isShown()) {
                            cnPreviewLayout.startAnimation(rotateAnim);
                        }
                        if (confirmButton.getVisibility() == View.VISIBLE) {
                            confirmButton.startAnimation(rotateAnim);
                        }
                        if (ocrGuideView.isShown()) {
                            ocrGuideView.startAnimation(rotateAnim);
                        }
                    }
                }
            }

            @Override
            public void onHorizontalScroll(float scrollX) {
                super.onHorizontalScroll(scrollX);
                // Swipes beyond 200 in either direction move the picker by one item width; swipes
                // inside that band are ignored. A positive scroll in MODEL_CORRECT and a negative
                // scroll in MODEL_CHECK return without moving.
                if (scrollX > 200) {
                    if (mode == MODEL_CORRECT) {
                        return;
                    }
                    int scrollXDistance = -modelPicker.getItemWidth();
                    modelPicker.autoScrollTo(scrollXDistance, 150,
                            ScrollPickerView.AUTO_SCROLL_INTERPOLATOR, false);
                } else if (scrollX < -200) {
                    if (mode == MODEL_CHECK) {
                        return;
                    }
                    int scrollXDistance = modelPicker.getItemWidth();
                    modelPicker.autoScrollTo(scrollXDistance, 150,
                            ScrollPickerView.AUTO_SCROLL_INTERPOLATOR, false);
                }
            }

            @Override
            public void onDarkChanged(boolean dark) {
                // The hint shows only when the scene is dark and the torch is off, and is hidden
                // in every other case. Hiding is posted through flashTip, which queues it on the
                // UI thread, while showing sets visibility directly.
                if (dark && !flashOn ) {
                    if (flashTip.getVisibility() == View.GONE) {
                        flashTip.setVisibility(View.VISIBLE);
                    }
                } else {

                    flashTip.post(new Runnable() {
                        @Override
                        public void run() {
                            flashTip.setVisibility(View.GONE);
                        }
                    });

                }
            }
        });
        flashOn = false;
        lightButton.setSelected(false);
        // Without permission, the start is deferred to permissionCallback.onGranted, which starts
        // this same view.
        if (!permissionService.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
            permissionService.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA});
        } else {
            cameraView.start();
        }
    }

    /**
     * Removes the preview from the layout before destroying it; the empty layout is what lets
     * openCamera build a new view later. Once cameraView is null, repeated calls do nothing.
     */
    private void releaseCamera() {
        if (cameraLayout != null && cameraView != null) {
            cameraLayout.removeAllViewsInLayout();
            cameraView.destroy();
            cameraView = null;
        }
    }

    /**
     * Same teardown after a delay. The null checks run when the task fires, so a camera that was
     * already released in the meantime is skipped.
     */
    private void releaseCameraDelayed(long delay) {
        ThreadUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraLayout != null && cameraView != null) {
                    cameraLayout.removeAllViewsInLayout();
                    cameraView.destroy();
                    cameraView = null;
                }
            }
        }, delay);
    }

    /**
     * Resumes the inline guide video only if it was left visible, pairing with the pause in
     * onPauseImpl.
     */
    @Override
    public void onResumeImpl() {
        super.onResumeImpl();
        if (videoGuideView != null && videoGuideView.getVisibility() == View.VISIBLE) {
            videoGuideView.resumePlayback();
        }

    }

    /**
     * When the fragment becomes visible, this opens the camera unless a window transition is
     * pending, starts it, and rebuilds the preview, counter and confirm views from the shared
     * selection. When it is hidden, it releases the camera, unlocks the shutter and hides both
     * guides. The permission listener stays attached only while the fragment is visible.
     */
    @Override
    public void setVisibleToUser(boolean visible) {
        super.setVisibleToUser(visible);
        if (isInited() && visible) {
            //显示状态打开相机，保证返回画面时可以秒显示
            if (!isTransitioning && cameraView == null && CameraUtils.hasCameraPermission(getActivity())) {
                openCamera();
            }
            if (cameraView != null && CameraUtils.hasCameraPermission(getActivity())) {
                cameraView.start();
            }
            // In shotType 1, an empty selection resets the count tip and hides the confirm button
            // and preview; otherwise the counter and thumbnail show the count and the last item.
            if (shotType == 1) {
                if (albumManager.isEmpty()) {
                    updateCountTip(0);
                    confirmButton.clearAnimation();
                    confirmButton.setVisibility(View.GONE);
                    cnPreviewLayout.clearAnimation();
                    cnPreviewLayout.setVisibility(View.GONE);
                } else {
                    cnSelectedNum.setText(albumManager.getCount() + "");
                    PhotoUtil.loadScaledImage(albumManager.getLastItem().path, 7, cnPreviewImage);
                }
            } else {
                // In MODEL_CORRECT, the album button and the preview stack swap places depending
                // on whether any photo is selected.
                if (mode == MODEL_CORRECT) {
                    if (albumManager.isEmpty()) {
                        selectedContent.setVisibility(View.INVISIBLE);
                        previewImage.setVisibility(View.INVISIBLE);
                        selectedNumText.setVisibility(View.INVISIBLE);
                        confirmButton.clearAnimation();
                        confirmButton.setVisibility(View.GONE);
                        albumButton.setVisibility(View.VISIBLE);
                    } else {
                        PhotoUtil.loadScaledImage(albumManager.getLastItem().path, 7, previewImage);
                        selectedNumText.setText(albumManager.getCount() + "");
                        albumButton.clearAnimation();
                        albumButton.setVisibility(View.GONE);
                    }
                }
            }
            if (permissionService != null) {
                permissionService.getListeners().addListener(permissionCallback);
            }
        } else {
            if (cameraView != null) {
                releaseCamera();
                isCapturing = false;
            }

            hideShotGuide();
            hideCompositionGuide();
            if (permissionService != null) {
                permissionService.getListeners().removeListener(permissionCallback);
            }
        }
    }

    /**
     * Pauses a visible guide video and hides both guides before the camera is released.
     */
    @Override
    public void onPauseImpl() {
        super.onPauseImpl();
        if (videoGuideView != null && videoGuideView.getVisibility() == View.VISIBLE) {
            videoGuideView.pausePlayback();
        }

        hideShotGuide();
        hideCompositionGuide();
        // The camera is released on every pause and reopened through setVisibleToUser or
        // onGranted. A capture still on its way is dropped with it, so the shutter is unlocked.
        releaseCamera();
        isCapturing = false;
    }

    /**
     * Releases the camera before the base teardown, then removes the permission and account
     * listeners added in onCreateImpl, checking each service for null.
     */
    @Override
    public void onDestroyImpl() {
        releaseCamera();
        super.onDestroyImpl();
        if (permissionService != null) {
            permissionService.getListeners().removeListener(permissionCallback);
        }
        if (loginService != null) {
            loginService.getListeners().removeListener(loginListener);
        }
    }

    /**
     * The task is an anonymous inner class, so it refers to this fragment until it finishes;
     * onDestroyViewImpl cancels it if it is still running.
     */
    @SuppressLint("StaticFieldLeak")
    private void saveImage(final byte[] data) {
        if (data != null) {
            saveTask = new AsyncTask<byte[], Void, File>() {
                @Override
                protected File doInBackground(byte[]... params) {
                    return saveInBackground(params);
                }

                @Override
                protected void onPostExecute(File file) {
                    onSaved(file);
                }

                // Writes the JPEG bytes with the camera's current orientation on the background
                // thread. If the camera was released in the meantime, it returns null, and onSaved
                // then only unlocks the shutter.
                protected File saveInBackground(byte[]... params) {
                    return cameraView != null ? PhotoUtil.saveBytesToFile(params[0],
                            cameraView.getOritation()) : null;
                }

                // Runs after the save with the file. shotType 1 sends it to the crop activity.
                // MODEL_CORRECT adds it to the selection and updates the preview stack.
                // MODEL_CHECK opens the single-check result at once with source 0 and the shutter
                // time.
                protected void onSaved(File result) {
                    super.onPostExecute(result);
                    isCapturing = false;
                    if (result == null) {
                        return;
                    }
                    if (shotType == 1) {
                        Uri uri;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            uri = FileProvider.getUriForFile(BaseApp.getAppContext(), "com.cyvorio.ocr.fileprovider", result);
                        } else {
                            uri = Uri.fromFile(result);
                        }
                        cropImage(uri);
                    } else {
                        if (mode == MODEL_CORRECT) {
                            PhotoUtil.loadScaledImage(result.getPath(), 7, previewImage);
                            selectedContent.setVisibility(View.VISIBLE);
                            previewImage.setVisibility(View.VISIBLE);
                            albumButton.setVisibility(View.GONE);
                            albumManager.addItem(new MediaItem(result.getPath()));
                            selectedNumText.setText(albumManager.getCount() + "");
                            selectedNumText.setVisibility(View.VISIBLE);
                            // The confirm button appears with the first photo. If the device is
                            // already turned, it gets the rotation from 0 to the current angle so
                            // it matches the other controls.
                            if (confirmButton.getVisibility() != View.VISIBLE) {
                                confirmButton.setVisibility(View.VISIBLE);
                                if (orientation != 0) {
                                    confirmButton.startAnimation(getRotateAnimation(0, orientation));
                                }
                            }
                        } else {
                            Bundle arg = new Bundle();
                            arg.putString("image_path", result.getAbsolutePath());
                            // In this class, source_come_from is 0 on the camera paths and 1 on
                            // the album paths.
                            arg.putInt("source_come_from", 0);
                            arg.putLong("source_take_time", takeTime);
                            HomeworkSingleCheckResultFragment checkFragment = (HomeworkSingleCheckResultFragment)
                                    BaseUIFragment.newFragment(getActivity(), HomeworkSingleCheckResultFragment.class);
                            checkFragment.setArguments(arg);
                            showFragment(checkFragment);
                        }
                    }
                }

                // A cancel from onDestroyViewImpl ends here instead of in onPostExecute, and this
                // path also unlocks the shutter.
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    isCapturing = false;
                }
            };
            saveTask.execute(data);

        } else {
            // No picture came back, so no save task will unlock the shutter.
            isCapturing = false;
        }
    }

    /**
     * Dispatches every click by view id. Several branches open other screens and pass the
     * selection's paths under key_bundle_arg.
     */
    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.iv_take) {
            // Taps are ignored while a capture is in flight, so one press yields at most one
            // photo.
            if (isCapturing) {
                return;
            }
            // The shotType 1 flow always caps at five and overwrites the configured value.
            // Example: with five items selected, 5 < 5 fails, so the toast shows and no capture
            // starts.
            if (shotType == 1) {
                maxImages = 5;
            }
            if (albumManager.getCount() < maxImages) {
                if (cameraView != null) {
                    // The lock is taken only if capturePicture reports that a capture began; a
                    // false return leaves the shutter usable.
                    isCapturing = cameraView.capturePicture();
                }
                if (shotType == 1) {
                    GrowingIO.getInstance().track("g00030");
                } else {
                    if (mode == MODEL_CHECK) {
                        takeTime = System.currentTimeMillis();
                        PhotoLoader.loadPhoto("OCRX0022");
                    } else {
                        PhotoLoader.loadPhoto("OCRX0007");
                    }
                }
            } else {
                ToastUtils.showToast(getContext(), "一次最多只能选择" + maxImages + "张照片哦", true);
            }
        } else if (i == R.id.tv_album) {
            // In shotType 1, the system picker is used, and the same five-photo cap is checked
            // before it launches; other modes use the in-app album.
            if (shotType == 1) {
                GrowingIO.getInstance().track("g00031");
                if (albumManager.getCount() >= 5) {
                    ToastUtils.showToast(getContext(), "一次最多只能选择5张照片哦", true);
                    return;
                }
                pickFromGallery();
            } else {
                openAlbum();
            }
        } else if (i == R.id.iv_back) {
            // A standalone fragment finishes; an embedded one (listener set) closes its window
            // through handleBack.
            if (listener == null) {
                finish();
            } else {
                handleBack();
            }
        } else if (i == R.id.iv_light) {
            // Toggles between torch and off, and any manual toggle also hides the dark hint. A
            // failure from setFlash is printed rather than thrown.
            if (cameraView != null) {
                flashOn = !flashOn;
                try {
                    cameraView.setFlash(flashOn ? Flash.TORCH : Flash.OFF);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                lightButton.setSelected(flashOn);
                flashTip.setVisibility(View.GONE);
            }
        } else if (i == R.id.preview_layout_cn) {
            // Opens the editor for the collected shotType 1 photos; an empty selection does
            // nothing.
            if (albumManager == null || albumManager.isEmpty()) {
                return;
            }
            //修改图片
            Bundle args = new Bundle();
            hideCompositionGuide();
            args.putStringArrayList("key_bundle_arg", albumManager.getSelectedPaths());
            showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), CompsitionPhotoEditFragment.class.getName(), args));
        } else if (i == R.id.tv_confirm) {
            // Nothing happens without photos. shotType 1 shows the recognition dialog with all
            // paths. The other flow passes the count to PhotoLoader.logEventWithParams and opens
            // the multi-photo check with source 0.
            if (albumManager == null || albumManager.isEmpty()) {
                return;
            }
            Bundle arg = new Bundle();
            if (shotType == 1) {
                GrowingIO.getInstance().track("g00033");
                hideCompositionGuide();
                arg.putStringArrayList("key_bundle_arg", albumManager.getSelectedPaths());
                RecognitionDialog dialog = (RecognitionDialog) FrameDialog.showScale(getActivity(),
                        RecognitionDialog.class, 0);
                dialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_SCALE);
                dialog.setCancelable(true);
                dialog.setArguments(arg);
                dialog.show(this);
            } else {
                HashMap<String, String> counts = new HashMap<>();
                counts.put("quantity", "" + albumManager.getCount());
                PhotoLoader.logEventWithParams("OCRX0009", counts);
                arg.putInt("source_come_from", 0);
                arg.putStringArrayList("key_bundle_arg", albumManager.getSelectedPaths());
                showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), MultiPhotoCheckFragment.class.getName(), arg));
            }
        } else if (i == R.id.iv_preview) {
            //修改图片
            Bundle args = new Bundle();
            args.putStringArrayList("key_bundle_arg", albumManager.getSelectedPaths());
            showFragment((PhotoEditFragment) Fragment.instantiate(getActivity(),
                    PhotoEditFragment.class.getName(), args));
        } else if (i == R.id.id_banner) {
            // Only the first banner entry is used. A missing provider, data, list or URL ends the
            // click.
            if (parentConfig == null || parentConfig.getData() == null
                    || parentConfig.getData().ocrBannerList == null || parentConfig.getData().ocrBannerList.size() <= 0) {
                return;
            }
            if (TextUtils.isEmpty(parentConfig.getData().ocrBannerList.get(0).url)) {
                return;
            }

            String url = parentConfig.getData().ocrBannerList.get(0).url;
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // URLs with this scheme prefix go to TaobaoUtils.openTaobao instead of a web page.
            // After the prefix is removed, shop_id drops its first eight characters and id its
            // first three: shop_id=42 passes 42 as the first argument, and id=7 passes 7 as the
            // second. Any other form does nothing.
            if (url.startsWith("taobao://")) {
                url = url.replace("taobao://", "");
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                if (url.startsWith("shop_id")) {
                    TaobaoUtils.openTaobao(url.substring(8, url.length()), "");
                } else if (url.startsWith("id")) {
                    TaobaoUtils.openTaobao("", url.substring(3, url.length()));
                }
                return;
            }
            HashMap<String, String> countArg = new HashMap<>();
            countArg.put("url", url);
            PhotoLoader.logEventWithParams("pzy017", countArg);
            Bundle args = new Bundle();
            // Other URLs are passed through ApiUrls.buildUrlWithParams with an empty extra list
            // before loading in WebFragment.
            args.putString("weburl", ApiUrls.buildUrlWithParams(url, new NameValuePair[0]));
            WebFragment f = (WebFragment) WebFragment.newFragment(getActivity(), WebFragment.class);
            f.setArguments(args);
            showFragment(f);
        } else if (i == R.id.id_share_iv) {
            // A dialog still on screen is dismissed before a new one is shown, so at most one
            // recommend dialog is open.
            if (recommendDialog != null && recommendDialog.isShown()) {
                recommendDialog.dismiss();
            }
            PhotoLoader.loadPhoto("pzy047");
            Bundle bundle = new Bundle();
            bundle.putInt("come_from", 0);
            recommendDialog = (RecommendDialog) FrameDialog.showBottom(getActivity(), RecommendDialog.class,0);
            recommendDialog.setArguments(bundle);
            recommendDialog.setCancelable(true);
            recommendDialog.show(this);
        } else if (i == R.id.id_wrong_question_note) {
            // Members go straight to the book. Others go through loginChecker, whose callback
            // checks isMember again because loginListener may update it during that flow. Without
            // a checker, the click does nothing.
            if (isMember) {
                showFragment(((WrongQuestionBookFragment) Fragment.instantiate(getActivity(), WrongQuestionBookFragment.class.getName(), null)).setLoginChecker(loginChecker));
            } else if (loginChecker != null) {
                loginChecker.onLogoutResult(new LogoutStartListener() {
                    @Override
                    public void onLogoutStart() {
                        if (!isMember) {
                            return;
                        }
                        showFragment(((WrongQuestionBookFragment) Fragment.instantiate(getActivity(), WrongQuestionBookFragment.class.getName(), null)).setLoginChecker(loginChecker));
                    }
                }, "loginLoadingWrongQuestion");
            }

        } else if (i == R.id.tv_feedback) {
            //查看记录
            if (isMember) {
                // Same membership gate as the wrong-question book, reusing the same tag string.
                showFragment(((ShootRecordFragment) Fragment.instantiate(getActivity(), ShootRecordFragment.class.getName(), null)).setLoginChecker(loginChecker));
            } else if (loginChecker != null) {
                loginChecker.onLogoutResult(new LogoutStartListener() {
                    @Override
                    public void onLogoutStart() {
                        if (!isMember) {
                            return;
                        }
                        showFragment(((ShootRecordFragment) Fragment.instantiate(getActivity(), ShootRecordFragment.class.getName(), null)).setLoginChecker(loginChecker));
                    }
                }, "loginLoadingWrongQuestion");
            }
        }
    }

    /**
     * Acts only when the guide is on screen. It hides the guide, stores false under its pref key,
     * and cancels the pending auto-hide task.
     */
    private void hideShotGuide() {
        if (shotCompositionGuide != null && shotCompositionGuide.isShown()) {
            shotCompositionGuide.setVisibility(View.GONE);
            AppPrefs.putBoolean("shot_composition_shoot_guide", false);
            shotCompositionGuide.removeCallbacks(hideShotGuideTask);
        }
    }

    /**
     * Shows the next-step guide and schedules hideCompositionGuide five seconds later. That hide
     * stores the flag that stops onActivityResult from showing the guide again.
     */
    private void showCompositionGuide() {
        compositionNextGuide.setVisibility(View.VISIBLE);
        compositionNextGuide.postDelayed(hideCompositionGuideTask, 5 * 1000);

    }

    private void hideCompositionGuide() {
        if (compositionNextGuide != null && compositionNextGuide.isShown()) {
            compositionNextGuide.setVisibility(View.GONE);
            AppPrefs.putBoolean("composition_next_guide", false);
            compositionNextGuide.removeCallbacks(hideCompositionGuideTask);
        }
    }

    /**
     * Configures the shared SelectionConfig before opening the album: MODEL_CORRECT counts
     * selections up to maxImages, and MODEL_CHECK allows one. On confirm, MODEL_CHECK sends the
     * first selected path (left out when there is none) to the single-check result, and
     * MODEL_CORRECT sends all paths to the multi-photo check, both with source 1.
     */
    private void openAlbum() {
        SelectionConfig config = SelectionConfig.getInstance();
        config.countable = mode == MODEL_CORRECT;
        config.maxCount = mode == MODEL_CORRECT ? maxImages : 1;
        config.defaultColumns = 4;
        AlbumFragment fragment = (AlbumFragment) BaseUIFragment.newFragment(getActivity(), AlbumFragment.class);
        fragment.setListener(new AlbumFragment.AlbumListener() {
            @Override
            public void onConfirm() {
                LogUtils.log("ocr_album", "onComplete");
                SelectionManager selectionManager = SelectionManager.getInstance();
                Bundle bundle;
                if (mode == MODEL_CHECK) {
                    bundle = new Bundle();
                    if (selectionManager != null && selectionManager.getSelectedPaths().size() > 0) {
                        bundle.putString("image_path", selectionManager.getSelectedPaths().get(0));
                    }
                    bundle.putInt("source_come_from", 1);
                    HomeworkSingleCheckResultFragment resultFragment = (HomeworkSingleCheckResultFragment) Fragment.instantiate(getActivity(),
                            HomeworkSingleCheckResultFragment.class.getName(), bundle);
                    showFragment(resultFragment);
                } else {
                    bundle = new Bundle();
                    bundle.putInt("source_come_from", 1);
                    bundle.putStringArrayList("key_bundle_arg", selectionManager.getSelectedPaths());
                    MultiPhotoCheckFragment fragment1 = (MultiPhotoCheckFragment) Fragment.instantiate(getActivity(), MultiPhotoCheckFragment.class.getName(), bundle);
                    showFragment(fragment1);
                }
                if (mode == MODEL_CORRECT) {
                    PhotoLoader.loadPhoto("OCRX0016");
                } else {
                    PhotoLoader.loadPhoto("OCRX0031");
                }
            }

            @Override
            public void onPreviewConfirm() {
                LogUtils.log("ocr_album", "onAlbumPreviewConfirmClick");
            }

            @Override
            public void onPreviewBack() {
                LogUtils.log("ocr_album", "onAlbumPreviewCancelClick");
            }

            @Override
            public void onApplyMedia() {
                LogUtils.log("ocr_album", "onConfirmClick");
            }

            @Override
            public void onPreviewOpened() {

            }

            @Override
            public void onCancel() {
                LogUtils.log("ocr_album", "onBackClick");
                if (mode == MODEL_CORRECT) {
                    PhotoLoader.loadPhoto("OCRX0015");
                } else {
                    PhotoLoader.loadPhoto("OCRX0030");
                }
            }

        });
        fragment.setAnimationType(SceneAnimation.BOTTOM_TO_TOP);
        showFragment(fragment);
        if (mode == MODEL_CORRECT) {
            PhotoLoader.loadPhoto("OCRX0014");
        } else {
            PhotoLoader.loadPhoto("OCRX0029");
        }

    }

    // 从系统相册选择照片
    private void pickFromGallery() {
        // Request code 161 routes the picked image to cropImage in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 161);
    }

    /**
     * Codes 161 and 162 form a chain: a picked image is cropped, and a finished crop is added to
     * the selection. Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 161 && resultCode == Activity.RESULT_OK) {
            cropImage(data.getData());
        } else if (requestCode == 162 && resultCode == Activity.RESULT_OK) {
            // The crop result is read from the outputFile that cropImage set. The preview stack
            // and count tip are refreshed from the new count, and the next-step guide shows until
            // it has been hidden once.
            if (!confirmButton.isShown()) {
                confirmButton.setVisibility(View.VISIBLE);
            }
            cnPreviewLayout.setVisibility(View.VISIBLE);
            PhotoUtil.loadScaledImage(outputFile.getPath(), 7, cnPreviewImage);
            albumManager.addItem(new MediaItem(outputFile.getPath()));

            cnSelectedNum.setText(albumManager.getCount() + "");
            updateCountTip(albumManager.getCount());

            if (AppPrefs.getBoolean("composition_next_guide", true)) {
                showCompositionGuide();
            }
        }
    }

    /**
     * Sends the image to the system crop action, with JPEG output written to a new timestamped
     * file rather than returned in the intent. On N and later, the read-grant flag lets the crop
     * app open a content URI.
     */
    private void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//针对版本问题做的兼容
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("return-data", false);
        outputFile = PhotoUtil.newTimestampImageFile();
        intent.putExtra("output", Uri.fromFile(outputFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 162);
    }

    /**
     * Sets up the views for shotType, and always empties the selection and hides the preview and
     * confirm views. shotType 1 hides the picker and guide icon, shows the count tip at 0 and
     * opens the window at once through openWindowListener; other values show the picker and the
     * guide icon.
     */
    private void updateViewsForMode() {
        if (shotType == 1) {
            ocrGuideView.setVisibility(View.GONE);
            modelPicker.setVisibility(View.GONE);
            photoNumTip.setVisibility(View.VISIBLE);
            updateCountTip(0);
            albumManager.setMaxCount(2);
            if (openWindowListener != null) {
                openWindowListener.open();
            }
        } else {
            ocrGuideView.setVisibility(View.VISIBLE);
            modelPicker.setVisibility(View.VISIBLE);
            photoNumTip.setVisibility(View.GONE);
            // MODEL_CHECK allows 1 photo and MODEL_CORRECT 2, as in switchMode.
            albumManager.setMaxCount(mode + 1);
        }
        albumManager.clear();
        cnPreviewLayout.clearAnimation();
        cnPreviewLayout.setVisibility(View.GONE);
        confirmButton.clearAnimation();
        confirmButton.setVisibility(View.GONE);
        openWindowAnimation.setShootMode(shotType);
    }

    /**
     * Renders the tip through Html.fromHtml, with the limit and the count in a highlight color.
     * Example: count 3 puts 3 into the second colored span.
     */
    private void updateCountTip(int count) {
        photoNumTip.setText(Html.fromHtml("最多选<font color='#48aef5'> 5 </font>张，已选<font color='#48aef5'> " + count + "</font> 张"));
    }

    /**
     * Detaches the config observer and nulls it, cancels a running save, empties the shared
     * selection, and clears the photo directory through ioHandler instead of inline.
     */
    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        if (parentConfig != null && configObserver != null) {
            parentConfig.getSubject().deleteObserver(configObserver);
            configObserver = null;
        }
        if (saveTask != null && !saveTask.isCancelled()) {
            saveTask.cancel(true);
        }
        albumManager.clear();
        if (mode == MODEL_CORRECT) {
            PhotoLoader.loadPhoto("OCRX0008");
        } else {
            PhotoLoader.loadPhoto("OCRX0023");
        }
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                PhotoUtil.clearPhotoDir();
            }
        });
    }

    /**
     * Picker callback that ignores selections in shotType 1. The position is passed straight to
     * switchMode, so it must equal a mode constant.
     */
    @Override
    public void onSelected(ScrollPickerView scrollPickerView, int i) {
        if (shotType == 1) {
            return;
        }
        if (i == 0) {
            GrowingIO.getInstance().track("g00005");
        } else {
            GrowingIO.getInstance().track("g00006");
        }
        switchMode(i);
    }

    /**
     * Leaving MODEL_CORRECT for MODEL_CHECK discards the collected photos and brings back the
     * album button, because check mode holds one photo. Entering MODEL_CORRECT keeps the
     * selection. Positions other than the two constants change nothing.
     */
    protected void switchMode(int position) {
        switch (position) {
            case MODEL_CHECK:
                PhotoLoader.loadPhoto("OCRX0021");
                if (mode == MODEL_CORRECT) {
                    albumManager.clear();
                    selectedContent.setVisibility(View.INVISIBLE);
                    previewImage.setVisibility(View.INVISIBLE);
                    selectedNumText.setVisibility(View.INVISIBLE);
                    albumButton.setVisibility(View.VISIBLE);
                    confirmButton.clearAnimation();
                    confirmButton.setVisibility(View.GONE);
                }
                mode = MODEL_CHECK;
                albumManager.setMaxCount(1);
                break;
            case MODEL_CORRECT:
                PhotoLoader.loadPhoto("OCRX0006");
                mode = MODEL_CORRECT;
                albumManager.setMaxCount(2);
                break;
        }
    }


    @Override
    public void finish() {
        // Queues the photo directory cleanup on ioHandler before calling the base finish.
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                PhotoUtil.clearPhotoDir();
            }
        });
        super.finish();
    }

    /**
     * 随屏幕方向旋转的动画
     */
    private Animation getRotateAnimation(int lastOrientaion, int newOrientation) {
        // The resource is chosen from the target angle. Only a target of 0 looks at the previous
        // angle: 90 gives rotate_n90to0 and any other gives rotate_90to0. A target of 90 and every
        // other target use fixed resources. setFillAfter keeps the controls at the final angle
        // after the animation ends.
        Animation rotateAnim;
        if (newOrientation == 0) {
            if (lastOrientaion == 90) {
                rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_n90to0);
            } else {
                rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_90to0);
            }
        } else if (newOrientation == 90) {
            rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_0ton90);
        } else {
            rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_0to90);
        }
        rotateAnim.setFillAfter(true);
        return rotateAnim;
    }


    /**
     * Setting a listener marks the fragment as embedded and in transition. The camera then stays
     * closed until the window is opened through open() or the guide's onFinish.
     */
    public void setListener(ShootFragment.ShootListener sizeChangeListener) {
        this.listener = sizeChangeListener;
        isTransitioning = true;
    }

    /**
     * Back handling in priority order: a visible video guide is hidden first; otherwise an open
     * window is closed and the screen reset; if the window is already closed, nothing happens. The
     * camera release is delayed 600 ms while close() runs, the listener is told, and the feedback
     * and share views return. shotType 0 goes back to MODEL_CHECK with the picker at 0; other
     * types clear the photos and hide the preview and confirm views.
     */
    public void handleBack() {
        if (videoGuideView.getVisibility() == View.VISIBLE) {
            videoGuideView.setVisibility(View.GONE);
        } else if (!openWindowAnimation.isClosed()) {
            isTransitioning = true;
            releaseCameraDelayed(600);
            openWindowAnimation.close();
            listener.onClosed();
            showCompositionAnimations();
            if (shotType == 0) {
                switchMode(0);
                modelPicker.setSelectedPosition(0);
            } else {
                updateCountTip(0);
                albumManager.clear();
                cnPreviewLayout.clearAnimation();
                cnPreviewLayout.setVisibility(View.GONE);
                confirmButton.clearAnimation();
                confirmButton.setVisibility(View.GONE);
            }
        }
    }

    private void showCompositionAnimations() {

        // Plays the enter animations, whose listeners leave feedbackButton and shareLayout visible
        // at the end; hideCompositionAnimations plays the exit pair, which leave them hidden.
        feedbackButton.startAnimation(topInAnimation);
        shareLayout.startAnimation(bottomInAnimation);

    }

    private void hideCompositionAnimations() {

        feedbackButton.startAnimation(topExitAnimation);
        shareLayout.startAnimation(bottomExitAnimation);

    }

    @Override
    protected Animation getAnimationOut() {
        // No exit animation before initialization. Otherwise the view slides right by its own
        // width over 300 ms at constant speed, with no vertical movement.
        if (!isInited()) {
            return null;
        }
        TranslateAnimation animationLeft = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        animationLeft.setDuration(300);
        animationLeft.setInterpolator(new LinearInterpolator());
        return animationLeft;
    }

    /**
     * Callbacks to the embedding screen: onOpened fires when the window opens through the touch
     * listener or the guide, and onClosed fires from handleBack.
     */
    public interface ShootListener {
        void onOpened();

        void onClosed();
    }

    /**
     * The guide video is shown only on the first run, because the flag is cleared before the guide
     * opens. Finishing the guide opens the window and the camera in the same way as open().
     */
    public void showOcrGuideVideo() {
        if (AppPrefs.getBoolean("ocr_guide_video", true)) {
            AppPrefs.putBoolean("ocr_guide_video", false);
            OcrVideoGuideFragment guideFragment = (OcrVideoGuideFragment) new OcrVideoGuideFragment()
                    .setParent(getActivity(), this);
            guideFragment.setResultCallback(new OcrVideoGuideFragment.GuideFinishListener() {
                @Override
                public void onFinish() {
                    isTransitioning = false;
                    openWindowAnimation.open();
                    openCamera();
                    hideCompositionAnimations();
                    if (listener != null) {
                        listener.onOpened();
                    }
                }
            });
            showFragment(guideFragment);
        }
    }

    /**
     * Keeps isMember in sync with account changes: removal clears it, an update sets it from the
     * role, and a null update leaves it unchanged.
     */
    private AccountListener loginListener = new AccountListener() {
        @Override
        public void onUserRemoved(UserItem item) {
            isMember = false;
        }

        @Override
        public void onUserUpdated(UserItem item) {
            if (item != null) {
                isMember = (item.role == 1);
            }
        }
    };

    /**
     * Used by the wrong-question and record buttons and passed on to the screens they open.
     * Without it, those buttons do nothing for non-members.
     */
    public void setLoginChecker(LogoutResultListener logoutResultListener) {
        this.loginChecker = logoutResultListener;
    }

}
