/*
 * Declares receivers for a playback position and a boolean result.
 */
package com.solsabex.framework.service.player.callback;

/**
 * callback of value
 */
public interface PlayerValueCallback {
    void onPosition(long pos);

    void onResult(boolean ret);
}
