/*
 * Records 16-bit PCM as a stream of frames, with optional silence detection, on top of
 * AudioCaptor. Creating the captor, starting, stopping and releasing are each posted to
 * workHandler, so they run in order on one work thread. Captured frames arrive on the captor's
 * audio thread in onAudioFrameCaptured. When a silence detector is set up, it may consume a frame
 * instead of passing it on; otherwise the frame goes to onAudioFrameRecorded and to the optional
 * frame listener. mFrameCaptureStart is the volatile gate between the two threads.
 */
package com.youdao.audio.recorder;

import android.util.Log;

import com.youdao.audio.common.AudioChunkWrapper16bit;
import com.youdao.audio.common.AudioExecutor;
import com.youdao.audio.common.IAudioer;
import com.youdao.audio.common.SimpleSilenceDetector;

import java.io.File;

public class AudioDefaultPcmStreamRecorder extends AudioRecorder implements AudioCaptor.OnAudioFrameCapturedListener {


    private static final String TAG = "PcmStreamRecorder";

    private final AudioRecordConfig mConfig;
    private OnAudioFrameRecordListener mListener;

    private AudioCaptor mAudioCaptor;
    private boolean mCaptureInited;

    /**
     * Set and cleared on the work thread but read on the captor's audio thread, hence volatile;
     * frames arriving while it is false are dropped.
     */
    private volatile boolean mFrameCaptureStart;

    private SilenceDetectorConfig mSilenceDetectorConfig;
    private SimpleSilenceDetector mSimpleSilenceDetector;

    private SilenceDetectorConfig.OnSilenceListener mSilenceListener;

    public AudioDefaultPcmStreamRecorder(AudioRecordConfig config, OnAudioFrameRecordListener listener, SilenceDetectorConfig silenceConfig) {
        mConfig = initConfig(config);
        mListener = listener;
        // The detector must exist before init posts the capture setup, so frames never see a
        // half-set detector.
        this.initSilenceConfig(silenceConfig);
        init();
    }

    private void initSilenceConfig(SilenceDetectorConfig silenceConfig) {
        mSilenceDetectorConfig = silenceConfig;

        if (mSilenceDetectorConfig != null) {
            mSimpleSilenceDetector = new SimpleSilenceDetector(mSilenceDetectorConfig.getSilenceTimeThreshold(),
                    mSilenceDetectorConfig.getSilenceMode());
            mSilenceListener = mSilenceDetectorConfig.getListener();
        }
    }

    private AudioRecordConfig initConfig(AudioRecordConfig config) {
        // A null config falls back to AudioRecordConfig.DEFAULT, so mConfig is never null.
        return config == null ? AudioRecordConfig.DEFAULT : config;
    }

    // file 未被使用；audersilencetime 大于 NO_SILENCE_CONFIG 时开启静音检测
    public AudioDefaultPcmStreamRecorder(AudioRecordConfig config, File file, long audersilencetime, OnAudioRecordListener listener) {
        mConfig = initConfig(config);

        setOnAudioRecordListener(listener);

        // Silence detection is enabled only for a time above NO_SILENCE_CONFIG; at or below it no
        // detector is created and every frame is forwarded.
        if (audersilencetime > SilenceDetectorConfig.NO_SILENCE_CONFIG) {
            initSilenceConfig(new SilenceDetectorConfig(audersilencetime, new SilenceDetectorConfig.OnSilenceListener() {
                @Override
                public void onSilence(long silenceTime) {
                    AudioDefaultPcmStreamRecorder.this.onSilence(silenceTime);
                }
            }));
        }
        init();
    }

    @Override
    protected void init() {
        // Runs on the work thread. mCaptureInited is true only after initCapture succeeds; on
        // failure error 5 is reported and later starts do nothing.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                mAudioCaptor = new AudioCaptor();
                mAudioCaptor.setOnAudioFrameCapturedListener(AudioDefaultPcmStreamRecorder.this);
                if (mAudioCaptor.initCapture(mConfig)) {
                    mCaptureInited = true;
                    onInit();
                } else {
                    onError(5);
                }
            }
        });
    }

    @Override
    public void start() {
        if (isReleased) return;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCaptureInited) return;
                // Set before capture starts so the first frames read by the new loop are not
                // discarded.
                mFrameCaptureStart = true;
                if (mAudioCaptor.startCapture()) {
                    onStart();
                }
            }
        });
    }

    @Override
    public void stop() {
        if (isReleased) return;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before stopping so frames read while the recorder stops are ignored.
                mFrameCaptureStart = false;
                if (mAudioCaptor.stopCapture()) {
                    onStop();
                }
                Log.d(TAG, "stop -- " + System.currentTimeMillis());
            }
        });
    }

    @Override
    public void stop(final IAudioer.OnStopListener listener) {
        if (isReleased) return;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                mFrameCaptureStart = false;
                Log.d(TAG, "stop -- " + System.currentTimeMillis());
                // Unlike stop(), this does not call onStop(); the given listener runs on the UI
                // thread, and only when a capture was actually running.
                if (mAudioCaptor.stopCapture()) {
                    AudioExecutor.executeInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStop();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean isStarted() {
        // False before the posted init has created the captor and after release.
        return isReleased || mAudioCaptor == null ? false : mAudioCaptor.isCaptureStarted();
    }

    @Override
    public void release() {
        if (isReleased) return;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                mAudioCaptor.releaseCapture();
                // Quitting the looper after the captor is freed means any work posted later is not
                // run.
                workHandler.getLooper().quit();
                // Set on the work thread, while start/stop/release read it on the caller's thread
                // before posting.
                isReleased = true;
                onRelease();
            }
        });
    }

    @Override
    public void onAudioFrameCaptured(byte[] audioData, int readSize) {
        Log.d(TAG, "onAudioFrameCaptured -- " + System.currentTimeMillis());

        // Frames of any other sample width are silently dropped.
        if (mFrameCaptureStart && mConfig.bitsPerSample() == 16) {
            AudioChunkWrapper16bit.Bytes bytes = new AudioChunkWrapper16bit.Bytes(audioData);
            bytes.setReadResult(readSize);

            if(mSimpleSilenceDetector != null) {
                long result = mSimpleSilenceDetector.checkSilence(bytes);

                // Each frame is bracketed by audioChunkStart and audioChunkEnd, with every path
                // below ending the chunk exactly once.
                mSimpleSilenceDetector.audioChunkStart();
                // With a silence listener set, any result above -3 consumes the frame. For
                // example, 1500 reports silence and drops the frame, -2 drops it without a
                // callback, and -3 lets it through.
                if (result > -3L) {
                    if (mSilenceListener != null) {
                        if (result > -1L) {
                            mSilenceListener.onSilence(result);
                        }
                        mSimpleSilenceDetector.audioChunkEnd();
                        return;
                    }
                }
            }

            // Reached when there is no detector, no silence listener, or a result of -3 or lower.
            onAudioFrameRecorded(bytes);
            if (mListener != null) {
                mListener.onAudioFrameRecorded(bytes);
            }
        }

        if (mSimpleSilenceDetector != null) {
            mSimpleSilenceDetector.audioChunkEnd();
        }
    }

    @Override
    public void onAudioFrameCaptureError(int errorCode) {
        // Passes the captor's codes (8 for repeated empty reads, 9 for read errors) straight to
        // the recorder's error path.
        onError(errorCode);
    }

    @Override
    public void onAudioFrameCaptureStopped() {
    }

}
