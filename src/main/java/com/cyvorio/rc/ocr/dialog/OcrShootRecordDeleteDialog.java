/*
 * Offers two delete choices for shooting records, delete all and delete, and reports the choice
 * through a DeleteListener. Both content-view factories inflate the same layout. onViewCreatedImpl
 * wires both buttons to the dialog's own onClick, which dispatches on the view id.
 */
package com.cyvorio.rc.ocr.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;

/**
 * ocr删除弹出框
 * <p/>
 */
public class OcrShootRecordDeleteDialog extends FrameDialog implements View.OnClickListener {

    private TextView deleteAllButton;
    private TextView deleteButton;
    /**
     * When null, clicks on either button do nothing.
     */
    private DeleteListener listener;

    @Override
    public View createContentView(Bundle bundle) {
        return View.inflate(getHostActivity(), R.layout.dialog_shoot_record_delete, null);
    }

    @Override
    public View createDefaultContentView() {
        return View.inflate(getHostActivity(), R.layout.dialog_shoot_record_delete, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        deleteAllButton = (TextView) view.findViewById(R.id.delete_all);
        deleteButton = (TextView) view.findViewById(R.id.delete);
        deleteAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Ids other than the two buttons are ignored; nothing here dismisses the dialog, so
        // closing after a choice is up to the listener.
        if (listener != null) {
            if(v.getId() == R.id.delete_all){
                listener.onDeleteAll();
            } else if(v.getId() == R.id.delete){
                listener.onDelete();
            }
        }
    }

    public interface DeleteListener {

        void onDeleteAll();

        void onDelete();

    }
}
