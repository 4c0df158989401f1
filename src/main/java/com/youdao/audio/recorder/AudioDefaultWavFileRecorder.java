/*
 * Records microphone audio into a WAV file and can run each 16-bit frame through a silence
 * detector first. The constructors settle the config, the target file and the silence setup, and
 * then init() creates the AudioCaptor on the work handler. start(), stop() and release() are
 * posted to that same handler, so they run in call order on its thread. Captured frames arrive in
 * onAudioFrameCaptured. Depending on the detector's result, each frame is written straight to the
 * WavFileWriter opened by start(), or held in an in-memory list or a file-backed
 * AudioFrameROMBuffer to be replayed or dropped later.
 */
package com.youdao.audio.recorder;

import android.os.Environment;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.youdao.audio.common.AudioChunkWrapper;
import com.youdao.audio.common.AudioChunkWrapper16bit;
import com.youdao.audio.common.AudioExecutor;
import com.youdao.audio.common.AudioFrameROMBuffer;
import com.youdao.audio.common.IAudioer;
import com.youdao.audio.common.SilenceMode;
import com.youdao.audio.common.SimpleSilenceDetector;
import com.youdao.audio.wav.WavFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The default implementation for {@link AudioRecorder}. Recorder to capture valid audio frame and
 * save as wav file. Mostly implement by {@link AudioCaptor}.
 */

public class AudioDefaultWavFileRecorder extends AudioRecorder implements AudioCaptor
        .OnAudioFrameCapturedListener {
    private static final String TAG = "WavFileRecorder";

    private File mCurrentFile;
    private AudioCaptor mAudioCaptor;
    private final AudioRecordConfig mConfig;
    private WavFileWriter mWavFileWriter;
    private SimpleSilenceDetector mSimpleSilenceDetector;
    private SilenceDetectorConfig.OnSilenceListener mSilenceListener;
    private SilenceDetectorConfig mSilenceDetectorConfig;
    private AudioFrameROMBuffer mAudioFrameROMBuffer;
    private OnAudioFrameRecordListener mListener;

    /**
     * Resolved once when the class loads, and used by initConfig whenever no file is passed in.
     */
    private static final String DEFAULT_TEST_FILE = Environment.getExternalStorageDirectory() + "/test.wav";

    /**
     * Frames held back while silence detection runs with maxSilenceTimeThreshold enabled.
     */
    ArrayList<AudioChunkWrapper> noiseAfterSilenceCache;

    /**
     * Uses a caller-built SilenceDetectorConfig whose own listener receives silence times; a null
     * config leaves the detector, both hold-back stores and all silence handling off. Capture
     * setup is queued last through init().
     */
    public AudioDefaultWavFileRecorder(AudioRecordConfig config, File file,
                                       OnAudioFrameRecordListener listener,
                                       SilenceDetectorConfig silenceDetectorConfig) {
        mConfig = initConfig(config, file);
        this.mListener = listener;
        initSilenceConfig(silenceDetectorConfig);
        init();
    }

    /**
     * Builds the detector and picks where held-back frames go. Outside
     * SILENCE_MODE_WITH_ALL_FRAME, a missing noise cache file enables the max silence threshold,
     * which routes held frames to noiseAfterSilenceCache. A given file disables it, so start()
     * creates an AudioFrameROMBuffer on that file instead. The list is created only together with
     * the detector, so code that touches it runs only when the detector is non-null.
     */
    private void initSilenceConfig(SilenceDetectorConfig silenceDetectorConfig) {
        this.mSilenceDetectorConfig = silenceDetectorConfig;
        if (mSilenceDetectorConfig != null) {
            mSimpleSilenceDetector = new SimpleSilenceDetector(mSilenceDetectorConfig
                    .getSilenceTimeThreshold(), mSilenceDetectorConfig.getSilenceMode());
            mSilenceListener = mSilenceDetectorConfig.getListener();

            if (mSilenceDetectorConfig.getSilenceMode() != SilenceMode.SILENCE_MODE_WITH_ALL_FRAME) {
                if (mSilenceDetectorConfig.getNoiseCacheFile() == null) {
                    mSimpleSilenceDetector.setMaxSilenceTimeThresholdEnable(true);
                } else {
                    mSimpleSilenceDetector.setMaxSilenceTimeThresholdEnable(false);
                }
            } else {
                mSimpleSilenceDetector.setMaxSilenceTimeThresholdEnableOnly(true, SilenceMode
                        .SILENCE_MODE_WITH_ALL_FRAME);
            }

            noiseAfterSilenceCache = new ArrayList<AudioChunkWrapper>();
        }
    }

    /**
     * Falls back to AudioRecordConfig.DEFAULT and DEFAULT_TEST_FILE for null arguments. It sets
     * mCurrentFile as a side effect, which start() later reads for the output path.
     */
    private AudioRecordConfig initConfig(AudioRecordConfig config, File file) {
        if (config == null) {
            config = AudioRecordConfig.DEFAULT;
        }
        if (file == null) {
            mCurrentFile = new File(DEFAULT_TEST_FILE);
        } else {
            mCurrentFile = file;
        }
        return config;
    }


    /**
     * Silence detection is set up only when the threshold exceeds NO_SILENCE_CONFIG. Detected
     * silence goes to the inherited onSilence rather than to a separate listener, and no frame
     * listener is set.
     */
    public AudioDefaultWavFileRecorder(AudioRecordConfig config, File file,
                                       final long silenceTimeThreshold,
                                       OnAudioRecordListener listener) {
        mConfig = initConfig(config, file);
        setOnAudioRecordListener(listener);

        if (silenceTimeThreshold > SilenceDetectorConfig.NO_SILENCE_CONFIG) {
            SilenceDetectorConfig silenceDetectorConfig = new SilenceDetectorConfig(
                    silenceTimeThreshold, new SilenceDetectorConfig.OnSilenceListener() {
                @Override
                public void onSilence(long silenceTime) {
                    AudioDefaultWavFileRecorder.this.onSilence(silenceTime);
                }
            });
            initSilenceConfig(silenceDetectorConfig);
        }
        init();
    }

    /**
     * Like the previous constructor, but it also passes the silence mode and the noise cache file;
     * in initSilenceConfig these decide whether held frames stay in memory or in that file.
     */
    public AudioDefaultWavFileRecorder(AudioRecordConfig config, File file,
                                       final long silenceTimeThreshold, SilenceMode silenceMode,
                                       File noiseCacheFile,
                                       OnAudioRecordListener listener) {
        mConfig = initConfig(config, file);
        setOnAudioRecordListener(listener);

        if (silenceTimeThreshold > SilenceDetectorConfig.NO_SILENCE_CONFIG) {
            SilenceDetectorConfig silenceDetectorConfig = new SilenceDetectorConfig(
                    silenceTimeThreshold, new SilenceDetectorConfig.OnSilenceListener() {
                @Override
                public void onSilence(long silenceTime) {
                    AudioDefaultWavFileRecorder.this.onSilence(silenceTime);
                }
            }, silenceMode, noiseCacheFile);
            initSilenceConfig(silenceDetectorConfig);
        }
        init();
    }


    public void clearOnAudioRecordListener() {
        setOnAudioRecordListener(null);
    }

    @Override
    public void setOnAudioRecordListener(OnAudioRecordListener listener) {
        super.setOnAudioRecordListener(listener);
    }

    @Override
    public void onAudioFrameCaptureStopped() {

    }

    /**
     * Takes effect at the next start(), which reads mCurrentFile when it opens the writer.
     */
    public void setFile(File file) {
        mCurrentFile = file;
    }

    /**
     * Codes 8 and 9 release the recorder before the error is reported; every code is passed on to
     * onError.
     */
    @Override
    public void onAudioFrameCaptureError(int errorCode) {
        if (errorCode == 8 || errorCode == 9) {
            release();
        }
        onError(errorCode);
    }

    /**
     * Example with a noise cache file: a frame for which checkSilence returns -2 is appended to
     * the ROM buffer and nothing is written. When a later frame returns -3 or less, the buffered
     * frames are dispatched and written first, then the current frame is reported and its
     * bytesRead bytes are written, so file order matches capture order.
     */
    @Override
    public void onAudioFrameCaptured(byte[] audioDataReceived, int bytesRead) {
        // Only 16-bit frames are wrapped, checked for silence and reported to listeners.
        if (mConfig.bitsPerSample() == 16) {
            AudioChunkWrapper16bit.Bytes audioChunk = new AudioChunkWrapper16bit.Bytes(
                    audioDataReceived);
            audioChunk.setReadResult(bytesRead);

            // do silence
            if (mSimpleSilenceDetector != null) {
                Log.d(TAG, "AudioChunk -- " + System.currentTimeMillis());
                long timeSilenceElapse = mSimpleSilenceDetector.checkSilence(audioChunk);
                // audioChunkStart follows checkSilence, and every return path below ends with
                // audioChunkEnd when a detector exists.
                mSimpleSilenceDetector.audioChunkStart();
                // a result of 0 or more is the silence time reported to the listener
                if (timeSilenceElapse > -3L && mSilenceListener != null) {

                    // Only results of -2 and above reach this branch, and only while a silence
                    // listener exists; without a listener, or for -3 and below, the frame falls
                    // through to normal recording.
                    if (timeSilenceElapse > -1L) {
                        mSilenceListener.onSilence(timeSilenceElapse);
                        if (mSilenceDetectorConfig.getSilenceMode() == SilenceMode
                                .SILENCE_MODE_WITH_ALL_FRAME) {
                            // In all-frame mode, the frame that carries the silence result is
                            // still written. In the other modes it is dropped, along with
                            // everything resetBuffer clears.
                            dispatchAudioFrame(audioDataReceived, audioChunk);
                        }

                        resetBuffer();

                    } else {
                        // A result of -2 holds the frame for a possible later replay. In all-frame
                        // mode a -1 frame is written at once, and in without-silence-frame mode -1
                        // discards the held frames. Any other mode and result pair drops the frame
                        // without writing it.
                        if (timeSilenceElapse == -2L) {
                            produceAudioFrameToBuffer(audioChunk);
                        } else if (mSilenceDetectorConfig.getSilenceMode() ==
                                SilenceMode.SILENCE_MODE_WITH_ALL_FRAME) {
                            dispatchAudioFrame(audioDataReceived, audioChunk);
                        } else if (mSilenceDetectorConfig.getSilenceMode() == SilenceMode
                                .SILENCE_MODE_WITHOUT_SILENCE_FRAME
                                && timeSilenceElapse == -1L) {
                            resetBuffer();
                        }
                    }
                    mSimpleSilenceDetector.audioChunkEnd();
                    // Returning here skips the direct write below, so a frame in this branch
                    // reaches the file only through dispatchAudioFrame.
                    return;
                }
                // A frame outside the silence branch first flushes any held frames, so they land
                // in the file ahead of it.
                consumeCachedAudioFrameFromBuffer();
            }

            onAudioFrameRecorded(audioChunk);
            if (mListener != null) {
                mListener.onAudioFrameRecorded(audioChunk);
            }
        }

        // Writes only the bytes read, and also runs for non-16-bit frames, which skip dispatch
        // and silence detection.
        mWavFileWriter.writeData(audioDataReceived, 0, bytesRead);

        if (mSimpleSilenceDetector != null) {
            mSimpleSilenceDetector.audioChunkEnd();
        }
    }

    /**
     * Drops held frames from both stores; the ROM buffer is null when no noise cache file is in
     * use.
     */
    private void resetBuffer() {
        noiseAfterSilenceCache.clear();
        if (mAudioFrameROMBuffer != null) {
            mAudioFrameROMBuffer.resetCache();
        }
    }

    /**
     * Replays held frames through dispatchAudioFrame in arrival order. The ROM buffer is read
     * until its END_BYTES sentinel, compared by reference, and each block is rewrapped as a 16-bit
     * chunk. The counter serves only the log line.
     */
    private void consumeCachedAudioFrameFromBuffer() {
        if (mSimpleSilenceDetector.isMaxSilenceTimeThresholdEnable()) {
            if (noiseAfterSilenceCache.size() > 0) {
                for (AudioChunkWrapper audioFrameWrapper : noiseAfterSilenceCache) {
                    byte[] data = audioFrameWrapper.toBytes();
                    dispatchAudioFrame(data, audioFrameWrapper);
                }
                noiseAfterSilenceCache.clear();
            }
        } else {
            if (mAudioFrameROMBuffer != null) {
                int count = 0;
                Log.d("AudioCaptor", "BYTES count = " + mAudioFrameROMBuffer
                        .getSize());
                while (true) {
                    byte[] bytes = mAudioFrameROMBuffer.getBytes();
                    if (bytes == AudioFrameROMBuffer.END_BYTES) {
                        break;
                    }
                    Log.d("AudioCaptor", "BYTES  = " + bytes.length + "," +
                            count++);
                    dispatchAudioFrame(bytes, new AudioChunkWrapper16bit.Bytes(bytes));
                }
                mAudioFrameROMBuffer.resetCache();
            }
        }

    }

    /**
     * Chooses the store the same way consumeCachedAudioFrameFromBuffer does, so frames come back
     * out of the place they went into.
     */
    private void produceAudioFrameToBuffer(AudioChunkWrapper16bit.Bytes audioChunk) {
        if (mSimpleSilenceDetector.isMaxSilenceTimeThresholdEnable()) {
            noiseAfterSilenceCache.add(audioChunk.getBytes());
        } else {
            if (mAudioFrameROMBuffer != null) {
                mAudioFrameROMBuffer.addBytes(audioChunk.toBytes());
            }
        }
    }

    /**
     * Unlike the direct path, this writes the whole data array, so each array passed in must hold
     * exactly one frame's bytes.
     */
    private void dispatchAudioFrame(byte[] data, AudioChunkWrapper audioFrameWrapper) {
        onAudioFrameRecorded(audioFrameWrapper);
        if (mListener != null) {
            mListener.onAudioFrameRecorded(audioFrameWrapper);
        }
        mWavFileWriter.writeData(data, 0, data.length);
    }

    @Override
    protected void init() {
        // Runs on the work handler; onInit fires only if initCapture succeeds, and otherwise error
        // code 5 is reported.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                mAudioCaptor = new AudioCaptor();
                mAudioCaptor.setOnAudioFrameCapturedListener(AudioDefaultWavFileRecorder.this);
                boolean result = mAudioCaptor.initCapture(mConfig);
                if (result) {
                    onInit();
                } else {
                    onError(5);
                }
            }
        });
    }

    /**
     * Opens a fresh WAV writer at mCurrentFile with the config's sample rate, channel count and
     * sample size, then starts capture. An IOException reports 6 and skips capture. An exception
     * from startCapture reports 2, and a false result gives no callback.
     */
    @Override
    public void start() {
        if (isReleased) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                mWavFileWriter = new WavFileWriter();
                try {
                    mWavFileWriter.openFile(mCurrentFile.getAbsolutePath(),
                            mConfig.sampleRateInHz(),
                            mConfig.channelCount(), mConfig.bitsPerSample());
                    if (mSimpleSilenceDetector != null && !mSimpleSilenceDetector
                            .isMaxSilenceTimeThresholdEnable()) {
                        // Any ROM buffer from an earlier session is released before a new one is
                        // created on the noise cache file, so each recording starts with an empty
                        // store.
                        confirmReleaseAudioFrameBuffer();
                        mAudioFrameROMBuffer = new AudioFrameROMBuffer(mSilenceDetectorConfig
                                .getNoiseCacheFile());
                    }
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                    onError(6);
                    return;
                }

                if (mSimpleSilenceDetector != null) {
                    // The reset happens before capture starts, so the frames of the new session
                    // are checked by a freshly reset detector.
                    mSimpleSilenceDetector.reset();
                }

                try {
                    boolean result = mAudioCaptor.startCapture();
                    if (result) {
                        onStart();
                    }
                } catch (Exception e) {
                    onError(2);
                }

            }
        });
    }

    /**
     * Stops capture before closing the writer. A close failure reports 7 and skips onStop. The
     * finally block still releases the hold-back stores, and onStop fires only when stopCapture
     * returned true.
     */
    @Override
    public void stop() {
        if (isReleased) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean result = mAudioCaptor.stopCapture();
                try {
                    if (mWavFileWriter != null) {
                        mWavFileWriter.closeFile();
                    }
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                    onError(7);
                    return;
                } finally {
                    confirmReleaseAudioFrameBuffer();
                }
                if (result) {
                    onStop();
                }
            }
        });
    }

    private void confirmReleaseAudioFrameBuffer() {
        if (mAudioFrameROMBuffer != null) {
            mAudioFrameROMBuffer.releaseCache();
            mAudioFrameROMBuffer = null;
        }
        if (noiseAfterSilenceCache != null) {
            noiseAfterSilenceCache.clear();
        }
    }

    /**
     * Follows the same steps as stop(), but the outcome goes to the given listener on the UI
     * thread through AudioExecutor; the null check inside each posted runnable allows a null
     * listener.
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
                try {
                    if (mWavFileWriter != null) {
                        mWavFileWriter.closeFile();
                    }
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                    AudioExecutor.executeInUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStopFail(7);
                            }
                        }
                    });
                    return;
                } finally {
                    confirmReleaseAudioFrameBuffer();
                }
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

    /**
     * Read on the caller's thread, while isReleased is set on the work thread.
     */
    @Override
    public boolean isStarted() {
        return !isReleased && mAudioCaptor != null && mAudioCaptor.isCaptureStarted();
    }

    /**
     * The finally block clears the frame stores even if releaseCapture throws. isReleased and
     * onRelease are reached only after releaseCapture returns. Quitting the looper means runnables
     * posted afterwards do not run.
     */
    @Override
    public void release() {
        if (isReleased) {
            return;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    mAudioCaptor.releaseCapture();

                    workHandler.getLooper().quit();
                    isReleased = true;
                    onRelease();
                } finally {
                    confirmReleaseAudioFrameBuffer();
                }

            }
        });
    }

}
