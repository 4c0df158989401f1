/*
 * Shows a notice layout over a 60% black backdrop. It closes on any touch of the root view or a
 * click on the start image. Both handlers are attached while createDefaultContentView inflates the
 * layout, so the touch handler is added only if the root view already exists at that point.
 */
package com.cyvorio.rc.ocr.dialog;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;

/**
 * 提示弹出框
 *
 */
public class LetterDialog extends FrameDialog {

    @Override
    public View createContentView(Bundle bundle) {
        return null;
    }

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getHostActivity(), R.layout.dialog_letter, null);
        initViews(view);

        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getRootView().setBackgroundColor(getAppContext().getResources().getColor(R.color.color_black_60));
    }

    private void initViews(View view) {
        // Turns on the base dialog's outside-touch cancel, in addition to the explicit root touch
        // handler below.
        setCanceledOnTouchOutside(true);
        if (getRootView() != null) {
            // The first touch event on the root closes the dialog; returning false leaves the
            // event unconsumed, and errors from dismiss are printed instead of being thrown out of
            // touch dispatch.
            getRootView().setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    try {
                        dismiss();
                    } catch (Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return false;
                }
            });
        }
        // The start image must be present in the layout, or the listener call below throws.
        View imageField= view.findViewById(R.id.iv_start);
        imageField.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                dismiss();
            }
        });
    }

}
