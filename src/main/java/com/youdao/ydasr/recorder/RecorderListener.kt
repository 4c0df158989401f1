/*
 * Receives what an AudioRecorder produces: lifecycle changes, error text, audio bytes to upload,
 * and a volume level per chunk.
 */
package com.youdao.ydasr.recorder

/**
 * Events of an [AudioRecorder]; they come on the recorder's threads.
 */
interface RecorderListener {
    fun onRecorderStart()

    fun onRecorderStop()

    fun onRecorderError(msg: String)

    /** Audio to upload: the first chunk as a whole WAV file, then raw PCM chunks. */
    fun onRecorderData(data: ByteArray)

    /** Loudness of the latest chunk, 0 to about 1. */
    fun onRecorderVolume(volume: Float)
}
