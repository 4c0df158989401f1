/*
 * Renders one ExtResponse.ExtItem as a profile row and opens the item's url in a WebFragment when
 * the row is tapped. The row shows an icon, a title, and an optional right-hand text with its own
 * icon. setData fills the inflated child views. onClick builds the web page URL and passes a new
 * WebFragment to the fragment set through setBaseFrament, so that must be set before an item with
 * a url can be tapped. Items with extId 1 or 2 also log a stat event before opening.
 */
package com.cyvorio.ocr.modules.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.data.ExtResponse;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.web.WebFragment;

import java.util.HashMap;

public class ProfileItemView extends RelativeLayout implements View.OnClickListener {

    private View itemView;

    protected ImageView iconView;
    protected TextView titleView;
    protected ImageView rightIconView;
    protected TextView rightTextView;

    protected ExtResponse.ExtItem extInfo;

    protected BaseUIFragment baseFragment;

    public ProfileItemView(Context context) {
        super(context);
        initView();
    }

    public ProfileItemView(Context context, AttributeSet att) {
        super(context, att);
        initView();
    }

    protected void initView() {
        // With attachToRoot true, the layout's views become children of this RelativeLayout, and
        // the returned view is this view itself.
        itemView = LayoutInflater.from(getContext()).inflate(R.layout.layout_profile_item, this, true);
        iconView = (ImageView) itemView.findViewById(R.id.profile_item_icon);
        titleView = (TextView) itemView.findViewById(R.id.profile_item_title_text);
        rightIconView = (ImageView) itemView.findViewById(R.id.profile_item_right_icon);
        rightTextView = (TextView) itemView.findViewById(R.id.profile_irem_right_text);

        // The whole row is the click target, not just the title or icon.
        setOnClickListener(this);
    }


    public void setData(ExtResponse.ExtItem info) {
        // A null item leaves the previous item and its views unchanged.
        if (info == null)
            return;
        extInfo = info;
        // An empty icon or title does not reset the view, so values from an earlier setData call
        // stay visible.
        if (!TextUtils.isEmpty(extInfo.icon)) {
            ImageLoader.getInstance().display(extInfo.icon, iconView, R.drawable.my_task);
        }
        if (!TextUtils.isEmpty(extInfo.title)) {
            titleView.setText(extInfo.title);
        }
        // Whether rightTxt is present decides visibility. Its text shows even when its title is
        // empty, and its icon shows only when rightTxt.icon is non-empty. Without rightTxt, both
        // views are hidden.
        if (extInfo.rightTxt != null) {
            rightTextView.setVisibility(View.VISIBLE);
            rightTextView.setText(extInfo.rightTxt.title);
            if (!TextUtils.isEmpty(extInfo.rightTxt.icon)) {
                rightIconView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().display(extInfo.rightTxt.icon, rightIconView, R.drawable.coin_mall_coin);
            } else {
                rightIconView.setVisibility(View.GONE);
            }
        } else {
            rightIconView.setVisibility(View.GONE);
            rightTextView.setVisibility(GONE);
        }
    }

    public ExtResponse.ExtItem getExtInfo() {
        return extInfo;
    }


    /**
     * 设置当前所在fragment
     */
    public void setBaseFrament(BaseUIFragment fragment) {
        baseFragment = fragment;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Items without a url ignore taps entirely, and no stat is logged for them.
        if (extInfo != null && !TextUtils.isEmpty(extInfo.url)) {
            String statCode = getStatCode(extInfo.extId);
            if (!TextUtils.isEmpty(statCode)) {
                StatLogger.logEvent(statCode);
            }
            Bundle bundle = new Bundle();
            // The item url goes through ApiUrls.buildH5Url with a null parameter map, and the
            // result is stored under WebFragment.WEBURL.
            bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(extInfo.url, (HashMap) null));
            WebFragment webFragment = (WebFragment) Fragment.instantiate(getContext(), WebFragment.class.getName());
            webFragment.setArguments(bundle);
            baseFragment.showFragment(webFragment);
        }
    }

    /**
     * Only extId 1 and 2 map to a stat code; every other id returns an empty string, which onClick
     * treats as "log nothing".
     */
    protected String getStatCode(int extId) {
        String statCode = "";
        if (1 == extId) {
            statCode = "OCRX0072";
        } else if (2 == extId) {
            statCode = "OCRX0071";
        }
        return statCode;
    }
}
