/*
 * Formats each statistics event as one line in the device log. The two entry points differ only in
 * the mode word. write reads the user, product and source from the subclass for every event and
 * caches only the channel.
 */
package com.cyvorio.base.service.log;

import android.util.Log;

import com.solsabex.framework.service.Service;

/**
 * Statistics log service (registered as "srv_log"): records events with their JSON parameters,
 * together with the user, channel, product and source the app supplies through the getters.
 * Events are written to the device log; a real-time event is marked "realtime", an event meant for
 * the next batch "deferred".
 */
public abstract class LogService implements Service {

    private static final String TAG = "StatLog";

    /**
     * The channel, asked once per process: the app's channel lookup can itself log an event, which
     * then reads the empty value instead of asking again.
     */
    private String channel;

    public abstract String getUserId();

    public abstract String getChannel();

    public abstract String getProductId();

    public abstract String getSource();

    /**
     * Records an event to be sent right away.
     */
    public void logRealTime(String event, String params, String category, String label) {
        write("realtime", event, params, category, label);
    }

    /**
     * Records an event to be sent with the next batch.
     */
    public void logDeferred(String event, String params, String category, String label) {
        write("deferred", event, params, category, label);
    }

    private synchronized String channel() {
        if (channel == null) {
            // Set to "" before asking, so an event logged from inside getChannel re-enters this
            // synchronized method on the same thread and returns "" instead of recursing. If
            // getChannel returns null, the next event asks again.
            channel = "";
            channel = getChannel();
        }
        return channel;
    }

    private void write(String mode, String event, String params, String category, String label) {
        StringBuilder sb = new StringBuilder();
        sb.append(mode).append(" event=").append(event)
                .append(" params=").append(params)
                .append(" userId=").append(getUserId())
                .append(" channel=").append(channel())
                .append(" productId=").append(getProductId())
                .append(" source=").append(getSource());
        // Category and label are left out when null, while null getter results print as "null";
        // e.g. logRealTime("open", "{}", null, "x") ends with " label=x".
        if (category != null) {
            sb.append(" category=").append(category);
        }
        if (label != null) {
            sb.append(" label=").append(label);
        }
        Log.i(TAG, sb.toString());
    }
}
