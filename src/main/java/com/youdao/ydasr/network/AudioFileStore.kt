/*
 * Resolves the fixed paths of a session's audio files and reads them back whole. Every call
 * rebuilds the folder path and creates the folder when it is missing, so callers need no setup.
 */
package com.youdao.ydasr.network

import android.os.Environment
import java.io.File
import java.io.IOException

/**
 * Files of a recognition session in the folder youdao_asr on external storage: the whole
 * recording, and the first audio chunk wrapped as a WAV file for upload.
 */
object AudioFileStore {
    private const val DIR_NAME = "youdao_asr"

    private fun dir(): File {
        val dir = File(Environment.getExternalStorageDirectory(), DIR_NAME)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /** WAV file the recorder writes the whole session to. */
    fun getRecordFile(): File = File(dir(), "record.wav")

    /** WAV file holding just the session's first chunk. */
    fun getFirstChunkFile(): File = File(dir(), "first_chunk.wav")

    /**
     * @return the file's bytes, header included, or null when it can't be read
     */
    fun readWavData(file: File): ByteArray? {
        // A missing file raises FileNotFoundException, which is an IOException, so it also yields
        // null.
        return try {
            file.readBytes()
        } catch (e: IOException) {
            null
        }
    }
}
