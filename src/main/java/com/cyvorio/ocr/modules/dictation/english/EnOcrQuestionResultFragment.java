/*
 * Shows the checked results of an English dictation sheet as a paged list with a strip of question
 * numbers above it and a bottom panel that slides over the screen. The caller passes in the list
 * of SectionItem results, a start position and image/task ids; an empty list closes the fragment
 * at once. The ViewPager, the number strip and the bottom feedback bar all work from one shared
 * currentIndex, which page selection and number clicks update. Tapping the feedback button opens
 * EnOcrFeedbackFragment for the current item, and a successful submit marks that same shared item
 * as fed back.
 */
package com.cyvorio.ocr.modules.dictation.english;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.adapter.BaseRecyclerAdapter;
import com.solsabex.framework.app.holder.ItemViewHolder;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.widgets.EventInterceptLineaLayout;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.data.ViewConfig;
import com.cyvorio.rc.commons.lesson.section.SectionItem;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.ocr.OcrUtils;

import java.util.ArrayList;

public class EnOcrQuestionResultFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    public static final String TAG = "EnOcrQuestionResultFragment";
    private int rightCount = 0;
    /**
     * Filled with the screen height, not the width, and used as the off-screen start position for
     * the panel's slide-in.
     */
    int screenWidth;
    @AttachViewStrId("id_horizontal_list")
    private RecyclerView recyclerView;
    @AttachViewStrId("tv_feedback")
    private TextView feedbackText;
    @AttachViewStrId("ll_content")
    private EventInterceptLineaLayout contentLayout;
    @AttachViewStrId("iv_top_icon")
    private ImageView topIcon;
    @AttachViewStrId("id_view_pager")
    private ViewPager viewPager;
    @AttachViewStrId("id_root_view")
    private View rootView;
    @AttachViewStrId("view_bottom")
    private View bottomView;

    private EnOcrQuestionResultFragment.ResultIndexAdapter indexAdapter;
    private int initialPosition;
    /**
     * Shared by the number strip, the pager adapter and the feedback flow, so a change made to an
     * item (such as setting info.x) is seen by all three.
     */
    private ArrayList<SectionItem> pointResults = new ArrayList<>();
    /**
     * Index of the item that the bottom bar, the highlighted number and the feedback button refer
     * to; it must stay below pointResults.size().
     */
    private int currentIndex = 0;


    private String imgId;
    private String taskId;
    private String imgUrl;

    private com.cyvorio.ocr.modules.dictation.english.EnResultPagerAdapter pagerAdapter;
    /**
     * translationY of the panel when pulled up (STATUS_TOP), 50dp from the top.
     */
    private int collapsedY;
    /**
     * translationY of the panel when resting low (STATUS_BOTTOM), 380dp above the bottom of the
     * screen.
     */
    private int expandedY;
    /**
     * Replaced by a new animator on every slide, so it always holds the latest animation started.
     */
    private ObjectAnimator slideAnimator;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setAnimationType(SceneAnimation.BOTTOM_TO_TOP);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_english_question_check_result, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        if (getArguments() != null) {
            // The start position becomes both the first page shown and the first currentIndex.
            initialPosition = getArguments().getInt("OCR_QUESTION_POINT_LIST_POSITION");
            pointResults = (ArrayList<SectionItem>) getArguments().getSerializable("english_point_result");
            currentIndex = initialPosition;
            rightCount = getArguments().getInt("right_count");
            imgId = getArguments().getString("img_id", "");
            taskId = getArguments().getString("task_id");
            imgUrl = getArguments().getString("img_url");
        }
        // With no items there is nothing to page through, so the fragment closes before any view
        // setup that would index into the list.
        if (pointResults == null || pointResults.size() <= 0) {
            finish();
            return;
        }
        setupContent();
        setupBottomPanel();
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();

        // Cancelling a running slide stops its end listener from touching the layout and icon
        // after the fragment is gone.
        if (slideAnimator != null && slideAnimator.isRunning()) {
            slideAnimator.cancel();
            slideAnimator = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after every close, including the early close on an empty result list, but only when
        // a listener was set before that point.
        if (finishListener != null) {
            finishListener.onFinish();
        }
    }

    private OnFinishListener finishListener;

    public void setOnFinishListener(OnFinishListener finishListener) {
        this.finishListener = finishListener;
    }

    public interface OnFinishListener {
        void onFinish();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int i = v.getId();
        if (i == R.id.id_root_view) {
            finish();

        } else if (i == R.id.tv_feedback) {
            // The feedback is always for the item at currentIndex, the page the user is looking
            // at.
            final SectionItem sectionItem = pointResults.get(currentIndex);
            if (sectionItem != null) {
                Bundle bundle = new Bundle();
                bundle.putString("img_id", imgId);
                bundle.putString("task_id", taskId);
                bundle.putString("img_url", imgUrl);
                bundle.putString("question_id", sectionItem.question.questionId);
                // The region is only sent for recognised items (endY not -1), as
                // "[startX,startY,endX,endY]"; for example 10, 20, 110 and 60 give
                // "[10,20,110,60]".
                if (sectionItem != null && sectionItem.info.endY != -1) {
                    bundle.putString("point_str", "[" + sectionItem.info.startX + "," + sectionItem.info.startY + "," + sectionItem.info.endX + "," + sectionItem.info.endY + "]");

                }

                EnOcrFeedbackFragment fragment = (EnOcrFeedbackFragment) newFragment(getContext(), EnOcrFeedbackFragment.class);
                fragment.setArguments(bundle);
                fragment.setSubmitListener(new EnOcrFeedbackFragment.SubmitListener() {
                    @Override
                    public void onSubmit() {
                        // Setting x (the feedback status) to 1 on the shared item makes refreshCurrentState
                        // show "已反馈" and remove the click listener, so feedback can't be sent
                        // twice.
                        sectionItem.info.x = 1;
                        refreshCurrentState();
                        ToastUtils.showToast(getContext(), "反馈成功");
                    }
                });
                showFragment(fragment);
            }

        } else if (i == R.id.iv_top_icon) {
            // The top icon toggles the panel: when it is pulled up it slides back down, and when
            // it rests low it slides up.
            switch (contentLayout.getViewScrollStatus()) {
                case STATUS_TOP:
                    slideBottomPanel(false);
                    break;
                case STATUS_BOTTOM:
                    slideBottomPanel(true);
                    break;
            }
        }
    }


    private void setupContent() {
        // Items without an info get an empty ViewConfig, because refreshCurrentState, the number
        // strip and the feedback click all read info fields without a null check.
        for (int index = 0; index < pointResults.size(); index++) {
            if (pointResults.get(index).info == null) {
                pointResults.get(index).info = new ViewConfig();
            }
        }
        indexAdapter = new EnOcrQuestionResultFragment.ResultIndexAdapter(getContext());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(indexAdapter);
        indexAdapter.setItems(pointResults);
        // Brings the start number into view, since the strip may be wider than the screen.
        recyclerView.scrollToPosition(initialPosition);
        pagerAdapter = new com.cyvorio.ocr.modules.dictation.english.EnResultPagerAdapter(getChildFragmentManager(), getContext(), pointResults);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side alive, so the neighbours reset in onPageSelected are the
        // only other pages that can still be playing.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                // Both neighbours are reset when the page changes, so audio and the play animation
                // started on the page just left stop.
                EnOcrQuestionSingleResultFragment fragment = pagerAdapter.getCachedFragment(position - 1);
                EnOcrQuestionSingleResultFragment fragment1 = pagerAdapter.getCachedFragment(position + 1);
                if (fragment != null) {
                    fragment.resetView();
                }
                if (fragment1 != null) {
                    fragment1.resetView();
                }
                refreshCurrentState();
                // After currentIndex changes, the strip scrolls to the new number and is rebound
                // so only that number is highlighted.
                recyclerView.scrollToPosition(currentIndex);
                indexAdapter.notifyDataSetChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Selecting page 0 when it is already current fires no page-selected event, so the
        // first item's state is refreshed here.
        viewPager.setCurrentItem(initialPosition);
        refreshCurrentState();
        rootView.setOnClickListener(this);
    }

    private void setupBottomPanel() {
        // The value is the screen height, so the panel starts just below the visible area.
        screenWidth = DimenUtils.getScreenHeight(getActivity());
        collapsedY = OcrUtils.dpToPx(50);
        // For example, a 1920px-high screen where dpToPx(380) returns 1140 gives an expandedY of
        // 780 and a slide-in from 1920 to 780.
        expandedY = screenWidth - OcrUtils.dpToPx(380);
        contentLayout.setOnScrollListener(new EventInterceptLineaLayout.OnScrollListener() {
            @Override
            public void onScrollUp() {
                slideBottomPanel(true);
            }

            @Override
            public void onScrollDown() {
                slideBottomPanel(false);
            }
        });
        if (slideAnimator == null) {
            // The animator is only built on the first setup; later slides replace it in
            // slideBottomPanel.
            slideAnimator = ObjectAnimator.ofFloat(contentLayout, "translationY", new float[]{screenWidth, expandedY});
            slideAnimator.setInterpolator(new FastOutLinearInInterpolator());
            slideAnimator.setDuration(300);
        }
        slideAnimator.start();
        topIcon.setImageResource(R.drawable.ocr_wrong_ping_line_icon);
        topIcon.setOnClickListener(this);
    }


    /**
     * A slide up moves the panel to collapsedY and a slide down moves it to expandedY, each over
     * 200ms. Because only an end value is given, each animation starts from the panel's current
     * translationY. The scroll status is only updated when the animation ends, so the top icon
     * keeps toggling from the old status while a slide is still running.
     */
    public void slideBottomPanel(boolean isSlideUp) {
        if (isSlideUp) {
            slideAnimator = ObjectAnimator.ofFloat(contentLayout, "translationY", new float[]{collapsedY});
            slideAnimator.setInterpolator(new FastOutLinearInInterpolator());
            slideAnimator.setDuration(200);
            slideAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    contentLayout.setViewScrollStatus(EventInterceptLineaLayout.ScrollStatus.STATUS_TOP);
                    topIcon.setImageResource(R.drawable.ocr_wrong_ping_line_icon);
                }
            });
        } else {

            slideAnimator = ObjectAnimator.ofFloat(contentLayout, "translationY", new float[]{expandedY});
            slideAnimator.setInterpolator(new FastOutLinearInInterpolator());
            slideAnimator.setDuration(200);
            slideAnimator.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    contentLayout.setViewScrollStatus(EventInterceptLineaLayout.ScrollStatus.STATUS_BOTTOM);
                    topIcon.setImageResource(R.drawable.ocr_wrong_ping_line_icon);
                }
            });

        }
        slideAnimator.start();
    }


    public void refreshCurrentState() {
        // This guard leaves the bottom bar as it was when currentIndex is past the end of the
        // list.
        if (pointResults.size() <= currentIndex) {
            return;
        }
        SectionItem sectionItem = pointResults.get(currentIndex);
        if (sectionItem == null) {
            return;
        }

        // The feedback bar is only shown for items marked checked or not recognised (endY == -1);
        // correct items hide it.
        if (sectionItem.info.checked || sectionItem.info.endY == -1) {
            bottomView.setVisibility(View.VISIBLE);
            setFeedbackState(sectionItem.info.x == 1);
        } else {
            bottomView.setVisibility(View.GONE);
        }
    }


    /**
     * Selected means feedback has been sent: the label changes and the click listener is removed,
     * so the button can't open a second feedback form.
     */
    private void setFeedbackState(Boolean selected) {
        feedbackText.setSelected(selected);
        if (selected) {
            feedbackText.setText("已反馈");
            feedbackText.setOnClickListener(null);
        } else {
            feedbackText.setText("反馈");
            feedbackText.setOnClickListener(this);
        }
    }

    /**
     * Horizontal strip of question numbers that mirrors the pager; its highlight follows the outer
     * currentIndex, so it has to be rebound whenever that changes.
     */
    private class ResultIndexAdapter extends BaseRecyclerAdapter {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
            return createItemHolder(viewGroup, type);
        }

        public ResultIndexAdapter(Context context) {
            super(context);
        }

        @NonNull
        public ItemViewHolder createItemHolder(@NonNull ViewGroup parent, int viewType) {
            View root = View.inflate(context, R.layout.layout_english_index_item, null);
            ItemViewHolder holder = new ItemViewHolder(root);
            holder.registerView(R.id.id_question_index);
            holder.registerView(R.id.id_divider);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ItemViewHolder) holder, position);
        }

        public void bindItemHolder(@NonNull ItemViewHolder holder, final int position) {
            SectionItem result = (SectionItem) getItem(position);
            TextView tvDes = (TextView) holder.findView(R.id.id_question_index);
            View divider = holder.findView(R.id.id_divider);
            // Only the first number shows the divider.
            if (position == 0) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
            // Labels are 1-based, so position 0 shows "1".
            tvDes.setText((position + 1) + "");
            // The current number gets a filled background, red for a checked or unrecognised item
            // and blue otherwise. The other numbers have no background, and only their text colour
            // marks the same state.
            if (currentIndex == position) {
                if (result.info.endY == -1 || result.info.checked) {
                    tvDes.setBackgroundResource(R.drawable.bg_question_index_red);
                } else {
                    tvDes.setBackgroundResource(R.drawable.bg_question_index_blue);
                }
                tvDes.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                tvDes.setBackgroundResource(0);
                if (result.info.endY == -1 || result.info.checked) {
                    tvDes.setTextColor(context.getResources().getColor(R.color.color_FD4F4E));

                } else {
                    tvDes.setTextColor(context.getResources().getColor(R.color.color_474F66));
                }
            }
            tvDes.setOnClickListener(new View.OnClickListener() {

                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this,v);
                    // Selecting a different page moves the pager, and onPageSelected then sets
                    // currentIndex and rebinds the strip again. Tapping the current number fires
                    // no page change, so only this rebind runs.
                    notifyDataSetChanged();
                    viewPager.setCurrentItem(position);
                }
            });
        }

    }

}
