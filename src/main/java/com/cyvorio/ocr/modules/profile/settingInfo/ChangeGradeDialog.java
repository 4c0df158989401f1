/*
 * Dialog for picking a grade from 1 to 6. createContentView wires six grade rows and a close icon
 * to this class's onClick and marks the current grade as selected. The current grade comes from
 * the "grade" bundle argument, or else from the logged-in user, or else defaults to 1. Values
 * outside 1 to 6 leave no row selected. Any click first dismisses the dialog and then passes the
 * tapped grade number to the listener, if one is set; the close icon passes nothing. The back key
 * is consumed unless setCancelable(true) was called.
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
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.dialog.FrameDialog;

public class ChangeGradeDialog extends FrameDialog implements View.OnClickListener {

    private TextView grade1View;

    private TextView grade2View;

    private TextView grade3View;

    private TextView grade4View;

    private TextView grade5View;

    private TextView grade6View;

    /**
     * Optional. When it is null, grade taps only close the dialog.
     */
    private OnGradeSelectedListener gradeListener;

    private boolean cancelable;

    @Override
    public View createContentView(Bundle bundle) {
        View view = View.inflate(getAppContext(), R.layout.dialog_change_grade, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        grade1View = (TextView) view.findViewById(R.id.tv_grade_1);
        grade2View = (TextView) view.findViewById(R.id.tv_grade_2);
        grade3View = (TextView) view.findViewById(R.id.tv_grade_3);
        grade4View = (TextView) view.findViewById(R.id.tv_grade_4);
        grade5View = (TextView) view.findViewById(R.id.tv_grade_5);
        grade6View = (TextView) view.findViewById(R.id.tv_grade_6);
        grade1View.setOnClickListener(this);
        grade2View.setOnClickListener(this);
        grade3View.setOnClickListener(this);
        grade4View.setOnClickListener(this);
        grade5View.setOnClickListener(this);
        grade6View.setOnClickListener(this);
        int curGrade;
        // A bundle without a "grade" key yields 0 from getInt. That selects no row and does not
        // fall back to the login grade.
        if (bundle != null) {
            curGrade = bundle.getInt("grade");
        } else if (LoginHelper.getLoginInfo() != null){
            curGrade = LoginHelper.getLoginInfo().grade;
        } else {
            curGrade = 1;
        }
        switch (curGrade) {
            case 1:
                grade1View.setSelected(true);
                break;
            case 2:
                grade2View.setSelected(true);
                break;
            case 3:
                grade3View.setSelected(true);
                break;
            case 4:
                grade4View.setSelected(true);
                break;
            case 5:
                grade5View.setSelected(true);
                break;
            case 6:
                grade6View.setSelected(true);
                break;
        }
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Colors the root view supplied by FrameDialog behind the inflated content.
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
        // Dismissing happens before the switch, so the dialog closes for every click, including
        // ids not listed below, and before the listener runs.
        dismiss();
        switch (view.getId()) {
            case R.id.iv_close:
                break;
            case R.id.tv_grade_1:
                if (gradeListener != null) {
                    gradeListener.onGradeSelected(1);
                }
                break;
            case R.id.tv_grade_2:
                if (gradeListener != null) {
                    gradeListener.onGradeSelected(2);
                }
                break;
            case R.id.tv_grade_3:
                if (gradeListener != null) {
                    gradeListener.onGradeSelected(3);
                }
                break;
            case R.id.tv_grade_4:
                if (gradeListener != null) {
                    gradeListener.onGradeSelected(4);
                }
                break;
            case R.id.tv_grade_5:
                if (gradeListener != null) {
                    gradeListener.onGradeSelected(5);
                }
                break;
            case R.id.tv_grade_6:
                if (gradeListener != null) {
                    gradeListener.onGradeSelected(6);
                }
                break;
        }
    }

    public void setOnGradeSelectedListener(OnGradeSelectedListener gradeListener) {
        this.gradeListener = gradeListener;
    }

    public interface OnGradeSelectedListener {
        void onGradeSelected(int grade);
    }
}
