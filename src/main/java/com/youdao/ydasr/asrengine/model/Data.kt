/*
 * Pairs a NetSt payload with the integer seg_id of its segment.
 */
package com.youdao.ydasr.asrengine.model

data class Data(
    val st: NetSt,//一句话识别的返回数据
    val seg_id: Int
)
