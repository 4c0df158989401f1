/*
 * Displays a two-button message dialog whose type, title, body and button labels come from a
 * Bundle read in createContentView. Type 1 shows plain body text and logs stat events when shown
 * and on each button click; type 2 turns the words "隐私政策" in the body into a link that opens the
 * policy page in WebFragment. A button whose label is empty is hidden. Clicks are forwarded to
 * VersionDialogListener and the dialog never closes itself.
 */
package com.cyvorio.rc.commons.dialog;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.rc.commons.R;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.web.WebFragment;

public class VersionDialog extends FrameDialog implements View.OnClickListener {

    private static final String TAG = "VersionDialog";


    protected TextView titleView;
    protected TextView contentView;
    protected TextView leftButton;
    protected TextView rightButton;

    protected VersionDialogListener listener;

    private String leftLabel;
    private String rightLabel;
    private String dialogTitle;
    private String dialogContent;
    /**
     * 1 is plain text and 2 is text with a link; any other value leaves the body as the layout
     * defines it.
     */
    private int dialogType = 1;

    @Override
    public View createContentView(Bundle bundle) {
        // These fields feed onViewCreatedImpl, so this must run before it. With a null bundle, or
        // through createDefaultContentView, title and labels stay null and the type stays 1.
        if (bundle != null) {
            dialogType = bundle.getInt("dialog_type", 1);
            dialogTitle = bundle.getString("dialog_title");
            dialogContent = bundle.getString("dialog_content");
            leftLabel = bundle.getString("dialog_left");
            rightLabel = bundle.getString("dialog_right");
        }

        return View.inflate(getHostContext(), R.layout.layout_dialog_version, null);
    }

    @Override
    public View createDefaultContentView() {
        return View.inflate(getHostContext(), R.layout.layout_dialog_version, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getRootView().setBackgroundColor(getHostContext().getResources().getColor(R.color.color_black_60));
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        contentView = (TextView) view.findViewById(R.id.dialog_content);
        leftButton = (TextView) view.findViewById(R.id.dialog_left);
        rightButton = (TextView) view.findViewById(R.id.dialog_right);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        titleView.setText(dialogTitle);

        // A null or empty label hides its button, which is how a caller gets a one-button dialog.
        if (TextUtils.isEmpty(leftLabel)) {
            leftButton.setVisibility(View.GONE);
        } else {
            leftButton.setText(leftLabel);
        }
        if (TextUtils.isEmpty(rightLabel)) {
            rightButton.setVisibility(View.GONE);
        } else {
            rightButton.setText(rightLabel);
        }

        switch (dialogType) {
            case 1:
                // Logged each time a type 1 dialog's view is created.
                StatLogger.logEvent("ocr135");
                contentView.setText(dialogContent);
                break;
            case 2:
                // The link covers the words "隐私政策" wherever they stand in dialogContent; text
                // without them gets no link.
                SpannableString spannableString = new SpannableString(dialogContent);
                // Example: for "请阅读隐私政策", indexOf gives 3, so the span runs from 3 to 7 and covers
                // the four characters.
                int linkStart = dialogContent.indexOf("隐私政策");
                spannableString.setSpan(new ClickableSpan() {
                    @Override
                    @Instrumented
                    public void onClick(View widget) {
                        VdsAgent.onClick(this, widget);
                        Bundle bundle = new Bundle();
                        bundle.putString(WebFragment.TITLE, "隐私政策");
                        bundle.putString(WebFragment.WEBURL, "https://app.example/protocol/privacy-protocol-ocr.html");
                        showFragment(WebFragment.class, bundle);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        // The link is drawn without an underline in a fixed ARGB colour.
                        ds.setUnderlineText(false);
                        ds.setColor(0xFF4DB5FD);
                    }
                }, Math.max(linkStart, 0), linkStart < 0 ? 0 : linkStart + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // append adds to the TextView's existing text rather than replacing it.
                contentView.append(spannableString);
                // Without LinkMovementMethod the ClickableSpan would never receive taps.
                contentView.setMovementMethod(LinkMovementMethod.getInstance());
                break;
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Neither button dismisses the dialog. The listener is optional, and the stat events fire
        // only for type 1.
        if (v.getId() == R.id.dialog_left) {
            if (listener != null) {
                listener.onLeftClick();
            }
            if (dialogType == 1) {
                StatLogger.logEvent("ocr137");
            }
        } else if (v.getId() == R.id.dialog_right) {
            if (listener != null) {
                listener.onRightClick();
            }
            if (dialogType == 1) {
                StatLogger.logEvent("ocr136");
            }
        }
    }

    public void setListener(VersionDialogListener listener) {
        this.listener = listener;
    }

    public interface VersionDialogListener {
        void onLeftClick();

        void onRightClick();
    }
}
