/*
 * Language choices, each paired with a string code, such as CHS with "zh-CHS".
 */
package com.youdao.ydasr.asrengine.model

enum class Lang(val lang: String) {
    EN("en"),
    CHS("zh-CHS"),
    AUTO("auto")
}
