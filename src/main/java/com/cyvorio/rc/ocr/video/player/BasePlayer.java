/*
 * Base for players that keep an integer state and push each change to one optional
 * PlayerStateListener. Subclasses supply the URL, start playback, and change state through
 * setState.
 */
package com.cyvorio.rc.ocr.video.player;

import com.cyvorio.rc.ocr.video.listener.PlayerStateListener;

public abstract class BasePlayer {

    /**
     * Starts at 0; subclasses read it directly to decide what to do next.
     */
    protected int state = 0;

    private PlayerStateListener listener;

    protected void setState(int state) {
        this.state = state;
        notifyState(state);
    }

    public void setListener(PlayerStateListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing if no listener is set; only the most recent setListener receives states.
     */
    public void notifyState(int state) {
        if(listener != null) listener.onStateChanged(state);
    }

    public abstract void setVideoUrl(String url);

    public abstract void play();
}
