/*
 * A general prompt dialog with an optional title and content, confirm and cancel buttons and a
 * close button, over a dimmed or clear backdrop. createDefaultContentView inflates the layout and
 * caches its views. Callers then use one of the two showButtons overloads to fill in the texts and
 * attach one shared click listener: confirm maps to index 0, cancel to index 1, and close to
 * finish. Touching the root view dismisses the dialog, while setCancelable(false) only blocks the
 * back key. The view setters need the layout inflated first.
 */
package com.cyvorio.rc.ocr.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;

/**
 * 新版-通用提示弹出框
 *
 */
public class NewCommonDialog extends FrameDialog {

    private TextView titleView;
    private TextView contentView;
    private TextView confirmView;
    private TextView cancelView;
    private View closeView;
    private RelativeLayout cancelLayout;
    /**
     * One handler shared by confirm, cancel and close; every showButtons call builds a new one so
     * clicks reach the latest ButtonListener.
     */
    private View.OnClickListener clickListener;

    /**
     * Read only by onKeyDown; it starts false, so the back key is swallowed until
     * setCancelable(true) is called.
     */
    private boolean cancelable;
    /**
     * Whether the page behind is dimmed (black 60%) or left visible; dimmed by default.
     */
    private boolean backgroundDim = true;

    @Override
    public View createContentView(Bundle bundle) {
        return null;
    }

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getHostActivity(), R.layout.dialog_math_exam_common, null);
        initViews(view);

        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // A color of 0 is fully transparent, leaving the page behind visible; setBackgroundDim
        // must be called before the view is created to take effect.
        getRootView().setBackgroundColor(backgroundDim
                ? getAppContext().getResources().getColor(R.color.color_black_60) : 0);
    }

    public void setBackgroundDim(boolean dim) {
        this.backgroundDim = dim;
    }

    private void initViews(View view) {
        titleView = (TextView) view.findViewById(R.id.dialog_common_title);
        contentView = (TextView) view.findViewById(R.id.dialog_common_content);
        cancelLayout = (RelativeLayout) view.findViewById(R.id.layout_cancel);
        closeView = view.findViewById(R.id.id_close_btn);
        // Turns on the base outside-touch cancel, alongside the root touch handler that dismisses
        // on the first touch and returns false so the event is not consumed.
        setCanceledOnTouchOutside(true);
        if (getRootView() != null) {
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

    /**
     * String overload: an empty or null title or content hides that view. Confirm and cancel get
     * the handler only when their text is not empty, and the cancel row stays visible either way.
     * The close view is always given the handler.
     */
    public void showButtons(String title, String content, String textConfirm, String cancelText, final CommonDialogHelper.ButtonListener buttonListener) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
        if (TextUtils.isEmpty(content)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(content);
        }
        clickListener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                // If buttonListener is null, every button does nothing, including close, because
                // the finish call sits inside this check.
                if (buttonListener != null && view != null) {
                    try {
                        int id = view.getId();
                        if (id == R.id.dialog_common_confirm) {
                            // Example: tapping confirm calls onButtonClick(this, 0); the dialog
                            // stays open unless the listener closes it.
                            buttonListener.onButtonClick(NewCommonDialog.this, 0);
                        } else if (id == R.id.dialog_common_cancel) {
                            buttonListener.onButtonClick(NewCommonDialog.this, 1);
                        } else if (id == R.id.id_close_btn) {
                            // Close finishes the dialog directly and does not notify the listener.
                            finish();
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        };
        if (!TextUtils.isEmpty(textConfirm)) {
            confirmView.setText(textConfirm);
            confirmView.setOnClickListener(clickListener);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
            cancelView.setOnClickListener(clickListener);
        }
        closeView.setOnClickListener(clickListener);
    }


    /**
     * CharSequence overload. It is chosen when any text argument's static type is not String, such
     * as styled text. The rules match the String version, except that an empty cancel text hides
     * the whole cancel row.
     */
    public void showButtons(CharSequence textTitle, CharSequence textContent, CharSequence buttonConfirm, CharSequence buttonCancel, final CommonDialogHelper.ButtonListener buttonListener) {
        if (TextUtils.isEmpty(textTitle)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(textTitle);
        }
        if (TextUtils.isEmpty(textContent)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);
            contentView.setText(textContent);
        }
        clickListener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if (buttonListener != null && view != null) {
                    try {
                        int id = view.getId();
                        if (id == R.id.dialog_common_confirm) {
                            buttonListener.onButtonClick(NewCommonDialog.this, 0);
                        } else if (id == R.id.dialog_common_cancel) {
                            buttonListener.onButtonClick(NewCommonDialog.this, 1);
                        } else if (id == R.id.id_close_btn) {
                            finish();
                        }
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        };
        if (!TextUtils.isEmpty(buttonConfirm)) {
            confirmView.setText(buttonConfirm);
            confirmView.setOnClickListener(clickListener);
        }
        if (!TextUtils.isEmpty(buttonCancel)) {
            cancelView.setText(buttonCancel);
            cancelView.setOnClickListener(clickListener);
        } else {
            // Hiding the row removes the cancel button, leaving a single-button dialog.
            cancelLayout.setVisibility(View.GONE);
        }
        closeView.setOnClickListener(clickListener);
    }

    public void setCancelable(boolean cancelable) {
        // The base setter is still called; the local field is what onKeyDown reads.
        super.setCancelable(cancelable);
        this.cancelable = cancelable; //  只控制物理返回键
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the dialog stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelable) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public com.nineoldandroids.animation.Animator getAnimator() {
        return super.getAnimator();
    }

    /**
     * Expects an android.view.Gravity value such as Gravity.CENTER; needs the layout already
     * inflated.
     */
    public void setContentGravity(int gravity) {
        contentView.setGravity(gravity);
    }

    public void hideCancel() {
        // Same effect as passing empty cancel text to the CharSequence overload of showButtons.
        cancelLayout.setVisibility(View.GONE);
    }

    public void showClose() {
        // Only changes visibility; the click handler for close is attached by showButtons.
        closeView.setVisibility(View.VISIBLE);
    }
}
