/*
 * Builds a CommonDialog around a plain centred TextView holding the message, hands it the title,
 * button texts and listener through configure, and returns it for the caller to show.
 */
package com.cyvorio.rc.commons.helper;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.cyvorio.rc.commons.dialog.CommonDialog;
import com.cyvorio.rc.commons.dialog.FrameDialog;

/**
 * Message dialogs built on CommonDialog.
 */
public class DialogUtils {

    public interface DialogClickListener {
        /**
         * buttonIndex is 0 for confirm, 1 for cancel.
         */
        void onButtonClick(FrameDialog dialog, int buttonIndex);
    }

    /**
     * A dialog with a title, the message and up to two buttons; show it with show(parent).
     */
    public static CommonDialog showMessageDialog(Activity activity, String title, String confirm,
                                                 String cancel, String message, DialogClickListener listener) {
        // The cast relies on showDrop returning an instance of the class it is given.
        CommonDialog dialog = (CommonDialog) FrameDialog.showDrop(activity, CommonDialog.class, 0);
        TextView messageView = new TextView(activity);
        messageView.setText(message);
        messageView.setGravity(Gravity.CENTER);
        // The message view is finished before configure, so the dialog receives complete content.
        dialog.configure(messageView, title, confirm, cancel, listener);
        return dialog;
    }
}
