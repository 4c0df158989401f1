/*
 * One sentence: start bg, end ed, a type and its word list ws, all nullable.
 */
package com.youdao.ydasr.asrengine.model

data class St(
    val bg: Int?,
    val type: Int?,
    val ws: List<W>?,
    val ed: Int?
)
