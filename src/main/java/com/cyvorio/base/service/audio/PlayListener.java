/*
 * The single callback an audio player makes when playback ends.
 */
package com.cyvorio.base.service.audio;

/**
 * Told when an audio element has finished playing.
 */
public interface PlayListener {

    void onPlayEnd();
}
