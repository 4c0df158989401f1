/*
 * Creates a NewCommonDialog through FrameDialog.showDrop and sets it up in one call. It applies
 * the scale animation, fills in the title, content, button texts and listener, and makes the
 * dialog cancelable. The two overloads run the same steps; one takes String text and the other
 * takes CharSequence text. The dialog is returned so callers can still change it, as
 * RecommendDialog does when it hides the cancel button and then calls show.
 */
package com.cyvorio.rc.ocr.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.solsabex.framework.app.fragment.DialogFragment;
import com.cyvorio.rc.commons.dialog.FrameDialog;

@SuppressLint("ClickableViewAccessibility")
public class CommonDialogHelper {

    @SuppressLint("ClickableViewAccessibility")
    public static NewCommonDialog showCommonDialog(Context context, String title, String content, String confirmText, String cancelText,
                                                   ButtonListener listener) {
        // The cast to Activity throws ClassCastException when the context is not an Activity, such
        // as an application context.
        NewCommonDialog baseDialog = (NewCommonDialog) FrameDialog.showDrop((Activity) context, NewCommonDialog.class, 0);
        baseDialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_SCALE);
        baseDialog.showButtons(title, content, confirmText, cancelText, listener);
        baseDialog.setCancelable(true);
        return baseDialog;
    }

    @SuppressLint("ClickableViewAccessibility")
    public static NewCommonDialog showCommonDialog(Context context, CharSequence title, CharSequence content, CharSequence confirmText, CharSequence cancelText,
                                                   ButtonListener listener) {
        NewCommonDialog baseDialog = (NewCommonDialog) FrameDialog.showDrop((Activity) context, NewCommonDialog.class, 0);
        baseDialog.setAnimStyle(DialogFragment.AnimStyle.STYLE_SCALE);
        baseDialog.showButtons(title, content, confirmText, cancelText, listener);
        baseDialog.setCancelable(true);
        return baseDialog;
    }

    /**
     * Gets the dialog and an int tag for the pressed button. RecommendDialog's handler treats tag
     * 0 as the login action and any other tag as a plain dismiss.
     */
    public interface ButtonListener {
        void onButtonClick(FrameDialog baseDialog, int tag);
    }


}
