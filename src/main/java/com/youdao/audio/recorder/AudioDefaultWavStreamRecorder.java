/*
 * Streams captured audio to listeners as WAV data instead of writing a file. The first callback
 * after each start() delivers a WAV header built from the config, and later 16-bit frames are
 * delivered after an optional silence check. init(), start(), stop() and release() are posted to
 * the work handler, where two volatile flags are set that tell the capture callback whether to
 * emit the header and whether to deliver frames at all. Frames judged silent are reported only as
 * silence times and are never delivered.
 */
package com.youdao.audio.recorder;

import android.util.Log;

import com.youdao.audio.common.AudioChunkWrapper;
import com.youdao.audio.common.AudioChunkWrapper16bit;
import com.youdao.audio.common.AudioExecutor;
import com.youdao.audio.common.IAudioer;
import com.youdao.audio.common.SimpleSilenceDetector;
import com.youdao.audio.wav.WavStreamHeader;

import java.io.File;

public class AudioDefaultWavStreamRecorder extends AudioRecorder implements AudioCaptor
        .OnAudioFrameCapturedListener {

    private static final String TAG = "WavStreamRecorder";

    private AudioCaptor mAudioCaptor;
    /**
     * Set only when initCapture succeeds; start() does nothing while it is false.
     */
    private boolean mCaptureInited;
    private final AudioRecordConfig mConfig;
    private SimpleSilenceDetector mSimpleSilenceDetector;
    private SilenceDetectorConfig.OnSilenceListener mSilenceListener;
    private SilenceDetectorConfig mSilenceDetectorConfig;
    private WavStreamHeader wavStreamHeader;
    /**
     * Volatile because these are set in runnables on the work handler and read in the capture
     * callback, which may run on another thread.
     */
    private volatile boolean mIsFirstFrameCaptured;
    private volatile boolean mFrameCaptureStart;
    private OnAudioFrameRecordListener mListener;


    /**
     * A null silence config leaves detection off; unlike the file recorder, frames are never held
     * back here, only delivered or dropped.
     */
    public AudioDefaultWavStreamRecorder(AudioRecordConfig config,
                                         OnAudioFrameRecordListener listener,
                                         SilenceDetectorConfig silenceDetectorConfig) {
        mConfig = initConfig(config);
        this.mListener = listener;
        initSilenceConfig(silenceDetectorConfig);
        init();
    }

    private void initSilenceConfig(SilenceDetectorConfig silenceDetectorConfig) {
        this.mSilenceDetectorConfig = silenceDetectorConfig;
        if (mSilenceDetectorConfig != null) {
            mSimpleSilenceDetector = new SimpleSilenceDetector(mSilenceDetectorConfig
                    .getSilenceTimeThreshold(), mSilenceDetectorConfig.getSilenceMode());
            mSilenceListener = mSilenceDetectorConfig.getListener();
        }
    }

    private AudioRecordConfig initConfig(AudioRecordConfig config) {
        if (config == null) {
            config = AudioRecordConfig.DEFAULT;
        }
        return config;
    }

    /**
     * Silence detection is set up only when the threshold exceeds NO_SILENCE_CONFIG, and detected
     * silence goes to the inherited onSilence.
     */
    public AudioDefaultWavStreamRecorder(AudioRecordConfig config, File file,
                                         long silenceTimeThreshold,
                                         OnAudioRecordListener listener) {
        mConfig = initConfig(config);
        setOnAudioRecordListener(listener);

        if (silenceTimeThreshold > SilenceDetectorConfig.NO_SILENCE_CONFIG) {
            SilenceDetectorConfig silenceDetectorConfig = new SilenceDetectorConfig
                    (silenceTimeThreshold, new SilenceDetectorConfig.OnSilenceListener() {
                @Override
                public void onSilence(long silenceTime) {
                    AudioDefaultWavStreamRecorder.this.onSilence(silenceTime);
                }
            });
            initSilenceConfig(silenceDetectorConfig);
        }
        init();
    }

    @Override
    public void onAudioFrameCaptureStopped() {
    }

    @Override
    public void onAudioFrameCaptureError(int errorCode) {
        // Capture errors are passed on to listeners through onError.
        onError(errorCode);
    }

    /**
     * The audio that arrives with the header callback is discarded: the header chunk is delivered
     * in its place and the method returns early.
     */
    @Override
    public void onAudioFrameCaptured(byte[] audioDataReceived, int readBytes) {
        Log.d(TAG, "onAudioFrameCaptured -- " + System.currentTimeMillis());
        // the first captured frame is replaced by the wav header
        if (mIsFirstFrameCaptured) {
            AudioChunkWrapper.Default audioChunk = new AudioChunkWrapper.Default(
                    wavStreamHeader.toBytes());
            onAudioFrameRecorded(audioChunk);
            if (mListener != null) {
                mListener.onAudioFrameRecorded(audioChunk);
            }
            mIsFirstFrameCaptured = false;
            return;
        }
        // Once stop() clears mFrameCaptureStart, late frames are not delivered, though the
        // detector's chunk bookkeeping below still runs.
        if (mFrameCaptureStart && mConfig.bitsPerSample() == 16) {

            AudioChunkWrapper16bit.Bytes audioChunk = new AudioChunkWrapper16bit.Bytes(
                    audioDataReceived);
            audioChunk.setReadResult(readBytes);

            // do silence
            if (mSimpleSilenceDetector != null) {
                long timeSilenceElapse = mSimpleSilenceDetector.checkSilence(audioChunk);
                mSimpleSilenceDetector.audioChunkStart();
                // With a silence listener present, results of -2 and above swallow the frame, and
                // only results of 0 or more are reported; -3 and below, or no listener, fall
                // through to delivery. Example: a result of 1500 calls onSilence(1500) and drops
                // the frame.
                if (timeSilenceElapse > -3L && mSilenceListener != null) {
                    if (timeSilenceElapse > -1L) {
                        mSilenceListener.onSilence(timeSilenceElapse);
                    }
                    mSimpleSilenceDetector.audioChunkEnd();
                    return;
                }
            }

            onAudioFrameRecorded(audioChunk);
            if (mListener != null) {
                mListener.onAudioFrameRecorded(audioChunk);
            }
        }

        if (mSimpleSilenceDetector != null) {
            mSimpleSilenceDetector.audioChunkEnd();
        }

    }

    @Override
    protected void init() {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                mAudioCaptor = new AudioCaptor();
                mAudioCaptor.setOnAudioFrameCapturedListener(AudioDefaultWavStreamRecorder.this);
                // The header is built from mConfig before capture is initialised. A failed
                // initCapture reports error code 5 and leaves mCaptureInited false.
                wavStreamHeader = new WavStreamHeader(mConfig);
                boolean result = mAudioCaptor.initCapture(mConfig);
                if (result) {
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
        if (isReleased) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mCaptureInited) return;
                // The flags are set before startCapture, so the first callback of the session
                // carries the header.
                mIsFirstFrameCaptured = true;
                mFrameCaptureStart = true;
                boolean result = mAudioCaptor.startCapture();
                if (result) {
                    onStart();
                }

            }
        });
    }

    @Override
    public void stop() {
        if (isReleased) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = mAudioCaptor.stopCapture();
                // Clearing both flags stops delivery, and the next start() sets them again so a
                // new header is sent. onStop fires only when stopCapture returned true.
                mIsFirstFrameCaptured = false;
                mFrameCaptureStart = false;
                if (result) {
                    onStop();
                }
                Log.d(TAG, "stop -- " + System.currentTimeMillis());
            }
        });
    }

    /**
     * Same as stop(), but success is posted to the given listener on the UI thread; no callback is
     * made when stopCapture returns false.
     */
    @Override
    public void stop(final IAudioer.OnStopListener listener) {
        if (isReleased) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = mAudioCaptor.stopCapture();
                mIsFirstFrameCaptured = false;
                mFrameCaptureStart = false;
                Log.d(TAG, "stop -- " + System.currentTimeMillis());
                if (result) {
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
        return !isReleased && mAudioCaptor != null && mAudioCaptor.isCaptureStarted();
    }

    /**
     * Quitting the work looper ends all later posted work. isReleased is set on that thread, so
     * the caller-side checks see it only after this runnable runs.
     */
    @Override
    public void release() {
        if (isReleased) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                mAudioCaptor.releaseCapture();
                workHandler.getLooper().quit();
                workHandler.removeCallbacks(null);
                isReleased = true;
                onRelease();

            }
        });
    }

}
