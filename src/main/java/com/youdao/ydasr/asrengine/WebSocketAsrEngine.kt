/*
 * Runs speech recognition over a WebSocket. start builds a signed, encrypted URL, creates the
 * client once, attaches the shared socket listener and connects. Audio goes out as binary frames
 * only while the client is connected, and stop sends an end message before closing the connection.
 * Server text frames are parsed as JSON and sent to the engine listener as results, an end or
 * errors. The socket listener detaches itself after any terminal event, so each start must attach
 * it again.
 */
package com.youdao.ydasr.asrengine

import android.content.Context
import com.google.gson.Gson
import com.youdao.ydasr.AsrParams
import com.youdao.ydasr.asrengine.model.AsrResult
import com.youdao.ydasr.asrengine.model.AsrResultCode
import com.youdao.ydasr.asrengine.model.Lang
import com.youdao.ydasr.asrengine.utils.encrypt
import com.youdao.ydasr.asrengine.utils.getPackageSignature
import com.youdao.ydasr.asrengine.utils.sha256
import com.youdao.ydasr.network.HandlerHelper
import com.youdao.ydasr.network.websocket.AsrSocketListener
import com.youdao.ydasr.network.websocket.AsrWebSocketClient
import com.youdao.ydasr.recorder.AudioRecorder
import com.youdao.ydasr.recorder.RecorderListener
import com.youdao.ydasr.recorder.WavRecorder
import okio.ByteString
import java.net.URLEncoder
import java.util.UUID

class WebSocketAsrEngine(
    private val context: Context,
    listener: AsrEngineListener,
    internal val params: AsrParams
) : BaseAsrEngine(listener, params) {
    /**
     * Created by the first start and reused by later ones; sendAudio and stop do nothing while it
     * is null.
     */
    internal var webSocketClient: AsrWebSocketClient? = null
    private lateinit var url: String

    private val socketListener: AsrSocketListener = object : AsrSocketListener {
        override fun onOpen() {
            listener.onConnected()
        }

        override fun onError() {
            webSocketClient?.removeListener(this)
            listener.onError(AsrResultCode.INTERNAL_CONNECT_FAILED)
        }

        override fun onClosing() {
            webSocketClient?.removeListener(this)
            listener.onEnd()
        }

        override fun onMessage(s: String?) {
            if (s.isNullOrEmpty()) return
            val result = Gson().fromJson(s, AsrResult::class.java)
            result?.apply {
                // The language is copied from params, not read from the message.
                lang = params.lang
            }
            result?.apply {
                when (errorCode) {
                    AsrResultCode.SUCCESS.code -> { //success
                        listener.onResult(this)
                    }
                    // This code ends the session normally instead of reporting an error.
                    AsrResultCode.END_MSG_MISSING.code -> {
                        // Inside apply, this is the AsrResult, so the engine's listener has to be
                        // named explicitly to detach it.
                        webSocketClient?.removeListener(this@WebSocketAsrEngine.socketListener)
                        listener.onEnd()
                    }
                    else -> { //other error
                        webSocketClient?.removeListener(this@WebSocketAsrEngine.socketListener)
                        listener.onError(AsrResultCode.getEnumByCode(errorCode))
                    }
                }
            }

        }

        override fun onReconnect() {
            // A new salt and timestamp give a new signature, so the retry uses a fresh URL.
            buildUrl()
            webSocketClient?.url = url
            listener.onReconnecting()
        }

        override fun onClosed() {
            webSocketClient?.removeListener(this)
        }
    }

    private fun buildUrl() {
        val curtime = System.currentTimeMillis() / 1000
        val salt = UUID.randomUUID().toString()
        val appKey = params.appKey
        val lang = params.lang
        // The signature input joins the app key, salt, timestamp in seconds, package name and
        // package signature; only its SHA-256 is sent.
        val sign = """$appKey$salt$curtime${context.packageName}${context.getPackageSignature()}"""
        val langType = when (lang) {
            Lang.CHS -> ""
            Lang.EN -> ""
            Lang.AUTO -> ""
        }
        val signType = "v4"
        val appKeyParam = "&appKey=$appKey"
        val signParam = "&sign=" + sign.sha256()
        val rate = "16000"
        val channel = "1" //使用声道
        val format = "wav"
        var url = "rate=${rate}&channel=${channel}${appKeyParam}&version=v1&sdkVersion=v1${signParam}&signType=$signType&salt=${salt}&curtime=${curtime}&format=${format}&langType=${langType}&osType=Android"

        // The whole query is encrypted and then URL-encoded, so it travels as the single s
        // parameter.
        url = url.encrypt("")

        url = URLEncoder.encode(url, "UTF-8")
        url = "wss://openapi.youdao.com/stream_asropenapi?s=$url"
        this.url = url + ""
    }

    override fun start() {
        if (webSocketClient == null) {
            buildUrl()
            webSocketClient = AsrWebSocketClient(context, url, params)
        }
        webSocketClient?.apply {
            // A copy-on-write list lets listeners remove themselves while stop is still iterating
            // over them.
            if (listeners == null) {
                listeners = java.util.concurrent.CopyOnWriteArrayList()
            }
            listeners!!.add(socketListener)
        }
        webSocketClient?.apply {
            stopped = false
            connect()
        }
    }

    override fun sendAudio(data: ByteArray) {
        // 1: connected
        if (webSocketClient == null || webSocketClient!!.state != 1) return
        // Chunks that arrive before the socket opens or after it drops are thrown away, not
        // queued.
        webSocketClient?.send(ByteString.of(*data))
    }

    override fun stop() {
        webSocketClient?.send(ByteString.encodeUtf8("{\"end\": \"true\"}"))
        webSocketClient?.apply {
            stopped = true
            when (state) {
                // -1: disconnected
                -1 -> {
                    return
                }
            }
            // Pending timeout and reconnect work is cancelled so that neither runs after stop.
            HandlerHelper.removeCallbacks(timeoutRunnable)
            cancelReconnect()
            // When waiting is requested, the socket stays open and the server closes it after the
            // end message.
            if (params?.isWaitServerDisconnect == true) {
                return
            }
            client?.dispatcher()?.cancelAll()
            webSocket?.let {
                // OkHttp's close returns false if the socket is already closing or closed, so the
                // listeners are told about the end directly.
                if (!it.close(1000, "normal close")) {
                    listeners?.forEach { listener -> listener.onClosing() }
                }
            }
            // Marks the client as disconnected, so later sendAudio calls are ignored.
            state = -1
        }
    }

    override fun createRecorder(recorderListener: RecorderListener): AudioRecorder {
        // Each call returns a new WavRecorder bound to the given listener.
        return WavRecorder(recorderListener)
    }
}
