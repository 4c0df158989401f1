/*
 * Runs the app's four-tab home screen: a ViewPager fed from a list of child fragments, with custom
 * tab views whose selection state, icon and Lottie swap and page analytics are all applied in
 * setCurrentTab when a page is selected. When the view is created it builds the children,
 * subscribes to the config DataProvider (copying pushed settings into AppPrefs and fetching stale
 * textbooks) and registers with the update service; the account listener is added in onCreateImpl,
 * and all of these are removed in onDestroyImpl. The version check shows either an update dialog
 * or an advertise popup, then checkVersionFinished either calls touristLogin or refreshes the
 * config. Background requests go through onProcess, onGet and onFail, keyed by action type. Back
 * presses use a two-second double-press exit and defer to the shoot fragment while its panel is
 * open.
 */
package com.cyvorio.ocr.modules;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.collection.GrowingIO;
import com.solsabex.framework.app.activity.callback.ActivityCallback;
import com.solsabex.framework.annotation.Scene;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseFragment;
import com.solsabex.framework.app.fragment.BaseSubFragment;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.ocr.App;
import com.cyvorio.ocr.MainActivity;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.ApkDownloadTask;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.modules.composition.CompositionMainFragment;
import com.cyvorio.ocr.modules.dictation.MainDictationFragment;
import com.cyvorio.ocr.modules.login.LoginRegisterFragment;
import com.cyvorio.ocr.modules.model.PushPayload;
import com.cyvorio.ocr.modules.profile.ProfileMainFragment;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.data.BannerItem;
import com.cyvorio.rc.commons.data.HomeConfig;
import com.cyvorio.rc.commons.data.VersionInfo;
import com.cyvorio.rc.commons.lesson.TextbookResponse;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.service.config.DataObserver;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.service.account.AccountListener;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.commons.dialog.AdvertiseDialog;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.dialog.PrivacyDialog;
import com.cyvorio.rc.commons.dialog.VersionDialog;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.update.UpdateListener;
import com.cyvorio.rc.commons.update.UpdateService;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrConfig;
import com.cyvorio.rc.ocr.ShootFragment;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.logout.LogoutResultListener;
import com.cyvorio.rc.ocr.logout.LogoutStartListener;
import com.cyvorio.rc.ocr.logout.LogoutSuccessListener;
import com.cyvorio.rc.ocr.logout.LogoutUtil;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the tab UI, the four child fragments, the service references and the back-press state;
 * every listener field below is an anonymous class that reads and writes this shared state.
 */
@Scene("scene_main")
public class MainFragment extends BaseUIFragment {

    public static final String LOG_TAG = "log_tag";
    /**
     * Action types are passed as the first argument of loadData and matched in onProcess and
     * onGet; this one carries a comma-separated list of textbook types as objects[0].
     */
    public static final int ACTION_GET_JIAOCAI = 0;
    /**
     * Posts the privacy agreement with no extra arguments; onGet then marks the cached config data
     * as agreed.
     */
    public static final int ACTION_AGREE_PRAVICY = 1;

    /**
     * Tab indices equal page positions in mSparseArray and the ViewPager: 0 shoot, 1 composition,
     * 2 dictation, 3 profile, because that is the order onViewCreatedImpl adds them.
     */
    public static final int SCENE_TAB1 = 0;
    public static final int SCENE_TAB2 = 1;
    public static final int SCENE_TAB3 = 2;
    public static final int SCENE_TAB4 = 3;

    /**
     * Looked up again just before the adapter is attached, with the same id, so both lookups
     * return the same view.
     */
    private ViewPager mViewPager;
    /**
     * Bottom toolbar holding the four tabs; it slides out while the shoot panel is open and slides
     * back in when it closes.
     */
    private RelativeLayout mLayoutTool;

    private TextView mFirstTabTv;
    private ImageView mImgFirst;
    private LottieAnimationView mFirstLottieAnimationView;
    private TextView mSecondTabTv;
    private ImageView mImgSecond;
    private LottieAnimationView mSecondLottieAnimationView;
    private TextView mThirdTabTv;
    private ImageView mImgThird;
    private LottieAnimationView mThirdLottieAnimationView;
    private TextView mFourthTabTv;
    private ImageView mImgFourth;
    private LottieAnimationView mFourthLottieAnimationView;

    private View mFirstTabView;
    private View mSecondTabView;
    private View mThirdTabView;
    private View mFourthTabView;
    /**
     * Written only by setCurrentTab; read by onKeyDown, getCurrentFragement and setVisibleToUser,
     * so it must match the ViewPager position for back handling to be right.
     */
    private int mCurrentTab;

    /**
     * Bridges the shoot fragment's open and close events to the toolbar animations and to the
     * back-key routing flag.
     */
    private ShootFragment.ShootListener iAnimationListener;
    /**
     * Kept as a typed field, apart from the list, so back presses and visibility changes can be
     * sent to it directly.
     */
    private ShootFragment mShootFragment;
    private CompositionMainFragment compositionMainFragment;
    private MainFragment.MainPagerAdapter mMainFragmentAdapter;
    /**
     * ArrayList whose insertion order defines page positions; it is rebuilt on every view creation
     * and must be filled before the adapter is set, because getCount reads its size.
     */
    private List<BaseSubFragment> mSparseArray;

    /**
     * Slide-in and slide-out animations for mLayoutTool, loaded once per view creation and shared
     * by every open and close of the shoot panel.
     */
    private Animation mAnimationIn;
    private Animation mAnimationExit;

    /**
     * Null-checked both when listening for updates and when unregistering;
     * showNewVersionInfoDialog reads its update info directly.
     */
    @SystemService("cn.cyvorio.ocr_update")
    UpdateService mUpdateService;

    /**
     * Used for observing, refreshing and mutating the home config; only setCurrentTab checks it
     * for null.
     */
    @SystemService("cn.cyvorio.rc.parent_config")
    DataProvider mConfigService;

    /**
     * Created by showDialog when a download starts and driven by mOnUpdateProgressListener; it
     * stays null until the first download.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Kept so that onDestroyImpl can remove the exact observer instance added in
     * onViewCreatedImpl.
     */
    private DataObserver mConfigObserver;

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        // Inflated with a null parent; the framework base class attaches the returned view.
        return View.inflate(getActivity(), R.layout.fragment_main, null);
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);
        setTitleStyle(1);
        // The account service is looked up by name on the activity; mStateChangeListener is
        // registered here and removed in onDestroyImpl, so the two calls must stay paired across
        // the fragment lifetime.
        mLoginService = (AccountService) getActivity().getSystemService("com.knownbox.ocr_login_service");
        mLoginService.getListeners().addListener(mStateChangeListener);
    }


    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Logs an analytics event each time the view is created, not once per process.
        StatLogger.logEvent("OCRX0001");
        mViewPager = (ViewPager) view.findViewById(R.id.main_pagers);
        mLayoutTool = (RelativeLayout) view.findViewById(R.id.main_toolbar);
        // A fresh list on each view creation, so children from an earlier view are not reused.
        mSparseArray = new ArrayList<>();

        mFirstTabView = view.findViewById(R.id.main_tab_first);
        mFirstTabView.setOnClickListener(mOnClickListener);
        mFirstTabTv = (TextView) view.findViewById(R.id.main_tab_first_txt);
        mFirstLottieAnimationView = (LottieAnimationView) view.findViewById(R.id.lottie_tab_first);
        mImgFirst = view.findViewById(R.id.img_tab_first);

        mSecondTabView = view.findViewById(R.id.main_tab_second);
        mSecondTabView.setOnClickListener(mOnClickListener);
        mSecondTabTv = (TextView) view.findViewById(R.id.main_tab_second_txt);
        mSecondLottieAnimationView = view.findViewById(R.id.lottie_tab_second);
        mImgSecond = view.findViewById(R.id.img_tab_second);

        mThirdTabView = view.findViewById(R.id.main_tab_third);
        mThirdTabView.setOnClickListener(mOnClickListener);
        mThirdTabTv = (TextView) view.findViewById(R.id.main_tab_third_txt);
        mThirdLottieAnimationView = view.findViewById(R.id.lottie_tab_third);
        mImgThird = view.findViewById(R.id.img_tab_third);

        mFourthTabView = view.findViewById(R.id.main_tab_fourth);
        mFourthTabView.setOnClickListener(mOnClickListener);
        mFourthTabTv = (TextView) view.findViewById(R.id.main_tab_fourth_txt);
        mFourthLottieAnimationView = view.findViewById(R.id.lottie_tab_fourth);
        mImgFourth = view.findViewById(R.id.img_tab_fourth);

        // Both animations are created before iAnimationListener, which starts them, so they exist
        // by the time the shoot panel can report opening or closing.
        mAnimationIn = AnimationUtils.loadAnimation(getContext(), R.anim.translate_bottom_in);
        mAnimationExit = AnimationUtils.loadAnimation(getContext(), R.anim.translate_bottom_exit);

        // Forces the toolbar visible at both start and end, because the exit animation leaves it
        // GONE when it finishes.
        mAnimationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLayoutTool.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayoutTool.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Keeps the toolbar visible while it slides out, then hides it and re-enables the three
        // tabs that onOpened disabled, so those tabs stay disabled only for the length of the
        // slide-out.
        mAnimationExit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLayoutTool.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSecondTabView.setEnabled(true);
                mThirdTabView.setEnabled(true);
                mFourthTabView.setEnabled(true);
                mLayoutTool.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // onOpened raises isKeyDownFromChild so onKeyDown hands back presses to the shoot
        // fragment, and blocks tab switching while the toolbar leaves; onClosed clears the flag
        // and slides the toolbar back.
        iAnimationListener = new ShootFragment.ShootListener() {
            @Override
            public void onOpened() {
                isKeyDownFromChild = true;
                mSecondTabView.setEnabled(false);
                mThirdTabView.setEnabled(false);
                mFourthTabView.setEnabled(false);
                mLayoutTool.startAnimation(mAnimationExit);
            }

            @Override
            public void onClosed() {
                isKeyDownFromChild = false;
                mLayoutTool.startAnimation(mAnimationIn);
            }
        };
        // setParent returns a base type, hence the cast; the shoot fragment gets the animation
        // listener and a login checker before it is added to the pager.
        mShootFragment = (ShootFragment) new ShootFragment().setParent(getActivity(), this);
        mShootFragment.setListener(iAnimationListener);
        // When the shoot page needs a login it calls back here; toLogin opens the login page and
        // hands over startListener so the caller can continue once login finishes.
        mShootFragment.setLoginChecker(new LogoutResultListener() {
            @Override
            public void onLogoutResult(LogoutStartListener startListener, String title) {
                toLogin(startListener, title);
            }
        });
        // The order of these four add calls fixes the page index behind each SCENE_TAB constant;
        // reordering them breaks the tab mapping everywhere.
        mSparseArray.add(mShootFragment);
        compositionMainFragment = (CompositionMainFragment) new CompositionMainFragment().setParent(getActivity(), this);
        compositionMainFragment.setLoginChecker(new LogoutResultListener() {
            @Override
            public void onLogoutResult(LogoutStartListener startListener, String title) {
                toLogin(startListener, title);
            }
        });
        mSparseArray.add(compositionMainFragment);
        // The dictation page is created through newFragment rather than setParent, and it is not
        // kept in a field, so it receives no forwarded visibility changes.
        mSparseArray.add(newFragment(getContext(), MainDictationFragment.class));
        mSparseArray.add(new ProfileMainFragment().setParent(getActivity(), this));


        // The assignment inside the call stores the observer so it can be removed later; each
        // update carries a HomeConfig, and a null argument is ignored.
        mConfigService.getSubject().addObserver(mConfigObserver = new DataObserver() {
            @Override
            public void update(Observable o, Object arg) {
                final HomeConfig config = (HomeConfig) arg;
                if (config != null) {
                    if (config.ocrConfig != null) {
                        AppPrefs.putInt("orc_max_img", config.ocrConfig.maxImageCount);
                        AppPrefs.putInt("orc_over_time", config.ocrConfig.overtime);
                        // Keys that end in LoginHelper.getLoginId() are stored per login id, so
                        // switching accounts reads different entries rather than the previous
                        // user's values.
                        AppPrefs.putBoolean("orc_hidden" + LoginHelper.getLoginId(), config.ocrConfig.hidden);
                        AppPrefs.putInt("pic_dst_height", config.ocrConfig.imageHeight);
                        AppPrefs.putInt("pic_dst_width", config.ocrConfig.imageWidth);
                        AppPrefs.putInt("pic_compress_size", config.ocrConfig.compressSize);
                        OcrConfig.setNetworkType(config.ocrConfig.overtime);
                        OcrConfig.setReadTimeout(config.ocrConfig.imageHeight);
                        OcrConfig.setConnectTimeout(config.ocrConfig.imageWidth);
                        OcrConfig.setVersionCode(config.ocrConfig.versionCode);
                        AppPrefs.putString("ocr_explain_url", config.ocrConfig.explainUrl);

                        AppPrefs.putString("guide_video", config.ocrConfig.videoUrl);
                        AppPrefs.putString("guide_cover", config.ocrConfig.coverImg);
                        AppPrefs.putInt("guide_video_length", config.ocrConfig.videoLength);


                        AppPrefs.putString("guide_video", config.ocrConfig.videoUrl);
                        AppPrefs.putString("guide_cover", config.ocrConfig.coverImg);
                        AppPrefs.putInt("guide_video_length", config.ocrConfig.videoLength);
                    }
                    if (config.shareConfig != null) {
                        AppPrefs.putInt("show_certificate" + LoginHelper.getLoginId(), config.shareConfig.canGetCertificate);
                    }
                    if (config.recCoin != null) {
                        AppPrefs.putInt("recommend_coin" + LoginHelper.getLoginId(), config.recCoin.flag);
                        AppPrefs.putInt("recommend_coin_counbt" + LoginHelper.getLoginId(), config.recCoin.count);
                    }
                    if (config.shareCoin != null) {
                        AppPrefs.putInt("share_coin" + LoginHelper.getLoginId(), config.shareCoin.flag);
                        AppPrefs.putInt("share_coin_count" + LoginHelper.getLoginId(), config.shareCoin.count);
                    }
                    // Content is replaced only when the stored key is empty or differs; for
                    // example, stored key "a" and pushed key "b" rewrite both content and key,
                    // while a repeated "b" writes nothing and keeps the stored content.
                    if (config.openScreen != null) {
                        String key = AppPrefs.getString("open_screen_key");
                        if (TextUtils.isEmpty(key) || !TextUtils.equals(config.openScreen.key, key)) {
                            AppPrefs.putString("open_screen_content", config.openScreen.json);
                            AppPrefs.putString("open_screen_key", config.openScreen.key);
                        }
                    }
                    // Same key comparison as the open-screen block; showAdvertiseDialog later
                    // parses the stored popup_window_CONTENT JSON.
                    if (config.popWindows != null) {
                        String key = AppPrefs.getString("popup_window_key");
                        if (TextUtils.isEmpty(key) || !TextUtils.equals(config.popWindows.key, key)) {
                            AppPrefs.putString("popup_window_CONTENT", config.popWindows.json);
                            AppPrefs.putString("popup_window_key", config.popWindows.key);
                        }
                    }

                    // collect the textbook types whose stored key is out of date
                    String jiaocai = "";
                    // Both keys stale gives "englishDictation,chineseDictation"; only the Chinese
                    // key stale gives "chineseDictation" with no leading comma, because the comma
                    // is added only when the string is already non-empty.
                    if (!TextUtils.isEmpty(config.englishJiaoCaiKey)) {
                        String engilshJiaoCaiKey = AppPrefs.getString("english_jiaocai_key");
                        if (!TextUtils.equals(config.englishJiaoCaiKey, engilshJiaoCaiKey)) {
                            jiaocai += "englishDictation";
                        }
                    }
                    if (!TextUtils.isEmpty(config.chineseDictationJiaoCaiKey)) {
                        String ch = AppPrefs.getString("chinese_jiaocai_key");
                        if (!TextUtils.equals(config.chineseDictationJiaoCaiKey, ch)) {
                            if (TextUtils.isEmpty(jiaocai)) {
                                jiaocai += "chineseDictation";
                            } else {
                                jiaocai += ",chineseDictation";
                            }
                        }
                    }

                    // Action 0 is ACTION_GET_JIAOCAI and the string becomes objects[0] in
                    // onProcess; onGet then stores the new keys, so a later push carrying the same
                    // keys requests nothing.
                    if (!TextUtils.isEmpty(jiaocai)) {
                        loadData(0, 1, jiaocai);
                    }
                    if (config.exampleReport != null) {
                        AppPrefs.putString("example_report_fake_data", config.exampleReport.content);
                    }
                    if (config.chineseDictationOpen) {
                        showChineseDicationFragment();
                    }
                    // The privacy dialog opens on every config update that reports agreePrivacy as
                    // false, not just the first one.
                    if (!config.agreePrivacy) {
                        showPricacyDialog();
                    }
                }
            }
        });
        // The listener is added before checkUpdate is called so that its result is not missed;
        // both outcomes end in showNewVersionInfoDialog.
        if (mUpdateService != null) {
            mUpdateService.getNotifier().addListener(checkVersionListener);
            mUpdateService.checkUpdate(true, null);
        }


        mViewPager = (ViewPager) view.findViewById(R.id.main_pagers);
        // Using the page count as the offscreen limit keeps all four pages alive, so switching
        // tabs never destroys and rebuilds a child.
        mViewPager.setOffscreenPageLimit(mSparseArray.size());
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);
        // The child fragment manager is used because the pages are nested inside this fragment.
        mMainFragmentAdapter = new MainPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mMainFragmentAdapter);
        // Only the first tab view is marked selected here; setCurrentTab does not run, so the
        // first tab's Lottie animation waits until a page is selected.
        mFirstTabView.setSelected(true);

        // Analytics gets the user id only when login info with a non-empty userId already exists
        // at view creation.
        if (LoginHelper.getLoginInfo() != null && !TextUtils.isEmpty(LoginHelper.getLoginInfo().userId)) {
            GrowingIO.getInstance().setUserId(LoginHelper.getLoginInfo().userId);
            LogUtils.log("test", "userid:" + LoginHelper.getLoginInfo().userId);
        }

        // Only a toast; setup goes ahead without a network.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastUtils.showToast(getActivity(), "网络中断，请稍后重试");
        }
    }

    /**
     * The title is passed as the login_come_from argument and startListener becomes the
     * login-finished listener, so the page that asked for login learns when it completes.
     */
    private void toLogin(LogoutStartListener startListener, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("login_come_from", title);
        LoginRegisterFragment fragment = (LoginRegisterFragment) newFragment(getContext(), LoginRegisterFragment.class);
        fragment.setOnLoginFinishListener(startListener);
        fragment.setArguments(bundle);
        showPopFragment(fragment);
    }

    /**
     * showDrop can return null, and then nothing is shown. The dialog cannot be cancelled or
     * dismissed by touch; cancel only shows a toast, and confirm posts the agreement through
     * loadData.
     */
    private void showPricacyDialog() {
        PrivacyDialog dialog = (PrivacyDialog) FrameDialog.showDrop(getActivity(), PrivacyDialog.class, 0);
        if (dialog == null) {
            return;
        }

        dialog.setListener(new PrivacyDialog.PrivacyDialogListener() {
            @Override
            public void onCancel(FrameDialog dialog) {
                ToastUtils.showToast(getActivity(), "您需要同意才能继续使用产品和服务");
            }

            @Override
            public void onConfirm() {
                loadData(ACTION_AGREE_PRAVICY, 1);
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show(this);
    }

    /**
     * Delegates to FriendNotifier with this fragment; nothing in this class changes.
     */
    private void showChineseDicationFragment() {
        FriendNotifier.notifyShowChinese(this);
    }

    /**
     * Called from onPageSelected and directly. A direct call changes the ViewPager item, which
     * fires onPageSelected and runs this method again for the same index. Each case marks one tab
     * selected, shows and plays its Lottie view in place of its static image, and reports a page
     * view. An index outside 0 to 3 updates mCurrentTab and nothing else.
     */
    private void setCurrentTab(int index) {
        mCurrentTab = index;
        switch (index) {
            case SCENE_TAB1:
                mFirstTabView.setSelected(true);
                mSecondTabView.setSelected(false);
                mThirdTabView.setSelected(false);
                mFourthTabView.setSelected(false);

                mViewPager.setCurrentItem(SCENE_TAB1, false);

                mFirstLottieAnimationView.setVisibility(View.VISIBLE);
                mFirstLottieAnimationView.playAnimation();
                mImgFirst.setVisibility(View.GONE);

                mImgSecond.setVisibility(View.VISIBLE);
                mSecondLottieAnimationView.setVisibility(View.GONE);

                mImgThird.setVisibility(View.VISIBLE);
                mThirdLottieAnimationView.setVisibility(View.GONE);

                mImgFourth.setVisibility(View.VISIBLE);
                mFourthLottieAnimationView.setVisibility(View.GONE);
                GrowingIO.getInstance().manualPageShow(getActivity(), ShootFragment.class.getSimpleName());
                break;
            case SCENE_TAB2:
                mSecondTabView.setSelected(true);
                mFirstTabView.setSelected(false);
                mThirdTabView.setSelected(false);
                mFourthTabView.setSelected(false);
                mViewPager.setCurrentItem(SCENE_TAB2, false);

                mSecondLottieAnimationView.setVisibility(View.VISIBLE);
                mSecondLottieAnimationView.playAnimation();
                mFirstLottieAnimationView.setVisibility(View.GONE);
                mImgFirst.setVisibility(View.VISIBLE);

                mImgSecond.setVisibility(View.GONE);
                mThirdLottieAnimationView.setVisibility(View.GONE);
                mImgThird.setVisibility(View.VISIBLE);

                mImgFourth.setVisibility(View.VISIBLE);
                mFourthLottieAnimationView.setVisibility(View.GONE);
                GrowingIO.getInstance().manualPageShow(getActivity(), CompositionMainFragment.class.getSimpleName());
                break;
            case SCENE_TAB3:
                mThirdTabView.setSelected(true);
                mSecondTabView.setSelected(false);
                mFirstTabView.setSelected(false);
                mFourthTabView.setSelected(false);
                mViewPager.setCurrentItem(SCENE_TAB3, false);

                mThirdLottieAnimationView.setVisibility(View.VISIBLE);
                mThirdLottieAnimationView.playAnimation();
                mImgThird.setVisibility(View.GONE);

                mFirstLottieAnimationView.setVisibility(View.GONE);
                mImgFirst.setVisibility(View.VISIBLE);

                mSecondLottieAnimationView.setVisibility(View.GONE);
                mImgSecond.setVisibility(View.VISIBLE);

                mImgFourth.setVisibility(View.VISIBLE);
                mFourthLottieAnimationView.setVisibility(View.GONE);
                // Opening the third tab clears the unread-report flag on the cached config data,
                // if that data exists.
                if (mConfigService != null && mConfigService.getData() != null) {
                    mConfigService.getData().hasNewUnreadReport = false;
                }
                GrowingIO.getInstance().manualPageShow(getActivity(), MainDictationFragment.class.getSimpleName());
                break;
            case SCENE_TAB4:
                mFourthTabView.setSelected(true);
                mThirdTabView.setSelected(false);
                mSecondTabView.setSelected(false);
                mFirstTabView.setSelected(false);
                mViewPager.setCurrentItem(SCENE_TAB4, false);


                mFourthLottieAnimationView.setVisibility(View.VISIBLE);
                mFourthLottieAnimationView.playAnimation();
                mImgFourth.setVisibility(View.GONE);

                mFirstLottieAnimationView.setVisibility(View.GONE);
                mImgFirst.setVisibility(View.VISIBLE);

                mSecondLottieAnimationView.setVisibility(View.GONE);
                mImgSecond.setVisibility(View.VISIBLE);

                mThirdLottieAnimationView.setVisibility(View.GONE);
                mImgThird.setVisibility(View.VISIBLE);

                GrowingIO.getInstance().manualPageShow(getActivity(), ProfileMainFragment.class.getSimpleName());
                break;
        }
    }

    /**
     * Clicks only move the ViewPager; the selection visuals, mCurrentTab and analytics follow
     * through onPageSelected, so both tapping and swiping take the same path.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.main_tab_first:
                    mViewPager.setCurrentItem(SCENE_TAB1, false);
                    break;
                case R.id.main_tab_second:
                    StatLogger.logEvent("ocrx0103");
                    mViewPager.setCurrentItem(SCENE_TAB2, false);
                    break;
                case R.id.main_tab_third:
                    mViewPager.setCurrentItem(SCENE_TAB3, false);
                    break;
                case R.id.main_tab_fourth:
                    mViewPager.setCurrentItem(SCENE_TAB4, false);
                    break;
            }
        }
    };

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        // Updates the tab state, then loads a photo by key; pages 2 and 3 share the last key
        // through the else branch.
        @Override
        public void onPageSelected(int i) {
            setCurrentTab(i);
            if (i == 0) {
                PhotoLoader.loadPhoto("pzy019");
            } else if (i == 1) {
                PhotoLoader.loadPhoto("pzy021");
            } else {
                PhotoLoader.loadPhoto("pzy023");
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    /**
     * Undoes every registration made in onCreateImpl and onViewCreatedImpl; unlike the update
     * service, the login and config services are not null-checked here.
     */
    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        if (mUpdateService != null) {
            mUpdateService.getNotifier().removeListener(checkVersionListener);
        }
        mLoginService.getListeners().removeListener(mStateChangeListener);
        mConfigService.getSubject().deleteObserver(mConfigObserver);
    }

    /**
     * Both callbacks ignore their arguments and post the same work through ThreadUtil; the
     * decision is made later from mUpdateService.getUpdateInfo().
     */
    private UpdateListener checkVersionListener = new UpdateListener() {
        @Override
        public void onUpdateInfo(boolean force, VersionInfo versionInfo) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    showNewVersionInfoDialog();
                }
            });

        }

        @Override
        public void onUpdateCode(boolean force, int errno) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    showNewVersionInfoDialog();
                }
            });
        }
    };

    /**
     * With update info present it shows a non-cancellable VersionDialog, otherwise the advertise
     * popup. checkVersionFinished runs right after the dialog is shown, without waiting for the
     * user's choice, so login and config refresh go ahead while the dialog is still open.
     */
    private void showNewVersionInfoDialog() {
        if (mUpdateService.getUpdateInfo() != null) {
            Bundle args = new Bundle();
            args.putInt("dialog_type", 1);
            args.putString("dialog_title", "更新提醒");
            args.putString("dialog_content", mUpdateService.getUpdateInfo().description);
            args.putString("dialog_left", "以后再说");
            args.putString("dialog_right", "立即更新");

            final VersionDialog versionDialog = (VersionDialog) FrameDialog.create(getActivity(), VersionDialog.class, 0, args);
            versionDialog.setListener(new VersionDialog.VersionDialogListener() {
                @Override
                public void onLeftClick() {
                    // type 2 is a forced update
                    if (2 == mUpdateService.getUpdateInfo().type) {
                        ((App) BaseApp.getAppContext()).exitApp();
                        getActivity().finish();
                    } else {
                        showAdvertiseDialog();
                    }
                    versionDialog.dismiss();
                }

                @Override
                public void onRightClick() {
                    // Downloads to download/<version>.apk under external storage, so version 3.1.0
                    // gives download/3.1.0.apk. For type 2 the dialog stays open while the
                    // download runs, so the user cannot carry on with a forced update pending.
                    if (mUpdateService != null && mUpdateService.getUpdateInfo() != null) {
                        ApkDownloadTask apkDownloadTask = new ApkDownloadTask();
                        apkDownloadTask.setProgressListener(mOnUpdateProgressListener);
                        File downloadFile = new File(Environment.getExternalStorageDirectory(), "/download/" + mUpdateService.getUpdateInfo().version + ".apk");
                        apkDownloadTask.execute(mUpdateService.getUpdateInfo().downloadUrl, downloadFile.getAbsolutePath());

                        if (2 != mUpdateService.getUpdateInfo().type) {
                            versionDialog.dismiss();
                        }
                        ToastUtils.showToast(getActivity(), "正在下载新版本，请稍候！");
                    } else {
                        versionDialog.dismiss();
                    }
                }
            });
            versionDialog.setCancelable(false);
            versionDialog.setCanceledOnTouchOutside(false);
            versionDialog.show(this);
        } else {
            showAdvertiseDialog();
        }

        checkVersionFinished();
    }

    /**
     * Reads the popup JSON saved by the config observer; an empty value shows nothing. The chosen
     * banner's itemId is set true before the dialog opens, so getAvailableAdvertise skips it next
     * time. A parse error is printed and no dialog is shown.
     */
    private void showAdvertiseDialog() {
        String popWindowJsonStr = AppPrefs.getString("popup_window_CONTENT");
        if (!TextUtils.isEmpty(popWindowJsonStr)) {
            try {
                JSONObject json = new JSONObject(popWindowJsonStr);
                HomeConfig.PopWindows popWindows = new HomeConfig.PopWindows(json);
                BannerItem bannerItem = getAvailableAdvertise(popWindows);
                if (bannerItem != null) {
                    AppPrefs.putBoolean(bannerItem.itemId, true);
                    AdvertiseDialog versionDialog = (AdvertiseDialog) FrameDialog.showDrop(getActivity(),
                            AdvertiseDialog.class, 0);
                    versionDialog.setAdInfo(bannerItem);
                    versionDialog.setCancelable(false);
                    versionDialog.setCanceledOnTouchOutside(false);
                    versionDialog.show(this);
                }
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Returns the first non-null item that has no true flag under its itemId and reports
     * isAvailable; a null or empty list, or no match, returns null.
     */
    private BannerItem getAvailableAdvertise(HomeConfig.PopWindows popWindows) {
        if (popWindows != null && popWindows.items != null && popWindows.items.size() > 0) {
            for (int i = 0; i < popWindows.items.size(); i++) {
                BannerItem bannerItem = popWindows.items.get(i);
                if (bannerItem != null && !AppPrefs.getBoolean(bannerItem.itemId, false) && bannerItem.isAvailable()) {
                    return bannerItem;
                }
            }
        }
        return null;
    }

    /**
     * A logged-out state starts touristLogin. Otherwise the activity helper gets the stored user's
     * id, name and token, the config is refreshed (which fires the observer), and the OCR token is
     * set to the login id.
     */
    public void checkVersionFinished() {

        if (!mLoginService.isLoggedIn()) {
            touristLogin();
        } else {
            UserItem userItem = mLoginService.getUser();
            if (userItem != null) {
                BaseApp.getAppContext().setActivityHelper(getActivity(), new ActivityCallback(userItem.userId, userItem.userName,
                        userItem.token));
            }
            mConfigService.refresh();
            OcrConfig.setToken(LoginHelper.getLoginId());
        }
    }

    /**
     * Without a network it shows an error toast and returns. Otherwise it hides the keyboard and
     * calls autoLogin after a 500 ms delay.
     */
    private void touristLogin() {
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastUtils.showErrorToast(getActivity(), "网络连接异常", true);
            return;
        }
        DimenUtils.hideKeyboard(getActivity());
        ThreadUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLoginService.autoLogin(null);
            }
        }, 500);
    }

    /**
     * Back on tab 1 with the shoot panel closed works like back on any other tab: the first press
     * shows a toast and opens a 2000 ms window, and a second press within it exits. With the panel
     * open, back is handed to the shoot fragment and the window is cleared. Every back-down event
     * is consumed; other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mCurrentTab == SCENE_TAB1) {
                if (mExitMode && !isKeyDownFromChild) {
                    ((App) BaseApp.getAppContext()).exitApp();
                    getActivity().finish();
                } else if (mCurrentTab == SCENE_TAB1 && isKeyDownFromChild && mShootFragment != null) {
                    mExitMode = false;
                    mShootFragment.handleBack();
                } else {
                    ToastUtils.showErrorToast(getContext(), "再按一次退出程序", true);
                    mExitMode = true;
                    ThreadUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mExitMode = false;
                        }
                    }, 2000);
                }
            } else {
                if (mExitMode) {
                    ((App) BaseApp.getAppContext()).exitApp();
                    getActivity().finish();
                } else {
                    ToastUtils.showErrorToast(getContext(), "再按一次退出程序", true);
                    mExitMode = true;
                    ThreadUtil.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mExitMode = false;
                        }
                    }, 2000);
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Returns the list entry through the adapter's getItem, which is the instance built in
     * onViewCreatedImpl.
     */
    public Fragment getCurrentFragement() {
        return mMainFragmentAdapter.getItem(mCurrentTab);
    }

    /**
     * Forwards visibility only to the shoot or composition page, and only while that page is the
     * current tab.
     */
    @Override
    public void setVisibleToUser(boolean visible) {
        super.setVisibleToUser(visible);
        if (mCurrentTab == SCENE_TAB1 && mShootFragment != null) {
            mShootFragment.setVisibleToUser(visible);
        }
        if (mCurrentTab == SCENE_TAB2 && compositionMainFragment != null) {
            compositionMainFragment.setVisibleToUser(visible);
        }
    }

    /**
     * Assigned in onCreateImpl, before any view exists; both listener removal and
     * checkVersionFinished depend on it.
     */
    private AccountService mLoginService;

    /**
     * Both callbacks post their work through ThreadUtil. Removing a user resets to the first tab
     * and calls touristLogin again. An update resets the OCR token, passes the user's credentials
     * to MainActivity, posts the privacy agreement when role is 1, and always refreshes the
     * config.
     */
    private AccountListener mStateChangeListener = new AccountListener() {
        @Override
        public void onUserRemoved(UserItem userItem) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    setCurrentTab(SCENE_TAB1);
                    touristLogin();
                }
            });
        }

        @Override
        public void onUserUpdated(final UserItem userItem) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    OcrConfig.setToken(LoginHelper.getLoginId());
                    if (userItem != null) {
                        ((MainActivity) getActivity()).setActivityCallback(new ActivityCallback(userItem.userId, userItem.userName, userItem.token));
                        if (userItem.role == 1) {
                            loadData(ACTION_AGREE_PRAVICY, 1);
                        }
                    }
                    mConfigService.refresh();
                }
            });
        }
    };


    /**
     * Serves the fragments already built in mSparseArray rather than creating new ones;
     * FragmentPagerAdapter calls getItem only for pages its manager does not yet hold.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return mSparseArray.get(i);
        }

        @Override
        public int getCount() {
            return mSparseArray.size();
        }
    }


    /**
     * True while the shoot panel is open, set by iAnimationListener; onKeyDown uses it to send
     * back presses to the shoot fragment.
     */
    private boolean isKeyDownFromChild = false;
    /**
     * True during the 2000 ms after a first back press; a second press in that window exits the
     * app.
     */
    private boolean mExitMode = false;


    /**
     * Builds the request for each action type. The textbook request turns objects[0] into its URL;
     * the agreement posts the common-parameter JSON. A JSON failure is printed and falls through
     * to the base implementation, as do unknown types.
     */
    @Override
    public HttpResult onProcess(int actionType, int resultType, Object... objects) {
        if (actionType == ACTION_GET_JIAOCAI) {
            String url = OcrApi.getJiaoCaiUrl((String) objects[0]);
            return new HttpRequest<TextbookResponse>().get(url, new TextbookResponse());
        } else if (actionType == ACTION_AGREE_PRAVICY) {
            String url = OcrApi.getAgreePrivacyUrl();
            try {
                JSONObject jsonObject = OcrApi.buildCommonParamsJson();
                return new HttpRequest<HttpResult>().post(url, jsonObject.toString(), new HttpResult());
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return super.onProcess(actionType, resultType, objects);
    }

    /**
     * Stores each returned textbook's key and raw JSON under separate prefs, which are the keys
     * the config observer compares on later pushes. A successful agreement marks the cached config
     * data as agreed.
     */
    @Override
    public void onGet(int actionType, int resultType, HttpResult httpResult, Object... objects) {
        super.onGet(actionType, resultType, httpResult, objects);
        if (actionType == ACTION_GET_JIAOCAI) {
            TextbookResponse textbookResponse = (TextbookResponse) httpResult;
            if (textbookResponse != null) {
                if (textbookResponse.englishDictation != null) {
                    AppPrefs.putString("english_jiaocai_key", textbookResponse.englishDictation.key);
                    AppPrefs.putString("english_jiaocai_content", textbookResponse.englishDictation.rawJson);
                }
                if (textbookResponse.chineseDictation != null) {
                    AppPrefs.putString("chinese_jiaocai_key", textbookResponse.chineseDictation.key);
                    AppPrefs.putString("chinese_jiaocai_content", textbookResponse.chineseDictation.rawJson);
                }
            }
        } else if (actionType == ACTION_AGREE_PRAVICY) {
            mConfigService.getData().agreePrivacy = true;
        }
    }

    /**
     * Restores the content view, then asks LogoutUtil to log out if the error code marks an
     * expired login; the re-login dialog opens only after that logout succeeds.
     */
    @Override
    public void onFail(int actionType, int resultType, HttpResult httpResult, Object... objects) {
        super.onFail(actionType, resultType, httpResult, objects);
        showContent();
        if (httpResult != null) {
            LogoutUtil.logoutIfExpired(httpResult.getErrorCode(), new LogoutSuccessListener() {
                @Override
                public void onLogoutSuccess() {
                    showLoginRegisterDialog();
                }
            });
        }
    }


    /**
     * Only button index 0 opens the login page; the dialog is dismissed whatever is pressed, and
     * its cancel button is hidden while the close button stays.
     */
    private void showLoginRegisterDialog() {
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getContext(), "", "登录信息已过期，请您重新登录，以便保存使用记录",
                "马上登录", "", new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        if (which == 0) {
                            LoginRegisterFragment fragment = (LoginRegisterFragment) newFragment(getContext(), LoginRegisterFragment.class);
                            showPopFragment(fragment);
                        }
                        dialog.dismiss();
                    }
                });
        dialog.hideCancel();
        dialog.setCloseable(true);
        dialog.showClose();
        dialog.show(this);
    }

    /**
     * Left empty, so nothing runs before a request starts.
     */
    @Override
    public void onPreAction(int actionType, int resultType) {

    }

    /**
     * The push payload is removed from the intent after being read, so the same intent cannot act
     * twice. Type 70 resets the activity's fragment stack to this fragment and switches tab, and
     * logs with the dot id whatever the info type. Type 16 opens a web page and logs only when a
     * URL exists. Other types log without parameters.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            PushPayload pushItem = (PushPayload) intent.getSerializableExtra("pushItem");
            intent.removeExtra("pushItem");
            if (pushItem != null) {
                switch (pushItem.msgType) {
                    case 70: {
                        if ("openRecord".equals(pushItem.pushInfoType)) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).setFragmentStack(new BaseFragment[]{this});
                                setCurrentTab(SCENE_TAB2);
                            }
                        } else if ("openMe".equals(pushItem.pushInfoType)) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).setFragmentStack(new BaseFragment[]{this});
                                setCurrentTab(SCENE_TAB4);
                            }
                        }
                        HashMap<String, String> params = new HashMap<>();
                        params.put("pushDotId", pushItem.pushDotId);
                        StatLogger.logEventWithParams("push66", params);
                        break;
                    }
                    case 16: {
                        Bundle bundle = new Bundle();
                        bundle.putString("title", pushItem.title);
                        if (!TextUtils.isEmpty(pushItem.webUrl)) {
                            String url = ApiUrls.buildH5Url(pushItem.webUrl, null);
                            if (!url.contains("token")) {
                                try {
                                    // Appends the URL-encoded login id as a token only when the
                                    // built URL does not already contain "token".
                                    url += "&token=" + URLEncoder.encode(LoginHelper.getLoginId(), "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    ThrowableExtension.printStackTrace(e);
                                }
                            }
                            bundle.putString("weburl", url);
                            showFragment((WebFragment) Fragment.instantiate(getActivity(), WebFragment.class.getName(), bundle));
                            HashMap<String, String> params = new HashMap<>();
                            params.put("pushDotId", pushItem.pushDotId);
                            StatLogger.logEventWithParams("push66", params);
                        }
                        break;
                    }
                    default:
                        StatLogger.logEvent("push66");
                        break;
                }
            }
        }
    }

    /**
     * Each callback posts its UI work through ThreadUtil. Progress values go straight into the
     * dialog, whose maximum is 100; success and failure both just dismiss it if it is showing.
     */
    ApkDownloadTask.ProgressListener mOnUpdateProgressListener = new ApkDownloadTask.ProgressListener() {
        @Override
        public void onStart() {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });
        }

        @Override
        public void onProgress(final int progress) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onSuccess() {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onFailure() {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * Any dialog still showing is dismissed first, so only one exists at a time. Its maximum of
     * 100 matches the progress values reported by the download, and it cannot be cancelled while
     * the download runs.
     */
    private void showDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setTitle("下载更新");
        mProgressDialog.setMax(100);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

}
