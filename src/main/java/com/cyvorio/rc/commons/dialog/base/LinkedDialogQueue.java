/*
 * First-in, first-out dialog queue backed by a LinkedList, where the head entry is the dialog
 * currently showing.
 */
package com.cyvorio.rc.commons.dialog.base;

import java.util.LinkedList;
import java.util.Queue;

public class LinkedDialogQueue implements DialogQueueService {

    private Queue<QueuedDialog> queue;

    public LinkedDialogQueue() {
        queue = new LinkedList<QueuedDialog>();
    }

    @Override
    public void dismissCurrent() {
        // poll on an empty queue returns null, so dismissing with nothing queued does nothing.
        queue.poll();
        if (queue.size() > 0) {
            QueuedDialog dialog = queue.peek();
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    @Override
    public boolean enqueue(QueuedDialog target) {
        return queue.offer(target);
    }

    @Override
    public int count() {
        return queue.size();
    }
}
