package com.solsabex.framework.app.fragment;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.solsabex.framework.app.widget.AbsRefreshablePanel;
import com.solsabex.framework.app.widget.CommonRefreshableFooter;
import com.solsabex.framework.app.widget.CommonRefreshableHeader;
import com.solsabex.framework.app.widget.EmptyView;
import com.solsabex.framework.app.widget.LoadingView;
import com.solsabex.framework.app.widget.TitleBar;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.service.Service;
import com.solsabex.framework.service.events.TaskFinder;
import com.solsabex.framework.service.navigate.NavigateContainer;
import com.solsabex.framework.service.navigate.SceneNavigator;
import com.solsabex.framework.service.navigate.error.NavigateException;
import com.solsabex.framework.utils.ListenerHolder;
import com.solsabex.framework.utils.ParseUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment的一些辅助方法
 */
public abstract class FragmentHelper {

    /**
     * The fragment every helper call reads from; the constructor sets it and nothing in this class
     * replaces it.
     */
    private BaseUIFragment<?> fragment;
    /**
     * True from the moment startShareAnimation launches a non-empty set until that set ends or is
     * cancelled; read through isAnimating.
     */
    private boolean animating = false;
    /**
     * Set when the set actually starts and cleared on end or cancel; while set,
     * startShareAnimation returns at once, so two transitions cannot overlap.
     */
    private boolean animationLocked = false;

    public FragmentHelper(BaseUIFragment<?> fragment) {
        this.fragment = fragment;
    }

    public BaseUIFragment<?> getFragment() {
        return fragment;
    }

    public TitleBar getTitleBar() {
        return fragment.getTitleBar();
    }

    public LoadingView getLoadingView() {
        return fragment.getLoadingView();
    }

    public EmptyView getEmptyView() {
        return fragment.getEmptyView();
    }

    /**
     * Returns 0 when the fragment has no title bar, so callers can offset content without a null
     * check.
     */
    public int getTitleBarHeight() {
        TitleBar titleBar = getTitleBar();
        return titleBar == null ? 0 : titleBar.getHeight();
    }

    /**
     * Does the same as notifyEventChain, but only when allow is true; with false no service is
     * looked up.
     */
    public void dispatchEventChain(boolean allow) {
        if (allow) {
            TaskFinder mSvs = getService("svs_event_chain");

            if (mSvs != null && fragment != null) {
                mSvs.findTask(fragment.getClass().getName());
            }
        }
    }

    /**
     * 无条件地通知事件链当前的Fragment
     */
    public void notifyEventChain() {
        TaskFinder mSvs = getService("svs_event_chain");

        if (mSvs != null && fragment != null) {
            mSvs.findTask(fragment.getClass().getName());
        }
    }

    /**
     * Reads the platform dimension status_bar_height; if the system does not define it the
     * identifier is 0 and the height falls back to 0.
     */
    public int getStatusBarHeight() {
        // 获取status_bar_height资源的ID
        int resourceId = getFragment().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            return getFragment().getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * 解析 app://open_scene/ 格式的地址并打开对应的Scene
     */
    public Object openSceneUri(String sceneName, int resultCode, SceneAnimation animation, final SceneNavigator.SceneCallback callback) throws NavigateException, UnsupportedEncodingException {
        if (TextUtils.isEmpty(sceneName)) {
            return null;
        }

        // Addresses without this prefix, like null or empty ones, yield null without navigating.
        if (sceneName.startsWith("app://open_scene/")) {
            String sceneNameExpand = sceneName.replaceAll("app://open_scene/", "");
            Bundle arguments = new Bundle();
            if (sceneNameExpand.indexOf("?") != -1) {
                String realSceneName = sceneNameExpand.substring(0, sceneNameExpand.indexOf("?"));

                String param = sceneNameExpand.replace(realSceneName+"?", "");
                String[] params = param.split("&");
                for(int i = 0; i < params.length; i++) {
                    String[] keyValue = params[i].split("=");
                    // Pairs that do not split into exactly two parts, such as a bare key, an empty
                    // value or a value containing '=', are skipped.
                    if (keyValue.length == 2) {
                        String key = TextUtils.isEmpty(keyValue[0]) ? "" : keyValue[0];
                        String value = TextUtils.isEmpty(keyValue[1]) ? "" : keyValue[1];

                        // Decoding happens after splitting, so an encoded & or = inside a key or
                        // value stays part of the text.
                        key = URLDecoder.decode(key, "UTF-8");
                        value = URLDecoder.decode(value, "UTF-8");

                        // The prefixes I_, F_ and L_ choose int, float and long; any other value
                        // is stored as a string.
                        if (value.startsWith("I_")) {
                            arguments.putInt(key, ParseUtils.parseInt(value.replace("I_", "")));
                        } else if (value.startsWith("F_")) {
                            arguments.putFloat(key, ParseUtils.parseFloat(value.replace("F_", "")));
                        } else if (value.startsWith("L_")) {
                            arguments.putLong(key, ParseUtils.parseLong(value.replace("L_", "")));
                        } else {
                            arguments.putString(key, value);
                        }
                    }
                }

                return openScene(realSceneName, arguments, resultCode, animation, callback);
            } else {
                // No query: the whole remainder is the scene name and the Bundle stays empty.
                sceneNameExpand = sceneName.replace("app://open_scene/", "");
                return openScene(sceneNameExpand, arguments, resultCode, animation, callback);
            }
        }
        return null;
    }

    /**
     * 打开一个Scene。
     *
     * @param name         Scene的名称
     * @param arguments    需要传递给Scene的参数Bundle
     * @param resultCode   返回码
     * @param animation    转场时用的动画的类型
     * @param callback     回调
     *
     * @return SceneNavigator 打开Scene的返回结果
     * @throws com.solsabex.framework.service.navigate.error.NavigateException
     */
    public Object openScene(String name, final Bundle arguments, int resultCode, SceneAnimation animation, final SceneNavigator.SceneCallback callback) throws NavigateException
    {
        // Navigating from a detached or finishing activity is refused by returning null instead of
        // throwing.
        if(fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            // 检查当前的界面有没有finish
            return null;
        }

        SceneNavigator sceneMgr = (SceneNavigator) getService("srv_scene_manager");
        if (sceneMgr == null)
        {
            return null;
        }

        // The navigator receives both the activity and this fragment as the source of the new
        // scene.
        return sceneMgr.openScene(
                fragment.getActivity(),
                fragment,
                name, arguments, resultCode, animation, callback);
    }

    /**
     * Services come from the fragment's getSystemService; the cast to T is unchecked, so a wrong
     * type surfaces as a ClassCastException where the caller assigns the result.
     */
    public <T extends Service> T getService(String name) {
        if (fragment == null || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return null;
        }

        return (T) fragment.getSystemService(name);
    }

    /**
     * 创建一个下拉刷新的Header
     */
    public AbsRefreshablePanel createRefreshHeader() {
        return new CommonRefreshableHeader(getFragment().getActivity());
    }

    public AbsRefreshablePanel createRefreshFooter() {
        return new CommonRefreshableFooter(getFragment().getActivity());
    }

    /**
     * Built from getLocationOnScreen and the measured size; when status bar tinting is off the
     * rectangle is moved up by the status bar height, e.g. top 300 with a 60px bar becomes 240.
     */
    private Rect getViewScreenRect(View view) {
        boolean isNewStatusVersion = getFragment().isStatusBarTintEnabled();
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        int startWidth = view.getMeasuredWidth();
        int startHeight = view.getMeasuredHeight();

        if (!isNewStatusVersion) {
            // 向上移动一次SystemUI的长度
            int statusHeight = getStatusBarHeight();
            return new Rect(location[0], location[1] - statusHeight, location[0] + startWidth, location[1] + startHeight - statusHeight);
        } else {
            return new Rect(location[0], location[1], location[0] + startWidth, location[1] + startHeight);
        }
    }

    /**
     * Returns null if the navigate service, its container, the view or a usable drawing cache is
     * missing.
     */
    private ImageView createSnapshotView(View view, String id) {
        NavigateContainer navigate = (NavigateContainer) getService("navigate_svs");
        if (navigate == null) {
            return null;
        }

        ViewGroup rootCtn = navigate.getContainer();
        if (view == null || rootCtn == null) {
            return null;
        }

        view.setDrawingCacheEnabled(true);
        Bitmap startCache = view.getDrawingCache();
        if (null == startCache || startCache.isRecycled()) {
            return null;
        }
        final ImageView startView = new ImageView(getFragment().getContext());
        // The tag is what startShareAnimation later matches against views in the fragment; an
        // empty id leaves the snapshot untagged.
        if (!TextUtils.isEmpty(id)) {
            startView.setTag(id);
        }

        startView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        startView.setImageBitmap(startCache);

        Rect startRect = getViewScreenRect(view);
        LogUtils.e("yangzc", "add share: " + startRect.toString());
        // Sized to the source's measured size and moved to its screen rectangle, so it covers the
        // source when added.
        ViewGroup.LayoutParams paramStart = new ViewGroup.LayoutParams(view.getMeasuredWidth(), view.getMeasuredHeight());
        rootCtn.addView(startView, paramStart);

        ViewHelper.setX(startView, startRect.left);
        ViewHelper.setY(startView, startRect.top);

        return startView;
    }

    /**
     * Builds, but does not start, an animator that moves and resizes a snapshot of srcView between
     * two screen rectangles; both rectangles are captured now, before anything moves.
     */
    private ValueAnimator createShareAnimator(final View srcView, final View dstView, boolean forward) {
        final ImageView snapshot;
        final Rect fromRect;
        final Rect toRect;

        // 屏幕坐标
        fromRect = getViewScreenRect(srcView);
        toRect = getViewScreenRect(dstView);

        // Step2: 先将最终的View隐藏起来
        dstView.setVisibility(View.INVISIBLE);

        snapshot = createSnapshotView(srcView, "");
        ViewHelper.setPivotX(snapshot, 0.0f);
        ViewHelper.setPivotY(snapshot, 0.0f);

        ValueAnimator animator;
        // Forward runs progress 0 to 1, from srcView's rectangle to dstView's; backward runs 1 to
        // 0, so it starts at dstView's rectangle.
        if (forward) {
            // 出
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        } else {
            // 进
            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        }

        ListenerHolder.Listeners listener = new ListenerHolder.Listeners() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A non-null view is passed, so only this snapshot leaves the container.
                removeShareView(snapshot);
                // Step3: 让最终的view显示出来，回到最下面
                dstView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                removeShareView(snapshot);
                dstView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyProgress(((Float) animation.getAnimatedValue()).floatValue());
            }

            private void applyProgress(float progress) {
                LogUtils.e("yangzc", "update: " + progress);

                // Step6: 修改View的大小和位置
                int left = (int) (fromRect.left + (toRect.left - fromRect.left) * progress);
                int top = (int) (fromRect.top + (toRect.top - fromRect.top) * progress);
                ViewHelper.setX(snapshot, left);
                ViewHelper.setY(snapshot, top);

                // Step7: 修改阴影层的值
                ViewHelper.setAlpha(snapshot, progress);
                View root = getFragment().getRootView();
                ViewHelper.setAlpha(root, progress);

                // Step8: 修改View大小
                snapshot.getLayoutParams().width = (int) (fromRect.width() + (toRect.width() - fromRect.width()) * progress);
                snapshot.getLayoutParams().height = (int) (fromRect.height() + (toRect.height() - fromRect.height()) * progress);
                snapshot.requestLayout();
            }

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        // The one object is registered for both lifecycle events and per-frame updates.
        animator.addListener((Animator.AnimatorListener) listener);
        animator.addUpdateListener((ValueAnimator.AnimatorUpdateListener) listener);
        return animator;
    }

    /**
     * Passing null clears every child of the navigate container, not just one snapshot.
     */
    public void removeShareView(View shareView) {
        NavigateContainer navigate = (NavigateContainer) getService("navigate_svs");
        if (navigate == null) {
            return;
        }

        ViewGroup rootCtn = navigate.getContainer();
        if (rootCtn == null) {
            return;
        }

        if (shareView != null) {
            rootCtn.removeView(shareView);
        } else {
            rootCtn.removeAllViews();
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * 开始执行共享View的动画
     *
     * @param forward 是否是前进
     * @param listener 动画监听器，仅限于AnimatorSet
     */
    public void startShareAnimation(boolean forward, Animator.AnimatorListener listener) {
        // Returns silently while a previous set is running, so the request is dropped rather than
        // queued.
        if (animationLocked) {
            return;
        }

        // 获得navigate容器
        NavigateContainer navigate = (NavigateContainer) getService("navigate_svs");
        if (navigate == null) {
            return;
        }

        ViewGroup rootCtn = navigate.getContainer();
        if (rootCtn == null) {
            return;
        }

        // 确定有无共享View
        AnimatorSet animationSet = new AnimatorSet();
        List<Animator> animatorList = new ArrayList<Animator>();
        for (int idx = 0; idx < rootCtn.getChildCount(); idx++) {
            // 遍历每个共享的View建立动画
            View srcView = rootCtn.getChildAt(idx);
            // Each child's tag is read as a String; children whose tag matches no view in the
            // fragment get no animator.
            String shareId = (String) srcView.getTag();

            View dstView = getFragment().getView().findViewWithTag(shareId);
            if (null != dstView) {
                ValueAnimator animator = createShareAnimator(srcView, dstView, forward);
                // Every pair lasts 300 ms and the set plays them together with a linear
                // interpolator, so all snapshots move in step.
                animator.setDuration(300);

                animatorList.add(animator);
            }
        }

        // animating is set to true here and set back to false when the set ends or is cancelled.
        if (!animatorList.isEmpty()) {
            this.animating = true;

            // If no pair matched, neither this listener nor the internal one is added, so the
            // caller's listener is never called.
            if (listener != null) {
                animationSet.addListener(listener);
            }
            animationSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The lock is taken only when the set really starts, not when start is
                    // requested.
                    animationLocked = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    animationLocked = false;
                    animating = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    animationLocked = false;
                    animating = false;
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animationSet.setInterpolator(new LinearInterpolator());
            animationSet.playTogether(animatorList);
            animationSet.start();
        }
    }

    /**
     * 聚合Fragment显示所需要的View
     */
    public abstract FragmentViewProvider getViewProvider();

    public void onEnterHook() {
        // 不需要做任何东西
    }

    /**
     * 获取总背景色
     */
    public int getBackgroundColor() {
        // Opaque ARGB colour; subclasses can override this to change the background.
        return 0xFFF6F6F6;
    }
}
