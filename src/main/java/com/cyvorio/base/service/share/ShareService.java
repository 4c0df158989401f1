package com.cyvorio.base.service.share;

import android.app.Activity;
import android.util.Log;

import com.solsabex.framework.service.Service2;

import cn.sharesdk.framework.Platform;

/**
 * Share service (registered as "service_share"): shares to WeChat, WeChat Moments, QQ and QZone.
 * It stands in for ShareSDK, which is not part of this build: no share client can be reached here,
 * so every share ends the way ShareSDK ends one whose target app is missing, with the callback's
 * onError for that platform and the share action. No share is ever reported complete.
 */
public class ShareService implements Service2 {

    private static final String TAG = "ShareService";

    /** ShareSDK's Platform.ACTION_SHARE. */
    private static final int ACTION_SHARE = 9;

    /** ShareSDK platform names. */
    private static final String WECHAT = "Wechat";
    private static final String WECHAT_MOMENTS = "WechatMoments";
    private static final String QQ = "QQ";
    private static final String QZONE = "QZone";

    public void shareToWeChat(Activity activity, ShareParams params, ShareCallback callback) {
        Platform platform = new Platform(WECHAT);
        callback.onError(platform, ACTION_SHARE, clientMissing(platform));
    }

    public void shareToWeChatMoments(Activity activity, ShareParams params, ShareCallback callback) {
        Platform platform = new Platform(WECHAT_MOMENTS);
        callback.onError(platform, ACTION_SHARE, clientMissing(platform));
    }

    public void shareToQQ(Activity activity, ShareParams params, ShareCallback callback) {
        Platform platform = new Platform(QQ);
        callback.onError(platform, ACTION_SHARE, clientMissing(platform));
    }

    public void shareToQZone(Activity activity, ShareParams params, ShareCallback callback) {
        Platform platform = new Platform(QZONE);
        callback.onError(platform, ACTION_SHARE, clientMissing(platform));
    }

    public void shareToWeChat(Activity activity, ShareContent content, ShareListener listener) {
        Platform platform = new Platform(WECHAT);
        listener.onError(platform, ACTION_SHARE, clientMissing(platform));
    }

    public void shareToWeChatMoments(Activity activity, ShareContent content, ShareListener listener) {
        Platform platform = new Platform(WECHAT_MOMENTS);
        listener.onError(platform, ACTION_SHARE, clientMissing(platform));
    }

    public void shareToQQ(Activity activity, ShareContent content, ShareListener listener) {
        Platform platform = new Platform(QQ);
        listener.onError(platform, ACTION_SHARE, clientMissing(platform));
    }

    public void shareToQZone(Activity activity, ShareContent content, ShareListener listener) {
        Platform platform = new Platform(QZONE);
        listener.onError(platform, ACTION_SHARE, clientMissing(platform));
    }

    private Throwable clientMissing(Platform platform) {
        Log.w(TAG, "share to " + platform.getName() + " failed: no share client available");
        return new IllegalStateException(platform.getName() + " client is not available");
    }
}
