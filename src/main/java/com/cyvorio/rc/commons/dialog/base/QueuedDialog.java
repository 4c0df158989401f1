/*
 * Lets a dialog queue display a dialog once it reaches the head.
 */
package com.cyvorio.rc.commons.dialog.base;

public interface QueuedDialog {

    void show();
}
