/*
 * Builds the fixed 44-byte PCM WAV header from a sample rate, a channel count and a sample width.
 * The file writer passes a real data size, and toBytes() passes the unknown-size marker instead.
 */
package com.youdao.audio.wav;

import com.youdao.audio.recorder.AudioRecordConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The 44-byte RIFF/WAVE header of canonical PCM audio. For a stream, whose length is not known
 * when the header goes out, the size fields hold 0xFFFFFFFF.
 */
public class WavStreamHeader {
    /**
     * Size of the header in bytes.
     */
    static final int HEADER_SIZE = 44;
    /**
     * Offset of the RIFF chunk size (file length - 8).
     */
    static final int RIFF_SIZE_OFFSET = 4;
    /**
     * Offset of the data chunk size.
     */
    static final int DATA_SIZE_OFFSET = 40;
    /**
     * 0xFFFFFFFF is -1 as an int, and toBytes treats exactly that value as the unknown-size
     * marker.
     */
    private static final int UNKNOWN_SIZE = 0xFFFFFFFF;

    private final int sampleRateInHz;
    private final int channels;
    private final int bitsPerSample;

    public WavStreamHeader(AudioRecordConfig config) {
        this(config.sampleRateInHz(), config.channelCount(), config.bitsPerSample());
    }

    WavStreamHeader(int sampleRateInHz, int channels, int bitsPerSample) {
        this.sampleRateInHz = sampleRateInHz;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
    }

    public byte[] toBytes() {
        return toBytes(UNKNOWN_SIZE);
    }

    /**
     * @param dataSize byte count of the PCM data that follows the header
     */
    byte[] toBytes(int dataSize) {
        // Bytes per sample frame: 2 channels of 16 bits give 2 * 16 / 8 = 4.
        int blockAlign = channels * bitsPerSample / 8;
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(new byte[]{'R', 'I', 'F', 'F'});
        // The marker is copied unchanged, because adding 36 to -1 would write 35.
        buffer.putInt(dataSize == UNKNOWN_SIZE ? UNKNOWN_SIZE : dataSize + HEADER_SIZE - 8);
        buffer.put(new byte[]{'W', 'A', 'V', 'E'});
        buffer.put(new byte[]{'f', 'm', 't', ' '});
        buffer.putInt(16);                          // fmt chunk size
        buffer.putShort((short) 1);                 // PCM
        buffer.putShort((short) channels);
        buffer.putInt(sampleRateInHz);
        // The byte rate is the sample rate times the frame size, so 16000 Hz * 4 = 64000 bytes a
        // second.
        buffer.putInt(sampleRateInHz * blockAlign); // byte rate
        buffer.putShort((short) blockAlign);
        buffer.putShort((short) bitsPerSample);
        buffer.put(new byte[]{'d', 'a', 't', 'a'});
        // Written as given, so the unknown marker also fills the data size.
        buffer.putInt(dataSize);
        return buffer.array();
    }
}
