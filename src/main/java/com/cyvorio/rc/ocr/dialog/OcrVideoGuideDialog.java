/*
 * A video guide dialog offering repeat and next choices. show() calls PhotoLoader.loadPhoto with
 * "pzy005", and each button click calls it with its own code before the listener. A click calls
 * the GuideListener and then dismisses. If no listener was set through setListener, the buttons do
 * nothing. The back key is always consumed, so the dialog cannot be closed that way.
 */
package com.cyvorio.rc.ocr.dialog;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;

/**
 * ocr视频引导弹出框
 * <p/>
 */
public class OcrVideoGuideDialog extends FrameDialog implements View.OnClickListener {

    private TextView repeatButton;
    private TextView nextButton;
    private GuideListener listener;

    @Override
    public View createContentView(Bundle bundle) {
        return View.inflate(getHostActivity(), R.layout.dialog_ocr_video_guide, null);
    }

    @Override
    public View createDefaultContentView() {
        return View.inflate(getHostActivity(), R.layout.dialog_ocr_video_guide, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        repeatButton = (TextView) view.findViewById(R.id.txt_repeat);
        nextButton = (TextView) view.findViewById(R.id.txt_next);
        // Raises the title image above its siblings so overlapping views do not cover it.
        view.findViewById(R.id.img_title).bringToFront();
        nextButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
    }

    @Override
    public void show(BaseUIFragment<?> baseUIFragment) {
        super.show(baseUIFragment);
        // Runs after the base show has been called.
        PhotoLoader.loadPhoto("pzy005");
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if(v.getId() == R.id.txt_repeat){
            // Without a listener the click neither calls loadPhoto nor dismisses.
            if (listener != null) {
                PhotoLoader.loadPhoto("pzy006");
                listener.onRepeat();
                dismiss();
            }
        } else if(v.getId() == R.id.txt_next){
            if (listener != null) {
                PhotoLoader.loadPhoto("pzy007");
                listener.onNext();
                dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed for every call, whatever the dialog's state.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void setListener(GuideListener listener) {
        this.listener = listener;
    }

    public interface GuideListener {

        void onRepeat();

        void onNext();

    }
}
