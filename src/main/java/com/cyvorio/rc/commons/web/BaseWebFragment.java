package com.cyvorio.rc.commons.web;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import cn.sharesdk.framework.Platform;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.Scene;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.widget.HybirdWebView;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.ThreadUtil;
import com.solsabex.framework.utils.AppUtils;
import com.cyvorio.base.service.share.ShareCallback;
import com.cyvorio.base.service.share.ShareParams;
import com.cyvorio.base.service.share.ShareService;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.dialog.CommonDialog;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.DialogUtils;
import com.cyvorio.rc.commons.helper.FileUtils;
import com.cyvorio.rc.commons.helper.TaobaoUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.LoginHelper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Scene(value = "base_web_fragment")
public class BaseWebFragment extends BaseUIFragment<BoxFragmentDelegate> {
    /**
     * Looked up in onCreateImpl under a custom service name and used only by JsActions.share.
     */
    private ShareService mShareService;
    private ClipboardManager mClipboardManager;
    /**
     * When true, each page start shows the loading view and each page finish switches back to
     * content. The page can set it through showLoadingWhenLoadPage, and subclasses through
     * shouldShowLoadingWhenLoadPage.
     */
    private boolean mShowLoadingWhenLoadPage = true;
    /**
     * Set only by the page's handleBack call, and only to true when handleBack is "1". While it is
     * true the back key is consumed and routed to the page's onBackPressed function.
     */
    private boolean mJsHandleBack = false;
    private HybirdWebView mWebView;
    /**
     * The single alert tracked at a time; showAlert closes it before opening another.
     */
    private CommonDialog mCurrentDialog;
    private RouterService moduleManager;

    /**
     * Fetches the services that onCallMethod and JsActions rely on, so a dispatched call that
     * arrives before this runs finds these fields null.
     */
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        mShareService = (ShareService) getActivity().getSystemService("service_share");
        mClipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        moduleManager = (RouterService) getActivity().getSystemService("com.cyvorio.module_manager");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mJsHandleBack) {
            // Returning true keeps the host from handling back itself, which leaves the decision
            // to leave with the page script.
            runJs("onBackPressed");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Must be called before the page loads so that the user agent and the hybrid listener are in
     * place. Every later runJs call targets the view stored here.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public void setWebView(HybirdWebView webView) {
        mWebView = webView;
        // 在4.4及以上版本的可调试构建中开启远程调试
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The hardware layer is requested only on API 16 and above; older versions keep the
        // default layer type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        String UA = webView.getSettings().getUserAgentString();
        String token = LoginHelper.getLoginId();
        if (!TextUtils.isEmpty(token)) {
            // The login id is URL-encoded so that characters such as spaces cannot break the
            // space-separated user agent tokens. If encoding fails, the raw id is kept.
            try {
                token = URLEncoder.encode(token, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        // Example: an id "a b" yields "... token/a+b AppVersion/<version name> APIVersion/3".
        // String concatenation renders a null id as "null".
        String NEW_UA = UA + " AppOS/android" + " AppFrom/cyvoRio" + " token/" + token
                + " AppVersion/" + AppUtils.getVersionName(getActivity()) + " APIVersion/3";
        webView.getSettings().setUserAgentString(NEW_UA);
        webView.setHybirdListener(new HybirdWebView.HybirdListener() {
            @Override
            public void onCallMethod(String url) {
                handleUrlLoading(url);
            }

            @Override
            public void onPageStarted(String url) {
                // The loading view is shown before the subclass hook runs, so an override sees the
                // loading state already applied.
                if (mShowLoadingWhenLoadPage) {
                    getUIFragmentHelper().getBoxLoadingView().showLoading("正在加载中...");
                }
                BaseWebFragment.this.onPageStarted();
            }

            @Override
            public void onPageFinished(String url) {
                if (mShowLoadingWhenLoadPage) {
                    showContent();
                }
                BaseWebFragment.this.onPageFinished();
            }
        });
    }

    /**
     * An empty hook that onClickListener calls for every click; subclasses override it to react.
     */
    protected void onClickSSwebShare(View v) {
    }

    /**
     * Calls a page function by loading a javascript: URL. Invalid names are logged and dropped
     * before anything is built.
     */
    public void runJs(String jsFuncName, String... paramValues) {
        if (!isFunctionName(jsFuncName)) {
            LogUtils.log("dev_user", "invalid js function name:" + jsFuncName);
            return;
        }
        // Example: runJs("app.cb", "ok", "a\"b") builds javascript:app.cb("ok","a\"b").
        // JSONObject.quote escapes quotes and backslashes, so an argument cannot close its string
        // literal.
        StringBuffer sb = new StringBuffer();
        sb.append("javascript:");
        sb.append(jsFuncName);
        sb.append("(");
        if (paramValues != null && paramValues.length > 0) {
            for (int i = 0; i < paramValues.length; i++) {
                if (i == 0) {
                    sb.append(JSONObject.quote(paramValues[i]));
                } else {
                    sb.append("," + JSONObject.quote(paramValues[i]));
                }
            }
        }
        sb.append(")");
        // Without a view, the built call is discarded silently.
        if (mWebView != null) {
            mWebView.loadUrl(sb.toString());
        }
    }

    /**
     * Accepts one or more Java-style identifiers joined by dots, such as "app.onBack". The -1
     * split limit keeps trailing empty parts, so "app." and "a..b" are rejected.
     */
    private static boolean isFunctionName(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        for (String part : name.split("\\.", -1)) {
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                return false;
            }
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public void shouldShowLoadingWhenLoadPage(boolean should) {
        mShowLoadingWhenLoadPage = should;
    }


    /**
     * An empty hook run after the listener's loading handling on each page start.
     */
    public void onPageStarted() {

    }

    public void onPageFinished() {
    }

    /**
     * Called by JsActions.openWindow after the new WebFragment has been shown; it does nothing
     * here.
     */
    public void openNewFragment(String title, String url) {

    }

    public void handleUrlLoading(String url) {
        // Any exception from parsing or dispatch, such as a malformed percent escape that
        // URLDecoder rejects, ends the call with no trace.
        try {
            String uri = url.replace("hybird://method/", "");
            if (uri.indexOf("?") != -1) {
                String methodName = uri.substring(0, uri.indexOf("?"));
                String param = uri.replace(methodName + "?", "");

                String[] paramGroup = param.split("&");
                Hashtable<String, String> params = new Hashtable<String, String>();
                for (int i = 0; i < paramGroup.length; i++) {
                    // Each pair is split at the first "=" only, so values may contain "=". A bare
                    // key maps to an empty string, a repeated key keeps its last value, and an
                    // empty query yields the single key "".
                    String[] paramArr = paramGroup[i].split("=", 2);
                    String key = URLDecoder.decode(paramArr[0], "UTF-8");
                    String value = paramArr.length > 1 ? URLDecoder.decode(paramArr[1], "UTF-8") : "";
                    params.put(key, value);
                }
                onCallMethodImpl(methodName, params);
            } else {
                // With no query, an empty table is passed, so onCallMethod never receives null
                // from this path.
                String methodName = url.replace("hybird://method/", "");
                onCallMethodImpl(methodName, new Hashtable<String, String>());
            }
        } catch (Exception e) {
        }
    }


    /**
     * Always returns false. Exceptions from the dispatch, including a JSONException from a bad
     * cmdQueue array, are printed and swallowed here.
     */
    public boolean onCallMethodImpl(String methodName, Hashtable<String, String> paramTable) {
        try {
            onCallMethod(methodName, paramTable);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    /**
     * Compares the name against a fixed set of commands; unknown names fall through and do
     * nothing. A fresh JsActions is built on each call and reaches this fragment's fields as an
     * inner class.
     */
    private void onCallMethod(String methodName, Hashtable<String, String> paramTable) throws JSONException {
        LogUtils.log("dev_user", "methodName:" + methodName);
        JsActions jsActions = new JsActions();
        if ("exit".equals(methodName)) {
            // handleUrlLoading always supplies a table, so the null branch serves only direct
            // callers of onCallMethodImpl.
            if (paramTable != null) {
                String refresh = paramTable.get("refresh");
                finish();
                // refresh=1 reloads the parent after this fragment finishes, but only when that
                // parent is a WebFragment.
                if ("1".equals(refresh) && getParent() != null && getParent() instanceof WebFragment) {
                    ((WebFragment) getParent()).reload();
                }
            } else {
                finish();
            }
        } else if ("setTitle".equals(methodName)) {
            // An empty or missing title hides the title bar text instead of showing a blank one.
            String title = paramTable.get("title");
            if (!TextUtils.isEmpty(title)) {
                getUIFragmentHelper().getBoxTitleBar().setTitleVisible(true);
                getUIFragmentHelper().getBoxTitleBar().setTitle(title);
            } else {
                getUIFragmentHelper().getBoxTitleBar().setTitleVisible(false);
            }
        } else if ("showLoading".equals(methodName)) {
            getUIFragmentHelper().getBoxLoadingView().showLoading("正在加载中...");
        } else if ("showEmpty".equals(methodName)) {
            String hint = paramTable.get("hint");
            getUIFragmentHelper().getBoxEmptyView().showEmpty("", hint);
        } else if ("showContent".equals(methodName)) {
            showContent();
        } else if ("showLoadingWhenLoadPage".equals(methodName)) {
            String isShow = paramTable.get("isShow");
            // Any value other than "1", including a missing one, turns off the loading view on
            // page loads.
            mShowLoadingWhenLoadPage = "1".equals(isShow);
        } else if ("handleBack".equals(methodName)) {
            String handleBack = paramTable.get("handleBack");
            mJsHandleBack = "1".equals(handleBack);
        } else if ("cmdQueue".equals(methodName)) {
            String cmdQueue = paramTable.get("cmdQueue");
            if (!TextUtils.isEmpty(cmdQueue)) {
                JSONArray jsonArray = new JSONArray(cmdQueue);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String cmd = jsonArray.getString(i);
                    handleUrlLoading(cmd);
                }
            }
        } else if ("copy2Clipboard".equals(methodName)) {
            String content = paramTable.get("content");
            if (!TextUtils.isEmpty(content)) {
                mClipboardManager.setText(content);
                // The confirmation toast is posted through ThreadUtil rather than shown directly
                // inside this call.
                ThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(getActivity(), "成功复制到粘贴板");
                    }
                });
            }
        } else if ("doShare".equals(methodName)) {
            // data carries the share fields as a JSON object string, and jsCallBack names the page
            // function that is told the outcome.
            String platform = paramTable.get("platform");
            String data = paramTable.get("data");
            String jsCallBack = paramTable.get("jsCallBack");
            jsActions.share(platform, data, jsCallBack);
        } else if ("showAlert".equals(methodName)) {
            String title = paramTable.get("title");
            String msg = paramTable.get("msg");
            final String jsCallBack = paramTable.get("jsCallBack");
            String okText = paramTable.get("confirmTxt");
            String cancleText = paramTable.get("cancelTxt");
            // Keeps only one alert open by closing a visible previous one first.
            if (mCurrentDialog != null && mCurrentDialog.isShown()) {
                mCurrentDialog.dismiss();
            }
            // The default button texts are used only when both texts are empty. If only one text
            // is given, the other is passed on as it is.
            if(TextUtils.isEmpty(okText)&&TextUtils.isEmpty(cancleText)){
                mCurrentDialog = DialogUtils.showMessageDialog(getActivity(), title, "确定", "取消", msg, new DialogUtils.DialogClickListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int buttonIndex) {
                        // Button index 0 reports "confirm" and any other index reports "cancel" to
                        // jsCallBack; the dialog then closes itself.
                        if (buttonIndex == 0) {
                            runJs(jsCallBack, "confirm");
                        } else {
                            runJs(jsCallBack, "cancel");
                        }
                        if (dialog != null && dialog.isShown()) {
                            dialog.dismiss();
                        }
                    }
                });
            }else{
                mCurrentDialog = DialogUtils.showMessageDialog(getActivity(), title, okText, cancleText, msg, new DialogUtils.DialogClickListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int buttonIndex) {
                        if (buttonIndex == 0) {
                            runJs(jsCallBack, "confirm");
                        } else {
                            runJs(jsCallBack, "cancel");
                        }
                        if (dialog != null && dialog.isShown()) {
                            dialog.dismiss();
                        }
                    }
                });
            }
            // Shown against this fragment after either branch has assigned mCurrentDialog.
            mCurrentDialog.show(this);
        } else if ("openNewWindow".equals(methodName)) {
            String title = paramTable.get("title");
            String url = paramTable.get("url");
            String slidable = paramTable.get("slidable");
            String refreshable = paramTable.get("refresh");
            // The refresh parameter is read here and forwarded to openWindow.
            jsActions.openWindow(title, url, slidable, refreshable);
        } else if ("tel".equals(methodName)) {
            String phone = paramTable.get("phoneNumber");
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
        } else if ("openAPP".equals(methodName)) {
            String scheme = paramTable.get("scheme");
            if (TextUtils.equals(scheme, "weixin://")) {
                Context context = getContext();
                if (!isWeixinAvilible(context)) {
                    ToastUtils.showToast(getContext(), "请先下载微信");
                    return;
                }
                Intent intent = new Intent();
                ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setComponent(cmp);
                startActivity(intent);

            }
        } else if ("gotoLogin".equals(methodName)) {
            // Routes to the login scene of the main module with no arguments.
            moduleManager.navigate(this, "MODULE_ID_CYVORIO_MAIN", "scene_login", null);//跳到登陆页
        } else if ("jumpTaobao".equals(methodName)) {
            String shupId = paramTable.get("shop_id");
            String id = paramTable.get("id");
            TaobaoUtils.openTaobao(shupId,id);
        }else if ("gotoXMind".equals(methodName)) {
            moduleManager.navigate(this, "MODULE_ID_CYVORIO_MAIN", "scene_think_map", null);//跳到Xmind页
        }
    }


    /**
     * Scans every installed package in order for an exact name match. A null list counts as not
     * installed.
     */
    private boolean isWeixinAvilible(Context context) {
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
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
     * Inner helper for the share and open-window commands. It calls runJs, showFragment and
     * openNewFragment on the enclosing fragment.
     */
    public class JsActions {

        /**
         * For keys missing from data, optString returns "", so unset share fields become empty
         * strings rather than null. An unknown platformType builds the parameters but shares
         * nothing, so jsCallBack is never called.
         */
        public void share(String platformType, String data, final String jsCallBack) {
            try {
                JSONObject jsonObject = new JSONObject(data);
                ShareParams shareParams = new ShareParams();
                shareParams.text = jsonObject.optString("text");
                shareParams.url = jsonObject.optString("url");
                shareParams.description = jsonObject.optString("description");
                String imgPath = jsonObject.optString("imgPath");
                // An empty or undecodable imgPath produces no bitmap and leaves imageData unset. A
                // decoded image is written to a file, and that file path is shared instead of the
                // raw data. Invalid Base64 throws past this JSONException catch and is caught by
                // onCallMethodImpl.
                Bitmap bitmap = base64ToBitmap(imgPath);
                if (bitmap != null) {
                    String screenSaveImgPath = FileUtils.saveScreenshot(bitmap);
                    shareParams.imageData = screenSaveImgPath;
                }
                shareParams.imageUrl = jsonObject.optString("imageUrl");
                shareParams.title = jsonObject.optString("title");
                shareParams.titleUrl = jsonObject.optString("titleUrl");
                shareParams.site = jsonObject.optString("site");
                shareParams.siteUrl = jsonObject.optString("siteUrl");

                // Maps the share outcome to "success", "fail" or "cancel" for the page. An empty
                // jsCallBack gets no call at all.
                ShareCallback shareCallback = new ShareCallback() {
                    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
                        if (!TextUtils.isEmpty(jsCallBack)) {
                            runJs(jsCallBack, "success");
                        }
                    }

                    public void onError(Platform platform, int action, Throwable throwable) {
                        if (!TextUtils.isEmpty(jsCallBack)) {
                            runJs(jsCallBack, "fail");
                        }
                    }

                    public void onCancel(Platform platform, int action) {
                        if (!TextUtils.isEmpty(jsCallBack)) {
                            runJs(jsCallBack, "cancel");
                        }
                    }
                };

                if ("QQ".equals(platformType)) {
                    mShareService.shareToQQ(getActivity(), shareParams, shareCallback);
                } else if ("QQZone".equals(platformType)) {
                    mShareService.shareToQZone(getActivity(), shareParams, shareCallback);
                } else if ("WX".equals(platformType)) {
                    mShareService.shareToWeChat(getActivity(), shareParams, shareCallback);
                } else if ("WXCircle".equals(platformType)) {
                    mShareService.shareToWeChatMoments(getActivity(), shareParams, shareCallback);
                }
            } catch (JSONException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }

        /**
         * Builds the title, URL and slide flag for a new WebFragment, shows it, and then runs the
         * openNewFragment hook for subclasses.
         */
        public void openWindow(String title, String url, String slidable, String refreshable) {
            Bundle args = new Bundle();
            args.putString(WebFragment.TITLE, title);
            args.putString(WebFragment.WEBURL, url);
            args.putBoolean(WebFragment.SLIDABLE, !"1".equals(slidable));
            WebFragment webFragment = (WebFragment) Fragment.instantiate(getActivity(), WebFragment.class.getName(), args);
            showFragment(webFragment);
            openNewFragment(title, url);
        }
    }


    /**
     * Drops everything up to and including the first comma, so a data-URI header such as
     * "data:image/png;base64," is removed. With no comma, indexOf gives -1, so the whole string is
     * decoded. Bytes that BitmapFactory cannot decode give null.
     */
    public static Bitmap base64ToBitmap(String base64Data) {
        String base64Str = base64Data.substring(base64Data.indexOf(",") + 1);
        byte[] bytes = android.util.Base64.decode(base64Str, android.util.Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The click listener that subclasses attach to their views. After the VdsAgent call, each
     * click is forwarded to onClickSSwebShare.
     */
    protected View.OnClickListener onClickListener = new View.OnClickListener() {
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            onClickSSwebShare(v);
        }
    };


    /**
     * Looks up the named class by reflection and invokes its static decode(String). A missing
     * class or method surfaces as one of the declared checked exceptions.
     */
    public static byte[] decodeBase64(String str) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Class<?> clazz = Class.forName("com.sun.org.apache.xerces.internal.impl.dv.util.Base64");
        Method mainMethod = clazz.getMethod("decode", String.class);
        mainMethod.setAccessible(true);
        byte[] result = (byte[]) mainMethod.invoke(null, str);
        return result;
    }

    /**
     * 朋友圈数据改变消息
     */
    @Override
    public void onFriendsDataChange(Intent intent) {
        // Finishes this fragment when the broadcast's action_broadcast extra equals
        // "action_login_success". Other actions and null intents reach only the superclass.
        super.onFriendsDataChange(intent);
        if (intent != null) {
            String action = intent.getStringExtra("action_broadcast");
            if (TextUtils.equals(action, "action_login_success")) {
                finish();
            }
        }
    }
}
