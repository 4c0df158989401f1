/*
 * Broadcasts one permission outcome at a time to the registered listeners, in the order they were
 * added.
 */
package com.cyvorio.rc.commons.service.permission;

import java.util.ArrayList;

public class PermissionListenerList {
    private ArrayList<PermissionListener> listeners;

    public PermissionListenerList() {
        listeners = new ArrayList<>();
    }

    public void addListener(PermissionListener listener) {
        // There is no duplicate check, so a listener added twice is called twice for each outcome.
        listeners.add(listener);
    }

    public void removeListener(PermissionListener listener) {
        // Removes only the first matching entry.
        listeners.remove(listener);
    }

    public void notifyDenied() {
        // A copy is walked, so a listener that removes itself does not make the next one skipped.
        for (PermissionListener listener : new ArrayList<>(listeners)) {
            listener.onDenied();
        }
    }

    public void notifyGranted() {
        for (PermissionListener listener : new ArrayList<>(listeners)) {
            listener.onGranted();
        }
    }

    public void notifyNeverAskAgain() {
        for (PermissionListener listener : new ArrayList<>(listeners)) {
            listener.onNeverAskAgain();
        }
    }
}
