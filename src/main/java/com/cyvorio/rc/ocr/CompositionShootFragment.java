/*
 * Drives a camera screen that captures or picks photos for checking: single-photo and multi-photo
 * modes when shootType is 0, and a crop-and-collect flow of up to five photos when shootType is 1.
 * Camera bytes go through processPhotoBytes, an AsyncTask that saves them to a file. The result
 * then either opens a single-result fragment, joins the shared SelectionManager selection, or goes
 * to the system crop activity, whose result comes back in onActivityResult. The CameraView is
 * created on demand by initCamera inside cameraLayout and torn down by releaseCamera on pause,
 * hide and finish; the layout's child count marks whether a camera exists. Shared state includes
 * mode, taking, returningFromShoot and the selection singleton, which is cleared on mode changes
 * and when the view is destroyed.
 */
package com.cyvorio.rc.ocr;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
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
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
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
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.TaobaoUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.service.config.DataObserver;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.service.permission.PermissionListener;
import com.cyvorio.rc.commons.service.permission.PermissionService;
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
import com.cyvorio.rc.ocr.scanthing.newalbum.AlbumFragment;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionConfig;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionManager;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scrollpicker.ScrollPickerView;
import com.cyvorio.rc.ocr.scrollpicker.StringScrollPicker;
import com.cyvorio.rc.ocr.widgets.OcrVideoGuideView;
import com.cyvorio.rc.ocr.widgets.OpenWindowAnimation;
import com.cyvorio.rc.ocr.widgets.RatioImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

import org.apache.http.NameValuePair;

/**
 * Views registered with setOnClickListener(this) all route to the single onClick dispatcher below,
 * and the mode picker reports positions through onSelected.
 */
public class CompositionShootFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener, ScrollPickerView.OnSelectedListener {

    @SystemService("com.knownbox.ocr_login_service")
    private AccountService loginService;

    /**
     * Source of HomeConfig: configObserver subscribes to its subject, and the banner click reads
     * ocrBannerList from getData().
     */
    @SystemService("cn.cyvorio.rc.parent_config")
    DataProvider parentConfig;

    /**
     * Null whenever no camera is attached; initCamera creates it inside cameraLayout and
     * releaseCamera destroys and clears it, so most uses outside the camera listener check for
     * null first.
     */
    private CameraView cameraView;
    /**
     * Kept so showPermissionDialog does not open a second dialog while one is still shown.
     */
    private NewCommonDialog permissionDialog;

    /**
     * Views for multi-photo mode (shootType 0, mode 1): the count badge, the thumbnail of the
     * latest photo and their container.
     */
    private TextView selectedNumView;
    private ImageView previewView;
    private View selectedContentView;

    /**
     * Counterparts used when shootType is 1: the count, the container tapped to edit the collected
     * photos, and the thumbnail.
     */
    private TextView selectedNumCn;
    private View previewLayoutCn;
    private ImageView previewImageCn;

    /**
     * Shown once at least one photo is collected, and hidden together with clearAnimation whenever
     * the selection is emptied.
     */
    private TextView confirmView;
    private ImageView albumView;
    /**
     * Its selected state mirrors flashOn; initCamera resets both to off.
     */
    private ImageView lightView;
    private View backView;
    private View tipView;
    /**
     * Shown by onDarkChanged when the scene turns dark while the torch is off; toggling the torch
     * hides it.
     */
    private View flashTipView;
    /**
     * Visible only when shootType is 1; its text comes from updateSelectedTip.
     */
    private TextView photoNumTipView;
    /**
     * Guide overlays; the next-step guide hides itself after 5 seconds through hideNextGuideTask,
     * and each guide stores a pref flag when hidden.
     */
    private View shootGuideView;
    private View nextGuideView;
    private View ocrGuideView;

    /**
     * Plays while autofocus moves; focusShowing is true from the start of a play until the
     * animator's onAnimationEnd listener clears it.
     */
    private LottieAnimationView focusAnimView;
    private boolean focusShowing = false;

    /**
     * Entry positions match the values of mode: 0 for single, 1 for multi.
     */
    private StringScrollPicker modePicker;

    /**
     * Its child count is the marker initCamera checks, so it must hold only the CameraView.
     */
    private LinearLayout cameraLayout;

    /**
     * When non-null the fragment is embedded in a host: opening and closing the camera window
     * notify it, and the back button goes to handleBack instead of finish.
     */
    private ShootCallback shootCallback;

    /**
     * Bottom bar slid in and out by bottomInAnim and bottomExitAnim, which also set its final
     * visibility.
     */
    private View shareLayout;
    private View shareView;
    private View wrongQuestionView;
    private View feedbackView;

    /**
     * A tap opens the URL of the first banner in the parent config.
     */
    private RatioImageView bannerView;
    /**
     * Its touch listener, openWindowListener, opens the camera window and creates the camera.
     */
    private OpenWindowAnimation openWindowAnim;
    /**
     * Kept so an open recommendation dialog can be dismissed before a new one is shown.
     */
    private RecommendDialog recommendDialog;

    /**
     * 视频讲解
     */
    private OcrVideoGuideView ocrVideoGuideView;

    /**
     * 从拍摄界面返回标志
     */
    private boolean returningFromShoot = false;

    /**
     * 1--作文拍照(裁剪后收集，最多5张)
     */
    private int shootType;

    /**
     * 当前是否在拍照
     */
    private boolean taking;
    /**
     * 处理拍照结果的任务
     */
    private AsyncTask<byte[], Void, File> processTask;

    private RouterService moduleManager;

    /**
     * 选图工具
     */
    private SelectionManager albumManager;
    /**
     * 当前拍照方向
     */
    private int orientation;
    /**
     * 当前模式 0--单图 1--多图
     */
    private int mode;
    /**
     * 是否打开闪光灯
     */
    private boolean flashOn;

    /**
     * Target of the current crop request; cropPhoto creates a new timestamped file on each call
     * and onActivityResult reads it when request 162 returns, so only the latest request's file is
     * tracked.
     */
    private File cropFile;
    /**
     * Dispatcher used to queue PhotoUtil.clearPhotoDir from onDestroyViewImpl and finish.
     */
    private Dispatcher ioHandler;

    /**
     * Loaded in onViewCreatedImpl; their listeners fix the visibility of feedbackView and
     * shareLayout at the start and end of each slide.
     */
    private Animation topInAnim;
    private Animation topExitAnim;
    private Animation bottomInAnim;
    private Animation bottomExitAnim;

    /**
     * True only while the current user's role equals 1; loginCallback keeps it up to date.
     */
    private boolean loggedIn;
    /**
     * Set through setLoginChecker; while it is null, the login-gated buttons do nothing for
     * logged-out users.
     */
    private LogoutResultListener loginHelper;

    /**
     * Time of the latest single-mode capture, sent as source_take_time with the result fragment.
     */
    private long takeTime;

    /**
     * Cap on selected photos for the take button: read from the "orc_max_img" pref (default 10),
     * updated by configObserver, and set to 5 on each take tap when shootType is 1.
     */
    private int maxImageCount;

    /**
     * Kept in a field so updateModeView can open the camera window directly in composition mode.
     */
    private OpenWindowAnimation.TouchListener openWindowListener;

    /**
     * Held so onDestroyViewImpl can delete exactly this observer; it is nulled afterwards so the
     * removal runs once.
     */
    private DataObserver configObserver;

    private View takeView;

    /**
     * Shows the focus animation when autofocus starts moving, posting the view work through
     * ThreadUtil.post; the check on focusShowing keeps a play already in progress from restarting.
     */
    private Camera.AutoFocusMoveCallback autoFocusCallback = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start,
                                      Camera camera) {
            if (start && !focusShowing) {
                ThreadUtil.post(new Runnable() {

                    @Override
                    public void run() {
                        // The flag is set inside the posted runnable, so it becomes true only once
                        // this runs.
                        focusShowing = true;
                        focusAnimView.setVisibility(View.VISIBLE);
                        focusAnimView.playAnimation();
                    }
                });
            }
        }
    };
    /**
     * Wraps hideShootGuide so it can be removed from shootGuideView's callbacks in hideShootGuide.
     */
    private Runnable hideShootGuideTask = new Runnable() {
        @Override
        public void run() {
            hideShootGuide();
        }
    };

    /**
     * Posted by showNextGuide with a 5000 ms delay and removed in hideNextGuide, so hiding the
     * guide early cancels the pending run.
     */
    private Runnable hideNextGuideTask = new Runnable() {
        @Override
        public void run() {
            hideNextGuide();
        }
    };

    /**
     * 模式
     */
    private String[] modeNames = {"批改单张", "批改多张"};

    /**
     * Slides the fragment out to the right by its own width over 300 ms at constant speed; returns
     * null before isInited() is true.
     */
    @Override
    protected Animation getAnimationOut() {
        if (!isInited()) {
            return null;
        }

        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());

        return animation;
    }

    /**
     * Lets a host react when the camera window opens or closes.
     */
    public interface ShootCallback {
        void onOpened();

        void onClosed();
    }

    /**
     * Registers the login and permission listeners and reads the shoot type before any view
     * exists; updateModeView and the click handlers later branch on shootType.
     */
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);

        loginService.getListeners().addListener(loginCallback);
        // A missing user counts as logged out; otherwise role 1 means logged in, the same rule
        // loginCallback applies.
        UserItem user = loginService.getUser();
        if (user != null) {
            loggedIn = user.role == 1;
        } else {
            loggedIn = false;
        }

        // Looked up by name here; the permissionCallback added now is removed again when the
        // fragment is hidden or destroyed.
        permissionService = (PermissionService) getSystemService("service_permission");
        permissionService.getListeners().addListener(permissionCallback);
        // shootType stays 0 unless arguments exist, and the "shot_is_ch_type" key also defaults to
        // 0.
        if (getNewArgument() != null) {
            shootType = this.getArguments().getInt("shot_is_ch_type", 0);
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_composition_shoot, null);
    }

    /**
     * Finds the views, wires the listeners, builds the four slide animations, and ends by applying
     * the mode layout and offering the first-run guide video.
     */
    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);

        moduleManager = (RouterService) getActivity().getSystemService("com.cyvorio.module_manager");
        cameraLayout = (LinearLayout) view.findViewById(R.id.layout_camera);
        albumManager = SelectionManager.getInstance();

        bannerView = (RatioImageView) view.findViewById(R.id.id_banner);

        openWindowAnim = (OpenWindowAnimation) view.findViewById(com.cyvorio.rc.ocr.R.id.open_ocr);
        bannerView.setOnClickListener(this);
        shareLayout = view.findViewById(com.cyvorio.rc.ocr.R.id.id_share_layout);
        shareView = view.findViewById(com.cyvorio.rc.ocr.R.id.id_share_iv);
        wrongQuestionView = view.findViewById(com.cyvorio.rc.ocr.R.id.id_wrong_question_note);
        shareView.setOnClickListener(this);
        wrongQuestionView.setOnClickListener(this);

        ioHandler = (Dispatcher) getSystemService("srv_io_handler");
        takeView = view.findViewById(R.id.iv_take);
        takeView.setOnClickListener(this);
        selectedNumView = (TextView) view.findViewById(R.id.tv_selected_num);
        previewView = (ImageView) view.findViewById(R.id.iv_preview);
        previewView.setOnClickListener(this);
        selectedContentView = view.findViewById(R.id.id_selected_content);

        selectedNumCn = (TextView) view.findViewById(R.id.tv_selected_num_cn);
        previewImageCn = (ImageView) view.findViewById(R.id.iv_preview_cn);
        previewLayoutCn = view.findViewById(R.id.preview_layout_cn);
        previewLayoutCn.setOnClickListener(this);

        focusAnimView = (LottieAnimationView) view.findViewById(R.id.id_focus_ani);
        // When the focus animation ends it is hidden and focusShowing is cleared, so
        // autoFocusCallback can play it again.
        focusAnimView.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                focusAnimView.setVisibility(View.GONE);
                focusShowing = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

        // Picker entries come from modeNames in order, so position 0 is single and 1 is multi,
        // matching mode; the picker starts on position 0.
        modePicker = (StringScrollPicker) view.findViewById(R.id.model_picker);
        ArrayList<CharSequence> modes = new ArrayList<>();
        for (String modeName : modeNames) {
            modes.add(modeName);
        }
        modePicker.setData(modes);
        modePicker.setOnSelectedListener(this);
        modePicker.setSelectedPosition(0);

        albumView = (ImageView) view.findViewById(R.id.tv_album);
        albumView.setOnClickListener(this);
        confirmView = (TextView) view.findViewById(R.id.tv_confirm);
        confirmView.setOnClickListener(this);
        lightView = (ImageView) view.findViewById(R.id.iv_light);
        lightView.setOnClickListener(this);
        backView = view.findViewById(R.id.iv_back);
        backView.setOnClickListener(this);
        tipView = view.findViewById(R.id.id_tip);
        flashTipView = view.findViewById(R.id.id_flash_tip);
        flashTipView.setOnClickListener(this);

        feedbackView = view.findViewById(com.cyvorio.rc.ocr.R.id.tv_feedback);

        nextGuideView = view.findViewById(R.id.guide_composition_next);
        shootGuideView = view.findViewById(R.id.guide_start_shot_composition);

        photoNumTipView = (TextView) view.findViewById(R.id.tv_photo_num_tip);

        feedbackView.setOnClickListener(this);
        ocrGuideView = view.findViewById(R.id.iv_ocr_guide);
        ocrVideoGuideView = (OcrVideoGuideView) view.findViewById(R.id.ocr_video_guide_view);

        // Plays the video guide overlay in place; the overlay's listener hides it again when
        // playback completes or is skipped.
        ocrGuideView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                PhotoLoader.loadPhoto("pzy014");
                ocrVideoGuideView.setVisibility(View.VISIBLE);
                ocrVideoGuideView.play();
            }
        });

        // Cached cap from the last config update, or 10 when none has been stored.
        maxImageCount = AppPrefs.getInt("orc_max_img", 10);

        ocrVideoGuideView.setListener(new OcrVideoGuideView.VideoGuideListener() {
            @Override
            public void onAnimationEnd() {

            }

            @Override
            public void onPlayCompleted() {
                ocrVideoGuideView.setVisibility(View.GONE);
            }

            @Override
            public void onSkip() {
                ocrVideoGuideView.setVisibility(View.GONE);
            }

            @Override
            public void onPrepared() {

            }
        });

        // Persists each OCR setting from an incoming HomeConfig in AppPrefs and applies some at
        // once: maxImageCount changes the capture cap immediately, and the OcrConfig setters
        // receive values from the same config. A null config or missing ocrConfig leaves
        // everything unchanged.
        configObserver = new DataObserver() {
            @Override
            public void update(Observable observable, Object o) {
                HomeConfig config = (HomeConfig) o;
                if (config != null && config.ocrConfig != null) {
                    AppPrefs.putInt("orc_max_img", config.ocrConfig.maxImageCount);
                    maxImageCount = config.ocrConfig.maxImageCount;
                    AppPrefs.putInt("orc_over_time", config.ocrConfig.overtime);
                    // The hidden flag is stored under a key suffixed with the login id, so each
                    // account keeps its own value.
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
        };
        parentConfig.getSubject().addObserver(configObserver);

        // Opening the window clears returningFromShoot so setVisibleToUser may create the camera
        // again, slides away the top and bottom bars, plays a sound, notifies the host, hides the
        // start guide and creates the camera. close() does nothing here; closing goes through
        // handleBack.
        openWindowListener = new OpenWindowAnimation.TouchListener() {
            @Override
            public void open() {
                returningFromShoot = false;
                openWindowAnim.open();
                hideShootViews();
                getUIFragmentHelper().playSound("music/onclick_photo_icon.mp3", false);
                if (shootCallback != null) {
                    shootCallback.onOpened();
                }
                hideShootGuide();
                initCamera();
            }

            @Override
            public void close() {
            }
        };

        openWindowAnim.setTouchListener(openWindowListener);

        topInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.translate_top_in);
        topExitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.translate_top_exit);
        bottomInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.translate_bottom_in);
        bottomExitAnim = AnimationUtils.loadAnimation(getContext(), R.anim.translate_bottom_exit);

        // Each pair of listeners fixes the end state: the in animations hide their view at the
        // start and show it at the end, and the exit animations do the reverse. As a result
        // feedbackView and shareLayout finish visible after showShootViews and gone after
        // hideShootViews.
        topInAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                feedbackView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                feedbackView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        topExitAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                feedbackView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                feedbackView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        bottomInAnim.setAnimationListener(new Animation.AnimationListener() {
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

        bottomExitAnim.setAnimationListener(new Animation.AnimationListener() {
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
        // With a host callback, the window trigger and share bar are shown and the content view is
        // stretched to fill the parent with zero margins.
        if (shootCallback != null) {
            openWindowAnim.setVisibility(View.VISIBLE);
            shareLayout.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams parmas = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            parmas.setMargins(0, 0, 0, 0);
            getContentView().setLayoutParams(parmas);
        }
        // Runs last because in composition mode it calls openWindowListener.open(), which needs
        // the listener and all the views found above.
        updateModeView();
        showOcrGuideVideo();
    }

    private PermissionService permissionService;
    /**
     * Reacts to the camera permission request made in initCamera. A grant starts the camera if one
     * was created and permission is confirmed; denial or never-ask-again shows the settings
     * dialog. Each branch does nothing when the activity is gone or finishing.
     */
    private PermissionListener permissionCallback = new PermissionListener() {

        @Override
        public void onGranted() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (cameraView != null && CameraUtils.hasCameraPermission(getActivity())) {
                    cameraView.start();
                }
            }
        }

        @Override
        public void onNeverAskAgain() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                showPermissionDialog();
            }
        }

        @Override
        public void onDenied() {
            if (getActivity() != null && !getActivity().isFinishing()) {
                showPermissionDialog();
            }
        }
    };

    /**
     * Returns at once if the permission is already held. Otherwise it shows a non-cancelable
     * dialog, skipping this while a previous one is still shown; button 0 opens this app's details
     * page in system settings.
     */
    private void showPermissionDialog() {
        if (CameraUtils.hasCameraPermission(getActivity())) {
            return;
        }
        if (permissionDialog == null || !permissionDialog.isShown()) {
            permissionDialog = CommonDialogHelper.showCommonDialog(getActivity(), "权限提示", "相机权限被禁用了，请设置为允许",
                    "去设置", "取消", new CommonDialogHelper.ButtonListener() {
                        @Override
                        public void onButtonClick(FrameDialog frameDialog, int which) {
                            frameDialog.dismiss();
                            if (which == 0) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.parse("package:" + BaseApp.getAppContext().getPackageName());
                                intent.setData(uri);
                                getContext().startActivity(intent);
                            }
                        }
                    });
            permissionDialog.setCancelable(false);
            permissionDialog.show(this);
        }
    }

    /**
     * A null update leaves loggedIn unchanged; removing the user always counts as logged out.
     */
    private AccountListener loginCallback = new AccountListener() {
        @Override
        public void onUserUpdated(UserItem userItem) {
            if (userItem != null) {
                loggedIn = userItem.role == 1;
            }
        }

        @Override
        public void onUserRemoved(UserItem userItem) {
            loggedIn = false;
        }
    };


    /**
     * Builds and attaches one CameraView: back camera, flash off, 3x3 grid, no shutter sound;
     * pinch zooms and horizontal scroll corrects exposure, while tap, long tap and vertical scroll
     * do nothing. It then resets the torch state and either starts the camera or requests the
     * camera permission, leaving the start to permissionCallback.onGranted.
     */
    private void initCamera() {
        // A child in cameraLayout means a camera is already attached, so repeated calls from
        // onResumeImpl, setVisibleToUser and the window listener create only one; releaseCamera
        // empties the layout so this path can run again.
        if (cameraLayout.getChildCount() > 0) {
            return;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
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
        cameraLayout.addView(cameraView, layoutParams);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(byte[] bytes) {
                processPhotoBytes(bytes);
            }

            @Override
            public void onCameraOpened(CameraOptions result) {
                super.onCameraOpened(result);
                // The focus-move callback is attached only while the fragment is visible.
                // NoClassDefFoundError is caught so that a platform without
                // Camera.AutoFocusMoveCallback keeps the camera running without the focus
                // animation.
                try {
                    if (isVisibleToUser()) {
                        cameraView.setAutoFocusMoveCallback(autoFocusCallback);
                    } else {
                        return;
                    }
                } catch (NoClassDefFoundError e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOrientationChanged(int orientation) {
                super.onOrientationChanged(orientation);
                // Only a real change acts: the new value is stored and passed to the camera, whose
                // getOritation() later goes with the bytes when saving. Rotation animations run
                // only for 0, 90 and 270, so a 180 report updates the value without rotating the
                // controls. Example: 0 to 90 rotates the back, light, tip and album views, and the
                // optional views only while shown.
                if (orientation != CompositionShootFragment.this.orientation) {
                    int oldOrientation = CompositionShootFragment.this.orientation;
                    CompositionShootFragment.this.orientation = orientation;
                    cameraView.setOritation(orientation);
                    if (CompositionShootFragment.this.orientation == 0 ||
                            CompositionShootFragment.this.orientation == 90
                            || CompositionShootFragment.this.orientation == 270) {
                        Animation animation = createRotateAnimation(oldOrientation, CompositionShootFragment.this.orientation);

                        backView.startAnimation(animation);
                        lightView.startAnimation(animation);
                        tipView.startAnimation(animation);
                        if (selectedContentView.isShown()) {
                            selectedContentView.startAnimation(animation);
                        }
                        albumView.startAnimation(animation);
                        if (previewLayoutCn.isShown()) {
                            previewLayoutCn.startAnimation(animation);
                        }
                        if (confirmView.getVisibility() == View.VISIBLE) {
                            confirmView.startAnimation(animation);
                        }
                        if (ocrGuideView.isShown()) {
                            ocrGuideView.startAnimation(animation);
                        }
                    }
                }
            }

            /**
             * 横向滑动超过阈值时切换模式
             */
            @Override
            public void onHorizontalScroll(float scrollValue) {
                super.onHorizontalScroll(scrollValue);
                // A swipe past 200 in either direction scrolls the picker by one item width over
                // 150 ms. Positive values scroll by minus one item width unless mode is already 1,
                // negative values scroll by one item width unless mode is already 0, and values
                // from -200 to 200 are ignored.
                if (scrollValue > 200) {
                    if (mode != 1) {
                        modePicker.autoScrollTo(-modePicker.getItemWidth(), 150L, ScrollPickerView.AUTO_SCROLL_INTERPOLATOR, false);
                    }
                } else if (scrollValue < -200) {
                    if (mode != 0) {
                        modePicker.autoScrollTo(modePicker.getItemWidth(), 150L, ScrollPickerView.AUTO_SCROLL_INTERPOLATOR, false);

                    }
                }
            }

            @Override
            public void onDarkChanged(boolean start) {
                // The tip is shown only when the scene turns dark while the torch is off. Any
                // other report hides it, posted to the view so the change runs on the UI thread.
                if (start && !CompositionShootFragment.this.flashOn) {
                    if (flashTipView.getVisibility() == View.GONE) {
                        flashTipView.setVisibility(View.VISIBLE);
                    }
                } else {
                    flashTipView.post(new Runnable() {
                        @Override
                        public void run() {
                            flashTipView.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        // A fresh camera starts with the flash off, so the torch flag and button are reset to
        // match.
        flashOn = false;
        lightView.setSelected(false);

        if (!permissionService.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
            permissionService.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA});
        } else {
            cameraView.start();
        }
    }

    /**
     * Removes the camera view from cameraLayout before destroying it, which lets initCamera build
     * a new one later; does nothing when no camera exists.
     */
    private void releaseCamera() {
        if (cameraLayout != null) {
            if (cameraView != null) {
                cameraLayout.removeAllViewsInLayout();
                cameraView.destroy();
                cameraView = null;
            }
        }
    }

    /**
     * Same teardown as releaseCamera, run after delay milliseconds (handleBack passes 600). The
     * null checks happen at that later time, so a camera already released by then is skipped.
     */
    private void releaseCameraDelayed(long delay) {
        ThreadUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraLayout != null) {
                    if (cameraView != null) {
                        cameraLayout.removeAllViewsInLayout();
                        cameraView.destroy();
                        cameraView = null;
                    }
                }
            }
        }, delay);
    }

    /**
     * On becoming visible after init, it recreates the camera unless returning from a closed
     * window, restarts it, and rebuilds the selection views from SelectionManager so they match
     * the shared selection. When hidden it releases the camera, unlocks capture, hides both guides
     * and drops the permission listener.
     */
    @Override
    public void setVisibleToUser(boolean flag) {
        super.setVisibleToUser(flag);
        if (isInited() && flag) {
            if (!returningFromShoot) {
                if (cameraView == null && CameraUtils.hasCameraPermission(getActivity())) {
                    initCamera();
                }
            }
            if (cameraView != null && CameraUtils.hasCameraPermission(getActivity())) {
                cameraView.start();
            }
            // An empty selection resets the tip to 0 and hides confirm and preview; otherwise the
            // count and thumbnail refresh. Example: with three collected photos the count shows 3
            // and the thumbnail loads the third path.
            if (shootType == 1) {
                if (albumManager.isEmpty()) {
                    updateSelectedTip(0);
                    confirmView.clearAnimation();
                    confirmView.setVisibility(View.GONE);
                    previewLayoutCn.clearAnimation();
                    previewLayoutCn.setVisibility(View.GONE);
                } else {
                    selectedNumCn.setText(albumManager.getCount() + "");
                    PhotoUtil.loadScaledImage(albumManager.getLastItem().path,7, previewImageCn);
                }
            } else {
                // In multi mode an empty selection hides the badge and preview and restores the
                // album button; a non-empty one shows the latest thumbnail and count and hides the
                // album button.
                if (mode == 1) {
                    if (albumManager.isEmpty()) {
                        selectedContentView.setVisibility(View.INVISIBLE);
                        previewView.setVisibility(View.INVISIBLE);
                        selectedNumView.setVisibility(View.INVISIBLE);
                        confirmView.clearAnimation();
                        confirmView.setVisibility(View.GONE);
                        albumView.setVisibility(View.VISIBLE);
                    } else {
                        PhotoUtil.loadScaledImage(albumManager.getLastItem().path, 7, previewView);
                        selectedNumView.setText(albumManager.getCount() + "");
                        albumView.clearAnimation();
                        albumView.setVisibility(View.GONE);
                    }
                }
            }
            // Re-added on each show because hiding removes it.
            if (permissionService != null) {
                permissionService.getListeners().addListener(permissionCallback);
            }
        } else {
            if (cameraView != null) {
                releaseCamera();
                taking = false;
            }
            hideShootGuide();
            hideNextGuide();
            if (permissionService != null) {
                permissionService.getListeners().removeListener(permissionCallback);
            }
        }
    }

    /**
     * Pauses a visible guide video, hides the guides and releases the camera; onResumeImpl resumes
     * the video and re-creates the camera when permission is held.
     */
    @Override
    public void onPauseImpl() {
        super.onPauseImpl();
        if (ocrVideoGuideView != null && ocrVideoGuideView.getVisibility() == View.VISIBLE) {
            ocrVideoGuideView.pausePlayback();
        }
        hideShootGuide();
        hideNextGuide();
        releaseCamera();
        taking = false;
    }

    @Override
    public void onResumeImpl() {
        super.onResumeImpl();
        if (ocrVideoGuideView != null && ocrVideoGuideView.getVisibility() == View.VISIBLE) {
            ocrVideoGuideView.resumePlayback();
        }
        if (CameraUtils.hasCameraPermission(getActivity())) {
            initCamera();
        }
    }

    /**
     * Releases the camera before the base teardown, then unregisters the permission and login
     * listeners added in onCreateImpl.
     */
    @Override
    public void onDestroyImpl() {
        releaseCamera();
        super.onDestroyImpl();
        if (permissionService != null) {
            permissionService.getListeners().removeListener(permissionCallback);
        }
        loginService.getListeners().removeListener(loginCallback);
    }

    /**
     * Saves captured bytes to a file on an AsyncTask and routes the result by shootType and mode.
     * taking stays true from capture until this task finishes, is cancelled or receives null
     * bytes, which keeps the take button from firing twice.
     */
    @SuppressLint("StaticFieldLeak")
    private void processPhotoBytes(final byte[] bytes) {
        // A null picture from the camera is ignored, and the take button is unlocked.
        if (bytes == null) {
            taking = false;
            return;
        }
        processTask = new AsyncTask<byte[], Void, File>() {

            @Override
            protected File doInBackground(byte[]... params) {
                return saveToFile(params);
            }

            @Override
            protected void onPostExecute(File file) {
                handleResult(file);
            }

            /**
             * 将拍照字节流保存为文件
             *
             * @param params 拍照字节流
             */
            protected File saveToFile(byte[]... params) {
                // If the camera was released while the task waited, no file is written and null is
                // returned, which handleResult treats as nothing to do; otherwise the camera's
                // current orientation goes along with the bytes.
                return cameraView != null ? PhotoUtil
                        .saveBytesToFile(params[0], cameraView.getOritation())
                        : null;
            }

            /**
             * 保存文件之后回调
             *
             * @param file 保存的文件
             */
            protected void handleResult(File file) {
                // Runs on the UI thread through onPostExecute, and unlocks capture first so a null
                // file still re-enables the take button.
                super.onPostExecute(file);
                taking = false;
                if (file == null) {
                    return;
                }
                if (shootType == 1) {
                    Uri uri;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(BaseApp.getAppContext(), "com.cyvorio.ocr.fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    cropPhoto(uri);
                } else {
                    // In multi mode the photo joins the selection and the preview, count and
                    // confirm views appear. Confirm is rotated to the current orientation when it
                    // first appears; for example, with orientation 90 it gets the 0-to-90
                    // animation.
                    if (mode == 1) {
                        PhotoUtil.loadScaledImage(file.getPath(),7, previewView);
                        selectedContentView.setVisibility(View.VISIBLE);
                        previewView.setVisibility(View.VISIBLE);
                        albumView.setVisibility(View.GONE);
                        albumManager.addItem(new MediaItem(file.getPath()));
                        selectedNumView.setText(albumManager.getCount() + "");
                        selectedNumView.setVisibility(View.VISIBLE);
                        if (confirmView.getVisibility() != View.VISIBLE) {
                            confirmView.setVisibility(View.VISIBLE);
                            if (orientation != 0) {
                                confirmView.startAnimation(createRotateAnimation(0, orientation));
                            }
                        }
                    } else {
                        // A single photo opens the result fragment directly, with source 0 and the
                        // capture time recorded in onClick.
                        Bundle bundle = new Bundle();
                        bundle.putString("image_path", file.getAbsolutePath());
                        bundle.putInt("source_come_from", 0);
                        bundle.putLong("source_take_time", takeTime);
                        HomeworkSingleCheckResultFragment photoCheckFragment = (HomeworkSingleCheckResultFragment)
                                BaseUIFragment.newFragment(getActivity(), HomeworkSingleCheckResultFragment.class);
                        photoCheckFragment.setArguments(bundle);
                        showFragment(photoCheckFragment);
                    }

                }
            }


            // The cancel(true) call in onDestroyViewImpl lands here instead of handleResult, so
            // capture is still unlocked.
            @Override
            protected void onCancelled() {
                super.onCancelled();
                taking = false;
            }
        };
        processTask.execute(new byte[][]{bytes});

    }


    /**
     * Dispatches by view id. Camera actions check cameraView for null, and most actions that need
     * the selection return when it is empty.
     */
    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.iv_take) {
            // A capture in progress swallows the tap. taking takes capturePicture's return value,
            // so a refused capture leaves the button usable.
            if (taking) {
                return;
            } else {
                // Composition mode caps at 5 whatever the config says. Example: with maxImageCount
                // 10 and 10 photos selected the toast shows; with 9 the capture proceeds.
                if (shootType == 1) {
                    maxImageCount = 5;
                }

                if (albumManager.getCount() < maxImageCount) {
                    if (cameraView != null) {
                        taking = cameraView.capturePicture();
                    }
                    if (shootType == 1) {
                        GrowingIO.getInstance().track("g00030");
                    } else {
                        // Only single mode records takeTime, which handleResult then sends with
                        // the result fragment.
                        if (mode == 0) {
                            takeTime = System.currentTimeMillis();
                            PhotoLoader.loadPhoto("OCRX0022");
                        } else {
                            PhotoLoader.loadPhoto("OCRX0007");
                        }
                    }
                } else {
                    ToastUtils.showErrorToast(getContext(), "一次最多只能选择" + maxImageCount + "张照片哦", true);
                }
            }
        } else if (v.getId() == R.id.tv_album) {
            // Composition mode checks the 5-photo cap, then picks from the system gallery and
            // crops; other modes open the in-app album.
            if (shootType == 1) {
                GrowingIO.getInstance().track("g00031");
                if (albumManager.getCount() >= 5) {
                    ToastUtils.showErrorToast(getContext(), "一次最多只能选择5张照片哦", true);
                    return;
                }
                pickPhotoFromGallery();
            } else {
                openAlbum();
            }

        } else if (v.getId() == R.id.iv_back) {
            // Standalone, back finishes the screen; embedded in a host, it closes the camera
            // window through handleBack.
            if (shootCallback == null) {
                finish();
            } else {
                handleBack();
            }
        } else if (v.getId() == R.id.iv_light) {
            // The torch flag and button state flip even if setFlash throws, since the exception is
            // only printed; each toggle also dismisses the dark-scene tip.
            if (cameraView != null) {
                flashOn = !flashOn;
                try {
                    cameraView.setFlash(flashOn ? Flash.TORCH : Flash.OFF);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lightView.setSelected(flashOn);
                flashTipView.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.preview_layout_cn) {
            // Opens the composition photo editor on the collected paths; an empty or missing
            // selection does nothing.
            if (albumManager == null || albumManager.isEmpty()) {
                return;
            }
            Bundle bundle = new Bundle();
            hideNextGuide();
            bundle.putStringArrayList("key_bundle_arg", albumManager.getSelectedPaths());
            showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), CompsitionPhotoEditFragment.class.getName(), bundle));
        } else if (v.getId() == R.id.tv_confirm) {
            // Composition mode shows the recognition dialog with the collected paths; the other
            // modes open the multi-photo check with source 0.
            if (albumManager == null || albumManager.isEmpty()) {
                return;
            }
            Bundle bundle = new Bundle();
            if (shootType == 1) {
                GrowingIO.getInstance().track("g00033");
                hideNextGuide();
                bundle.putStringArrayList("key_bundle_arg", albumManager.getSelectedPaths());
                RecognitionDialog recognitionDialog = (RecognitionDialog) FrameDialog.showDrop(getActivity(), RecognitionDialog.class, 0);
                recognitionDialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_SCALE);
                recognitionDialog.setCancelable(true);
                recognitionDialog.setArguments(bundle);
                recognitionDialog.show(this);
            } else {

                // The photo count is reported as a string parameter with the event.
                HashMap hs = new HashMap();
                hs.put("quantity", "" + albumManager.getCount());
                PhotoLoader.logEventWithParams("OCRX0009", hs);
                bundle.putInt("source_come_from", 0);
                bundle.putStringArrayList("key_bundle_arg", albumManager.getSelectedPaths());
                showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), MultiPhotoCheckFragment.class.getName(), bundle));
            }
        } else if (v.getId() == R.id.iv_preview) {
            // Opens the photo editor with the currently selected paths.
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("key_bundle_arg", albumManager.getSelectedPaths());
            Fragment fragment = Fragment.instantiate(getActivity(), PhotoEditFragment.class.getName(), bundle);
            showFragment((PhotoEditFragment) fragment);
        } else if (v.getId() == R.id.id_banner) {
            // Only the first banner entry is used, and only when its url is non-empty.
            if (parentConfig != null && parentConfig.getData() != null &&
                    parentConfig.getData().ocrBannerList != null &&
                    parentConfig.getData().ocrBannerList.size() > 0 &&
                    !TextUtils.isEmpty(parentConfig.getData().ocrBannerList.get(0).url)) {
                String url = parentConfig.getData().ocrBannerList.get(0).url;
                if (!TextUtils.isEmpty(url)) {
                    // URLs with the custom scheme prefix are stripped of it and routed by what
                    // follows: "shop_id" plus one separator character opens a shop with the rest,
                    // and "id" plus one separator opens an item. Example: "id=42" after stripping
                    // gives substring(3) = "42". Other URLs open in WebFragment after a tracking
                    // event.
                    if (url.startsWith("taobao://")) {
                        url = url.replace("taobao://", "");

                        if (!TextUtils.isEmpty(url)) {
                            if (url.startsWith("shop_id")) {// 打开店铺
                                TaobaoUtils.openTaobao(url.substring(8, url.length()), "");
                            } else if (url.startsWith("id")) {// 打开商品
                                TaobaoUtils.openTaobao("", url.substring(3, url.length()));
                            }
                        }
                    } else {
                        HashMap hs = new HashMap();
                        hs.put("url", url);
                        PhotoLoader.logEventWithParams("pzy017", hs);

                        Bundle bundle = new Bundle();
                        bundle.putString("weburl", ApiUrls.buildUrlWithParams(url, new NameValuePair[0]));
                        WebFragment newFragment = (WebFragment) WebFragment.newFragment(getActivity(), WebFragment.class);
                        newFragment.setArguments(bundle);
                        showFragment(newFragment);
                    }
                }
            }
        } else if (v.getId() == com.cyvorio.rc.ocr.R.id.id_share_iv) {
            // Any open recommendation dialog is dismissed first, so only one is shown; the new one
            // opens from the bottom with come_from 0.
            if (recommendDialog != null && recommendDialog.isShown()) {
                recommendDialog.dismiss();
            }
            PhotoLoader.loadPhoto("pzy047");
            Bundle bundle6 = new Bundle();
            bundle6.putInt("come_from", 0);
            recommendDialog = (RecommendDialog) FrameDialog.showBottom(getActivity(), RecommendDialog.class, 0);
            recommendDialog.setArguments(bundle6);
            recommendDialog.setCancelable(true);
            recommendDialog.show(this);
        } else if (v.getId() == com.cyvorio.rc.ocr.R.id.id_wrong_question_note) {
            // Logged-in users go straight to the wrong-question book. Otherwise the login checker
            // runs, and its callback opens the book only if loggedIn has become true by then;
            // without a checker the tap does nothing.
            if (loggedIn) {
                showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), WrongQuestionBookFragment.class.getName(), null));
            } else {
                if (loginHelper != null) {
                    loginHelper.onLogoutResult(new LogoutStartListener() {
                        @Override
                        public void onLogoutStart() {
                            if (!loggedIn) {
                                return;
                            }
                            showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), WrongQuestionBookFragment.class.getName(), null));
                        }
                    }, "loginLoadingWrongQuestion");
                }
            }
        } else if (v.getId() == com.cyvorio.rc.ocr.R.id.tv_feedback) {
            // Same login gate as the wrong-question button, but it opens the shoot record list; it
            // passes the same tag string.
            if (loggedIn) {
                showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), ShootRecordFragment.class.getName(), null));
            } else {
                if (loginHelper != null) {
                    loginHelper.onLogoutResult(new LogoutStartListener() {
                        @Override
                        public void onLogoutStart() {
                            if (!loggedIn) {
                                return;
                            }
                            showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), ShootRecordFragment.class.getName(), null));
                        }
                    }, "loginLoadingWrongQuestion");
                }
            }
        }
    }

    /**
     * Acts only while the guide is on screen: it hides the guide, stores false under its pref key
     * and cancels any pending auto-hide.
     */
    private void hideShootGuide() {
        if (shootGuideView != null && shootGuideView.isShown()) {
            shootGuideView.setVisibility(View.GONE);
            AppPrefs.putBoolean("shot_composition_shoot_guide", false);
            shootGuideView.removeCallbacks(hideShootGuideTask);
        }
    }

    /**
     * Shows the next-step guide and schedules hideNextGuide for 5 seconds later.
     */
    private void showNextGuide() {
        nextGuideView.setVisibility(View.VISIBLE);
        nextGuideView.postDelayed(hideNextGuideTask, 5000);
    }

    /**
     * Storing false makes onActivityResult skip showNextGuide from then on; this runs both on the
     * 5-second timeout and when the user moves on.
     */
    private void hideNextGuide() {
        if (nextGuideView != null && nextGuideView.isShown()) {
            nextGuideView.setVisibility(View.GONE);
            AppPrefs.putBoolean("composition_next_guide", false);
            nextGuideView.removeCallbacks(hideNextGuideTask);
        }
    }

    /**
     * 打开相册选择
     */
    private void openAlbum() {
        // Configures the shared SelectionConfig singleton before opening. Multi mode allows
        // counted picks up to maxImageCount, single mode allows exactly 1, and both use 4 columns;
        // for example, mode 1 with a cap of 10 lets the user pick 10.
        SelectionConfig selectionConfig = SelectionConfig.getInstance();
        selectionConfig.countable = mode == 1;
        selectionConfig.maxCount = mode == 1 ? maxImageCount : 1;
        selectionConfig.defaultColumns = 4;
        AlbumFragment fragment = (AlbumFragment) newFragment(getActivity(), AlbumFragment.class);
        fragment.setListener(new AlbumFragment.AlbumListener() {
            @Override
            public void onPreviewOpened() {

            }

            @Override
            public void onConfirm() {
                // Reads results from the SelectionManager singleton. Single mode passes the first
                // path, or no path when nothing was picked, and both branches send
                // source_come_from 1 where camera results use 0.
                LogUtils.log("album_dev", "onComplete");
                SelectionManager selectionManager = SelectionManager.getInstance();
                if (mode == 0) {
                    Bundle bundle = new Bundle();
                    if (selectionManager != null && selectionManager.getSelectedPaths().size() > 0) {
                        bundle.putString("image_path", selectionManager.getSelectedPaths().get(0));
                    }
                    bundle.putInt("source_come_from", 1);
                    HomeworkSingleCheckResultFragment photoCheckFragment = (HomeworkSingleCheckResultFragment) Fragment
                            .instantiate(getActivity(), HomeworkSingleCheckResultFragment.class.getName(), bundle);
                    showFragment(photoCheckFragment);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("source_come_from", 1);
                    bundle.putStringArrayList("key_bundle_arg", selectionManager.getSelectedPaths());
                    MultiPhotoCheckFragment multiPhotoCheckFragment = (MultiPhotoCheckFragment) Fragment.instantiate(getActivity(), MultiPhotoCheckFragment.class.getName(), bundle);
                    showFragment(multiPhotoCheckFragment);
                }
                if (mode == 1) {
                    PhotoLoader.loadPhoto("OCRX0016");
                } else {
                    PhotoLoader.loadPhoto("OCRX0031");
                }
            }

            @Override
            public void onPreviewConfirm() {
                LogUtils.log("album_dev", "onAlbumPreviewConfirmClick");
            }

            @Override
            public void onPreviewBack() {
                LogUtils.log("album_dev", "onAlbumPreviewCancelClick");
            }

            @Override
            public void onApplyMedia() {
                LogUtils.log("album_dev", "onConfirmClick");
            }

            @Override
            public void onCancel() {
                LogUtils.log("album_dev", "onBackClick");
                if (mode == 1) {
                    PhotoLoader.loadPhoto("OCRX0015");
                } else {
                    PhotoLoader.loadPhoto("OCRX0030");
                }
            }
        });
        fragment.setAnimationType(SceneAnimation.BOTTOM_TO_TOP);
        showFragment(fragment);
        if (mode == 1) {
            PhotoLoader.loadPhoto("OCRX0014");
        } else {
            PhotoLoader.loadPhoto("OCRX0029");
        }
    }

    /**
     * 打开系统相册选择
     */
    private void pickPhotoFromGallery() {
        // Request code 161 ties the picked image to the crop step in onActivityResult.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 161);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 161 is the gallery pick, whose image is sent on to crop; 162 is the crop, whose output
        // file cropFile joins the selection. Other codes or non-OK results are ignored.
        if (requestCode == 161 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            cropPhoto(uri);
        } else if (requestCode == 162 && resultCode == Activity.RESULT_OK) {
            // Example: the second cropped photo brings the count and tip to 2, plays the scale
            // pop, and shows the next-step guide unless it was hidden before.
            if (!confirmView.isShown()) {
                confirmView.setVisibility(View.VISIBLE);
            }
            previewLayoutCn.setVisibility(View.VISIBLE);
            PhotoUtil.loadScaledImage(cropFile.getPath(),7, previewImageCn);
            albumManager.addItem(new MediaItem(cropFile.getPath()));
            selectedNumCn.setText(albumManager.getCount() + "");
            updateSelectedTip(albumManager.getCount());
            playPhotoNumAnimation();
            if (AppPrefs.getBoolean("composition_next_guide", true)) {
                showNextGuide();
            }
        }
    }

    /**
     * Pops the thumbnail and count from scale 0 up to 1.3 and back to 1.0 over 600 ms, with all
     * four animators started together.
     */
    private void playPhotoNumAnimation() {
        ObjectAnimator scaleXPreview = ObjectAnimator.
                ofFloat(previewImageCn, "scaleX", 0, 1.3f, 1.0f).setDuration(600);
        ObjectAnimator scaleYPreview = ObjectAnimator.
                ofFloat(previewImageCn, "scaleY", 0, 1.3f, 1.0f).setDuration(600);
        ObjectAnimator scaleXNum = ObjectAnimator.
                ofFloat(selectedNumCn, "scaleX", 0, 1.3f, 1.0f).setDuration(600);
        ObjectAnimator scaleYNum = ObjectAnimator.
                ofFloat(selectedNumCn, "scaleY", 0, 1.3f, 1.0f).setDuration(600);
        scaleXPreview.start();
        scaleYPreview.start();
        scaleXNum.start();
        scaleYNum.start();
    }

    /**
     * Launches an activity for the "com.android.camera.action.CROP" action on the image URI,
     * granting read permission on API 24 and above. Each call makes a new timestamped cropFile and
     * asks for the JPEG result to be written there rather than returned, coming back under request
     * code 162.
     */
    private void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        // 不需要数据返回，结果写入 output 指定的文件
        intent.putExtra("return-data", false);
        cropFile = PhotoUtil.newTimestampImageFile();
        intent.putExtra("output", Uri.fromFile(cropFile));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        startActivityForResult(intent, 162);
    }

    /**
     * 更新界面以适应模式
     */
    private void updateModeView() {
        // Composition mode hides the video guide and picker, shows the count tip at 0 and opens
        // the camera window at once; the other modes show the picker and guide. The selection max
        // is 2 in composition and mode + 1 otherwise (1 single, 2 multi); both paths then clear
        // the selection and hide preview and confirm.
        if (shootType == 1) {
            ocrGuideView.setVisibility(View.GONE);
            modePicker.setVisibility(View.GONE);
            photoNumTipView.setVisibility(View.VISIBLE);
            updateSelectedTip(0);
            albumManager.setMaxCount(2);
            if (openWindowListener != null) {
                openWindowListener.open();
            }
        } else {
            ocrGuideView.setVisibility(View.VISIBLE);
            modePicker.setVisibility(View.VISIBLE);
            photoNumTipView.setVisibility(View.GONE);
            albumManager.setMaxCount(mode + 1);
        }
        albumManager.clear();
        previewLayoutCn.clearAnimation();
        previewLayoutCn.setVisibility(View.GONE);
        confirmView.clearAnimation();
        confirmView.setVisibility(View.GONE);
        openWindowAnim.setShootMode(shootType);
    }

    /**
     * Renders an HTML tip with the fixed limit 5 and the given count, both in blue. Example: 3
     * shows as the selected number 3.
     */
    private void updateSelectedTip(int selectedNum) {
        photoNumTipView.setText(Html.fromHtml("最多选<font color='#48aef5'> 5 </font>张，已选<font color='#48aef5'> "
                + selectedNum + "</font> 张"));
    }

    /**
     * Unsubscribes from config, cancels a pending photo task, empties the shared selection,
     * reports an exit event chosen by mode, and queues deletion of the photo directory on
     * ioHandler.
     */
    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        if (configObserver != null) {
            parentConfig.getSubject().deleteObserver(configObserver);
            configObserver = null;
        }
        // cancel(true) routes the task to onCancelled instead of handleResult, so no fragment is
        // opened after the view is gone.
        if (processTask != null && !processTask.isCancelled()) {
            processTask.cancel(true);
        }
        albumManager.clear();
        if (mode == 1) {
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

    @Override
    public void onSelected(ScrollPickerView view, int position) {
        // Composition mode has no picker modes, so selection events are ignored there.
        if (shootType == 1) {
            return;
        }
        if (position == 0) {
            GrowingIO.getInstance().track("g00005");
        } else {
            GrowingIO.getInstance().track("g00006");
        }
        switchMode(position);
    }

    /**
     * Leaving multi mode for single clears the selection and resets the views to the empty state,
     * while entering multi keeps what is there. The selection max becomes 1 for single and 2 for
     * multi; any other position changes nothing.
     */
    protected void switchMode(int position) {
        switch (position) {
            case 0:
                PhotoLoader.loadPhoto("OCRX0021");
                if (mode == 1) {
                    albumManager.clear();
                    selectedContentView.setVisibility(View.INVISIBLE);
                    previewView.setVisibility(View.INVISIBLE);
                    selectedNumView.setVisibility(View.INVISIBLE);
                    albumView.setVisibility(View.VISIBLE);
                    confirmView.clearAnimation();
                    confirmView.setVisibility(View.GONE);
                }
                mode = 0;
                albumManager.setMaxCount(1);
                break;

            case 1:
                PhotoLoader.loadPhoto("OCRX0006");
                mode = 1;
                albumManager.setMaxCount(2);
                break;
            default:
                break;
        }
    }

    /**
     * Releases the camera before the base finish and queues deletion of the photo directory.
     */
    @Override
    public void finish() {
        releaseCamera();
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                PhotoUtil.clearPhotoDir();
            }
        });
        super.finish();
    }

    /**
     * 旋转动画
     */
    private Animation createRotateAnimation(int fromDegrees, int toDegrees) {
        // Picks one of four rotate animations by target angle: a target of 0 depends on whether
        // the start was 90, 90 has its own, and any other target uses the remaining one. fillAfter
        // keeps views at the final angle. Example: 270 to 0 loads rotate_90to0 since the start is
        // not 90.
        Animation animation;
        if (toDegrees == 0) {
            if (fromDegrees == 90) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_n90to0);
            } else {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_90to0);
            }
        } else if (toDegrees == 90) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_0ton90);
        } else {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_0to90);
        }
        animation.setFillAfter(true);
        return animation;
    }

    public void handleBack() {
        // A visible guide video takes the first back press by hiding it.
        if (ocrVideoGuideView.getVisibility() == View.VISIBLE) {
            ocrVideoGuideView.setVisibility(View.GONE);
        } else {
            // Ignored while the window is still animating. Otherwise it marks returningFromShoot
            // so setVisibleToUser won't rebuild the camera, releases the camera 600 ms later,
            // closes the window, notifies the host and restores the bars. shootCallback must be
            // non-null here, which onClick checks before calling.
            if (openWindowAnim.isAnimating()) {
                return;
            }
            returningFromShoot = true;
            releaseCameraDelayed(600);
            openWindowAnim.close();
            shootCallback.onClosed();
            showShootViews();
            // Single/multi mode returns to single with the picker at 0; composition mode empties
            // the selection and resets its views.
            if (shootType == 0) {
                switchMode(0);
                modePicker.setSelectedPosition(0);
            } else {
                updateSelectedTip(0);
                albumManager.clear();
                previewLayoutCn.clearAnimation();
                previewLayoutCn.setVisibility(View.GONE);
                confirmView.clearAnimation();
                confirmView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Slides the feedback button and share bar back in; their listeners leave both visible.
     */
    private void showShootViews() {
        feedbackView.startAnimation(topInAnim);
        shareLayout.startAnimation(bottomInAnim);
    }

    /**
     * Slides the feedback button and share bar out; their listeners leave both gone.
     */
    private void hideShootViews() {
        feedbackView.startAnimation(topExitAnim);
        shareLayout.startAnimation(bottomExitAnim);
    }

    /**
     * Shows the guide fragment only on first run: the pref is cleared before showing, so later
     * calls do nothing even if the guide was never finished. On finish it opens the camera window
     * like openWindowListener.open, minus the sound and the start-guide hiding.
     */
    public void showOcrGuideVideo() {
        boolean bFirst = AppPrefs.getBoolean("ocr_guide_video", true);
        if (bFirst) {
            AppPrefs.putBoolean("ocr_guide_video", false);

            OcrVideoGuideFragment videoGuideFragment = (OcrVideoGuideFragment) new OcrVideoGuideFragment()
                    .setParent(getActivity(), this);
            videoGuideFragment.setResultCallback(new OcrVideoGuideFragment.GuideFinishListener() {
                @Override
                public void onFinish() {
                    returningFromShoot = false;
                    openWindowAnim.open();
                    initCamera();
                    hideShootViews();
                    if (shootCallback != null) {
                        shootCallback.onOpened();
                    }
                }
            });
            showFragment(videoGuideFragment);
        }
    }

    /**
     * Finishes this screen when the incoming intent carries "action_ocr_shoot_finish" as true;
     * null data is ignored.
     */
    @Override
    public void onFriendsDataChange(Intent data) {
        super.onFriendsDataChange(data);
        if (data == null)
            return;
        if (data.getBooleanExtra("action_ocr_shoot_finish", false)) {
            finish();
        }
    }

    /**
     * Supplies the checker the wrong-question and feedback buttons call for logged-out users.
     */
    public void setLoginChecker(LogoutResultListener loginChecker) {
        this.loginHelper = loginChecker;
    }

}
