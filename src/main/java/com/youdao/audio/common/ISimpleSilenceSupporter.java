package com.youdao.audio.common;

/**
 * A chunk of audio that {@link SimpleSilenceDetector} can judge: it tells where its first loud
 * sample is.
 */
public interface ISimpleSilenceSupporter {

    /**
     * @return index of the first sample loud enough to count as sound, or -1 when the chunk is
     * silent
     */
    int peakIndex();
}
