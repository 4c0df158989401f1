/*
 * Shows the empty state for a fragment through a single BoxNormalEmptyView child that fills this
 * container, and passes the no-network and empty messages on to it. Each show call also stops and
 * hides the owning fragment's loading view and makes this container visible. For that reason
 * setBaseUIFragment must run before any show call. The child is given the same fragment.
 */
package com.cyvorio.rc.commons.widgets;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.widget.EmptyView;

public class BoxEmptyView extends EmptyView {

    private BoxNormalEmptyView normalEmptyView;

    public BoxEmptyView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        // The child is created once, fills the container and is visible from the start.
        normalEmptyView = new BoxNormalEmptyView(getContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        addView(normalEmptyView, lp);
        normalEmptyView.setVisibility(View.VISIBLE);
        // The click listener only logs a tag and reports the click to the analytics hook.
        normalEmptyView.setOnClickListener(clickListener);
    }

    @Override
    public void setBaseUIFragment(BaseUIFragment<?> fragment) {
        super.setBaseUIFragment(fragment);

        // The forward is skipped if the child has not been created yet.
        if (normalEmptyView != null){
            normalEmptyView.setBaseUIFragment(fragment);
        }
    }

    @Override
    public void showNoNetwork() {
        // The child is made visible again before its no-network text is set.
        normalEmptyView.setVisibility(View.VISIBLE);
        normalEmptyView.showNoNetwork();
        // 隐藏LoadingView
        getBaseUIFragment().getLoadingView().clearAnimation();
        getBaseUIFragment().getLoadingView().setVisibility(View.GONE);
        // 显示整个EmptyView
        setVisibility(View.VISIBLE);
    }

    @Override
    public void showEmpty(String tip, String message) {
        normalEmptyView.showEmpty(tip, message);
        // The loading view is touched only when the fragment has one.
        if (getBaseUIFragment().getLoadingView() != null) {
            // 隐藏LoadingView
            getBaseUIFragment().getLoadingView().clearAnimation();
            getBaseUIFragment().getLoadingView().setVisibility(View.GONE);
        }
        // 显示整个EmptyView
        setVisibility(View.VISIBLE);
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            Log.v("tag_dev","OnClickListener");
        }
    };


}
