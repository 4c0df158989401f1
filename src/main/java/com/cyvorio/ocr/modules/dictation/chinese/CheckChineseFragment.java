/*
 * Shows a list of dictation questions passed in as arguments, and plays a question's audio through
 * the shared dictation player when its row's play icon is tapped. onCreateImpl turns the argument
 * list into row items in the same order, so one row position indexes both the items and the
 * original questions. The screen adds a player listener after its views exist and removes it on
 * destroy. That listener clears the selection when playback reports state 7. Leaving through
 * finish first calls FriendNotifier.notifyDictationComplete.
 */
package com.cyvorio.ocr.modules.dictation.chinese;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.collection.GrowingIO;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.service.player.callback.SongStateCallback;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.modules.dictation.DictationPlayer;
import com.cyvorio.ocr.modules.dictation.DictationStartPhotoFragment;
import com.cyvorio.rc.commons.service.config.DataProvider;
import com.cyvorio.rc.commons.helper.ApiUrls;
import com.cyvorio.rc.commons.lesson.SectionListResponse;
import com.cyvorio.rc.commons.web.WebFragment;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.FixLinearLayoutManager;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.entity.MultiItemEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class CheckChineseFragment extends BaseUIFragment<FragmentHelper> implements View.OnClickListener {

    public static final String TAG = CheckChineseFragment.class.getSimpleName();

    private RecyclerView recyclerView;
    private CheckChineseAdapter adapter;
    /**
     * Row items shown by the adapter, one per entry of questionInfos and in the same order.
     */
    private ArrayList<QuestionItem> questions = new ArrayList<>();

    private DictationPlayer audioPlayer;

    /**
     * The click handler hands questionInfos.get(position) to the player, so this list must stay
     * aligned with questions.
     */
    private ArrayList<SectionListResponse.SectionQuestion> questionInfos;

    @SystemService("cn.cyvorio.rc.parent_config")
    private DataProvider configService;



    @SuppressLint("WrongConstant")
    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        setSlideable(true);
        if (getArguments() != null) {
            // When this argument is missing the method returns early, which leaves the list empty
            // and skips the tracking call below.
            questionInfos = (ArrayList<SectionListResponse.SectionQuestion>) getArguments().getSerializable("en_question_infos");
            if (questionInfos == null) {
                return;
            }

            for (int i = 0; i < questionInfos.size(); i++) {
                SectionListResponse.SectionQuestion question = questionInfos.get(i);
                // The item's desc field receives the question content, and that is the text each
                // row displays.
                QuestionItem questionItem = new QuestionItem(question.questionId, question.audioUrl, question.content, question.courseSectionId);
                questions.add(questionItem);
            }
        }
        GrowingIO.getInstance().track("g00020");
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.fragment_check_chinese, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);

        initViews(view);
        // The listener is added only after initViews has created the adapter, because the state-7
        // branch of playerListener reads the adapter's data.
        audioPlayer = DictationPlayer.getInstance(BaseApp.getAppContext());
        audioPlayer.addPlayerListener(playerListener);
    }

    @Override
    public void onDestroyImpl() {
        super.onDestroyImpl();
        // Pauses the shared player so audio does not keep running after the screen is gone, and
        // detaches this screen from it.
        DictationPlayer.getInstance(getContext()).pause();
        DictationPlayer.getInstance(getContext()).removePlayerListener(playerListener);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // The back and complete buttons both leave through finish, so each one triggers the
        // completion notification.
        if (R.id.btn_back == v.getId() || R.id.tv_complete == v.getId()) {
            finish();
        } else if (R.id.tv_right == v.getId()) {
            Bundle bundle = new Bundle();
            StringBuilder buffer = new StringBuilder(
                    ApiUrls.buildH5Url(configService.getData().ocrConfig.questionUrl, (HashMap<String, String>) null));
            bundle.putString(WebFragment.WEBURL, buffer.toString());
            WebFragment fragment = (WebFragment) newFragment(getContext(), WebFragment.class);
            fragment.setArguments(bundle);
            showFragment(fragment);
        }
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle bundle) {
        // Names DictationStartPhotoFragment as the one friend class of this screen.
        return new Class[]{DictationStartPhotoFragment.class};
    }

    @Override
    public void finish() {
        // The completion notification runs before the base finish, on every exit that goes through
        // this method.
        FriendNotifier.notifyDictationComplete(this);
        super.finish();
    }

    private void initViews(View view) {
        view.findViewById(R.id.btn_back).setOnClickListener(this);
        view.findViewById(R.id.tv_right).setOnClickListener(this);
        view.findViewById(R.id.tv_complete).setOnClickListener(this);

        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new FixLinearLayoutManager(getActivity()));
        ((DefaultItemAnimator)recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        adapter = new CheckChineseAdapter(questions, getContext());
        adapter.setOnItemClickVoiceListener(new CheckChineseAdapter.ItemClickVoiceListener() {
            @Override
            public void onItemVoiceClick(QuestionItem item, int position) {
                // Only the tapped row is marked selected and all others are cleared, so at most
                // one row animates. For example, tapping the third row (position 2) leaves only
                // index 2 selected.
                for (int i = 0; i < adapter.getData().size(); i++) {
                    if (i == position) {
                        adapter.getData().get(i).selected = true;;
                    } else {
                        adapter.getData().get(i).selected = false;;
                    }
                }
                adapter.notifyDataSetChanged();

                // The player is paused before it is switched to the question at the same position
                // and started again.
                DictationPlayer.getInstance(getContext()).pause();
                DictationPlayer.getInstance(getContext()).setQuestion(questionInfos.get(position));
                DictationPlayer.getInstance(getContext()).play();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Receives state changes from the shared player. Most states are only logged.
     */
    private SongStateCallback playerListener = new SongStateCallback() {
        @Override
        public void onSongState(Song song, int state) {
            switch (state) {
                case 0:
                    //未初始化
                    LogUtils.log(TAG, "STATUS_UNINITED");
                    break;
                case 1:
                    //初始化
                    LogUtils.log(TAG, "STATUS_INITED");
                    break;
                case 2:
                    //缓冲中
                    LogUtils.log(TAG, "STATUS_BUFFING");
                    break;
                case 3:
                    //缓冲完成
                    LogUtils.log(TAG, "STATUS_PREPARED");
                    break;
                case 4:
                    //播放中
                    LogUtils.log(TAG, "STATUS_PLAYING");
                    break;
                case -1:
                    LogUtils.log(TAG, "STATUS_ERROR");
                    break;
                case 6:
                    //暂停
                    LogUtils.log(TAG, "STATUS_STOP");
                    break;
                case 7:
                    //已结束
                    for (int i = 0; i < adapter.getData().size(); i++) {
                        adapter.getData().get(i).selected = false;;
                    }
                    adapter.notifyDataSetChanged();
                    DictationPlayer.getInstance(CheckChineseFragment.this.getContext()).pause();
                    break;
                case 8:
                    //正常释放
                    LogUtils.log(TAG, "STATUS_RELEASE");
                    break;
            }

        }
    };

    /**
     * One row of the list. selected decides whether the row's play icon animates, and getItemType
     * returns 0 to match the single layout the adapter registers.
     */
    public static class QuestionItem implements MultiItemEntity, Serializable {
        public String audioUrl;
        public String word;
        public String pronunciation;
        public String desc;
        public boolean selected;


        public QuestionItem(String word, String pronunciation, String desc, String audioUrl) {
            this.word = word;
            this.pronunciation = pronunciation;
            this.desc = desc;
            this.audioUrl = audioUrl;
        }

        @Override
        public int getItemType() {
            return 0;
        }
    }
}
