/*
 * A basic prompt dialog that inflates a title, content, confirm and cancel layout. It closes on
 * any touch of the root view and holds the back key while cancelable is false. initViews looks up
 * the views and keeps them in fields during createDefaultContentView.
 */
package com.cyvorio.rc.ocr.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;

/**
 * 通用提示弹出框
 * <p/>
 */
public class OcrCommonDialog extends FrameDialog {

    private TextView titleView;
    private TextView contentView;
    private TextView confirmView;
    private TextView cancelView;

    /**
     * Starts false, so onKeyDown swallows the back key for as long as it stays false.
     */
    private boolean cancelable;

    @Override
    public View createContentView(Bundle bundle) {
        return null;
    }

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getHostActivity(), R.layout.dialog_ocr_common, null);
        initViews(view);

        return view;
    }

    private void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.dialog_common_title);
        contentView = (TextView) view.findViewById(R.id.dialog_common_content);

        // Turns on the base outside-touch cancel, in addition to the root touch handler below.
        setCanceledOnTouchOutside(true);
        if (getRootView() != null) {
            // Any touch on the root dismisses the dialog; returning false leaves the event
            // unconsumed, and errors from dismiss are printed.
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
        confirmView = (TextView) view.findViewById(R.id.dialog_common_confirm);
        cancelView = (TextView) view.findViewById(R.id.dialog_common_cancel);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key so the dialog cannot be closed that way.
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelable) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public com.nineoldandroids.animation.Animator getAnimator() {
        return super.getAnimator();
    }

}
