/*
 * Single-method callback with the same signature as OnAudioRecordListener.onAudioFrameRecorded.
 */
package com.youdao.audio.recorder;

import com.youdao.audio.common.AudioChunkWrapper;

/**
 * Receives just the recorded frames, for callers that need no life-cycle events.
 */
public interface OnAudioFrameRecordListener {
    void onAudioFrameRecorded(AudioChunkWrapper audioChunkWrapper);
}
