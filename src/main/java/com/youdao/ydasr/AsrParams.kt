/*
 * Wraps a caller-supplied map of ASR settings and exposes typed values from it. The constructor
 * keeps the map by reference and rejects it unless LANG holds a Lang, which is then read eagerly.
 * Every other value is a lazy property: it casts its entry on first access, falls back to a
 * companion default when the key is absent, and is cached from then on. Changes made through
 * addParam, or by the caller to the same map, are therefore seen only by properties not yet read.
 */
package com.youdao.ydasr

import android.support.annotation.Keep

import com.youdao.ydasr.asrengine.model.Lang

/**
 * 传递给Asr的参数对象
 */
class AsrParams {
    private val mParas: MutableMap<String, Any>

    internal val lang: Lang
    /**
     * Unlike the others this has no default, so a missing APP_KEY makes the non-null cast throw on
     * first read.
     */
    internal val appKey: String by lazy {
        mParas[APP_KEY] as String
    }
    /**
     * Entries must be stored as Long: a boxed Int such as 2000 fails the Long? cast, while a
     * missing key gives the default.
     */
    internal val timeoutStart: Long by lazy {
        (mParas[SILENT_TIMEOUT_START] as Long?) ?: DEFAULT_SILENT_TIMEOUT_START
    }
    internal val timeoutEnd: Long by lazy {
        (mParas[SILENT_TIMEOUT_END] as Long?) ?: DEFAULT_SILENT_TIMEOUT_END
    }
    internal val sentenceTimeout: Long by lazy {
        (mParas[SENTENCE_TIMEOUT] as Long?) ?: DEFAULT_SENTENCE_TIMEOUT
    }
    internal val connectTimeout: Long by lazy {
        (mParas[CONNECT_TIMEOUT] as Long?) ?: DEFAULT_CONNECT_TIMEOUT
    }
    internal val isWaitServerDisconnect: Boolean by lazy {
        (mParas[WAIT_SERVER_DISCONNECT] as Boolean?) ?: DEFAULT_WAIT_SERVER_DISCONNECT
    }

    constructor(mParas: MutableMap<String, Any>) {
        this.mParas = mParas
        // The check runs before lang is assigned, so the cast below cannot fail; a map without a
        // Lang under LANG ends in IllegalArgumentException.
        if (!checkNecessaryParam())
            throw IllegalArgumentException("Asr params must contain key AsrParams.LANG")
        lang = mParas[LANG] as Lang
    }

    /**
     * 检查传进来的参数是否正确
     * @return true，检查通过
     */
    private fun checkNecessaryParam(): Boolean {
        return mParas.containsKey(LANG) && mParas[LANG] is Lang
    }

    /**
     * 增加一个参数
     */
    internal fun addParam(key: String, value: Any) {
        // Overwrites any existing entry, but a lazy property already read keeps its cached value.
        mParas[key] = value
    }


    @Keep
    companion object {
        /** 语言 */
        @JvmField
        val LANG = "LANG"
        /** appKey */
        @JvmField
        val APP_KEY = "APP_KEY"
        /** 开始静音超时时间 */
        @JvmField
        val SILENT_TIMEOUT_START = "SILENT_TIMEOUT_START"
        /** 结束静音超时时间 */
        @JvmField
        val SILENT_TIMEOUT_END = "SILENT_TIMEOUT_END"
        /** 单句超时时间 */
        @JvmField
        val SENTENCE_TIMEOUT = "SENTENCE_TIMEOUT"
        /** 连接超时时间 */
        @JvmField
        val CONNECT_TIMEOUT = "CONNECT_TIMEOUT"
        /** 是否等待服务器断开 */
        @JvmField
        val WAIT_SERVER_DISCONNECT = "WAIT_SERVER_DISCONNECT"
        /** 默认开始静音超时时间 */
        private val DEFAULT_SILENT_TIMEOUT_START: Long = 2000
        /** 默认结束静音超时时间 */
        private val DEFAULT_SILENT_TIMEOUT_END: Long = 2 * 60 * 1000
        /** 默认单句超时时间 */
        private val DEFAULT_SENTENCE_TIMEOUT: Long = 3000
        /** 默认连接超时时间 */
        private val DEFAULT_CONNECT_TIMEOUT: Long = 10000
        /** 默认等待服务器断开 */
        private val DEFAULT_WAIT_SERVER_DISCONNECT = false
    }
}
