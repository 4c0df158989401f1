/*
 * Holds the account listeners and forwards user updates and removals to them, in the order they
 * were added.
 */
package com.cyvorio.rc.commons.service.account;

import com.cyvorio.rc.commons.database.model.UserItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理数据监听的类
 */
public class ListenerList {

    private List<AccountListener> listeners;

    public ListenerList() {
        listeners = new ArrayList<>();
    }

    public void addListener(AccountListener listener) {
        // Duplicates are dropped by equals, so a listener added twice is called once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    public void notifyUserUpdated(UserItem user) {
        for (AccountListener listener : listeners) {
            listener.onUserUpdated(user);
        }
    }

    public void notifyUserRemoved(UserItem user) {
        // The index loop skips null entries.
        for (int i = 0; i < listeners.size(); i++) {
            AccountListener accountListener = listeners.get(i);
            if (accountListener != null) {
                accountListener.onUserRemoved(user);
            }
        }
    }
}
