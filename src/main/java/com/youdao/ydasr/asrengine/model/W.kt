package com.youdao.ydasr.asrengine.model

/**
 * One word or character with its own start and end times; wp is copied through unchanged.
 */
data class W(
    val w: String?,// 文本
    val wp: String?,
    val wb: Int?,// 开始时间
    val we: Int?// 结束时间
)
