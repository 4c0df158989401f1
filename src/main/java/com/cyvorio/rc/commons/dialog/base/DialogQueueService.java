/*
 * Contract for a queue that lets queued dialogs appear one at a time.
 */
package com.cyvorio.rc.commons.dialog.base;

import com.solsabex.framework.service.Service;

public interface DialogQueueService extends Service {

    void dismissCurrent();

    boolean enqueue(QueuedDialog target);

    int count();
}
