/*
 * Full-screen advertisement popup run through the dialog queue. The caller must pass a banner with
 * setAdInfo before the view is built, because onViewCreatedImpl reads the banner's image URL and
 * id without a null check. When shown, it logs a stat event with event "2". A tap on the picture
 * logs event "1" and opens the banner's target page in a web fragment. The back key is swallowed,
 * so only the close view or that tap dismisses it.
 */
package com.cyvorio.rc.commons.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.rc.commons.R;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.data.BannerItem;
import com.cyvorio.rc.commons.dialog.base.DialogQueueFragment;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.web.WebFragment;

import java.util.HashMap;

public class AdvertiseDialog extends DialogQueueFragment {
    @AttachViewStrId("id_ad_img")
    private ImageView adImage;
    @AttachViewStrId("id_close")
    private View closeView;

    /**
     * The banner being shown. It is null until setAdInfo is called; the click handler tolerates
     * null, but onViewCreatedImpl does not.
     */
    private BannerItem adInfo;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Instrumented
        @Override
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            int id = v.getId();
            // Both the stat event and the web page need the banner, so a picture tap with no
            // banner does nothing and leaves the dialog open.
            if (id == R.id.id_ad_img) {
                if (adInfo != null) {
                    HashMap<String,String> map = new HashMap<>();
                    map.put("event", "1");
                    map.put("adId", adInfo.itemId);
                    StatLogger.logEventWithParams("ggtc_dj_bg",map);
                    // The web fragment gets the banner's target link, built through
                    // ApiUrls.buildH5Url, and the banner title as its arguments, then replaces
                    // this dialog.
                    WebFragment webFragment = (WebFragment)
                            Fragment.instantiate(getHostActivity(), WebFragment.class.getName());
                    Bundle webArg = new Bundle();
                    webArg.putString(WebFragment.WEBURL,
                            ApiUrls.buildH5Url(adInfo.gotoUrl, null));
                    webArg.putString(WebFragment.TITLE, adInfo.title);
                    webFragment.setArguments(webArg);
                    showFragment(webFragment);
                    finish();
                }
            } else if(id == R.id.id_close) {
                finish();
            }
        }
    };

    @Override
    public View createContentView(Bundle bundle) {
        // Returns null. This dialog's layout comes from createDefaultContentView, which is what
        // the FrameDialog entry points without a Bundle use.
        return null;
    }

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getHostActivity(), R.layout.layout_advertise_dialog, null);
        return view;
    }

    public void setAdInfo(BannerItem info) {
        adInfo = info;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);
        // Tints the whole root view with the color_black_60 resource behind the ad picture.
        getRootView().setBackgroundColor(getHostActivity().getResources().getColor(R.color.color_black_60));
        adImage.setOnClickListener(clickListener);
        closeView.setOnClickListener(clickListener);

        ImageLoader.getInstance().display(adInfo.imgUrl, adImage, 0);
        HashMap<String,String> map = new HashMap<>();
        map.put("event","2");
        map.put("adId",adInfo.itemId);
        StatLogger.logEventWithParams("ggtc_dj_bg",map);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back press is consumed by returning true, so the user has to tap the close view or
        // the picture to leave.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
