package com.solsabex.framework.service.player.callback;

/**
 * callback of status
 */
public interface StatusCallback {
    /**
     * status carries the value from event 103, and defaults to 200 when the sender omits it.
     */
    void onStatus(int status);
}
