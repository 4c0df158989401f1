/*
 * Callback that receives each integer state a player reports through notifyState.
 */
package com.cyvorio.rc.ocr.video.listener;

public interface PlayerStateListener {
    void onStateChanged(int state);
}
