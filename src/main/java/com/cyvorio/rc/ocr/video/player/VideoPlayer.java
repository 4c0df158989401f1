/*
 * Drives an Android VideoView as a BasePlayer with integer states. play() posts message 1 to a
 * Handler on the main looper, and that message runs startPlayback. From state 0 or 5,
 * startPlayback starts the VideoView and sets state 3; from any other state, it sets pendingPlay
 * and returns. The completion callback sets state 5 and runs any deferred start. The prepared
 * callback sets state 2 unless the state is already 3.
 */
package com.cyvorio.rc.ocr.video.player;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.VideoView;

import com.solsabex.framework.log.LogUtils;

public class VideoPlayer extends BasePlayer {

    private VideoView videoView;
    /*
     * 视频url
     */
    private String url = "";

    private long seekPosition = 0;

    /**
     * Set when a start is requested outside states 0 and 5; the completion callback clears it and
     * restarts, so several requests during playback become one restart.
     */
    private boolean pendingPlay = false;

    private Handler handler;

    /**
     * Needs a non-null VideoView; the callbacks and handler are installed right away.
     */
    public VideoPlayer(VideoView videoView) {
        this.videoView = videoView;
        initListeners();
    }

    private void initListeners() {
        HandlerThread handlerThread = new HandlerThread(
                "event handler thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // Prepared media moves the player to state 2 unless playback already reported 3.
                if (state != 3) {
                    setState(2);
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                LogUtils.log("player", "播放结束");
                setState(5);
                // Example: play() during state 3 sets pendingPlay; at completion the state becomes
                // 5, then startPlayback sees 5 and starts the current url again, moving to 3.
                if (pendingPlay) {
                    pendingPlay = false;
                    startPlayback();
                }
            }
        });
        // Bound to the main looper, so startPlayback touches the VideoView on the UI thread from
        // whatever thread play() is called.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                processMessage(msg);
            }
        };
    }

    @Override
    public void setVideoUrl(String url) {
        // Takes effect on the next startPlayback; a video already playing keeps its source.
        this.url = url;
    }

    @Override
    public void play() {
        if (handler != null) {
            // message 1 starts playback on the main thread
            Message message = handler.obtainMessage(1);
            handler.sendMessage(message);
        }
    }

    public void processMessage(Message msg) {
        switch (msg.what) {
            case 1:
                startPlayback();
                break;
        }
    }

    /**
     * Runs on the main thread; a start requested while busy is deferred until completion.
     */
    private void startPlayback() {
        // states 0 and 5 allow starting right away, any other state defers until completion
        if (state != 0 && state != 5) {
            pendingPlay = true;
            return;
        }

        if (videoView == null) {
            return;
        }
        // Uses the url as set at this moment; setVideoUrl must come before play for the new source
        // to load.
        videoView.setVideoURI(Uri.parse(this.url));
        if (seekPosition > 0) {
            seekPosition = 0;
        }
        videoView.start();
        videoView.requestFocus();
        // State 3 is set right after start, so a later onPrepared leaves it at 3 instead of moving
        // it to 2.
        setState(3);
    }



}
