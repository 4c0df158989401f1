/*
 * Immutable set of silence settings: each value is fixed in a constructor and read back through a
 * getter. Nothing here checks the values, so a null listener, mode or file is stored as given.
 */
package com.youdao.audio.recorder;

import com.youdao.audio.common.SilenceMode;

import java.io.File;

/**
 * Silence detection settings of a recorder: how long a silence must last before it is reported,
 * who hears of it, what happens to silent frames and, optionally, a file to hold frames back in.
 */
public class SilenceDetectorConfig {
    /**
     * A silence threshold at or below this leaves silence detection off.
     */
    public static final long NO_SILENCE_CONFIG = 0L;

    private final long silenceTimeThreshold;
    private final OnSilenceListener listener;
    private final SilenceMode silenceMode;
    private final File noiseCacheFile;

    /**
     * Keeps every frame ({@link SilenceMode#SILENCE_MODE_WITH_ALL_FRAME}), no cache file.
     */
    public SilenceDetectorConfig(long silenceTimeThreshold, OnSilenceListener listener) {
        // Delegates with a null cache file; under SILENCE_MODE_WITH_ALL_FRAME no frames are held
        // back anyway.
        this(silenceTimeThreshold, listener, SilenceMode.SILENCE_MODE_WITH_ALL_FRAME, null);
    }

    /**
     * @param noiseCacheFile file for frames held back during a silence; null holds them in memory
     */
    public SilenceDetectorConfig(long silenceTimeThreshold, OnSilenceListener listener,
                                 SilenceMode silenceMode, File noiseCacheFile) {
        this.silenceTimeThreshold = silenceTimeThreshold;
        this.listener = listener;
        this.silenceMode = silenceMode;
        this.noiseCacheFile = noiseCacheFile;
    }

    /**
     * Compare this with NO_SILENCE_CONFIG: 0 or less means detection is off, while 1500, for
     * example, means a silence is reported once it has lasted 1.5 seconds.
     */
    public long getSilenceTimeThreshold() {
        return silenceTimeThreshold;
    }

    public OnSilenceListener getListener() {
        return listener;
    }

    public SilenceMode getSilenceMode() {
        return silenceMode;
    }

    public File getNoiseCacheFile() {
        return noiseCacheFile;
    }

    /**
     * Kept separate from OnAudioRecordListener.onSilence; both take the silence length in
     * milliseconds.
     */
    public interface OnSilenceListener {
        /**
         * @param silenceTime length of the silence in milliseconds
         */
        void onSilence(long silenceTime);
    }
}
