/*
 * Records raw audio from an Android AudioRecord on a background audio thread and hands each filled
 * buffer to one listener. initCapture must succeed before startCapture, because it picks the
 * buffer size and creates the AudioRecord that the other methods use. startCapture begins
 * recording and submits a read loop to the audio executor. The loop runs until the volatile
 * mIsLoopExit flag is set, either by stopCapture on the caller's thread or by the loop itself
 * after a read failure. releaseCapture stops if needed, frees the recorder and drops the listener.
 */
package com.youdao.audio.recorder;

import android.media.AudioRecord;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.youdao.audio.common.AudioExecutor;
import com.youdao.audio.util.AudioUtil;

public class AudioCaptor {

    private static final String TAG = "AudioCaptor";
    private static final int SAMPLES_PER_FRAME = 1024;

    private OnAudioFrameCapturedListener mAudioFrameCapturedListener;     //音频采集监听器
    private AudioRecord mAudioRecord;                                   //音频采集对象
    private int mMinBufferSize;                                                            //音频采集的最小缓冲区大小
    /**
     * Size used both for the AudioRecord and for the read buffer: the larger of the configured
     * size and the platform minimum.
     */
    private int mBufferSize;
    /**
     * Volatile because it is set by start/stop on the caller's thread and read from other threads.
     */
    private volatile boolean mIsCaptureStarted = false;                        //音频是否已经开始采集
    /**
     * Shared with the read loop thread, which checks it before each read and may also set it
     * itself on failure.
     */
    private volatile boolean mIsLoopExit = false;                              //采集音频的线程是否退出

    /**
     * 是否开启音频采集
     *
     * @return true：已开启；false：未开启
     */
    public boolean isCaptureStarted() {
        return mIsCaptureStarted;
    }

    /**
     * 设置音频采集回调
     */
    public void setOnAudioFrameCapturedListener(OnAudioFrameCapturedListener listener) {
        mAudioFrameCapturedListener = listener;
    }

    /**
     * 获取音频采集的最小缓冲区大小
     */
    public int getCaptorMinBufferSize() {
        return mMinBufferSize;
    }

    public int getCaptorBufferSize() {
        return mBufferSize;
    }

    /**
     * 初始化音频采集
     *
     * @return true：成功；false：失败
     */
    public boolean initCapture(AudioRecordConfig config) {
        mMinBufferSize = AudioUtil.getMinBufferSize(config);
        // Example: configured 4096 with minimum 3584 gives 4096; configured 0 gives 3584.
        mBufferSize = config.getBufferSize() > mMinBufferSize
                ? config.getBufferSize()
                : mMinBufferSize;
        // An invalid sample rate, channel or encoding makes the minimum query return
        // ERROR_BAD_VALUE, so no recorder is built.
        if (mMinBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e(TAG, "Invalid parameter !");
            return false;
        }
        mAudioRecord = new AudioRecord(config.source(), config.sampleRateInHz(), config.channelConfig(), config.encodingFormat(), mBufferSize);

        // The constructor does not throw on bad parameters or a busy device, so the state is the
        // only failure signal.
        if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.e(TAG, "AudioRecord initialize fail !");
            return false;
        }
        return true;
    }

    /**
     * 开始采集音频，开启一个线程循环采集音频
     *
     * @return true：成功；false：失败
     */
    public boolean startCapture() {
        if (mIsCaptureStarted) {
            Log.e(TAG, "Capture already started !");
            return false;
        }

        // Requires a successful initCapture; otherwise mAudioRecord is null here.
        mAudioRecord.startRecording();
        // Cleared before the loop is submitted, because a previous stop or loop error left it true
        // and the new loop would exit at once.
        mIsLoopExit = false;

        AudioExecutor.executeInAudioThread(new AudioCaptureRunnable());

        mIsCaptureStarted = true;
        Log.d(TAG, "Start audio capture success !  thread_name = " + Thread.currentThread().getName());

        return true;
    }

    /**
     * 停止采集音频，线程根据退出标志mIsLoopExit跳出循环继而停止采集
     *
     * @return true：成功；false：失败
     */
    public boolean stopCapture() {
        if (!mIsCaptureStarted) {
            return false;
        }

        // The loop only sees this between reads, so a read already in progress may still finish
        // and be delivered.
        mIsLoopExit = true;

        if (mAudioRecord != null) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
        }
        mIsCaptureStarted = false;
        Log.d(TAG, "Stop audio capture success !  thread_name = " + Thread.currentThread().getName());
        return true;
    }

    /**
     * 停止采集并释放资源
     */
    public void releaseCapture() {
        if (mIsCaptureStarted) {
            // Stop first so the loop is told to exit before the recorder is released.
            stopCapture();
        }
        if (mAudioRecord != null) {
            mAudioRecord.release();
        }
        mAudioFrameCapturedListener = null;
    }

    private class AudioCaptureRunnable implements Runnable {

        /**
         * Counts consecutive reads that returned zero bytes; any positive read resets it.
         */
        private int occupyPossible = 0;  // 连续读到0的次数

        @Override
        public void run() {
            // Allocated once and reused for every read, so the listener gets the same array each
            // time and must copy any data it keeps.
            byte[] buffer = new byte[getCaptorBufferSize()];
            while (!mIsLoopExit) {
                int ret = mAudioRecord.read(buffer, 0, buffer.length);
                Log.d(TAG, "ret = " + ret + ",occupyPossible = " + occupyPossible + ", buffer.length = " + buffer.length + ",thread_name = " + Thread.currentThread().getName());

                // Only the first ret bytes are valid; the rest may hold data from an earlier read.
                if (ret > 0) {
                    occupyPossible = 0;
                    if (mAudioFrameCapturedListener != null) {
                        mAudioFrameCapturedListener.onAudioFrameCaptured(buffer, ret);
                    }
                    Log.d(TAG, "Audio captured: " + buffer.length + ","
                            + buffer[0] + "," + buffer[buffer.length - 1] + "," + buffer[buffer.length / 2]);

                } else if (ret == 0) {

                    occupyPossible++;
                    // 连续读到0超过10次
                    if (occupyPossible > 10) {
                        if (mAudioFrameCapturedListener != null) {
                            mAudioFrameCapturedListener.onAudioFrameCaptureError(8);
                        }
                        // The flag ends the loop after the pause; the counter reset only matters
                        // if the loop were to continue.
                        mIsLoopExit = true;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            ThrowableExtension.printStackTrace(ex);
                        }
                        occupyPossible = 0;
                    }
                    // Skips the success logging, which reads buffer contents that were not
                    // refreshed.
                    continue;
                } else {
                    if (ret == AudioRecord.ERROR_INVALID_OPERATION) {
                        Log.e(TAG, "Error ERROR_INVALID_OPERATION");
                    } else if (ret == AudioRecord.ERROR_BAD_VALUE) {
                        Log.e(TAG, "Error ERROR_BAD_VALUE");
                    } else if (ret == AudioRecord.ERROR_DEAD_OBJECT) {
                        Log.e(TAG, "Error ERROR_DEAD_OBJECT");
                    } else if (ret == AudioRecord.ERROR) {
                        Log.e(TAG, "Error ERROR");
                    } else {
                        Log.e(TAG, "Error unknown");
                    }
                    // Any negative result is reported as error 9 after logging which AudioRecord
                    // error it was, and the loop ends.
                    if (mAudioFrameCapturedListener != null) {
                        mAudioFrameCapturedListener.onAudioFrameCaptureError(9);
                    }
                    mIsLoopExit = true;
                }
            }
        }
    }

    public interface OnAudioFrameCapturedListener {

        /**
         * readSize is the count of valid leading bytes in audioData; the array is reused across
         * calls.
         */
        void onAudioFrameCaptured(byte[] audioData, int readSize);

        void onAudioFrameCaptureError(int errorCode);

        /**
         * 音频采集停止回调函数
         */
        void onAudioFrameCaptureStopped();
    }
}
