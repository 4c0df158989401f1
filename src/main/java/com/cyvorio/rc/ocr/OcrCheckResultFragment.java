/*
 * Shows OCR check results as a bottom dialog with one pager page per result, where the user can
 * overrule a wrong result as correct and add the question to, or remove it from, a wrong-question
 * book. onCreateImpl reads the result list, source and example flag from the arguments, and
 * initViews builds the adapter and pager and slides the pager up from below the window. Each page
 * change stores the page in currentIndex, which the buttons, the confirm dialog and the upload all
 * read. Adding an item first uploads its image and then sends request 1001; removing sends request
 * 1002. Both requests are built in onProcess, and onGet writes the new flag back into resultList
 * and tells the listener. Example mode only flips the flag locally.
 */
package com.cyvorio.rc.ocr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.solsabex.framework.app.fragment.DialogFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.library.upload.BackupUploader;
import com.cyvorio.base.service.upload.QiniuUploadService;
import com.cyvorio.base.service.upload.UFileUploadService;
import com.cyvorio.base.service.upload.UploadCallback;
import com.cyvorio.base.service.upload.UploadRequest;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.helper.FileUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.scanthing.util.BitmapCache;
import com.cyvorio.rc.ocr.scanthing.util.PhotoLoader;
import com.cyvorio.rc.ocr.scanthing.newalbum.model.SelectableResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OcrCheckResultFragment extends FrameDialog implements View.OnClickListener {
    public static final String TAG = "OcrCheckResultFragment";
    private View backgroundView;
    private OcrCheckResultViewPager viewPager;
    private OcrResultPagerAdapter adapter;
    private TextView commuteButton, addGroupButton;
    /**
     * Holds one entry per pager page, at the same index. onCreateImpl never leaves it null, so
     * later code only checks its size.
     */
    private ArrayList<SelectableResult> resultList;
    private int source;
    private boolean isExample;
    private BackupUploader uploader;
    private ObjectAnimator translationAnimator;
    private int initialPosition;
    private TextView positionText;
    private int translationTop;
    private int translationBottom;
    private View changeTipView;
    private OcrScrollable viewPagerListener;
    /**
     * Set in onPageSelected. Read by the click handlers, the confirm dialog and uploadImage to
     * find the item being acted on.
     */
    private int currentIndex;
    private OcrCheckResultListener listener;

    public void setListener(OcrCheckResultListener listener) {
        this.listener = listener;
    }

    public static OcrCheckResultFragment newInstance(Activity activity){
        // The dialog is shown first, and the placement, animation and cancel settings are applied
        // to the returned instance.
        OcrCheckResultFragment fragment = (OcrCheckResultFragment) FrameDialog.show(activity,
                OcrCheckResultFragment.class,0,null);
        fragment.addRule(12);
        fragment.setAnimationType(SceneAnimation.ANIM_NONE);
        fragment.setAnimStyle(DialogFragment.AnimStyle.STYLE_BOTTOM);
        fragment.setCanceledOnTouchOutside(false);
        return fragment;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);

        // The uploader gets the configured retry count and two upload services, fetched by custom
        // names through the activity's getSystemService.
        uploader = new BackupUploader(OcrConfig.getRetryCount(),
                (QiniuUploadService) getActivity().getSystemService(
                        "com.cyvorio.service.upload_qiniu"),
                (UFileUploadService) getActivity().getSystemService(
                        "com.cyvorio.service.upload_ufile"));
        if (getArguments() != null) {
            source = getArguments().getInt("source", 0);
            isExample = getArguments().getBoolean("params_example");
            resultList = (ArrayList<SelectableResult>) getArguments().getSerializable("OCR_QUESTION_POINT_LIST");
            initialPosition = getArguments().getInt("OCR_QUESTION_POINT_LIST_POSITION");
        }

        // With no arguments, or no list under the key, the dialog opens with no pages, and every
        // index guard below returns early.
        if (resultList == null) {
            resultList = new ArrayList<>();
        }

        HashMap<String, String> statParam = new HashMap<>();
        statParam.put("source", source + "");
        PhotoLoader.logEventWithParams("OCRX0037", statParam);
    }

    @Override
    public View createContentView(Bundle savedInstanceState) {
        return View.inflate(getAppContext(), R.layout.fragment_ocr_check_result, null);
    }

    @Override
    public View createDefaultContentView() {
        return null;
    }

    @Override
    public void onViewCreatedImpl(View rootView, Bundle savedInstanceState) {
        super.onViewCreatedImpl(rootView, savedInstanceState);
        initViews(rootView);
        // Runs after initViews because it writes to the buttons that initViews looks up.
        updateCurrentResult();
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        // Pending uploads are cancelled and the field is cleared, and uploadImage skips the upload
        // while it is null.
        if (uploader != null) {
            uploader.cancelAll();
            uploader = null;
        }
        if (null != translationAnimator && translationAnimator.isRunning()) {
            translationAnimator.cancel();
            translationAnimator = null;
        }
        // Every destroy deletes the wrongCache folder on external storage and empties the shared
        // BitmapCache.
        FileUtils.deleteRecursively(Environment.getExternalStorageDirectory() + "/wrongCache");
        BitmapCache.getInstance().clear();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through closeDialog, so the listener's onDismiss and the close stat event fire
        // just as they do for a background tap.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public HttpResult onProcess(int type, int requestType, Object... objs) {
        if (type == 1001) {
            int resultID = (int) objs[0];
            String imageUrl = (String) objs[1];
            String url = OcrApi.getAddWrongQuestionUrl();
            try {
                JSONObject object = OcrApi.buildCommonParamsJson();
                object.put("resultId", resultID + "");
                object.put("imgUrl", imageUrl);
                return new HttpRequest<HttpResult>().post(url, object.toString(), new HttpResult());
            } catch (Exception e) {
                return new HttpRequest<HttpResult>().post(url, "", new HttpResult());
            }
        } else if (type == 1002) {
            String ids = (String) objs[0];
            String url = OcrApi.getDelWrongQuestionUrl();
            try {
                JSONObject object = OcrApi.buildCommonParamsJson();
                // ids is already a JSON array string, so an item whose region.type is 17 is sent
                // as resultId "[17]".
                object.put("resultId", ids + "");
                object.put("isAll", 0);
                return new HttpRequest<HttpResult>().post(url, object.toString(), new HttpResult());
            } catch (Exception e) {
                return new HttpRequest<HttpResult>().post(url, "", new HttpResult());
            }
        }

        return super.onProcess(type, requestType, objs);
    }

    @Override
    public void onGet(int type, int requestType, HttpResult responseData, Object... objs) {
        super.onGet(type, requestType, responseData, objs);
        // Success handlers act on the page index sent with the request, so a swipe while the
        // request was in flight does not update a different page.
        if (type == 1001) {
            // The index comes last in objs: position 2 for 1001 and position 1 for 1002.
            int index = (int) objs[2];
            ToastUtils.showToast(getContext(), "已添加到错题本");
            if (index == currentIndex) {
                updateWrongBookButton(true);
            }
            // region.y is the book flag that updateCurrentResult reads, so the list is updated
            // even when another page is showing and the button catches up once that page is
            // selected.
            resultList.get(index).region.y = 1;
            if (listener != null) {
                listener.onStatusChanged(1, index);
            }
            // The bundle with the refresh key is sent through notifyFriendsDataChange after both
            // add and remove.
            Bundle bundle = new Bundle();
            bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
            notifyFriendsDataChange(bundle);

        } else if (type == 1002) {
            int index = (int) objs[1];
            ToastUtils.showToast(getContext(), "已从错题本中移除");
            if (index == currentIndex) {
                updateWrongBookButton(false);
            }
            resultList.get(index).region.y = 0;
            if (listener != null) {
                listener.onStatusChanged(0, index);
            }
            Bundle bundle = new Bundle();
            bundle.putString("ocr_shoot_record_refresh", "action_ocr_shoot_record");
            notifyFriendsDataChange(bundle);
        }

    }

    @Override
    public void onFail(int type, int requestType, HttpResult responseData, Object... objs) {
        super.onFail(type, requestType, responseData, objs);
    }

    public View getBottomView() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // This branch runs only while the item is not overruled, because updateCommuteButton
        // removes the click listener once it is checked.
        if (v.getId() == R.id.tv_commute) {
            if(resultList.size() <= currentIndex){
                return;
            }
            if(resultList.get(currentIndex) == null){
                return;
            }
            HashMap<String, String> statParam = new HashMap<>();
            statParam.put("source", source + "");
            PhotoLoader.logEventWithParams("OCRX0040", statParam);

            showConfirmDialog();
        } else if (v.getId() == R.id.tv_add_group) {
            if(resultList.size() <= currentIndex){
                return;
            }
            SelectableResult selectableResult = resultList.get(currentIndex);
            if (selectableResult == null) {
                return;
            }
            // In example mode the flag toggles locally with a toast, and no upload or request is
            // made.
            if (isExample) {
                if (selectableResult.region.y == 1) {
                    ToastUtils.showToast(getContext(), "已从错题本中移除");
                    updateWrongBookButton(false);
                    resultList.get(currentIndex).region.y = 0;
                } else {
                    ToastUtils.showToast(getContext(), "已添加到错题本");
                    updateWrongBookButton(true);
                    resultList.get(currentIndex).region.y = 1;
                }
                return;
            }
            // y == 1 means the item is in the book, so it is removed by id. Otherwise its image
            // has to be uploaded before the add request can send its URL.
            if (selectableResult.region.y == 1) {
                JSONArray array = new JSONArray();
                array.put(resultList.get(currentIndex).region.type);
                loadData(1002, 2, array.toString(), currentIndex);
            } else {
                uploadImage();
            }
        }
    }

    /**
     * Adds 0.5 before the int cast to round to the nearest pixel. For example, 50dp at density
     * 2.75 is 137.5, plus 0.5 gives 138.
     */
    public int dipToPx(Context c, float dp) {
        int px = (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
        return px;
    }

    private void initViews(View rootView) {
        changeTipView = rootView.findViewById(R.id.id_change_tip);
        viewPager = (OcrCheckResultViewPager) rootView.findViewById(R.id.viewpager_ocr_check_result);
        positionText = (TextView) rootView.findViewById(R.id.tv_ocr_result_position);
        addGroupButton = (TextView) rootView.findViewById(R.id.tv_add_group);
        addGroupButton.setOnClickListener(this);
        commuteButton = (TextView) rootView.findViewById(R.id.tv_commute);
        backgroundView = rootView.findViewById(R.id.id_view_bg);
        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        // Keeps up to three pages on each side alive while swiping.
        viewPager.setOffscreenPageLimit(3);

        int windowHeight = DimenUtils.getScreenHeight(getActivity());
        // On a 2000px window at density 3, top is 150px and bottom is 2000 - 1140 = 860px, so the
        // lowered pager shows its top 380dp.
        translationTop = dipToPx(getActivity(), 50f);
        translationBottom = windowHeight - dipToPx(getContext(), 380f);
        viewPager.setWindowHeight(windowHeight);
        viewPager.setTranslationTop(translationTop);
        viewPager.setTranslationBottom(translationBottom);

        adapter = new OcrResultPagerAdapter(getChildFragmentManager(), getActivity(), resultList, source, isExample);
        // Links the pages to the pager. A page can ask for the pager to move up or down, and the
        // top-icon handler asks the adapter which edge is showing.
        viewPagerListener = new OcrScrollable() {
            @Override
            public void scrollToTop() {
                viewPager.translateToTop(translationBottom);
            }

            @Override
            public void scrollToBottom() {
                viewPager.translateToBottom(translationTop);
            }

            @Override
            public void setItemChecked(int position, boolean isChecked) {
                if (adapter != null) {
                    adapter.setItemChecked(position, isChecked);
                    // Only the initial page's checked state changes upward dragging here. For the
                    // other pages, onPageSelected sets it from the adapter.
                    if(position == initialPosition){
                        viewPager.setCanScrollToTop(isChecked);
                    }
                }
            }

            @Override
            public ScrollEdge getScrollEdge() {
                if (adapter != null) {
                    return adapter.getScrollEdge();
                }
                // With no adapter, the pager is treated as lowered.
                return ScrollEdge.BOTTOM;
            }
        };

        adapter.setCallbacks(viewPagerListener, new OcrQuestionSingleResultFragment.TopIconClickListener() {
            @Override
            public void onTopIconClick() {
                String name = Build.MANUFACTURER;

                LogUtils.log(TAG, "jumpPermissionPage --- name : " + name + " Build.VERSION.SDK_INT" + Build.VERSION.SDK_INT);
                Log.d(TAG,"  mOcrCheckViewPagerListener.getScrollStatue():"+viewPagerListener.getScrollEdge());
                // The top icon toggles the pager position. When it is raised, it is lowered unless
                // the device maker is HUAWEI on API 28 or later, where the tap does nothing.
                // Otherwise the pager is raised.
                if(viewPagerListener.getScrollEdge() == OcrScrollable.ScrollEdge.TOP){
                    if(!(name.equals("HUAWEI") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )){
                        viewPagerListener.scrollToBottom();
                        Log.d(TAG,"  scrollToBottom ");
                    }
                }else {
                    viewPagerListener.scrollToTop();
                    Log.d(TAG,"  scrollToTop ");
                }

            }
        });

        // The pager's own callbacks go straight to the adapter, not to viewPagerListener.
        viewPager.setOcrCheckViewPagerListener(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateCurrentResult();
                // The index is shown 1-based: position 2 of 5 pages is formatted with 3 and 5.
                positionText.setText(String.format(getResources().getString(R.string.photo_check_result_index), position + 1, adapter.getCount()));
                if (viewPager != null && adapter != null) {
                    // The adapter keys its checked state by the position as a string.
                    viewPager.setCanScrollToTop(adapter.isItemChecked(String.valueOf(position)));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The page listener is registered before setAdapter and setCurrentItem, so moving to a
        // nonzero initialPosition reaches onPageSelected and sets currentIndex.
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initialPosition);

        // Set here as well, because no page-selected event fires when initialPosition is 0.
        positionText.setText(String.format(getResources().getString(R.string.photo_check_result_index), initialPosition + 1, adapter.getCount()));

        // Slide the pager in from the bottom of the window
        if (translationAnimator == null) {
            // Starts at windowHeight, which is just below the visible window, and ends at
            // translationBottom, the lowered position.
            translationAnimator = ObjectAnimator.ofFloat(viewPager, "translationY", new float[]{windowHeight, translationBottom});
            translationAnimator.setInterpolator(new FastOutLinearInInterpolator());
            translationAnimator.setDuration(300);
        }
        translationAnimator.start();
    }

    private void closeDialog() {
        if (listener != null) {
            listener.onDismiss();
        }
        // The close stat event is logged before finish, on both the back-key and the
        // background-tap paths.
        HashMap<String, String> statParam = new HashMap<>();
        statParam.put("source", source + "");
        PhotoLoader.logEventWithParams("OCRX0043", statParam);
        finish();
    }

    @Override
    protected void initBackground() {
        super.initBackground();
        rootView.setBackgroundColor(Color.TRANSPARENT);
        // super.backgroundView belongs to the base class and is separate from this class's
        // backgroundView field. It gets the 70% black backdrop, while the root stays transparent.
        super.backgroundView.setBackgroundColor(getResources().getColor(R.color.color_black_70));
    }

    private void uploadImage() {
        // Stops early when the index is out of range or the item has no region. region.tag holds
        // the local image path.
        if (resultList == null || currentIndex >= resultList.size() || resultList.get(currentIndex).region == null) {
            return;
        }
        final String path = resultList.get(currentIndex).region.tag;
        // The index is captured because the upload callback may run after the user has swiped to
        // another page.
        final int index = currentIndex;
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // With no network the tap does nothing, and no toast is shown.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            return;
        }
        if (uploader != null) {
            uploader.upload(path, new UploadCallback() {

                @Override
                public void onUploadStart(UploadRequest request) {
                    LogUtils.log(TAG, "开始上传图片");

                }

                @Override
                public void onUploadSuccess(UploadRequest request, String url) {
                    LogUtils.log(TAG, "上传成功,图片地址" + url);

                    // The page index is captured when the upload starts, not when it finishes.
                    loadData(1001, 2,
                            resultList.get(index).region.type,
                            url, index);

                }

                @Override
                public void onUploadProgress(UploadRequest request, double progress) {

                }

                @Override
                public void onUploadError(UploadRequest request, int errorNo, String errorType, String errorMsg) {
                    // The failure toast is posted through ThreadUtil instead of being shown
                    // directly from the callback.
                    ThreadUtil.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.showToast(getContext(), "图片上传失败");
                        }
                    });
                }

                @Override
                public void onUploadRetry(UploadRequest request, int errorNo, String errorType, String errorMsg) {

                }

            }, null);
        }
    }

    /**
     * Syncs both buttons with the current page. The overrule button uses the item's checked flag
     * and the book button uses region.y.
     */
    public void updateCurrentResult() {
        // Returns when currentIndex is past the end, which covers the empty list.
        if(resultList.size() <= currentIndex){
            return;
        }
        SelectableResult selectableResult = resultList.get(currentIndex);
        if (selectableResult == null) {
            return;
        }
        updateCommuteButton(selectableResult.checked);
        updateWrongBookButton(selectableResult.region.y == 1);
    }

    private void showConfirmDialog() {
        // Button index 0 is the confirm button; any other index only logs the cancel stat event.
        // The dialog is dismissed in both cases.
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(),
                "确认要改判为正确?", "改判后不能再次修改", "确定", "取消", new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int buttonIndex) {
                        if (buttonIndex == 0) {
                            HashMap<String, String> statParam = new HashMap<>();
                            statParam.put("source", source + "");
                            PhotoLoader.logEventWithParams("OCRX0041", statParam);

                            // 选中改判
                            resultList.get(currentIndex).region.checked = !resultList.get(currentIndex).region.checked;
                            // region.checked is flipped to change the result, while the item's own
                            // checked flag is set to true for good. That disables the button, so
                            // an item can be overruled only once.
                            resultList.get(currentIndex).checked = true;
                            updateCommuteButton(resultList.get(currentIndex).checked);
                            showChangeTip();
                            if (listener != null) {
                                // The listener gets the changed region, its page index and the
                                // example flag. This happens in example mode too, unlike the
                                // wrong-book requests.
                                listener.onResultChanged(resultList.get(currentIndex).region, currentIndex, isExample);
                            }
                        } else {
                            HashMap<String, String> statParam = new HashMap<>();
                            statParam.put("source", source + "");
                            PhotoLoader.logEventWithParams("OCRX0042", statParam);
                        }
                        frameDialog.dismiss();
                    }
                });
        // Shows the dialog only when it is not already visible, so a second tap does not stack a
        // second copy.
        if (dialog != null && !dialog.isShown()) {
            dialog.show(this);
        }
    }

    /**
     * Takes a Boolean, so a null value would throw on unboxing. Checked clears the click listener
     * and unchecked sets it again, which is what makes the overrule button inactive after use.
     */
    private void updateCommuteButton(Boolean checked) {
        commuteButton.setSelected(checked);
        if (checked) {
            commuteButton.setText("已改判");
            commuteButton.setOnClickListener(null);
        } else {
            commuteButton.setText("改判");
            commuteButton.setOnClickListener(this);
        }
    }

    private void updateWrongBookButton(Boolean added) {
        addGroupButton.setSelected(added);
        // The selected state follows the flag, and the text switches between the remove and add
        // labels.
        addGroupButton.setText(added ? "移出错题本" : "添加到错题本");
    }

    private void showChangeTip() {
        changeTipView.setVisibility(View.VISIBLE);
        // The tip stays fully visible for 2000 ms and then fades out over 500 ms.
        // setFillAfter(false) resets the alpha, so it is set to GONE at the end to stay hidden.
        changeTipView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (changeTipView != null) {
                    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                    anim.setDuration(500);
                    anim.setFillAfter(false);
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            changeTipView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    changeTipView.startAnimation(anim);
                }
            }
        }, 2000);
    }

    /**
     * onStatusChanged gets 1 after an add and 0 after a remove, with the page index.
     * onResultChanged follows a confirmed overrule.
     */
    public interface OcrCheckResultListener {
        void onDismiss();

        void onStatusChanged(int status, int index);

        void onResultChanged(ViewConfig region, int index, boolean isExample);
    }
}
