/*
 * Wraps a PopupWindow around an inflated bar whose two actions forward their taps to one listener.
 * show places the bar at the bottom of the anchor's window, and only if it is not already up.
 * dismiss removes it only when it is showing. setVisible switches the selected-delete action
 * between visible and gone.
 */
package com.cyvorio.rc.ocr.widgets;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cyvorio.rc.ocr.R;

/**
 * Bar at the bottom of the screen in the record list's edit mode: "delete all" is always offered,
 * "delete" (the selected records) only while something is selected (see setVisible).
 */
public class ActionPopup {

    /**
     * Taps on the bar's two actions.
     */
    public interface ActionPopupListener {
        void onDeleteAllClick();

        void onDeleteSelectedClick();
    }

    private final PopupWindow popupWindow;
    private final View deleteSelectedView;
    /**
     * May stay null; taps are then ignored.
     */
    private ActionPopupListener listener;

    public ActionPopup(Activity activity) {
        // Inflated with a null parent, so the layout root's own params are dropped and the popup's
        // MATCH_PARENT width and WRAP_CONTENT height apply.
        View contentView = LayoutInflater.from(activity).inflate(R.layout.layout_action_popup, null);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable, so the list under the bar keeps taking taps for selecting records.
        popupWindow.setFocusable(false);
        // A tap outside the bar does not close it; only dismiss does.
        popupWindow.setOutsideTouchable(false);

        contentView.findViewById(R.id.tv_delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteAllClick();
                }
            }
        });
        deleteSelectedView = contentView.findViewById(R.id.tv_delete_selected);
        deleteSelectedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteSelectedClick();
                }
            }
        });
    }

    public void setListener(ActionPopupListener listener) {
        this.listener = listener;
    }

    /**
     * Shows or hides the "delete selected" action.
     */
    public void setVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden action gives up its space in the bar's layout.
        deleteSelectedView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the bar at the bottom of the anchor's window, offset by x and y.
     */
    public void show(View anchor, int x, int y) {
        // A second show while the bar is up does nothing, so new offsets do not move a bar that is
        // already showing.
        if (popupWindow.isShowing()) {
            return;
        }
        popupWindow.showAtLocation(anchor, Gravity.BOTTOM, x, y);
    }

    public void dismiss() {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }
}
