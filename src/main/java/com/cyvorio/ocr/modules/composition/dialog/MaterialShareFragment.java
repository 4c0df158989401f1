/*
 * Renders an idiom as a share card and sends a captured image of it to WeChat, WeChat Moments, QQ
 * or QZone, or saves it to the gallery. The idiom comes from the arguments, or is fetched by
 * material id and type when only a MaterialInfo is given. Either way, showShareContent binds it to
 * the card together with a QR code built from the share config. Each share button first captures
 * the card to an image path, then hands that path to the share service, whose completion shows a
 * toast.
 */
package com.cyvorio.ocr.modules.composition.dialog;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.sharesdk.framework.Platform;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.base.service.share.ShareCallback;
import com.cyvorio.base.service.share.ShareParams;
import com.cyvorio.base.service.share.ShareService;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.IdiomInfo;
import com.cyvorio.ocr.modules.model.MaterialDetailProcessor;
import com.cyvorio.ocr.modules.model.MaterialInfo;
import com.cyvorio.ocr.modules.composition.view.MaterialShareView;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.helper.QrCodes;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;

import java.util.HashMap;

/**
 * 成语分享
 */
public class MaterialShareFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    @AttachViewStrId("tv_cancel")
    private View cancelView;
    @AttachViewStrId("id_share_weixin")
    private View weixinView;
    @AttachViewStrId("id_share_circle")
    private View circleView;
    @AttachViewStrId("id_share_qq")
    private View qqView;
    @AttachViewStrId("id_share_zone")
    private View zoneView;
    @AttachViewStrId("id_save_gallery")
    private View saveGalleryView;
    @AttachViewStrId("shareView")
    private MaterialShareView shareView;
    /**
     * 分享服务
     */
    private ShareService shareService;

    private IdiomInfo idiomInfo;

    private MaterialInfo materialInfo;
    /**
     * May be null or lack a share config, in which case showShareContent binds the card without a
     * QR code.
     */
    @SystemService("cn.cyvorio.rc.parent_config")
    private DataProvider configService;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // Looked up by name; shareToPlatform does nothing while it is null.
        shareService = (ShareService) getSystemService("service_share");

        // Both argument keys are optional; with neither, the card is never bound.
        if (getArguments() != null) {
            idiomInfo = (IdiomInfo) getArguments().getSerializable("idiomInfo");
            materialInfo = (MaterialInfo)getArguments().getSerializable("materialInfo");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.material_share_layout, null);
        return view;
    }

    public void showShareContent(IdiomInfo info) {
        if (idiomInfo != info) {
            idiomInfo = info;
        }
        Bitmap bitmap = null;
        if (configService != null && configService.getData() != null && configService.getData().shareConfig != null) {
            // Builds a 78 dp square QR code of the configured main page URL; the other arguments
            // are passed as given.
            bitmap = QrCodes.createQrCodeBitmap(configService.getData().shareConfig.mainPageQRUrl, DimenUtils.dpToPx(78.0f), DimenUtils.dpToPx(78.0f),
                    null, "", -13156781, 0);

        }
        // bitmap is still null here when any part of the config is missing.
        shareView.bindData(info, bitmap);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        cancelView.setOnClickListener(this);
        circleView.setOnClickListener(this);
        weixinView.setOnClickListener(this);
        qqView.setOnClickListener(this);
        zoneView.setOnClickListener(this);
        saveGalleryView.setOnClickListener(this);
        if (idiomInfo != null) {
            showShareContent(idiomInfo);
        } else if (materialInfo != null && !TextUtils.isEmpty(materialInfo.id)) {
            // Starts the detail fetch as action 0; onProcess ignores the action and always builds
            // the detail request.
            loadData(0, 2);
        }
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... items) {
        //获取数据
        ApiRequest apiRequest = OcrApi.buildSourceMaterialDetailRequest(materialInfo.id, materialInfo.type);
        return new HttpRequest<MaterialDetailProcessor>().post(apiRequest.url, apiRequest.params, new MaterialDetailProcessor(materialInfo.type));
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... items) {
        super.onGet(action, type, result, items);
        MaterialDetailProcessor processor = (MaterialDetailProcessor) result;
        // A response without an idiom leaves the card unbound and tells the user nothing.
        if (processor.idiomInfo != null) {
            showShareContent(processor.idiomInfo);
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int id = view.getId();
        if (id == R.id.id_share_weixin) {
            // Platform codes follow the switch in shareToPlatform: 1 is WeChat, 0 Moments, 2 QQ
            // and 3 QZone.
            shareToPlatform(1);

        } else if (id == R.id.id_share_circle) {
            shareToPlatform(0);

        } else if (id == R.id.id_share_qq) {
            shareToPlatform(2);

        } else if (id == R.id.id_share_zone) {
            shareToPlatform(3);

        } else if (id == R.id.id_save_gallery) {
            // Saving needs a bound idiom, just as sharing does.
            if (idiomInfo == null) {
                return;
            }
            shareView.saveCapture(getContext());

        } else if (id == R.id.tv_cancel) {
            finish();

        }
    }

    private void shareToPlatform(int platformType){
        // Without the share service or an idiom, taps do nothing.
        if (shareService == null || idiomInfo  == null) {
            return;
        }
        long start = System.currentTimeMillis();
        // Captures the card to an image path and logs how long the capture took; that path is the
        // only content shared.
        String path = shareView.captureImage();
        LogUtils.log("用时：" + (System.currentTimeMillis() - start));
        ShareParams params = new ShareParams();
        params.content = path;
        switch (platformType) {
            case 0://朋友圈
                shareService.shareToWeChatMoments(getActivity(), params, shareCallback);
                break;
            case 1://微信
                shareService.shareToWeChat(getActivity(), params, shareCallback);
                break;
            case 2://qq
                shareService.shareToQQ(getActivity(), params, shareCallback);
                break;
            case 3://qzone
                shareService.shareToQZone(getActivity(), params, shareCallback);
                break;
        }
    }
    /**
     * Reports a completed share with a toast.
     */
    private ShareCallback shareCallback = new ShareCallback() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            ToastUtils.showToast(getContext(), "分享完成");
        }
    };
}
