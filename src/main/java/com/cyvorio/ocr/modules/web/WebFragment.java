/*
 * Shows one web page in a full-size hybrid web view, using the title, URL, source tag, share URL
 * and slidable flag from the fragment arguments. The title bar follows the page title, unless the
 * URL contains hideTitleBar=true or the fragment was opened from studentRankDetail, where the
 * title gets a rank counter. The page's indexchange command updates that counter. All other page
 * commands go to the base class dispatcher. The web view follows the fragment through resume,
 * pause, destroy, reload and reappearance, and is notified through handleJSByNative when it
 * becomes visible again.
 */
package com.cyvorio.ocr.modules.web;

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
import com.solsabex.framework.app.widget.HybirdWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Hashtable;

@SuppressLint("NewApi")
public class WebFragment extends BaseWebFragment {

    /**
     * Argument keys, also used by BaseWebFragment.openNewWindow when it builds a new WebFragment.
     */
    public static String KEY_TITLE = "title";
    public static String KEY_URL = "weburl";
    public static String KEY_FROM = "from";
    public static String KEY_SHARE_URL = "shareUrl";
    public static String KEY_SLIDABLE = "slidable";

    protected HybirdWebView webView2;

    protected String url;
    protected String title;
    protected String from;
    protected String shareUrl;
    /**
     * Rank counter shown after the title as title + rankIndex + "/" + rankTotal; rankIndex is
     * updated by the indexchange command.
     */
    protected String rankIndex;
    protected String rankTotal;
    private ReleaseListener releaseListener;
    /**
     * False until the first time the fragment becomes visible, so that first appearance is not
     * reported to the page.
     */
    private boolean visibilityChecked;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // Sliding defaults to true when there are no arguments or the flag is absent; the URL
        // defaults to an empty string.
        setSlideable(getArguments() != null ? getArguments().getBoolean(KEY_SLIDABLE, true) : true);
        title = getArguments().getString(KEY_TITLE);
        url = getArguments().getString(KEY_URL, "");
        from = getArguments().getString(KEY_FROM);
        shareUrl = getArguments().getString(KEY_SHARE_URL);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        // A URL asking to hide the title bar clears the title, which takes the branch that hides
        // it.
        if(url.contains("hideTitleBar=true")){
            title = "";
        }
        if (!TextUtils.isEmpty(title)) {
            getTitleBar().setTitleVisible(true);
            if (!TextUtils.isEmpty(from) && "studentRankDetail".equals(from)) {
                // For example, title "Rank ", rankIndex "3" and rankTotal "10" display as Rank
                // 3/10.
                getTitleBar().setTitle(title + rankIndex + "/" + rankTotal);
            } else {
                getTitleBar().setTitle(title);
            }
        } else {
            getTitleBar().setTitleVisible(false);
        }
        RelativeLayout rlContainer = new RelativeLayout(getContext());
        webView2 = new HybirdWebView(getActivity());
        rlContainer.addView(webView2,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // initWebView stores this view in the base class, so callJavascript targets it. Text zoom
        // is then fixed at 100 so the page ignores the system font scale.
        initWebView(webView2);
        webView2.getSettings().setTextZoom(100);
        WebChromeClient chromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView webView, int i) {
                VdsAgent.onProgressChangedStart(webView, i);
                super.onProgressChanged(webView, i);
                VdsAgent.onProgressChangedEnd(webView, i);
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                // The URL is decoded on every title, so an encoded hideTitleBar%3Dtrue still
                // matches. When decoding gives an empty string, the page title is always shown.
                String url2 = "";
                try {
                    url2 = URLDecoder.decode(url,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if(!TextUtils.isEmpty(url2)){
                    if(url2.contains("hideTitleBar=true")){
                        getTitleBar().setTitleVisible(false);
                    }else{
                        getTitleBar().setTitleVisible(true);
                        getTitleBar().setTitle(s);
                    }
                }else{
                    getTitleBar().setTitleVisible(true);
                    getTitleBar().setTitle(s);
                }
                super.onReceivedTitle(webView, s);
            }

        };
        webView2.setWebChromeClient(chromeClient);
        if (VdsAgent.isRightClass("com/solsabex/framework/app/widget/HybirdWebView", "setWebChromeClient",
                "(Landroid/webkit/WebChromeClient;)V", "android/webkit/WebView")) {
            VdsAgent.setWebChromeClient((WebView) webView2, chromeClient);
        }
        webView2.setVerticalScrollBarEnabled(false);
        webView2.setHorizontalScrollBarEnabled(false);
        // Loads the argument URL and, when the class check matches, also reports the load to
        // VdsAgent, as callJavascript does.
        webView2.loadUrl(url);
        if (VdsAgent.isRightClass("com/solsabex/framework/app/widget/HybirdWebView", "loadUrl", "(Ljava/lang/String;)V",
                "android/webkit/WebView")) {
            VdsAgent.loadUrl((View) webView2, url);
        } else if (VdsAgent.isRightClass("com/solsabex/framework/app/widget/HybirdWebView", "loadUrl",
                "(Ljava/lang/String;)V", "com/tencent/smtt/sdk/WebView")) {
            VdsAgent.loadUrl((View) webView2, url);
        }
        return rlContainer;
    }

    @Override
    public boolean onJsMethod(String methodName, Hashtable<String, String> params) {
        // Handled here only for the studentRankDetail source. The index is zero-based: for
        // example, index "2" shows as 3. Returning true keeps the command away from the base
        // dispatcher.
        if (!TextUtils.isEmpty(from) && from.equals("studentRankDetail") && "indexchange".equals(methodName)) {
            rankIndex = (Integer.parseInt(params.get("index")) + 1) + "";
            getTitleBar().setTitle(title + rankIndex + "/" + rankTotal);
            return true;
        }
        return super.onJsMethod(methodName, params);
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        super.setVisibleToUser(isVisibleToUser);
        // The first visible event only sets the flag. Each later one calls the page's
        // handleJSByNative, so the page hears about returns to the screen, not the first display.
        if (isVisibleToUser) {
            if (visibilityChecked) {
                callJavascript("handleJSByNative");
            } else {
                visibilityChecked = true;
            }
        }
    }

    /**
     * Called by the base class exit command when a child window asks its parent to refresh.
     */
    public void reloadPage() {
        if (webView2 != null) {
            webView2.reload();
        }
    }

    @Override
    public void onResumeImpl() {
        super.onResumeImpl();
        // The web view is resumed and paused together with the fragment on Honeycomb or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView2.onResume();
        }
    }

    @Override
    public void onPauseImpl() {
        super.onPauseImpl();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView2.onPause();
        }
    }

    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        if (webView2 != null) {
            webView2.destroy();
        }
    }

    @Override
    protected Animation getAnimationOut() {
        // The exit animation slides the view right by its own width over 300 ms at constant speed;
        // no animation is used before the fragment is initialised.
        if (!isInited()) return null;

        Animation animOut = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        animOut.setDuration(300);
        animOut.setInterpolator(new LinearInterpolator());
        return animOut;
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        // The release listener, when one is set, runs after the base class destroy work.
        if (releaseListener != null) {
            releaseListener.release();
        }
    }

    public interface ReleaseListener {
        void release();
    }
}
