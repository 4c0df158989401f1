/*
 * Base class for recorders. Subclasses implement the lifecycle calls and report audio, volume and
 * state through the shared listener.
 */
package com.youdao.ydasr.recorder

/**
 * A recorder that feeds a recognition engine through its [listener].
 */
abstract class AudioRecorder(protected val listener: RecorderListener) {
    abstract fun start()

    abstract fun stop()

    abstract fun release()

    /** Makes the next chunk go out as the session's first chunk again. */
    abstract fun markPendingStart()

    /** Frees what release() leaves; nothing by default. */
    open fun destroy() {
    }
}
