/*
 * Shows a composition that a teacher has evaluated: the title, the text with the evaluated
 * sentences underlined, and the teacher's comment. Tapping an underlined sentence scrolls to it
 * and slides up a panel. That sentence's comment appears in the guide view, and a recommendation
 * search starts for the sentence's text. Requests go through the framework's loadData, onProcess
 * and onGet cycle, keyed by the two ACTION constants. The highlights list is filled by
 * bindEvaluation and read again when the panel closes. Back and edit either reopen the OCR edit
 * page or simply finish, depending on where the evaluation came from.
 */
package com.cyvorio.rc.ocr.composition;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.database.model.WaveSegment;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.widgets.UnderLineTextView;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.adapter.TeacherRecommendAdapter;
import com.cyvorio.rc.ocr.composition.bean.CompositionEvaluation;
import com.cyvorio.rc.ocr.composition.bean.SentenceListResponse;
import com.cyvorio.rc.ocr.composition.bean.Sentence;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.composition.widgets.CompositionGuideView;
import com.cyvorio.rc.ocr.widgets.cardGallery.CardGalleryHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 老师批改作文页
 */
public class CompositionTeacherFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    /**
     * Action ids passed to loadData and matched again in onPreAction, onProcess and onGet. They
     * must stay distinct.
     */
    private static final int ACTION_ARTICLE_EVALUATION = 10;
    private static final int ACTION_SEARCH_RECOMMEND = 11;

    @AttachViewStrId("iv_back")
    private View backView;
    @AttachViewStrId("tv_edit")
    private View editView;
    @AttachViewStrId("tv_title")
    private TextView titleView;

    @AttachViewStrId("tv_teacher_comment")
    private TextView teacherCommentView;

    @AttachViewStrId("scrollView")
    private ScrollView scrollView;
    @AttachViewStrId("tv_content")
    private UnderLineTextView contentView;

    @AttachViewStrId("sv_result")
    private RecyclerView resultView;
    @AttachViewStrId("tv_no_search_result")
    private View noResultView;

    @AttachViewStrId("ll_search_result")
    private View searchResultLayout;

    @AttachViewStrId("guideView")
    private CompositionGuideView guideView;

    private String title;
    private String content;
    private CompositionEvaluation evaluation;
    private TeacherRecommendAdapter resultAdapter;

    private RouterService moduleManager;

    private List<WaveSegment> highlights = new ArrayList<>();
    /**
     * When this equals "evaluation_from_ocr", leaving the page reopens OcrCompositionEditFragment
     * with the same title and content.
     */
    private String evaluationFrom;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            evaluationFrom = getArguments().getString("evaluation_from_edit");
            title = getArguments().getString("composition_title");
            content = getArguments().getString("composition_content");
            // May be absent. bindEvaluation then does nothing until an ACTION_ARTICLE_EVALUATION
            // result arrives.
            evaluation = (CompositionEvaluation) getArguments().getSerializable("composition_evaluation");
        }

        moduleManager = (RouterService) getActivity().getSystemService("com.cyvorio.module_manager");
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.compsition_teacher_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        backView.setOnClickListener(this);
        editView.setOnClickListener(this);
        searchResultLayout.setOnClickListener(this);

        if (TextUtils.isEmpty(title)) {
            titleView.setText("作文标题");
        } else {
            titleView.setText(title);
        }
        contentView.setText(content);
        guideView.showGuide();

        contentView.setOnSentenceListener(new UnderLineTextView.OnSentenceListener() {
            @Override
            public void onSentenceSelected(WaveSegment wordInfo, int bottom) {
                // bottom is measured inside the text view, so the view's top offset is added to
                // get a position in the scroll content. For example, bottom 400 and top 120 scroll
                // to 520.
                scrollView.smoothScrollTo(0, bottom + contentView.getTop());
                animateResultPanel(true);

                // The label prefix is three characters long, so the span 0 to 3 colours only the
                // label. The segment's audioPath field follows uncoloured.
                final SpannableString wordText = new SpannableString("点评：" + wordInfo.audioPath);
                wordText.setSpan(new ForegroundColorSpan(Color.parseColor("#873A02")), 0, 3, Spannable
                        .SPAN_EXCLUSIVE_INCLUSIVE);
                guideView.setGuideText(wordText);
                // Searches with the selected segment's text. onPreAction skips the base pre-action
                // step for this action.
                loadData(ACTION_SEARCH_RECOMMEND, 2, wordInfo.text);
            }
        });

        // Horizontal list, so the CardGalleryHelper added in onGet can page through the
        // recommendation cards sideways.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,
                false);
        resultView.setLayoutManager(layoutManager);

        bindEvaluation();
    }

    /**
     * Needs evaluation to be set. It appends to highlights rather than replacing them, and pushes
     * the combined list to the underlining view.
     */
    private void bindEvaluation() {
        if (evaluation == null) return;
        teacherCommentView.setText(evaluation.evaluationText);
        // Beautiful, maybe-good and bad sentences are combined into one list, and the same objects
        // are later un-highlighted when the panel closes.
        highlights.addAll(evaluation.beautifulSentences);
        highlights.addAll(evaluation.maybeGoodSentences);
        highlights.addAll(evaluation.badSentences);
        contentView.setUnderline(highlights);
        // Puts the underlined text on a hardware layer, because it is redrawn when highlights are
        // cleared.
        contentView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        int i = v.getId();
        // Back and edit share one path. The page always finishes, and only an OCR-originated
        // evaluation opens the editor first.
        if (i == R.id.iv_back || i == R.id.tv_edit) {
            if (TextUtils.equals(evaluationFrom, "evaluation_from_ocr")) {
                Bundle bundle = new Bundle();
                if (!TextUtils.isEmpty(title)) {
                    bundle.putString("composition_title", title);
                }
                bundle.putString("composition_content", content);
                showFragment(OcrCompositionEditFragment.class, bundle);
            }
            finish();
        } else if (i == R.id.ll_search_result) {
            animateResultPanel(false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here: it closes the panel while the panel is showing, otherwise
        // it acts like the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchResultLayout.isShown()) {
                animateResultPanel(false);
            } else {
                backView.performClick();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPreAction(int type, int cacheType) {
        if (type == ACTION_SEARCH_RECOMMEND) {
            return;
        }
        super.onPreAction(type, cacheType);
    }

    @Override
    public HttpResult onProcess(int type, int cacheType, Object... params) {
        if (type == ACTION_ARTICLE_EVALUATION) {
            // params[0] is the composition text. It is also stored in the result object passed to
            // post.
            String content = (String) params[0];
            ApiRequest apiRequest = OcrApi.buildArticleEvaluationRequest(content);
            HttpRequest<CompositionEvaluation> httpRequest = new HttpRequest<>();
            return httpRequest.post(apiRequest.url, apiRequest.params, new CompositionEvaluation(content));
        } else if (type == ACTION_SEARCH_RECOMMEND) {
            // params[0] is the selected sentence text, and the request asks for 3 recommendations.
            ApiRequest apiRequest = OcrApi.buildSearchRecommendRequest(3, (String) params[0]);
            HttpRequest<SentenceListResponse> httpRequest = new HttpRequest<>();
            return httpRequest.post(apiRequest.url, apiRequest.params, new SentenceListResponse());
        } else {
            return super.onProcess(type, cacheType, params);
        }
    }

    @Override
    public void onGet(int actionId, int cacheType, HttpResult data, Object... result) {
        super.onGet(actionId, cacheType, data, result);
        if (actionId == ACTION_ARTICLE_EVALUATION) {
            // Replaces any earlier evaluation and rebinds, which appends that evaluation's
            // sentences to highlights.
            evaluation = (CompositionEvaluation) data;
            bindEvaluation();
        } else if (actionId == ACTION_SEARCH_RECOMMEND) {
            List<Sentence> sentences = ((SentenceListResponse) data).sentences;
            OcrUtils.hideSoftInput(getActivity());

            if (sentences != null && !sentences.isEmpty()) {
                noResultView.setVisibility(View.GONE);
                resultView.setVisibility(View.VISIBLE);
                // The adapter and gallery helper are created only once, so the helper is attached
                // to the list a single time.
                if (resultAdapter == null) {
                    resultAdapter = new TeacherRecommendAdapter(getContext(), sentences);
                    resultAdapter.setListener(sentenceClickListener);
                    resultView.setAdapter(resultAdapter);
                    CardGalleryHelper cardGalleryHelper = new CardGalleryHelper(16);
                    cardGalleryHelper.attachToRecyclerView(resultView);
                } else {
                    resultAdapter.setRecommendations(sentences);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) resultView.getLayoutManager();
                    // When the list is not at the first card, for example at position 2 or at
                    // NO_POSITION (-1), it scrolls back smoothly. At position 0, a one-pixel nudge
                    // still makes the list run a scroll pass for the new data.
                    int position = layoutManager.findFirstVisibleItemPosition();
                    if (position != 0) {
                        resultView.smoothScrollToPosition(0);
                    } else {
                        resultView.scrollBy(1, 0);
                    }
                }
            } else {
                // A null or empty result shows the no-result view instead of the list.
                noResultView.setVisibility(View.VISIBLE);
                resultView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the detail scene for the tapped recommendation through the router, passing its
     * compositionId.
     */
    private TeacherRecommendAdapter.RecommendClickListener sentenceClickListener = new TeacherRecommendAdapter.RecommendClickListener() {
        @Override
        public void onRecommendClick(Sentence sentence) {
            Bundle bundle = new Bundle();
            bundle.putString("composition_id", sentence.compositionId);
            moduleManager.navigate(CompositionTeacherFragment.this, "MODULE_ID_CYVORIO_MAIN",
                    "scene_composition_detail", bundle);
        }
    };

    /**
     * Slides the panel by animating its top margin over 500 ms. Showing goes from the screen
     * height to 0, and hiding goes from 0 to the screen height, so on a 1920px screen the hide
     * ends at margin 1920.
     */
    private void animateResultPanel(final boolean show) {
        // The panel is made visible before the animation starts, so the slide can be seen in both
        // directions.
        searchResultLayout.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = show ? ValueAnimator.ofInt(DimenUtils.getScreenHeight(getActivity()), 0) : ValueAnimator.ofInt
                (0, DimenUtils.getScreenHeight(getActivity()));
        valueAnimator.setDuration(500);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (Integer) animation.getAnimatedValue();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) searchResultLayout
                        .getLayoutParams();
                layoutParams.setMargins(0, animatedValue, 0, 0);
                searchResultLayout.setLayoutParams(layoutParams);

                // The end check relies on the final update carrying the exact end value. Only then
                // is the panel hidden and every highlight cleared, and the redraw removes the
                // marks.
                if (!show && animatedValue == DimenUtils.getScreenHeight(getActivity())) {
                    searchResultLayout.setVisibility(View.GONE);
                    for (WaveSegment highlight : highlights) {
                        highlight.highlighted = false;
                    }
                    contentView.invalidate();
                }
            }
        });
        valueAnimator.start();
    }

}
