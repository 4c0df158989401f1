/*
 * Presents a bottom-anchored, non-cancelable dialog whose ViewPager holds one check-result page
 * per OcrQuestionPointBean passed in the arguments, opening at a given position. On creation the
 * pager slides up from the screen bottom to a collapsed offset. A shared OcrScrollable handed to
 * the adapter lets pages move the pager between that offset and an expanded top offset, and
 * records whether each page overflows. Closing through a page, a tap on the root or the back key
 * notifies the listener and then finishes. Item changes are forwarded to the same listener.
 */
package com.cyvorio.rc.ocr.record;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.app.fragment.DialogFragment;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.bean.OcrQuestionBean;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.OcrScrollable;
import com.cyvorio.rc.ocr.scanthing.newalbum.bean.OcrQuestionPointBean;

import java.util.ArrayList;

public class OcrRecordCheckResultFragment extends FrameDialog {

    /**
     * Same shape as the page-level listener. It receives events relayed from the adapter, and
     * onClose is always followed by finish.
     */
    public interface CheckResultListener {
        void onClose();

        void onItemChanged(OcrQuestionBean item);
    }

    private OcrRecordCheckResultViewPager viewPager;
    private TextView positionText;
    private View rootView;

    /**
     * These are pager translationY values for the expanded and collapsed states. For example, with
     * a 1920px screen at density 3, topOffset = 150 and bottomOffset = 1920 - 1020 = 900.
     */
    private int topOffset;
    private int bottomOffset;

    private ObjectAnimator slideAnimator;

    private OcrScrollable pageCallback;

    /**
     * Never null after onCreateImpl. A missing argument yields an empty list.
     */
    private ArrayList<OcrQuestionPointBean> pointList;
    private int initialPosition;

    private OcrCheckResultAdapter adapter;

    private CheckResultListener mCallback;

    public void setResultListener(CheckResultListener listener) {
        mCallback = listener;
    }

    /**
     * Cancelable is off, so the dialog closes only through the explicit paths below, each of which
     * calls finish.
     */
    public static OcrRecordCheckResultFragment newInstance(Activity activity) {
        OcrRecordCheckResultFragment fragment = (OcrRecordCheckResultFragment) FrameDialog.create(activity,
                OcrRecordCheckResultFragment.class, 0, null);
        fragment.addRule(12);
        fragment.setAnimationType(SceneAnimation.ANIM_NONE);
        fragment.setAnimStyle(DialogFragment.AnimStyle.STYLE_BOTTOM);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(false);

        if (getArguments() != null) {
            pointList = (ArrayList<OcrQuestionPointBean>) getArguments().getSerializable("OCR_QUESTION_POINT_LIST");
            initialPosition = getArguments().getInt("OCR_QUESTION_POINT_LIST_POSITION");
        }

        if (pointList == null) {
            pointList = new ArrayList<>();
        }
    }

    @Override
    public View createContentView(Bundle savedInstanceState) {
        return View.inflate(getDialogContext(), R.layout.fragment_ocr_record_check_result, null);
    }

    @Override
    public View createDefaultContentView() {
        return null;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);

        viewPager = (OcrRecordCheckResultViewPager) view.findViewById(R.id.viewpager_ocr_check_result);
        positionText = (TextView) view.findViewById(R.id.tv_ocr_result_position);
        // Keeps up to three pages on each side of the current one created, so nearby pages stay
        // alive while swiping.
        viewPager.setOffscreenPageLimit(3);

        int height = DimenUtils.getScreenHeight(getActivity());
        topOffset = DimenUtils.dpToPx(getActivity(), 50);
        bottomOffset = height - DimenUtils.dpToPx(getContext(), 340);
        viewPager.setWindowHeight(height);
        viewPager.setTranslationTop(topOffset);
        viewPager.setTranslationBottom(bottomOffset);

        adapter = new OcrCheckResultAdapter(getChildFragmentManager(), getActivity(), pointList);
        adapter.setCheckResultListener(new OcrCheckResultAdapter.CheckResultListener() {
            @Override
            public void onClose() {
                if (mCallback != null) {
                    mCallback.onClose();
                }
                finish();
            }

            @Override
            public void onItemChanged(OcrQuestionBean item) {
                if (mCallback != null) {
                    mCallback.onItemChanged(item);
                }
            }
        });

        // Shared by all pages. scrollToBottom animates the pager up to topOffset, and scrollToTop
        // returns it to bottomOffset.
        pageCallback = new OcrScrollable() {
            @Override
            public void scrollToBottom() {
                viewPager.animateToBottom(topOffset);
            }

            @Override
            public void scrollToTop() {
                viewPager.animateToTop(bottomOffset);
            }

            @Override
            public void setItemChecked(int position, boolean canScrollToTop) {
                // Every page's overflow flag is stored in the adapter. Only the initial page's
                // flag is also applied straight to the pager; the others are applied when their
                // page is selected.
                if (adapter != null) {
                    adapter.setItemChecked(position, canScrollToTop);
                    if (position == initialPosition) {
                        viewPager.setCanScrollToTop(canScrollToTop);
                    }
                }
            }

            @Override
            public ScrollEdge getScrollEdge() {
                if (adapter != null) {
                    return adapter.getScrollEdge();
                }
                // BOTTOM is the fallback edge while no adapter exists.
                return ScrollEdge.BOTTOM;
            }
        };
        adapter.setScrollStateCallback(pageCallback);

        viewPager.setOcrCheckViewPagerListener(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The position is zero-based. The third of five pages displays 3 and 5 through the
                // format string.
                positionText.setText(String.format(getResources().getString(R.string.photo_check_result_index), position + 1, adapter.getCount()));
                if (viewPager != null && adapter != null) {
                    // The adapter looks up the stored flag by the page position as a string.
                    viewPager.setCanScrollToTop(adapter.canScrollToTop(String.valueOf(position)));
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(initialPosition);
        // Sets the counter for the initial page directly, rather than waiting for a selection
        // event.
        positionText.setText(String.format(getResources().getString(R.string.photo_check_result_index), initialPosition + 1, adapter.getCount()));

        rootView = view.findViewById(R.id.id_root);
        // A tap outside the pages closes the dialog the same way the close icon does.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCallback != null) {
                    mCallback.onClose();
                }
                finish();
            }
        });

        // Created once and reused. It moves the pager from the full screen height (off-screen) up
        // to bottomOffset in 300 ms.
        if (slideAnimator == null) {
            slideAnimator = ObjectAnimator.ofFloat(viewPager,
                    "translationY", height, bottomOffset);
            slideAnimator.setInterpolator(new FastOutLinearInInterpolator());
            slideAnimator.setDuration(300);
        }
        slideAnimator.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the dialog with the listener notified. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mCallback != null) {
                mCallback.onClose();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the base background and puts the dim colour from resources on the root view instead.
     */
    @Override
    protected void initBackground() {
        super.initBackground();
        backgroundView.setBackgroundColor(Color.TRANSPARENT);
        super.rootView.setBackgroundColor(getResources().getColor(R.color.color_black_70));
    }

    @Override
    public View createTitleBar() {
        return null;
    }
}
