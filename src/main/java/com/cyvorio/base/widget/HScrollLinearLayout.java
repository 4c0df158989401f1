/*
 * Horizontally scrolling container that builds its own LinearLayout as the single scrolled child
 * and supplies ready-made 200 ms animations: a plain 1-to-0 ValueAnimator, a shrink-and-fade-out
 * set, and a grow-and-fade-in set with overshoot. A Runnable held in pendingAction is posted each
 * time the view is attached to a window and unposted on detach.
 */
package com.cyvorio.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ValueAnimator;

public class HScrollLinearLayout extends HorizontalScrollView {

    private LinearLayout contentLayout;
    private Runnable pendingAction;

    public HScrollLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView();
    }


    private void initView() {
        // With fill-viewport off, the content layout keeps its own measured width instead of being
        // stretched to the scroll view's width.
        setFillViewport(false);
        setHorizontalScrollBarEnabled(false);
        contentLayout = new LinearLayout(getContext());
        // HorizontalScrollView accepts only one direct child, so items belong in contentLayout; a
        // new LinearLayout is horizontal by default.
        addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public ValueAnimator getOutAnimator() {
        // Only produces values from 1 to 0; the caller must add a listener to apply them to a
        // view.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0.0f);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(200);
        return animator;
    }

    public Animation getOutAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.0f, 1f, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        // Passing true shares the set's interpolator and duration with both children, so scale and
        // alpha stay in step.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(200);
        animationSet.setInterpolator(new AccelerateInterpolator());
        return animationSet;
    }

    public Animation getInAnimation() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f, 1f,
                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setDuration(200);
        // A tension of 1.5 lets the scale run briefly past 1 before settling, giving a small
        // bounce.
        animationSet.setInterpolator(new OvershootInterpolator(1.5f));
        return animationSet;
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pendingAction != null) {
            post(pendingAction);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (pendingAction != null) {
            // Removing the callback keeps a posted action from running after detachment; the next
            // attach posts it again.
            removeCallbacks(pendingAction);
        }
    }
}
