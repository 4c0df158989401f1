/*
 * Moves a view 5 pixels sideways over 500 ms, with timing from the shake_custom_cycle interpolator
 * resource loaded through the application context.
 */
package com.cyvorio.ocr.service;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.cyvorio.ocr.App;
import com.cyvorio.ocr.R;

public class ViewShakeUtils {
    public static void shake(View target) {
        Animation translateAnimation = new TranslateAnimation(0, 5.0f, 0, 0);
        translateAnimation.setDuration(500);
        translateAnimation.setInterpolator(App.getAppContext(), R.anim.shake_custom_cycle);
        target.startAnimation(translateAnimation);
    }
}
