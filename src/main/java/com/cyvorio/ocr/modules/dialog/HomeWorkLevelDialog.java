/*
 * Shows a full-screen result dialog for graded homework. It reads the level and star counts from
 * the arguments bundle, shows the star text, and plays a sound and a Lottie animation chosen by
 * the level. The dialog closes either on a tap on the root view or through a timer set when the
 * view is created; both paths call finish() and then the optional OnFinishListener.
 * createContentView must run before onViewCreatedImpl, which uses the values it reads, and the
 * back key is swallowed while canExit is false.
 */
package com.cyvorio.ocr.modules.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.ScreenUtils;
import com.cyvorio.rc.commons.services.audio.AudioPlayer;
import com.cyvorio.rc.commons.dialog.base.DialogQueueFragment;

/**
 * 描述：作业批改结果获得星级
 */
public class HomeWorkLevelDialog extends DialogQueueFragment implements View.OnClickListener {

    public interface OnFinishListener{
        public void onFinish();
    }

    public static final String TAG = "HomeWorkLevelDialog";

    @AttachViewStrId("view_root")
    private View rootView;
    @AttachViewStrId("lottie_view")
    private LottieAnimationView lottieView;
    @AttachViewStrId("ll_star_parent")
    private LinearLayout starContainer;
    @AttachViewStrId("tv_star")
    private TextView starCountText;
    @AttachViewStrId("tv_star_all")
    private TextView totalStarText;

    private boolean canExit = false;
    private int bgColor = 0;
    private int level = 1;
    private int starCount = 0;
    private int totalStars = 0;

    private OnFinishListener finishListener;

    private Handler handler;

    private AudioPlayer audioService;

    @Override
    public View createDefaultContentView() {
        return null;
    }

    @Override
    public View createContentView(Bundle bundle) {
        if(bundle != null){
            // Missing keys fall back to -1 for the background, star and total values, and to 1 for
            // the level.
            bgColor = bundle.getInt("rootViewBgColor", -1);
            level = bundle.getInt("params_level", 1);
            starCount = bundle.getInt("params_star", -1);
            totalStars = bundle.getInt("params_star_all", -1);
        }
        return View.inflate(getDialogContext(), R.layout.dialog_home_work_level, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);

        audioService = (AudioPlayer) getSystemService("srv_bg_audio_graded");
        // bgColor holds a color resource id, and both the default -1 and 0 skip the tint. The tint
        // goes on the base class's root view, not on the view_root field that takes clicks.
        if (bgColor > 0) {
            super.rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), bgColor));
        }
        ScreenUtils.setWidthByScreenRatio(lottieView, 1.0f, 1.1333333f);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) starContainer.getLayoutParams();
        // The top margin scales at 190 px per 375 px of screen width, and multiplying first keeps
        // integer precision; a 1080 px width gives 1080*190/375 = 547.
        layoutParams.setMargins(0, ScreenUtils.getScreenWidth()*190/375, 0, 0);

        // A missing star count shows as "-1/".
        starCountText.setText(starCount + "/");
        totalStarText.setText(String.valueOf(totalStars));

        rootView.setOnClickListener(this);

        int levelNum;
        // Maps the level to an asset number in reverse: level 1 gives 5, 2 gives 4, 3 gives 3, and
        // any other value, including 0 or negatives, gives 2. The same number picks both files, so
        // level 2 plays dialog_homework_level_4.mp3 and level_4.json.
        switch (level) {
            case 1:
                levelNum = 5;
                break;
            case 2:
                levelNum = 4;
                break;
            case 3:
                levelNum = 3;
                break;
            default:
                levelNum = 2;
                break;
        }
        audioService.play(getClass().getName(), "music/dialog_homework_level_" + levelNum + ".mp3", false);
        lottieView.setImageAssetsFolder("homework/images/");
        // The composition loads asynchronously, and the animation plays once when it arrives.
        LottieComposition.Factory.fromAssetFileName(getActivity(), "homework/level_" + levelNum + ".json", new OnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(@Nullable LottieComposition composition) {
                lottieView.loop(false);
                lottieView.setComposition(composition);
                lottieView.playAnimation();
            }
        });

        // The handler is created only here, so onClick relies on this method having run before any
        // tap.
        handler = new Handler();
        // Closes the dialog automatically 5000 ms after the view is created.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                if(finishListener != null){
                    finishListener.onFinish();
                }
            }
        }, 5 * 1000);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        if (view.getId() == R.id.view_root) {
            // Clearing pending callbacks stops the timer from calling finish() and the listener a
            // second time.
            handler.removeCallbacksAndMessages(null);
            finish();
            if(finishListener != null){
                finishListener.onFinish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the dialog stays open; any other key, or back
        // when canExit is true, goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && !canExit) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Optional; with no listener set, closing only calls finish().
     */
    public void setFinishListener(OnFinishListener listener){
        finishListener = listener;
    }
}
