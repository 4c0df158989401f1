/*
 * A narrower callback set through which a recognition engine reports connection state, errors and
 * each result to the manager.
 */
package com.youdao.ydasr.asrengine

import com.youdao.ydasr.asrengine.model.AsrResult
import com.youdao.ydasr.asrengine.model.AsrResultCode

/**
 * What a [BaseAsrEngine] reports to [com.youdao.ydasr.AsrManager], on the main thread.
 */
interface AsrEngineListener {
    /** The connection to the recognition server is open. */
    fun onConnected()

    /** The server closed the session. */
    fun onEnd()

    /** The connection was lost and is being made again. */
    fun onReconnecting()

    /**
     * A failure arrives as an AsrResultCode, not as an exception.
     */
    fun onError(result: AsrResultCode)

    fun onResult(result: AsrResult)
}
