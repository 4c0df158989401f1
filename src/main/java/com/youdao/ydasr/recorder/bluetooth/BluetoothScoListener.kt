/*
 * Callbacks that report headset connection and SCO audio link state as separate events.
 */
package com.youdao.ydasr.recorder.bluetooth

/**
 * Bluetooth headset and SCO audio link events of a [BluetoothScoController].
 */
interface BluetoothScoListener {
    fun onHeadsetConnected()

    fun onHeadsetDisconnected()

    fun onScoAudioConnected()

    fun onScoAudioDisconnected()
}
