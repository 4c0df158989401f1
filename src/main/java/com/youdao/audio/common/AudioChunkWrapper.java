/*
 * Base type for the chunks that recorders pass to listeners; it pairs the raw bytes with peak and
 * silence data. Subclasses hold the samples and compute the peaks, while readResult is shared
 * state set by whoever fills the chunk.
 */
package com.youdao.audio.common;

/**
 * One chunk of recorded audio as handed to recorder listeners: its bytes, its loudness and how
 * much of it was actually read from the device.
 */
public abstract class AudioChunkWrapper implements ISimpleSilenceSupporter {
    /**
     * Count of valid units (bytes or samples, as the subclass holds them) read into the chunk.
     */
    protected int readResult;

    /**
     * @return loudness of the chunk's peak in decibels
     */
    public abstract double maxAmplitude();

    /**
     * @return {@link #maxAmplitude()} as a share of full scale, 0 to about 1
     */
    public abstract double maxAmplitudeRatio();

    public abstract byte[] toBytes();

    public int getReadResult() {
        return readResult;
    }

    public void setReadResult(int readResult) {
        this.readResult = readResult;
    }

    /**
     * A chunk of plain bytes that are not samples, such as a WAV header sent ahead of a stream; it
     * counts as silent.
     */
    public static class Default extends AudioChunkWrapper {
        private final byte[] bytes;

        /**
         * bytes must not be null because its length is read; the array is kept, not copied, and
         * toBytes returns that same array.
         */
        public Default(byte[] bytes) {
            this.bytes = bytes;
            this.readResult = bytes.length;
        }

        @Override
        public int peakIndex() {
            // -1 marks the chunk as silent for SimpleSilenceDetector.
            return -1;
        }

        @Override
        public double maxAmplitude() {
            return 0;
        }

        @Override
        public double maxAmplitudeRatio() {
            return 0;
        }

        @Override
        public byte[] toBytes() {
            return bytes;
        }
    }
}
