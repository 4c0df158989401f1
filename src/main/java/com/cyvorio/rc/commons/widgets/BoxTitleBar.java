/*
 * A white title bar built on CommonTitleBar. init runs the base setup and adds a hidden red label
 * that names the server mode in debug builds. It then restyles the back icon and title and adds a
 * thin horizontal progress bar at the bottom. The progress setters act on that bar, which exists
 * only after init. setBackIcon posts its changes through ThreadUtil and starts the icon if it is
 * an AnimationDrawable, and the menu accessors return the base class's mMenuText.
 */
package com.cyvorio.rc.commons.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsabex.framework.app.widget.CommonTitleBar;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.R;
import com.cyvorio.rc.commons.helper.ApiUrls;

public class BoxTitleBar extends CommonTitleBar {

    private TextView modeView;

    private ProgressBar progressBar;

    public BoxTitleBar(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        // initModeView must run before refreshModeLabel, which returns early while modeView is
        // null.
        initModeView();
        refreshModeLabel();

        // mBackBtn and mTitleText are set by super.init, so these lines must come after it.
        mBackBtn.setImageResource(R.drawable.icon_common_back);
        mTitleText.setTextColor(Color.BLACK);
        mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

        this.setBackgroundColor(Color.WHITE);

        initProgressBar();
    }

    public void setProgress(int progress){
        progressBar.setProgress(progress);
    }

    public void setProgressBarVisible(boolean visible){
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void initProgressBar(){
        // One dp in pixels sets both the bar's minimum height and its layout height.
        int px = DimenUtils.dpToPx(getContext(), 1);
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMinimumHeight(px);
        // With a max of 100, setProgress takes a percentage: 45 fills 45 percent of the width.
        progressBar.setMax(100);
        progressBar.setProgress(0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, px);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(progressBar, lp);
        // The bar stays hidden until setProgressBarVisible(true) is called.
        progressBar.setVisibility(View.GONE);
    }

    public TextView getMenuView() {
        return mMenuText;
    }


    /**
     * Can be called again after the server mode changes; non-debug builds keep the label gone.
     */
    public void refreshModeLabel() {

        if (modeView == null) {
            return;
        }

        if (LogUtils.isDebug()) {
            modeView.setVisibility(View.VISIBLE);
            ApiUrls.ServerMode mode = ApiUrls.getServerMode();
            // Each of the four known modes gets its own label (development, test, preview,
            // online), and any other value shows a generic one.
            switch (mode) {
                case mode_develop:
                    modeView.setText("开发环境");
                    break;
                case mode_debug:
                    modeView.setText("测试环境");
                    break;
                case mode_preview:
                    modeView.setText("预览环境");
                    break;
                case mode_online:
                    modeView.setText("线上环境");
                    break;
                default:
                    modeView.setText("其他环境");
                    break;
            }

        } else {
            modeView.setVisibility(View.GONE);
        }
    }

    private void initModeView() {
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp1.addRule(RelativeLayout.ALIGN_TOP);
        modeView = createModeView();
        addView(modeView, lp1);
        modeView.setVisibility(View.GONE);
    }

    private TextView createModeView() {
        TextView tv = new TextView(getContext());
        tv.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        tv.setSingleLine(true);
        tv.setTextColor(Color.RED);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxWidth(DimenUtils.dpToPx(getContext(), 200));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        return tv;
    }

    @Override
    protected TextView getTitleTextView() {
        // Builds a single-line title view, cut off at the end and at most 200 dp wide.
        final TextView titleText = new TextView(getContext());
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);
        titleText
                .setMaxWidth(DimenUtils.dpToPx(
                        getContext(), 200));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        return titleText;
    }

    public TextView getFatherMenuTextView() {
        return mMenuText;
    }

    public void setBackIcon(final int resid, final int leftmarign, final OnClickListener onClickListener) {
        ThreadUtil.post(new Runnable() {

            @Override
            public void run() {
                mBackBtn.setImageResource(resid);
                // The margin is applied only when leftmarign is positive; zero or a negative value
                // keeps the current one.
                if (leftmarign > 0) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mBackBtn.getLayoutParams();
                    params.leftMargin = leftmarign;
                }
                mBackBtn.setOnClickListener(onClickListener);

                Drawable drawable = mBackBtn.getDrawable();
                // Frame animations start only when the new icon is an AnimationDrawable.
                if (drawable instanceof AnimationDrawable) {
                    AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                    animationDrawable.start();
                }
            }
        });
    }


    public void setRightButton(String word, OnClickListener listener) {
        setRightText(word, listener);
    }

    public void setRightTextColor(int color) {
        // Colours the same view that getMenuView and getFatherMenuTextView return.
        mMenuText.setTextColor(color);
    }

}
