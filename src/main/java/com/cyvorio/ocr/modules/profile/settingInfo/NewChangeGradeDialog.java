/*
 * Presents a two-wheel picker for a grade (1 to 6) and a volume (1 to 2), and hands the chosen
 * pair to a listener when OK is pressed. Both wheels report to onWheelValueChanged, which keeps
 * the grade and volume fields in step with the wheel positions. onClick reads those fields, so the
 * listener gets whatever the wheels last settled on. A restored Bundle is clamped into range
 * before the wheels are positioned, and setCancelable decides whether the back key can close the
 * dialog.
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
import com.cyvorio.rc.ocr.widgets.wheelview.OnWheelScrollListener;
import com.cyvorio.rc.ocr.widgets.wheelview.WheelView;
import com.cyvorio.rc.ocr.widgets.wheelview.adapter.ArrayWheelAdapter;

public class NewChangeGradeDialog extends FrameDialog implements View.OnClickListener, OnWheelScrollListener {

    public static final String[] GRADE_NAMES = {"一年级", "二年级", "三年级", "四年级", "五年级", "六年级"};
    public static final String[] VOLUME_NAMES = {"上", "下"};

    private WheelView gradeWheel;
    private WheelView volumeWheel;

    /**
     * Stored 1-based as wheel index plus one, so a user who never scrolls gets 1 and 1 on OK.
     */
    private int grade = 1;
    private int volume = 1;

    private OnGradeSelectedListener selectListener;

    /**
     * Defaults to false, so the back key is swallowed until setCancelable(true) is called.
     */
    private boolean cancelable;

    @Override
    public View createContentView(Bundle savedInstanceState) {
        View view = View.inflate(getDialogContext(), R.layout.dialog_change_grade_new, null);

        view.findViewById(R.id.btn_wheel_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_wheel_ok).setOnClickListener(this);

        gradeWheel = (WheelView) view.findViewById(R.id.wheel_grade);
        volumeWheel = (WheelView) view.findViewById(R.id.wheel_volume);

        gradeWheel.setAdapter(new ArrayWheelAdapter<>(GRADE_NAMES));
        volumeWheel.setAdapter(new ArrayWheelAdapter<>(VOLUME_NAMES));

        gradeWheel.addScrollingListener(this);
        volumeWheel.addScrollingListener(this);

        // Runs only on restore; the null-bundle path from createDefaultContentView leaves both
        // fields at 1 and the wheels where they start.
        if (savedInstanceState != null) {
            grade = savedInstanceState.getInt("grade");
            volume = savedInstanceState.getInt("volume");

            // Clamps to 1..6 to match GRADE_NAMES. A missing key gives 0 from getInt, which
            // becomes 1; a stored 9 becomes 6.
            grade = grade < 1 ? 1 : grade;
            grade = grade <= 6 ? grade : 6;

            volume = volume < 1 ? 1 : volume;
            volume = volume <= 2 ? volume : 2;

            // Wheel items are zero-based, so grade 3 selects item 2.
            gradeWheel.setCurrentItem(grade - 1);
            volumeWheel.setCurrentItem(volume - 1);
        }

        return view;
    }

    /**
     * Opened without arguments, the dialog shows the same content.
     */
    @Override
    public View createDefaultContentView() {
        return createContentView(null);
    }

    @Override
    public View createBottomView() {
        return null;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);

        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_black_60));
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the dialog stays open while not cancelable;
        // other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelable) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.btn_wheel_cancel:
                dismiss();
                break;
            case R.id.btn_wheel_ok:
                // The listener is optional and is called before dismissing; the cancel button
                // dismisses without notifying anyone.
                if (selectListener != null) {
                    selectListener.onGradeSelected(grade, volume);
                }
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onWheelScrollStarted(WheelView wheel) {

    }

    @Override
    public void onWheelValueChanged(WheelView wheel) {
        // One listener serves both wheels, so the view id decides which field is updated. For
        // example, the volume wheel at item 1 sets volume to 2.
        switch (wheel.getId()) {
            case R.id.wheel_grade:
                grade = wheel.getCurrentItem() + 1;
                break;
            case R.id.wheel_volume:
                volume = wheel.getCurrentItem() + 1;
                break;
            default:
                break;
        }
    }

    public void setSelectListener(OnGradeSelectedListener selectListener) {
        this.selectListener = selectListener;
    }

    public interface OnGradeSelectedListener {
        void onGradeSelected(int grade, int volume);
    }

}
