/*
 * Keeps a list of update listeners and passes each update result to all of them, in the order they
 * were added. Adding a listener that is already in the list has no effect.
 */
package com.cyvorio.rc.commons.update;

import com.cyvorio.rc.commons.data.VersionInfo;

import java.util.ArrayList;
import java.util.List;

public class UpdateNotifier {

    private List<UpdateListener> listeners = new ArrayList<UpdateListener>();

    public void addListener(UpdateListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(UpdateListener listener) {
        listeners.remove(listener);
    }

    public void notifyUpdateInfo(boolean isManual, VersionInfo info) {
        // Listeners must not add or remove listeners inside a callback, because the for-each loop
        // over this ArrayList would then throw ConcurrentModificationException.
        for (UpdateListener listener : listeners) {
            listener.onUpdateInfo(isManual, info);
        }
    }

    public void notifyUpdateCode(boolean isManual, int code) {
        for (UpdateListener listener : listeners) {
            listener.onUpdateCode(isManual, code);
        }
    }
}
