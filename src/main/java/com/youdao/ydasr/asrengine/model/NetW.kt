/*
 * One NetW entry: text w, string wp, and integers wb and we.
 */
package com.youdao.ydasr.asrengine.model

data class NetW(val w: String, val wp: String, val wb: Int, val we: Int)
