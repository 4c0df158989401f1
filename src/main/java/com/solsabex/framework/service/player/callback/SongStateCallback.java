/*
 * Declares a receiver that is told a song's state as an int.
 */
package com.solsabex.framework.service.player.callback;

import com.solsabex.framework.audio.model.Song;

/**
 * callback of Song State
 */
public interface SongStateCallback {
    public void onSongState(Song song, int state);
}
