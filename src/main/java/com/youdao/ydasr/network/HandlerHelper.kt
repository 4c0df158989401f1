/*
 * Holds one shared main-looper Handler, so work posted from any thread runs on the main thread.
 */
package com.youdao.ydasr.network

import android.os.Handler
import android.os.Looper

/**
 * Runs the speech recognition package's callbacks and timers on the main thread.
 */
object HandlerHelper {
    private val handler = Handler(Looper.getMainLooper())

    fun post(runnable: Runnable) {
        handler.post(runnable)
    }

    fun postDelayed(runnable: Runnable, delayMillis: Long) {
        handler.postDelayed(runnable, delayMillis)
    }

    /**
     * Removes only pending posts of this same Runnable instance, so cancelling a timer needs that
     * instance.
     */
    fun removeCallbacks(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }
}
