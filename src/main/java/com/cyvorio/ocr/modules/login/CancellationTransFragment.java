/*
 * First, confirmation step of account cancellation: a page with a title bar, a confirm button and
 * a cancel button. Cancel and the title bar's back button both just close this page. Confirm opens
 * CancellationFragment, where the SMS code is checked, and then closes this page.
 */
package com.cyvorio.ocr.modules.login;

import android.os.Bundle;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.menu.TitleBarMenuItem;
import com.solsabex.framework.app.widget.TitleBar;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;

/**
 * 注销账号第一步，转场页面
 */
public class CancellationTransFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewId(R.id.id_confirm)
    View confirmButton;

    @AttachViewId(R.id.id_cancel)
    View cancelButton;

    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        View view = View.inflate(getActivity(), R.layout.fragment_cancellation_trans_layout, null);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);
        // Sets the title, its color and the back icon, and routes the back tap to finish.
        getUIFragmentHelper().getTitleBar().setTitle("设置");
        getUIFragmentHelper().getTitleBar().setTitleColor(getContext().getResources().getColor(R.color.color_1f2433));
        getUIFragmentHelper().getTitleBar().setBackBtnResource(R.drawable.icon_default_back);
        getUIFragmentHelper().getTitleBar().setTitleBarListener(new TitleBar.TitleBarListener() {
            @Override
            public void onBackClick(View view) {
                finish();
            }

            @Override
            public void onMenuItemClick(TitleBarMenuItem titleBarMenuItem) {

            }
        });

        confirmButton.setOnClickListener(this);
        // Both buttons share onClick, which dispatches on the view id.
        cancelButton.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        switch (v.getId()) {
            case R.id.id_cancel:
                finish();
                break;
            case R.id.id_confirm:
                // Opens the code-verification step first and only then finishes this transition
                // page, so the flow moves on without this confirmation staying open.
                showFragment(new CancellationFragment());
                finish();
                break;
            default:
                break;
        }
    }

}
