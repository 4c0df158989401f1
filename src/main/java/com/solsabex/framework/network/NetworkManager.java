/*
 * Answers whether the device has a connected network through one shared instance. Each call builds
 * a fresh NetworkStatus from the ConnectivityManager, and that status is a snapshot that never
 * updates afterwards.
 */
package com.solsabex.framework.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solsabex.framework.utils.BaseApp;

/**
 * The device's network state, asked of the platform's ConnectivityManager each time.
 */
public class NetworkManager {

    private static final NetworkManager INSTANCE = new NetworkManager();

    public static NetworkManager getInstance() {
        return INSTANCE;
    }

    public NetworkStatus getNetworkStatus() {
        ConnectivityManager manager = (ConnectivityManager) BaseApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both give an
        // unavailable status rather than null.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return new NetworkStatus(info != null && info.isConnected());
    }

    /**
     * The state at the time it was asked for.
     */
    public static class NetworkStatus {

        private final boolean available;

        NetworkStatus(boolean available) {
            this.available = available;
        }

        /** True when a network is connected. */
        public boolean isAvailable() {
            return available;
        }
    }
}
