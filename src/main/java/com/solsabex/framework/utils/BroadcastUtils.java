/*
 * Routes broadcast registration and sending through the application context, so neither depends on
 * an activity's lifetime.
 */
package com.solsabex.framework.utils;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Broadcast helpers bound to the application context.
 */
public class BroadcastUtils {

    /**
     * Registers with the application context for system-wide broadcasts, so senders in other
     * processes reach the receiver.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The receiver stays registered until it is unregistered on the same application context.
        BaseApp.getAppContext().registerReceiver(receiver, filter);
    }

    /**
     * Sends within this process only, through LocalBroadcastManager.
     */
    public static void sendLocalBroadcast(Intent intent) {
        // A receiver registered through registerReceiver above does not get these local
        // broadcasts; it must be registered with LocalBroadcastManager.
        LocalBroadcastManager.getInstance(BaseApp.getAppContext()).sendBroadcast(intent);
    }
}
