/*
 * Runs a camera screen that captures pages and sends them to English dictation checking. A tap on
 * the shutter calls capturePicture. The picture comes back in onPictureTaken, and an AsyncTask
 * writes it to a file off the main thread. In single mode the saved file opens
 * EnOcrHomeworkCheckFragment right away. In multi mode each file is added to the shared
 * SelectionManager, and the confirm button later sends the whole list to MultiPhotoCheckFragment.
 * Album picks follow the same split through AlbumFragment. The processing flag allows only one
 * capture at a time. finish clears the photo directory on the IO dispatcher, and destroying the
 * view cancels a pending save and empties the selection.
 */
package com.cyvorio.ocr.modules.dictation.english;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.service.action.Dispatcher;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.library.camera.CameraListener;
import com.cyvorio.library.camera.CameraOptions;
import com.cyvorio.library.camera.CameraUtils;
import com.cyvorio.library.camera.CameraView;
import com.cyvorio.library.camera.Flash;
import com.cyvorio.library.camera.Gesture;
import com.cyvorio.library.camera.GestureAction;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.lesson.SectionListResponse;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.MultiPhotoCheckFragment;
import com.cyvorio.rc.ocr.PhotoEditFragment;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.newalbum.AlbumFragment;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionConfig;
import com.cyvorio.rc.ocr.scanthing.newalbum.SelectionManager;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.MediaItem;
import com.cyvorio.rc.ocr.scanthing.util.PhotoUtil;
import com.cyvorio.rc.ocr.scrollpicker.ScrollPickerView;
import com.cyvorio.rc.ocr.scrollpicker.StringScrollPicker;

import java.io.File;
import java.util.ArrayList;

public class EnShootFragment extends BaseUIFragment<FragmentHelper> implements View.OnClickListener,
        ScrollPickerView.OnSelectedListener {
    /**
     * These are the two values of shootMode, and switchMode maps picker index 0 and 1 onto them.
     */
    private static final int MODE_SINGLE = 0;
    private static final int MODE_MULTI = 1;
    private CameraView cameraView;
    private Dispatcher ioHandler;

    /**
     * Holds the last angle reported by onOrientationChanged, starting at 0. The next rotation
     * animation starts from it, and a newly shown confirm button turns to it.
     */
    private int orientation;

    /**
     * Read from prefs in onViewCreatedImpl with a default of 10. It caps camera captures in
     * onClick and the album's maxCount in multi mode.
     */
    private int maxImageCount;
    private SelectionManager selectionManager;
    /**
     * Set from the result of capturePicture and cleared when the save task ends, when the task is
     * cancelled, or when a null picture arrives. While it is set, shutter taps are ignored.
     */
    private boolean processing;
    private ImageView flashButton;
    /**
     * Tracks the torch toggle from the flash button. onDarkChanged also reads it to keep the
     * dark-scene hint hidden while the torch is on.
     */
    private boolean flashOn;

    private View takeButton;
    private TextView selectedNumText;
    private ImageView previewImage;
    private View selectedContent;
    private ImageView albumButton;
    private View confirmButton;
    private StringScrollPicker modelPicker;
    private View backButton;

    /**
     * An int field starts at 0, so the screen begins in MODE_SINGLE.
     */
    private int shootMode;

    private View tipView;
    private View flashTip;
    private LottieAnimationView focusAnimation;
    /**
     * Set in the runnable posted by the focus callback and cleared in onAnimationEnd. It keeps a
     * new focus move from restarting an animation that is still playing.
     */
    private boolean focusAnimating = false;

    /**
     * Filled from the "en_question_infos" argument and stays null without arguments. It is
     * forwarded unchanged to EnOcrHomeworkCheckFragment for single images.
     */
    private ArrayList<SectionListResponse.SectionQuestion> questionInfos;


    /**
     * Kept so onDestroyViewImpl can cancel a save that is still running.
     */
    private AsyncTask<byte[], Void, File> processTask;

    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);

        final String action = intent.getStringExtra("friend_action");
        // Only this action closes the screen; any other broadcast is handled by the base class
        // alone.
        if ("action_english_dictation_complete".equals(action)) {
            finish();
        }
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
        if(getArguments() != null) {
            questionInfos = (ArrayList<SectionListResponse.SectionQuestion>) getArguments()
                    .getSerializable("en_question_infos");
        }
    }


    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_en_scanthing_shoot, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);

        cameraView = (CameraView) view.findViewById(R.id.camera_new);
        // SelectionManager is a shared singleton, so multi-mode picks outlive this fragment. That
        // is why switchMode and onDestroyViewImpl clear it.
        selectionManager = SelectionManager.getInstance();
        ioHandler = (Dispatcher) getSystemService("srv_io_handler");

        takeButton = view.findViewById(R.id.iv_take);
        takeButton.setOnClickListener(this);

        selectedNumText = (TextView) view.findViewById(R.id.tv_selected_num);
        previewImage = (ImageView) view.findViewById(R.id.iv_preview);
        previewImage.setOnClickListener(this);
        selectedContent = view.findViewById(R.id.id_selected_content);

        focusAnimation = (LottieAnimationView) view.findViewById(R.id.id_focus_ani);
        // Only onAnimationEnd acts. It hides the view and clears focusAnimating, so the next focus
        // start can play again.
        focusAnimation.addAnimatorListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                focusAnimation.setVisibility(View.GONE);
                focusAnimating = false;
            }
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // The labels come from modeNames in index order. Position 0 is selected and the picker is
        // hidden, so the screen starts in single mode.
        modelPicker = (StringScrollPicker) view.findViewById(R.id.model_picker);
        ArrayList<CharSequence> modes = new ArrayList<>();
        for (String name : modeNames) {
            modes.add(name);
        }
        modelPicker.setData(modes);
        modelPicker.setOnSelectedListener(this);
        modelPicker.setSelectedPosition(0);
        modelPicker.setVisibility(View.GONE);

        albumButton = (ImageView) view.findViewById(R.id.tv_album);
        albumButton.setOnClickListener(this);

        confirmButton = view.findViewById(R.id.tv_confirm);
        confirmButton.setOnClickListener(this);

        flashButton = (ImageView) view.findViewById(R.id.iv_light);
        flashButton.setOnClickListener(this);

        backButton = view.findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        tipView = view.findViewById(R.id.id_tip);
        flashTip = view.findViewById(R.id.id_flash_tip);
        flashTip.setOnClickListener(this);

        maxImageCount = AppPrefs.getInt("orc_max_img", 10);
        // setupCamera comes after every view is bound, because its listeners touch takeButton,
        // flashTip, tipView and the other controls.
        setupCamera();
        GrowingIO.getInstance().track("g00027");
    }

    /**
     * Acts only on focus-start events. The view work is handed to ThreadUtil.post rather than done
     * inside the camera callback, and hiding is left to the animation listener.
     */
    private Camera.AutoFocusMoveCallback autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) { //对焦开始/结束时
            if(start && !focusAnimating) {
                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        focusAnimating = true;
                        focusAnimation.setVisibility(View.VISIBLE);
                        focusAnimation.playAnimation();
                    }
                });
            }
        }
    };

    /**
     * The dialog cannot be cancelled and has no cancel button. Its one button (which == 0)
     * finishes the screen, so the user cannot stay without camera access.
     */
    private void checkCameraPermission() {
        boolean isPermissionGrantedForCamera = CameraUtils.hasCameraPermission(getActivity());
        if(!isPermissionGrantedForCamera) {
            NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "",
                    "相机权限被禁用了，请到手机设置-应用管理-拍作业-权限管理-相机中，将相机的权限设置为允许",
                    "确定", "",
                    new CommonDialogHelper.ButtonListener() {
                        @Override
                        public void onButtonClick(FrameDialog dialog, int which) {
                            if(which == 0) {
                                finish();
                            }
                            dialog.dismiss();
                        }
                    });
            dialog.setCancelable(false);
            dialog.hideCancel();
            dialog.show(EnShootFragment.this);
        }
    }

    private void setupCamera() {
        // A horizontal swipe on the preview adjusts exposure correction.
        cameraView.mapGesture(Gesture.SCROLL_HORIZONTAL, GestureAction.EXPOSURE_CORRECTION);
        cameraView.addCameraListener(new CameraListener() {

            @Override
            public void onCameraOpened(CameraOptions options) {
                super.onCameraOpened(options);
                // Failure is only printed, so if the callback cannot be set the camera still works
                // and only the focus animation is lost.
                try {
                    cameraView.setAutoFocusMoveCallback(autoFocusMoveCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onOrientationChanged(int degree) {
                super.onOrientationChanged(degree);
                // Repeated reports of the same angle are ignored. For 0, 90 and 270 the controls
                // are animated. Any other angle, such as 180, updates orientation and the camera
                // without animating, and the next animation then starts from 180. For example, 0
                // to 90 plays rotate_0ton90 and 90 to 0 plays rotate_n90to0.
                if (degree != orientation) {
                    int oldOrientation = orientation;
                    orientation = degree;
                    cameraView.setOritation(degree);
                    if (orientation == 0 || orientation == 90 || orientation == 270) {
                        takeButton.startAnimation(createRotateAnimation(oldOrientation, orientation));
                        backButton.startAnimation(createRotateAnimation(oldOrientation, orientation));
                        flashButton.startAnimation(createRotateAnimation(oldOrientation, orientation));
                        tipView.startAnimation(createRotateAnimation(oldOrientation, orientation));
                        selectedContent.startAnimation(createRotateAnimation(oldOrientation, orientation));
                        albumButton.startAnimation(createRotateAnimation(oldOrientation, orientation));
                        // A hidden confirm button is skipped. When it first appears, onFileSaved
                        // rotates it from 0 to the current angle instead.
                        if (confirmButton.getVisibility() == View.VISIBLE) {
                            confirmButton.startAnimation(createRotateAnimation(oldOrientation, orientation));
                        }
                    }
                }
            }

            @Override
            public void onZoomChanged(float zoom) {
                super.onZoomChanged(zoom);
            }

            @Override
            public void onPictureTaken(byte[] data) {
                processCapturedImage(data);
            }

            // shows the flash hint in a dark scene while the torch is off
            @Override
            public void onDarkChanged(final boolean busy) {
                // The hide path goes through flashTip.post, so it runs from the view's message
                // queue. The show path sets visibility directly and does nothing if the hint is
                // already visible.
                if (busy && !flashOn) {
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

        // Without permission the camera is not started and the blocking dialog is shown instead.
        if (CameraUtils.hasCameraPermission(getActivity())) {
            cameraView.start();
        } else {
            checkCameraPermission();
        }

    }

    @Override
    public void onPauseImpl() {
        super.onPauseImpl();
        // cameraView becomes null after onDestroyImpl, so each lifecycle call checks it first.
        if (cameraView != null) {
            cameraView.stop();
        }
        // Stopping the camera drops a picture not yet delivered, so the shutter is unlocked.
        processing = false;
    }

    @Override
    public void onResumeImpl() {
        super.onResumeImpl();
        if (cameraView != null) {
            cameraView.start();
        }
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        if (cameraView != null) {
            // Nulling the field after destroy makes the later null checks in onClick and
            // saveCaptured skip camera work.
            cameraView.destroy();
            cameraView = null;
        }
    }

    /**
     * The anonymous AsyncTask holds a reference to this fragment, so it is kept in processTask and
     * cancelled in onDestroyViewImpl.
     */
    @SuppressLint("StaticFieldLeak")
    private void processCapturedImage(byte[] data) {
        if (data != null) {
            processTask = new AsyncTask<byte[], Void, File>() {

                @Override
                protected File doInBackground(byte[]... datas) {
                    return saveCaptured(datas[0]);
                }

                @Override
                protected void onPostExecute(File file) {
                    onFileSaved(file);
                }

                // Writes the bytes using the camera's current orientation. It returns null if the
                // camera was destroyed before the background step ran.
                protected File saveCaptured(byte[]... datas) {
                    File file = null;
                    if (cameraView != null) {
                        file = PhotoUtil.saveBytesToFile(datas[0], cameraView.getOritation());
                    }
                    return file;
                }

                protected void onFileSaved(File file) {
                    super.onPostExecute(file);
                    // The shutter unlocks even when the save produced no file, so a failed write
                    // does not block further captures.
                    processing = false;
                    if (file == null) {
                        return;
                    }
                    if (shootMode == MODE_MULTI) {
                        // In multi mode the new file becomes the thumbnail and is added to the
                        // selection, and the album button gives way to the preview and count.
                        PhotoUtil.loadScaledImage(file.getPath(), 7, previewImage);
                        selectedContent.setVisibility(View.VISIBLE);
                        previewImage.setVisibility(View.VISIBLE);
                        albumButton.setVisibility(View.GONE);
                        selectionManager.addItem(new MediaItem(file.getPath()));

                        // Shows the count after the add, so a third capture shows "3".
                        selectedNumText.setText("" + selectionManager.getCount());
                        selectedNumText.setVisibility(View.VISIBLE);

                        // On first appearance the button was never rotated while hidden, so it
                        // turns from 0 to the current angle. At 0 no animation is needed.
                        if (confirmButton.getVisibility() != View.VISIBLE) {
                            confirmButton.setVisibility(View.VISIBLE);
                            if (orientation != 0) {
                                confirmButton.startAnimation(createRotateAnimation(0, orientation));
                            }
                        }

                    } else {
                        // source_come_from is 0 for camera captures here and on the confirm
                        // button, and 1 for album picks.
                        Bundle bundle = new Bundle();
                        bundle.putString("image_path", file.getAbsolutePath());
                        bundle.putInt("source_come_from", 0);
                        bundle.putSerializable("en_question_infos", questionInfos);
                        EnOcrHomeworkCheckFragment fragment = (EnOcrHomeworkCheckFragment)
                                newFragment(getActivity(), EnOcrHomeworkCheckFragment.class);
                        fragment.setArguments(bundle);
                        showFragment(fragment);
                    }
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    processing = false;
                }
            };
            processTask.execute(data);
        } else {
            // No picture came back, so no save task will unlock the shutter.
            processing = false;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int i = v.getId();
        if (i == R.id.iv_take) {
            if (processing) {
                return;
            }
            // The selection count is checked before capturing. With the default limit of 10 and 10
            // images held, a tap shows the error toast and closes the screen instead of capturing.
            if (selectionManager.getCount() < maxImageCount) {
                if (cameraView != null) {
                    GrowingIO.getInstance().track("g00010");
                    // The flag takes capturePicture's return value, so a capture that did not
                    // start leaves the shutter unlocked. A started one delivers its data to
                    // onPictureTaken.
                    processing = cameraView.capturePicture();
                }
            } else {
                ToastUtils.showErrorToast(getContext(), "多张模式最多选择" + maxImageCount + "张", true);
                finish();
            }

        } else if (i == R.id.tv_album) {
            // SelectionConfig is a shared instance set up for the current mode. Multi mode counts
            // picks up to maxImageCount, and single mode allows one.
            SelectionConfig config = SelectionConfig.getInstance();
            config.countable = shootMode == MODE_MULTI;
            config.maxCount = shootMode == MODE_MULTI ? maxImageCount : 1;
            config.defaultColumns = 4;
            AlbumFragment fragment = (AlbumFragment) newFragment(getActivity(), AlbumFragment.class);
            fragment.setListener(new AlbumFragment.AlbumListener() {

                @Override
                public void onApplyMedia() {
                    LogUtils.log("ollie", "onConfirmClick");
                }


                @Override
                public void onConfirm() {
                    LogUtils.log("ollie", "onComplete");
                    SelectionManager selectionManager = SelectionManager.getInstance();
                    // In single mode the first selected path is passed on, and with no selection
                    // the bundle has no image_path. Multi mode hands the whole path list to
                    // MultiPhotoCheckFragment.
                    if (shootMode == MODE_SINGLE) {
                        Bundle args = new Bundle();
                        if (selectionManager != null && selectionManager.getSelectedPaths().size() > 0) {
                            args.putString("image_path", selectionManager.getSelectedPaths().get(0));
                        }
                        args.putInt("source_come_from", 1);
                        args.putSerializable("en_question_infos", questionInfos);
                        EnOcrHomeworkCheckFragment fragment = (EnOcrHomeworkCheckFragment)Fragment.instantiate(
                                getActivity(), EnOcrHomeworkCheckFragment.class.getName(), args);
                        showFragment(fragment);
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("source_come_from", 1);
                        args.putStringArrayList("key_bundle_arg", selectionManager.getSelectedPaths());
                        MultiPhotoCheckFragment fragment = (MultiPhotoCheckFragment)Fragment.instantiate(
                                getActivity(), MultiPhotoCheckFragment.class.getName(), args);
                        showFragment(fragment);
                    }


                }

                @Override
                public void onCancel() {
                    LogUtils.log("ollie", "onBackClick");
                }

                @Override
                public void onPreviewOpened() {

                }

                @Override
                public void onPreviewBack() {
                    LogUtils.log("ollie", "onAlbumPreviewCancelClick");
                }

                @Override
                public void onPreviewConfirm() {
                    LogUtils.log("ollie", "onAlbumPreviewConfirmClick");
                }
            });
            fragment.setAnimationType(SceneAnimation.BOTTOM_TO_TOP);
            showFragment(fragment);

        } else if (i == R.id.iv_back) {
            finish();

        } else if (i == R.id.iv_light) {
            // Turning the torch on or off hides the hint right away. onDarkChanged may show it
            // again only once the torch is off.
            if (cameraView != null) {
                // Switching to the torch also hides the dark-scene hint. onDarkChanged will
                // not show it again while the torch is on.
                flashOn = !flashOn;
                cameraView.setFlash(flashOn ? Flash.TORCH : Flash.OFF);
                flashButton.setSelected(flashOn);
                flashTip.setVisibility(View.GONE);
            }

        } else if (i == R.id.tv_confirm) {
            // Sends every camera-captured path held by SelectionManager to the multi-image check.
            Bundle bundle = new Bundle();
            bundle.putInt("source_come_from", 0);
            bundle.putStringArrayList("key_bundle_arg", selectionManager.getSelectedPaths());
            showFragment((MultiPhotoCheckFragment) Fragment.instantiate(getActivity(),
                    MultiPhotoCheckFragment.class.getName(), bundle));

        } else if (i == R.id.iv_preview) {
            // Opens PhotoEditFragment on the same list of selected paths.
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("key_bundle_arg", selectionManager.getSelectedPaths());
            showFragment((PhotoEditFragment) PhotoEditFragment.instantiate(getActivity(),
                    PhotoEditFragment.class.getName(), bundle));

        }
    }


    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        // Cancelling stops the save from reaching onFileSaved after the views are gone and
        // triggers onCancelled, which clears processing. The shared selection is then emptied for
        // the next use.
        if (processTask != null && !processTask.isCancelled()) {
            processTask.cancel(true);
        }
        selectionManager.clear();
    }


    /**
     * The index order matches switchMode: 0 is single, 1 is multi.
     */
    private String[] modeNames = {"批改单张", "批改多张"};

    @Override
    public void onSelected(ScrollPickerView scrollPickerView, int selected) {
        switchMode(selected);
    }

    protected void switchMode(int modeIndex) {
        switch (modeIndex) {
            case 0:
                // Leaving multi mode drops the collected images and restores the single-mode
                // controls. clearAnimation removes the rotation kept by setFillAfter, so a later
                // appearance of confirmButton starts from 0, which matches the animation
                // onFileSaved plays.
                if (shootMode == MODE_MULTI) {
                    selectionManager.clear();
                    selectedContent.setVisibility(View.INVISIBLE);
                    previewImage.setVisibility(View.INVISIBLE);
                    selectedNumText.setVisibility(View.INVISIBLE);
                    albumButton.setVisibility(View.VISIBLE);
                    confirmButton.clearAnimation();
                    confirmButton.setVisibility(View.GONE);
                }
                shootMode = MODE_SINGLE;
                selectionManager.setMaxCount(1);
                break;

            case 1:
                shootMode = MODE_MULTI;
                selectionManager.setMaxCount(2);
                break;
            default:
                break;
        }
    }

    @Override
    public void finish() {
        // The photo directory is cleared on the IO dispatcher, off the main thread, and
        // super.finish runs without waiting for it.
        ioHandler.post(new Runnable() {
            @Override
            public void run() {
                PhotoUtil.clearPhotoDir();
            }
        });
        super.finish();
    }

    /**
     * Picks an animation resource by target angle. A target of 0 uses rotate_n90to0 when coming
     * from 90 and rotate_90to0 otherwise. A target of 90 uses rotate_0ton90, and any other target,
     * such as 270, uses rotate_0to90. setFillAfter keeps the view at the final angle after the
     * animation ends.
     */
    private Animation createRotateAnimation(int fromRotate, int displayRotate) {
        Animation animation;
        if (displayRotate == 0) {
            if (fromRotate == 90) {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_n90to0);
            } else {
                animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_90to0);
            }
        } else if (displayRotate == 90) {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_0ton90);
        } else {
            animation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_0to90);
        }
        animation.setFillAfter(true);
        return animation;
    }

}
