/*
 * Holds the five settings of an AudioRecord in final fields and derives the channel count and the
 * bits per sample from them.
 */
package com.youdao.audio.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

/**
 * Settings of one {@link android.media.AudioRecord}: input source, channel layout, sample rate,
 * sample encoding and the requested buffer size in bytes.
 */
public class AudioRecordConfig {
    /**
     * Microphone, mono, 44.1 kHz, 16-bit PCM, 2048-byte buffer (1024 samples).
     */
    public static final AudioRecordConfig DEFAULT = new AudioRecordConfig(
            MediaRecorder.AudioSource.MIC,
            AudioFormat.CHANNEL_IN_MONO,
            44100,
            AudioFormat.ENCODING_PCM_16BIT,
            2048);

    private final int source;
    private final int channelConfig;
    private final int sampleRateInHz;
    private final int encodingFormat;
    /**
     * This is the requested size in bytes; AudioUtil.getMinBufferSize gives the platform's minimum
     * instead.
     */
    private final int bufferSize;

    public AudioRecordConfig(int source, int channelConfig, int sampleRateInHz, int encodingFormat,
                             int bufferSize) {
        this.source = source;
        this.channelConfig = channelConfig;
        this.sampleRateInHz = sampleRateInHz;
        this.encodingFormat = encodingFormat;
        this.bufferSize = bufferSize;
    }

    public int source() {
        return source;
    }

    public int channelConfig() {
        return channelConfig;
    }

    public int sampleRateInHz() {
        return sampleRateInHz;
    }

    public int encodingFormat() {
        return encodingFormat;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Only CHANNEL_IN_STEREO counts as 2 channels; any other mask counts as 1.
     */
    public int channelCount() {
        return channelConfig == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
    }

    public int bitsPerSample() {
        // Any encoding other than 8-bit counts as 16. For DEFAULT, one 16-bit channel is 2 bytes
        // per frame, or 88200 bytes per second at 44100 Hz, so the 2048-byte buffer holds about 23
        // ms.
        return encodingFormat == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
    }
}
