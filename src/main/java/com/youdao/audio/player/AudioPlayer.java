/*
 * Keeps one AudioTrack at a time in mAudioTrack. initPlayer must run before startPlayer, because
 * the buffer size it stores in mMinBufferSize is the size the track is built with.
 */
package com.youdao.audio.player;

import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays PCM data through an {@link AudioTrack} in stream mode: initPlayer works out the buffer
 * size, startPlayer opens the track, play writes data to it, stopPlayer closes it.
 */
public class AudioPlayer {
    private static final String TAG = "AudioPlayer";

    private AudioTrack mAudioTrack;
    private int mMinBufferSize;

    /**
     * @return false when the device does not support the config's rate, channels or encoding
     */
    public boolean initPlayer(AudioPlayerConfig config) {
        mMinBufferSize = AudioTrack.getMinBufferSize(config.sampleRateInHz(),
                config.channelConfig(), config.encodingFormat());
        if (mMinBufferSize == AudioTrack.ERROR_BAD_VALUE) {
            Log.e(TAG, "Invalid parameter !");
            return false;
        }
        return true;
    }

    /**
     * Opens a new track for the config and starts playback; a track still open is stopped first.
     */
    public boolean startPlayer(AudioPlayerConfig config) {
        // Stopping first releases the previous track before a new one takes its place.
        if (mAudioTrack != null) {
            stopPlayer();
        }
        mAudioTrack = new AudioTrack(config.streamType(), config.sampleRateInHz(),
                config.channelConfig(), config.encodingFormat(), mMinBufferSize, config.mode());
        // A bad config does not throw; it leaves the track uninitialized, so the track is released
        // and the field is cleared.
        if (mAudioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            Log.e(TAG, "AudioTrack initialize fail !");
            mAudioTrack.release();
            mAudioTrack = null;
            return false;
        }
        mAudioTrack.play();
        return true;
    }

    /**
     * Writes count bytes of PCM to the playing track; blocks until they are queued.
     */
    public boolean play(byte[] audioData, int offsetInBytes, int sizeInBytes) {
        // The field is read once into a local, so a stopPlayer on another thread between the check
        // and the write cannot cause a NullPointerException.
        AudioTrack track = mAudioTrack;
        if (track == null) {
            return false;
        }
        int written = track.write(audioData, offsetInBytes, sizeInBytes);
        // On failure, write returns either fewer bytes or a negative error code; both give false.
        if (written != sizeInBytes) {
            Log.e(TAG, "Could not write all the samples to the audio device !");
            return false;
        }
        return true;
    }

    public void stopPlayer() {
        AudioTrack track = mAudioTrack;
        if (track == null) {
            return;
        }
        // The field is cleared before stopping, so play calls made from now on find no track and
        // return false.
        mAudioTrack = null;
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            track.stop();
        }
        track.release();
    }

    public void release() {
        stopPlayer();
    }
}
