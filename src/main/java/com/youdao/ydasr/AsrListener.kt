/*
 * Callbacks an app implements to follow one recognition session, from connecting through partial
 * and final text to its end. Reconnection, silence timeouts and the Bluetooth audio route are
 * reported along the way.
 */
package com.youdao.ydasr

import com.youdao.ydasr.asrengine.model.AsrResult
import com.youdao.ydasr.asrengine.model.AsrResultCode

/**
 * Events of a speech recognition session run by [AsrManager]. They may come on any thread.
 */
interface AsrListener {
    /** Connected and recording. */
    fun onAsrStart()

    /** Connected again after a reconnect; recording goes on. */
    fun onAsrRestart()

    /** The server ended the session. */
    fun onAsrStop()

    /** The connection was lost and is being made again. */
    fun onAsrReconnecting()

    /**
     * A failure arrives as an AsrResultCode, not as a thrown exception.
     */
    fun onAsrError(error: AsrResultCode)

    /**
     * Recognised text so far; [isFinal] is true once the sentence is complete.
     */
    fun onAsrNext(result: AsrResult, isFinal: Boolean)

    /** Loudness of the latest audio chunk, 0 to about 1. */
    fun onAsrVolumeChange(volume: Float)

    /** Nothing was recognised within the start timeout. */
    fun onAsrSilentStart()

    /** Nothing more was recognised within the end timeout. */
    fun onAsrSilentEnd()

    /**
     * Paired with onBluetoothAudioDisconnected, this reports when the Bluetooth audio route comes
     * up.
     */
    fun onBluetoothAudioConnected()

    fun onBluetoothAudioDisconnected()
}
