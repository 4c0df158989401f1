/*
 * Keeps one OkHttp WebSocket for speech recognition and relays its events to AsrSocketListener
 * instances, mostly through HandlerHelper posts. connect() checks the Context and the network,
 * sets state to 0, opens the socket and arms timeoutRunnable; onOpen sets state 1 and clears
 * retries. Failures before the timeout go to scheduleReconnect, which posts reconnectRunnable with
 * a growing delay and reports onError on the fifth attempt. send writes only while state is 1.
 * State, retryCount and timedOut are shared between OkHttp callbacks and posted runnables.
 */
package com.youdao.ydasr.network.websocket

import android.content.Context
import com.youdao.ydasr.AsrParams
import com.youdao.ydasr.network.HandlerHelper
import com.youdao.ydasr.network.NetworkUtils
import kotlin.jvm.JvmOverloads
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class AsrWebSocketClient {
    // Listeners remove themselves while an event is being delivered to them, so the list is
    // copied on write.
    internal var listeners: CopyOnWriteArrayList<AsrSocketListener>? = null
    internal var webSocket: WebSocket? = null
    internal var client: OkHttpClient? = null
    internal var stopped = false
    private var request: Request? = null
    /**
     * Set when the connect timeout fires, so a later onFailure resets state to -1 instead of
     * scheduling a reconnect.
     */
    private var timedOut = false

    var url: String
    private var autoReconnect = true
    var params: AsrParams? = null

    private val lock = ReentrantLock()
    /**
     * Held weakly, so once the Context is collected connect() only reports onError and sets state
     * -1.
     */
    private val contextRef: WeakReference<Context>

    /**
     * 连接状态：-1 未连接，0 连接中，1 已连接，2 等待重连
     */
    internal var state = -1

    @JvmOverloads
    constructor(mContext: Context, mWsUrl: String, params: AsrParams? = null) {
        autoReconnect = true
        this.url = mWsUrl
        this.params = params
        contextRef = WeakReference(mContext)
        state = -1
    }

    /**
     * 建立WebSocket连接
     */
    @Synchronized
    fun connect() {
        val context = contextRef.get()
        if (context == null) {
            state = -1
            HandlerHelper.post(Runnable {
                listeners?.let {
                    for (listener in it) {
                        listener.onError()
                    }
                }
            })
            return
        }
        // Being offline counts as a failed attempt and goes to reconnect scheduling without
        // creating a socket.
        if (!NetworkUtils.isNetworkConnected(context)) {
            scheduleReconnect()
            return
        }
        when (state) {
            // While connecting or connected, repeat calls are ignored; only states -1 and 2 go on
            // to open a socket.
            0, 1 -> return
            else -> {
            }
        }

        state = 0
        timedOut = false
        if (client == null) {
            client = OkHttpClient.Builder().retryOnConnectionFailure(false).build()
        }
        request = Request.Builder().url(url).build()
        // Cancels calls still queued or running on the reused client before the new socket is
        // requested.
        client!!.dispatcher().cancelAll()
        try {
            lock.lockInterruptibly()
            try {
                client!!.newWebSocket(request!!, webSocketListener)
            } finally {
                lock.unlock()
            }
        } catch (e: Throwable) {

        }
        // Armed after the request is made; with params null the timeout is 10000 ms, and any
        // socket callback removes it.
        HandlerHelper.postDelayed(timeoutRunnable, (if (params == null) DEFAULT_CONNECT_TIMEOUT else params!!.connectTimeout))
    }

    private var retryCount = 0
    private fun scheduleReconnect() {
        // Returns without changing state when auto reconnect is off or the client has been
        // stopped.
        if (!autoReconnect or stopped) return
        state = 2
        // retryCount counts attempts since the last cancelReconnect; reaching 5 ends retrying with
        // onError to every listener.
        retryCount++
        if (retryCount >= 5) {
            HandlerHelper.post(Runnable {
                listeners?.let {
                    for (l in it) {
                        l.onError()
                    }
                }
            })
            return
        }
        // The delay grows by 500 ms per attempt: attempts 1 to 4 wait 500, 1000, 1500 and 2000 ms,
        // so the 10000 cap is never hit here.
        var reconnectAfter = (retryCount * 500).toLong()
        HandlerHelper.postDelayed(reconnectRunnable, if (reconnectAfter > 10000) 10000 else reconnectAfter)
    }

    fun cancelReconnect() {
        HandlerHelper.removeCallbacks(reconnectRunnable)
        // Resetting lets the next run of failures start again at 500 ms.
        retryCount = 0
    }


    fun removeListener(listener: AsrSocketListener) {
        if (listeners == null) return
        listeners!!.remove(listener)
        // The list becomes null when emptied, which every delivery guards against with
        // listeners?.let.
        if (listeners!!.size == 0) listeners = null
    }

    fun send(msg: ByteString): Boolean {
        return trySend(msg)
    }

    private fun trySend(obj: Any): Boolean {
        // Only ByteString goes out, and only while connected; otherwise false is returned and
        // nothing is queued.
        return if (webSocket != null && state == 1 && obj is ByteString) {
            webSocket!!.send(obj)
        } else {
            false
        }
    }

    private val reconnectRunnable = object : Runnable {
        override fun run() {
            listeners?.let {
                for (l in it) {
                    // Listeners hear onReconnect before connect() runs, even if connect() then
                    // returns early.
                    l.onReconnect()
                }
            }
            connect()
        }
    }

    private val webSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket?, response: Response?) {
            HandlerHelper.removeCallbacks(timeoutRunnable)
            this@AsrWebSocketClient.webSocket = webSocket
            state = 1
            // A successful open drops any pending reconnect and restarts the retry count at zero.
            cancelReconnect()
            HandlerHelper.post(object : Runnable {
                override fun run() {
                    listeners?.let {
                        for (l in it) {
                            l.onOpen()
                        }
                    }
                }
            })
        }

        override fun onMessage(webSocket: WebSocket?, bytes: ByteString?) {
            HandlerHelper.removeCallbacks(timeoutRunnable)
            HandlerHelper.post(Runnable {
                listeners?.let {
                    for (l in it) {
                    }
                }
            })
        }

        override fun onMessage(webSocket: WebSocket?, text: String?) {
            HandlerHelper.removeCallbacks(timeoutRunnable)
            HandlerHelper.post(Runnable {
                listeners?.let {
                    for (l in it) {
                        l.onMessage(text)
                    }
                }
            })
        }

        override fun onClosing(webSocket: WebSocket?, code: Int, reason: String?) {
            HandlerHelper.removeCallbacks(timeoutRunnable)
            HandlerHelper.post(Runnable {
                listeners?.let {
                    for (l in it) {
                        l.onClosing()
                    }
                }
            })
        }

        override fun onClosed(webSocket: WebSocket?, code: Int, reason: String?) {
            HandlerHelper.removeCallbacks(timeoutRunnable)
            HandlerHelper.post(Runnable {
                run {
                    listeners?.let {
                        for (l in it) {
                            l.onClosed()
                        }
                    }
                }
            })
            // Reset on the callback thread, so it may change before the posted onClosed runs.
            state = -1
        }

        override fun onFailure(webSocket: WebSocket?, t: Throwable?, response: Response?) {
            HandlerHelper.removeCallbacks(timeoutRunnable)
            // After a stop, a failure is reported as a close and no reconnect is tried.
            if (stopped) {
                HandlerHelper.post(Runnable {
                    listeners?.let {
                        for (l in it) {
                            l.onClosed()
                        }
                    }
                })
                return
            }
            // If the timeout already fired, listeners have had onError, so only state is reset.
            if (!timedOut) {
                scheduleReconnect()
            } else {
                state = -1
            }
        }
    }

    val timeoutRunnable = object : Runnable {
        override fun run() {
            // The socket is not cancelled here; the flag only changes how a later onFailure is
            // handled.
            timedOut = true
            listeners?.let {
                for (l in it) {
                    l.onError()
                }
            }
        }

    }

    companion object {
        /** 默认连接超时时间 */
        private const val DEFAULT_CONNECT_TIMEOUT = 10000L
    }
}
