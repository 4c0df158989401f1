/*
 * A loading indicator that inflates a common loading layout once. Each showLoading call posts a
 * task through ThreadUtil that sets the hint, shows this view and starts a spin animation on the
 * image.
 */
package com.cyvorio.rc.commons.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsabex.framework.app.widget.LoadingView;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.R;

public class BoxLoadingView extends LoadingView {

    private ImageView animImage;

    private TextView hintText;

    public BoxLoadingView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        View.inflate(getContext(), R.layout.layout_common_loading, this);
        hintText = (TextView) findViewById(R.id.loading_hint);
        animImage = (ImageView) findViewById(R.id.loading_anim);
    }

    @Override
    public void showLoading(final String msg) {
        // Every view change happens inside the posted task, not in the caller.
        ThreadUtil.post(new Runnable() {
            @Override
            public void run() {
                // A null or empty msg leaves the hint text that is already shown.
                if (hintText != null && !TextUtils.isEmpty(msg)) {
                    hintText.setText(msg);
                }
                setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_comm_page_loading);
                // The linear interpolator replaces any easing from the animation resource, so the
                // spin runs at a steady speed.
                anim.setInterpolator(new LinearInterpolator());
                animImage.startAnimation(anim);
            }
        });
    }
}
