/*
 * Search screen for writing material: a keyword can be typed, spoken, or picked from the hot-word
 * or history chips, and it runs a server search whose results show in a list that can be filtered
 * by category, opened, shared or collected. Requests go through loadData with action codes 10 to
 * 13; onProcess builds and posts the HTTP request for each code, and onGet or onFail apply the
 * outcome to the views. The last search response is kept in searchResult, so a category change
 * refilters it without a new request. Recent keywords persist in AppPrefs as one comma-separated
 * string. Voice input runs while the record view is pressed, and that view appears when the layout
 * shrinks, as when the soft keyboard opens.
 */
package com.cyvorio.ocr.modules.composition;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.solsabex.framework.utils.BaseApp;
import com.solsabex.framework.utils.DimenUtils;
import com.solsabex.framework.utils.NetworkUtil;
import com.solsabex.framework.utils.ThreadUtil;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.AsrHelper;
import com.cyvorio.ocr.modules.composition.adapter.MaterialCategoryAdapter;
import com.cyvorio.ocr.modules.composition.adapter.MaterialSearchAdapter;
import com.cyvorio.ocr.modules.composition.dialog.IdiomDetailDialog;
import com.cyvorio.ocr.modules.composition.dialog.MaterialShareFragment;
import com.cyvorio.ocr.modules.model.HotwordListResult;
import com.cyvorio.ocr.modules.model.MaterialInfo;
import com.cyvorio.ocr.modules.model.OnlineXmindInfo;
import com.cyvorio.ocr.modules.model.SearchResult;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.service.permission.PermissionListener;
import com.cyvorio.rc.commons.service.permission.PermissionService;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.OcrUtils;
import com.cyvorio.rc.ocr.composition.CompositionShareFragment;
import com.cyvorio.rc.ocr.composition.bean.CompositionInfo;
import com.cyvorio.rc.ocr.composition.bean.SentenceKeyword;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.composition.widgets.AutoFlowLayout;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.widgets.ResizeRelativeLayout;
import com.youdao.ydasr.AsrListener;
import com.youdao.ydasr.asrengine.model.AsrResult;
import com.youdao.ydasr.asrengine.model.AsrResultCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;

public class CompositionSearchFragment extends BaseUIFragment<BoxFragmentDelegate> implements TextWatcher, View.OnClickListener, View.OnTouchListener, ResizeRelativeLayout.OnResizeListener {
    @AttachViewStrId("rv_result")
    private RecyclerView resultList;

    @AttachViewId(R.id.rv_filter)
    RecyclerView filterList;
    @AttachViewStrId("et_input")
    private EditText inputEditText;
    @AttachViewStrId("iv_clear_input")
    private View clearInputView;
    @AttachViewStrId("tv_back")
    private View backView;
    @AttachViewStrId("view_empty")
    private View emptyView;
    @AttachViewStrId("layout_word")
    private View wordLayout;
    @AttachViewStrId("layout_hotword")
    private View hotwordLayout;
    @AttachViewStrId("iv_change_hotword")
    private View changeHotwordView;
    @AttachViewStrId("hotword_container")
    private AutoFlowLayout hotwordContainer;
    @AttachViewStrId("layout_history")
    private View historyLayout;
    @AttachViewStrId("iv_clear_history")
    private View clearHistoryView;
    @AttachViewStrId("history_container")
    private AutoFlowLayout historyContainer;

    @AttachViewStrId("tv_record")
    private TextView recordView;

    @AttachViewStrId("resizeLayout")
    private ResizeRelativeLayout resizeLayout;

    /**
     * Top edge of the shrunk layout in pixels, captured on the first shrink in onResize. Zero
     * means it has not been measured yet, so the record view still needs positioning.
     */
    private int keyboardTop;

    private MaterialSearchAdapter searchAdapter;
    /**
     * Current search word, set just before each startSearch call and read by doSearch for both the
     * request and the history update.
     */
    private String keyword;

    private AsrHelper asrHelper;

    private PermissionService permissionManager;
    private NewCommonDialog permissionDialog;
    private OnlineXmindInfo sourceInfo;
    private int grade;
    /**
     * Category type picked in the filter row. It starts at 0, which filterResults treats as no
     * filter, and it is reapplied to every new search response.
     */
    private int selectedType;

    /**
     * Choosing a category stores its type so later searches keep it, then immediately refilters
     * the results already loaded.
     */
    private MaterialCategoryAdapter.CategorySelectListener filterSelectListener = new MaterialCategoryAdapter.CategorySelectListener() {
        @Override
        public void onCategorySelected(SentenceKeyword category) {
            selectedType = category.type;
            filterResults(category.type);
        }
    };

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // The permission listener registered here is removed again in onDestroyImpl, so each
        // fragment instance adds exactly one.
        permissionManager = (PermissionService) getSystemService("service_permission");
        permissionManager.getListeners().addListener(permissionListener);
        if (getArguments() != null) {
            // Grade is sent with every material search in onProcess. The source info supplies the
            // category keywords for the filter row built in onViewCreatedImpl.
            grade = getArguments().getInt("grade");
            sourceInfo = (OnlineXmindInfo) getArguments().getSerializable("OnlineXmindUrlInfo");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.compsition_search, null);
    }

    private SearchResult searchResult;

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        asrHelper = new AsrHelper();
        asrHelper.init(getActivity(), asrListener);
        resizeLayout.setOnResizeListener(this);
        backView.setOnClickListener(this);
        clearInputView.setOnClickListener(this);
        backView.setOnClickListener(this);
        changeHotwordView.setOnClickListener(this);
        clearHistoryView.setOnClickListener(this);
        inputEditText.addTextChangedListener(this);
        // Only the keyboard's search action is consumed. Input that is blank after trimming shows
        // a prompt instead of searching, and other actions return false so default handling
        // continues.
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    CharSequence text = inputEditText.getText().toString().trim();
                    if (!TextUtils.isEmpty(text)) {
                        keyword = text.toString();
                        startSearch();
                    } else {
                        ToastUtils.showToast(getContext(), "请填写搜索内容");
                    }
                    return true;
                }
                return false;
            }
        });
        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @Instrumented
            public void onFocusChange(View v, boolean hasFocus) {
                VdsAgent.onFocusChange(this, v, hasFocus);
                // Focusing the input swaps the results or empty view back to the hot-word and
                // history panel. For this reason doSearch clears focus before showing results.
                if (hasFocus) {
                    wordLayout.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
        recordView.setOnTouchListener(this);

        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        searchAdapter = new MaterialSearchAdapter();
        searchAdapter.setEnableLoadMore(false);
        searchAdapter.setOnClickListener(new MaterialSearchAdapter.MaterialClickListener() {
            @Override
            public void onItemClick(MaterialInfo info) {
                // Type 1 is a composition, which opens a full detail page by id. Any other type
                // shows the idiom dialog built from the serialized item.
                if (info.type == 1) {
                    openCompositionDetail(info.id);
                } else {
                    showIdiomDetail(info);
                }
            }

            @Override
            public void onShareClick(MaterialInfo info) {
                openMaterialShare(info);
            }

            // The request chosen follows the current state: 13 uncollects an item already
            // collected, and 12 collects one that is not. onGet flips the flag only after the
            // request succeeds.
            @Override
            public void onCollectClick(MaterialInfo info) {
                if (info.collected) {
                    loadData(13, 2, info);
                } else {
                    loadData(12, 2, info);
                }
            }
        });
        resultList.setAdapter(searchAdapter);

        filterList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Without source keywords the filter row gets no adapter, so no category can be chosen and
        // selectedType stays 0.
        if (sourceInfo != null && sourceInfo.keywords != null) {
            MaterialCategoryAdapter mca = new MaterialCategoryAdapter(getContext(), sourceInfo.keywords);
            mca.setListener(filterSelectListener);
            filterList.setAdapter(mca);
        }

        // Hot words are requested and the stored history is drawn as soon as the view exists, so
        // the word panel is filled before any search.
        loadData(11, 2);
        loadHistory();
    }

    private void openMaterialShare(MaterialInfo info) {
        BaseUIFragment fragment;
        Bundle bundle = new Bundle();
        // Compositions are shared as plain title and content strings. Other material types pass
        // the whole MaterialInfo to a different share fragment.
        if (info.type == 1) {
            bundle.putString("composition_title", info.title);
            bundle.putString("composition_content", info.content);
            fragment = newFragment(getActivity(), CompositionShareFragment.class);
        } else {
            bundle.putSerializable("materialInfo", info);
            fragment = newFragment(getActivity(), MaterialShareFragment.class);
        }
        fragment.setArguments(bundle);
        showPopFragment(fragment);
    }

    private void openCompositionDetail(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("composition_id", id);
        showFragment(OcrCompositionDetailFragment.class, bundle);
    }

    private void showIdiomDetail(MaterialInfo info) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("materialInfo", info);
        IdiomDetailDialog dialog = (IdiomDetailDialog) FrameDialog.create(getActivity(),
                IdiomDetailDialog.class, 0, bundle);
        dialog.show(this);
    }

    /**
     * Type 0 reuses the full material list as is. Any other type copies only the matching items
     * into a new list. For example, types [1,2,2] with type 2 give two items, and type 5 gives an
     * empty list. It does nothing when there is no search result, such as after the input has been
     * cleared.
     */
    private void filterResults(int type) {
        if (searchResult == null || searchResult.materials == null) {
            return;
        }
        List<MaterialInfo> lm;
        if (type == 0) {
            lm = searchResult.materials;
        } else {
            lm = new ArrayList<>();
            for (MaterialInfo info : searchResult.materials) {
                if (info.type == type) {
                    lm.add(info);
                }
            }
        }
        searchAdapter.setNewData(lm);
    }

    /**
     * The stored string ends with a comma. split drops the trailing empty piece, and reversing
     * puts the newest search first: "a,b,c," is shown as c, b, a.
     */
    private void loadHistory() {
        final String history = AppPrefs.getString("compsition_search_word");
        if (!TextUtils.isEmpty(history)) {
            historyLayout.setVisibility(View.VISIBLE);
            List<String> list = Arrays.asList(history.split(","));
            Collections.reverse(list);
            fillFlowLayout(historyContainer, list);
        } else {
            historyLayout.setVisibility(View.GONE);
        }
    }

    private void doSearch() {
        // Without a network it stops here, so neither the request nor the history update happens.
        if (!NetworkUtil.isNetworkAvailable(getContext())) {
            ToastUtils.showToast(getContext(), "暂无网络，请稍后重试");
            return;
        }
        // Clearing focus and hiding the keyboard must happen before results appear. Otherwise the
        // focus listener would switch back to the word panel.
        inputEditText.clearFocus();
        OcrUtils.hideSoftInput(getActivity());
        wordLayout.setVisibility(View.GONE);
        // The same keyword is passed as the item so onProcess can read it as items[0] when
        // building the search request.
        loadData(10, 2, keyword);
        String history = AppPrefs.getString("compsition_search_word");
        // Each history entry is stored followed by a comma, so matching ",keyword," (with a comma
        // put in front of the whole string) removes an earlier copy of the same word only. The
        // word is then appended at the end, which keeps the newest search last and keeps the list
        // free of duplicates.
        if (("," + history).contains("," + keyword + ",")) {
            // Example: with history "a,b," and keyword "a", ",a,b," becomes ",b,", and dropping
            // the leading comma leaves "b,". The append below then gives "b,a,".
            history = ("," + history).replace("," + keyword + ",", ",").substring(1);
        }
        history = history + keyword + ",";
        String[] working = history.split(",");
        // Each search adds at most one entry, so removing the oldest entry (everything up to the
        // first comma) whenever there are 13 brings the list back to 12.
        if (working.length > 12) {
            history = history.substring(history.indexOf(",") + 1);
        }
        AppPrefs.putString("compsition_search_word", history);
        // Redrawing right away shows the new keyword at the front of the history chips.
        loadHistory();
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... items) {
        if (11 == action) {
            // Action 11 loads hot words and ignores items. The returned HotwordListResult is what
            // onGet reads for the chips.
            ApiRequest auth = OcrApi.buildHotWordsRequest();
            HttpRequest request = new HttpRequest<>();
            return request.post(auth.url, auth.params, new HotwordListResult());
        } else if (10 == action) {
            // Action 10 is the material search. The keyword arrives in items[0] and the grade
            // comes from the fragment arguments.
            String keyword = (String) items[0];
            ApiRequest auth = OcrApi.buildSearchSourceMaterialRequest(keyword, grade);
            HttpRequest request = new HttpRequest<>();
            return request.post(auth.url, auth.params, new SearchResult());
        } else if (12 == action) {
            MaterialInfo info = (MaterialInfo) items[0];
            ApiRequest apiRequest;
            if (info.type == 1) {
                // Only the first 30 characters of a composition are sent when collecting it. A
                // 100-character text sends 30, and a 12-character text is sent whole.
                String content = info.content.substring(0, Math.min(30, info.content.length()));
                apiRequest = OcrApi.buildCollectCompositionRequest(info.id, info.title, content, info.tagsJson);
            } else {
                apiRequest = OcrApi.buildCollectSourceMaterialRequest(info.id, info.type, info.title, info.content, info.source);
            }
            HttpRequest request = new HttpRequest<>();
            return request.post(apiRequest.url, apiRequest.params, new CompositionInfo());
        } else if (13 == action) {
            MaterialInfo info = (MaterialInfo) items[0];
            ApiRequest apiRequest;
            if (info.type == 1) {
                apiRequest = OcrApi.buildDeleteCollectCompositionRequest(info.id);
            } else {
                JSONArray array = new JSONArray();
                // Source materials are uncollected by an "id|type" key inside a JSON array. For
                // example, id 42 with type 2 is sent as ["42|2"].
                array.put(info.id + "|" + info.type);
                apiRequest = OcrApi.buildDeleteCollectSourceMaterialRequest(array.toString());
            }
            HttpRequest request = new HttpRequest<>();
            return request.post(apiRequest.url, apiRequest.params, new CompositionInfo());
        }
        // Action codes this class does not handle fall through to the base implementation.
        return super.onProcess(action, type, items);
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... items) {
        super.onGet(action, type, result, items);
        if (11 == action) {
            hotwordLayout.setVisibility(View.VISIBLE);
            HotwordListResult hlr = (HotwordListResult) result;
            // Each hot-word reload, including a tap on the change button, replaces all chips,
            // because fillFlowLayout clears the container first.
            fillFlowLayout(hotwordContainer, hlr.words);
        } else if (12 == action
                || 13 == action) {
            // The item object passed to loadData comes back here, so its collected flag is toggled
            // in place on the instance the adapter shows.
            MaterialInfo info = (MaterialInfo) items[0];
            info.collected = !info.collected;
            searchAdapter.notifyDataSetChanged();
        } else if (10 == action) {
            // The response is kept for later refiltering. Results are shown through filterResults
            // so the category chosen earlier still applies.
            searchResult = (SearchResult) result;
            if (searchResult.materials.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);

            } else {
                emptyView.setVisibility(View.GONE);
                resultList.setVisibility(View.VISIBLE);
                filterResults(selectedType);
            }
        }
    }

    @Override
    public void onFail(int action, int type, HttpResult result, Object... items) {
        super.onFail(action, type, result, items);
        // Every loadData call here passes type 2, so this handles any failed search. Hot-word and
        // collect failures get only the base handling.
        if (action == 10
                && type == 2) {
            searchAdapter.loadMoreFail();
        }
    }

    private void startSearch() {
        doSearch();
    }

    /**
     * Each non-empty entry becomes a fixed 30dp-high chip. Labels longer than 6 characters are
     * cut: "abcdefgh" shows as "abcdef...". The tag keeps the full word, and that full word is
     * what a tap searches for.
     */
    private void fillFlowLayout(AutoFlowLayout flowLayout, List<String> list) {
        flowLayout.removeAllViews();
        if (list == null || list.isEmpty()) {
            return;
        }
        for (String item : list) {
            if (TextUtils.isEmpty(item)) {
                continue;
            }
            TextView tv = new TextView(getContext());
            tv.setTextColor(getContext().getResources().getColor(R.color.color_1f2433));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            if (item.length() > 6) {
                tv.setText(item.substring(0, 6) + "...");
            } else {
                tv.setText(item);
            }
            tv.setTag(item);
            tv.setSingleLine();
            tv.setGravity(Gravity.CENTER);
            tv.setBackgroundResource(R.drawable.bg_corner_15_e9e9e9);
            tv.setPadding(DimenUtils.dpToPx(18), 0, DimenUtils.dpToPx(18), 0);
            AutoFlowLayout.LayoutParams lp = new AutoFlowLayout.LayoutParams(
                    AutoFlowLayout.LayoutParams.WRAP_CONTENT, DimenUtils.dpToPx(30));
            tv.setLayoutParams(lp);
            tv.setOnClickListener(tagClickListener);
            // lp is the same object already attached to the chip, so these margins still apply
            // when it is added.
            lp.setMargins(0, 0, DimenUtils.dpToPx(8), DimenUtils.dpToPx(12));
            flowLayout.addView(tv);
        }
    }

    private View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View v) {
            VdsAgent.onClick(this, v);
            // The word from the tag is written into the input, which also triggers
            // afterTextChanged and shows the clear button, before the search starts.
            String word = (String) v.getTag();
            inputEditText.setText(word);
            keyword = word;
            startSearch();
        }
    };

    private void showClearHistoryDialog() {
        String title = "提示";
        String message = "是否确认删除？";
        NewCommonDialog commonDialog = CommonDialogHelper.showCommonDialog(getActivity(), title,
                message, "确定", "取消", new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int index) {
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        // Index 0 is the first button passed in. It wipes the stored history and
                        // hides the section, while the other button only closes the dialog.
                        if (index == 0) {
                            AppPrefs.putString("compsition_search_word", "");
                            historyContainer.removeAllViews();
                            historyLayout.setVisibility(View.GONE);
                        }
                    }
                });
        commonDialog.setCancelable(true);
        commonDialog.show(this);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.tv_back) {
            finish();
        } else if (v.getId() == R.id.iv_clear_history) {
            showClearHistoryDialog();
        } else if (v.getId() == R.id.iv_clear_input) {
            inputEditText.setText("");
        } else if (v.getId() == R.id.iv_change_hotword) {
            // Changing hot words simply requests the list again. The server response decides
            // whether the words differ.
            loadData(11, 2);
        }
    }

    private AsrListener asrListener = new AsrListener() {
        @Override
        public void onAsrReconnecting() {

        }

        @Override
        public void onAsrStart() {

        }

        @Override
        public void onAsrVolumeChange(float volume) {

        }

        @Override
        public void onAsrNext(@NotNull final AsrResult result, boolean isFinal) {
            // Recognition results are posted through ThreadUtil before touching views. The error
            // callback below does the same.
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    LogUtils.log("onAsrNext");
                    String str = result.printSentence();
                    // Each result holds the whole recognised sentence, so it replaces the input
                    // text instead of being appended. Once it reaches 30 characters, recording
                    // stops and the text is not applied.
                    if (str.length() >= 30) {
                        ToastUtils.showToast(getContext(), "最多输入30个字");
                        stopVoice();
                    } else {
                        inputEditText.setText(str);
                        // The cursor is moved to the end so further typing continues after the
                        // spoken text.
                        inputEditText.setSelection(str.length());
                    }
                }
            });

        }

        @Override
        public void onAsrStop() {

        }

        @Override
        public void onAsrSilentStart() {

        }

        @Override
        public void onAsrSilentEnd() {

        }

        @Override
        public void onAsrError(@NotNull final AsrResultCode error) {
            ThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    if (error == null) {
                        return;
                    }
                    LogUtils.log("onAsrError" + error.getCode() + "," + error.getDes());
                    stopVoice();
                    ToastUtils.showToast(getContext(), error.getDes());
                }
            });

        }

        @Override
        public void onAsrRestart() {
        }

        @Override
        public void onBluetoothAudioConnected() {

        }

        @Override
        public void onBluetoothAudioDisconnected() {

        }
    };

    private void startVoice() {
        if (asrHelper == null) {
            return;
        }
        // The hint changes before the recogniser starts and before it stops, so the label follows
        // the press even if the engine reacts late.
        updateVoiceHint(true);
        asrHelper.startRecognition();
    }

    private void stopVoice() {
        if (asrHelper == null) {
            return;
        }
        updateVoiceHint(false);
        asrHelper.stopRecognition();
    }

    private void updateVoiceHint(boolean isRecording) {
        if (isRecording) {
            recordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.composition_search_voice_light, 0, 0, 0);
            recordView.setText("你说 我在听");
        } else {
            recordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.composition_search_voice_dark, 0, 0, 0);
            recordView.setText("请按住 说话");
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whitespace-only input counts as empty. Then the saved result is dropped, so a category
        // change does nothing until the next search, and the word panel returns.
        if (TextUtils.isEmpty(inputEditText.getText().toString().trim())) {
            searchResult = null;
            clearInputView.setVisibility(View.GONE);
            wordLayout.setVisibility(View.VISIBLE);
            resultList.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        } else {
            clearInputView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResize(final int w, final int h, int oldw, final int oldh) {
        // A smaller new height means the layout shrank. A larger or equal height hides the record
        // view.
        if (h < oldh) {
            if (keyboardTop == 0) {
                // The first shrink is measured after a 100 ms delay. The record view's bottom is
                // placed 14dp above the new edge: with h 1200, a view height of 100 and 14dp equal
                // to 42, topMargin is 1058.
                resizeLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        keyboardTop = h;
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) recordView.getLayoutParams();
                        params.topMargin = keyboardTop - params.height - DimenUtils.dpToPx(14);
                        recordView.setLayoutParams(params);
                        recordView.setVisibility(View.VISIBLE);
                    }
                }, 100);
            } else {
                // Later shrinks reuse the position calculated the first time and only show the
                // view.
                recordView.setVisibility(View.VISIBLE);
            }
        } else {
            recordView.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        super.finish();
        releaseAsr();
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        if (permissionManager != null) {
            permissionManager.getListeners().removeListener(permissionListener);
        }
        releaseAsr();
    }

    private void releaseAsr() {
        // Release is skipped when the activity is already gone. finish and
        // onDestroyImpl both call this, so it can run twice.
        if (getActivity() == null || asrHelper == null) {
            return;
        }
        asrHelper.release(getActivity());
    }

    private void showPermissionDialog() {
        // The dialog is skipped when audio permission is already granted or a previous dialog is
        // still open, so repeated denials do not stack dialogs.
        if (permissionManager.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                || permissionDialog != null && permissionDialog.isShown()) {
            return;
        }
        permissionDialog = CommonDialogHelper.showCommonDialog(getActivity(), "权限提示", "语音权限被禁用了，请设置为允许", "去设置", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog dialog, int index) {
                dialog.dismiss();
                if (index == 0) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The settings intent targets this app's own details page by its package URI.
                    intent.setData(Uri.parse("package:" + BaseApp.getAppContext().getPackageName()));
                    getContext().startActivity(intent);
                }
            }
        });
        // The dialog can only be closed through one of its two buttons.
        permissionDialog.setCancelable(false);
        permissionDialog.show(this);
    }

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onGranted() {

        }

        @Override
        public void onDenied() {
            // Denial callbacks can arrive after the screen is gone, and no dialog is shown then.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            showPermissionDialog();
        }

        @Override
        public void onNeverAskAgain() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            showPermissionDialog();
        }
    };

    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        if (intent == null) {
            return;
        }
        // Collection changes made on other screens, such as the detail or share pages, arrive as
        // this action. The adapter then updates the matching item's status.
        String action = intent.getStringExtra("friend_action");
        if (TextUtils.equals(action, "material_collect_status_change")) {
            MaterialInfo info = (MaterialInfo) intent.getSerializableExtra("materialInfo");
            if (searchAdapter != null && info != null) {
                searchAdapter.setMaterialStatus(info);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The 30-character limit is checked on press, so recording never starts on full
                // input. Without permission the press only triggers a request, and a later press
                // is needed to record.
                if (inputEditText.getText().toString().length() >= 30) {
                    ToastUtils.showToast(getContext(), "最多输入30个字");
                } else {
                    if (permissionManager.hasPermission(getActivity(), Manifest.permission.RECORD_AUDIO)) {
                        startVoice();
                    } else {
                        permissionManager.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO});
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release always stops recording, even if it never started. stopVoice only resets
                // the hint and asks the helper to stop.
                stopVoice();
                break;
            default:
                break;
        }
        // The gesture is consumed, so the ACTION_UP that stops recording reaches this listener
        // even though the record view itself is not clickable.
        return true;
    }

    @Override
    protected Animation getAnimationOut() {
        // Before the fragment is initialized no exit animation is returned.
        if (!isInited()) {
            return null;
        }
        // The exit animation slides the view down by its own full height over 200 ms, speeding up
        // as it goes.
        Animation mOutAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        mOutAnimation.setDuration(200);
        mOutAnimation.setInterpolator(new AccelerateInterpolator());
        return mOutAnimation;
    }
}
