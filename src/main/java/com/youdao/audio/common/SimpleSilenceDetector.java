/*
 * Decides, from a stream of audio chunks, whether a silence of the configured length has passed,
 * and reports noise that breaks into a silence. Callers wrap chunk processing in audioChunkStart
 * and audioChunkEnd so that Helper can sum the time spent there, and checkSilence subtracts that
 * sum from the wall-clock time since silence began. checkSilence returns a positive silence length
 * when enough silence follows at least three noisy chunks, and one of the negative codes
 * otherwise. reset clears the silence state between sessions.
 */
package com.youdao.audio.common;

import android.util.Log;

public class SimpleSilenceDetector {
    static class Helper {
        private static final String TAG = "Helper";
        public long audioChunkTimeStart;
        public long audioChunkTimeEnd;
        public long totalChunkConsumeTime;

        public void setAudioChunkTimeStart() {
            audioChunkTimeEnd = audioChunkTimeStart = System.currentTimeMillis();
        }

        public void setAudioChunkTimeEnd() {
            long t = System.currentTimeMillis();
            // Time is added only when the clock has moved forward, so a zero or negative span
            // leaves the total unchanged.
            if (t > audioChunkTimeStart) {
                audioChunkTimeEnd = t;
                totalChunkConsumeTime += audioChunkTimeEnd - audioChunkTimeStart;
            }
            Log.d(TAG, "totalChunkConsumeTime = " + totalChunkConsumeTime);
        }

        public long getTotalChunkConsumeTime() {
            return totalChunkConsumeTime;
        }

        public void reset() {
            totalChunkConsumeTime = 0;
        }
    }

    /**
     * The three result codes are negative, so they never clash with a positive silence length.
     */
    public static final long SILENCE_NO_FIRST_FOUND = -1;
    public static final long NOISE_AFTER_SILENCE_EVENT_FOUND = -2;
    public static final long MIN_SILENCE_TIME_THRESHOLD = 1000;
    public static final long MAX_ROM_SILENCE_TIME_THRESHOLD = 10000;
    public static final long MAX_RAM_SILENCE_TIME_THRESHOLD = 3000;
    public static final long NO_SILENCE_FOUND = -3;
    private final SilenceMode silenceMode;
    private final Helper helper;
    private long silenceTimeThreshold;
    private long firstSilenceMoment;
    private int noiseRecordedAfterFirstSilenceThreshold;
    private boolean noiseAfterSilence;
    private boolean maxSilenceTimeThresholdEnable;

    public SimpleSilenceDetector(long silenceTimeThreshold, SilenceMode silenceMode) {
        // Clamps the threshold to 1000 to 10000 ms: 500 becomes 1000 and 20000 becomes 10000.
        if (silenceTimeThreshold < MIN_SILENCE_TIME_THRESHOLD) {
            this.silenceTimeThreshold = MIN_SILENCE_TIME_THRESHOLD;
        } else if (silenceTimeThreshold > MAX_ROM_SILENCE_TIME_THRESHOLD) {
            this.silenceTimeThreshold = MAX_ROM_SILENCE_TIME_THRESHOLD;
        } else {
            this.silenceTimeThreshold = silenceTimeThreshold;
        }
        this.silenceMode = silenceMode;
        helper = new Helper();
    }

    public SilenceMode getSilenceMode() {
        return silenceMode;
    }

    public void audioChunkStart() {
        helper.setAudioChunkTimeStart();
    }

    public void audioChunkEnd() {
        helper.setAudioChunkTimeEnd();
    }

    public void reset() {
        firstSilenceMoment = 0L;
        noiseRecordedAfterFirstSilenceThreshold = 0;
        noiseAfterSilence = false;
    }

    /**
     * @return a positive or a negative, please handle this outside of this detector
     * @see #SILENCE_NO_FIRST_FOUND
     * @see #NOISE_AFTER_SILENCE_EVENT_FOUND
     * @see #NO_SILENCE_FOUND
     */
    public long checkSilence(ISimpleSilenceSupporter supporter) {
        //peakIndex的判断过于一刀切
        if (supporter.peakIndex() > -1) {
            // The first noisy chunk during a silence, before any noise has been counted, marks an
            // interruption; it stays reported until the third noisy chunk clears the flag.
            if (firstSilenceMoment != 0 && noiseRecordedAfterFirstSilenceThreshold == 0) {
                noiseAfterSilence = true;
            }
            // Any noise restarts the silence timer.
            firstSilenceMoment = 0;
            noiseRecordedAfterFirstSilenceThreshold++;
            //todo 对策略做一些调整，保证不要因为极少数环境音的问题
            if (noiseRecordedAfterFirstSilenceThreshold >= 3) {//jump out of recording for a while
                noiseAfterSilence = false;
            }
            if (noiseAfterSilence && silenceMode != SilenceMode.SILENCE_MODE_WITH_ALL_FRAME) {
                return NOISE_AFTER_SILENCE_EVENT_FOUND;// should return to silenceMode state
            } else {
                return NO_SILENCE_FOUND;// keep accumulating time
            }
        } else {//silence
            if (firstSilenceMoment == 0) {
                // The first silent chunk starts the timer and zeroes the processing total, so only
                // time spent in later chunks is deducted.
                firstSilenceMoment = System.currentTimeMillis();
                helper.reset();
            }
            // Example: silence began at 0, it is now 1200, and chunks took 100 ms, so silenceTime
            // is 1100, which beats a 1000 ms threshold.
            long silenceTime = System.currentTimeMillis() - helper.getTotalChunkConsumeTime() - firstSilenceMoment;
            if (firstSilenceMoment != 0 && silenceTime > silenceTimeThreshold) {
                // A positive result needs at least three noisy chunks before the silence.
                // Returning it zeroes the counter, and since the timer is not restarted, the next
                // silent chunk gets SILENCE_NO_FIRST_FOUND.
                if (noiseRecordedAfterFirstSilenceThreshold >= 3) {
                    noiseRecordedAfterFirstSilenceThreshold = 0;
                    return silenceTime;
                } else {
                    return SILENCE_NO_FIRST_FOUND;// should return to silenceMode state
                }
            }
            if (noiseAfterSilence && silenceMode != SilenceMode.SILENCE_MODE_WITH_ALL_FRAME) {
                return NOISE_AFTER_SILENCE_EVENT_FOUND;// should return to silenceMode state
            } else {
                return NO_SILENCE_FOUND;// keep accumulating time
            }
        }
    }

    public void setMaxSilenceTimeThresholdEnable(boolean enable) {
        maxSilenceTimeThresholdEnable = enable;
        // Enabling lowers a larger threshold to 3000 ms; disabling leaves the threshold as it is.
        if (maxSilenceTimeThresholdEnable && silenceTimeThreshold > MAX_RAM_SILENCE_TIME_THRESHOLD) {
            silenceTimeThreshold = MAX_RAM_SILENCE_TIME_THRESHOLD;
        }
    }

    public void setMaxSilenceTimeThresholdEnableOnly(boolean enable, SilenceMode silenceMode) {
        // Tests the mode argument rather than the detector's own mode, and never changes the
        // threshold.
        if (silenceMode == SilenceMode.SILENCE_MODE_WITH_ALL_FRAME)
            maxSilenceTimeThresholdEnable = enable;
    }

    public boolean isMaxSilenceTimeThresholdEnable() {
        return maxSilenceTimeThresholdEnable;
    }
}
