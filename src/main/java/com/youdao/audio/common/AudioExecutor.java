/*
 * Gives the audio classes two static entry points: one runs work on a shared cached thread pool,
 * and the other posts it to the main thread.
 */
package com.youdao.audio.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threads of the audio package: long-running capture and playback loops run on a pool of audio
 * threads, results for listeners go to the main thread.
 */
public class AudioExecutor {
    /**
     * A capture loop runs until its stop flag is seen, so a new loop may start while the old one
     * ends; a cached pool gives each its own thread.
     */
    private static final ExecutorService AUDIO_EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    public static void executeInAudioThread(Runnable runnable) {
        AUDIO_EXECUTOR.execute(runnable);
    }

    public static void executeInUIThread(Runnable runnable) {
        // post always queues, even when called on the main thread, so the runnable runs after the
        // current message finishes.
        UI_HANDLER.post(runnable);
    }
}
