package com.solsabex.framework.utils;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

/**
 * Holds listener types that combine several callback interfaces.
 */
public class ListenerHolder {

    /**
     * One object that can be added to an animator both as its AnimatorListener and as its
     * AnimatorUpdateListener.
     */
    public static abstract class Listeners implements Animator.AnimatorListener,
            ValueAnimator.AnimatorUpdateListener {
    }
}
