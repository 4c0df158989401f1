/*
 * Plays two audio channels, a looping main track and one-off effects, each on its own MediaPlayer.
 * Main tracks are kept on a stack of AudioItems keyed by page, and only the top entry is ever
 * played. Every playback request is sent as a message to a dedicated HandlerThread, so prepare and
 * start run off the caller's thread in arrival order. When the main track completes, the listener
 * re-posts the top entry, so it repeats while sound is on. The soundOn flag is read once from
 * preferences and silences main tracks, but not effects.
 */
package com.cyvorio.rc.commons.services.audio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.BaseApp;

import java.util.Stack;

public class SoundPlayer implements AudioPlayer {
    /**
     * The two directory prefixes decide whether a path is a local file rather than an asset name.
     */
    private final static String filesDirPath = BaseApp.getAppContext().getFilesDir() + "";
    private final static String externalDirPath = Environment.getExternalStorageDirectory() + "";
    private Stack<AudioItem> queue;
    private Handler handler;
    private MediaPlayer mainPlayer;
    private MediaPlayer effectPlayer;
    private boolean soundOn = true;
    private static final int MSG_MAIN = 0x01;
    private static final int MSG_EFFECT = 0x02;
    /**
     * Re-queues the stack's top path on completion, which loops the current main track.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (isSoundOn()) {
                postHeadPlay();
            }
        }
    };

    /**
     * The handler is bound to the new thread's looper, so dispatchMessage and all player calls it
     * makes run on that thread.
     */
    public SoundPlayer() {
        queue = new Stack();
        HandlerThread thread = new HandlerThread("audio_thread_graded");
        thread.start();

        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                SoundPlayer.this.dispatchMessage(msg);
            }
        };

        mainPlayer = new MediaPlayer();
        mainPlayer.setOnCompletionListener(completionListener);
        effectPlayer = new MediaPlayer();
        soundOn = AppPrefs.getBoolean("isSoundOn", true);
    }

    /**
     * soundOn is checked again at play time, so a main request queued before sound was turned off
     * is dropped. Effect requests are played regardless of the flag.
     */
    private void dispatchMessage(Message msg) {
        switch (msg.what) {
            case MSG_MAIN:
                if (!isSoundOn()) return;
                startPlayback(mainPlayer, (String) msg.obj, true);
                break;
            case MSG_EFFECT:
                startPlayback(effectPlayer, (String) msg.obj, false);
                break;
            default:
                break;
        }
    }

    private void startPlayback(MediaPlayer player, String path, boolean main) {
        try {
            if (TextUtils.isEmpty(path)) {
                return;
            }
            // A main track plays only for a page on the stack; effects play whatever the stack.
            if (main && queue.size() <= 0) {
                return;
            }
            // stop and reset return the player to the idle state that setDataSource requires. For
            // a main track, the path "none" therefore silences it and returns.
            player.stop();
            player.reset();
            if (TextUtils.equals(path, "none")) {
                if (main) {
                    return;
                }
            }
            if (path.startsWith(filesDirPath) || path.startsWith(externalDirPath)) {
                player.setDataSource(path);
            } else if (path.startsWith("http")) {
                player.setDataSource(path);
            } else {
                AssetFileDescriptor assetFileDescriptor = BaseApp.getAppContext().getAssets().openFd(path);
                player.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            }
            player.prepare();
            player.start();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Removes any queued main request first, so only the newest head path is pending.
     */
    private void postHeadPlay() {
        if (queue.size() <= 0) {
            return;
        }
        handler.removeMessages(MSG_MAIN);
        Message msg = new Message();
        msg.what = MSG_MAIN;
        msg.obj = queue.peek().path;
        handler.sendMessage(msg);
    }

    @Override
    public void play(String key, String path, boolean main) {
        if (TextUtils.isEmpty(path)) return;
        if (TextUtils.isEmpty(key)) {
            if (main) {
                return;
            }
        }
        if (main) {
            if (queue.size() == 0 || (queue.size() > 0 && !TextUtils.equals(queue.peek().key, key))) {
                // The entry's started flag begins as soundOn, so a track pushed while sound is on
                // counts as started and startCurrent will not start it again.
                queue.push(new AudioItem(key, path, soundOn));
            } else if (queue.size() > 0 && TextUtils.equals(queue.peek().key, key) && !TextUtils.equals(queue.peek().path, path)) {
                queue.peek().path = path;
            } else {
                if (queue.size() > 0 && TextUtils.equals(queue.peek().key, key) && TextUtils.equals(queue.peek().path, path)) {
                    startCurrent();
                }
                return;
            }
            postHeadPlay();
        } else {
            // A pending effect that has not run yet is replaced by this one rather than played as
            // well.
            handler.removeMessages(MSG_EFFECT);
            Message msg = new Message();
            msg.what = MSG_EFFECT;
            msg.obj = path;
            handler.sendMessage(msg);
        }
    }

    /**
     * Starts the main player once for an entry pushed while sound was off. It calls
     * mainPlayer.start on the caller's thread, not the handler thread, and the started flag blocks
     * repeat calls.
     */
    public void startCurrent() {
        if (!soundOn) return;
        if (queue.size() <= 0 || queue.peek() == null || queue.peek().started) return;
        mainPlayer.start();
        queue.peek().started = true;
    }

    public boolean isSoundOn() {
        return soundOn;
    }
}
