/*
 * Builds a dialog-like screen on a RelativeLayout root: a full-size translucent background first,
 * then the content view on top. The content is laid out by the added rules, or centred when there
 * are none. onParentAttached pushes it once through showPopFragment of the parent, or of itself
 * when there is no parent, and the shown flag blocks repeats until finish clears it. dismiss runs
 * the dismiss hook and then finish. The back key and background taps obey the two cancel flags,
 * and the show animation from getAnimator starts once the view exists.
 */
package com.solsabex.framework.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen shown as a dialog over the current one: a dimmed background with the content view
 * (centred unless rules are added) on it. show(parent) pushes it on the screen stack, dismiss()
 * pops it.
 */
public class DialogFragment<T extends FragmentHelper> extends BaseUIFragment<T> {

    public enum AnimStyle {
        STYLE_DROP, STYLE_BOTTOM, STYLE_SCALE
    }

    protected RelativeLayout rootView;
    protected View backgroundView;
    private View content;
    /**
     * Verbs handed to RelativeLayout.LayoutParams.addRule for the content. They are read only when
     * the view is built, so rules added later apply on the next build.
     */
    private final List<Integer> rules = new ArrayList<>();
    /**
     * Used by getHostActivity only when the base class returns null.
     */
    private Activity attachedActivity;
    private AnimStyle animStyle = AnimStyle.STYLE_DROP;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    /**
     * True from onParentAttached until finish; stops the same dialog being pushed twice.
     */
    private boolean shown = false;

    public void attachActivity(Activity activity) {
        this.attachedActivity = activity;
    }

    @Override
    public Activity getHostActivity() {
        Activity activity = super.getHostActivity();
        return activity != null ? activity : attachedActivity;
    }

    public void setContent(View content) {
        this.content = content;
    }

    public void addRule(int verb) {
        rules.add(verb);
    }

    public void setAnimStyle(AnimStyle animStyle) {
        this.animStyle = animStyle;
    }

    public AnimStyle getAnimStyle() {
        return animStyle;
    }

    protected int getStyle() {
        return 0;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setCloseable(boolean closeable) {
        setCancelable(closeable);
    }

    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        rootView = new RelativeLayout(getHostContext());
        setupBackground();
        if (content != null) {
            // A view can have only one parent, so content left over from an earlier build is
            // detached before it is added to the new root.
            if (content.getParent() != null) {
                ((ViewGroup) content.getParent()).removeView(content);
            }
            setupContentView(content);
        }
        return rootView;
    }

    protected void setupBackground() {
        initBackground();
        rootView.addView(backgroundView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected void initBackground() {
        backgroundView = new View(getHostContext());
        // ARGB: alpha 0x99 (about 60%) over black.
        backgroundView.setBackgroundColor(0x99000000);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dim area dismisses only if both flags are true; setCancelable(false)
                // alone blocks it.
                if (cancelable && canceledOnTouchOutside) {
                    dismiss();
                }
            }
        });
    }

    protected void setupContentView(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (rules.isEmpty()) {
            // Without rules the content is centred. Any added rule replaces this default entirely,
            // e.g. ALIGN_PARENT_BOTTOM alone docks it at the bottom.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        for (int verb : rules) {
            params.addRule(verb);
        }
        // Makes the content consume its own taps, so they don't fall through to the background
        // sibling beneath and dismiss the dialog.
        view.setClickable(true);
        rootView.addView(view, params);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        startShowAnimation();
    }

    /**
     * Shows the dialog over the parent screen, or over the attached activity when there is none.
     */
    public void show(BaseUIFragment<?> parent) {
        if (parent != null) {
            setParent(parent.getActivity(), parent);
        }
        onParentAttached(parent);
    }

    public void show() {
        // Uses the parent already set, or shows over itself when there is none.
        onParentAttached(getParent());
    }

    public void onParentAttached(BaseUIFragment<?> parent) {
        if (shown) {
            return;
        }
        shown = true;
        if (parent != null) {
            parent.showPopFragment(this);
        } else {
            showPopFragment(this);
        }
    }

    public boolean isShown() {
        return shown;
    }

    public void dismiss() {
        // startDismissAnimation is empty here and finish follows at once, so an override's
        // animation does not delay removal.
        startDismissAnimation();
        finish();
    }

    @Override
    public void finish() {
        shown = false;
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (cancelable) {
                dismiss();
            }
            // Back is consumed whether or not the dialog is cancelable, so it never reaches the
            // screen beneath.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public Animator getAnimator() {
        // Null means no show animation; subclasses return one for startShowAnimation to run.
        return null;
    }

    protected void startShowAnimation() {
        Animator animator = getAnimator();
        if (animator != null) {
            animator.start();
        }
    }

    protected void startDismissAnimation() {
    }
}
