/*
 * Plays a full-screen reward animation over an 80% black backdrop, picking one of four Lottie
 * asset sets at random. createDefaultContentView inflates the layout and keeps the animation view.
 * onViewCreatedImpl then loads a random set and adds an end listener that dismisses the dialog. It
 * starts playback unless setAnimated(false) was called first. onDestroyImpl lets go of the
 * animation view only when it is not running.
 */
package com.cyvorio.rc.ocr.dialog;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;

import java.util.Random;

public class EncourageAniDialog extends FrameDialog {

    /**
     * Picks which reward folder to show; nextInt(4) returns a value from 0 to 3.
     */
    private Random random = new Random();

    private LottieAnimationView animationView;
    /**
     * Whether the reward animation plays (and closes the dialog when it ends); true by default.
     */
    private boolean animated = true;

    /**
     * Call this before the view is created, because onViewCreatedImpl reads the flag only once.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public View createContentView(Bundle bundle) {
        return null;
    }

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getHostActivity(), R.layout.dialog_encourage_animation, null);

        animationView = (LottieAnimationView) view.findViewById(R.id.id_encourage_ani);

        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Example: if nextInt returns 2, pos becomes 3, so the assets load from
        // "reward/3/data.json" and the images from "reward/3/images".
        int pos = random.nextInt(4) + 1; //1--4
        if (pos <= 4 && pos >= 1) {
            animationView.clearAnimation();
            animationView.setAnimation("reward/" + pos + "/data.json");
            animationView.setImageAssetsFolder("reward/" + pos + "/images");
            // The animation plays once, so the end callback below is reached and closes the
            // dialog.
            animationView.loop(false);
            animationView.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    dismiss();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            // When animated is false, the assets are loaded but nothing plays, so the end listener
            // never fires and the dialog stays open until something else closes it.
            if (animated) {
                animationView.playAnimation();
            }
        }
        getRootView().setBackgroundColor(getAppContext().getResources().getColor(R.color.color_black_80));
    }

    @Override
    public void onDestroyImpl() {
        // The view is dropped only when isAnimating() returns false.
        if (animationView != null && !animationView.isAnimating()) {
            animationView.destroyDrawingCache();
            animationView = null;
        }
        super.onDestroyImpl();
    }

}
