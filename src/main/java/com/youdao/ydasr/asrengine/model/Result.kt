/*
 * One recognized segment: its sentence data in st, tagged with the segment id seg_id.
 */
package com.youdao.ydasr.asrengine.model

data class Result(
    val st: St?,
    val seg_id: Int?
)
