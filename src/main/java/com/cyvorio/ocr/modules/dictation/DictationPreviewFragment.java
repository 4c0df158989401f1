/*
 * Shows the words or phrases found under the lesson sections chosen earlier, lets the user pick
 * which ones to dictate, and passes the shuffled picks to DictationStartFragment. The arguments
 * read in onCreateImpl (selected section ids, last chosen chapter, OCR type) drive the rest.
 * onViewCreatedImpl wires the adapter and starts request 0. onProcess builds that POST, and onGet
 * sorts the response into one of four page types, fills the adapter and sets the counter and Next
 * button. An ocrType of 1 selects the English titles, feedback URL, pref keys and analytics, and 2
 * selects the Chinese ones. The pageType chosen in onGet is reported again by later feedback and
 * Next clicks.
 */
package com.cyvorio.ocr.modules.dictation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.widget.SimpleRecycleView;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.lesson.ChapterListResponse;
import com.cyvorio.rc.commons.lesson.SectionListResponse;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.OcrApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictationPreviewFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewStrId("id_back")
    private View backButton;
    @AttachViewStrId("id_feedback")
    private View feedbackButton;
    /**
     * Not injected: createEmptyView assigns it each time it builds an empty-state view, so it
     * always points at the most recently built one.
     */
    private View feedbackForWordView;
    @AttachViewStrId("id_word_list")
    private SimpleRecycleView wordList;
    @AttachViewStrId("id_selected_word")
    private TextView selectedWordText;
    @AttachViewStrId("id_btn_next")
    private View nextButton;
    @AttachViewStrId("id_empty_view")
    private View emptyView;
    @AttachViewStrId("id_feedback_question")
    private View feedbackQuestionView;
    @AttachViewStrId("id_title")
    private TextView titleText;

    /**
     * Created in onViewCreatedImpl, so it stays null if the fragment finishes early for lack of
     * section ids.
     */
    private DictationWordAdapter wordAdapter;
    /**
     * Section ids from the arguments; request 0 sends them as a JSON array string, and a null or
     * empty list closes the screen before any request.
     */
    private ArrayList<String> selectedIds;
    /**
     * 1 means English and 2 means Chinese; any other value matches none of the type branches
     * below.
     */
    private int ocrType;
    /**
     * When Next is pressed, its group and section ids are written to AppPrefs under keys ending
     * with the login id.
     */
    private ChapterListResponse.Chapter lastSelectedBean;
    /**
     * Latest response of request 0; the feedback clicks are ignored while it is null.
     */
    private SectionListResponse resultData;
    /**
     * Injected service whose ocrConfig supplies the English and Chinese feedback page URLs.
     */
    @SystemService("cn.cyvorio.rc.parent_config")
    private DataProvider parentConfig;
    /**
     * Names of the sections dropped by removeEmptyCategories; it is cleared on each non-empty
     * call, and createEmptyView shows only the first name.
     */
    private ArrayList<String> emptyCourseNames = new ArrayList<>();

    /**
     * 1:课时下有题目
     * 2:课时下存在部分空课时
     * 3:选择的目录下没题目
     * 4:所有课时均无题目
     */
    private int pageType = 0;

    /**
     * Closes this screen when a broadcast carries the friend_action
     * action_english_dictation_start; DictationStartFragment finishes on the same action.
     */
    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        String action = intent.getStringExtra("friend_action");
        if ("action_english_dictation_start".equals(action)) {
            finish();
        }
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // Without a bundle, selectedIds stays null and onViewCreatedImpl finishes the fragment.
        if (getArguments() != null) {
            lastSelectedBean = (ChapterListResponse.Chapter) getArguments().getSerializable("selected_last_bean");
            selectedIds = getArguments().getStringArrayList("selected_ids");
            ocrType = getArguments().getInt("app_key_ocr_type");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_english_dictation_preview_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // There is nothing to query without section ids, so the screen closes before the adapter,
        // listeners or request are set up.
        if (selectedIds == null || selectedIds.size() <= 0) {
            finish();
            return;
        }
        wordAdapter = new DictationWordAdapter(getActivity());
        wordAdapter.setUnitType(ocrType);
        // Every selection toggle in the adapter recomputes the Next button and the counter.
        wordAdapter.setSelectionListener(new DictationWordAdapter.SelectionChangeListener() {
            @Override
            public void onSelectionChanged() {
                refreshSelectionState();
            }
        });
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        wordList.setLayoutManager(manager);
        wordList.setAdapter(wordAdapter);

        backButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        feedbackQuestionView.setOnClickListener(this);
        // Starts request id 0, which runs through onProcess and then onGet; both overrides branch
        // only on the id.
        loadData(0, 1);

        if (ocrType == 1) {
            titleText.setText("选择单词");
        } else if (ocrType == 2) {
            titleText.setText("选择内容");
        }

        // Sets the counter and Next button from the adapter, which is still empty; onGet later
        // overwrites both directly.
        refreshSelectionState();
    }

    private void refreshSelectionState() {
        // Next is enabled exactly when the adapter reports a non-empty selection.
        if (!wordAdapter.isSelectionEmpty()) {
            nextButton.setEnabled(true);
        } else {
            nextButton.setEnabled(false);
        }

        // The counter uses the adapter's selected count, with a word suffix for type 1 and a
        // character-or-word suffix for type 2.
        int count = wordAdapter.getSelectedCount();
        if (ocrType == 1) {
            selectedWordText.setText("已选择" + count + "个单词");
        } else if (ocrType == 2) {
            selectedWordText.setText("已选择" + count + "个字词");
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        // The analytics click hook runs before dispatch by view id.
        VdsAgent.onClick(this, view);
        switch (view.getId()) {
            case R.id.id_back:
                finish();
                break;
            case R.id.id_feedback:
                // All four checks must pass before the chained getData().ocrConfig reads run;
                // until the response arrives, or without config, the click does nothing.
                if (resultData != null && parentConfig != null && parentConfig.getData() != null
                        && parentConfig.getData().ocrConfig != null) {
                    Bundle bundle = new Bundle();
                    if (ocrType == 1) {
                        bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(parentConfig.getData().ocrConfig.englishFeedbackUrl, null));
                    } else if (ocrType == 2) {
                        bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(parentConfig.getData().ocrConfig.chineseFeedbackUrl, null));
                    }
                    WebFragment webFragment = (WebFragment) newFragment(getContext(), WebFragment.class);
                    webFragment.setArguments(bundle);
                    showFragment(webFragment);

                    // Only the English flow reports this click, tagged with the current pageType.
                    if (isEnglishType()) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("pagetype", pageType + "");
                        StatLogger.logEventWithParams("ocrx0109", params);
                    }
                }
                break;
            // The header question link and the empty-state link, whose listener createEmptyView
            // sets, open the same feedback page as id_feedback.
            case R.id.id_feedback_question:
            case R.id.id_feedback_for_word:
                if (resultData != null && parentConfig != null && parentConfig.getData() != null
                        && parentConfig.getData().ocrConfig != null) {
                    Bundle bundle = new Bundle();
                    if (ocrType == 1) {
                        bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(parentConfig.getData().ocrConfig.englishFeedbackUrl, null));
                    } else if (ocrType == 2) {
                        bundle.putString(WebFragment.WEBURL, ApiUrls.buildH5Url(parentConfig.getData().ocrConfig.chineseFeedbackUrl, null));
                    }
                    WebFragment webFragment = (WebFragment) newFragment(getContext(), WebFragment.class);
                    webFragment.setArguments(bundle);
                    showFragment(webFragment);
                    if (isEnglishType()) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("pagetype", pageType + "");
                        StatLogger.logEventWithParams("ocrx0109", params);
                    }
                }
                break;
            case R.id.id_btn_next:
                // The English flow logs with pageType and sends one tracker event; any other type
                // sends a different tracker event.
                if (isEnglishType()){
                    HashMap<String, String> params = new HashMap<>();
                    params.put("pagetype", pageType + "");
                    StatLogger.logEventWithParams("ocrx0110", params);
                    GrowingIO.getInstance().track("g00023");
                }else {
                    GrowingIO.getInstance().track("g00016");
                }
                // The chapter's group and section ids are stored under keys suffixed with the
                // login id, so each account keeps its own last choice.
                if (lastSelectedBean != null) {
                    if (ocrType == 1) {
                        AppPrefs.putString("app_key_english_select_last_first_course_id" + LoginHelper.getLoginId(), lastSelectedBean.groupId);
                        AppPrefs.putString("app_key_english_select_last_second_course_id" + LoginHelper.getLoginId(), lastSelectedBean.courseSectionId);
                    } else if (ocrType == 2) {
                        AppPrefs.putString("app_key_chinese_select_last_first_course_id" + LoginHelper.getLoginId(), lastSelectedBean.groupId);
                        AppPrefs.putString("app_key_chinese_select_last_second_course_id" + LoginHelper.getLoginId(), lastSelectedBean.courseSectionId);
                    }
                }
                // The shuffle randomizes the dictation order of the list the adapter returns; that
                // list is then passed on under en_question_infos.
                ArrayList<SectionListResponse.SectionQuestion> selectedList = wordAdapter.getSelectedWords();
                Bundle bundle = new Bundle();
                Collections.shuffle(selectedList);
                bundle.putSerializable("en_question_infos", selectedList);
                bundle.putInt("app_key_ocr_type", ocrType);
                DictationStartFragment fragment = (DictationStartFragment) newFragment(getContext(), DictationStartFragment.class);
                fragment.setArguments(bundle);
                showFragment(fragment);
                break;
        }
    }

    @Override
    public HttpResult onProcess(int id, int what, Object... objects) {
        // Request 0 posts the common OCR params plus courseSectionId. That field holds the
        // selected ids serialized as a JSON array string, so ids a and b become the string
        // ["a","b"].
        if (id == 0) {
            String url = "";
            if (ocrType == 1) {
                url = OcrApi.getEnglishPreviewQuestionsUrl();
            } else if (ocrType == 2) {
                url = OcrApi.getChinesePreviewQuestionsUrl();
            }
            try {
                JSONArray jsonArray = new JSONArray();
                for (String id1 : selectedIds) {
                    jsonArray.put(id1);
                }
                JSONObject jsonObject = OcrApi.buildCommonParamsJson();
                jsonObject.put("courseSectionId", jsonArray.toString());
                return new HttpRequest<SectionListResponse>().post(url, jsonObject.toString(), new SectionListResponse());
            } catch (JSONException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return super.onProcess(id, what, objects);
    }

    @Override
    public void onGet(int id, int what, HttpResult result, Object... objects) {
        super.onGet(id, what, result, objects);
        // A null response changes nothing: pageType and the views keep their earlier state.
        if (id == 0) {
            resultData = (SectionListResponse) result;
            if (resultData != null) {
                HashMap<String, String> params = new HashMap<>();
                // Page types 1 and 2: the response has sections, empty ones are removed first, and
                // the size before and after removal decides between the two.
                if (resultData.lessonList != null && resultData.lessonList.size() > 0) {
                    // Counted before removal. For example, 5 sections of which 2 have no questions
                    // give 5 and then 3, so pageType becomes 2.
                    int totalSections = resultData.lessonList.size();
                    removeEmptyCategories(resultData.lessonList);
                    int hasQuestionSections = resultData.lessonList.size();
                    // Select-all is set before the items arrive, so the adapter starts fully
                    // selected.
                    wordAdapter.setSelectAll(true);
                    wordAdapter.setItems(resultData.lessonList);
                    //部分课时下无题目
                    if (hasQuestionSections < totalSections) {
                        params.put("pagetype", "2");
                        pageType = 2;
                        if (isEnglishType()) {
                            StatLogger.logEventWithParams("ocrx0108", params);
                        }
                        // The footer names the first removed section and hides the image and
                        // second description line.
                        wordAdapter.setFooterView(createEmptyView(true));
                    } else {
                        params.put("pagetype", "1");
                        pageType = 1;
                        if (isEnglishType()) {
                            StatLogger.logEventWithParams("ocrx0108", params);
                        }
                    }
                    // If every section was empty, the adapter holds an empty list and only the
                    // footer shows.
                    if (hasQuestionSections > 0) {
                        //先处理选中单词
                        int count = 0;
                        for (int i = 0; i < resultData.lessonList.size(); i++) {
                            if (count >= 99) {
                                break;
                            }
                            SectionListResponse.Section section = resultData.lessonList.get(i);
                            if (section != null) {
                                ArrayList<SectionListResponse.SectionQuestion> wordList = new ArrayList<>();
                                wordAdapter.setWordsForLesson("" + section.sectionId, wordList);
                                // questions is non-null here because removeEmptyCategories dropped
                                // every section whose questions were null or empty.
                                for (int j = 0; j < section.questions.size(); j++) {
                                    SectionListResponse.SectionQuestion question = section.questions.get(j);
                                    if (question != null) {
                                        count++;
                                        wordList.add(question);
                                    }
                                    if (count >= 99) {
                                        break;
                                    }
                                }
                            }
                        }


                        //初始化时默认全选，所以此处强制刷新下
                        if (count > 0) {
                            // The counter shows this capped count, not the adapter's own count;
                            // when count is 0, Next and the counter keep their earlier state.
                            nextButton.setEnabled(true);
                            if (ocrType == 1) {
                                selectedWordText.setText("已选择" + count + "个单词");
                            } else if (ocrType == 2) {
                                selectedWordText.setText("已选择" + count + "个字词");
                            }
                        }
                    }
                } else if (resultData.relateLessonList != null && resultData.relateLessonList.size() > 0) {
                    //显示空View
                    wordAdapter.setHeaderView(createEmptyView(false));
                    params.put("pagetype", "3");
                    pageType = 3;
                    if (isEnglishType()) {
                        StatLogger.logEventWithParams("ocrx0108", params);
                    }
                    wordAdapter.setItems(resultData.relateLessonList);
                } else {
                    // Page type 4: neither list has content, so only the page-level empty view is
                    // shown.
                    params.put("pagetype", "4");
                    pageType = 4;
                    if (isEnglishType()) {
                        StatLogger.logEventWithParams("ocrx0108", params);
                    }
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    //课时无题目时显示的空页面
    private View createEmptyView(boolean needShowImg) {
        // Inflated against the decor view only to get layout params, without attaching. With
        // needShowImg true it builds the footer for a partly empty selection, naming the first
        // removed section and hiding the image. With false it builds the header for a selection
        // without questions, showing the image and second line.
        ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
        int layout = R.layout.layout_english_preview_empty_view_;
        View rootView = getLayoutInflater().inflate(layout, decorView, false);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.id_img);
        TextView emptyTextView = (TextView) rootView.findViewById(R.id.id_empty_content_for_word);
        if (needShowImg) {
            if (emptyCourseNames != null && emptyCourseNames.size() > 0) {
                emptyTextView.setText("所选的" + emptyCourseNames.get(0) + "等课时暂无可选内容");
            } else {
                emptyTextView.setText("所选课时暂无可选内容");
            }
            rootView.findViewById(R.id.tv_desc_second).setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        } else {
            emptyTextView.setText("所选课时暂无可选内容");
            rootView.findViewById(R.id.tv_desc_second).setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
        }
        // Each build rebinds this field and its click handler to the newest view.
        feedbackForWordView = rootView.findViewById(R.id.id_feedback_for_word);
        feedbackForWordView.setOnClickListener(this);
        return rootView;
    }

    //移除掉空课时
    private void removeEmptyCategories(List<SectionListResponse.Section> lessonList) {
        // Removes entries in place through the iterator, which avoids a
        // ConcurrentModificationException. It drops every null section and every section whose
        // questions are null or empty, recording the names of the non-null ones. A null or empty
        // list leaves emptyCourseNames unchanged.
        if (lessonList != null && lessonList.size() > 0) {
            emptyCourseNames.clear();
            Iterator<SectionListResponse.Section> iterator = lessonList.iterator();
            while (iterator.hasNext()) {
                SectionListResponse.Section section = iterator.next();
                if (section == null || section.questions == null || section.questions.size() <= 0) {
                    if (section != null) {
                        emptyCourseNames.add(section.sectionName);
                    }
                    iterator.remove();
                }
            }
        }
    }

    private boolean isEnglishType() {
        return ocrType == 1;
    }
}
