/*
 * Each screen resolves a helper lazily through a named system service and asks that helper's view
 * provider for its title bar, loading view and empty view, each made on first use. A static list
 * of live screens, kept from onCreate to onDestroy, lets one screen hand a bundle to others.
 * Visibility is tracked by hand through setVisibleToUser, which passes each change to the helper.
 * Opening a screen marks the old top hidden, and closing one marks the new top shown.
 */
package com.solsabex.framework.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solsabex.framework.app.widget.EmptyView;
import com.solsabex.framework.app.widget.LoadingView;
import com.solsabex.framework.app.widget.TitleBar;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.service.navigate.FragmentResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A screen of the app. Its view is the title bar (hidden until the screen shows or titles it; none
 * with title style 1) over the content that onCreateViewImpl makes, with the loading and empty
 * views laid over the content.
 * <p>
 * Data: {@link #loadData} calls onPreAction, then onProcess on the screen's worker thread (one load
 * after another), then onGet (a result that is available) or onFail on the UI thread.
 * <p>
 * The screens of an activity form a stack in its fragment manager: showFragment and
 * showPopFragment push, finish pops.
 */
public class BaseUIFragment<T extends FragmentHelper> extends BaseSubFragment {

    /**
     * Carries results, and showContent calls made off the UI thread, onto the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Every live screen in the process, across all activities; each is held from onCreate until
     * onDestroy.
     */
    private static final List<BaseUIFragment<?>> LIVE = new ArrayList<>();

    /**
     * This screen's loads, run one at a time in the order asked (on a worker thread that ends when
     * idle), so the screen hears their replies in that order.
     */
    private final ExecutorService loads = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private T uiFragmentHelper;
    private SceneAnimation animationType = SceneAnimation.RIGHT_TO_LEFT;
    private boolean slideable = true;
    private SlidingPaneLayout.PanelSlideListener panelSlideListener;
    /**
     * 0, the default, has a title bar and 1 leaves it out. The value is read only while the view
     * is built, so it must be set before onCreateView.
     */
    private int titleStyle = 0;
    /**
     * True between onViewCreated and onDestroyView.
     */
    private boolean inited = false;
    /**
     * Set by showLoadingView and cleared by showContent; it does not follow the worker thread
     * itself.
     */
    private boolean loading = false;
    /**
     * Set as soon as the removal is committed. getTopFragment then skips this screen while the
     * asynchronous removal is pending, and a second finish does nothing.
     */
    private boolean finishing = false;

    private ViewGroup rootView;
    private RelativeLayout contentPanel;
    private View contentView;
    private TitleBar titleBar;
    private LoadingView loadingView;
    private EmptyView emptyView;

    public static <F extends BaseUIFragment> F newFragment(Context context, Class<?> cls) {
        // Fragment.instantiate needs a public no-argument constructor. The cast to F is unchecked,
        // so a wrong target type fails only at the caller.
        return (F) Fragment.instantiate(context, cls.getName());
    }

    public T getUIFragmentHelper() {
        // Resolved once and cached. While the service gives null the helper stays null and is
        // asked for again on the next call, so every user of the helper must allow null.
        if (uiFragmentHelper == null) {
            FragmentResolver resolver = (FragmentResolver) getSystemService("ui_helper_svs");
            if (resolver != null) {
                uiFragmentHelper = resolver.resolve(this);
            }
        }
        return uiFragmentHelper;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        finishing = false;
        LIVE.add(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // A clickable root consumes the taps that reach it, so touches on this screen do not fall
        // through to screens stacked below it in the same container.
        root.setClickable(true);
        T helper = getUIFragmentHelper();
        if (helper != null) {
            root.setBackgroundColor(helper.getBackgroundColor());
        }
        rootView = root;
        // Cleared so that a view rebuilt after onDestroyView gets a new title bar and new
        // overlays, instead of ones still parented to the old root.
        titleBar = null;
        loadingView = null;
        emptyView = null;
        // getTitleBar also creates the bar, so with style 1 none is made here.
        if (titleStyle != 1 && getTitleBar() != null) {
            root.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            titleBar.setVisibility(View.GONE);
        }
        contentPanel = new RelativeLayout(context);
        // Height 0 with weight 1 gives the content panel all the height the title bar leaves.
        root.addView(contentPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // contentPanel already exists here, so the hook may call getLoadingView or getEmptyView;
        // those overlays then lie under the content view, which is added after them.
        contentView = onCreateViewImpl(savedInstanceState);
        if (contentView != null) {
            contentPanel.addView(contentView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set after super has already run injection and onViewCreatedImpl, so isInited is still
        // false inside that hook.
        inited = true;
        // A pager's page that is not selected has the hint off; every other screen has it on.
        if (getUserVisibleHint()) {
            setVisibleToUser(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared before super, so onDestroyViewImpl already sees false.
        inited = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Removed before onDestroyImpl runs, so a screen being destroyed no longer receives friend
        // updates.
        LIVE.remove(this);
        super.onDestroy();
    }

    @Override
    public void setVisibleToUser(boolean visible) {
        super.setVisibleToUser(visible);
        T helper = getUIFragmentHelper();
        // The helper is skipped while detached, but the flag in BaseSubFragment is still updated.
        if (helper != null && getActivity() != null) {
            helper.dispatchEventChain(visible);
        }
    }

    public boolean isInited() {
        return inited;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public View getContentView() {
        return contentView;
    }

    public Bundle getNewArgument() {
        return getArguments();
    }

    public Context getHostContext() {
        return getHostActivity();
    }

    public Context getDialogContext() {
        return getHostActivity();
    }

    public boolean isStatusBarTintEnabled() {
        return false;
    }

    public void setAnimationType(SceneAnimation animationType) {
        this.animationType = animationType;
    }

    public SceneAnimation getAnimationType() {
        return animationType;
    }

    protected Animation getAnimationOut() {
        // Returning an animation makes finish play it on the view and remove the screen when it
        // ends.
        return null;
    }

    public void setSlideable(boolean slideable) {
        this.slideable = slideable;
    }

    public boolean isSlideable() {
        return slideable;
    }

    /**
     * Told when this screen has been closed.
     */
    public void setPanelSlideListener(SlidingPaneLayout.PanelSlideListener listener) {
        this.panelSlideListener = listener;
    }

    /**
     * Style 1: a screen without the title bar (dialogs, the home screen).
     */
    public void setTitleStyle(int titleStyle) {
        this.titleStyle = titleStyle;
    }

    public TitleBar getTitleBar() {
        // Needs the helper's view provider; without one, null is returned and no bar is made. The
        // new bar is told which screen owns it.
        if (titleBar == null && getProvider() != null) {
            titleBar = getProvider().getTitleBar(this);
            titleBar.setBaseUIFragment(this);
        }
        return titleBar;
    }

    public LoadingView getLoadingView() {
        // Works only after onCreateView has made the content panel; the overlay is added hidden
        // and lies above the children added before it.
        if (loadingView == null && getProvider() != null && contentPanel != null) {
            loadingView = getProvider().getLoadingView(this);
            loadingView.setVisibility(View.GONE);
            contentPanel.addView(loadingView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return loadingView;
    }

    /**
     * Made the same lazy way as the loading view; the empty view is also told which screen owns
     * it.
     */
    public EmptyView getEmptyView() {
        if (emptyView == null && getProvider() != null && contentPanel != null) {
            emptyView = getProvider().getEmptyView(this);
            emptyView.setBaseUIFragment(this);
            emptyView.setVisibility(View.GONE);
            contentPanel.addView(emptyView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return emptyView;
    }

    private FragmentViewProvider getProvider() {
        T helper = getUIFragmentHelper();
        return helper == null ? null : helper.getViewProvider();
    }

    private void showLoadingView() {
        loading = true;
        // An error page left by an earlier failure is hidden while a new load runs.
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        // Creates the loading view on first use.
        if (getLoadingView() != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public void showContent() {
        // Off the UI thread, the call is posted to the main looper and returns at once, so code on
        // the worker thread may call it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    showContent();
                }
            });
            return;
        }
        loading = false;
        // Only overlays already made are hidden; none is created here.
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
    }

    public boolean isLoading() {
        return loading;
    }

    // ---- data ----

    public void loadDefaultData(int pageType, Object... params) {
        // Action 0 marks the default load.
        loadData(0, pageType, params);
    }

    public void loadData(final int action, final int pageType, final Object... params) {
        // Runs on the calling thread before queueing, so the loading view shows at once; loadData
        // must therefore be called on the UI thread.
        onPreAction(action, pageType);
        // Queued behind any earlier load of this screen, so a slow load delays every later one.
        loads.execute(new Runnable() {
            @Override
            public void run() {
                HttpResult result = null;
                try {
                    // A RuntimeException from onProcess is printed and treated like a null result,
                    // so the load ends in onFail.
                    result = onProcess(action, pageType, params);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
                final HttpResult reply = result;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply for a screen that is no longer attached is dropped, and neither
                        // onGet nor onFail runs.
                        if (getActivity() == null) {
                            return;
                        }
                        // Worked case: a null reply, or one whose isAvailable is false, goes to
                        // onFail with that reply; onGet only ever sees available results.
                        if (reply != null && reply.isAvailable()) {
                            onGet(action, pageType, reply, params);
                        } else {
                            onFail(action, pageType, reply, params);
                        }
                    }
                });
            }
        });
    }

    public void onPreAction(int action, int pageType) {
        // An override that skips super also skips the loading view.
        showLoadingView();
    }

    public HttpResult onProcess(int action, int pageType, Object... params) {
        // Runs on the worker thread, so it must not touch views. The default returns null, so a
        // plain loadData ends in onFail.
        return null;
    }

    public void onGet(int action, int pageType, HttpResult result, Object... params) {
        // An override must call this, or showContent, to hide the loading view.
        showContent();
    }

    /**
     * Shows the empty view with the error code and the server's description of the failure.
     */
    public void onFail(int action, int pageType, HttpResult result, Object... params) {
        showContent();
        // With a null result, the code passed is empty and the description is null.
        if (getEmptyView() != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showEmpty(result == null ? "" : result.getErrorCode(),
                    result == null ? null : result.getErrorDescription());
        }
    }

    // ---- friends ----

    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle bundle) {
        // The default null makes every live screen a friend.
        return null;
    }

    /**
     * Hands the bundle, as an intent's extras, to the live screens that getFriendsTags names (all
     * of them when it names none).
     */
    public void notifyFriendsDataChange(Bundle bundle) {
        Class<? extends BaseUIFragment<?>>[] tags = getFriendsTags(bundle);
        // Iterates a copy, so a receiver that opens or closes screens cannot change the list under
        // the loop; the sender itself is skipped.
        for (BaseUIFragment<?> fragment : new ArrayList<>(LIVE)) {
            if (fragment == this || !isFriend(tags, fragment)) {
                continue;
            }
            // Each receiver gets a new Intent; a null bundle sends one with no extras.
            Intent intent = new Intent();
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            fragment.onFriendsDataChange(intent);
        }
    }

    /**
     * Null tags match every screen and an empty array matches none. Null entries are skipped, and
     * isInstance lets a subclass of a named class match.
     */
    private static boolean isFriend(Class<?>[] tags, BaseUIFragment<?> fragment) {
        if (tags == null) {
            return true;
        }
        for (Class<?> tag : tags) {
            if (tag != null && tag.isInstance(fragment)) {
                return true;
            }
        }
        return false;
    }

    public void onFriendsDataChange(Intent intent) {
    }

    // ---- the screen stack ----

    public void showFragment(BaseUIFragment<?> fragment) {
        Activity activity = getHostActivity();
        // Nothing happens for a null screen, for a host that is not a FragmentActivity, or for a
        // host that is finishing.
        if (fragment == null || !(activity instanceof FragmentActivity) || activity.isFinishing()) {
            return;
        }
        // The screen that opens another is its parent, unless it has one already (a pager's tab).
        if (fragment != this && fragment.getParent() == null) {
            fragment.setParent(activity, this);
        }
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // The top is found before the add is committed, so it is the screen about to be covered.
        // The new screen makes itself visible in onViewCreated, as long as its hint is on.
        BaseUIFragment<?> top = getTopFragment(manager);
        if (top != null) {
            top.setVisibleToUser(false);
        }
        // Added, not replaced, into the activity's content view, so earlier screens stay
        // underneath; the tag is the class name. commitAllowingStateLoss also runs after state has
        // been saved, at the cost of the change being lost if the activity is restored.
        manager.beginTransaction().add(android.R.id.content, fragment, fragment.getClass().getName())
                .commitAllowingStateLoss();
    }

    /**
     * Opens a new screen of the class with the arguments.
     */
    public void showFragment(Class<?> cls, Bundle arguments) {
        // The arguments are set before the fragment is added, while setArguments still accepts
        // them.
        BaseUIFragment<?> fragment = newFragment(getHostActivity(), cls);
        fragment.setArguments(arguments);
        showFragment(fragment);
    }

    public void showPopFragment(BaseUIFragment<?> fragment) {
        showFragment(fragment);
    }

    public void finish() {
        final FragmentManager manager = getFragmentManager();
        // No manager means the screen is not attached; a screen already finishing or being removed
        // is not closed twice.
        if (manager == null || finishing || isRemoving()) {
            return;
        }
        Animation out = getAnimationOut();
        if (out != null && getView() != null) {
            out.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal waits for the animation, so the screen stays in the stack and
                    // visible until the animation ends.
                    remove(manager);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            getView().startAnimation(out);
        } else {
            remove(manager);
        }
    }

    /**
     * Committed, not run at once, so a screen may close while another one is being created.
     */
    private void remove(FragmentManager manager) {
        // Checked again because the animation may end after another close or after the activity is
        // gone; a destroyed manager gets no transaction.
        if (finishing || manager.isDestroyed()) {
            return;
        }
        // Set before the commit, which runs later, so getTopFragment below already skips this
        // screen and returns the one beneath it.
        finishing = true;
        // Read before the removal, so the listener still gets this screen's view.
        View view = getView();
        manager.beginTransaction().remove(this).commitAllowingStateLoss();
        if (panelSlideListener != null) {
            panelSlideListener.onPanelClosed(view);
        }
        BaseUIFragment<?> top = getTopFragment(manager);
        if (top != null) {
            // Worked case: with A under B, B.finish marks B as finishing and commits its removal,
            // and then A hears setVisibleToUser(true).
            top.setVisibleToUser(true);
        }
    }

    /**
     * The topmost screen of a fragment manager, or null.
     */
    public static BaseUIFragment<?> getTopFragment(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();
        // Scans getFragments from the end back, taking the last live screen in that list.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            // Skips other fragment types, fragments not added or being removed, and screens that
            // have begun finishing.
            if (fragment instanceof BaseUIFragment && fragment.isAdded() && !fragment.isRemoving()
                    && !((BaseUIFragment<?>) fragment).finishing) {
                return (BaseUIFragment<?>) fragment;
            }
        }
        return null;
    }
}
