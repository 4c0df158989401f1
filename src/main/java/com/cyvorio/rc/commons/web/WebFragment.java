/*
 * Hosts a hybrid web page inside a fragment. onCreateImpl reads the title, URL, source tag and
 * share URL from the arguments. onCreateViewImpl then sets the title bar and builds a full-size
 * HybirdWebView that loads the URL. Its WebChromeClient fills an empty title with the page's own
 * title unless the URL asks to hide the title bar. For the studentRankDetail source, an
 * indexchange call from the page updates a position counter in the title. Resume, pause and
 * destroy are passed on to the web view, and onDestroyImpl notifies an optional finish listener.
 */
package com.cyvorio.rc.commons.web;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.solsabex.framework.annotation.Scene;
import com.solsabex.framework.app.widget.HybirdWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

@Scene("web_fragment")
@SuppressLint("NewApi")
public class WebFragment extends BaseWebFragment {
    /**
     * Bundle key for the title bar text; this key and the ones below are read in onCreateImpl.
     */
    public static String TITLE = "title";

    public static String WEBURL = "weburl";

    public static String SLIDABLE = "slidable";

    public static String FROM = "from";

    public static String SHAREURL = "shareUrl";

    /**
     * 交互
     */
    private boolean mCallBackJs;

    protected HybirdWebView mWebView;

    private OnFinishListener mOnFinishListener;

    protected String mTitle;

    protected String mWebUrl;

    protected String shareUrl;

    /**
     * One-based position shown in the studentRankDetail title, set by the indexchange call.
     */
    protected String mPosition;

    /**
     * Printed after the slash in the studentRankDetail title.
     */
    protected String mTotal;

    protected String mFrom;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // Sliding stays enabled when there are no arguments or no slidable key.
        setSlideable(getArguments() != null ? getArguments().getBoolean(SLIDABLE, true) : true);
        mTitle = getArguments().getString(TITLE);
        // The "" default keeps mWebUrl non-null for the contains checks in onCreateViewImpl.
        mWebUrl = getArguments().getString(WEBURL, "");
        mFrom = getArguments().getString(FROM);
        shareUrl = getArguments().getString(SHAREURL);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        // A URL carrying hideTitleBar=true clears the title, so the branch below hides the title
        // bar.
        if (mWebUrl.contains("hideTitleBar=true")) {
            mTitle = "";
        }
        if (!TextUtils.isEmpty(mTitle)) {
            getTitleBar().setTitleVisible(true);

            // The rank-detail source adds a position/total suffix: title "Rank", position "3" and
            // total "10" give "Rank3/10".
            if (!TextUtils.isEmpty(mFrom) && "studentRankDetail".equals(mFrom)) {
                getTitleBar().setTitle(mTitle + mPosition + "/" + mTotal);
            } else {
                getTitleBar().setTitle(mTitle);
            }

        } else {
            getTitleBar().setTitleVisible(false);
        }
        RelativeLayout container = new RelativeLayout(getContext());
        mWebView = new HybirdWebView(getActivity());
        container.addView(mWebView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // The view is handed to the base class before its settings and clients are set and before
        // loadUrl.
        setWebView(mWebView);
        // A fixed 100 percent text zoom keeps page text from following the system font scale.
        mWebView.getSettings().setTextZoom(100);
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                String decodeWebUrl = "";
                try {
                     // The URL is decoded first so an encoded hideTitleBar%3Dtrue still hides the
                     // bar; if decoding throws, decodeWebUrl stays empty and the hide check is
                     // skipped.
                     decodeWebUrl = URLDecoder.decode(mWebUrl,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (!TextUtils.isEmpty(decodeWebUrl) && decodeWebUrl.contains("hideTitleBar=true")) {
                    getTitleBar().setTitleVisible(false);
                } else if (TextUtils.isEmpty(mTitle)) {
                    getTitleBar().setTitleVisible(true);
                    getTitleBar().setTitle(title);
                }
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView webView, final int newProgress) {
                // The analytics hooks wrap the default progress handling on both sides.
                VdsAgent.onProgressChangedStart(webView, newProgress);
                super.onProgressChanged(webView, newProgress);
                VdsAgent.onProgressChangedEnd(webView, newProgress);
            }
        });
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.loadUrl(mWebUrl);
        return container;
    }


    @Override
    public boolean onCallMethodImpl(String action, Hashtable<String, String> params) {
        // Only the rank-detail source handles indexchange; every other action or source goes to
        // the base class.
        if (!TextUtils.isEmpty(mFrom) && mFrom.equals("studentRankDetail")) {
            if ("indexchange".equals(action)) {
                // The index is zero-based: "2" becomes position "3". A missing or non-numeric
                // value throws NumberFormatException.
                int index = Integer.parseInt(params.get("index"));
                mPosition =  (index + 1) + "";
                getTitleBar().setTitle(mTitle + mPosition + "/" + mTotal);
                return true;
            }
        }
        return super.onCallMethodImpl(action, params);
    }

    public void reload() {
        // reload can run before onCreateViewImpl has created the view, hence the null check.
        if (mWebView != null){
            mWebView.reload();
        }
    }


    @Override
    public void setVisibleToUser(boolean visible) {
        super.setVisibleToUser(visible);
        // The first visible event only sets mCallBackJs; each later one runs handleJSByNative in
        // the page.
        if (visible) {
            if (mCallBackJs) {
                runJs("handleJSByNative");
            } else {
                mCallBackJs = true;
            }
        }
    }

    @Override
    public void onResumeImpl() {
        super.onResumeImpl();
        // WebView.onResume and onPause are public only from API 11, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        }
    }

    @Override
    public void onPauseImpl() {
        super.onPauseImpl();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        }
    }

    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }

    @Override
    protected Animation getAnimationOut() {
        // No exit animation is returned before the fragment is initialised.
        if (!isInited()) {
            return null;
        }
        // Moves the view from its own x to one full width to the right, with y unchanged, over 300
        // ms at constant speed.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        // The listener is told only after the base class has finished its destroy work.
        if (mOnFinishListener != null) {
            mOnFinishListener.onFinish();
        }
    }

    public void setOnFinishListener(OnFinishListener listener) {
        mOnFinishListener = listener;
    }

    public interface OnFinishListener {
        public void onFinish();
    }

}
