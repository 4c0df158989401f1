/*
 * Tracks a Bluetooth headset and drives SCO audio for it through AudioManager, reporting headset
 * and SCO link changes to the listener. startSco() switches to communication mode and starts a
 * ten-second timer that calls startBluetoothSco() on each one-second tick. Either stopSco() or the
 * timer's finish ends those retries and sets normal mode. The receiver starts SCO when a
 * hands-free, wearable headset or headphones device connects, and stops it when any device
 * disconnects. Setting scoConnected on that connect makes the next SCO connected event call
 * stopSco() and clear the flag, and makes disconnected events skip their handling.
 */
package com.youdao.ydasr.recorder.bluetooth

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.CountDownTimer

class BluetoothScoController(mContext: Context, mBluetoothListener: BluetoothScoListener) {
    internal var scoRequested: Boolean = false
    var scoConnected: Boolean = false
    var headsetReady: Boolean = false
    val context = mContext
    internal val listener: BluetoothScoListener = mBluetoothListener
    val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val scoTimer: CountDownTimer = object : CountDownTimer(10000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            try {
                audioManager.startBluetoothSco()
            } catch (ignore: Throwable) {
            }

        }

        override fun onFinish() {
            // After ten seconds without a cancel, the request is dropped and normal mode restored,
            // with no listener callback.
            scoRequested = false
            audioManager.mode = AudioManager.MODE_NORMAL
        }
    }

    val scoReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED -> {
                    val scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
                    // 0 and 1 are the disconnected and connected SCO audio states. The -1 default
                    // from a missing extra matches neither, so nothing happens.
                    if (scoState == 0) {
                        // While scoConnected is true, a disconnected event is ignored entirely, so
                        // a running timer keeps calling startBluetoothSco().
                        if (!scoConnected) {
                            if (audioManager.isBluetoothScoOn) {
                                try {
                                    audioManager.stopBluetoothSco()
                                } catch (ignore: Throwable) {
                                }

                            }
                            listener.onScoAudioDisconnected()
                        }
                    } else if (scoState == 1) {
                        if (scoConnected) {
                            stopSco()
                            scoConnected = false
                        }
                        listener.onScoAudioConnected()
                    }
                }
                BluetoothDevice.ACTION_ACL_CONNECTED -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    val deviceClass = device?.bluetoothClass?.deviceClass
                    if (deviceClass != null &&
                            (deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET ||
                                    deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES)) {
                        startSco()
                        // Same as AsrManager.start(): the flag marks a pending SCO request, so the
                        // connect event cancels the retry timer.
                        scoConnected = true
                        listener.onHeadsetConnected()
                    }
                }
                BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                    stopSco()
                    listener.onHeadsetDisconnected()
                }
            }
        }
    }

    fun startSco() {
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        scoRequested = true
        scoTimer.start()
    }

    fun stopSco() {
        // The timer is cancelled only when a request is open, but the mode is reset to normal in
        // every case.
        if (scoRequested) {
            scoRequested = false
            scoTimer.cancel()
        }
        audioManager.mode = AudioManager.MODE_NORMAL
    }
}
