/*
 * Generic dialog built from the dialog_common layout. initViews looks up its parts when the
 * content view is made. configure then adds optional custom content, an HTML title and up to two
 * buttons, hiding whatever is not given. Button taps go to a DialogClickListener with index 0 for
 * confirm and 1 for cancel, and the dialog does not close by itself on a tap, so that listener
 * decides. Back is blocked after setCancelable(false), and a touch on the root view dismisses the
 * dialog when that view existed at build time.
 */
package com.cyvorio.rc.commons.dialog;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.rc.commons.R;
import com.cyvorio.rc.commons.dialog.base.DialogQueueFragment;
import com.cyvorio.rc.commons.helper.DialogUtils;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.List;

public class CommonDialog extends DialogQueueFragment {
    private ScrollView scrollView;
    private ImageView topPic;
    private ViewGroup container;
    private View titleContainer;
    private TextView titleView;
    private View divider;
    /**
     * Collects the buttons that configure made visible, confirm first, then cancel.
     */
    private List<View> buttons;
    private TextView confirmButton;
    private TextView cancelButton;
    private View buttonContainer;
    private View.OnClickListener buttonClickListener;
    /**
     * Whether back closes the dialog (setCancelable); as in the base dialog, it does unless told.
     */
    private boolean cancelable = true;
    private View belowContentView;
    private RelativeLayout topContainer;

    /**
     * Both content-view hooks build the same view, so the dialog looks alike whichever FrameDialog
     * entry point creates it.
     */
    @Override
    public View createContentView(Bundle savedInstanceState) {
        View view = View.inflate(getHostActivity(), R.layout.dialog_common, null);
        initViews(view);
        return view;
    }

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getHostActivity(), R.layout.dialog_common, null);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
    }

    /**
     * Must run before configure, which dereferences every field looked up here. Both content-view
     * hooks inflate the layout and call this.
     */
    private void initViews(View view) {
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        topPic = (ImageView) view.findViewById(R.id.dialog_common_top_pic);
        container = (ViewGroup) view.findViewById(R.id.dialog_common_container);
        // The content area is forced visible here; configure only adds views into it.
        container.setVisibility(View.VISIBLE);
        titleContainer = view.findViewById(R.id.dialog_common_title_container);
        titleView = (TextView) view.findViewById(R.id.dialog_common_title);
        // Repeats the outside-touch setting that the FrameDialog factories already apply.
        setCanceledOnTouchOutside(true);
        divider = view.findViewById(R.id.dialog_common_devider);
        // The root view may not exist yet while the content view is being created, so the
        // dismiss-on-touch listener is attached only when it does.
        if (getRootView() != null) {
            getRootView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // dismiss is wrapped so an exception from it is printed instead of escaping
                    // the touch callback. Returning false leaves the touch event unconsumed.
                    try {
                        dismiss();
                    } catch (Throwable e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    return false;
                }
            });
        }

        buttons = new ArrayList<View>();
        confirmButton = (TextView) view.findViewById(R.id.dialog_common_confirm);
        cancelButton = (TextView) view.findViewById(R.id.dialog_common_cancel);
        buttonContainer = view.findViewById(R.id.dialog_common_opt_container);
        belowContentView = view.findViewById(R.id.view_below_content);
        topContainer = (RelativeLayout) view.findViewById(R.id.rl_dialog_top_container);
    }

    /**
     * Fills the dialog after initViews. A null view, an empty title or an empty button text each
     * hide the matching part.
     */
    public void configure(View view, String title, String confirm,
                          String cancel, final DialogUtils.DialogClickListener dialogClickListener) {
        // Custom content hides the below-content view. The top area collapses as well, unless the
        // top picture is showing.
        if (view != null) {
            container.addView(view);
            belowContentView.setVisibility(View.GONE);
            if (topPic.getVisibility() == View.GONE) {
                topContainer.setVisibility(View.GONE);
            }
        }

        if (TextUtils.isEmpty(title)) {
            titleContainer.setVisibility(View.GONE);
        } else {
            // The title is parsed as HTML, so simple markup in it is rendered rather than shown as
            // text.
            titleView.setText(Html.fromHtml(title));
            titleView.setGravity(Gravity.CENTER);
        }

        buttonClickListener = new View.OnClickListener() {

            @Instrumented
            @Override
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // With no listener, the buttons stay visible but do nothing when tapped.
                if (dialogClickListener == null || v == null) {
                    return;
                }

                // A listener exception is printed and swallowed, so a failing callback does not
                // break the click.
                try {
                    int id = v.getId();
                    if (id == R.id.dialog_common_confirm) {
                        dialogClickListener.onButtonClick(CommonDialog.this, 0);
                    } else if (id == R.id.dialog_common_cancel) {
                        dialogClickListener.onButtonClick(CommonDialog.this, 1);
                    }
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        };

        // Dropping either button also hides the divider. Example: confirm "OK" with a null cancel
        // gives a lone OK button and no divider.
        if (!TextUtils.isEmpty(confirm)) {
            confirmButton.setText(confirm);
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setOnClickListener(buttonClickListener);
            buttons.add(confirmButton);
        } else {
            confirmButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(cancel)) {
            cancelButton.setText(cancel);
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(buttonClickListener);
            buttons.add(cancelButton);
        } else {
            cancelButton.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        // When both button texts are empty, the whole button row is hidden.
        if ((TextUtils.isEmpty(confirm) && (TextUtils
                .isEmpty(cancel)))) {
            buttonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps its own copy of the flag because onKeyDown below needs it.
     */
    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        this.cancelable = cancelable;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when the dialog is not cancelable; otherwise the base handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && !cancelable) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public Animator getAnimator() {
        return super.getAnimator();
    }

    @Override
    public void dismiss() {
        // Dismissing only while shown makes repeated root-view touches or a dismiss on a hidden
        // dialog do nothing here.
        if (isShown())
            super.dismiss();
    }

}
