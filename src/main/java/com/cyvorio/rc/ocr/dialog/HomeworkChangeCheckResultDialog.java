/*
 * Shows the result of changing a homework check mark: the recognized picture, the item's name
 * rendered by QuestionTextView, and a button whose background and label say whether the item is
 * now judged correct or wrong. The item comes from the "result_point" entry of the bundle given to
 * createContentView, which must run before onViewCreatedImpl. The close and result buttons report
 * to a ResultListener when one is set. onDestroyImpl recycles the held bitmap.
 */
package com.cyvorio.rc.ocr.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.base.coretext.QuestionTextView;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;

public class HomeworkChangeCheckResultDialog extends FrameDialog {

    /**
     * Read from the "result_point" bundle entry; its name is displayed and its checked flag
     * chooses the button style.
     */
    private ViewConfig resultPoint;

    private TextView changeResultText;
    private ImageView closeButton;
    private ImageView recognizedPicView;
    private QuestionTextView resultText;
    /**
     * Shown in recognizedPicView and recycled on destroy, so it must not be drawn anywhere after
     * the dialog is destroyed.
     */
    private Bitmap bitmap;

    private ResultListener listener;

    @Override
    public View createContentView(Bundle bundle) {
        // Throws NullPointerException if bundle is null; a missing entry yields null, which makes
        // onViewCreatedImpl dismiss at once.
        resultPoint = (ViewConfig) bundle.getSerializable("result_point");
        return View.inflate(getHostActivity(), R.layout.dialog_homework_change_check_result, null);
    }

    @Override
    public View createDefaultContentView() {
        return null;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        closeButton = (ImageView) view.findViewById(R.id.id_close);
        changeResultText = (TextView) view.findViewById(R.id.id_change_result_tv);
        recognizedPicView = (ImageView) view.findViewById(R.id.id_recognized_pic_iv);
        resultText = (QuestionTextView) view.findViewById(R.id.id_result_tv);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // The dialog closes whether or not a listener is set; onClose is called after
                // dismiss.
                dismiss();
                if (listener != null)
                    listener.onClose();
            }
        });
        changeResultText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // Does not dismiss; whether to close after a result click is up to the listener.
                if (listener != null)
                    listener.onResultClick(resultPoint);
            }
        });
        // A null bitmap leaves the image empty.
        recognizedPicView.setImageBitmap(bitmap);
        if (resultPoint != null) {
            resultText.getBuilder(resultPoint.name).build();
            // checked true gives the "to right" background with "改判为正确"; false gives the "to
            // wrong" background with "改判为错误".
            if (resultPoint.checked) {
                changeResultText.setBackgroundResource(R.drawable.bg_change_result_to_right);
                changeResultText.setText("改判为正确");
            } else {
                changeResultText.setBackgroundResource(R.drawable.bg_change_result_to_wrong);
                changeResultText.setText("改判为错误");
            }
        } else {
            // With no ViewConfig there is nothing to show, so the dialog closes right away.
            dismiss();
        }
    }

    @Override
    public void onDestroyImpl() {
        if (bitmap != null) {
            // recycle frees the pixel memory; setting the field to null prevents a second recycle
            // if destroy runs again.
            bitmap.recycle();
            bitmap = null;
        }
        super.onDestroyImpl();
    }

    /**
     * Callbacks for the two buttons; onResultClick receives the same ViewConfig the dialog is
     * displaying.
     */
    public interface ResultListener {

        void onClose();

        void onResultClick(ViewConfig viewConfig);

    }

}
