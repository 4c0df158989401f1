package com.youdao.audio.common;

/**
 * What a recorder does with frames while silence detection runs.
 */
public enum SilenceMode {
    /**
     * Every frame is kept, silent or not; silence is only reported.
     */
    SILENCE_MODE_WITH_ALL_FRAME,
    /**
     * Frames of a silence stretch are held back and dropped when the silence is confirmed.
     */
    SILENCE_MODE_WITHOUT_SILENCE_FRAME
}
