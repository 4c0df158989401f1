/*
 * Plays a WAV file through AudioPlayer on the audio thread. The constructor sets up the player
 * from the config. start opens a WavFileReader, starts the player and queues AudioPlayRunnable,
 * which passes 2048-byte reads to the player until the data ends or stop sets the exit flag. stop
 * shuts down the player and closes the file, and release frees the player.
 */
package com.youdao.audio.player;

import android.os.Environment;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.youdao.audio.common.AudioExecutor;
import com.youdao.audio.common.IAudioer;
import com.youdao.audio.wav.WavFileReader;

import java.io.File;
import java.io.IOException;

/**
 * 音频内容测试
 */
public class AudioWavFilePlayer extends IAudioer {
    private static final String DEFAULT_TEST_FILE = Environment.getExternalStorageDirectory() + "/test.wav";
    private static final int SAMPLES_PER_FRAME = 1024;
    private final File mFile;
    private final AudioPlayerConfig mConfig;
    private AudioPlayer mAudioPlayer;
    private WavFileReader mWavFileReader;
    /**
     * Volatile because stop writes it on the caller's thread while the playback loop reads it on
     * the audio thread.
     */
    private volatile boolean mIsTestingExit = false;

    private Runnable AudioPlayRunnable = new Runnable() {
        @Override
        public void run() {
            byte[] buffer = new byte[2048];
            int readCount;
            // The flag is tested before each read, so stop takes effect at the next pass; a read
            // of zero or less also ends the loop.
            while (!mIsTestingExit && (readCount = mWavFileReader.readData(buffer, 0, buffer.length)) > 0) {
                mAudioPlayer.play(buffer, 0, readCount);
            }
        }
    };

    public AudioWavFilePlayer(AudioPlayerConfig config, File file) {
        mConfig = config;
        if (file == null) {
            mFile = new File(DEFAULT_TEST_FILE);
        } else {
            mFile = file;
        }
        init();
    }

    @Override
    protected void init() {
        mAudioPlayer = new AudioPlayer();
        mAudioPlayer.initPlayer(mConfig);
    }

    @Override
    public void start() {
        mWavFileReader = new WavFileReader();
        try {
            mWavFileReader.openFile(mFile.getAbsolutePath());
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
        mAudioPlayer.startPlayer(mConfig);
        // Cleared before the runnable is queued, so a flag left set by an earlier stop does not
        // end the new loop at once.
        mIsTestingExit = false;
        AudioExecutor.executeInAudioThread(AudioPlayRunnable);
    }

    @Override
    public void stop() {
        mIsTestingExit = true;
        mAudioPlayer.stopPlayer();
        try {
            mWavFileReader.closeFile();
        } catch (IOException e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public void stop(OnStopListener onStopListener) {
    }

    @Override
    public void release() {
        mAudioPlayer.release();
    }

    @Override
    public boolean isReleased() {
        return false;
    }
}
