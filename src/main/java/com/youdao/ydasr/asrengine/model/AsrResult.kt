/*
 * Models one recognition response; printSentence flattens its results into plain text.
 */
package com.youdao.ydasr.asrengine.model

import com.google.gson.annotations.JsonAdapter

data class AsrResult(
    @JsonAdapter(StringAsNullTypeAdapter::class)
    val result: List<Result>?,
    val errorCode: String?,
    var msg: String?,
    var lang: Lang?,
    val action: String? = "recognition" //	recognition：返回识别结果

) {
    /**
     * Concatenates every word's w with no separator; a null at any level yields an empty piece.
     */
    fun printSentence() = result?.joinToString(separator = "") {
        it.st?.ws?.joinToString(separator = "") { w ->
            w.w ?: ""
        } ?: ""
    } ?: ""
}
