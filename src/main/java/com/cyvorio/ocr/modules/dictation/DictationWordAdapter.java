/*
 * Lists one row per lesson section, with optional header and footer views, and each row holds a
 * check box, the section name and a flow of word views. Selection lives in selectedWords, keyed by
 * the section id as a string. Taps on a word, taps on a row's check box and select-all during
 * binding all edit that map, and the box stays checked only while every question of its section is
 * chosen. The total across sections is capped at 99, with a toast chosen by unitType. A word's
 * play tap loads it into the shared DictationPlayer, and songStateCallback resets the previously
 * playing word view when a new one starts.
 */
package com.cyvorio.ocr.modules.dictation;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.adapter.BaseRecyclerAdapter;
import com.solsabex.framework.app.holder.ItemViewHolder;
import com.solsabex.framework.audio.model.Song;
import com.solsabex.framework.log.LogUtils;
import com.solsabex.framework.service.player.callback.SongStateCallback;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.widgets.EnglishWordView;
import com.cyvorio.ocr.widgets.FlowLayout;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.lesson.SectionListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DictationWordAdapter extends BaseRecyclerAdapter {

    /**
     * Called after a tap on a word or on a row's check box, not after select-all fills a section
     * during binding.
     */
    public interface SelectionChangeListener {
        void onSelectionChanged();
    }

    /**
     * Each of these takes one extra adapter position when non-null, as counted by getItemCount.
     */
    private View headerView;
    private View footerView;
    /**
     * Lists are summed by getSelectedCount for the cap of 99; entries come from setWordsForLesson
     * or are created on a section's first binding.
     */
    private HashMap<String, ArrayList<SectionListResponse.SectionQuestion>> selectedWords;
    private SelectionChangeListener selectionListener;
    /**
     * Read only when a section's entry is first created in bindItemHolder, so turning it on after
     * rows are bound leaves their selections unchanged.
     */
    private boolean selectAll = false;
    /**
     * 1 and 2 pick the text of the cap toast; any other value shows no toast.
     */
    private int unitType = 1;
    private EnglishWordView.OnChooseListener chooseListener = new EnglishWordView.OnChooseListener() {

        @Override
        public void onChoose(View view, String lessonId, SectionListResponse.SectionQuestion info, boolean isSelectFlag) {
            // The entry exists because bindItemHolder creates it under the same section id string
            // before giving the word view this listener.
            ArrayList<SectionListResponse.SectionQuestion> words = selectedWords.get(lessonId);
            EnglishWordView wordView = (EnglishWordView) view;
            ImageView checkView = (ImageView) view.getTag(R.id.english_check_view);
            SectionListResponse.Section lessonInfo = (SectionListResponse.Section) view.getTag(R.id.english_lesson_info);
            // isSelectFlag is the word's state before the tap: true deselects it, false tries to
            // select it.
            if (isSelectFlag) {
                if (words.contains(info)) {
                    words.remove(info);
                }
                wordView.setWordSelected(false);
                if (lessonInfo != null) {
                    if (lessonInfo.questions != null) {
                        // The box is cleared as soon as fewer than all questions remain, e.g. 4 of
                        // 5.
                        if (words.size() < lessonInfo.questions.size()) {
                            checkView.setSelected(false);
                        }
                    }
                }
            } else {
                // At 99 the tap is refused and the word stays unselected; the check comes before
                // the duplicate check.
                if (getSelectedCount() >= 99) {
                    if (unitType == 1) {
                        ToastUtils.showToast(context, "最多选择99个单词");
                    } else if (unitType == 2) {
                        ToastUtils.showToast(context, "最多选择99个字词");
                    }
                } else {
                    if (!words.contains(info)) {
                        words.add(info);
                    }
                    wordView.setWordSelected(true);
                    if (lessonInfo != null) {
                        if (lessonInfo.questions != null) {
                            // Selecting the last missing question, e.g. the 5th of 5, checks the
                            // row's box.
                            if (words.size() >= lessonInfo.questions.size()) {
                                checkView.setSelected(true);
                            }
                        }
                    }
                }
            }
            if (selectionListener != null) {
                selectionListener.onSelectionChanged();
            }
        }

    };
    private View playingView;//正在播放的View
    private View pendingView;//等待播放的View
    private EnglishWordView.OnPlayListener playListener = new EnglishWordView.OnPlayListener() {
        @Override
        public void onPlay(View view, SectionListResponse.SectionQuestion word) {
            // The tapped view waits as pending until the player reports that playback has started.
            pendingView = view;
            DictationPlayer player = DictationPlayer.getInstance(BaseApp.getAppContext());
            player.setQuestion(word);
            player.addPlayerListener(songStateCallback);
            player.play();
        }
    };
    private SongStateCallback songStateCallback = new SongStateCallback() {
        @Override
        public void onSongState(Song song, int i) {
            switch (i) {
                case 0:
                    LogUtils.log("english_dictation", "STATUS_UNINITED");
                    break;
                case 1:
                    LogUtils.log("english_dictation", "STATUS_INITED");
                    break;
                case 8:
                    LogUtils.log("english_dictation", "STATUS_RELEASE");
                    break;
                case -1:
                    LogUtils.log("english_dictation", "STATUS_ERROR");
                    break;
                case 2:
                    LogUtils.log("english_dictation", "STATUS_BUFFING");
                    break;
                case 3:
                    LogUtils.log("english_dictation", "STATUS_PREPARED");
                    break;
                case 4:
                    LogUtils.log("english_dictation", "STATUS_PLAYING");
                    // On playback start the view that was playing is reset, and the pending view
                    // becomes the playing one.
                    if(playingView!=null){
                        ((EnglishWordView)playingView).setPlaying(false);
                    }
                    playingView = pendingView;
                    break;
                case 5:
                    LogUtils.log("english_dictation", "STATUS_PAUSE");
                    // Pause and completion reset only the pending view, the one tapped most
                    // recently.
                    if(pendingView!=null&&pendingView instanceof EnglishWordView){
                        ((EnglishWordView)pendingView).setPlaying(false);
                    }
                    break;
                case 6:
                    LogUtils.log("english_dictation", "STATUS_STOP");
                    break;
                case 7:
                    LogUtils.log("english_dictation", "STATUS_COMPLETED");
                    if(pendingView!=null&&pendingView instanceof EnglishWordView){
                        ((EnglishWordView)pendingView).setPlaying(false);
                    }
                    break;

            }
        }
    };

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemHolder returns an ItemViewHolder for every type.
        bindItemHolder((ItemViewHolder) holder, position);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        return createItemHolder(parent, type);
    }

    public DictationWordAdapter(Context context) {
        super(context);
        selectedWords = new HashMap<>();
    }

    public void setHeaderView(View view) {
        this.headerView = view;
        // From here on lesson rows are shifted by one, which getWordItem undoes.
        this.notifyItemInserted(0);
    }

    public void setFooterView(View view) {
        this.footerView = view;
        // The footer sits at the last position: index items with no header, or items + 1 with
        // one.
        this.notifyItemInserted(getItemCount() - 1);
    }

    public void setUnitType(int unitType) {
        this.unitType = unitType;
    }

    public void setWordsForLesson(String lessonId, ArrayList<SectionListResponse.SectionQuestion> words) {
        // Binding then finds a list already present, skips select-all for that section and checks
        // the box only when the list size equals the question count.
        this.selectedWords.put(lessonId, words);
    }


    public int getSelectedCount() {
        int count = 0;
        Set<Map.Entry<String, ArrayList<SectionListResponse.SectionQuestion>>> entries = selectedWords.entrySet();

        for (Map.Entry<String, ArrayList<SectionListResponse.SectionQuestion>> entry : entries) {
            ArrayList<SectionListResponse.SectionQuestion> value = entry.getValue();
            // With no entries the count is 0.
            count = count + value.size();
        }
        return count;
    }

    // 0: header, 1: footer, 2: lesson item
    @Override
    public int getItemViewType(int position) {
        if (headerView == null) {
            if (footerView == null) {
                return 2;
            } else {
                // Without a header the footer sits at the section count, e.g. 3 for three
                // sections.
                if (position == super.getItemCount()) {
                    return 1;
                } else {
                    return 2;
                }
            }
        } else {
            if (position == 0) {
                return 0;
            } else {
                if (footerView == null) {
                    return 2;
                }
                // With a header the footer moves up by one, e.g. 4 for three sections, and rows
                // fill 1 to 3.
                if (position == super.getItemCount() + 1) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }
    }

    public SectionListResponse.Section getWordItem(int position) {
        // Removes the header offset, so position 1 with a header gives section 0.
        if (this.headerView != null) {
            return (SectionListResponse.Section) super.getItem(position - 1);
        } else {
            return (SectionListResponse.Section) super.getItem(position);
        }
    }

    @Override
    public Object getItem(int position) {
        return getWordItem(position);
    }

    @Override
    public int getItemCount() {
        // Three sections with both header and footer give 5.
        int count = super.getItemCount();
        if (headerView != null) {
            count++;
        }
        if (footerView != null) {
            count++;
        }
        return count;
    }

    @NonNull
    public ItemViewHolder createItemHolder(@NonNull ViewGroup parent, int type) {
        ItemViewHolder viewHolder;
        // Header and footer holders wrap the single view passed to their setter, not a fresh one
        // per bind.
        if (type == 0) {
            viewHolder = new ItemViewHolder(this.headerView);
            viewHolder.registerView(R.id.id_feedback_for_word);
            return viewHolder;
        }
        if (type == 1) {
            viewHolder = new ItemViewHolder(this.footerView);
            viewHolder.registerView(R.id.id_feedback_for_word);
            return viewHolder;
        }

        // Lesson rows inflate their layout with no parent and register the three views that
        // bindItemHolder looks up with findView.
        View itemView = View.inflate(this.context, R.layout.layout_english_word_item, null);
        viewHolder = new ItemViewHolder(itemView);
        viewHolder.registerView(R.id.iv_check);
        viewHolder.registerView(R.id.id_lesson_name);
        viewHolder.registerView(R.id.id_word_container);
        return viewHolder;
    }


    /**
     * Does not rebind or notify; only sections whose entry is created by a later bind are filled.
     */
    public void setSelectAll(boolean onOFF) {
        selectAll = onOFF;
    }

    public void bindItemHolder(@NonNull ItemViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        // Only lesson rows are bound; the header and footer keep their views as given.
        if (itemViewType == 2) {
            final SectionListResponse.Section section = getWordItem(position);
            // A section that is null or has no questions binds an empty row, clearing whatever a
            // recycled holder showed before.
            if (section == null || section.questions == null || section.questions.size() <= 0) {
                View checkView = holder.findView(R.id.iv_check);
                checkView.setSelected(false);
                checkView.setOnClickListener(null);
                ((TextView) holder.findView(R.id.id_lesson_name)).setText(section == null ? "" : section.sectionName);
                ((FlowLayout) holder.findView(R.id.id_word_container)).removeAllViews();
                return;
            } else {
                final ImageView imageView = (ImageView) holder.findView(R.id.iv_check);
                TextView textView = (TextView) holder.findView(R.id.id_lesson_name);
                final FlowLayout container = (FlowLayout) holder.findView(R.id.id_word_container);
                container.setMode(FlowLayout.LayoutMode.EXAPND);
                // The key is the section id as a string, the same key each word view passes back
                // to chooseListener.
                ArrayList<SectionListResponse.SectionQuestion> words = selectedWords.get("" + section.sectionId);
                // First bind of this section: an empty list is stored, and select-all may fill it.
                if (words == null) {
                    words = new ArrayList<SectionListResponse.SectionQuestion>();
                    selectedWords.put("" + section.sectionId, words);
                    imageView.setSelected(false);
                    if (selectAll) {
                        if (getSelectedCount() < 99) {
                            // When the whole section would pass 99, questions are added one by one
                            // until 99 is reached, e.g. 90 selected plus a section of 15 adds 9
                            // and leaves the box unchecked.
                            if (getSelectedCount() + section.questions.size() > 99) {
                                imageView.setSelected(false);
                                for (int index = 0; index < section.questions.size(); index++) {
                                    SectionListResponse.SectionQuestion info = section.questions.get(index);
                                    words.add(info);
                                    if (getSelectedCount() >= 99) {
                                        break;
                                    }
                                }
                            } else {
                                // The whole section fits, e.g. 80 selected plus 10 gives 90, so
                                // every question is added and the box checked.
                                imageView.setSelected(true);
                                words.addAll(section.questions);
                            }
                        } else {
                            imageView.setSelected(false);
                        }
                    }
                } else {
                    // An existing list checks the box only at full size, e.g. 5 of 5.
                    if (words.size() == section.questions.size()) {
                        imageView.setSelected(true);
                    } else {
                        imageView.setSelected(false);
                    }
                }
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        ArrayList<SectionListResponse.SectionQuestion> words = selectedWords.get("" + section.sectionId);
                        // The box's own state decides: checked clears the whole section, unchecked
                        // adds its questions.
                        boolean isSelectFlag = view.isSelected();
                        if (isSelectFlag) {
                            imageView.setSelected(false);
                            if (words != null) {
                                words.clear();
                            }
                            if (container != null) {
                                int count = container.getChildCount();
                                for (int index = 0; index < count; index++) {
                                    EnglishWordView wordView = (EnglishWordView) container.getChildAt(index);
                                    wordView.setWordSelected(false);
                                }
                            }

                        } else {
                            // Missing questions are added in order until the total reaches 99, so
                            // a fill can be partial: with 97 selected and a section of 5
                            // unselected, 2 are added.
                            if (getSelectedCount() < 99) {
                                if (words != null) {
                                    for (int index = 0; index < section.questions.size(); index++) {
                                        SectionListResponse.SectionQuestion info = section.questions.get(index);
                                        if (!words.contains(info)) {
                                            words.add(info);
                                        }
                                        if (getSelectedCount() >= 99) {
                                            break;
                                        }
                                    }
                                    // Only word views whose question is now in the list are
                                    // marked; the others keep their state.
                                    if (container != null) {
                                        int count = container.getChildCount();
                                        for (int index = 0; index < count; index++) {
                                            EnglishWordView wordView = (EnglishWordView) container.getChildAt(index);
                                            SectionListResponse.SectionQuestion info = wordView.getEnQUestionInfo();
                                            if (words.contains(info)) {
                                                wordView.setWordSelected(true);
                                            }
                                        }
                                    }
                                    if (words.size() == section.questions.size()) {
                                        imageView.setSelected(true);
                                    }
                                    // The toast also shows when the fill lands exactly on 99, e.g.
                                    // 94 selected plus a section of 5.
                                    if (getSelectedCount() >= 99) {
                                        if (unitType == 1) {
                                            ToastUtils.showToast(context, "最多选择99个单词");
                                        } else if (unitType == 2) {
                                            ToastUtils.showToast(context, "最多选择99个字词");
                                        }
                                    }
                                }
                            } else {
                                // Already at 99 or more before the tap, so nothing is added.
                                if (unitType == 1) {
                                    ToastUtils.showToast(context, "最多选择99个单词");
                                } else if (unitType == 2) {
                                    ToastUtils.showToast(context, "最多选择99个字词");
                                }
                            }
                        }
                        if (selectionListener != null) {
                            selectionListener.onSelectionChanged();
                        }
                    }
                });
                textView.setText(section.sectionName);
                // Word views are rebuilt on every bind, so each gets tags and listeners for this
                // section and this holder's check box.
                container.removeAllViews();

                for (SectionListResponse.SectionQuestion info : section.questions) {
                    EnglishWordView wordView = new EnglishWordView(context, "" + section.sectionId, info);
                    // An empty list marks every word unselected without searching.
                    if (words.size() > 0) {
                        if (words.contains(info)) {
                            wordView.setWordSelected(true);
                        } else {
                            wordView.setWordSelected(false);
                        }
                    } else {
                        wordView.setWordSelected(false);
                    }
                    // chooseListener reads these tags back to update the row's box against the
                    // section's question count.
                    wordView.setTag(R.id.english_check_view, imageView);
                    wordView.setTag(R.id.english_lesson_info, section);
                    wordView.setOnChooseListener(chooseListener);
                    wordView.setOnPlayListener(playListener);
                    container.addView(wordView);
                }
            }
        }
    }

    public boolean isSelectionEmpty() {
        // True when there are no entries or every list is null or empty; returns false at the
        // first non-empty list.
        Set<String> keys = selectedWords.keySet();
        for (String key : keys) {
            ArrayList<SectionListResponse.SectionQuestion> words = selectedWords.get(key);
            if (words != null) {
                if (words.size() > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public ArrayList<SectionListResponse.SectionQuestion> getSelectedWords() {
        // Lists are joined in HashMap key order, so questions stay grouped by section but the
        // section order need not match the rows.
        ArrayList<SectionListResponse.SectionQuestion> words = new ArrayList<SectionListResponse.SectionQuestion>();
        Set<String> keys = selectedWords.keySet();
        for (String key : keys) {
            ArrayList<SectionListResponse.SectionQuestion> selectedWordsForLesson = selectedWords.get(key);
            words.addAll(selectedWordsForLesson);
        }
        return words;
    }

    public void setSelectionListener(SelectionChangeListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
