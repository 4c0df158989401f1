/*
 * Turns player commands into Messages sent through a host's Messenger, and turns incoming events
 * back into calls on its PlayerCallbackHub. onBind(MessengerHost) stores the Messenger and
 * onUnbind clears it. While no Messenger is stored, each command builds its Message and then drops
 * it.
 */
package com.solsabex.framework.service.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.service.bus.MessengerHost;
import com.solsabex.framework.service.bus.PlayerEventListener;

/**
 * 基于ServiceBus的PlayerControl
 */
public class MessengerPlayerControl implements PlayerControl, PlayerEventListener {

    private Messenger messenger;
    private PlayerCallbackHub callbacks = new PlayerCallbackHub();

    public MessengerPlayerControl(Context context) {

    }

    @Override
    public void onBind(Song s) throws RemoteException {
        Message msg = new Message();
        // The what codes 0 for bind, 1 for pause, 2 for stop and 3 for resume are the command
        // protocol the receiving side must match.
        msg.what = 0;
        Bundle args = new Bundle();
        // The Song is stored as a Serializable under the key "song", and the receiving side has to
        // read it back under that same key.
        args.putSerializable("song", s);
        msg.setData(args);

        if (messenger != null) {
            messenger.send(msg);
        }
    }

    @Override
    public void pause() throws RemoteException {
        Message msg = new Message();
        msg.what = 1;

        if (messenger != null) {
            messenger.send(msg);
        }
    }

    @Override
    public void resume() throws RemoteException {
        Message msg = new Message();
        msg.what = 3;

        if (messenger != null) {
            messenger.send(msg);
        }
    }

    @Override
    public void stop() throws RemoteException {
        Message msg = new Message();
        msg.what = 2;

        if (messenger != null) {
            messenger.send(msg);
        }
    }

    @Override
    public PlayerCallbackHub getCallbacks() {
        return callbacks;
    }

    @Override
    public void onEvent(int what, Song song, Bundle args) {
        // Event codes: 101 carries a song state, 102 a position or a boolean result, and 103 a
        // player status.
        switch (what) {
            case 101: {
                int state = args.getInt("status", 0);
                getCallbacks().notifySongState(song, state);
                break;
            }
            case 102:
                // A status of 0 means a position under "position". Any other value means a boolean
                // under "result", and so does a missing status, because it defaults to 1.
                if (args.getInt("status", 1) == 0) {
                    getCallbacks().notifyPosition(args.getLong("position"));
                } else {
                    getCallbacks().notifyResult(args.getBoolean("result"));
                }
                break;
            case 103: {
                // A missing status is reported as 200.
                int state = args.getInt("status", 200);
                getCallbacks().notifyStatus(state);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBind(MessengerHost host) {
        // From here on, commands reach the host, until onUnbind clears the Messenger.
        messenger = host.getMessenger();
    }

    @Override
    public void onUnbind() {
        messenger = null;
    }
}
