/*
 * Abstract base with no state of its own that sets out the calls every recorder and player offers;
 * all behavior, and the thread it runs on, comes from the subclasses.
 */
package com.youdao.audio.common;

/**
 * Common life cycle of the audio recorders and players: init, start, stop, release.
 */
public abstract class IAudioer {

    /**
     * Sets up the device; called once by the constructor of each implementation.
     */
    protected abstract void init();

    public abstract void start();

    public abstract void stop();

    /**
     * Stops and tells the listener, on the UI thread, how it went.
     */
    public abstract void stop(OnStopListener listener);

    public abstract boolean isStarted();

    public abstract void release();

    public abstract boolean isReleased();

    /**
     * Used only by stop(OnStopListener): onStop reports a clean stop, and onStopFail reports a
     * failure with its code.
     */
    public interface OnStopListener {
        void onStop();

        /**
         * @param errorCode the recorder's error code, e.g. 7 when the output file could not be
         *                  closed
         */
        void onStopFail(int errorCode);
    }
}
