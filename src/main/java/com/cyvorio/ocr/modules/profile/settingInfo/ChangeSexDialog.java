/*
 * Dialog with two choice rows and a cancel row whose clicks all go to this class's onClick.
 * onClick dismisses first and then passes 1 for tv_boy or 2 for tv_girl to the listener, if any.
 * The cancel row only closes the dialog. Back presses are swallowed until setCancelable(true) is
 * set.
 */
package com.cyvorio.ocr.modules.profile.settingInfo;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.dialog.FrameDialog;

public class ChangeSexDialog extends FrameDialog implements View.OnClickListener {

    /**
     * Optional. With no listener set, choice taps just close the dialog.
     */
    private OnSexSelectedListener sexListener;

    private boolean cancelable;

    @Override
    public View createContentView(Bundle bundle) {
        View view = View.inflate(getAppContext(), R.layout.dialog_change_sex, null);
        view.findViewById(R.id.tv_boy).setOnClickListener(this);
        view.findViewById(R.id.tv_girl).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_black_60));
    }

    /**
     * Opened without arguments, the dialog shows the same content.
     */
    @Override
    public View createDefaultContentView() {
        return createContentView(null);
    }

    @Override
    public View createTitleBar() {
        return null;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the back key unless the dialog is cancelable
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelable) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        // Dismissing before the switch means every handled tap, cancel included, closes the dialog
        // before any listener call.
        dismiss();
        switch (view.getId()) {
            case R.id.tv_boy:
                if (sexListener != null) {
                    sexListener.onSexSelected(1);
                }
                break;
            case R.id.tv_girl:
                if (sexListener != null) {
                    sexListener.onSexSelected(2);
                }
                break;
            case R.id.tv_cancel:
                break;
        }
    }

    public void setOnSexSelectedListener(OnSexSelectedListener sexListener) {
        this.sexListener = sexListener;
    }

    /**
     * Receives 1 for tv_boy or 2 for tv_girl, as mapped in onClick.
     */
    public interface OnSexSelectedListener {
        void onSexSelected(int sex);
    }
}
