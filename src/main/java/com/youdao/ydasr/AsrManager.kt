/*
 * AsrManager runs one speech-recognition session at a time and relays its events to an
 * AsrListener. start builds the parameters, checks the context and permissions, ends any earlier
 * session, may bring up Bluetooth SCO audio, then creates the engine and its recorder and starts
 * the engine. Once the engine reports a connection the recorder starts, and each audio chunk is
 * passed to the engine. Results come back through onResult, which groups partial text into
 * sentences using mLastResult, mLastSegId and three timers on HandlerHelper. On a reconnect the
 * recorder is released and a new one is made when the connection returns.
 */
package com.youdao.ydasr

import android.Manifest
import android.arch.lifecycle.DefaultLifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.support.annotation.Keep
import android.support.v4.content.ContextCompat
import com.youdao.ydasr.asrengine.AsrEngineListener
import com.youdao.ydasr.asrengine.BaseAsrEngine
import com.youdao.ydasr.asrengine.WebSocketAsrEngine
import com.youdao.ydasr.asrengine.model.AsrResult
import com.youdao.ydasr.asrengine.model.AsrResultCode
import com.youdao.ydasr.asrengine.model.Lang
import com.youdao.ydasr.asrengine.utils.AsrLog
import com.youdao.ydasr.network.HandlerHelper
import com.youdao.ydasr.recorder.AudioRecorder
import com.youdao.ydasr.recorder.RecorderListener
import com.youdao.ydasr.recorder.bluetooth.BluetoothScoController
import com.youdao.ydasr.recorder.bluetooth.BluetoothScoListener
import java.lang.ref.WeakReference

/**
 * The constructor is private, so instances come only from getInstance.
 */
class AsrManager private constructor(context: Context, private val mAppKey: String, private val mAsrListener: AsrListener) : DefaultLifecycleObserver {

    /**
     * Set in start and cleared in stop. While it is false, onConnected does nothing.
     */
    @Volatile
    private var mHasStart = false

    /**
     * Stays true from onReconnecting until the next onConnected. This separates a first connection
     * from a restored one, and it makes repeated onReconnecting calls notify the listener only
     * once.
     */
    @Volatile
    private var mHasReconnect = false

    /**
     * Assigned on each start. Engine callbacks read the timeouts from it, so those callbacks must
     * not run before start has been called.
     */
    private lateinit var mAsrParams: AsrParams

    /**
     * Holds the latest partial result that has not yet been delivered as final. It is flushed as
     * final when the segment changes or when the sentence timer fires.
     */
    private var mLastResult: AsrResult? = null
    /**
     * -1 means no segment has been seen yet. start and stop never reset it, so it carries over
     * into the next session.
     */
    private var mLastSegId = -1

    private var mRecorder: AudioRecorder? = null
    private var mAsrEngine: BaseAsrEngine? = null
    /**
     * The context is held weakly. start reports INTERNAL_CONTEXT_LOST if it has been collected.
     */
    private val mContextReference = WeakReference(context)

    private val mAsrEngineListener = object : AsrEngineListener {

        override fun onConnected() {
            AsrLog.d("onAsrConnect")
            if (!mHasStart) {
                return
            }
            if (!mHasReconnect) {
                mAsrListener.onAsrStart()
                // silentStart fires if no non-empty sentence arrives within timeoutStart.
                // silentEnd fires after timeoutEnd with no new sentence.
                HandlerHelper.postDelayed(silentStartRunnable, mAsrParams.timeoutStart)
                HandlerHelper.postDelayed(silentEndRunnable, mAsrParams.timeoutEnd)
            } else {
                mAsrListener.onAsrRestart()
                mRecorder = mAsrEngine?.createRecorder(mRecorderListener)
            }
            // The recorder is always started here; after a reconnect it is a new one, since
            // onReconnecting released the previous one and a released recorder cannot start again.
            mRecorder?.start()
            mHasReconnect = false
        }

        override fun onEnd() {
            AsrLog.d("onAsrDisconnect")
            mAsrListener.onAsrStop()
            HandlerHelper.removeCallbacks(silentStartRunnable)
            HandlerHelper.removeCallbacks(silentEndRunnable)
        }

        override fun onReconnecting() {
            AsrLog.d("onAsrReconnecting")
            // Only the first of several reconnect notices stops and releases the recorder, so a
            // recorder is not released twice.
            if (!mHasReconnect) {
                mAsrListener.onAsrReconnecting()
                mRecorder?.stop()
                mRecorder?.release()
            }
            mHasReconnect = true
        }

        override fun onError(result: AsrResultCode) {
            AsrLog.d("onAsrError:" + result.des)
            mAsrListener.onAsrError(result)
            // stop also stops the engine, so an engine error ends the whole session.
            stop()
        }

        override fun onResult(result: AsrResult) {
            val sentence = result.printSentence()
            if (sentence.isNotEmpty()) {
                // Each non-empty sentence cancels silentStart for good, re-arms silentEnd from
                // now, and restarts the sentence timer.
                HandlerHelper.removeCallbacks(silentStartRunnable)
                HandlerHelper.removeCallbacks(silentEndRunnable)
                HandlerHelper.postDelayed(silentEndRunnable, mAsrParams.timeoutEnd)
                HandlerHelper.removeCallbacks(sentenceRunnable)
                HandlerHelper.postDelayed(sentenceRunnable, mAsrParams.sentenceTimeout)
            }
            // When the segment id changes, the pending partial is delivered as final before the
            // new result is handled.
            if (isNewSentence(result)) {
                mLastResult?.let {
                    mAsrListener.onAsrNext(it, true)
                    AsrLog.d("Sentence: " + it.printSentence())
                }
                mLastResult = null
            }
            if (sentence.isNotEmpty()) {
                // Text identical to the pending partial is skipped, so the listener does not get
                // the same partial twice.
                if (sentence != mLastResult?.printSentence()) {
                    val st = result.result?.get(0)?.st
                    val type = st?.type
                    // A state type of 0 marks a final result: it is sent with true and nothing
                    // stays pending. For example, "hel" with type 1 is sent with false and kept,
                    // then "hello" with type 0 is sent with true and the pending result is
                    // cleared.
                    if (type != null && type == 0) {
                        mAsrListener.onAsrNext(result, true)
                        mLastResult = null
                    } else {
                        mAsrListener.onAsrNext(result, false)
                        mLastResult = result
                    }
                }
            }
        }
    }

    private val silentStartRunnable = Runnable {
        mAsrListener.onAsrSilentStart()
    }

    private val silentEndRunnable = Runnable {
        mAsrListener.onAsrSilentEnd()
    }

    /**
     * Fires sentenceTimeout after the last non-empty sentence and delivers the pending partial as
     * final. It does nothing once stop or a flush has cleared mLastResult.
     */
    private val sentenceRunnable = Runnable {
        mLastResult?.let {
            if (it.printSentence().isNotEmpty()) {
                mAsrListener.onAsrNext(it, true)
                AsrLog.d("Sentence: " + it.printSentence())
                mLastResult = null
            }
        }
    }

    private val mRecorderListener = object : RecorderListener {

        override fun onRecorderStart() {
            AsrLog.d("onStartRecord")
        }

        override fun onRecorderStop() {
            AsrLog.d("onStopRecord")
        }

        override fun onRecorderError(msg: String) {
            AsrLog.d("onRecordError")
            mAsrListener.onAsrError(AsrResultCode.INTERNAL_RECORD_ERROR)
            stop()
        }

        override fun onRecorderData(byteArray: ByteArray) {
            mAsrEngine?.sendAudio(byteArray)
        }

        override fun onRecorderVolume(v: Float) {
            // Volume is posted through HandlerHelper, while audio data goes to the engine directly
            // from the callback.
            HandlerHelper.post(Runnable {
                mAsrListener.onAsrVolumeChange(v)
            })
        }
    }

    // The first segment carrying both a sentence state and a segment id decides whether a new sentence began.
    private fun isNewSentence(asrResult: AsrResult): Boolean {
        // Only the first segment with both fields set is checked. For example, with mLastSegId at
        // -1, segId 3 is recorded and gives false; 3 again gives false; 4 gives true and 4 is
        // stored. Results with no such segment give false.
        val results = asrResult.result
        if (results != null && results.isNotEmpty()) {
            for ((st, segId) in results) {
                if (st != null && segId != null) {
                    if (mLastSegId == -1) {
                        mLastSegId = segId
                    }
                    if (mLastSegId == segId) {
                        return false
                    }
                    mLastSegId = segId
                    return true
                }
            }
        }
        return false
    }

    private fun checkPermission(context: Context, asrListener: AsrListener): Boolean {
        // Anything other than PERMISSION_DENIED counts as granted. On refusal the error goes
        // straight to the listener, and start returns before any state is touched.
        val storagePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val recordPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        // Both storage and recording permission must be granted.
        return if (storagePermission != PackageManager.PERMISSION_DENIED && recordPermission != PackageManager.PERMISSION_DENIED) {
            true
        } else {
            asrListener.onAsrError(AsrResultCode.INTERNAL_PERMISSION_ERROR)
            false
        }
    }

    fun start(paramsMap: MutableMap<String, Any>) {
        // Each start gets a fresh parameter set, and the app key is added to it.
        mAsrParams = AsrParams(paramsMap)
        mAsrParams.addParam("APP_KEY", mAppKey)
        mLastResult = null
        val lang = mAsrParams.lang
        val context = mContextReference.get()
        if (context == null) {
            // This goes through the engine listener, so the listener gets the error and stop runs
            // as well.
            mAsrEngineListener.onError(AsrResultCode.INTERNAL_CONTEXT_LOST)
            return
        }
        if (!checkPermission(context, mAsrListener)) {
            return
        }
        // Ends any earlier session before a new one begins. It does nothing when no session is
        // running.
        stop()
        // headsetReady records that SCO setup was done, and stop uses it to undo that setup. It is
        // reverted if SCO cannot be used off-call. One receiver is registered for three actions,
        // and the single unregisterReceiver call in stop removes all three.
        if(!mBluetoothController.headsetReady) {
            mBluetoothController.headsetReady = true
            val isSupport = mBluetoothController.audioManager.isBluetoothScoAvailableOffCall()
            if (isSupport) {
                mBluetoothController.context.registerReceiver(mBluetoothController.scoReceiver,
                        IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED))

                mBluetoothController.context.registerReceiver(mBluetoothController.scoReceiver,
                        IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED))

                mBluetoothController.context.registerReceiver(mBluetoothController.scoReceiver,
                        IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))

                mBluetoothController.startSco()
                mBluetoothController.scoConnected = true
            } else {
                mBluetoothController.headsetReady = false
            }
        }
        mHasStart = true
        // All three languages build the same engine type. Because the when has no else, these
        // branches cover every Lang value.
        mAsrEngine = when (lang) {
            Lang.EN -> WebSocketAsrEngine(context, mAsrEngineListener, mAsrParams)
            Lang.CHS -> WebSocketAsrEngine(context, mAsrEngineListener, mAsrParams)
            Lang.AUTO -> WebSocketAsrEngine(context, mAsrEngineListener, mAsrParams)
        }
        // The recorder is created before the engine starts, so it already exists when onConnected
        // starts it.
        mRecorder = mAsrEngine!!.createRecorder(mRecorderListener)
        mAsrEngine?.start()
    }

    /**
     * Forwards headset and SCO audio changes to the listener. Only the disconnect and SCO-connect
     * events reach the app.
     */
    private var  mBluetoothController = BluetoothScoController(context, object : BluetoothScoListener {
        override fun onHeadsetDisconnected() {
            AsrLog.d("onHeadsetDisconnected")
            mAsrListener.onBluetoothAudioDisconnected()
        }

        override fun onHeadsetConnected() {
            AsrLog.d("onHeadsetConnected")
        }

        override fun onScoAudioDisconnected() {
            AsrLog.d("onScoAudioDisconnected")
            mAsrListener.onBluetoothAudioDisconnected()
        }

        override fun onScoAudioConnected() {
            AsrLog.d("onScoAudioConnected")
            mAsrListener.onBluetoothAudioConnected()
        }
    })

    /**
     * Recording stops before SCO is torn down. The recorder is then released and the engine
     * stopped. The sentence timer is not cancelled here, but mLastResult is cleared, so that timer
     * has nothing to deliver.
     */
    fun stop() {
        if (mHasStart) {
            mRecorder?.stop()
            if(mBluetoothController.headsetReady) {
                mBluetoothController.headsetReady = false
                mBluetoothController.stopSco()
                mBluetoothController.context.unregisterReceiver(mBluetoothController.scoReceiver)
                if (mBluetoothController.audioManager.isBluetoothScoOn()) {
                    // A failure here is logged and ignored so the rest of the teardown still runs.
                    try {
                        mBluetoothController.audioManager.stopBluetoothSco()
                    } catch (e: Throwable) {
                        AsrLog.d("stopBluetoothSco throwable")
                    }
                }
            }
            mRecorder?.release()
            mAsrEngine?.stop()
            mHasStart = false
            mHasReconnect = false
            mLastResult = null
            HandlerHelper.removeCallbacks(silentStartRunnable)
            HandlerHelper.removeCallbacks(silentEndRunnable)
        }
    }

    /**
     * Runs when the manager is registered as an observer and its lifecycle owner is destroyed.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        destroy()
    }

    fun destroy() {
        AsrLog.d("Asr Destroy")
        stop()
        mRecorder?.destroy()
        // Clearing the singleton means the next getInstance call builds a new manager with new
        // arguments.
        INSTANCE = null
        mHasStart = false
        mHasReconnect = false
        mLastResult = null
        HandlerHelper.removeCallbacks(silentStartRunnable)
        HandlerHelper.removeCallbacks(silentEndRunnable)
        HandlerHelper.removeCallbacks(sentenceRunnable)
    }

    @Keep
    companion object {
        @Volatile
        private var INSTANCE: AsrManager? = null

        @JvmStatic
        fun getInstance(context: Context, appKey: String, asrListener: AsrListener): AsrManager? {
            if (INSTANCE == null) {
                synchronized(AsrManager::class.java) {
                    if (INSTANCE == null) {
                        INSTANCE = AsrManager(context, appKey, asrListener)
                    }
                }
            }
            return INSTANCE
        }
    }
}
