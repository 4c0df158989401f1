/*
 * Holds an ASR reply whose result field is itself a JSON string and converts it to the shared
 * AsrResult. toAsrResult parses that string as a list of YdSentence and builds one Result per
 * sentence. Each Result carries per-word start and end times, split by the given language.
 */
package com.youdao.ydasr.asrengine.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * asr返回结果
 */
data class YdAsrResult(
    val status: String?,
    val code: String?,
    val reason: String?,
    val result: String?
) {
    fun toAsrResult(lang: Lang): AsrResult {
        val yyzt = this
        val ydListType = object : TypeToken<List<YdSentence>>() {}.type
        val ydResult = yyzt.result
        // A null result string makes Gson return null, which orEmpty turns into no results. Each
        // sentence needs non-empty timestamp lists, because first() and last() throw on empty
        // ones.
        val result = Gson().fromJson<List<YdSentence>>(ydResult, ydListType).orEmpty().map { result ->
            Result(
                st = St(
                    bg = result.word_timestamps.first(),
                    type = null,
                    ws = when (lang) {
                        // Chinese is split per character, so both timestamp lists need at least as
                        // many entries as there are characters. For example, 你好 reads indices 0
                        // and 1.
                        Lang.CHS -> result.sentence.mapIndexed { index, char ->
                            W(
                                char.toString(),
                                null,
                                result.word_timestamps[index],
                                result.word_timestamps_eds[index]
                            )
                        }

                        // English is split on runs of whitespace, and each word gets a trailing
                        // space. For example, "hello  world" gives "hello " and "world " at
                        // indices 0 and 1.
                        Lang.EN -> result.sentence.split("\\s+".toRegex()).mapIndexed { index, char ->
                            W(
                                "$char ",
                                null,
                                result.word_timestamps[index],
                                result.word_timestamps_eds[index]
                            )
                        }

                        else -> null
                    },
                    ed = result.word_timestamps_eds.last()
                ),
                seg_id = result.vad_id
            )
        }
        // msg carries the raw result JSON string rather than a code description, and no action is
        // passed.
        return AsrResult(
            result = result,
            errorCode = code,
            msg = ydResult,
            lang = lang
        )
    }
}
