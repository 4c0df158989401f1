/*
 * Adapter for callers that only care about completion: error and cancel do nothing, and as a
 * ShareListener it goes through ShareService's same forwarding wrapper.
 */
package com.cyvorio.base.service.share;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;

/**
 * Result of a share through {@link ShareService}: completed, failed or cancelled on a platform.
 * Only completion must be handled; failure and cancel are ignored unless overridden.
 */
public abstract class ShareCallback implements ShareListener {

    public abstract void onComplete(Platform platform, int action, HashMap<String, Object> result);

    public void onError(Platform platform, int action, Throwable throwable) {
    }

    public void onCancel(Platform platform, int action) {
    }
}
