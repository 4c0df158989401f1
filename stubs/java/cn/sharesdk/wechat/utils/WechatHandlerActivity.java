// Stand-in for ShareSDK's cn.sharesdk.wechat.utils.WechatHandlerActivity (ShareSDK is not served by
// any Maven registry). No WeChat client exists here, so no request ever reaches these callbacks.
package cn.sharesdk.wechat.utils;

import android.app.Activity;

/**
 * Activity that WeChat opens (as the app's wxapi.WXEntryActivity) to hand over a message; the two
 * callbacks receive a request to open the app and a request to show a message.
 */
public class WechatHandlerActivity extends Activity {

    public void onGetMessageFromWXReq(WXMediaMessage msg) {
    }

    public void onShowMessageFromWXReq(WXMediaMessage msg) {
    }
}
