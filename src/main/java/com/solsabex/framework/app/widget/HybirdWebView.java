/*
 * Sets itself up in both constructors through init, which turns on JavaScript and DOM storage and
 * installs one WebViewClient. That client checks every navigation against METHOD_PREFIX: a match
 * is cancelled and passed as a string to the listener, and anything else loads normally. Page
 * start and finish events go to the listener after the default handling. The listener is read at
 * each callback, so it can be set or replaced after loading has begun, and while it is null every
 * event is dropped.
 */
package com.solsabex.framework.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A WebView for the app's hybrid pages. JavaScript and DOM storage are on. A page calls the app
 * by navigating to {@code hybird://method/<name>?<key>=<value>&...}; such a navigation is not
 * loaded but handed to the {@link HybirdListener}, which the web fragment sets. Page start and
 * finish are reported to it too.
 */
public class HybirdWebView extends WebView {

    /**
     * Matched with a case-sensitive startsWith, so the URL must begin with exactly this text.
     */
    public static final String METHOD_PREFIX = "hybird://method/";

    private HybirdListener hybirdListener;

    public HybirdWebView(Context context) {
        super(context);
        init();
    }

    public HybirdWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith(METHOD_PREFIX)) {
                    if (hybirdListener != null) {
                        hybirdListener.onCallMethod(url);
                    }
                    // True cancels the load even when no listener is set, so a method URL is never
                    // loaded.
                    return true;
                }
                // False lets the WebView load ordinary URLs itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (hybirdListener != null) {
                    hybirdListener.onPageStarted(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (hybirdListener != null) {
                    hybirdListener.onPageFinished(url);
                }
            }
        });
    }

    public void setHybirdListener(HybirdListener listener) {
        this.hybirdListener = listener;
    }

    /**
     * What the page asks of the app, and its loading progress.
     */
    public interface HybirdListener {

        /**
         * A navigation to a {@code hybird://method/} URL, passed whole (with its query).
         */
        void onCallMethod(String url);

        void onPageStarted(String url);

        void onPageFinished(String url);
    }
}
