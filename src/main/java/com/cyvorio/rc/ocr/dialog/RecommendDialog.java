/*
 * Shows a share sheet with four share buttons, a close button and an optional coin-reward label,
 * and handles what follows a completed share. onViewCreatedImpl reads the image path and the
 * come_from source from the arguments, looks up its routing, account, share and config services
 * from the activity, and shows the label only when the per-login reward flag is 1 and the source
 * is 0 or 1. onClick builds ShareParams from either the local image or the remote share config,
 * starts the share and logs an event. shareCallback then shows either a coin animation or a login
 * prompt, and for sources 0 and 1 calls loadData(1, 1). Action 1 is handled by onProcess, which
 * requests the share-coin URL, and by onGet, which clears the reward flag. finish notifies an
 * optional listener before closing.
 */
package com.cyvorio.rc.ocr.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.base.service.share.ShareCallback;
import com.cyvorio.base.service.share.ShareParams;
import com.cyvorio.base.service.share.ShareService;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;

import java.util.HashMap;

public class RecommendDialog extends FrameDialog implements View.OnClickListener {
    private ShareService shareService;
    private View shareWxView;
    private View shareCircleView;
    private View shareQqView;
    private View shareZoneView;
    private TextView goldCountView;
    private View closeButton;
    private DataProvider parentConfig;
    private String imagePath;
    private OnFinishListener finishCallback;
    private RouterService moduleManager;
    private AccountService loginService;
    //来源，取自参数 come_from
    private int comeFrom = 0;

    @Override
    public View createDefaultContentView() {
        View view = View.inflate(getAppContext(), R.layout.dialog_share_common, null);
        this.shareWxView = view.findViewById(R.id.id_share_wx);
        this.shareCircleView = view.findViewById(R.id.id_share_circle);
        this.shareQqView = view.findViewById(R.id.id_share_qq);
        this.shareZoneView = view.findViewById(R.id.id_share_zone);
        this.goldCountView = (TextView) view.findViewById(R.id.id_gold_count);
        this.closeButton = view.findViewById(R.id.id_close_btn);
        return view;
    }

    @Override
    public View createContentView(Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onPreAction(int action, int pageType) {
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Without arguments, imagePath stays null and comeFrom stays 0. getInt also returns 0 when
        // come_from is absent, so the reward path stays enabled. A null imagePath still counts as
        // empty in onClick because TextUtils.isEmpty is used there.
        if (getArguments() != null) {
            imagePath = getArguments().getString("img_path", "");
            comeFrom = getArguments().getInt("come_from");
        }
        getRootView().setBackgroundColor(this.getAppContext().getResources().getColor(R.color.color_black_60));
        // Each service is fetched by a string name through the activity and cast, so the host
        // activity must return these types for these names.
        moduleManager = (RouterService) getActivity()
                .getSystemService("com.cyvorio.module_manager");
        loginService = (AccountService) getActivity().getSystemService("com.knownbox.ocr_login_service");
        shareService = (ShareService) getActivity().getSystemService("service_share");
        parentConfig = (DataProvider) getActivity().getSystemService("cn.cyvorio.rc.parent_config");
        // The reward flag and the coin count are both stored under keys suffixed with the login
        // id, so each account has its own values. For example, with the flag at 1, comeFrom 1 and
        // a stored count of 5, the label reads "+5金币". With comeFrom 2 the label is hidden.
        if (AppPrefs.getInt("recommend_coin" + LoginHelper.getLoginId()) == 1 && (comeFrom == 0 || comeFrom == 1)) {
            int coinCount = AppPrefs.getInt("recommend_coin_counbt" + LoginHelper.getLoginId());
            goldCountView.setVisibility(View.VISIBLE);
            goldCountView.setText("+" + coinCount + "金币");
        } else {
            goldCountView.setVisibility(View.GONE);
        }
        this.shareWxView.setOnClickListener(this);
        this.shareCircleView.setOnClickListener(this);
        this.shareQqView.setOnClickListener(this);
        this.shareZoneView.setOnClickListener(this);
        // Closing goes through finish, so finishCallback fires here too.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
    }

    /**
     * After a completed share, the flag is read again from prefs rather than from the label,
     * because onGet may already have set it to 0.
     */
    private ShareCallback shareCallback = new ShareCallback() {
        @Override
        public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
            if (loginService.isLoggedIn()) {
                boolean hasReward = AppPrefs.getInt("recommend_coin" + LoginHelper.getLoginId()) == 1;
                if (hasReward && (comeFrom == 0 || comeFrom == 1)) {
                    GoldAnimationDialog dialog = (GoldAnimationDialog) FrameDialog.showScale(RecommendDialog.this.getActivity(),
                            GoldAnimationDialog.class, 0);
                    dialog.setCanceledOnTouchOutside(true);
                    // The animation dialog is shown only for logged-in users whose flag is still 1
                    // and whose source is 0 or 1.
                    dialog.showRewardCoin(0);
                    dialog.show(RecommendDialog.this);
                }
            } else {
                // The cancel text is empty and hideCancel is called below, so the prompt offers
                // only the confirm button and a close icon.
                NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(RecommendDialog.this.getContext(), "尚未登录", "登录后分享可获得奖励", "立即登录", "", new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int buttonIndex) {
                        if (buttonIndex == 0) {
                            if (frameDialog.isShown()) {
                                frameDialog.dismiss();
                            }
                            // The prompt is dismissed and this dialog is finished, which fires
                            // finishCallback, before navigation. Navigation goes to the login
                            // scene and uses the parent fragment, which must be a BaseUIFragment.
                            RecommendDialog.this.finish();
                            moduleManager.navigate((BaseUIFragment) RecommendDialog.this.getParent(), "MODULE_ID_CYVORIO_MAIN", "scene_login", null);
                            PhotoLoader.loadPhoto("pzy058");
                        } else {
                            if (frameDialog.isShown()) {
                                frameDialog.dismiss();
                            }
                        }
                    }
                });
                // Touching outside does not dismiss the prompt, so the user has to press the login
                // button or close it.
                dialog.setCanceledOnTouchOutside(false);
                dialog.hideCancel();
                dialog.showClose();
                dialog.show(RecommendDialog.this);
                PhotoLoader.loadPhoto("pzy057");
            }
            // This runs for sources 0 and 1 whether or not the user is logged in.
            if (comeFrom == 0 || comeFrom == 1) {
                loadData(1, 1);
            }
        }
    };

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int id = v.getId();
        // A local imagePath is shared as it is. Otherwise a config type of 1 shares a picture URL,
        // and type 0 shares a web page built from h5Config. Any other type, or missing config,
        // leaves the params empty and the map without a url.
        ShareParams sharePar = new ShareParams();
        HashMap<String, String> map = new HashMap<>();
        if (TextUtils.isEmpty(imagePath)) {
            if (parentConfig != null && parentConfig.getData() != null) {
                if (parentConfig.getData().shareConfig != null) {
                    if (parentConfig.getData().shareConfig.type == 1) {
                        sharePar.imageUrl = parentConfig.getData().shareConfig.picUrl;
                        map.put("url", sharePar.imageUrl);
                    } else if (parentConfig.getData().shareConfig.type == 0) {
                        if (parentConfig.getData().shareConfig.h5Config != null) {
                            sharePar.title = (parentConfig.getData().shareConfig.h5Config.title);
                            sharePar.text = (parentConfig.getData().shareConfig.h5Config.subTitle);
                            sharePar.momentsText = (parentConfig.getData().shareConfig.h5Config.subTitle);
                            sharePar.imageUrl = (parentConfig.getData().shareConfig.h5Config.thumbnail);
                            sharePar.url = (parentConfig.getData().shareConfig.h5Config.url);
                            sharePar.titleUrl = (parentConfig.getData().shareConfig.h5Config.url);
                            sharePar.site = ("拍作业");
                            sharePar.siteUrl = (parentConfig.getData().shareConfig.h5Config.url);
                            map.put("url", sharePar.url);
                        }
                    }
                }
            }
        } else {
            sharePar.imagePath = imagePath;
        }
        // Each button adds a shareType from 0 to 3 to the log map. An unknown view id shares
        // nothing, but the event below is still logged.
        if (id == R.id.id_share_wx) {
            map.put("shareType", "0");
            shareService.shareToWeChat(this.getActivity(), sharePar, shareCallback);
        } else if (id == R.id.id_share_circle) {
            map.put("shareType", "1");
            shareService.shareToWeChatMoments(this.getActivity(), sharePar, shareCallback);
        } else if (id == R.id.id_share_qq) {
            map.put("shareType", "2");
            shareService.shareToQQ(this.getActivity(), sharePar, shareCallback);
        } else if (id == R.id.id_share_zone) {
            map.put("shareType", "3");
            shareService.shareToQZone(this.getActivity(), sharePar, shareCallback);
        }
        // Source 2 logs under its own event. Every other source is logged under a second event
        // with the source added; for example, comeFrom 1 adds source "1".
        if (comeFrom == 2) {
            PhotoLoader.logEventWithParams("pzy052", map);
        } else {
            map.put("source", comeFrom + "");
            PhotoLoader.logEventWithParams("pzy049", map);
        }
    }

    @Override
    public HttpResult onProcess(int action, int pageType, Object... params) {
        // Action 1 sends a GET to the share-coin URL built with argument 2. Other actions fall
        // through to the base class.
        if (action == 1) {
            String url = OcrApi.getShareCoinUrl(2);
            return new HttpRequest<HttpResult>().get(url, new HttpResult());
        }
        return super.onProcess(action, pageType, params);
    }

    @Override
    public void onGet(int action, int pageType, HttpResult result, Object... params) {
        super.onGet(action, pageType, result, params);
        // Setting the flag to 0 for this login id stops the label and the coin animation from
        // appearing again for this account.
        if (action == 1) {
            AppPrefs.putInt("recommend_coin" + LoginHelper.getLoginId(), 0);
            goldCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        // The listener runs before super.finish, on both the close button path and the login path.
        if (finishCallback != null) {
            finishCallback.onFinish();
        }
        super.finish();
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public void setFinishCallback(OnFinishListener callback) {
        this.finishCallback = callback;
    }
}
