/*
 * Defines what every speech engine provides: start a session, take audio bytes, stop, and supply
 * the recorder that produces its audio.
 */
package com.youdao.ydasr.asrengine

import com.youdao.ydasr.AsrParams
import com.youdao.ydasr.recorder.AudioRecorder
import com.youdao.ydasr.recorder.RecorderListener

abstract class BaseAsrEngine(
    protected val listener: AsrEngineListener,
    params: AsrParams
) {
    abstract fun start()

    abstract fun sendAudio(data: ByteArray)


    abstract fun stop()

    abstract fun createRecorder(recorderListener: RecorderListener): AudioRecorder
}
