/*
 * Sends the package's debug output to Logcat under one shared tag.
 */
package com.youdao.ydasr.asrengine.utils

import android.util.Log

/**
 * Debug log of the speech recognition package.
 */
object AsrLog {
    private const val TAG = "YDASR"

    @JvmStatic
    fun d(msg: String) {
        Log.d(TAG, msg)
    }
}
