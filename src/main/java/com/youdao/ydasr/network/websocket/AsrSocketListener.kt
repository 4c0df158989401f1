package com.youdao.ydasr.network.websocket

/**
 * Events of an [AsrWebSocketClient], delivered on the main thread.
 */
interface AsrSocketListener {
    /** The socket is open. */
    fun onOpen()

    /** A text message from the server. */
    fun onMessage(s: String?)

    /** The server is closing the socket. */
    fun onClosing()

    /** The socket is closed, or failed after the client was stopped. */
    fun onClosed()

    /** No connection could be made: connect timeout, too many retries or the context is gone. */
    fun onError()

    /** A new connection attempt is about to start. */
    fun onReconnect()
}
