/*
 * Lists fixed AudioTrack playback settings: stream type, output channel mask, sample rate, PCM
 * encoding and buffer mode. The four constants all use the music stream, mono output, 16-bit PCM
 * and streaming mode, and differ only in sample rate. channelCount and bitsPerSample turn the
 * Android constants into plain numbers.
 */
package com.youdao.audio.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Source  文字转语音相关的配置
 * StreamType 播放的语言种类
 * ALARM   报警
 * MUSIC   音频
 * RING    铃声
 * VOICE_CALL 语音通话
 * <p>
 * MODE_STATIC    播放内容固定
 * MODE_STREAM    播放内容不固定
 */
public enum AudioPlayerConfig {
    //默认
    DEFAULT(AudioManager.STREAM_MUSIC,
            AudioFormat.CHANNEL_OUT_MONO, // 单通道
            44100,                        // 采样粒度
            AudioFormat.ENCODING_PCM_16BIT, // 量化粒度
            AudioTrack.MODE_STREAM),    // 播放内容不固定

    /* PCM音频 */
    SAMPLE_8K_16BIT(AudioManager.STREAM_MUSIC,
            AudioFormat.CHANNEL_OUT_MONO, // 单通道
            8000,                        // 采样粒度
            AudioFormat.ENCODING_PCM_16BIT, // 量化粒度
            AudioTrack.MODE_STREAM),    // 播放内容不固定

    /* PCM音频 */
    SAMPLE_16K_16BIT(AudioManager.STREAM_MUSIC,
            AudioFormat.CHANNEL_OUT_MONO, // 单通道
            16000,                        // 采样粒度
            AudioFormat.ENCODING_PCM_16BIT, // 量化粒度
            AudioTrack.MODE_STREAM),    // 播放内容不固定

    /* PCM音频 */
    SAMPLE_22K_16BIT(AudioManager.STREAM_MUSIC,
            AudioFormat.CHANNEL_OUT_MONO, // 单通道
            22000,                        // 采样粒度
            AudioFormat.ENCODING_PCM_16BIT, // 量化粒度
            AudioTrack.MODE_STREAM);    // 播放内容不固定

    private int streamType;
    private int channelConfig;
    private int sampleRateInHz;
    private int encodingFormat;
    private final int mode;

    AudioPlayerConfig(int streamType, int channelConfig, int sampleRateInHz, int encodingFormat, int mode) {
        this.streamType = streamType;
        this.channelConfig = channelConfig;
        this.sampleRateInHz = sampleRateInHz;
        this.encodingFormat = encodingFormat;
        this.mode = mode;
    }

    public int streamType() {
        return streamType;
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

    public int mode() {
        return mode;
    }

    /**
     * Returns 2 only for the stereo mask and 1 for every other value, so it never reports more
     * than two channels.
     */
    public int channelCount() {
        if (channelConfig == AudioFormat.CHANNEL_IN_MONO) return 1;
        else if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) return 2;
        return 1;//default FIXME
    }

    /**
     * Falls back to 16 for any encoding other than 8-bit PCM; for SAMPLE_16K_16BIT this gives 2
     * bytes per sample, or 16000 * 2 = 32000 bytes per second of mono audio.
     */
    public int bitsPerSample() {
        int fmt = encodingFormat();
        if (fmt == AudioFormat.ENCODING_PCM_16BIT) return 16;
        else if (fmt == AudioFormat.ENCODING_PCM_8BIT) return 8;
        return 16;//default FIXME
    }
}
