/*
 * Runs a single MediaPlayer on the main thread behind a Messenger. Commands from bound clients
 * arrive in the handler and change the player, and each state change is pushed to the registered
 * reply Messenger. The state field decides which commands take effect: pause acts only from INITED
 * to PLAYING, stop only from INITED to PAUSE, and resume only from PAUSE. While playing, a
 * self-reposting task reports the position every 500 ms, and each path that leaves PLAYING removes
 * it.
 */
package com.solsabex.framework.service.player;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.audio.model.Song;

/**
 * The player behind ServiceBus: plays one {@link Song} at a time with MediaPlayer. Commands come to
 * its Messenger: 0 bind (play the "song" from the start), 1 pause, 2 stop, 3 resume, 4 register the
 * reply Messenger (replyTo). Events go back to that Messenger, each Bundle
 * with the current "song": 101 song state in "status", 102 with "status" 0 and "position" while
 * playing or "status" 1 and "result" when playback ends, 103 with the MediaPlayer error code in
 * "status".
 */
public class PlayerService extends Service {

    public static final int MSG_BIND = 0;
    public static final int MSG_PAUSE = 1;
    public static final int MSG_STOP = 2;
    public static final int MSG_RESUME = 3;
    public static final int MSG_REGISTER = 4;

    public static final int EVENT_SONG_STATE = 101;
    public static final int EVENT_VALUE = 102;
    public static final int EVENT_STATUS = 103;

    /** Song states sent with event 101, as the dictation screens read them. */
    public static final int STATUS_ERROR = -1;
    /**
     * Numeric order matters: pause and stop test ranges, so INITED through PLAYING are the active
     * states, and reordering these values changes which commands act.
     */
    public static final int STATUS_UNINITED = 0;
    public static final int STATUS_INITED = 1;
    public static final int STATUS_BUFFING = 2;
    public static final int STATUS_PREPARED = 3;
    public static final int STATUS_PLAYING = 4;
    public static final int STATUS_PAUSE = 5;
    public static final int STATUS_STOP = 6;
    public static final int STATUS_COMPLETE = 7;
    public static final int STATUS_RELEASE = 8;

    /**
     * Milliseconds between position reports.
     */
    private static final long POSITION_INTERVAL = 500;

    private Handler handler;
    private Messenger messenger;
    /**
     * Reply Messenger set by MSG_REGISTER; null until then. A later register replaces it, so only
     * the last client gets events.
     */
    private Messenger client;
    private MediaPlayer player;
    private Song song;
    private int state = STATUS_UNINITED;
    /**
     * True once MediaPlayer has finished preparing the current song. resume uses it to decide
     * whether to start at once or leave the start to onPrepared.
     */
    private boolean prepared;

    private Runnable positionTask = new Runnable() {
        @Override
        public void run() {
            // Ends the repeat as soon as playback is no longer PLAYING.
            if (state != STATUS_PLAYING) {
                return;
            }
            Bundle args = new Bundle();
            args.putInt("status", 0);
            // getCurrentPosition is in milliseconds; status 0 marks a progress report, unlike the
            // status 1 of a result.
            args.putLong("position", player.getCurrentPosition());
            send(EVENT_VALUE, args);
            handler.postDelayed(this, POSITION_INTERVAL);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // On the main looper, commands, MediaPlayer callbacks (the player is created on this
        // thread) and the position task all run on one thread, so the fields need no locking.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_BIND:
                        play((Song) msg.getData().getSerializable("song"));
                        break;
                    case MSG_PAUSE:
                        pause();
                        break;
                    case MSG_STOP:
                        stop();
                        break;
                    case MSG_RESUME:
                        resume();
                        break;
                    case MSG_REGISTER:
                        // Only stores the client; nothing is sent now, so it learns the state at
                        // the next change.
                        client = msg.replyTo;
                        break;
                    default:
                        break;
                }
            }
        };
        messenger = new Messenger(handler);

        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set even while paused, so a later resume starts playback instead of waiting.
                prepared = true;
                // Paused while buffering: it starts on resume.
                if (state == STATUS_PAUSE) {
                    return;
                }
                // For a preBuffer song the client sees INITED, BUFFING, then PREPARED here and
                // PLAYING from start.
                setState(STATUS_PREPARED);
                start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // On completion the client sees state COMPLETE, then a result event with true.
                handler.removeCallbacks(positionTask);
                setState(STATUS_COMPLETE);
                sendResult(true);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(what);
                // Returning true marks the error as handled, so MediaPlayer does not also call
                // onCompletion.
                return true;
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same Messenger, so all clients command one player.
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // The task is removed before release so it never reads a released player; RELEASE is still
        // reported if a client is registered.
        handler.removeCallbacks(positionTask);
        player.release();
        setState(STATUS_RELEASE);
        super.onDestroy();
    }

    /**
     * Replaces whatever is loaded with the song, from an http(s) url, a file path or an asset
     * name. A preBuffer song is prepared asynchronously (state 2 while buffering).
     */
    private void play(Song s) {
        song = s;
        // Stops position reports of the previous song before the player is reset.
        handler.removeCallbacks(positionTask);
        // reset returns the player to idle from any state, so a new data source can be set.
        player.reset();
        prepared = false;
        try {
            String url = song.getUrl();
            // Absolute paths and anything with a scheme go straight to MediaPlayer; a bare name
            // such as "intro.mp3" is opened from the assets instead.
            if (url.startsWith("/") || url.contains("://")) {
                player.setDataSource(url);
            } else {
                // openFd works only for assets stored uncompressed; a compressed asset throws and
                // ends in fail.
                AssetFileDescriptor fd = getAssets().openFd(url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed once setDataSource returns, as MediaPlayer keeps
                // its own reference.
                fd.close();
            }
            setState(STATUS_INITED);
            if (song.isPreBuffer()) {
                setState(STATUS_BUFFING);
                player.prepareAsync();
            } else {
                // Synchronous prepare blocks the main thread until the source is ready, so
                // prepared is set and playback starts here without waiting for onPrepared.
                player.prepare();
                prepared = true;
                setState(STATUS_PREPARED);
                start();
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
            fail(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    private void resume() {
        if (state != STATUS_PAUSE) {
            return;
        }
        // While still buffering, resume only reports BUFFING again; onPrepared then starts
        // playback because the state is no longer PAUSE.
        if (prepared) {
            start();
        } else {
            setState(STATUS_BUFFING);
        }
    }

    private void start() {
        player.start();
        setState(STATUS_PLAYING);
        // Removing any pending report before posting keeps a single position chain running.
        handler.removeCallbacks(positionTask);
        handler.post(positionTask);
    }

    private void pause() {
        // Pausing while buffering only records PAUSE, which makes onPrepared hold back instead of
        // starting.
        if (state < STATUS_INITED || state > STATUS_PLAYING) {
            return;
        }
        handler.removeCallbacks(positionTask);
        if (state == STATUS_PLAYING) {
            // MediaPlayer.pause is valid only once started, so in earlier states only the recorded
            // state changes.
            player.pause();
        }
        setState(STATUS_PAUSE);
    }

    private void stop() {
        // Unlike pause, this also accepts PAUSE, so a paused song can be stopped; UNINITED,
        // COMPLETE, STOP, ERROR and RELEASE are ignored.
        if (state < STATUS_INITED || state > STATUS_PAUSE) {
            return;
        }
        handler.removeCallbacks(positionTask);
        // reset unloads the song, so after stop only a new MSG_BIND plays again; resume does
        // nothing because the state is STOP.
        player.reset();
        prepared = false;
        setState(STATUS_STOP);
    }

    /**
     * The client receives song state ERROR, then result false, then the MediaPlayer code as event
     * 103, in that order.
     */
    private void fail(int code) {
        handler.removeCallbacks(positionTask);
        player.reset();
        prepared = false;
        setState(STATUS_ERROR);
        sendResult(false);
        Bundle args = new Bundle();
        args.putInt("status", code);
        send(EVENT_STATUS, args);
    }

    private void setState(int newState) {
        // The state is stored before sending, so it stays current even when no client is
        // registered.
        state = newState;
        Bundle args = new Bundle();
        args.putInt("status", newState);
        send(EVENT_SONG_STATE, args);
    }

    private void sendResult(boolean result) {
        Bundle args = new Bundle();
        args.putInt("status", 1);
        args.putBoolean("result", result);
        send(EVENT_VALUE, args);
    }

    /**
     * Events are dropped while no client is registered; each Bundle gets the current song added,
     * which is null before the first bind.
     */
    private void send(int what, Bundle args) {
        if (client == null) {
            return;
        }
        args.putSerializable("song", song);
        Message msg = new Message();
        msg.what = what;
        msg.setData(args);
        try {
            client.send(msg);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
