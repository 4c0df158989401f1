/*
 * Drives a countdown by reposting one Runnable on a main-looper Handler: start resets the count
 * and posts it, each run decrements remainingSeconds and reposts until the value drops below zero,
 * and cancel or release stop it by clearing running and removing the queued posts.
 */
package com.cyvorio.rc.commons.widgets;

import android.os.Handler;
import android.os.Looper;

/**
 * A one-second countdown on the main thread. After start() the listener gets onStart(total), then
 * onTick with the seconds left, from total - 1 down to 0, one a second with the first at once,
 * and onFinish(0) one second after the last tick, so a run lasts the total number of seconds.
 */
public class CountdownTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private int totalSeconds;

    private int remainingSeconds;

    private boolean running;

    private OnCountdownListener listener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Stops a run that was already queued when cancel cleared the flag.
            if (!running) {
                return;
            }
            // With a total of 3 the ticks report 2, 1 and 0 a second apart, and the next run sees
            // -1 and finishes; a total of 0 gives onStart(0) and then onFinish(0) with no ticks.
            remainingSeconds--;
            if (remainingSeconds >= 0) {
                if (listener != null) {
                    listener.onTick(remainingSeconds);
                }
                handler.postDelayed(this, 1000);
            } else {
                running = false;
                if (listener != null) {
                    listener.onFinish(0);
                }
            }
        }
    };

    /**
     * Sets the length of a run. While running, the count starts over from this value.
     */
    public void setTotalSeconds(int seconds) {
        this.totalSeconds = seconds;
        // Also resets remainingSeconds, so a running countdown continues from the new total and
        // its next tick reports seconds - 1.
        this.remainingSeconds = seconds;
    }

    public void setListener(OnCountdownListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a run from the total; a run in progress starts over.
     */
    public void start() {
        // Removing queued ticks first keeps a restart from running two chains of ticks at once.
        handler.removeCallbacks(tick);
        running = true;
        remainingSeconds = totalSeconds;
        if (listener != null) {
            listener.onStart(totalSeconds);
        }
        handler.post(tick);
    }

    /**
     * Stops the run without calling onFinish.
     */
    public void cancel() {
        running = false;
        handler.removeCallbacks(tick);
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the run and drops the listener.
     */
    public void release() {
        cancel();
        // After release the timer keeps no reference to the callback object.
        listener = null;
    }

    /**
     * Countdown events, all on the main thread.
     */
    public interface OnCountdownListener {

        void onStart(int totalSeconds);

        void onTick(int secondsLeft);

        void onFinish(int secondsLeft);
    }
}
