/*
 * Shows the privacy policy page in a WebView inside a dialog and keeps the confirm and cancel
 * buttons disabled until that page has loaded without error. onViewCreatedImpl binds the views and
 * then calls initWebView, which configures the WebView, starts the load and installs the two
 * clients. Those clients share the loadFailed flag and switch between three states: loading
 * (progress bar), loaded (page and buttons enabled) and error (retry layout). Tapping the retry
 * layout clears the flag and reloads the page. The listener decides what confirm and cancel mean,
 * and key presses are reported as handled.
 */
package com.cyvorio.rc.commons.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.R;

/**
 * Desc:隐私政策弹窗
 */
public class PrivacyDialog extends FrameDialog implements View.OnClickListener {

    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout emptyLayout;
    private TextView confirmButton ,cancelButton;
    private PrivacyDialogListener listener;

    /**
     * Shared by both clients and the retry handler: any load error or a "404" title sets it, it is
     * read when progress reaches 100 to decide whether to reveal the page, and only a retry clears
     * it.
     */
    private boolean loadFailed = false;

    @Override
    public View createDefaultContentView() {
        return View.inflate(getHostContext(), R.layout.dialog_privacy_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        confirmButton = (TextView) view.findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        cancelButton = (TextView) view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
        progressBar = (ProgressBar)view.findViewById(R.id.id_progressbar);
        emptyLayout = (LinearLayout)view.findViewById(R.id.empty_layout);
        emptyLayout.setOnClickListener(this);
        webView = (WebView) view.findViewById(R.id.webview_privacy);
        initWebView();
        // Runs after the load has started; INVISIBLE keeps the WebView's space in the layout while
        // the progress bar shows instead.
        showLoading();
    }

    private void initWebView(){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        // (int) (100 * 1.3) gives a text zoom of 130 percent.
        webSettings.setTextZoom((int) (100 * 1.3));
        // Both buttons stay disabled until onProgressChanged reaches 100 with no failure recorded,
        // so the user can't answer before the page is shown.
        confirmButton.setEnabled(false);
        cancelButton.setEnabled(false);
        WebView webView0 = webView;
        String loadUrl = "https://app.example/protocol/privacy-protocol-ocr.html";
        webView0.loadUrl(loadUrl);
        // Reports the same load to the VdsAgent instrumentation; it is repeated at each loadUrl
        // call.
        VdsAgent.loadUrl((View) webView0, loadUrl);
        // Both the legacy and the request-based error callbacks are overridden because the
        // platform calls either one depending on API level; each marks the load failed and shows
        // the retry layout when the main page itself fails.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadFailed = true;
                showError();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) {
                    return;
                }
                loadFailed = true;
                showError();
            }
        });

        WebView webView1 = webView;
        WebChromeClient webChromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, final int progress) {
                VdsAgent.onProgressChangedStart(view, progress);
                // When the host context or activity is gone or finishing, it skips all view work
                // but still closes the start/end pair opened above.
                if (getContext() == null || getActivity() == null || getActivity().isFinishing()) {
                    VdsAgent.onProgressChangedEnd(view, progress);
                    return;
                }
                // Only 100 means completion. Example: an error at 40 percent sets loadFailed, so
                // at 100 the progress bar is hidden but the page stays invisible and both buttons
                // stay disabled.
                if (progress == 100) {
                    hideProgress();
                    if (!loadFailed) {
                        webView.setVisibility(View.VISIBLE);
                        confirmButton.setEnabled(true);
                        cancelButton.setEnabled(true);
                        // The confirm text turns white only here, on a successful load; nothing in
                        // this class sets it back after an error or a retry.
                        confirmButton.setTextColor(getResources().getColor(R.color.white));
                    } else {
                        confirmButton.setEnabled(false);
                        cancelButton.setEnabled(false);
                    }
                } else {
                    // Intermediate values are posted through ThreadUtil; progress is final so the
                    // Runnable can capture it.
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });
                }
                VdsAgent.onProgressChangedEnd(view, progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A page whose title contains "404" is treated as failed even though no error
                // callback fired for it.
                if (title.contains("404")) {
                    loadFailed = true;
                    showError();
                }
            }
        };
        webView1.setWebChromeClient(webChromeClient);
        VdsAgent.setWebChromeClient(webView1, webChromeClient);
    }

    private void showLoading() {
        emptyLayout.setVisibility(View.GONE);
        webView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
        // Resetting to 0 makes the next load start from an empty bar.
        progressBar.setProgress(0);
    }

    private void showError() {
        hideProgress();
        webView.setVisibility(View.INVISIBLE);
        // The empty layout is the retry target: its click runs the reload branch in onClick.
        emptyLayout.setVisibility(View.VISIBLE);
        confirmButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // Cancel hands the dialog to the listener and does not close it, so the caller decides.
        // Confirm finishes the dialog only when a listener is set; without one, both buttons do
        // nothing.
        if (id == R.id.cancel){
            if (listener != null){
                listener.onCancel(PrivacyDialog.this);
            }
        }else if (id == R.id.confirm){
            if (listener != null){
                listener.onConfirm();
                finish();
            }
        }else if (id == R.id.empty_layout){
            // The flag is cleared before reloading so a clean reload can enable the buttons.
            // Cancel is not touched here, but showError already left it disabled.
            loadFailed = false;
            confirmButton.setEnabled(false);
            WebView webView1 = webView;
            String loadUrl = "https://app.example/protocol/privacy-protocol-ocr.html";
            webView1.loadUrl(loadUrl);
            VdsAgent.loadUrl((View) webView1, loadUrl);
            showLoading();
        }
    }

    public void setListener(PrivacyDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View createContentView(Bundle bundle) {
        // Builds nothing from the bundle; the layout is inflated only in createDefaultContentView.
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key code, reporting each key event, back included, as handled
        // here.
        return true;
    }

    /**
     * onConfirm is followed by the dialog finishing itself; onCancel receives the dialog because
     * this class leaves closing it to the caller.
     */
    public interface PrivacyDialogListener {

        void onConfirm();
        void onCancel(FrameDialog dialog);
    }
}
