/*
 * Base for dialogs that wait in a shared queue instead of showing when attached. Attaching
 * enqueues the dialog, and it shows at once only when the queue then holds just it. Destroying its
 * view reports back to the same service.
 */
package com.cyvorio.ocr.modules.dialog.base;

import android.os.Bundle;
import android.view.View;

import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.rc.commons.dialog.FrameDialog;

public abstract class DialogQueueFragment extends FrameDialog implements DialogQueueCallback {

    /**
     * Injected by key, and looked up by the same key in enqueueDialog if still null.
     */
    @SystemService("service_dialogQueue")
    DialogQueueService dialogQueueService;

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
        // Runs after the parent teardown, once per view destruction.
        dialogQueueService.onDialogDestroyed();
    }

    @Override
    public void onFragmentAttached(BaseUIFragment fragment) {
        // Skips the superclass attach so display is deferred to showDialog.
        enqueueDialog();
    }

    @Override
    public void showDialog() {

        // A parent that is not a BaseUIFragment is passed as null.
        if (getParent() != null && getParent() instanceof BaseUIFragment) {
            super.onFragmentAttached((BaseUIFragment) getParent());
        } else {
            super.onFragmentAttached((BaseUIFragment) null);
        }
    }

    private void enqueueDialog() {

        // Covers attachment before injection has filled the field.
        if (null == dialogQueueService) {
            dialogQueueService = (DialogQueueService) getSystemService("service_dialogQueue");
        }
        dialogQueueService.enqueue(this);

        // Show right away only when this dialog is the only one waiting in the queue
        if (dialogQueueService.getQueueSize() == 1) showDialog();
    }
}
