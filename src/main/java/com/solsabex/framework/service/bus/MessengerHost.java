/*
 * Declares a Service that exposes a Messenger and accepts player event listeners.
 */
package com.solsabex.framework.service.bus;

import android.os.Messenger;

import com.solsabex.framework.service.Service;

public interface MessengerHost extends Service {

    Messenger getMessenger();

    void registerListener(PlayerEventListener listener);
}
