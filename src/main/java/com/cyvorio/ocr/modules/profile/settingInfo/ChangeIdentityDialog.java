/*
 * Dialog offering three identity rows plus a cancel row, all routed to this class's onClick. Every
 * tap dismisses the dialog first. The parent, student and teacher rows then pass 1, 2 and 3 to the
 * listener, if one is set. Cancel matches no case and passes nothing. The back key is consumed
 * unless setCancelable(true) was called, because cancelable starts false.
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

public class ChangeIdentityDialog extends FrameDialog implements View.OnClickListener {

    /**
     * Optional. Without it, identity taps only close the dialog.
     */
    private OnIdentitySelectedListener identityListener;

    private boolean cancelable;

    @Override
    public View createContentView(Bundle bundle) {
        View view = View.inflate(getAppContext(), R.layout.dialog_change_role, null);
        view.findViewById(R.id.tv_parent).setOnClickListener(this);
        view.findViewById(R.id.tv_student).setOnClickListener(this);
        view.findViewById(R.id.tv_teacher).setOnClickListener(this);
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
        // Because this runs before the switch, the cancel row needs no case of its own to close
        // the dialog.
        dismiss();
        switch (view.getId()) {
            case R.id.tv_parent:
                if (identityListener != null) {
                    identityListener.onIdentitySelected(1);
                }
                break;
            case R.id.tv_student:
                if (identityListener != null) {
                    identityListener.onIdentitySelected(2);
                }
                break;
            case R.id.tv_teacher:
                if (identityListener != null) {
                    identityListener.onIdentitySelected(3);
                }
                break;
        }
    }

    public void setOnIdentitySelectedListener(OnIdentitySelectedListener identityListener) {
        this.identityListener = identityListener;
    }

    /**
     * Receives 1 for tv_parent, 2 for tv_student or 3 for tv_teacher, as mapped in onClick.
     */
    public interface OnIdentitySelectedListener {
        void onIdentitySelected(int identity);
    }
}
