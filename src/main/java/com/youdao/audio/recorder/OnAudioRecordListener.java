/*
 * AudioRecorder forwards each protected hook to the method of the same name here, except onInit,
 * which arrives as onReady.
 */
package com.youdao.audio.recorder;

import com.youdao.audio.common.AudioChunkWrapper;

/**
 * Life-cycle and data callbacks of an {@link AudioRecorder}. They come on the recorder's worker
 * thread or, for frames, on the capture thread.
 */
public interface OnAudioRecordListener {
    /**
     * The device is set up and the recorder can start.
     */
    void onReady();

    void onStart();

    /**
     * Runs off the UI thread, so work that touches views must be posted, for example with
     * AudioExecutor.executeInUIThread.
     */
    void onAudioFrameRecorded(AudioChunkWrapper audioChunkWrapper);

    void onStop();

    void onRelease();

    /**
     * @param errorCode 2 start failed, 5 device setup failed, 6 output file could not be opened,
     *                  7 output file could not be closed, 8 the device keeps giving no data,
     *                  9 the device read failed
     */
    void onError(int errorCode);

    /**
     * @param silenceTime length in milliseconds of the silence that was detected
     */
    void onSilence(long silenceTime);
}
