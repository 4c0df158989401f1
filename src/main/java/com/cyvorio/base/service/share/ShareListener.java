/*
 * Gets one share's outcome; ShareService's wrapper forwards each ShareSDK event here unchanged,
 * with the platform, its action code and the result map.
 */
package com.cyvorio.base.service.share;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/**
 * Result of a share of a {@link ShareContent} through {@link ShareService}: completed, failed or
 * cancelled on a platform.
 */
public interface ShareListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
