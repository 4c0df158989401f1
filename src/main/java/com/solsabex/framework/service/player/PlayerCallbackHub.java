/*
 * Keeps three lists of listeners, for song state, for position or result values, and for status,
 * and fans each notification out to the matching list. Every method is synchronized on the hub, so
 * adds, removes and notifications from different threads run one at a time. Callbacks also run
 * while the hub's lock is held. Each list is created on its first add, so notifying or removing
 * before any add does nothing.
 */
package com.solsabex.framework.service.player;

import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.service.player.callback.PlayerValueCallback;
import com.solsabex.framework.service.player.callback.SongStateCallback;
import com.solsabex.framework.service.player.callback.StatusCallback;

import java.util.Vector;

/**
 * 播放器回调的集合，负责把播放事件通知给已注册的回调
 */
public class PlayerCallbackHub {

    /**
     * Each list stays null until its first add. No method sets it back to null, so a list that has
     * been emptied stays allocated.
     */
    private Vector<SongStateCallback> songCallbacks;
    private Vector<PlayerValueCallback> valueCallbacks;
    private Vector<StatusCallback> statusCallbacks;

    public synchronized void addSongCallback(SongStateCallback callback) {
        if (songCallbacks == null) {
            songCallbacks = new Vector<SongStateCallback>();
        }

        // Adding a callback that is already present, by equals, keeps a single entry, so it is
        // notified once per event.
        if (!songCallbacks.contains(callback)) {
            songCallbacks.add(callback);
        }
    }

    public synchronized void removeSongCallback(SongStateCallback callback) {
        if (songCallbacks == null) {
            return;
        }

        songCallbacks.remove(callback);
    }

    public synchronized void addValueCallback(PlayerValueCallback callback) {
        if (valueCallbacks == null) {
            valueCallbacks = new Vector<PlayerValueCallback>();
        }

        if (!valueCallbacks.contains(callback)) {
            valueCallbacks.add(callback);
        }
    }

    public synchronized void removeValueCallback(PlayerValueCallback callback) {
        if (valueCallbacks == null) {
            return;
        }

        valueCallbacks.remove(callback);
    }

    public synchronized void addStatusCallback(StatusCallback callback) {
        if (statusCallbacks == null) {
            statusCallbacks = new Vector<StatusCallback>();
        }

        if (!statusCallbacks.contains(callback)) {
            statusCallbacks.add(callback);
        }
    }

    public synchronized void removeStatusCallback(StatusCallback callback) {
        if (statusCallbacks == null) {
            return;
        }

        statusCallbacks.remove(callback);
    }

    public synchronized void notifySongState(Song song, int state) {
        if (songCallbacks == null) {
            return;
        }

        // Callbacks are called in the order they were added.
        for (int i = 0; i < songCallbacks.size(); i++) {
            songCallbacks.get(i).onSongState(song, state);
        }
    }

    /**
     * notifyPosition and notifyResult share valueCallbacks, so every PlayerValueCallback receives
     * both kinds of value.
     */
    public synchronized void notifyPosition(long pos) {
        if (valueCallbacks == null) {
            return;
        }

        for (int i = 0; i < valueCallbacks.size(); i++) {
            valueCallbacks.get(i).onPosition(pos);
        }
    }

    public synchronized void notifyResult(boolean ret) {
        if (valueCallbacks == null) {
            return;
        }

        for (int i = 0; i < valueCallbacks.size(); i++) {
            valueCallbacks.get(i).onResult(ret);
        }
    }

    public synchronized void notifyStatus(int status) {
        if (statusCallbacks == null) {
            return;
        }

        for (int i = 0; i < statusCallbacks.size(); i++) {
            statusCallbacks.get(i).onStatus(status);
        }
    }
}
