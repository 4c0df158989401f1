/*
 * The messenger field is non-null only while PlayerService is connected. getMessenger returns null
 * before the first connect and after a disconnect, so callers must check it before sending. The
 * listener list is shared by registerListener and the connection callbacks. Each event hands
 * listeners the song taken from the reply Bundle, which is null when the service has loaded no
 * song.
 */
package com.solsabex.framework.service.bus;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.service.player.PlayerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the framework's {@link PlayerService} (BIND_AUTO_CREATE) and exposes its Messenger. On
 * connect it hands the service a reply Messenger and tells every registered listener onBind(this);
 * on disconnect, onUnbind(). The service's events (101 song state, 102 position or result, 103
 * status) reach each listener's onEvent on the main thread.
 */
public class ServiceBus implements MessengerHost {

    private Messenger messenger;
    /**
     * registerListener keeps this list free of duplicates. It is iterated by index with size read
     * each pass, so a listener added during a callback is still reached in the same loop.
     */
    private List<PlayerEventListener> listeners = new ArrayList<PlayerEventListener>();

    /**
     * Built on the main looper, so listeners' onEvent always runs on the main thread, whatever
     * thread the service replies from.
     */
    private Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle args = msg.getData();
            // PlayerService puts the current song under "song" in every event; getSerializable
            // returns null if it is absent.
            Song song = (Song) args.getSerializable("song");
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onEvent(msg.what, song, args);
            }
        }
    });

    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            messenger = new Messenger(service);
            // MSG_REGISTER tells the service where to send its events; until it arrives, the
            // service drops them.
            Message msg = new Message();
            msg.what = PlayerService.MSG_REGISTER;
            msg.replyTo = replyMessenger;
            try {
                messenger.send(msg);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onBind(ServiceBus.this);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared before onUnbind, so listeners see getMessenger return null.
            messenger = null;
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onUnbind();
            }
        }
    };

    public ServiceBus(Context context) {
        // Binding from the constructor means the bus starts connecting as soon as it is created.
        context.bindService(new Intent(context, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    /**
     * A listener registered after the service connected is told onBind(this) at once.
     */
    @Override
    public void registerListener(PlayerEventListener listener) {
        // contains uses equals, so the same listener registered twice is stored once, but onBind
        // below is still called again.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }

        if (messenger != null) {
            listener.onBind(this);
        }
    }
}
