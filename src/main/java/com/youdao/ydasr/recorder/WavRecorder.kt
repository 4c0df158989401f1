/*
 * Captures 16 kHz mono 16-bit PCM from the voice recognition source through a library recorder
 * that also writes a WAV file. Each chunk's bytes and peak volume go to the listener, and start,
 * stop and error events are passed straight through. The first chunk after start() or
 * markPendingStart() is written to its own WAV file, read back and forwarded in that form, while
 * later chunks go out as raw PCM. The firstChunkPending flag is what ties start() and
 * markPendingStart() to that one-off path.
 */
package com.youdao.ydasr.recorder

import android.media.AudioFormat
import android.media.MediaRecorder
import com.youdao.audio.common.AudioChunkWrapper
import com.youdao.audio.recorder.AudioDefaultWavFileRecorder
import com.youdao.audio.recorder.AudioRecordConfig
import com.youdao.audio.recorder.OnAudioRecordListener
import com.youdao.audio.recorder.SilenceDetectorConfig
import com.youdao.audio.wav.WavFileWriter
import com.youdao.ydasr.network.AudioFileStore
import java.io.IOException

class WavRecorder(
        recorderListener: RecorderListener
) : AudioRecorder(recorderListener) {


    /**
     * True until the next non-null chunk arrives, then cleared, so only one chunk per arming takes
     * the WAV path.
     */
    private var firstChunkPending = false

    private val audioListener = object : OnAudioRecordListener {
        override fun onReady() {}

        override fun onStart() {
            recorderListener.onRecorderStart()
        }

        override fun onAudioFrameRecorded(audioChunkWrapper: AudioChunkWrapper?) {
            if (audioChunkWrapper != null) {
                if (firstChunkPending) {
                    // the first chunk after a start goes through a wav file before it is passed on
                    firstChunkPending = false
                    writeWavAndRecognize(audioChunkWrapper.toBytes().clone())
                } else {
                    recorderListener.onRecorderData(audioChunkWrapper.toBytes().clone())
                }
                // Volume is reported for every non-null chunk, whichever path its bytes took.
                recorderListener.onRecorderVolume(audioChunkWrapper.maxAmplitudeRatio().toFloat())
            }
        }

        override fun onStop() {
            recorderListener.onRecorderStop()
        }

        override fun onRelease() {}

        override fun onError(errorCode: Int) {
            recorderListener.onRecorderError("record error with code:$errorCode")
        }

        override fun onSilence(silenceTime: Long) {}
    }

    private val recordConfig: AudioRecordConfig = AudioRecordConfig(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            AudioFormat.CHANNEL_IN_MONO,
            16000,
            AudioFormat.ENCODING_PCM_16BIT,
            6400
    )

    private val recorder: AudioDefaultWavFileRecorder

    companion object {}

    init {
        // Any file left from an earlier recording is deleted before the library recorder is given
        // it.
        val tmpFile = AudioFileStore.getRecordFile()
        tmpFile.apply {
            if (exists()) {
                delete()
            }
        }
        recorder = AudioDefaultWavFileRecorder(
                recordConfig, tmpFile, SilenceDetectorConfig.NO_SILENCE_CONFIG, audioListener)
    }

    override fun start() {
        // set before capture begins, so the first chunk can't reach the listener ahead of it
        firstChunkPending = true
        recorder.start()
    }

    override fun stop() {
        recorder.stop()
    }

    /**
     * Re-arms the WAV path for the next chunk without restarting capture.
     */
    override fun markPendingStart() {
        firstChunkPending = true
    }

    override fun release() {
        recorder.release()
    }

    private fun writeWavAndRecognize(data: ByteArray) {
        // If writing or reading throws IOException, the trace is printed and this chunk is not
        // forwarded, with no error callback. A null result from readWavData also forwards nothing.
        try {
            val wavFile = AudioFileStore.getFirstChunkFile()
            if (wavFile.exists()) {
                wavFile.delete()
            }
            WavFileWriter().apply {
                openFile(wavFile.absolutePath,
                        recordConfig.sampleRateInHz(),
                        recordConfig.channelCount(),
                        recordConfig.bitsPerSample())
                writeData(data, 0, data.size)
                closeFile()
            }

            val uploadFile = AudioFileStore.readWavData(wavFile)
            if (uploadFile != null) {
                listener.onRecorderData(uploadFile)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
}
