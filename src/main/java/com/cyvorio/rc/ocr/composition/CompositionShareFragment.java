/*
 * Shows a composition as a shareable card and sends a rendered image of it to a share target or
 * saves it to the gallery. onCreateImpl reads the title and content arguments and looks up the
 * share service. onViewCreatedImpl wires the buttons and gives the card its text plus an optional
 * QR bitmap. A click on a share button goes through onClick to shareTo, which renders the card to
 * an image file and hands its path to the matching ShareService call. Every share reports
 * completion through the one shareListener, which shows a toast.
 */
package com.cyvorio.rc.ocr.composition;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import cn.sharesdk.framework.Platform;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.log.LogUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.base.service.share.ShareCallback;
import com.cyvorio.base.service.share.ShareParams;
import com.cyvorio.base.service.share.ShareService;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.helper.QrCodes;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.widgets.CompositionShareView;

import java.util.HashMap;

public class CompositionShareFragment extends BaseUIFragment<BoxFragmentDelegate> implements View
        .OnClickListener {

    @AttachViewStrId("tv_cancel")
    private View cancelView;
    @AttachViewStrId("id_share_circle")
    private View shareCircleView;
    @AttachViewStrId("id_share_weixin")
    private View shareWeixinView;
    @AttachViewStrId("id_share_qq")
    private View shareQqView;
    @AttachViewStrId("id_share_zone")
    private View shareZoneView;
    @AttachViewStrId("id_save_gallery")
    private View saveGalleryView;
    @AttachViewStrId("shareView")
    private CompositionShareView shareView;

    private String title;
    private String content;

    /**
     * Injected by the framework annotation and may be null, so onViewCreatedImpl checks the whole
     * config chain before using it.
     */
    @SystemService(value = "cn.cyvorio.rc.parent_config")
    private DataProvider parentConfigService;
    /**
     * Looked up in onCreateImpl; if the lookup gives null, every share button does nothing.
     */
    private ShareService shareService;

    /**
     * Shared by all four share targets. Only completion is handled here, so nothing shows when a
     * share does not complete.
     */
    private ShareCallback shareListener = new ShareCallback() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            ToastUtils.showToast(getContext(), "分享完成");
        }
    };

    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
        shareService = (ShareService) getSystemService("service_share");

        // Without arguments, title and content stay null and the card is filled with nulls.
        if (getArguments() != null) {
            title = getArguments().getString("composition_title");
            content = getArguments().getString("composition_content");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        return View.inflate(getContext(), R.layout.composition_share_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);
        cancelView.setOnClickListener(this);
        shareCircleView.setOnClickListener(this);
        shareWeixinView.setOnClickListener(this);
        shareQqView.setOnClickListener(this);
        shareZoneView.setOnClickListener(this);
        saveGalleryView.setOnClickListener(this);

        // Stays null unless the config has a share section, so the card can be shown without a QR
        // code.
        Bitmap qrBitmap = null;
        if (parentConfigService != null && parentConfigService
                .getData() != null &&
                parentConfigService.getData().shareConfig != null) {
            // Builds a 78dp square QR code from the configured result-page URL.
            qrBitmap = QrCodes.createQrCodeBitmap(parentConfigService.getData().shareConfig.resultPageQRUrl2,
                    DimenUtils.dpToPx(78.0F), DimenUtils.dpToPx(78.0F), null, "", -8767724, 0);
        }


        shareView.setData(title, content, qrBitmap);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int i = v.getId();
        // The mapping is not in layout order: weixin maps to code 1 and circle to code 0. The
        // codes must match the switch in shareTo.
        if (i == R.id.id_share_weixin) {
            shareTo(1);
        } else if (i == R.id.id_share_circle) {
            shareTo(0);
        } else if (i == R.id.id_share_qq) {
            shareTo(2);
        } else if (i == R.id.id_share_zone) {
            shareTo(3);
        } else if (i == R.id.id_save_gallery) {
            shareView.saveToGallery(getContext());
        } else if (i == R.id.tv_cancel) {
            finish();
        }
    }

    /**
     * way selects the target (0 shareToWeChatMoments, 1 shareToWeChat, 2 shareToQQ, 3
     * shareToQZone). Any other value builds the image but shares nothing.
     */
    private void shareTo(int way) {
        if (shareService == null) {
            return;
        }

        // The card is rendered synchronously on the click's thread, and the time it takes is
        // logged.
        long s = System.currentTimeMillis();
        // A fresh image is produced on every share, so the file always reflects the card's current
        // contents.
        final String queryPath = shareView.createShareImage();
        LogUtils.log("用时：" + (System.currentTimeMillis() - s));

        ShareParams share = new ShareParams();
        share.imagePath = queryPath;

        switch (way) {
            case 0:
                shareService.shareToWeChatMoments(getActivity(), share, shareListener);
                break;
            case 1:
                shareService.shareToWeChat(getActivity(), share, shareListener);
                break;
            case 2:
                shareService.shareToQQ(getActivity(), share, shareListener);
                break;
            case 3:
                shareService.shareToQZone(getActivity(), share, shareListener);
                break;
        }
    }

}
