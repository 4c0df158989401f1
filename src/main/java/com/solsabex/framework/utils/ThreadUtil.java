/*
 * Posts runnables to a single Handler bound to the main looper, which is created when the class
 * loads.
 */
package com.solsabex.framework.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the UI thread from any thread. Every call queues the runnable on the main looper,
 * also when the caller is already on the UI thread.
 */
public class ThreadUtil {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        MAIN_HANDLER.post(runnable);
    }

    /**
     * The runnable runs on the main thread no earlier than delayMillis from now.
     */
    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN_HANDLER.postDelayed(runnable, delayMillis);
    }
}
