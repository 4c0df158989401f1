/*
 * Shows a homework check result as two swipeable share cards, then renders the selected card into
 * a shareable image and passes it to a social platform. A tap on a share button makes onClick log
 * a stat event and call startShare. startShare's AsyncTask snapshots the current page on the main
 * thread, combines it with a QR code into a full-screen bitmap in the background, saves that
 * bitmap, and hands the saved result to ShareService. On completion, the ShareCallback shows
 * either a coin reward or a login prompt, then requests action 1. The onGet handler for action 1
 * clears the per-user share-coin flag and tells friend fragments to refresh their coin tip.
 */
package com.cyvorio.rc.ocr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;

import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.base.service.share.ShareCallback;
import com.cyvorio.base.service.share.ShareParams;
import com.cyvorio.base.service.share.ShareService;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.FileUtils;
import com.cyvorio.rc.commons.helper.QrCodes;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.service.router.RouterService;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.GoldAnimationDialog;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.record.CheckHistoryFragment;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.HomeworkTask;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.ocr.scanthing.widget.ScanCheckView;
import com.cyvorio.rc.ocr.widgets.OcrResultShareView;
import com.cyvorio.rc.ocr.widgets.XCircleIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Both data loading and the coin request go through the BaseUIFragment action methods onProcess,
 * onGet and onPreAction, with action 1 as the only action handled here.
 */
public class OcrResultShareFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewStrId(value = "id_back")
    private View mBack;
    @AttachViewStrId(value = "id_view_pager")
    private ViewPager mViewPager;
    @AttachViewStrId(value = "id_share_circle")
    private View mShareCircle;
    @AttachViewStrId(value = "id_share_weixin")
    private View mShareWeixin;
    @AttachViewStrId(value = "id_share_qq")
    private View mShareQQ;
    @AttachViewStrId(value = "id_share_zone")
    private View mShareZone;
    @AttachViewStrId(value = "id_indicator")
    private XCircleIndicator mIndicator;
    @AttachViewStrId(value = "id_coin_count")
    private TextView mCoinCount;

    /**
     * Read from the "ocr_result_share" argument, this task supplies the text, icon choice and
     * checked image for every card in ShareAdapter.
     */
    private HomeworkTask mShareData;

    /**
     * The order of this list sets the page order in the pager, and the entry at the current index
     * also picks which URL goes into the QR code.
     */
    private List<String> mShareMothods;

    private ShareAdapter mShareAdapter;

    private ShareService mShareService;

    private DataProvider mDataManager;

    /**
     * Both URLs come from the shared config in onViewCreatedImpl and stay null when that config
     * has no shareConfig.
     */
    private String mShareImageUrl;
    private String mShareQrUrl;

    private RouterService mModuleManager;

    private AccountService mAccountService;

    /**
     * Blocks overlapping shares. The task sets it in onPreExecute and clears it at the end of
     * share, so taps during rendering are ignored.
     */
    private volatile boolean mSharing = false;

    /**
     * Kept so that onDestroyImpl can cancel a render that is still running.
     */
    private AsyncTask<Void, Void, String> mShareTask;

    /**
     * Picks the stat event that onClick logs: 0 logs pzy055, 1 logs pzy061, and any other value
     * logs nothing. It is 0 when the argument is absent.
     */
    private int mComeFrom = 0;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        mShareService = (ShareService) getSystemService("service_share");
        mDataManager = (DataProvider) getSystemService("cn.cyvorio.rc.parent_config");
        if (getArguments() != null) {
            mShareData = (HomeworkTask) getArguments().getSerializable("ocr_result_share");
            mComeFrom = getArguments().getInt("come_from");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_ocr_result_share_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // These two services are looked up only after the view exists. The share callback and the
        // login dialog depend on them.
        mModuleManager = (RouterService) getActivity().getSystemService("com.cyvorio.module_manager");
        mAccountService = (AccountService) getActivity().getSystemService("com.knownbox.ocr_login_service");
        mShareMothods = new ArrayList<>();
        mShareMothods.add("share_method_one");
        mShareMothods.add("share_method_two");

        mShareAdapter = new ShareAdapter();
        mViewPager.setAdapter(mShareAdapter);
        mViewPager.setPageMargin(DimenUtils.dpToPx(10));
        // A limit of 3 is larger than the two pages, so both cards stay attached, and the snapshot
        // in startShare can find the current page among the pager's children.
        mViewPager.setOffscreenPageLimit(3);
        // The page transformer is passed true so that pages draw in reverse order while
        // ScaleTransformer shrinks them.
        mViewPager.setPageTransformer(true, new ScaleTransformer());

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mShareCircle.setOnClickListener(this);
        mShareWeixin.setOnClickListener(this);
        mShareQQ.setOnClickListener(this);
        mShareZone.setOnClickListener(this);

        // Each step of the chain is checked, so a missing provider or missing config only leaves
        // the share URLs null and does not fail the screen.
        if (mDataManager != null && mDataManager.getData() != null && mDataManager.getData().shareConfig != null) {
            mShareImageUrl = mDataManager.getData().shareConfig.picUrl;
            mShareQrUrl = mDataManager.getData().shareConfig.resultPageQRUrl;
        }

        mIndicator.setPageCount(mShareMothods.size());
        mIndicator.setCurrentPage(0);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mIndicator.setCurrentPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // The reward flag and the coin count are stored per login id. A flag of 1 shows, for
        // example, "+5金币" for a stored count of 5. Any other value hides the label.
        boolean share_coin = AppPrefs.getInt("share_coin" + LoginHelper.getLoginId()) == 1;
        if (share_coin) {
            int coinCount = AppPrefs.getInt("share_coin_count" + LoginHelper.getLoginId());
            mCoinCount.setVisibility(View.VISIBLE);
            mCoinCount.setText("+" + coinCount + "金币");
        } else {
            mCoinCount.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        HashMap<String, String> params = new HashMap<>();
        // The style parameter records which card was visible, 0 or 1, at the moment of the tap.
        params.put("style", mViewPager.getCurrentItem() + "");
        // The stat shareType and the startShare code differ. The weixin button logs "0" but calls
        // startShare(1), and the circle button logs "1" but calls startShare(0), which share maps
        // to WeChat Moments.
        if (id == R.id.id_share_weixin) {//wxhy
            params.put("shareType", "0");
            startShare(1);
        } else if (id == R.id.id_share_circle) {//wxpyq
            params.put("shareType", "1");
            startShare(0);
        } else if (id == R.id.id_share_qq) {//qqhy
            params.put("shareType", "2");
            startShare(2);
        } else if (id == R.id.id_share_zone) {//qqkj
            params.put("shareType", "3");
            startShare(3);
        }
        // The event is logged whichever button was tapped, even while an earlier share is still
        // running and startShare returns at once.
        if (mComeFrom == 0) {
            StatLogger.logEventWithParams("pzy055", params);
        } else {
            if (mComeFrom == 1) {
                StatLogger.logEventWithParams("pzy061", params);
            }
        }
    }

    private void startShare(final int shareType) {
        // While one share is in flight, repeated taps are dropped silently. The stat event in
        // onClick has already been logged by then.
        if (mSharing) {
            return;
        }
        mShareTask = new AsyncTask<Void, Void, String>() {
            private int pos;
            private Bitmap bitmap;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mSharing = true;
                // Work on views must happen here on the main thread, so the page position and the
                // snapshot are captured before doInBackground runs.
                pos = mViewPager.getCurrentItem();
                View root = mViewPager.getChildAt(pos);
                ScanCheckView scanCheckView = (ScanCheckView) root.findViewById(R.id.id_check_view);
                // A snapshot is taken only once the checked image has loaded. Otherwise bitmap
                // stays null, doInBackground returns "", and share still runs with that empty
                // text.
                if (scanCheckView.isLoaded()) {
                    root.setDrawingCacheEnabled(true);
                    root.buildDrawingCache();
                    // createBitmap copies the drawing cache, so the copy stays valid after the
                    // cache is turned off on the next line.
                    bitmap = Bitmap.createBitmap(root.getDrawingCache());
                    root.setDrawingCacheEnabled(false);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                if (bitmap == null) {
                    return "";
                }
                String method = mShareMothods.get(pos);
                Bitmap qrBitmap = null;
                // The first style encodes the share image URL in its QR code, and the second
                // encodes the QR URL. Either URL stays null when the config data had no shareConfig.
                if ("share_method_one".equals(method)) {
                    // The QR code is 75dp square. The null and "" arguments are passed to QrCodes
                    // unchanged.
                    qrBitmap = QrCodes.createQrCodeBitmap(mShareImageUrl, DimenUtils.dpToPx(75), DimenUtils.dpToPx(75), null, "");
                } else if ("share_method_two".equals(method)) {
                    qrBitmap = QrCodes.createQrCodeBitmap(mShareQrUrl, DimenUtils.dpToPx(75), DimenUtils.dpToPx(75), null, "");
                }
                // A detached OcrResultShareView combines the page snapshot with the QR code. It is
                // never added to the window.
                OcrResultShareView shareView = new OcrResultShareView(getContext());
                shareView.setBitmaps(bitmap, qrBitmap);

                DisplayMetrics dm = getResources().getDisplayMetrics();
                int height = dm.heightPixels;
                int width = dm.widthPixels;

                // Both sides use EXACTLY with the screen size, so a 1080x1920 display produces a
                // 1080x1920 ARGB_8888 image whatever the view's own layout asks for.
                int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                shareView.measure(widthSpec, heightSpec);
                shareView.layout(0, 0, width, height);
                Bitmap shareBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(shareBitmap);
                shareView.draw(c);

                // The string returned by saveScreenshot becomes the text of ShareParams in share.
                return FileUtils.saveScreenshot(shareBitmap);
            }

            @Override
            protected void onPostExecute(String s) {
                // onPostExecute runs on the main thread, where the share dialogs of the platform
                // can be opened.
                share(s);
            }

            protected void share(String text) {
                ShareParams share = new ShareParams();
                share.text = text;
                // The codes map as 0 to WeChat Moments, 1 to WeChat, 2 to QQ and 3 to QZone. Any
                // other value shares nothing but still clears mSharing.
                switch (shareType) {
                    case 0:
                        mShareService.shareToWeChatMoments(getActivity(), share, mShareCallback);
                        break;
                    case 1:
                        mShareService.shareToWeChat(getActivity(), share, mShareCallback);
                        break;
                    case 2:
                        mShareService.shareToQQ(getActivity(), share, mShareCallback);
                        break;
                    case 3:
                        mShareService.shareToQZone(getActivity(), share, mShareCallback);
                        break;
                }
                // The flag is cleared once the share request is handed off, not when the platform
                // reports completion.
                mSharing = false;
            }
        };
        mShareTask.execute();
    }

    /**
     * The platform SDK invokes this callback after a successful share. It rewards logged-in users
     * or prompts guests to log in, then always requests action 1.
     */
    private ShareCallback mShareCallback = new ShareCallback() {
        @Override
        public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
            if (mAccountService.isLoggedIn()) {
                boolean share_coin = AppPrefs.getInt("share_coin" + LoginHelper.getLoginId()) == 1;
                if (share_coin) {
                    // The reward animation appears only when the user's share-coin flag is still
                    // 1. A user who has already been rewarded sees nothing.
                    GoldAnimationDialog dialog = (GoldAnimationDialog) FrameDialog.showScale(getActivity(), GoldAnimationDialog.class, 0);
                    dialog.setCancelable(true);
                    dialog.showRewardCoin(1);
                    dialog.show(OcrResultShareFragment.this);
                }
            } else {
                NewCommonDialog commonDialog = CommonDialogHelper.showCommonDialog(getContext(), "尚未登录",
                        "登录后分享可获得奖励", "立即登录", "", new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int buttonPosition) {
                        // Button 0 is the login button. It closes the dialog, leaves this screen
                        // and opens the login scene through the router. Any other button only
                        // dismisses the dialog.
                        if (buttonPosition == 0) {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                            finish();
                            //登录
                            mModuleManager.navigate((BaseUIFragment) getParent(),
                                    "MODULE_ID_CYVORIO_MAIN",
                                    "scene_login", null);
                            StatLogger.logEvent("pzy058");
                        } else {
                            if (dialog.isShown()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });
                // The dialog cannot be cancelled by back or an outside tap, so the user must
                // choose login or close.
                commonDialog.setCancelable(false);
                commonDialog.hideCancel();
                commonDialog.showClose();
                commonDialog.show(OcrResultShareFragment.this);
                StatLogger.logEvent("pzy057");
            }
            // The coin request runs whether or not the user is logged in.
            loadData(1, 1);
        }
    };

    @Override
    public HttpResult onProcess(int action, int type, Object... params) {
        // Action 1 fetches the share-coin URL with a plain GET. Every other action falls through
        // to the base class.
        if (action == 1) {
            String url = OcrApi.getShareCoinUrl(1);
            HttpRequest<HttpResult> request = new HttpRequest<HttpResult>();
            return request.get(url, new HttpResult());
        }
        return super.onProcess(action, type, params);
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... params) {
        super.onGet(action, type, result, params);
        if (action == 1) {
            // Clearing the flag to 0 means later shares neither show the coin label nor play the
            // reward animation, until the flag is set to 1 again.
            AppPrefs.putInt("share_coin" + LoginHelper.getLoginId(), 0);
            mCoinCount.setVisibility(View.GONE);
            notifyCoinTipRefresh();
        }
    }

    @Override
    public void onPreAction(int action, int type) {

    }

    @Override
    public void onDestroyImpl() {
        // cancel(true) also interrupts doInBackground, and a cancelled task skips onPostExecute,
        // so no share is started after the fragment is gone.
        if (mShareTask != null && !mShareTask.isCancelled()) {
            mShareTask.cancel(true);
        }
        super.onDestroyImpl();
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle data) {
        // The two result screens listed here are the friends that can receive the bundle sent by
        // notifyCoinTipRefresh.
        return new Class[]{HomeworkSingleCheckResultFragment.class, CheckHistoryFragment.class};
    }

    private void notifyCoinTipRefresh() {
        Bundle data = new Bundle();
        // Friend fragments read the "friend_refresh" key to decide what to refresh. Here the value
        // asks them to refresh the coin tip.
        data.putString("friend_refresh", "refresh_coin_tip");
        notifyFriendsDataChange(data);
    }

    private class ShareAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // The page count follows mShareMothods, which keeps it in step with the
            // XCircleIndicator count set in onViewCreatedImpl.
            return mShareMothods.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The page is inflated without a parent and then added to the container by hand, and
            // the same view is returned as the page key that isViewFromObject compares.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_ocr_result_share_layout, null);
            TextView name = (TextView) view.findViewById(R.id.id_name);
            TextView content = (TextView) view.findViewById(R.id.id_content);
            ImageView goldType = (ImageView) view.findViewById(R.id.id_gold_type);
            TextView rightRate = (TextView) view.findViewById(R.id.id_right_rate);
            View rightRateTip = view.findViewById(R.id.id_right_rate_tip);
            ScanCheckView scanCheckView = (ScanCheckView) view.findViewById(R.id.id_check_view);

            String method = mShareMothods.get(position);

            name.setText("我家宝贝");
            // The rate views start hidden. Only the second card with a rate below 100 shows them.
            rightRate.setVisibility(View.GONE);
            rightRateTip.setVisibility(View.GONE);
            if ("share_method_one".equals(method)) {
                content.setText("今天又做对了" + mShareData.correctCount + "道题");
                // A rightRate of 100 or more counts as all correct. The first card then shows the
                // all-right icon in place of the cup.
                if (mShareData.rightRate >= 100) {
                    goldType.setImageResource(R.drawable.ic_ocr_all_right);
                } else {
                    goldType.setImageResource(R.drawable.ic_ocr_cup);
                }
            } else if ("share_method_two".equals(method)) {
                content.setText("完成了今天的口算练习");
                if (mShareData.rightRate >= 100) {
                    goldType.setImageResource(R.drawable.ic_ocr_100);
                } else {
                    goldType.setImageResource(R.drawable.ic_ocr_medal);
                    // For a rightRate of 85, this shows "85%" next to the medal icon.
                    rightRate.setText(mShareData.rightRate + "%");
                    rightRate.setVisibility(View.VISIBLE);
                    rightRateTip.setVisibility(View.VISIBLE);
                }
            }
            if (!TextUtils.isEmpty(mShareData.imgUrl)) {
                // A URL that starts with "http" loads as a remote image. Any other non-empty value
                // is treated as a local file, and an empty value leaves the check view unloaded.
                if (mShareData.imgUrl.startsWith("http")) {
                    scanCheckView.showImage(mShareData.imgUrl, mShareData.regions);
                } else {
                    scanCheckView.showFile(mShareData.imgUrl, mShareData.regions);
                }
            }
            // Taps on the checked image are suppressed, so the card acts only as a preview for the
            // share image.
            scanCheckView.setAvoidClick(true);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Pages are shrunk toward 85% as they move away from the centre, and each side page is shifted
     * slightly toward the middle.
     */
    public class ScaleTransformer implements ViewPager.PageTransformer {

        /* (non-Javadoc)
         * @see ViewPager.PageTransformer#transformPage(View, float)
         */
        @Override
        public void transformPage(View page, float position) {

            if (position < -1 && position > 1) {
                return;
            }

            float pageHeight = page.getHeight();
            float pageWidth = page.getWidth();
            float minScale = 0.85f;
            float distance = Math.abs(position);
            // The scale is 1 minus the distance from centre, floored at 0.85. At position 0.1 the
            // factor is 0.9, and at 0.5 or beyond it stays at 0.85.
            float factor = Math.max(minScale, 1 - distance);
            float shrink = 1 - factor;

            // These are half of the height and width lost to scaling. For a 600x1000 page at
            // position 0.5: factor 0.85, shrink 0.15, halfHeightLoss = 75, halfWidthLoss = 45.
            float halfHeightLoss = pageHeight * shrink / 2;
            float halfWidthLoss = pageWidth * shrink / 2;
            // With the pivot at the centre, scaling shrinks the page equally on all sides, so the
            // translation below only needs to adjust the horizontal gap.
            page.setPivotY(pageHeight * 0.5f);
            page.setPivotX(pageWidth * 0.5f);
            // A page on the left moves right and a page on the right moves left. In the 600x1000
            // example the shift is 45 - 75/2 = 7.5 pixels toward the centre. A page at position 0
            // has a factor of 1 and is not moved.
            if (position < 0) {
                page.setTranslationX(halfWidthLoss - halfHeightLoss / 2);
            } else {
                page.setTranslationX(-halfWidthLoss + halfHeightLoss / 2);
            }
            page.setScaleX(factor);
            page.setScaleY(factor);
        }
    }
}
