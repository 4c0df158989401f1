package com.cyvorio.rc.commons.dialog.base;

import com.solsabex.framework.service.Service2;

/**
 * Queue of dialogs where only the head is on screen.
 */
public interface DialogQueueService extends Service2 {

    /**
     * Removes the head and shows the next dialog, if any.
     */
    void dismissCurrent();

    boolean enqueue(QueuedDialog target);

    int count();
}
