/*
 * Shows a dialog with a pager of checked question boxes, each page supplied by
 * OcrCheckResultAdapter, opening at a given index and sliding up from the screen bottom to a
 * resting offset. Through the OcrScrollable callback, the adapter asks the pager to move between
 * its raised and resting offsets. When a page reports a change, the box goes into a
 * ModifyResultInfo marked not wrong, that point is locked against further change, a tip shows for
 * 2 seconds and fades out, and the result is forwarded to ResultListener. Closing by background
 * tap, by the adapter's close or by the back key goes through dismissWithLog, which logs and
 * notifies onClose before finishing.
 */
package com.cyvorio.rc.ocr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.app.fragment.DialogFragment;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.bean.ModifyResultInfo;
import com.cyvorio.rc.commons.bean.OcrQuestionBean;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.record.OcrCheckResultAdapter;
import com.cyvorio.rc.ocr.scanthing.newalbum.bean.OcrQuestionPointBean;
import com.cyvorio.rc.ocr.scanthing.util.BitmapCache;
import com.cyvorio.rc.commons.StatLogger;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Des：批改结果查看dialog fragment
 */
public class OcrCheckResultDialogFragment extends FrameDialog{

    private ArrayList<OcrQuestionPointBean> questionPoints;
    private OcrCheckResultViewPager resultViewPager;
    private TextView positionText;
    private OcrCheckResultAdapter resultAdapter;
    private int startPosition;
    /**
     * Index of the selected page, used to find which point to lock after a change.
     */
    private int currentPage;
    /**
     * Pager translation when raised, 50dp from the top.
     */
    private int topOffset;
    private View bgView;
    private View changeTipView;
    /**
     * Pager translation at rest: screen height minus 340dp. For example, a 1920px screen at
     * density 3 gives 1920 - 1020 = 900.
     */
    private int bottomOffset;
    private ObjectAnimator slideAnimator;
    private ResultListener resultListener;
    /**
     * Caller tag, logged with both the open and the close event.
     */
    private int source;

    private OcrScrollable scrollCallback;

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Dialogs made here cannot be closed by an outside touch by default; the record detail screen
     * turns that on after creating one.
     */
    public static OcrCheckResultDialogFragment newInstance(Activity activity) {
        OcrCheckResultDialogFragment fragment = (OcrCheckResultDialogFragment) FrameDialog.create(activity,
                OcrCheckResultDialogFragment.class,
                0, null);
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

        // Arguments are optional; the open event is logged only when they exist.
        if(getArguments() != null){
            questionPoints = (ArrayList<OcrQuestionPointBean>) getArguments().getSerializable("OCR_QUESTION_POINT_LIST");
            startPosition = getArguments().getInt("OCR_QUESTION_POINT_LIST_POSITION");
            source = getArguments().getInt("source");
            HashMap<String, String> map = new HashMap<>();
            map.put("source", "" + source);
            StatLogger.logEventWithParams("OCRX0037", map);
        }

        // An empty list keeps the adapter and counter working when no points were passed.
        if(questionPoints == null){
            questionPoints = new ArrayList<>();
        }
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        resultViewPager =
                (OcrCheckResultViewPager) view.findViewById(R.id.viewpager_ocr_check_result);
        positionText = (TextView) view.findViewById(R.id.tv_ocr_result_position);
        bgView = view.findViewById(R.id.view_bg);
        changeTipView = view.findViewById(R.id.id_change_tip);

        bgView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissWithLog();
            }
        });

        resultViewPager.setOffscreenPageLimit(3);

        int windowHeight = DimenUtils.getScreenHeight(getActivity());
        topOffset = dpToPx(getActivity(), 50);
        bottomOffset = windowHeight - dpToPx(getContext(), 340);

        resultViewPager.setWindowHeight(windowHeight);
        resultViewPager.setTranslationTop(topOffset);
        resultViewPager.setTranslationBottom(bottomOffset);

        resultAdapter =
                new OcrCheckResultAdapter(getChildFragmentManager(), getActivity(), questionPoints, source);
        resultAdapter.setCheckResultListener(new OcrCheckResultAdapter.CheckResultListener() {
            @Override
            public void onItemChanged(OcrQuestionBean item) {
                // The page's only change is "mark as correct"; the box goes with it.
                ModifyResultInfo modifyResultBean = new ModifyResultInfo();
                modifyResultBean.isWrong = false;
                modifyResultBean.left = item.left;
                modifyResultBean.top = item.top;
                modifyResultBean.right = item.right;
                modifyResultBean.bottom = item.bottom;
                // The bounds check guards against a stale index. Setting canChange to false stops
                // the adapter from offering the change again for that point.
                if(currentPage >=0 && currentPage < questionPoints.size()){
                    OcrQuestionPointBean questionPoint = questionPoints.get(currentPage);
                    questionPoint.canChange = false;
                    resultAdapter.notifyDataSetChanged();
                }

                showChangeTip();

                if(resultListener != null){
                    resultListener.onResultChanged(modifyResultBean);
                }
            }

            @Override
            public void onClose() {
                dismissWithLog();
            }
        });

        resultViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                // Shows a 1-based counter. For example, position 2 of 5 pages reads "3/5".
                positionText.setText(position + 1 + "/" + resultAdapter.getCount());

                if (resultViewPager != null && resultAdapter != null) {
                    // Each page decides whether the pager may be dragged up, looked up by its
                    // position as a string.
                    resultViewPager.setCanScrollToTop(resultAdapter.canScrollToTop(String.valueOf(position)));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        scrollCallback = new OcrScrollable() {
            @Override
            public void scrollToBottom() {
                // Both drag callbacks forward to the pager's translate methods with the stored
                // offsets.
                resultViewPager.translateToBottom(topOffset);
            }

            @Override
            public void scrollToTop() {
                resultViewPager.translateToTop(bottomOffset);
            }

            @Override
            public void setItemChecked(int position, boolean canScrollToTop) {
                if (resultAdapter != null) {
                    resultAdapter.setItemChecked(position, canScrollToTop);

                    // Only the start page pushes its flag straight to the pager; other pages apply
                    // theirs when they are selected.
                    if (position == startPosition) {
                        resultViewPager.setCanScrollToTop(canScrollToTop);
                    }
                }
            }

            @Override
            public OcrScrollable.ScrollEdge getScrollEdge() {
                if (resultAdapter != null) {
                    return resultAdapter.getScrollEdge();
                }
                // Without an adapter the pager is treated as resting at the bottom.
                return OcrScrollable.ScrollEdge.BOTTOM;
            }
        };

        resultAdapter.setScrollStateCallback(scrollCallback);

        // The adapter also listens to the pager's drag events, and is wired before it becomes the
        // pager adapter.
        resultViewPager.setOcrCheckViewPagerListener(resultAdapter);
        resultViewPager.setAdapter(resultAdapter);

        resultViewPager.setCurrentItem(startPosition);
        // The counter is set directly for the start page, in the same 1-based form as
        // onPageSelected.
        positionText.setText((startPosition + 1) + "/" + resultAdapter.getCount());

        // Created once per fragment and restarted on each view creation; it slides the pager from
        // just below the screen up to the resting offset in 300ms.
        if (this.slideAnimator == null) {
            this.slideAnimator = ObjectAnimator.ofFloat(resultViewPager, "translationY",
                    new float[]{windowHeight, bottomOffset});
            this.slideAnimator.setInterpolator(new FastOutLinearInInterpolator());
            this.slideAnimator.setDuration(300L);
        }
        this.slideAnimator.start();

    }

    /**
     * Logs the close event and tells the listener before finishing, so the caller can clear its
     * "dialog open" flag.
     */
    private void dismissWithLog() {
        HashMap<String, String> map = new HashMap<>();
        map.put("source", "" + source);
        StatLogger.logEventWithParams("OCRX0043", map);

        if(resultListener != null){
            resultListener.onClose();
        }

        finish();
    }

    /**
     * Shows the tip, waits 2s, then fades it over 500ms. Since fill-after is off, the view is
     * hidden in onAnimationEnd rather than left at zero alpha.
     */
    private void showChangeTip() {
        changeTipView.setVisibility(View.VISIBLE);
        changeTipView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The delayed task may run late, so the view is checked before animating.
                if (changeTipView != null) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                    alphaAnimation.setDuration(500);
                    alphaAnimation.setFillAfter(false);

                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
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

                    changeTipView.startAnimation(alphaAnimation);
                }
            }
        }, 2000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismissWithLog();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void setupBackground() {
        super.setupBackground();
        // Dims the screen behind the dialog with the color_black_70 resource.
        rootView.setBackgroundColor(getResources().getColor(R.color.color_black_70));
    }

    @Override
    public View createDefaultContentView() {
        // Content comes from createContentView, so no default view is built.
        return null;
    }

    @Override
    public View createContentView(Bundle savedInstanceState) {
        return View.inflate(getDialogContext(), R.layout.fragment_ocr_check_result_dialog, null);
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        // Clears the shared BitmapCache singleton on destroy, releasing bitmaps cached while the
        // pages were shown.
        BitmapCache.getInstance().clear();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. For example, 50dp at density
     * 2.75 gives 137.5 + 0.5, which becomes 138.
     */
    public int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * onResultChanged fires once per accepted change; onClose fires on every dismissal that goes
     * through dismissWithLog.
     */
    public interface ResultListener{
        void onResultChanged(ModifyResultInfo modifyResultBean);

        void onClose();
    }
}
