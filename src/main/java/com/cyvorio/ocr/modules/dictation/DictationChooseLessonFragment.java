/*
 * Shows the lessons of one textbook as chapters with selectable child lessons and passes the
 * chosen lesson ids to the preview screen, for English when ocrType is 1 or Chinese when it is 2.
 * On setup it reads the subject's cached textbook JSON, or requests the textbook list (action 0)
 * when the cache is empty or fails to parse. From the textbook data, showLastSelectedLesson picks
 * a book and semester and requests its sections (action 1); onGet fills the adapter and restores
 * the last chosen chapter and lesson. Requests go through loadData, which runs onProcess and then
 * onGet or onFail. AppPrefs holds state shared across screens: caches, last selections and a
 * once-only flag for the book picker.
 */
package com.cyvorio.ocr.modules.dictation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.SceneAnimation;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.StatLogger;
import com.cyvorio.rc.commons.lesson.ChapterListResponse;
import com.cyvorio.rc.commons.lesson.Textbook;
import com.cyvorio.rc.commons.lesson.TextbookResponse;
import com.cyvorio.rc.ocr.OcrApi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 听写选择课时界面
 */
public class DictationChooseLessonFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    //课时列表
    @AttachViewStrId("sections_list")
    private ExpandableListView sectionsList;

    //已选课时提示文字
    @AttachViewStrId("tv_selected_section")
    private TextView selectedSectionText;

    //view默认是不可点击的,选好课时之后才可以点击
    @AttachViewStrId("tv_btn_next")
    private View nextButton;
    @AttachViewStrId("id_choose_book")
    private TextView chooseBookText;
    @AttachViewStrId("id_back")
    private View backView;
    /**
     * Shown by onFail when any request fails, and hidden again when its action view is tapped.
     */
    @AttachViewStrId("empty_layout")
    private View emptyLayout;
    @AttachViewStrId("empty_action")
    private View emptyActionView;
    //选择课本时显示的遮罩层
    @AttachViewStrId("view_cover")
    private View coverView;
    @AttachViewStrId("id_course_name")
    private TextView courseNameText;
    /**
     * Created anew on each initLessonList call, so selections held by the previous adapter are
     * dropped.
     */
    private DictationLessonAdapter lessonAdapter;
    /**
     * Chapter (group) id read from a per-login key; onGet expands the group whose id matches it.
     */
    private String lastFirstCourseId;
    /**
     * Lesson (child) id read from a per-login key; onGet marks the matching lesson selected and
     * adds it to the adapter's items.
     */
    private String lastSecondCourseId;
    /**
     * Parsed textbook list, taken either from the cached JSON or from the action 0 response;
     * showLastSelectedLesson uses its first entry as the default book.
     */
    private Textbook lessonData;
    /**
     * Read from the "app_key_ocr_type" argument; 1 selects English keys and URLs, 2 selects
     * Chinese ones, and any other value matches neither branch.
     */
    private int ocrType = 0;

    /**
     * 收到 action_english_dictation_start 时重新初始化列表
     */
    @Override
    public void onFriendsDataChange(Intent intent) {
        super.onFriendsDataChange(intent);
        String action = intent.getStringExtra("friend_action");
        if ("action_english_dictation_start".equals(action)) {
            // The rebuild replaces the adapter and re-reads the cache and saved ids, so lessons
            // ticked before the broadcast are lost.
            initLessonList();
        }
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            // Bundle.getInt yields 0 when the key is absent, which leaves ocrType at a value
            // matching neither subject.
            ocrType = getArguments().getInt("app_key_ocr_type");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.fragment_english_dictation_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        initLessonList();
    }

    /**
     * Must run after the annotated views are bound, since it sets the adapter and listeners on
     * them; it can run again later to rebuild the list.
     */
    private void initLessonList() {
        lessonAdapter = new DictationLessonAdapter(getContext());
        lessonAdapter.setOnSelectChangeListener(new DictationLessonAdapter.LessonSelectionListener() {
            @Override
            public void onSelectChanged() {
                // A selection change is logged only in English mode, but the count and next button
                // are refreshed in both modes.
                if (isEnglishMode()) {
                    StatLogger.logEvent("ocrx0106");
                }
                updateSelectedCount();
            }
        });
        sectionsList.setAdapter(lessonAdapter);
        sectionsList.setOnGroupClickListener(new ExpandableListView.
                OnGroupClickListener() {

            @Override
            @Instrumented
            public boolean onGroupClick(ExpandableListView parent,
                                        View v, int groupPosition, long id) {
                VdsAgent.onGroupClick(this, parent, v, groupPosition, id);
                VdsAgent.handleClickResult(new Boolean(false));
                // Returning false lets ExpandableListView do its own expand or collapse; the body
                // only reports the click to the analytics agent.
                return false;
            }
        });
        String jiaoCaiData = "";
        if (ocrType == 1) {
            jiaoCaiData = AppPrefs.getString("english_jiaocai_content");
            // The login id is appended to the key, so each account restores its own last chapter
            // and lesson.
            lastFirstCourseId = AppPrefs.getString("app_key_english_select_last_first_course_id" + LoginHelper.getLoginId());
            lastSecondCourseId = AppPrefs.getString("app_key_english_select_last_second_course_id" + LoginHelper.getLoginId());

        } else if (ocrType == 2) {
            jiaoCaiData = AppPrefs.getString("chinese_jiaocai_content");
            lastFirstCourseId = AppPrefs.getString("app_key_chinese_select_last_first_course_id" + LoginHelper.getLoginId());
            lastSecondCourseId = AppPrefs.getString("app_key_chinese_select_last_second_course_id" + LoginHelper.getLoginId());
        }

        //本地有缓存取本地,没有去网络上去拿数据
        if (TextUtils.isEmpty(jiaoCaiData)) {
            // Action 0 fetches the textbook list; onGet caches it and then calls
            // showLastSelectedLesson, so the section request still follows.
            loadData(0, 1);
        } else {
            try {
                JSONObject englistJiaoChengData = new JSONObject(jiaoCaiData);
                lessonData = new Textbook();
                lessonData.parse(englistJiaoChengData);
                showLastSelectedLesson();
            } catch (JSONException e) {
                // A corrupt cache is logged and the textbook list is fetched from the network.
                e.printStackTrace();
                loadData(0, 1);
            }

        }
        // These listeners are attached whether the data came from the cache or is still loading
        // from the network.
        backView.setOnClickListener(this);
        chooseBookText.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        emptyActionView.setOnClickListener(this);
        // The new adapter has no selections yet, so this disables the next button and shows zero
        // lessons.
        updateSelectedCount();
    }

    /**
     * Does nothing unless a first textbook with a first version exists, and in that case neither a
     * section request nor the book picker follows.
     */
    private void showLastSelectedLesson() {
        if (lessonData != null && lessonData.jiaoCaiList != null && lessonData.jiaoCaiList.size() > 0 && lessonData.jiaoCaiList.get(0) != null && lessonData.jiaoCaiList.get(0).versions != null
                && lessonData.jiaoCaiList.get(0).versions.size() > 0 && lessonData.jiaoCaiList.get(0).versions.get(0) != null) {
            String lastJiaocaiName = "";
            String jiaoCaiId = "";
            int grade = 0;
            if (ocrType == 1) {
                lastJiaocaiName = AppPrefs.getString("last_jiaocai_name");
                jiaoCaiId = AppPrefs.getString("last_jiaocai_id");
                // A default of -1 marks a missing grade, and the check below treats it like a
                // missing id.
                grade = AppPrefs.getInt("last_grade", -1);

            } else if (ocrType == 2) {
                lastJiaocaiName = AppPrefs.getString("chinese_last_jiaocai_name");
                jiaoCaiId = AppPrefs.getString("chinese_last_jiaocai_id");
                grade = AppPrefs.getInt("chinese_last_grade", -1);
            }

            // With no saved name, the label is built as grade name, term, dash, book name, e.g.
            // "三年级" with term 2 and book "人教版" gives "三年级下-人教版".
            if (TextUtils.isEmpty(lastJiaocaiName)) {
                String name = lessonData.jiaoCaiList.get(0).gradeName;
                String xia = "上";
                // Term 1 gives 上; any other term value gives 下.
                if (1 != lessonData.jiaoCaiList.get(0).term) {
                    xia = "下";
                }
                String lastBookName = name + xia + "-" + lessonData.jiaoCaiList.get(0).versions.get(0).name;
                courseNameText.setText(lastBookName);
            } else {
                courseNameText.setText(lastJiaocaiName);
            }

            // Either value missing falls back to the first textbook's first version with grade 0,
            // so a first visit requests that version's semester 1.
            if (TextUtils.isEmpty(jiaoCaiId) || grade < 0) {
                jiaoCaiId = lessonData.jiaoCaiList.get(0).versions.get(0).jiaoCaiId + "";
                grade = 0;
            }
            //grade为奇数时请求第2学期,否则第1学期
            if (grade % 2 == 1) {
                loadData(1, 1, jiaoCaiId, 2);
            } else {
                loadData(1, 1, jiaoCaiId, 1);
            }
            // Runs after the section request, so the lesson list for the default book can load
            // behind the picker on a first visit.
            showBookSelectionOnce();
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int id = view.getId();
        // The retry always requests the textbook list (action 0), whichever request failed, and
        // that then leads on to a new section request.
        if (id == R.id.empty_action) {
            emptyLayout.setVisibility(View.GONE);
            // 如果为空，重新加载
            loadData(0, 1);

        } else if (id == R.id.id_back) {
            finish();

        } else if (id == R.id.id_choose_book) {
            //显示蒙层
            coverView.setVisibility(View.VISIBLE);
            // The picker gets this fragment's arguments, so it sees the same ocr type; the cover
            // stays visible until the picker calls onFinished.
            BookSelectedFragment bookSelectedFragment = (BookSelectedFragment) newFragment(getContext(), BookSelectedFragment.class);
            bookSelectedFragment.setSelectedListener(new BookSelectedFragment.OnBookSelectedListener() {
                @Override
                public void onFinished() {
                    //隐藏蒙层
                    coverView.setVisibility(View.GONE);
                }

                @Override
                public void onBookChosen(String id, String name, int grade) {
                    courseNameText.setText(name);
                    //加载所选教材的课时
                    loadData(1, 1, id, grade);

                }
            });
            bookSelectedFragment.setAnimationType(SceneAnimation.BOTTOM_TO_TOP);
            bookSelectedFragment.setArguments(getArguments());
            showFragment(bookSelectedFragment);
        } else if (id == R.id.tv_btn_next) {
            if (isEnglishMode()) {
                StatLogger.logEvent("ocrx0107");
                GrowingIO.getInstance().track("g00022");
            } else {
                GrowingIO.getInstance().track("g00015");
            }
            // The selected ids, the adapter's last selected item and the ocr type travel to
            // DictationPreviewFragment in its arguments.
            ArrayList<String> idArray = lessonAdapter.getItems();
            Bundle b = new Bundle();
            b.putInt("app_key_ocr_type", ocrType);
            b.putStringArrayList("selected_ids", idArray);
            b.putSerializable("selected_last_bean", lessonAdapter.getLastSelectedItem());
            DictationPreviewFragment dictationPre = (DictationPreviewFragment) newFragment(
                    getContext(), DictationPreviewFragment.class);
            dictationPre.setArguments(b);
            showFragment(dictationPre);
        }
    }

    /**
     * 数据请求
     */
    @Override
    public HttpResult onProcess(int actionId, int resultType, Object... objects) {
        if(actionId == 1){
            // Action 1 expects objects[0] to be the textbook id String and objects[1] the semester
            // Integer, matching the loadData(1, 1, id, semester) calls; other types would throw
            // ClassCastException.
            String jiaoCaiId = (String) objects[0];
            int semester = (Integer) objects[1];
            String url = "";
            if (ocrType == 1) {
                url = OcrApi.getSectionUrl(jiaoCaiId, semester);
            } else if (ocrType == 2) {
                url = OcrApi.getChineseSectionUrl(jiaoCaiId, semester);
            }

           return  new HttpRequest<>().get(url, new ChapterListResponse());
        }else if(actionId == 0){
            // Action 0 requests the textbook list under the subject's dictation name.
            String url = "";
            if (ocrType == 1) {
                url = OcrApi.getJiaoCaiUrl("englishDictation");
            } else if (ocrType == 2) {
                url = OcrApi.getJiaoCaiUrl("chineseDictation");
            }
            return new HttpRequest<>().get(url, new TextbookResponse());
        }
        // Other action ids fall through to the base class.
        return super.onProcess(actionId, resultType, objects);
    }

    /**
     * 数据回传
     */
    @Override
    public void onGet(int actionId, int resultType, HttpResult result, Object... objects) {
        super.onGet(actionId, resultType, result, objects);
        if (actionId == 1) {
            ChapterListResponse chapterListResponse = (ChapterListResponse) result;
            // If the response or its chapter list is null, the list, the selections and the count
            // all stay unchanged.
            if (chapterListResponse != null && chapterListResponse.chapters != null) {
                lessonAdapter.clearSelectedNames();
                lessonAdapter.setChapters(chapterListResponse.chapters);

                //是否有上次选中的课时,没有的话默认展开第一条
                boolean defaultExpand = true;
                // Only a chapter whose id equals lastFirstCourseId is expanded and the others are
                // collapsed; for example, a saved id at index 2 collapses groups 0 and 1, expands
                // group 2 and clears defaultExpand.
                for (int j = 0; j < chapterListResponse.chapters.size(); j++) {
                    for (int i = 0; i < chapterListResponse.chapters.get(j).children.size(); i++) {
                        // Marks the previously chosen lesson as selected and counts it before the
                        // adapter is asked for selected items.
                        if (!TextUtils.isEmpty(lastSecondCourseId) && lastSecondCourseId.equals(chapterListResponse.chapters.get(j).children.get(i).courseSectionId)) {
                            chapterListResponse.chapters.get(j).children.get(i).selected = true;
                            lessonAdapter.getItems().add(lastSecondCourseId);
                        }
                    }
                    if (!TextUtils.isEmpty(lastFirstCourseId) && lastFirstCourseId.equals(chapterListResponse.chapters.get(j).courseSectionId)) {
                        sectionsList.expandGroup(j);
                        defaultExpand = false;
                    } else {
                        sectionsList.collapseGroup(j);
                    }
                }
                // If no chapter matched the saved id, the first chapter is expanded, provided at
                // least one exists.
                if (defaultExpand && chapterListResponse.chapters.size() > 0) {
                    sectionsList.expandGroup(0);
                }
                // Refreshes the count so that a restored lesson enables the next button.
                updateSelectedCount();
            }
        } else if (actionId == 0) {
            TextbookResponse textBookResp = (TextbookResponse) result;
            if (textBookResp != null) {
                // Only the field for the current subject is used; if it is null, lessonData keeps
                // its previous value.
                if (ocrType == 1) {
                    if (textBookResp.englishDictation != null) {
                        lessonData = textBookResp.englishDictation;
                        AppPrefs.putString("english_jiaocai_key", lessonData.key);
                        // The raw JSON stored here is what initLessonList reads and parses on a
                        // later visit.
                        AppPrefs.putString("english_jiaocai_content", lessonData.rawJson);
                    }
                } else if (ocrType == 2) {
                    if (textBookResp.chineseDictation != null) {
                        lessonData = textBookResp.chineseDictation;
                        AppPrefs.putString("chinese_jiaocai_key", lessonData.key);
                        AppPrefs.putString("chinese_jiaocai_content", lessonData.rawJson);
                    }
                }
                // Called even when the subject field was null, so the guard in
                // showLastSelectedLesson decides whether anything follows.
                showLastSelectedLesson();
            }
        }
    }

    /**
     * 数据请求失败
     */
    @Override
    public void onFail(int actionId, int resultType, HttpResult result, Object... objects) {
        super.onFail(actionId, resultType, result, objects);
        // Any failed action shows the empty layout; its action view starts the retry.
        emptyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 选择课本弹窗
     */
    private void showBookSelectionOnce() {
        // A separate flag for each subject records whether the picker has been opened
        // automatically before.
        boolean show = false;
        if (ocrType == 1) {
            show = AppPrefs.getBoolean("english_dialog_show", false);
        } else if (ocrType == 2) {
            show = AppPrefs.getBoolean("chinese_dialog_show", false);
        }
        if (!show) {
            coverView.setVisibility(View.VISIBLE);
            BookSelectedFragment bookSelectedFragment = (BookSelectedFragment) newFragment(getContext(), BookSelectedFragment.class);
            bookSelectedFragment.setSelectedListener(new BookSelectedFragment.OnBookSelectedListener() {
                @Override
                public void onFinished() {
                    //隐藏蒙层
                    coverView.setVisibility(View.GONE);
                }

                @Override
                public void onBookChosen(String id, String name, int grade) {
                    courseNameText.setText(name);
                    loadData(1, 1, id, grade);
                }
            });
            bookSelectedFragment.setAnimationType(SceneAnimation.BOTTOM_TO_TOP);
            bookSelectedFragment.setArguments(getArguments());
            showFragment(bookSelectedFragment);
            // The flag is set right after the picker is shown, so it opens by itself once per
            // subject, and after that only from the choose-book button.
            if (ocrType == 1) {
                AppPrefs.putBoolean("english_dialog_show", true);
            } else if (ocrType == 2) {
                AppPrefs.putBoolean("chinese_dialog_show", true);
            }
        }
    }

    /**
     * updateSelectedCount: 更新课时选择信息
     */
    private void updateSelectedCount() {
        // For example, two selected ids enable the next button and show "已选2个课时"; a null or empty
        // list disables it and shows zero.
        if (lessonAdapter != null && lessonAdapter.getItems() != null && lessonAdapter.getItems().size() > 0) {
            nextButton.setEnabled(true);
            selectedSectionText.setText("已选" + lessonAdapter.getItems().size() + "个课时");
        } else {
            nextButton.setEnabled(false);
            selectedSectionText.setText("已选0个课时");
        }
    }

    private boolean isEnglishMode() {
        return ocrType == 1;
    }
}
