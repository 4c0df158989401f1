/*
 * Holds one main-track entry for SoundPlayer's stack: a page key, the audio path, and whether the
 * track has already been started.
 */
package com.cyvorio.rc.commons.services.audio;

public class AudioItem {
    public String key;
    public String path;
    public boolean started = false;

    public AudioItem(String key, String path, boolean started) {
        this.key = key;
        this.path = path;
        this.started = started;
    }
}
