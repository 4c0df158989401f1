/*
 * Base for framework dialogs. The static factories instantiate a subclass from its class, fix the
 * animation, sliding, title and outside-touch settings, store and attach the activity, and then
 * take the content from the subclass's createContentView(Bundle) or createDefaultContentView. The
 * drop, bottom and scale entry points differ in animation style, and the bottom ones add a layout
 * rule. show, create and showScale skip the null and finishing-activity check. Dismissal happens
 * at most once per view creation while the activity is alive, and finish notifies an optional
 * FinishListener first.
 */
package com.cyvorio.rc.commons.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.app.fragment.DialogFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;

/**
 * Dialog类
 */
public abstract class FrameDialog extends DialogFragment<FragmentHelper> {

    /**
     * Set true each time the view is created and cleared by the first dismiss, so any later
     * dismiss before the view is rebuilt is ignored.
     */
    private boolean firstShow;
    /**
     * The activity given to the factory. getHostActivity returns it, so subclasses can use it
     * inside createContentView.
     */
    private Activity activity;
    /**
     * Returned by getStyle. The factories store the caller's style or layerAnimAction here.
     */
    private int style = 0;

    /**
     * 构建dialog内容的view
     */
    public abstract View createContentView(Bundle bundle);

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        firstShow = true;
    }

    public interface FinishListener {
        public void onFinish();
    }

    /**
     * Public and null by default. Assign it before the dialog finishes to be called from finish.
     */
    public FinishListener finishListener;

    /**
     * Delegates to create with the same arguments.
     */
    public static FrameDialog show(Activity activity,
                                   Class<?> fragmentClass, int style, Bundle arg) {
        return create(activity, fragmentClass, style, arg);
    }

    public static FrameDialog create(Activity activity,
                                     Class<?> fragmentClass, int style, Bundle arg) {
        // Throws ClassCastException if the created fragment is not a FrameDialog.
        FrameDialog dialog = (FrameDialog) newFragment(activity,
                fragmentClass);
        dialog.setAnimationType(SceneAnimation.ANIM_NONE);
        dialog.setSlideable(false);
        dialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_DROP);
        dialog.setTitleStyle(1);
        dialog.setStyle(style);
        dialog.setCanceledOnTouchOutside(true);
        // setActivity runs before setContent so that createContentView, which subclasses build
        // with getHostActivity, sees the activity rather than null.
        dialog.setActivity(activity);
        dialog.attachActivity(activity);
        // Only create and showBottomWithArgs pass the caller's Bundle to createContentView; the
        // other factories use createDefaultContentView.
        dialog.setContent(dialog.createContentView(arg));
        return dialog;
    }

    /**
     * 下落样式的入口
     *
     * @param activityCtx     activity
     * @param fragment        dialog类
     * @param layerAnimAction 样式
     */
    public static FrameDialog showDrop(Activity activityCtx, Class<?> fragment,
                                       int layerAnimAction) {
        // A null or finishing activity yields null instead of a dialog, so callers must check the
        // result.
        if (activityCtx == null || activityCtx.isFinishing()) {
            return null;
        }

        FrameDialog dialog = (FrameDialog) newFragment(activityCtx,
                fragment);
        dialog.setAnimationType(SceneAnimation.ANIM_NONE);
        dialog.setSlideable(false);
        dialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_DROP);
        dialog.setTitleStyle(1);
        dialog.setStyle(layerAnimAction);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setActivity(activityCtx);
        dialog.attachActivity(activityCtx);
        dialog.setContent(dialog.createDefaultContentView());
        return dialog;
    }

    /**
     * 底部的样式，入口
     *
     * @param activityCtx     activity
     * @param fragment        dialog类
     * @param layerAnimAction 样式
     */
    public static FrameDialog showBottom(Activity activityCtx,
                                         Class<?> fragment, int layerAnimAction) {
        if (activityCtx == null || activityCtx.isFinishing()) {
            return null;
        }

        FrameDialog dialog = (FrameDialog) newFragment(activityCtx,
                fragment);
        dialog.setAnimationType(SceneAnimation.ANIM_NONE);
        dialog.setSlideable(false);
        dialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_BOTTOM);
        dialog.setTitleStyle(1);
        dialog.setStyle(layerAnimAction);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setActivity(activityCtx);
        dialog.attachActivity(activityCtx);
        dialog.addRule(12);
        dialog.setContent(dialog.createDefaultContentView());
        return dialog;
    }

    public static FrameDialog showBottomWithArgs(Activity activityCtx,
                                                 Class<?> fragment, int layerAnimAction, Bundle bundle) {
        if (activityCtx == null || activityCtx.isFinishing()) {
            return null;
        }

        FrameDialog dialog = (FrameDialog) newFragment(activityCtx,
                fragment);
        dialog.setAnimationType(SceneAnimation.ANIM_NONE);
        dialog.setSlideable(false);
        dialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_BOTTOM);
        dialog.setTitleStyle(1);
        dialog.setStyle(layerAnimAction);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setActivity(activityCtx);
        dialog.attachActivity(activityCtx);
        dialog.addRule(12);
        dialog.setContent(dialog.createContentView(bundle));
        return dialog;
    }

    /**
     * 缩放的样式，入口
     *
     * @param activity        activity
     * @param fragment        dialog类
     * @param layerAnimAction 样式
     */
    public static FrameDialog showScale(Activity activity, Class<?> fragment,
                                        int layerAnimAction) {
        // There is no activity check here, so a null or finishing activity is passed straight on.
        FrameDialog dialog = (FrameDialog) newFragment(activity,
                fragment);
        dialog.setAnimationType(SceneAnimation.ANIM_NONE);
        dialog.setSlideable(false);
        dialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_SCALE);
        dialog.setTitleStyle(1);
        dialog.setStyle(layerAnimAction);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setActivity(activity);
        dialog.attachActivity(activity);
        dialog.setContent(dialog.createDefaultContentView());
        return dialog;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public Activity getHostActivity() {
        // Returns null until setActivity has been called.
        return activity;
    }

    /**
     * dialog关闭时回调监听
     */
    @Override
    public void finish() {
        // The listener runs before the base finish.
        if (finishListener != null) {
            finishListener.onFinish();
        }
        super.finish();
    }

    /**
     * 设置样式
     */
    public void setStyle(int style) {
        this.style = style;
    }

    @Override
    protected int getStyle() {
        return style;
    }

    @Override
    protected void initBackground() {
        super.initBackground();
        // Color 0 makes the background view fully transparent after the base setup.
        backgroundView.setBackgroundColor(0);
    }

    @Override
    protected void setupContentView(View view) {
        super.setupContentView(view);
    }

    /**
     * Activity未结束且视图已创建时才关闭，且只关闭一次
     */
    @Override
    public void dismiss() {
        // Nothing happens if the activity was never set or is finishing.
        if (activity != null && !activity.isFinishing()) {
            if (firstShow) {
                super.dismiss();
                firstShow = false;
            }
        }

    }

    /**
     * Left empty, so no show animation is started from here.
     */
    @Override
    protected void startShowAnimation() {
    }

    /**
     * Subclasses build here the view used by showDrop, showBottom and showScale.
     */
    public abstract View createDefaultContentView();

    /**
     * A title view above the content. Dialogs show none (title style 1), so this gives null.
     */
    public View createTitleBar() {
        return null;
    }

    /**
     * A view below the content. Dialogs show none, so this gives null.
     */
    public View createBottomView() {
        return null;
    }

    /**
     * Left empty, so no dismiss animation is started from here.
     */
    @Override
    protected void startDismissAnimation() {
    }

}
