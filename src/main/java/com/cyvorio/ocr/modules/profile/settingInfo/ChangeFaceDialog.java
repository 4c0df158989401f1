/*
 * Choice dialog with a title, two option rows and a cancel row, shown without a title bar over a
 * backdrop colored from color_black_60. Callers set the title, both option texts and both click
 * listeners through setButtons. setButtons writes straight into the views that createContentView
 * looks up.
 */
package com.cyvorio.ocr.modules.profile.settingInfo;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.dialog.FrameDialog;

public class ChangeFaceDialog extends FrameDialog {

    private TextView titleView;
    private TextView cameraView;
    private TextView photoView;

    /**
     * Defaults to false, so the back key is swallowed until setCancelable(true) is called.
     */
    private boolean cancelable;

    @Override
    public View createContentView(Bundle bundle) {
        View view = View.inflate(getAppContext(), R.layout.dialog_change_face, null);
        titleView = (TextView) view.findViewById(R.id.tv_change_face_title);
        cameraView = (TextView) view.findViewById(R.id.tv_camera);
        photoView = (TextView) view.findViewById(R.id.tv_photo);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // Only the cancel row closes the dialog on its own.
                finish();
            }

        });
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

    /**
     * Must run after createContentView, because before that the view fields are null. The option
     * rows do not dismiss the dialog themselves, so the given listeners must close it if that is
     * wanted.
     */
    public void setButtons(String title, String firstButton, String secondButton, View.OnClickListener firstListener, View.OnClickListener secondListener) {
        titleView.setText(title);
        cameraView.setText(firstButton);
        photoView.setText(secondButton);
        cameraView.setOnClickListener(firstListener);
        photoView.setOnClickListener(secondListener);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallow the back key unless the dialog is cancelable
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelable) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
