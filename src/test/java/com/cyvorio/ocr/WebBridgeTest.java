package com.cyvorio.ocr;

import static com.cyvorio.ocr.StartTest.agreePrivacy;
import static com.cyvorio.ocr.StartTest.idleUntil;
import static com.cyvorio.ocr.StartTest.pressBack;
import static com.cyvorio.ocr.StartTest.shown;
import static com.cyvorio.ocr.StartTest.texts;
import static com.cyvorio.ocr.StartTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.cyvorio.ocr.modules.composition.ThinkMapFragment;
import com.cyvorio.ocr.modules.login.LoginRegisterFragment;
import com.cyvorio.ocr.modules.model.PushPayload;
import com.cyvorio.rc.commons.dialog.CommonDialog;
import com.cyvorio.rc.commons.helper.DialogUtils;
import com.cyvorio.rc.commons.web.WebFragment;
import com.solsabex.framework.utils.BaseApp;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowToast;
import stubserver.StubServer;

/**
 * The hybrid web page, opened from the app's start by a push that names it: its URL carries the
 * common query, and the page's hybird://method/ calls (made here as the page would, through the
 * WebView's client) act on the app; native code calls the page's JavaScript back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebBridgeTest.RecordingWebView.class)
public class WebBridgeTest {

    /** The host's WebView, keeping every URL loaded (the page's JavaScript calls among them). */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so loads from every WebView, second windows included, land in one list.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }
    }

    private MainActivity activity;
    private WebFragment web;
    private WebView page;

    @Before
    public void openPageFromPush() throws Exception {
        RecordingWebView.loaded.clear();
        StubServer.stop();
        StubServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        agreePrivacy(activity);
        // The token must be present because the page URL checked later starts with it.
        idleUntil(() -> BaseApp.getUserInfo() != null && !BaseApp.getUserInfo().token.isEmpty());
        // newIntent hands the push to the existing activity rather than building a new one, and
        // the page opens on top of the screens already shown.
        PushPayload<?> payload = new PushPayload<Object>(new JSONObject()
                .put("msgType", 16).put("title", "活动").put("webUrl", "https://qa.example:8001/web/activity/a.html"));
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("pushItem", payload));
        idleUntil(() -> top(activity) instanceof WebFragment);
        web = (WebFragment) top(activity);
        page = webView(web.getView());
    }

    /**
     * Returns the first WebView in depth-first order, or null if the tree has none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page navigates to a hybird:// URL. */
    private void call(WebView target, String method) {
        // true means the client took the URL itself, so a hybird call the bridge ignored fails
        // here; idle() then runs what the handler posted.
        assertTrue(shadowOf(target).getWebViewClient().shouldOverrideUrlLoading(target, "hybird://method/" + method));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Encodes values as a form query in UTF-8, so a space becomes "+". The clipboard check shows
     * "邀请码 8866" coming back with its space.
     */
    private static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }

    /**
     * Reads only the first page's last load, which after a callback is the javascript: URL.
     */
    private String lastJs() {
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void pageCarriesTheCommonQueryAndSetsItsTitleStatesAndClipboard() throws Exception {
        String url = shadowOf(page).getLastLoadedUrl();
        // The common query follows the push's webUrl directly: token first, then source, with
        // productId further on.
        assertTrue(url, url.startsWith("https://qa.example:8001/web/activity/a.html?token="
                + BaseApp.getUserInfo().token + "&source=androidOCR"));
        assertTrue(url.contains("&productId=9"));

        call(page, "setTitle?title=" + enc("本周报告"));
        assertTrue(texts(web.getTitleBar()).contains("本周报告"));
        // A title makes the title bar visible; the empty title in the queue below hides it again.
        assertEquals(View.VISIBLE, web.getTitleBar().getVisibility());
        call(page, "showLoading");
        assertEquals(View.VISIBLE, web.getLoadingView().getVisibility());
        call(page, "showEmpty?hint=" + enc("暂无报告"));
        assertEquals(View.VISIBLE, web.getEmptyView().getVisibility());
        assertTrue(texts(web.getEmptyView()).contains("暂无报告"));
        call(page, "showContent");
        assertEquals(View.GONE, web.getEmptyView().getVisibility());
        assertEquals(View.GONE, web.getLoadingView().getVisibility());

        // A queue of calls runs in order; a value may be empty.
        String queue = "[\"hybird://method/setTitle?title=\",\"hybird://method/copy2Clipboard?content="
                + enc("邀请码 8866") + "\"]";
        // The queue is a JSON array of full hybird URLs, encoded as a single parameter; its
        // entries run in array order.
        call(page, "cmdQueue?cmdQueue=" + enc(queue));
        assertEquals(View.GONE, web.getTitleBar().getVisibility());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 8866", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("成功复制到粘贴板"));
    }

    @Test
    public void nativeCallsThePageBackForBackAlertsAndShares() throws Exception {
        // handleBack=1 hands back to the page: the press counts as handled, the page gets
        // onBackPressed(), and the fragment stays.
        call(page, "handleBack?handleBack=1");
        assertTrue(pressBack(activity));
        assertEquals("javascript:onBackPressed()", lastJs());
        assertTrue(top(activity) instanceof WebFragment);

        call(page, "showAlert?title=" + enc("提示") + "&msg=" + enc("确定离开吗") + "&jsCallBack=onAlert");
        idleUntil(() -> top(activity) instanceof CommonDialog);
        assertTrue(texts(top(activity).getView()).contains("确定离开吗"));
        activity.findViewById(R.id.dialog_common_confirm).performClick();
        // jsCallBack names the page function that gets the button. The test checks the recorded
        // list rather than lastJs, so a later load can't hide this call.
        assertTrue(RecordingWebView.loaded.contains("javascript:onAlert(\"confirm\")"));
        idleUntil(() -> !shown(activity, CommonDialog.class));

        // The share completes (as the SDK reports it): the page hears success.
        call(page, "doShare?platform=WX&data=" + enc("{\"title\":\"分享\",\"url\":\"https://qa.example:8001/web/s.html\"}")
                + "&jsCallBack=onShare");
        // The callback is already loaded when call() returns, because its idle ran the share's
        // result.
        assertEquals("javascript:onShare(\"success\")", lastJs());

        // Shown again after a screen over it closes: the page is told.
        call(page, "openNewWindow?url=" + enc("https://qa.example:8001/web/more.html"));
        // Clearing here leaves only loads caused by closing the new window.
        RecordingWebView.loaded.clear();
        assertTrue(pressBack(activity));
        assertTrue(RecordingWebView.loaded.contains("javascript:handleJSByNative()"));
    }

    @Test
    public void pageOpensWindowsScreensAndOtherApps() throws Exception {
        // The second window loads the decoded URL exactly, with no common query added.
        call(page, "openNewWindow?title=" + enc("详情") + "&url=" + enc("https://qa.example:8001/web/detail.html?id=3"));
        WebFragment second = (WebFragment) top(activity);
        WebView secondPage = webView(second.getView());
        assertEquals("https://qa.example:8001/web/detail.html?id=3", shadowOf(secondPage).getLastLoadedUrl());
        int reloads = shadowOf(page).getReloadInvocations();
        // exit with refresh=1 closes the second window and reloads the page that opened it, one
        // more reload than counted before.
        call(secondPage, "exit?refresh=1");
        assertTrue(top(activity) == web);
        // The page that opened the window reloads.
        assertEquals(reloads + 1, shadowOf(page).getReloadInvocations());

        // The number becomes a tel: URI on an ACTION_DIAL intent started from the activity.
        call(page, "tel?phoneNumber=4001234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4001234567", dial.getDataString());

        // WeChat and Taobao open only when installed.
        call(page, "openAPP?scheme=" + enc("weixin://"));
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("请先下载微信"));
        call(page, "jumpTaobao?shop_id=5566");
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("未安装淘宝"));
        // Neither the activity nor the application started anything while the packages were
        // missing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        install("com.tencent.mm");
        install("com.taobao.taobao");
        call(page, "openAPP?scheme=" + enc("weixin://"));
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        call(page, "jumpTaobao?id=778899");
        assertEquals("taobao://item.taobao.com/item.htm?id=778899",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        call(page, "gotoXMind");
        idleUntil(() -> shown(activity, ThinkMapFragment.class));
        call(page, "gotoLogin");
        idleUntil(() -> shown(activity, LoginRegisterFragment.class));
    }

    /**
     * Only packageName is set, which is enough for the shadow package manager to report the
     * package as installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void messageDialogsWaitInTheQueueAndBackClosesThem() throws Exception {
        // Both dialogs target the web fragment; the second waits unadded until back closes the
        // first, and then a back on the second returns to the page.
        CommonDialog first = DialogUtils.showMessageDialog(activity, "第一", "好", "", "第一条消息", null);
        CommonDialog second = DialogUtils.showMessageDialog(activity, "第二", "好", "", "第二条消息", null);
        first.show(web);
        second.show(web);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(top(activity) == first);
        assertFalse(second.isAdded());

        assertTrue(pressBack(activity));
        idleUntil(() -> top(activity) == second);
        assertTrue(texts(second.getView()).contains("第二条消息"));
        assertTrue(pressBack(activity));
        idleUntil(() -> top(activity) == web);
    }
}
