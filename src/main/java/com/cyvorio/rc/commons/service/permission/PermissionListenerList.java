package com.cyvorio.rc.commons.service.permission;

import java.util.ArrayList;

public class PermissionListenerList {
    private ArrayList<PermissionListener> listeners;

    public PermissionListenerList() {
        listeners = new ArrayList<>();
    }

    public void addListener(PermissionListener listener) {
        // Duplicates are allowed, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    public void removeListener(PermissionListener listener) {
        listeners.remove(listener);
    }

    public void notifyDenied() {
        // Index loops mean a listener removed during notification can cause the next one to be
        // skipped.
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDenied();
        }
    }

    public void notifyGranted() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onGranted();
        }
    }

    public void notifyNeverAskAgain() {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onNeverAskAgain();
        }
    }
}
