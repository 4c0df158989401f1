/*
 * Immutable value holding one audio source for the player: its url, whether to buffer before
 * playback, and a type tag, all fixed at construction.
 */
package com.solsabex.framework.audio.model;

import java.io.Serializable;

/**
 * One piece of audio for the player: its url (http(s), a file path or an asset name), whether it
 * is buffered before playing, and a type tag. It travels in the "song" entry of the player's
 * message Bundles, so it is Serializable.
 */
public class Song implements Serializable {

    /**
     * Kept fixed so that serialized copies in Bundles stay readable as long as the field layout is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    private boolean preBuffer;
    private String url;
    private String type;

    public Song(boolean preBuffer, String url, String type) {
        this.preBuffer = preBuffer;
        this.url = url;
        this.type = type;
    }

    public boolean isPreBuffer() {
        return preBuffer;
    }

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }
}
