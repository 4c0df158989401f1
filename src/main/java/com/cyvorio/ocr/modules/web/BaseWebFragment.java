package com.cyvorio.ocr.modules.web;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.widget.HybirdWebView;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.ThreadUtil;
import com.solsabex.framework.utils.AppUtils;
import com.cyvorio.base.service.share.ShareContent;
import com.cyvorio.base.service.share.ShareListener;
import com.cyvorio.base.service.share.ShareService;
import com.cyvorio.ocr.modules.UIFragmentHelper;
import com.cyvorio.ocr.utils.DialogUtils;
import com.cyvorio.ocr.utils.ImageUtils;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.ocr.widgets.dialog.CommonDialog;
import com.cyvorio.ocr.widgets.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.ToastUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebFragment extends com.solsabex.framework.app.fragment.BaseWebFragment<UIFragmentHelper> {
    /**
     * Set in initWebView; callJavascript silently does nothing while it is still null.
     */
    private HybirdWebView webView;
    /**
     * Written by the showLoadingWhenLoadPage command: true only when the page sends isShow=1.
     */
    private boolean loadingOnLoadPage = true;
    /**
     * When true, the back key is handed to the page's onBackPressed function instead of the
     * default handling; the page sets it with the handleBack command.
     */
    private boolean handleBack = false;
    private ShareService shareService;
    /**
     * The alert opened by showAlert; kept so that a new alert first dismisses the one still on
     * screen.
     */
    private CommonDialog dialog;
    private ClipboardManager clipboardManager;

    /**
     * Both services are looked up here, so dispatchMethod commands that share or copy depend on
     * onCreateImpl having run first.
     */
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        shareService = (ShareService) getActivity().getSystemService("service_share");
        clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public void onWebReady() {

    }

    /**
     * Returning true consumes the back press, so the fragment is not popped while the page is
     * handling back itself.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && handleBack) {
            callJavascript("onBackPressed");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Configures the web view before handing it to the base class, so the user agent is already
     * set when the base class sets up the view.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void initWebView(HybirdWebView webView) {
        this.webView = webView;
        // Remote inspection of web content is switched on only for debuggable builds on KitKat or
        // later.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // The app details are appended to the stock user agent so the page can read them from each
        // request. For example, a login id "a b" becomes token/a+b after URL encoding, followed by
        // AppVersion/<version name> APIVersion/3.
        String userAgent = webView.getSettings().getUserAgentString();
        String token = LoginHelper.getLoginId();
        // An empty login id is not encoded and goes into the user agent unchanged.
        if (!TextUtils.isEmpty(token)) {
            try {
                token = URLEncoder.encode(token, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        webView.getSettings().setUserAgentString(userAgent + " AppOS/android AppFrom/cyvoRio token/" + (token
                ) + " AppVersion/" + AppUtils.getVersionName(getActivity()) + " APIVersion/3");
        super.initWebView(webView);
    }


    /**
     * 调用页面中的JS方法
     *
     * @param methodName JS方法名
     * @param params     参数
     */
    @Override
    public void callJavascript(String methodName, String... params) {
        // Builds a javascript: URL that calls the function with every argument as a single-quoted
        // string. For example, ("cb", "success", "x") gives javascript:cb('success','x'), and no
        // arguments gives javascript:cb().
        StringBuffer sb = new StringBuffer();
        sb.append("javascript:");
        sb.append(methodName);
        sb.append("(");
        if (params != null && params.length > 0) {
            for (int i = 0; i < params.length; i++) {
                if (i == 0) {
                    sb.append("'" + params[i] + "'");
                } else {
                    sb.append(",'" + params[i] + "'");
                }
            }
        }
        sb.append(")");
        if (webView != null) {
            String script = sb.toString();
            webView.loadUrl(script);
            // After the normal load, the same script is also passed to VdsAgent.loadUrl when
            // VdsAgent.isRightClass matches HybirdWebView against either of the two WebView base
            // classes named.
            if (VdsAgent.isRightClass("com/solsabex/framework/app/widget/HybirdWebView", "loadUrl",
                    "(Ljava/lang/String;)V", "android/webkit/WebView")) {
                VdsAgent.loadUrl((View) webView, script);
            } else if (VdsAgent.isRightClass("com/solsabex/framework/app/widget/HybirdWebView", "loadUrl",
                    "(Ljava/lang/String;)V", "com/tencent/smtt/sdk/WebView")) {
                VdsAgent.loadUrl((View) webView, script);
            }
        }
    }

    /**
     * 处理webView中的自定义跳转
     *
     * @param url hybird://method/ 开头的地址
     */
    public void handleHybirdUrl(String url) {
        try {
            String path = url.replace("hybird://method/", "");
            if (path.indexOf("?") != -1) {
                String methodName = path.substring(0, path.indexOf("?"));
                String[] paramStrs = path.replace(methodName + "?", "").split("&");
                Hashtable<String, String> params = new Hashtable<String, String>();
                for (int i = 0; i < paramStrs.length; i++) {
                    String[] s = paramStrs[i].split("=");
                    params.put(URLDecoder.decode(s[0], "UTF-8"), URLDecoder.decode(s[1], "UTF-8"));
                }
                dispatchMethod(methodName, params);
            } else {
                dispatchMethod(url.replace("hybird://method/", ""), null);
            }
        } catch (Exception e) {

        }

    }

    /**
     * Wraps the share and new-window actions that dispatchMethod calls with values taken from the
     * parameter table.
     */
    public class JsBridge {
        /**
         * shareParams is a JSON object of share fields, and objectPath picks the target: QQ,
         * QQZone, WX or WXCircle. Any other value builds the content but shares nothing. Malformed
         * JSON is only logged, and no callback fires.
         */
        public void share(final String objectPath, final String shareParams, final String jsCallBack) {
            try {
                JSONObject jsonObject = new JSONObject(shareParams);
                ShareContent params = new ShareContent();
                params.text = jsonObject.optString("text");
                params.url = jsonObject.optString("url");
                params.description = jsonObject.optString("description");
                // imgPath is treated as base64 image data; imageData is filled only when that data
                // decodes to a bitmap.
                Bitmap bitmap = decodeBase64Bitmap(jsonObject.optString("imgPath"));
                if (bitmap != null) {
                    params.imageData = ImageUtils.bitmapToBytes(bitmap);
                }
                params.imageUrl = jsonObject.optString("imageUrl");
                params.title = jsonObject.optString("title");
                params.titleUrl = jsonObject.optString("titleUrl");
                params.site = jsonObject.optString("site");
                params.siteUrl = jsonObject.optString("siteUrl");
                // The listener reports the outcome to the page as the string success, fail or
                // cancel, and only when a callback name was given.
                ShareListener shareListener = new ShareListener() {
                    @Override
                    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                        if (!TextUtils.isEmpty(jsCallBack)) {
                            callJavascript(jsCallBack, "success");
                        }
                    }

                    @Override
                    public void onError(Platform platform, int i, Throwable throwable) {
                        if (!TextUtils.isEmpty(jsCallBack)) {
                            callJavascript(jsCallBack, "fail");
                        }
                    }

                    @Override
                    public void onCancel(Platform platform, int i) {
                        if (!TextUtils.isEmpty(jsCallBack)) {
                            callJavascript(jsCallBack, "cancel");
                        }
                    }
                };
                if ("QQ".equals(objectPath)) {
                    shareService.shareToQQ(getActivity(), params, shareListener);
                } else if ("QQZone".equals(objectPath)) {
                    shareService.shareToQZone(getActivity(), params, shareListener);
                } else if ("WX".equals(objectPath)) {
                    shareService.shareToWeChat(getActivity(), params, shareListener);
                } else if ("WXCircle".equals(objectPath)) {
                    shareService.shareToWeChatMoments(getActivity(), params, shareListener);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }

        /**
         * slidable equal to "1" turns sliding off for the new window; any other value, including
         * null, leaves it on. The new WebFragment reads its title, URL and slidable flag back from
         * these bundle keys.
         */
        public void openNewWindow(String title, String url, String slidable, String refresh) {
            Bundle bundle = new Bundle();
            bundle.putString(WebFragment.KEY_TITLE, title);
            bundle.putString(WebFragment.KEY_URL, url);
            bundle.putBoolean(WebFragment.KEY_SLIDABLE, !"1".equals(slidable));
            WebFragment fragment = (WebFragment) Fragment.instantiate(getActivity(), WebFragment.class.getName(), bundle);
            showFragment(fragment);
            // Subclasses are told about the window only after showFragment has been called.
            onWindowOpened(title, url);
        }
    }

    /**
     * Every command goes to dispatchMethod, and errors there are only logged. The method always
     * returns false.
     */
    @Override
    public boolean onJsMethod(String methodName, Hashtable<String, String> params) {
        try {
            dispatchMethod(methodName, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs one page command by name; unknown names do nothing. Most branches read the parameter
     * table directly. The JsBridge is created on every call, whether or not the branch uses it.
     */
    private void dispatchMethod(String methodName, final Hashtable<String, String> params) throws JSONException {
        LogUtils.log("webdebug","methodName:"+methodName);
        final JsBridge bridge = new JsBridge();
        if ("exit".equals(methodName)) {
            if (params != null) {
                String shouldRefresh = params.get("refresh");
                // The fragment is finished before the parent is reloaded. The parent is reloaded
                // only when refresh is "1" and the parent is a WebFragment.
                finish();
                if ("1".equals(shouldRefresh) && getParent() != null && getParent() instanceof WebFragment) {
                    ((WebFragment) getParent()).reloadPage();
                }
            } else {
                finish();
            }
        } else if ("setTitle".equals(methodName)) {
            String title = params.get("title");
            // An empty or missing title hides the title bar's title instead of showing blank text.
            if (!TextUtils.isEmpty(title)) {
                getUIFragmentHelper().getTitleBar().setTitleVisible(true);
                getUIFragmentHelper().getTitleBar().setTitle(title);
            } else {
                getUIFragmentHelper().getTitleBar().setTitleVisible(false);
            }
        } else if ("showLoading".equals(methodName)) {
            getUIFragmentHelper().getLoadingView().showLoading(
                    "正在加载中...");
        } else if ("showEmpty".equals(methodName)) {
            getUIFragmentHelper().getEmptyView().showEmpty("", params.get("hint"));
        } else if ("showContent".equals(methodName)) {
            showContent();
        } else if ("showLoadingWhenLoadPage".equals(methodName)) {
            loadingOnLoadPage = "1".equals(params.get("isShow"));
        } else if ("handleBack".equals(methodName)) {
            handleBack = "1".equals(params.get("handleBack"));
        } else if ("cmdQueue".equals(methodName)) {
            String cmdQueue = params.get("cmdQueue");
            if (!TextUtils.isEmpty(cmdQueue)) {
                JSONArray cmdArray = new JSONArray(cmdQueue);
                for (int i = 0; i < cmdArray.length(); i++) {
                    String cmd = cmdArray.getString(i);
                    handleHybirdUrl(cmd);
                }
            }
        } else if ("copy2Clipboard".equals(methodName)) {
            String content = params.get("content");
            if (!TextUtils.isEmpty(content)) {
                clipboardManager.setText(content);
                // The toast is posted through ThreadUtil.post, not shown directly.
                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(getActivity(), "成功复制到粘贴板");
                    }
                });
            }
        } else if ("doShare".equals(methodName)) {
            bridge.share(params.get("platform"), params.get("data"), params.get("jsCallBack"));
        } else if ("showAlert".equals(methodName)) {
            final String title = params.get("title");
            String msg = params.get("msg");
            final String jsCallBack = params.get("jsCallBack");
            String confirmTxt = params.get("confirmTxt");
            String cancelTxt = params.get("cancelTxt");
            // At most one alert is on screen: a visible one is dismissed before a new one is
            // built.
            if (dialog != null && dialog.isShown()) {
                dialog.dismiss();
            }
            // When the page gives neither button text, the default confirm and cancel labels are
            // used. Otherwise both given texts are used, and either may be empty.
            if (TextUtils.isEmpty(confirmTxt) && TextUtils.isEmpty(cancelTxt)) {
                dialog = DialogUtils.createMessageDialog(getActivity(), title, "确定", "取消", msg, new DialogUtils.OnDialogButtonListener() {
                    @Override
                    public void onItemClick(FrameDialog dialog, int index) {
                        // Index 0 is the confirm button and reports confirm; every other index
                        // reports cancel.
                        if (index == 0) {
                            callJavascript(jsCallBack, "confirm");
                        } else {
                            callJavascript(jsCallBack, "cancel");
                        }
                        if (dialog != null && dialog.isShown()) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                dialog = DialogUtils.createMessageDialog(getActivity(), title, confirmTxt, cancelTxt, msg, new DialogUtils.OnDialogButtonListener() {
                    @Override
                    public void onItemClick(FrameDialog dialog, int index) {
                        if (index == 0) {
                            callJavascript(jsCallBack, "confirm");
                        } else {
                            callJavascript(jsCallBack, "cancel");
                        }
                        if (dialog != null && dialog.isShown()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            dialog.show(this);
        } else if ("openNewWindow".equals(methodName)) {
            bridge.openNewWindow(params.get("title"), params.get("url"), params.get("slidable"), params.get("refresh"));
        } else if ("tel".equals(methodName)) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + params.get("phoneNumber")));
            getActivity().startActivity(intent);
        } else if ("openAPP".equals(methodName)) {
            if (TextUtils.equals(params.get("scheme"), "weixin://")) {
               if (!isWeixinInstalled(getContext())) {
                   ToastUtils.showToast(getContext(), "请先下载微信");
               }
                Intent intent = new Intent();
                ComponentName cmp = new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(cmp);
                startActivity(intent);
            }
        }
    }

    /**
     * Scans every installed package for the name com.tencent.mm. The result is false when the
     * package list is null or has no match.
     */
    private boolean isWeixinInstalled(Context context) {
      List<PackageInfo> pinfo = context.getPackageManager().getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mm")) {
                    return true;
                }
            }
       }
        return false;
    }

    /**
     * 统一处理点击事件
     *
     * @param view 被点击的view
     */
    protected void onViewClicked(View view) {

    }

    /**
     * Shared click listener: it reports the click to VdsAgent, then hands the view to
     * onViewClicked, which subclasses override.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            onViewClicked(view);
        }
    };

    /**
     * Drops everything up to and including the first comma, so a string like
     * data:image/png;base64,<payload> keeps only <payload>. Without a comma, indexOf gives -1 and
     * the whole string is decoded. The result is null when the bytes are not an image
     * BitmapFactory can read.
     */
    public static Bitmap decodeBase64Bitmap(String imageString) {
        //将base64字符解码为图片
        String imgStrs = imageString.substring(imageString.indexOf(",") + 1);
        byte[] buffer = Base64.decode(imgStrs, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
        return bitmap;
    }

    /**
     * Hook for subclasses, called after openNewWindow has shown the new window.
     */
    public void onWindowOpened(String title, String url) {

    }
}
