/*
 * Runs the launch screen. On view creation it starts the city-list version request and checks
 * storage and phone-state permissions, and it enters the app only once both are held. Entering the
 * app either shows an open-screen ad picked from JSON stored in AppPrefs, with a four-second
 * countdown and a skip control, or posts an 1800 ms timeout; each path ends in
 * SplashListener.onSplashFinished. A listener registered on PermissionService re-checks or
 * re-requests permissions, and it sends the user to system settings once a request is permanently
 * refused. The city-list result compares the stored version with the server's and downloads the
 * file on an AsyncTask when needed.
 */
package com.cyvorio.ocr.modules.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.DownloadUtils;
import com.solsabex.framework.utils.ImageLoader;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.profile.location.CityListInfo;
import com.cyvorio.ocr.modules.profile.settingInfo.EmergencyConstants;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.service.permission.PermissionListener;
import com.cyvorio.rc.commons.service.permission.PermissionService;
import com.cyvorio.rc.commons.data.BannerItem;
import com.cyvorio.rc.commons.data.HomeConfig;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.DateUtils;
import com.cyvorio.rc.commons.widgets.CountdownTimer;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrConfig;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.util.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The three AttachViewStrId view fields are read only from onViewCreatedImpl onward, since every
 * use comes through enterApp, showAd or finish.
 */
public class SplashFragment extends BaseUIFragment {

    @AttachViewStrId("id_splash_iv")
    private ImageView splashImage;

    @AttachViewStrId("id_icon_container")
    private View iconContainer;

    @AttachViewStrId("id_skip_time")
    private TextView skipText;

    /**
     * Created only when an ad is shown, so it stays null on the timeout path; finish() checks for
     * that.
     */
    private CountdownTimer countDownTimer;

    /**
     * Posted on splashImage with an 1800 ms delay on each no-ad path. It does nothing once the
     * activity is gone or finishing, and finish() removes it so it cannot fire after the fragment
     * closes.
     */
    private Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (listener != null) {
                listener.onSplashFinished();
            }
            finish();
        }
    };

    /**
     * May be null if setListener was never called; every notification checks it first.
     */
    private SplashListener listener;

    /**
     * Assigned in onViewCreatedImpl, so hasPermissions, getMissingPermissions and
     * requestPermissions all rely on that having run.
     */
    private PermissionService permissionService;

    /**
     * Kept so that a repeated showPermissionDialog dismisses the earlier dialog before opening
     * another.
     */
    private NewCommonDialog permissionDialog;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setAnimationType(SceneAnimation.ANIM_NONE);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_splash, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Started before the permission check, so the city-list request goes out whether or not
        // permissions are granted.
        loadData(1001, 2);
        permissionService = (PermissionService) getSystemService("service_permission");
        // Registered before any request is made so no result is missed; finish() removes it again.
        permissionService.getListeners().addListener(permissionCallback);
        if (hasPermissions()) {
            enterApp();
        } else {
            requestPermissions();
        }
    }

    /**
     * Each callback first returns if the activity is gone or finishing. onGranted re-checks both
     * permissions, because one grant can still leave the other missing.
     */
    private PermissionListener permissionCallback = new PermissionListener() {

        @Override
        public void onGranted() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (hasPermissions()) {
                enterApp();
            } else {
                requestPermissions();
            }
        }

        @Override
        public void onNeverAskAgain() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // A permanent refusal cannot be undone by asking again, so only the settings dialog is
            // offered.
            showPermissionDialog();
        }

        @Override
        public void onDenied() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            // A plain denial asks again, which repeats until both are granted or one is refused
            // permanently.
            requestPermissions();
        }
    };

    private void requestPermissions() {
        ArrayList<String> permissions = getMissingPermissions();
        String[] permissionArr = new String[permissions.size()];
        // An empty list means nothing is missing, so the app is entered directly instead of making
        // an empty request.
        if (permissionArr.length == 0) {
            enterApp();
        } else {
            permissionService.requestPermissions(getActivity(), permissions.toArray(permissionArr));
        }
    }

    /**
     * Both permissions are required; holding only one counts as missing.
     */
    private boolean hasPermissions() {
        return permissionService.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && permissionService.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);
    }

    private void showPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShown()) {
            permissionDialog.dismiss();
        }
        // The message text includes getPermissionDesc for whatever is still missing. Button index
        // 0 opens the app's settings page; after any button the activity is finished and the
        // process exits.
        permissionDialog = CommonDialogHelper.showCommonDialog(getActivity(), "权限提示",
                "在使用前，我们需要" + getPermissionDesc() + "以确保应用正常使用", "去设置", "取消", new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        dialog.dismiss();
                        if (which == 0){
                            openAppSettings(getActivity());
                            getActivity().finish();
                        }
                        getActivity().finish();
                        System.exit(0);
                    }
                });
        // Left-aligns the message body.
        permissionDialog.setContentGravity(Gravity.LEFT);
        permissionDialog.show(this);
    }

    /**
     * Storage is checked before phone state, and getPermissionDesc lists descriptions in this same
     * order.
     */
    private ArrayList<String> getMissingPermissions() {
        ArrayList<String> list = new ArrayList<>();
        if (!permissionService.hasPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionService.hasPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
            list.add(Manifest.permission.READ_PHONE_STATE);
        }
        return list;
    }

    /**
     * Builds one description per missing permission. With both missing it gives the storage text,
     * a separator, then the phone-state text; with one missing it gives that text alone; with none
     * missing it returns a generic fallback phrase.
     */
    private String getPermissionDesc() {
        ArrayList<String> permissionArr = getMissingPermissions();
        if (permissionArr.size() == 0) {
            return "必要权限";
        }
        StringBuilder permisssionsDesc = new StringBuilder();
        for (int i = 0; i < permissionArr.size(); i++) {
            if (TextUtils.equals(permissionArr.get(i), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permisssionsDesc.append("存储权限(存储app缓存内容)");
            } else if (TextUtils.equals(permissionArr.get(i), Manifest.permission.READ_PHONE_STATE)) {
                permisssionsDesc.append("设备状态(用户标识设备的唯一性)");
            }
            // The separator goes only between entries, never after the last one.
            if (i != permissionArr.size() - 1) {
                permisssionsDesc.append("、");
            }
        }
        return permisssionsDesc.toString();
    }

    private void enterApp() {
        // Runs on both the ad and the no-ad path, before the stored open-screen config is
        // examined.
        OcrConfig.initDefaults();
        String openScreen = AppPrefs.getString("open_screen_content");
        if (!TextUtils.isEmpty(openScreen)){
            showAd(openScreen);
        }else {
            // With no stored ad config, the icon and skip views are hidden and the plain timeout
            // closes the splash.
            iconContainer.setVisibility(View.GONE);
            skipText.setVisibility(View.GONE);
            splashImage.postDelayed(timeoutRunnable,1800);
        }
    }

    /**
     * Opens this app's detail page in system settings. The package name comes from the application
     * context, and the passed context only starts the activity.
     */
    private void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        //下面这种方案是直接跳转到当前应用的设置界面。
        Uri uri = Uri.parse("package:" + BaseApp.getAppContext().getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Parses the stored JSON and asks selectAd for an item. The chosen item is logged, displayed,
     * saved as the last-shown id and stamped with the current time under its own id key; selectAd
     * reads that stamp through DateUtils.isToday.
     */
    private void showAd(String openScreen) {
        try {
            JSONObject jsonObject = new JSONObject(openScreen);
            HomeConfig.OpenScreen openScreenInstance = new HomeConfig.OpenScreen(jsonObject);
            // When the JSON fails to parse, the catch below falls back to the plain 1800 ms
            // timeout.
            if (openScreenInstance != null){
                BannerItem banner = selectAd(openScreenInstance,AppPrefs.getString("laste_ad_id"));
                if (banner != null) {
                    HashMap<String, String> map = new HashMap<>();
                    // Event value "2" marks an impression; the click handler below logs "1" under
                    // the same event name.
                    map.put("event", "2");
                    map.put("adId", banner.itemId);
                    StatLogger.logEventWithParams("kp_dj_bg", map);
                    iconContainer.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().display(banner.imgUrl,splashImage,0);
                    AppPrefs.putString("laste_ad_id",banner.itemId);
                    // The time stamp is stored under a key that is the ad id itself, so each ad
                    // keeps its own last-shown time.
                    AppPrefs.putLong(""+banner.itemId,System.currentTimeMillis());
                    // A tap logs the click and hands the item to the listener, but it neither
                    // stops the countdown nor closes the fragment itself.
                    splashImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            HashMap<String, String> map = new HashMap<>();
                            map.put("event", "1");
                            map.put("adId", banner.itemId);
                            StatLogger.logEventWithParams("kp_dj_bg", map);
                            if (listener != null){
                                listener.onAdClicked(banner);
                            }
                        }
                    });

                    skipText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            // Skipping only notifies the listener; closing the fragment is left to
                            // it.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            if (listener != null) {
                                listener.onSplashFinished();
                            }
                        }
                    });

                    skipText.setVisibility(View.VISIBLE);

                    countDownTimer = new CountdownTimer();
                    // With four seconds the ad stays up about four seconds, unless the user skips.
                    countDownTimer.setTotalSeconds(4);
                    countDownTimer.setListener(new CountdownTimer.OnCountdownListener() {
                        @Override
                        public void onStart(int position) {

                        }

                        @Override
                        public void onTick(int position) {
                            if (position >= 0){
                                skipText.setVisibility(View.VISIBLE);
                                // The label shows position plus one, so for example position 0 is
                                // displayed as one second.
                                skipText.setText("跳过"+ (position+1) +"s");
                            }
                        }

                        @Override
                        public void onFinish(int position) {
                            // When the countdown ends, the listener is notified just as with skip,
                            // provided the activity is still alive.
                            if (getActivity() == null || getActivity().isFinishing()) {
                                return;
                            }
                            if (listener != null) {
                                listener.onSplashFinished();
                            }
                        }
                    });
                    countDownTimer.start();
                }else {
                    // The JSON parsed but no item qualified, so the screen falls back to the same
                    // 1800 ms timeout as the no-config path.
                    skipText.setVisibility(View.GONE);
                    iconContainer.setVisibility(View.GONE);
                    splashImage.postDelayed(timeoutRunnable,1800);
                }
            }
        } catch (JSONException e) {
            ThrowableExtension.printStackTrace(e);
            skipText.setVisibility(View.GONE);
            iconContainer.setVisibility(View.GONE);
            splashImage.postDelayed(timeoutRunnable,1800);
        }
    }

    /**
     * 筛选广告
     *
     * @param openScreen 广告数据
     * @param lastAdId 上次广告id
     * @return BannerItem
     */
    private BannerItem selectAd(HomeConfig.OpenScreen openScreen, String lastAdId){
        // Rotation picks the first eligible item after the last-shown one. An item is eligible if
        // it is available and either was not stamped today or, if it was, has cycleShow set. For
        // example, with items A, B, C and last id A, B is tried first; if B fails, the next flag
        // lets the loop go on to C.
        if (!TextUtils.isEmpty(lastAdId)){
            if (openScreen != null && openScreen.items != null && openScreen.items.size() > 0){
                boolean next = false;
                for (int i = 0; i < openScreen.items.size(); i++) {
                    BannerItem bannerItem = openScreen.items.get(i);
                    // If the last-shown item is the final one, nothing follows it, so only the
                    // wrap-around scan below applies.
                    if (TextUtils.equals(lastAdId,bannerItem.itemId) && (i+1) < openScreen.items.size()){
                        next = true;
                        BannerItem bannerItem1 = openScreen.items.get(i+1);
                        long time = AppPrefs.getLong(""+bannerItem1.itemId);
                        if (!DateUtils.isToday(time) && bannerItem1.isAvailable()){
                            return bannerItem1;
                        }else if (DateUtils.isToday(time) && bannerItem1.cycleShow && bannerItem1.isAvailable()){
                            return bannerItem1;
                        }
                        continue;
                    }
                    if (next){
                        long time = AppPrefs.getLong(""+bannerItem.itemId);
                        if (!DateUtils.isToday(time) && bannerItem.isAvailable()){
                            return bannerItem;
                        }else if (DateUtils.isToday(time) && bannerItem.cycleShow && bannerItem.isAvailable()){
                            return bannerItem;
                        }
                    }
                }
                // Wrap-around scan from the start, also used when the last id is not in the list.
                // It can return the last-shown item itself if that item is still eligible.
                for (int j = 0; j < openScreen.items.size(); j++) {
                    BannerItem bannerItem = openScreen.items.get(j);
                    long time = AppPrefs.getLong(""+bannerItem.itemId);
                    if (!DateUtils.isToday(time) && bannerItem.isAvailable()){
                        return openScreen.items.get(j);
                    }else if (DateUtils.isToday(time) && bannerItem.cycleShow && bannerItem.isAvailable()){
                        return openScreen.items.get(j);
                    }
                }
            }
        }else {
            // Without a previous ad id, the first non-null item that passes isAvailable() wins;
            // the show-today check is not applied here.
            if (openScreen != null && openScreen.items != null && openScreen.items.size() > 0){
                for (int i = 0; i < openScreen.items.size(); i++) {
                    BannerItem banner = openScreen.items.get(i);
                    if (banner != null && banner.isAvailable()){
                        return banner;
                    }
                }
            }
        }
        // Returned when the list is null or empty or no item qualifies; showAd then uses the
        // timeout.
        return null;
    }

    /**
     * Stops the countdown, unregisters the permission listener and drops any pending timeout
     * before the base close, so none of them act on a closed fragment.
     */
    @Override
    public void finish() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (permissionService != null) {
            permissionService.getListeners().removeListener(permissionCallback);
        }
        splashImage.removeCallbacks(timeoutRunnable);
        super.finish();
    }

    public void setListener(SplashListener listener) {
        this.listener = listener;
    }

    /**
     * Reports every key as handled, so keys such as back do not leave the splash.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return true;
    }

    /**
     * Receives the end of the splash, by timeout, skip or countdown, and ad taps. It is set
     * through setListener.
     */
    public interface SplashListener {
        /**
         * 开屏页面加载完毕，进入App
         */
        void onSplashFinished();

        /**
         * 点击了开屏广告
         */
        void onAdClicked(BannerItem bannerItem);
    }

    @Override
    public HttpResult onProcess(int actionType, int tag, Object... params) {
        // Calls showContent first, then does a GET to the city version URL and parses it into a
        // CityListInfo that onGet receives.
        showContent();
        HttpRequest httpRequest = new HttpRequest();
        return httpRequest.get(OcrApi.getCityVersionUrl(),new CityListInfo());
    }

    @Override
    public void onGet(int actionType, int tag, HttpResult result, Object... params) {
        super.onGet(actionType, tag, result, params);
        // Proceeds only when both the version and the file URL are non-empty; otherwise nothing on
        // disk or in prefs changes.
        CityListInfo cityListInfo = (CityListInfo) result;
        if (cityListInfo != null && !TextUtils.isEmpty(cityListInfo.cityListVersion) && !TextUtils.isEmpty(cityListInfo.cityListFile)) {
            updateCityList(cityListInfo);
        }
    }

    private void updateCityList(CityListInfo info){
        String oldVersion = AppPrefs.getString("cityListVersion");
        // A missing or non-numeric stored version parses as 0, so it falls below the base
        // version and is reset to it.
        int oldVersionInt = 0;
        try {
            oldVersionInt = Integer.valueOf(oldVersion);
        }catch (Exception e){

        }
        // The stored version is never left below the base version; it is raised to that value
        // before being compared with the server version.
        if (TextUtils.isEmpty(oldVersion)) {
            AppPrefs.putString("cityListVersion",EmergencyConstants.baseCityListVersion);
            oldVersion = EmergencyConstants.baseCityListVersion;
        }else if (oldVersionInt < Integer.valueOf(EmergencyConstants.baseCityListVersion)){
            AppPrefs.putString("cityListVersion",EmergencyConstants.baseCityListVersion);
            oldVersion = EmergencyConstants.baseCityListVersion;
        }
        // With equal versions only the cache file is removed, and a download happens only if the
        // city file is absent. For example, stored "5" and server "5" keep an existing file, while
        // server "6" deletes both files and downloads again.
        if (!TextUtils.isEmpty(info.cityListFile)) {
            if (TextUtils.equals(oldVersion,info.cityListVersion)){
                if (StorageUtil.getCityCacheFile().exists()) {
                    StorageUtil.getCityCacheFile().delete();
                }
                if (!StorageUtil.getCityFilesFile().exists()){
                    downloadCityList(info);
                }
            }else {
                if (StorageUtil.getCityCacheFile().exists()){
                    StorageUtil.getCityCacheFile().delete();
                }
                if (StorageUtil.getCityFilesFile().exists()) {
                    StorageUtil.getCityFilesFile().delete();
                }
                 downloadCityList(info);
            }
        }
    }

    /**
     * The download runs off the main thread. On success the server version is stored, so the next
     * launch finds equal versions and skips downloading while the file exists.
     */
    private void downloadCityList(final CityListInfo info){
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                boolean isDownloadSuccess = DownloadUtils.download(info.cityListFile,StorageUtil.getCityFilesFile().getAbsolutePath(),null);
                if (isDownloadSuccess){
                    AppPrefs.putString("cityListVersion",info.cityListVersion);
                }else {
                    // A failed download resets the version to the base version, so the next
                    // launch compares against it again.
                    AppPrefs.putString("cityListVersion",EmergencyConstants.baseCityListVersion);
                }
                return null;
            }
        }.execute();
    }

    /**
     * A failed version request is ignored: stored prefs and files stay as they were, and no retry
     * is made here.
     */
    @Override
    public void onFail(int actionType, int tag, HttpResult result, Object... params) {

    }
}
