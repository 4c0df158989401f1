/*
 * Declares callbacks for player events and for binding to or unbinding from a MessengerHost.
 */
package com.solsabex.framework.service.bus;

import android.os.Bundle;

import com.solsabex.framework.audio.model.Song;

public interface PlayerEventListener {
    void onEvent(int what, Song song, Bundle args);

    void onBind(MessengerHost host);

    void onUnbind();
}
