/*
 * Holds one recognized sentence, its vad id and two lists of word timestamps.
 */
package com.youdao.ydasr.asrengine.model

data class YdSentence(
        val sentence: String,
        val vad_id: Int,
        val word_timestamps: List<Int>,
        val word_timestamps_eds: List<Int>
)
