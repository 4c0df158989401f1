/*
 * Gives every recorder its own HandlerThread, named after the concrete class, with a Handler built
 * in this constructor, plus one listener slot that the protected on* hooks forward to. Subclasses
 * do the device work and call the hooks, and the listener runs on whatever thread the hook was
 * called from.
 */
package com.youdao.audio.recorder;

import android.os.Handler;
import android.os.HandlerThread;

import com.youdao.audio.common.AudioChunkWrapper;
import com.youdao.audio.common.IAudioer;

/**
 * Base of the recorders: each has its own worker thread ({@link #workHandler}) on which its
 * device calls run in order, and passes its events on to an {@link OnAudioRecordListener}.
 */
public abstract class AudioRecorder extends IAudioer {
    /**
     * Runs the recorder's device work; release() quits its looper.
     */
    protected final Handler workHandler;
    /**
     * It is never set here; subclasses set it, and volatile makes the new value visible to other
     * threads.
     */
    protected volatile boolean isReleased;
    private volatile OnAudioRecordListener mOnAudioRecordListener;

    /**
     * The base constructor runs before any subclass constructor, so workHandler already exists
     * when a subclass calls init() from its own constructor.
     */
    protected AudioRecorder() {
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    public void setOnAudioRecordListener(OnAudioRecordListener listener) {
        mOnAudioRecordListener = listener;
    }

    @Override
    public boolean isReleased() {
        return isReleased;
    }

    protected void onInit() {
        // Each hook copies the volatile listener to a local, so a listener that another thread
        // clears between the check and the call cannot cause a NullPointerException; with no
        // listener, the event is dropped.
        OnAudioRecordListener listener = mOnAudioRecordListener;
        if (listener != null) {
            listener.onReady();
        }
    }

    protected void onStart() {
        OnAudioRecordListener listener = mOnAudioRecordListener;
        if (listener != null) {
            listener.onStart();
        }
    }

    protected void onStop() {
        OnAudioRecordListener listener = mOnAudioRecordListener;
        if (listener != null) {
            listener.onStop();
        }
    }

    protected void onRelease() {
        OnAudioRecordListener listener = mOnAudioRecordListener;
        if (listener != null) {
            listener.onRelease();
        }
    }

    protected void onError(int errorCode) {
        OnAudioRecordListener listener = mOnAudioRecordListener;
        if (listener != null) {
            listener.onError(errorCode);
        }
    }

    protected void onSilence(long silenceTime) {
        OnAudioRecordListener listener = mOnAudioRecordListener;
        if (listener != null) {
            listener.onSilence(silenceTime);
        }
    }

    protected void onAudioFrameRecorded(AudioChunkWrapper audioChunkWrapper) {
        OnAudioRecordListener listener = mOnAudioRecordListener;
        if (listener != null) {
            listener.onAudioFrameRecorded(audioChunkWrapper);
        }
    }
}
