/*
 * Observable that marks itself changed before each notification, so every dispatchData reaches all
 * registered DataObservers.
 */
package com.cyvorio.rc.commons.service.config;

import com.cyvorio.rc.commons.data.HomeConfig;

import java.util.Observable;

public class DataSubject extends Observable {


    public void addListener(DataObserver observer) {
        addObserver(observer);
    }

    public void dispatchData(HomeConfig data) {
        notifyObservers(data);
    }

    @Override
    public void notifyObservers(Object data) {
        // Observable skips notifying unless the changed flag is set.
        setChanged();
        super.notifyObservers(data);
    }
}
