/*
 * Turns the app's share requests into ShareSDK calls. Each public method picks a platform name,
 * converts ShareParams or ShareContent into the SDK's parameter object, and wraps the caller's
 * callback so the platform reports straight back to it. The two overload families differ only in
 * how the image is passed: as a file path or as encoded bytes.
 */
package com.cyvorio.base.service.share;

import android.app.Activity;
import android.graphics.BitmapFactory;

import com.solsabex.framework.service.Service;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

/**
 * Share service (registered as "service_share"): shares to WeChat, WeChat Moments, QQ and QZone
 * through ShareSDK's platforms, and hands each platform's outcome (complete, error, cancel) to the
 * caller's callback.
 */
public class ShareService implements Service {

    /** ShareSDK platform names. */
    private static final String WECHAT = "Wechat";
    private static final String WECHAT_MOMENTS = "WechatMoments";
    private static final String QQ = "QQ";
    private static final String QZONE = "QZone";

    /**
     * These four take ShareParams; since ShareCallback implements ShareListener, their callback
     * goes through the same wrapper as the ShareContent overloads below.
     */
    public void shareToWeChat(Activity activity, ShareParams params, ShareCallback callback) {
        share(WECHAT, toSdk(params), listener(callback));
    }

    public void shareToWeChatMoments(Activity activity, ShareParams params, ShareCallback callback) {
        share(WECHAT_MOMENTS, toSdk(params), listener(callback));
    }

    public void shareToQQ(Activity activity, ShareParams params, ShareCallback callback) {
        share(QQ, toSdk(params), listener(callback));
    }

    public void shareToQZone(Activity activity, ShareParams params, ShareCallback callback) {
        share(QZONE, toSdk(params), listener(callback));
    }

    public void shareToWeChat(Activity activity, ShareContent content, ShareListener listener) {
        share(WECHAT, toSdk(content), listener(listener));
    }

    public void shareToWeChatMoments(Activity activity, ShareContent content, ShareListener listener) {
        share(WECHAT_MOMENTS, toSdk(content), listener(listener));
    }

    public void shareToQQ(Activity activity, ShareContent content, ShareListener listener) {
        share(QQ, toSdk(content), listener(listener));
    }

    public void shareToQZone(Activity activity, ShareContent content, ShareListener listener) {
        share(QZONE, toSdk(content), listener(listener));
    }

    private void share(String platformName, Platform.ShareParams params, PlatformActionListener listener) {
        // The listener is attached before share starts, so this share's outcome is routed to this
        // caller's wrapper; each call sets the platform's listener anew.
        Platform platform = ShareSDK.getPlatform(platformName);
        platform.setPlatformActionListener(listener);
        platform.share(params);
    }

    /** Moments shows momentsText when given; a local image (imagePath, imageData, or a captured card in text) goes as the image. */
    private Platform.ShareParams toSdk(ShareParams params) {
        Platform.ShareParams sdk = new Platform.ShareParams();
        sdk.setTitle(params.title);
        // momentsText wins whenever it is non-null, for whichever platform is chosen; even an
        // empty momentsText replaces text.
        sdk.setText(params.momentsText != null ? params.momentsText : params.text);
        sdk.setTitleUrl(params.titleUrl);
        sdk.setUrl(params.url);
        sdk.setImageUrl(params.imageUrl);
        // The first non-null wins: imagePath, then imageData, then content; e.g. with only content
        // set, content's path is sent.
        sdk.setImagePath(params.imagePath != null ? params.imagePath
                : params.imageData != null ? params.imageData : params.content);
        sdk.setSite(params.site);
        sdk.setSiteUrl(params.siteUrl);
        return sdk;
    }

    private Platform.ShareParams toSdk(ShareContent content) {
        Platform.ShareParams sdk = new Platform.ShareParams();
        sdk.setTitle(content.title);
        sdk.setText(content.text);
        sdk.setTitleUrl(content.titleUrl);
        sdk.setUrl(content.url);
        sdk.setImageUrl(content.imageUrl);
        // Bytes are decoded only when present; decodeByteArray returns null for bytes it cannot
        // decode, and that null is what the SDK then gets.
        if (content.imageData != null) {
            sdk.setImageData(BitmapFactory.decodeByteArray(content.imageData, 0, content.imageData.length));
        }
        sdk.setSite(content.site);
        sdk.setSiteUrl(content.siteUrl);
        return sdk;
    }

    /**
     * Each outcome is forwarded unchanged on whatever thread ShareSDK calls it; nothing here
     * switches to the main thread.
     */
    private PlatformActionListener listener(final ShareListener listener) {
        return new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                listener.onComplete(platform, action, result);
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                listener.onError(platform, action, throwable);
            }

            @Override
            public void onCancel(Platform platform, int action) {
                listener.onCancel(platform, action);
            }
        };
    }
}
