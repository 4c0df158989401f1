/*
 * Keeps a host activity and a parent screen, given through setParent, plus a visible flag.
 * setUserVisibleHint forwards to setVisibleToUser only once the view exists. BaseUIFragment
 * overrides setVisibleToUser to pass the change on.
 */
package com.solsabex.framework.app.fragment;

import android.app.Activity;

/**
 * A fragment that can live inside another one (a tab of a pager) and be told when it is shown.
 */
public class BaseSubFragment extends BaseFragment {

    private Activity hostActivity;
    private BaseUIFragment<?> parent;
    private boolean visibleToUser;

    public BaseSubFragment setParent(Activity activity, BaseUIFragment<?> parent) {
        this.hostActivity = activity;
        // Returns this, so the call can be chained onto a newly made fragment.
        this.parent = parent;
        return this;
    }

    public BaseUIFragment<?> getParent() {
        return parent;
    }

    public Activity getHostActivity() {
        // The attached activity wins; the one from setParent covers the time before attach and
        // after detach.
        return getActivity() != null ? getActivity() : hostActivity;
    }

    /**
     * A pager tells its pages which one is selected; a page whose view exists hears it as
     * setVisibleToUser (the one selected true, the one left false).
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (getView() != null) {
            setVisibleToUser(isVisibleToUser);
        }
    }

    public void setVisibleToUser(boolean visible) {
        this.visibleToUser = visible;
    }

    public boolean isVisibleToUser() {
        return visibleToUser;
    }
}
