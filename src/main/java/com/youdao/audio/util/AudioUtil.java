/*
 * Thin static wrapper over AudioRecord.getMinBufferSize that reads only the rate, channels and
 * encoding from an AudioRecordConfig; the config's own bufferSize plays no part.
 */
package com.youdao.audio.util;

import android.media.AudioRecord;

import com.youdao.audio.recorder.AudioRecordConfig;

/**
 * Audio helpers.
 */
public class AudioUtil {

    /**
     * @return the platform's smallest recording buffer in bytes for the config's rate, channels
     * and encoding, or {@link AudioRecord#ERROR_BAD_VALUE} when the device does not support them
     */
    public static int getMinBufferSize(AudioRecordConfig config) {
        return AudioRecord.getMinBufferSize(config.sampleRateInHz(), config.channelConfig(),
                config.encodingFormat());
    }
}
