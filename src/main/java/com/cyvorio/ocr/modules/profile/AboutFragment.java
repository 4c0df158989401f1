/*
 * Shows the About page. onViewCreatedImpl sets up the title bar and the version line and makes
 * both link rows clickable. onClick turns a tap on either row into a WebFragment that gets that
 * page's title and address as arguments.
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
import com.solsabex.framework.utils.AppUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.web.WebFragment;

/**
 * 关于我们: the app version and the links to the privacy policy and the terms of service.
 */
public class AboutFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewId(R.id.tv_about_version)
    TextView versionView;
    @AttachViewId(R.id.rl_about_privacy)
    View privacyRow;
    @AttachViewId(R.id.rl_about_service)
    View serviceRow;

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_about, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        getUIFragmentHelper().getTitleBar().setTitle("关于我们");
        getUIFragmentHelper().getTitleBar().setTitleColor(getContext().getResources().getColor(R.color.color_1f2433));
        getUIFragmentHelper().getTitleBar().setBackBtnResource(R.drawable.icon_default_back);
        // Back closes this fragment; menu clicks are ignored.
        getUIFragmentHelper().getTitleBar().setTitleBarListener(new TitleBar.TitleBarListener() {
            @Override
            public void onBackClick(View view) {
                finish();
            }

            @Override
            public void onMenuItemClick(TitleBarMenuItem item) {
            }
        });
        versionView.setText("版本 " + AppUtils.getVersionName(getActivity()));
        privacyRow.setOnClickListener(this);
        serviceRow.setOnClickListener(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // VdsAgent gets every click first, before the row is matched.
        VdsAgent.onClick(this, v);
        Bundle args = new Bundle();
        switch (v.getId()) {
            case R.id.rl_about_privacy:
                args.putString(WebFragment.TITLE, "隐私政策");
                args.putString(WebFragment.WEBURL, "https://app.example/protocol/privacy-protocol-ocr.html");
                break;
            case R.id.rl_about_service:
                args.putString(WebFragment.TITLE, "服务条款");
                args.putString(WebFragment.WEBURL, "https://app.example/protocol/service-protocol-ocr.html");
                break;
            // Any other view returns here, so no WebFragment without a title or address is ever
            // shown.
            default:
                return;
        }
        // The fragment is made through the framework's factory rather than a constructor, and it
        // gets its arguments before it is shown so WebFragment can read TITLE and WEBURL.
        WebFragment fragment = (WebFragment) BaseUIFragment.newFragment(getContext(), WebFragment.class);
        fragment.setArguments(args);
        showFragment(fragment);
    }
}
