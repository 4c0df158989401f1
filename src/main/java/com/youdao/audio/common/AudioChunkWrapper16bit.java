/*
 * Wraps one chunk of 16-bit PCM audio, either as a short array or as little-endian bytes, and
 * gives both forms the same measurements. The shared peakIndex scan finds the first sample whose
 * magnitude reaches SILENCE_THRESHOLD. Each subclass computes a loudness figure from its largest
 * positive sample, and maxAmplitudeRatio divides that figure by MAX_AMPLITUDE. Shorts keeps the
 * samples as given and encodes bytes on demand, while Bytes keeps the raw bytes and decodes a new
 * short array on every call that needs samples.
 */
package com.youdao.audio.common;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public abstract class AudioChunkWrapper16bit extends AudioChunkWrapper {
    private static final short SILENCE_THRESHOLD = 2700;
    private static double MAX_AMPLITUDE = 95;

    public abstract short[] toShorts();

    /**
     * Returns the index of the first sample at or beyond plus or minus SILENCE_THRESHOLD, or -1
     * when there is none, including for an empty array; for {100, -3000, 5000} it returns 1.
     */
    public int peakIndex(short[] shorts) {
        int len = shorts.length;
        for (int i = 0; i < len; i++) {
            if (shorts[i] >= SILENCE_THRESHOLD || shorts[i] <= -SILENCE_THRESHOLD) {
                return i;
            }
        }
        return -1;
    }

    public static final class Shorts extends AudioChunkWrapper16bit {
        private final short[] shorts;

        public Shorts(short[] shorts) {
            this.shorts = shorts;
        }

        @Override
        public int peakIndex() {
            return super.peakIndex(shorts);
        }

        @Override
        public double maxAmplitudeRatio() {
            return maxAmplitude() / MAX_AMPLITUDE;
        }

        @Override
        public double maxAmplitude() {
            // Starting at 1 keeps the log argument positive, so a chunk with no positive sample
            // yields (int)(20 * log10(1 / 0.6)) = 4, and a peak of 6 yields 20; the value is
            // truncated to an int before being returned as a double.
            int max = 1;
            int len = shorts.length;
            for (int i = 0; i < len; i++) {
                if (shorts[i] >= max) {
                    max = shorts[i];
                }
            }
            return (int) (Math.log10((max) / 0.6) * 20);
        }

        @Override
        public byte[] toBytes() {
            // Only the first readResult samples are encoded, low byte first, so 0x1234 becomes
            // 0x34 followed by 0x12.
            int l = readResult;
            byte[] bytes = new byte[l * 2];
            for (int j = 0, i = 0; j != l; j++, i += 2) {
                bytes[i] = (byte) (shorts[j] & 0xFF);
                bytes[i + 1] = (byte) ((shorts[j] & 0xFF00) >> 8);
            }
            return bytes;
        }

        @Override
        public short[] toShorts() {
            return shorts;
        }

        @Override
        public int getReadResult() {
            return readResult;
        }

        @Override
        public void setReadResult(int readResult) {
            this.readResult = readResult;
        }
    }


    public static final class Bytes extends AudioChunkWrapper16bit {
        private final byte[] bytes;

        public Bytes(byte[] bytes) {
            this.bytes = bytes;
        }


        @Override
        public int peakIndex() {
            return super.peakIndex(toShorts());
        }

        @Override
        public double maxAmplitudeRatio() {
            return maxAmplitude() / MAX_AMPLITUDE;
        }

        @Override
        public double maxAmplitude() {
            short j = 1;
            short[] shorts = toShorts();
            int len = shorts.length;
            for (int i = 0; i < len; i++) {
                if (shorts[i] >= j) {
                    j = shorts[i];
                }
            }

            return (int) (Math.log10((j) / 0.6) * 20);
        }

        @Override
        public byte[] toBytes() {
            return bytes;
        }

        @Override
        public short[] toShorts() {
            // The integer division drops a trailing odd byte, and each call fills a new array, so
            // changes to the result do not reach bytes.
            short[] shorts = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
            return shorts;
        }

        @Override
        protected Bytes clone() {
            return new Bytes(Arrays.copyOf(bytes, bytes.length));
        }

        /**
         * Returns a new Bytes over a copy of the array, so the caller can change it without
         * touching this chunk.
         */
        public Bytes getBytes() {
            try {
                if (false) {
                    throw (CloneNotSupportedException) null;
                }
                return clone();
            } catch (CloneNotSupportedException e) {
                // This should never happen
                ThrowableExtension.printStackTrace(e);
                return null;
            }
        }
    }
}
