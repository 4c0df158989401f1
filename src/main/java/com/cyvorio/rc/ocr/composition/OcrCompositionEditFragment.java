/*
 * Runs an essay editor screen. It loads an essay from the fragment arguments and tracks edits with
 * a 30-second countdown that triggers an auto-save. It also shows a floating keyword bar that sits
 * just above the soft keyboard. Taps in the text and keyboard openings take the sentence at the
 * caret and send it for keyword splitting (action 10); a tapped keyword chip then searches for
 * recommended sentences (action 11), which appear in a card gallery. Requests go through the base
 * fragment's loadData, then onProcess, then onGet or onFail, keyed by action codes 10 to 15, and
 * the loadData arguments arrive in each callback as objects. Guests save to a local DAO; other
 * users save to the server and fall back to a local draft on failure.
 */
package com.cyvorio.rc.ocr.composition;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.database.DatabaseManager;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.security.MD5Util;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.database.model.Composition;
import com.cyvorio.rc.commons.database.table.HomeCompositionDao;
import com.cyvorio.rc.commons.helper.DateUtils;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.commons.widgets.CountdownTimer;
import com.cyvorio.rc.commons.widgets.SpaceItemDecoration;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrUtils;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.adapter.KeywordAdapter;
import com.cyvorio.rc.ocr.composition.adapter.ResultAdapter;
import com.cyvorio.rc.ocr.composition.bean.CompositionEvaluation;
import com.cyvorio.rc.ocr.composition.bean.CompositionInfo;
import com.cyvorio.rc.ocr.composition.model.KeywordResponse;
import com.cyvorio.rc.ocr.composition.bean.Sentence;
import com.cyvorio.rc.ocr.composition.bean.SentenceKeyword;
import com.cyvorio.rc.ocr.composition.bean.SentenceListResponse;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.composition.util.SentenceUtils;
import com.cyvorio.rc.ocr.composition.util.TextWatcherAdapter;
import com.cyvorio.rc.ocr.composition.widgets.LineHeightEditText;
import com.cyvorio.rc.ocr.widgets.FakeEditText;
import com.cyvorio.rc.ocr.widgets.ResizeRelativeLayout;
import com.cyvorio.rc.ocr.widgets.cardGallery.CardGalleryHelper;

import java.util.List;

/**
 * 作文编辑
 */
public class OcrCompositionEditFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener, ResizeRelativeLayout.OnResizeListener {

    /**
     * Baseline text for the content. An edit starts the countdown only if the text differs from
     * it. It is replaced from the arguments in onCreateImpl and from the server copy in onGet
     * action 13.
     */
    private String initialContent = "";
    private String initialTitle = "";

    @AttachViewStrId("iv_back")
    private View backButton;
    @AttachViewStrId("iv_share")
    private View shareButton;
    @AttachViewStrId("tv_title")
    private TextView titleText;

    @AttachViewStrId("resizeLayout")
    private ResizeRelativeLayout resizeLayout;
    @AttachViewStrId("layout_float_window")
    private View floatWindow;
    @AttachViewStrId("iv_close_float_window")
    private View closeFloatWindowButton;
    @AttachViewStrId("rv_keyword")
    private RecyclerView keywordList;
    @AttachViewStrId("et_title")
    private FakeEditText titleEdit;
    @AttachViewStrId("et_content")
    private LineHeightEditText contentEdit;
    @AttachViewStrId("tv_word_count")
    private TextView wordCountText;
    @AttachViewStrId("ll_search_result")
    private View searchResultLayout;
    @AttachViewStrId("tv_no_search_result")
    private View noSearchResultView;
    @AttachViewStrId("recommendRV")
    private RecyclerView recommendList;

    @AttachViewStrId("tv_save_tip")
    private TextView saveTipText;
    @AttachViewStrId("iv_teacher_entrance")
    private View teacherEntranceButton;
    @AttachViewStrId("iv_teacher_entrance2")
    private View teacherEntranceButton2;

    /**
     * Height recorded the first time the layout shrinks; zero means it has not been measured yet.
     * The float window's bottom edge is pinned to this value.
     */
    private int keyboardTop;
    /**
     * Set to true in onGet action 11, where search results hide the keyboard on purpose. This
     * stops the following layout growth in onResize from closing the float window.
     * checkComposition clears it.
     */
    private boolean keyboardShown;
    private KeywordAdapter keywordAdapter;
    private ResultAdapter recommendAdapter;
    private CardGalleryHelper galleryHelper;
    /**
     * Trimmed sentence around the caret, set by checkComposition or by a tap on keyword position
     * 1. highlightKeyword locates the query inside it, and checkComposition resets text colour
     * only when it is non-empty.
     */
    private String selectedKeyword;
    private CountdownTimer countdownTimer;
    private HomeCompositionDao compositionStore;
    private RouterService moduleManager;

    private String fromSource;
    /**
     * Essay passed in as "composition_info", or created by saveDraft on the first local save. It
     * is reused afterwards, so later drafts update the same record.
     */
    private Composition compositionInfo;

    /**
     * Essay id. An empty value means the essay was never saved, which handleBack uses to skip
     * deletion. A successful server save (action 12) replaces it with the returned id.
     */
    private String compositionId;

    /**
     * 文章点击事件
     */
    ResultAdapter.ResultActionListener recommendItemListener = new ResultAdapter.ResultActionListener() {
        @Override
        public void onCollectClick(Sentence sentence) {
            // Collecting only shows a toast; no state changes.
            ToastUtils.showToast(getContext(), "收藏");
        }

        @Override
        public void onCopyClick(Sentence sentence) {
            // Puts the sentence text on the system clipboard as plain text under a fixed label,
            // then confirms with a toast.
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("Label", sentence.content));
            ToastUtils.showToast(getContext(), "已复制至粘贴板");
        }

        @Override
        public void onSentenceClick(Sentence sentence) {
            // Routes to the main module's detail scene and passes the id of the essay the sentence
            // came from.
            Bundle args = new Bundle();
            args.putString("composition_id", sentence.compositionId);
            moduleManager.navigate(OcrCompositionEditFragment.this, "MODULE_ID_CYVORIO_MAIN", "scene_composition_detail", args);
        }
    };

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // A full Composition argument takes priority. Otherwise id, title and content come as
        // separate string extras. Without arguments the initial strings stay empty.
        if (getArguments() != null) {
            fromSource = getArguments().getString("composition_from");
            compositionInfo = (Composition) getArguments().getSerializable("composition_info");
            if (compositionInfo != null) {
                compositionId = compositionInfo.compositionId;
                initialTitle = compositionInfo.title;
                initialContent = compositionInfo.content;
            } else {
                compositionId = getArguments().getString("composition_id");
                initialTitle = getArguments().getString("composition_title");
                initialContent = getArguments().getString("composition_content");
            }
        }
        // The router comes from the activity's getSystemService under a custom name, so the host
        // activity must answer that key. onSentenceClick needs it.
        moduleManager = (RouterService) getActivity().getSystemService("com.cyvorio.module_manager");
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.compsition_edit_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Each of these buttons is handled by the id switch in onClick.
        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        resizeLayout.setOnResizeListener(this);
        closeFloatWindowButton.setOnClickListener(this);

        teacherEntranceButton.setOnClickListener(this);
        teacherEntranceButton2.setOnClickListener(this);

        // A tap on the content runs checkComposition 300 ms later rather than at once; see
        // delayClickListener.
        contentEdit.setOnClickListener(delayClickListener);
        contentEdit.setTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Each change recounts characters and hides the saved-state tip.
                updateWordCount(s.toString());

                // 重新倒计时
                countdownTimer.setTotalSeconds(30);

                // 保存状态提示隐藏
                saveTipText.setVisibility(View.GONE);
                // The timer starts only when the text differs from the baseline and it is not
                // already running. An edit that restores the baseline text does not start a save.
                if (!TextUtils.equals(s.toString(), initialContent) && !countdownTimer.isRunning()) {
                    countdownTimer.start();
                }
            }
        });

        // Horizontal keyword chip row with 10 dp and 8 dp item spacing.
        keywordList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        keywordList.addItemDecoration(new SpaceItemDecoration(DimenUtils.dpToPx(10), DimenUtils.dpToPx(8)));
        keywordAdapter = new KeywordAdapter(getContext());
        keywordAdapter.setOnKeywordClickListener(new KeywordAdapter.OnKeywordClickListener() {
            @Override
            public void onKeywordClick(int position, SentenceKeyword data) {
                String query;
                // Position 1 is special. Instead of its own text, the query is the whole sentence
                // extracted at the current caret, and selectedKeyword becomes that sentence. Every
                // other position searches by the chip text.
                if (position == 1) {
                    int startIndex = contentEdit.getSelectionStart();
                    String content = contentEdit.getText().toString();
                    // 在编辑器中提取一个完整的句子
                    selectedKeyword = SentenceUtils.extractSentence(content, startIndex);
                    LogUtils.log(selectedKeyword);
                    query = selectedKeyword;
                } else {
                    query = data.text;
                }
                // An empty query, such as a caret on a blank line, sends no request and changes no
                // highlight.
                if (TextUtils.isEmpty(query)) {
                    return;
                }
                // loadData(11, 2, position, query) reaches onProcess as objects[0] = int position
                // and objects[1] = query, so the argument order must match those casts.
                highlightKeyword(query);
                loadData(11, 2, position, query);
            }
        });
        keywordList.setAdapter(keywordAdapter);

        // 推荐文章点击列表
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // Recommended sentences scroll horizontally; the adapter and gallery helper are attached
        // on the first results in onGet.
        recommendList.setLayoutManager(manager);

        // 倒计时
        countdownTimer = new CountdownTimer();
        // Auto-save delay, in seconds.
        countdownTimer.setTotalSeconds(30);
        countdownTimer.setListener(new CountdownTimer.OnCountdownListener() {
            @Override
            public void onStart(int i) {
            }

            @Override
            public void onTick(int i) {
                LogUtils.log("倒计时：" + i);
            }

            @Override
            public void onFinish(int i) {
                // The callback can arrive after the screen is closing, so nothing is saved once
                // the activity is gone or finishing.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // The timer is cancelled before saving. Guests write a local draft; other users
                // save to the server with back = false, so the screen stays open.
                countdownTimer.cancel();
                if (LoginHelper.isGuest()) {
                    saveDraft();
                } else {
                    saveComposition(false);
                }
            }
        });

        // setContent also sets the initial word count.
        setTitle(initialTitle);
        setContent(initialContent);
        // The last-saved label is shown only when the passed essay has a positive update time.
        // saveDraft stores that time in seconds.
        if (compositionInfo != null && compositionInfo.updateTime > 0) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText("上次保存时间：" + DateUtils.formatDateTime(compositionInfo.updateTime));
        }

        // The DAO is needed later by saveDraft and by the guest branch of handleBack.
        compositionStore = DatabaseManager.getInstance().getDao(HomeCompositionDao.class);
    }

    private void setTitle(String title) {
        // A null or empty title leaves the field untouched, so an empty server title in action 13
        // does not clear the existing text.
        if (!TextUtils.isEmpty(title)) {
            titleEdit.setText(title);
        }
    }

    private void setContent(String content) {
        // Same rule for content; the word count is updated only when content is present.
        if (!TextUtils.isEmpty(content)) {
            contentEdit.setText(content);
            updateWordCount(content);
        }
    }

    private void highlightKeyword(String query) {
        // Without a stored sentence there is nothing to anchor the highlight, so the call does
        // nothing.
        if (selectedKeyword == null) {
            return;
        }
        int selection = contentEdit.getSelectionStart();
        try {
            String content = contentEdit.getText().toString();
            int indexSentence = content.indexOf(selectedKeyword);
            int index = indexSentence + selectedKeyword.indexOf(query);
            if (index < 0 || index > content.length() - 1) {
                return;
            }
            // Setting a fresh SpannableString drops any earlier highlight, so at most one span
            // exists. The caret saved before setText is restored afterwards.
            SpannableString spannable = new SpannableString(content);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#48aef5"));
            spannable.setSpan(colorSpan, index, index + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            contentEdit.setText(spannable);
            contentEdit.setSelection(selection);
        } catch (Exception e) {
            // Span or selection errors are printed and the text is left as it was.
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void resetTextColor() {
        // Recolours the whole text in one base colour, which removes the keyword highlight. The
        // caret position is kept across the setText.
        int selectionStart = contentEdit.getSelectionStart();
        String text = contentEdit.getText().toString();
        SpannableString spannable = new SpannableString(text);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#61687d"));
        spannable.setSpan(colorSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentEdit.setText(spannable);
        contentEdit.setSelection(selectionStart);
    }


    /**
     * A smaller height means the keyboard opened. On the first shrink, after 100 ms, the new
     * height is stored in keyboardTop and the float window gets topMargin = keyboardTop - window
     * height (for example 1200 - 150 = 1050 px). The window is then shown, the teacher buttons are
     * swapped, and the caret sentence is checked. Later shrinks only show the window again without
     * re-measuring.
     */
    @Override
    public void onResize(int w, int h, int oldw, int oldh) {
        if (h < oldh) {
            if (keyboardTop == 0) {
                resizeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keyboardTop = h;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) floatWindow.getLayoutParams();
                        params.topMargin = keyboardTop - params.height;
                        floatWindow.setLayoutParams(params);
                        floatWindow.setVisibility(View.VISIBLE);
                        teacherEntranceButton.setVisibility(View.VISIBLE);
                        teacherEntranceButton2.setVisibility(View.GONE);

                        checkComposition();
                    }
                }, 100);
            } else {
                floatWindow.setVisibility(View.VISIBLE);
                teacherEntranceButton.setVisibility(View.VISIBLE);
                teacherEntranceButton2.setVisibility(View.GONE);
            }
        } else {
            // Layout growth means the keyboard closed. It hides the keyword and result UI unless
            // the close came from search results (keyboardShown).
            if (!keyboardShown) {
                floatWindow.setVisibility(View.GONE);
                teacherEntranceButton.setVisibility(View.GONE);
                teacherEntranceButton2.setVisibility(View.VISIBLE);
                searchResultLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Defers the caret-sentence check by 300 ms on the shared thread helper instead of running it
     * inside the click callback.
     */
    private View.OnClickListener delayClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            // Reports the click to the instrumentation agent before handling it.
            VdsAgent.onClick(this, v);
            ThreadUtil.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkComposition();
                }
            }, 300);
        }
    };

    private void checkComposition() {
        // Clears the flag, so the next keyboard close hides the float window again.
        keyboardShown = false;
        // 刷新前先重置文本颜色
        if (!TextUtils.isEmpty(selectedKeyword)) {
            resetTextColor();
        }

        // 找出当前光标所在的句子内容
        int startIndex = contentEdit.getSelectionStart();
        String content = contentEdit.getText().toString();
        // selectedKeyword keeps the text before the indentation is removed, so highlightKeyword
        // can still find it verbatim in the editor.
        String sentence = SentenceUtils.extractSentence(content, startIndex);
        sentence = sentence.trim();
        selectedKeyword = sentence;
        // Removes the doubled full-width spaces used as paragraph indentation before the sentence
        // is sent for keyword splitting.
        if (!TextUtils.isEmpty(sentence) && sentence.contains("　　")) {
            sentence = sentence.replace("　　", "");
        }
        keywordAdapter.resetKeywords();
        // The chips are reset first, so an empty sentence leaves the bar empty and sends no
        // request.
        if (TextUtils.isEmpty(sentence)) {
            return;
        }
        LogUtils.log(sentence);
        // The sentence becomes objects[0] in both onProcess and onGet, where appendKeywords
        // receives it with the returned keywords.
        loadData(10, 2, sentence);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Closing the window hides the keyboard and the search results, removes the highlight and
        // swaps back to the second teacher button.
        if (v.getId() == R.id.iv_close_float_window) {
            OcrUtils.hideSoftInput(getActivity());

            floatWindow.setVisibility(View.GONE);
            resetTextColor();
            teacherEntranceButton.setVisibility(View.GONE);
            teacherEntranceButton2.setVisibility(View.VISIBLE);
            searchResultLayout.setVisibility(View.GONE);
        } else if (v.getId() == R.id.iv_back) {
            handleBack();
        } else if (v.getId() == R.id.iv_share) {
            String title = titleEdit.getText().toString();
            String content = contentEdit.getText().toString();
            // Sharing needs a title or content. Both strings go to the share fragment, which opens
            // as a popup.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
                ToastUtils.showToast(getContext(), "空空如也哦");
                return;
            }
            OcrUtils.hideSoftInput(getActivity());
            Bundle args = new Bundle();
            args.putString("composition_title", title);
            args.putString("composition_content", content);
            CompositionShareFragment shareFragment = (CompositionShareFragment) newFragment(getActivity(), CompositionShareFragment.class);
            shareFragment.setArguments(args);
            showPopFragment(shareFragment);
        } else if (v.getId() == R.id.iv_teacher_entrance || v.getId() == R.id.iv_teacher_entrance2) {
            String title = titleEdit.getText().toString();
            String content = contentEdit.getText().toString();
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
                ToastUtils.showToast(getContext(), "空空如也哦");
                return;
            }

            // An evaluation requires a network connection. Title and content are passed to
            // loadData, but onProcess sends only the content; onGet forwards both to the teacher
            // screen.
            if (!NetworkUtil.isNetworkAvailable(getContext())) {
                com.cyvorio.rc.commons.helper.ToastUtils.showToast(getContext(), "网络中断，请稍后重试");
                return;
            }

            OcrUtils.hideSoftInput(getActivity());
            loadData(15, 2, title, content);
        }
    }

    @Override
    public void onPreAction(int action, int type) {
        // Keyword search (action 11) skips the base pre-action step; every other action goes
        // through it.
        if (action == 11) {
            return;
        }
        super.onPreAction(action, type);
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... objects) {

        /**
         * 句子拆词
         */
        if (action == 10) {
            ApiRequest request = OcrApi.buildResolveSentenceRequest((String) objects[0]);
            return new HttpRequest<KeywordResponse>().post(request.url, request.params, new KeywordResponse());

        }
        /**
         * 词搜索
         */
        else if (action == 11) {
            // objects[0] must be an Integer chip position and objects[1] the query string.
            ApiRequest request = OcrApi.buildSearchRecommendRequest((int) objects[0], (String) objects[1]);
            return new HttpRequest<SentenceListResponse>().post(request.url, request.params, new SentenceListResponse());
        }
        /**
         * 保存
         */
        else if (action == 12) {
            // The back flag in objects[2] is read only in onGet and onFail. The request uses the
            // current compositionId, which is null or empty for an essay that was never saved.
            String title = (String) objects[0];
            String content = (String) objects[1];
            ApiRequest request = OcrApi.buildSaveCompositionRequest(compositionId, title, content);
            return new HttpRequest<CompositionInfo>().post(request.url, request.params, new CompositionInfo());
        }
        /**
         * 我的作文信息
         */
        else if (action == 13) {
            // Uses the current compositionId; the reply becomes the new baseline in onGet.
            ApiRequest request = OcrApi.buildMyCompositionInfoRequest(compositionId);
            return new HttpRequest<Composition>().post(request.url, request.params, new Composition());
        }
        /**
         * 删除我的作文
         */
        else if (action == 14) {
            // Deletes the id passed as objects[0] by handleBack.
            ApiRequest request = OcrApi.buildDeleteMyCompositionRequest((String) objects[0]);
            return new HttpRequest<CompositionInfo>().post(request.url, request.params, new CompositionInfo());
        }
        /**
         * 获取作文评价
         */
        else if (action == 15) {
            String content = (String) objects[1];
            ApiRequest request = OcrApi.buildArticleEvaluationRequest(content);
            // The evaluation bean is built with the content so the parsed result carries the text
            // it was made for.
            return new HttpRequest<CompositionEvaluation>().post(request.url, request.params, new CompositionEvaluation(content));
        }
        return super.onProcess(action, type, objects);
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... objects) {
        super.onGet(action, type, result, objects);
        if (action == 10) {
            KeywordResponse response = (KeywordResponse) result;
            // Keywords are added under the sentence they were split from.
            keywordAdapter.appendKeywords((String) objects[0], response.keywords);

        } else if (action == 11) {
            // Results that arrive after the float window was closed are dropped.
            if (!floatWindow.isShown()) {
                return;
            }
            List<Sentence> results = ((SentenceListResponse) result).sentences;
            // Hides the keyboard and marks the close as intended, so onResize keeps the float
            // window visible.
            OcrUtils.hideSoftInput(getActivity());
            keyboardShown = true;
            searchResultLayout.setVisibility(View.VISIBLE);

            // An empty or missing list shows the no-result view in place of the gallery.
            if (results == null || results.isEmpty()) {
                noSearchResultView.setVisibility(View.VISIBLE);
                recommendList.setVisibility(View.GONE);
                return;
            }
            noSearchResultView.setVisibility(View.GONE);
            recommendList.setVisibility(View.VISIBLE);
            // The first results create the adapter and a gallery helper (argument 32); later
            // results reuse them and only replace the data.
            if (recommendAdapter == null) {
                recommendAdapter = new ResultAdapter(getContext(), results);
                recommendAdapter.setListener(recommendItemListener);
                recommendList.setAdapter(recommendAdapter);

                galleryHelper = new CardGalleryHelper(32);
                galleryHelper.attachToRecyclerView(recommendList);
            } else {
                recommendAdapter.setResults(results);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recommendList.getLayoutManager();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // After new data the list returns to the start. If it is already at position 0, a
                // 1-pixel horizontal scroll is issued instead.
                if (firstVisibleItemPosition != 0) {
                    recommendList.smoothScrollToPosition(0);
                } else {
                    recommendList.scrollBy(1, 0);
                }
            }

        } else if (action == 12) {
            // The back flag is the third loadData argument. When true, the screen closes and the
            // label is not updated.
            boolean back = (boolean) objects[2];
            if (back) {
                finish();
                return;
            }
            showSaveTip(false);
            CompositionInfo info = (CompositionInfo) result;
            // The server id is adopted, so later saves update the same essay.
            compositionId = info.compositionId;
            titleText.setVisibility(View.VISIBLE);
            titleText.setText("上次保存时间：" + DateUtils.formatDateTime(info.updateTime));
        } else if (action == 13) {
            Composition composition = (Composition) result;
            // The server copy becomes the new baseline for change detection.
            initialTitle = composition.title;
            initialContent = composition.content;
            setTitle(initialTitle);
            setContent(initialContent);
        } else if (action == 14) {
            finish();
        }
        // Action 15 opens the teacher screen with the title, the content, the evaluation and a
        // source flag.
        if (action == 15) {
            CompositionEvaluation evaluation = (CompositionEvaluation) result;
            Bundle bundle = new Bundle();
            bundle.putString("evaluation_from_edit", "evaluation_from_edit");
            bundle.putString("composition_title", (String) objects[0]);
            bundle.putString("composition_content", (String) objects[1]);
            bundle.putSerializable("composition_evaluation", evaluation);
            showFragment(CompositionTeacherFragment.class, bundle);
        }
    }

    @Override
    public void onFail(int action, int type, HttpResult result, Object... objects) {
        super.onFail(action, type, result, objects);
        if (action == 12) {
            // A failed server save falls back to a local draft and still honours the back flag.
            saveDraft();
            boolean back = (boolean) objects[2];
            if (back) {
                finish();
            }
        } else if (action == 14) {
            // A failed delete still closes the screen.
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The hardware back key goes through the same save-or-delete path and is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handleBack();
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * 点击返回键退出操作
     */
    private void handleBack() {
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();
        // With both fields empty, a never-saved essay just closes. A guest's saved essay is
        // deleted locally and the screen closes. A user's essay is deleted on the server, and
        // onGet or onFail closes the screen.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(content)) {
            if (TextUtils.isEmpty(compositionId)) {
                finish();
            } else {
                if (LoginHelper.isGuest()) {
                    compositionStore.deleteByCompositionId(compositionId);
                    finish();
                } else {
                    loadData(14, 2, compositionId);
                }
            }
            return;
        }
        // Non-empty text is kept: guests save a draft and close at once; users save to the server,
        // and the close follows in onGet or onFail.
        if (LoginHelper.isGuest()) {
            saveDraft();
            finish();
        } else {
            saveComposition(true);
        }
    }

    /**
     * 保存作文
     */
    private void saveComposition(boolean back) {
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();

        // The saving tip animates in now; onGet action 12 shows the saved state, while onFail
        // saves a local draft.
        showSaveTip(true);
        loadData(12, 2, title, content, back);
    }

    /**
     * 保存草稿
     */
    private void saveDraft() {
        String title = titleEdit.getText().toString();
        String content = contentEdit.getText().toString();

        showSaveTip(true);

        // The first local save creates the record. Its note is the login account, or "0" when that
        // is empty. addTime is in seconds. Guests get an MD5 of the current millisecond time as
        // the id; other users get "0".
        if (compositionInfo == null) {
            compositionInfo = new Composition();
            compositionInfo.note = TextUtils.isEmpty(LoginHelper.getLoginAccount()) ? "0" : LoginHelper.getLoginAccount();
            compositionInfo.addTime = System.currentTimeMillis() / 1000;
            if (LoginHelper.isGuest()) {
                compositionInfo.compositionId = MD5Util.md5("" + System.currentTimeMillis());
            } else {
                compositionInfo.compositionId = "0";
            }
        }
        // Every save refreshes the update time, title and content, then writes the same record
        // through the DAO.
        compositionInfo.updateTime = System.currentTimeMillis() / 1000;
        compositionInfo.title = title;
        compositionInfo.content = content;
        compositionStore.saveComposition(compositionInfo);

        // The local write runs before this line, so the saved tip and label follow right after the
        // saving tip.
        showSaveTip(false);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("上次保存时间：" + DateUtils.formatDateTime(compositionInfo.updateTime));
    }

    /**
     * 字数统计
     */
    private void updateWordCount(String content) {
        int count = 0;
        if (!TextUtils.isEmpty(content)) {
            // Counts characters after removing newlines, ASCII spaces and full-width spaces.
            // Example: "Hi 你好\n" becomes "Hi你好", giving 4.
            content = content.replace("\n", "");
            content = content.replace(" ", "");
            content = content.replace("　", "");
            count = content.length();
        }
        wordCountText.setText("共" + count);
    }

    /**
     * 显示自动保存状态变化动画
     */
    private void showSaveTip(final boolean showAsSaving) {
        saveTipText.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator;
        // Saving moves the tip's top margin from 27 dp to 50 dp; saved moves it back from 50 dp to
        // 27 dp, over 500 ms.
        if (showAsSaving) {
            valueAnimator = ValueAnimator.ofInt(DimenUtils.dpToPx(27), DimenUtils.dpToPx(50));
            saveTipText.setText("自动保存中");
        } else {
            valueAnimator = ValueAnimator.ofInt(DimenUtils.dpToPx(50), DimenUtils.dpToPx(27));
            saveTipText.setText("已自动保存");
        }
        valueAnimator.setDuration(500);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int animatedValue = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) saveTipText.getLayoutParams();
                params.setMargins(0, animatedValue, 0, 0);
                saveTipText.setLayoutParams(params);
                // The last animated value equals the end value, so the saved tip hides when its
                // animation finishes.
                if (!showAsSaving && animatedValue == DimenUtils.dpToPx(27)) {
                    saveTipText.setVisibility(View.GONE);
                }
            }
        });
        valueAnimator.start();
    }

    @Override
    public void finish() {
        // The timer is released so no auto-save fires after leaving. The null check covers a
        // finish before onViewCreatedImpl created the timer.
        if (countdownTimer != null) {
            countdownTimer.release();
        }
        super.finish();
    }

    @Override
    public void onDestroyImpl() {
        // The same release on destroy covers paths that do not pass through finish.
        if (countdownTimer != null) {
            countdownTimer.release();
        }
        super.onDestroyImpl();
    }
}
