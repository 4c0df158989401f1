/*
 * Shows the customer-service number on the Contact page and dials it on a tap. onViewCreatedImpl
 * prepares the title bar, writes the number into the text view and listens on its row, and onClick
 * passes the number to PhoneCallHelper.
 */
package com.cyvorio.ocr.modules.profile;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.menu.TitleBarMenuItem;
import com.solsabex.framework.app.widget.TitleBar;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.PhoneCallHelper;
import com.cyvorio.rc.commons.BoxFragmentDelegate;

/**
 * 联系我们: shows the customer-service number; a tap on it places the call.
 */
public class ContactWeFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    /**
     * One constant serves both as the shown text and, with its hyphens removed, as the number
     * dialled, so changing it here changes both.
     */
    private static final String SERVICE_PHONE = "400-555-0100";

    @AttachViewId(R.id.rl_contact_phone)
    View phoneRow;
    @AttachViewId(R.id.tv_contact_phone)
    TextView phoneView;

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_contact_we, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getUIFragmentHelper().getTitleBar().setTitle("联系我们");
        getUIFragmentHelper().getTitleBar().setTitleColor(getContext().getResources().getColor(R.color.color_1f2433));
        getUIFragmentHelper().getTitleBar().setBackBtnResource(R.drawable.icon_default_back);
        // Back finishes the fragment; menu clicks are ignored.
        getUIFragmentHelper().getTitleBar().setTitleBarListener(new TitleBar.TitleBarListener() {
            @Override
            public void onBackClick(View view) {
                finish();
            }

            @Override
            public void onMenuItemClick(TitleBarMenuItem item) {
            }
        });
        phoneView.setText(SERVICE_PHONE);
        phoneRow.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Only the phone row is registered, but the id check still keeps any other view from
        // starting a call.
        if (v.getId() == R.id.rl_contact_phone) {
            // The hyphens are only there for reading; removing them hands PhoneCallHelper digits
            // alone.
            PhoneCallHelper.callPhone(getActivity(), SERVICE_PHONE.replace("-", ""));
        }
    }
}
