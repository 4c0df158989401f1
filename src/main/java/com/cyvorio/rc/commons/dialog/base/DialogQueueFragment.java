/*
 * A FrameDialog base that shows its dialogs one at a time through a shared DialogQueueService.
 * When a parent attaches, the dialog enqueues itself instead of attaching, and it is shown at once
 * only if it is alone in the queue. show() does the delayed attach to the parent. Destroying the
 * view tells the queue to drop its head and show the next entry.
 */
package com.cyvorio.rc.commons.dialog.base;

import android.os.Bundle;
import android.view.View;

import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.rc.commons.dialog.FrameDialog;

public abstract class DialogQueueFragment extends FrameDialog implements QueuedDialog {

    @SystemService("service_dialogQueue")
    DialogQueueService dialogQueue;

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
    }

    @Override
    public void onDestroyViewImpl() {
        super.onDestroyViewImpl();
        // Advances the queue: the head entry is removed and the next one, if any, is shown.
        dialogQueue.dismissCurrent();
    }

    @Override
    public void onParentAttached(BaseUIFragment p) {
        // Replaces the base attach, so the dialog is queued here rather than shown.
        bindQueue();
    }

    @Override
    public void show() {
        // A BaseUIFragment parent is used for the attach; any other parent, or none, attaches with
        // null.
        if (getParent() != null && getParent() instanceof BaseUIFragment) {
            super.onParentAttached((BaseUIFragment) getParent());
        } else {
            super.onParentAttached((BaseUIFragment) null);
        }
    }

    private void bindQueue() {
        // The annotated field may still be null here, so the service is looked up by the same
        // name.
        if (dialogQueue == null)
            dialogQueue = (DialogQueueService) getSystemService("service_dialogQueue");
        dialogQueue.enqueue(this);
        // A count of 1 means this dialog is the only entry and is shown now; otherwise it waits
        // until dismissCurrent reaches it.
        if (dialogQueue.count() == 1)
            show();
    }
}
