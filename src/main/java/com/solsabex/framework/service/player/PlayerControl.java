/*
 * Declares the commands a player controller sends (bind a song, pause, resume and stop), each of
 * which may throw RemoteException, plus the hub that holds its callbacks.
 */
package com.solsabex.framework.service.player;

import android.os.RemoteException;

import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.service.Service;
import com.solsabex.framework.service.bus.PlayerEventListener;

/**
 * 播放器控制器
 */
public interface PlayerControl extends Service, PlayerEventListener {

    void onBind(Song s) throws RemoteException;

    void pause() throws RemoteException;

    /**
     * Continues a paused song where it stopped.
     */
    void resume() throws RemoteException;

    void stop() throws RemoteException;

    PlayerCallbackHub getCallbacks();
}
