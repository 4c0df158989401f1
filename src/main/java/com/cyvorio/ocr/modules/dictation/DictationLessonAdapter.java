/*
 * Backs an expandable list in which each group is a chapter and each child is a section that a tap
 * selects or clears. setChapters supplies the data and redraws the list. getGroupView and
 * getChildView bind rows through holders kept in each row's tag. A section's click handler
 * enforces the ten-section cap, flips the section's selected flag, toggles its courseSectionId in
 * selectedNames, may raise lastSelectedItem, tells the listener and redraws, so a group's dot
 * lights up once any of its sections is selected. Callers read the selection back through getItems
 * and getLastSelectedItem.
 */
package com.cyvorio.ocr.modules.dictation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.ScreenUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.rc.commons.lesson.ChapterListResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Expandable list of chapter groups, each with selectable sections. Selection lives both in
 * Chapter.selected and in selectedNames, keyed by courseSectionId.
 */
public class DictationLessonAdapter extends BaseExpandableListAdapter {

    /**
     * Used to inflate the row layouts and to show the limit toast.
     */
    private Context context;

    /**
     * Null until setChapters is called; getGroupCount reports zero in that state.
     */
    private List<ChapterListResponse.ChapterGroup> chapters;

    private LessonSelectionListener selectChangeListener;

    /**
     * The clicked section with the highest index so far. Any click that passes the limit check can
     * raise it, a deselecting click included, and nothing in this class lowers or resets it.
     */
    private ChapterListResponse.Chapter lastSelectedItem = null;

    /**
     * Holds courseSectionIds, not names. Only the click handler keeps it in step with the selected
     * flags, and clearSelectedNames does not reset those flags.
     */
    private ArrayList<String> selectedNames = new ArrayList<String>();

    /**
     * Returns the live list rather than a copy, so anything the caller does to it also changes the
     * count the click handler's limit check sees.
     */
    public ArrayList<String> getItems() {
        return selectedNames;
    }

    public ChapterListResponse.Chapter getLastSelectedItem() {
        return lastSelectedItem;
    }

    public void clearSelectedNames() {
        selectedNames.clear();
    }

    public DictationLessonAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return chapters == null ? 0 : chapters.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return chapters.get(groupPosition).children == null ? 0 :
                chapters.get(groupPosition).children.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return chapters == null ? null : chapters.get(groupPosition);
    }

    /**
     * Replaces the data and redraws; selectedNames and lastSelectedItem are left as they were.
     */
    public void setChapters(List<ChapterListResponse.ChapterGroup> chapters) {
        this.chapters = chapters;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return chapters.get(groupPosition) == null ? null :
                chapters.get(groupPosition).children == null ? null :
                        chapters.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and child ids restart at zero in each group, so an id names a
        // row's place rather than the chapter or section shown there.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        ChapterHolder holder;
        // A fresh row inflates its layout and caches the views in a new holder; a recycled row
        // reuses the holder stored in its tag.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_en_chapter_item, null);
            holder = new ChapterHolder();
            holder.chapterName = (TextView) convertView.findViewById(R.id.tv_chapter_name);
            holder.selectStateIcon = (ImageView) convertView.findViewById(R.id.select_state);
            holder.upLine = convertView.findViewById(R.id.up_line);
            holder.chooseDot = convertView.findViewById(R.id.id_choose_dot);
            convertView.setTag(holder);
        } else {
            holder = (ChapterHolder) convertView.getTag();
        }

        if (isExpanded) {
            holder.selectStateIcon.setBackgroundResource(R.drawable.up);
        } else {
            holder.selectStateIcon.setBackgroundResource(R.drawable.down);
        }

        // The connecting line above the first group is hidden, since no group sits above it.
        if (groupPosition == 0) {
            holder.upLine.setVisibility(View.INVISIBLE);
        } else {
            holder.upLine.setVisibility(View.VISIBLE);
        }

        ChapterListResponse.ChapterGroup chapterGroup = chapters.get(groupPosition);
        holder.chapterName.setText(chapterGroup.sectionName);

        // The dot is lit when at least one section of the group is selected; a null or empty child
        // list leaves it off.
        boolean isSelected = false;
        if (chapterGroup != null && chapterGroup.children != null && chapterGroup.children.size() > 0) {
            for (ChapterListResponse.Chapter chapter : chapterGroup.children) {
                if (chapter.selected) {
                    isSelected = true;
                }
            }
        }

        holder.chooseDot.setSelected(isSelected);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View
            convertView, ViewGroup parent) {
        SectionHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_en_dictation_section_list_item, null);
            holder = new SectionHolder();
            holder.sectionName = (TextView) convertView.findViewById(R.id.tv_section_name);
            holder.tagIcon = (ImageView) convertView.findViewById(R.id.tv_section_tag);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_check);
            convertView.setTag(holder);
        } else {
            holder = (SectionHolder) convertView.getTag();
        }

        // Looked up on every bind, so the listener set below holds the section this row shows now
        // and is replaced whenever the row is rebound to other data.
        final ChapterListResponse.Chapter chapter = chapters.get(groupPosition).children.get(childPosition);

        holder.tagIcon.setVisibility(chapter.showTag ? View.VISIBLE : View.GONE);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                //如果已经选择了10个课时
                if (!chapter.selected && selectedNames != null && selectedNames.size() > 9) {
                    ToastUtils.showToast(context, "最多选择10个课时");
                    return;
                }

                // Compares index values, so after clicks on sections with index 3 and then 1, the
                // item stays the one with index 3.
                if (lastSelectedItem == null) {
                    lastSelectedItem = chapter;
                } else if (chapter.index > lastSelectedItem.index) {
                    lastSelectedItem =  chapter;
                }

                chapter.selected = !chapter.selected;


                if (selectedNames != null && chapter != null) {
                    // Toggles membership by courseSectionId. Sections that share an id would share one
                    // entry.
                    if (selectedNames.contains(chapter.courseSectionId)) {
                        selectedNames.remove(chapter.courseSectionId);
                    } else {
                        selectedNames.add(chapter.courseSectionId);
                    }
                }

                // Fires only after both the flag and selectedNames are updated, so the listener
                // sees the new selection.
                if (selectChangeListener != null) {
                    selectChangeListener.onSelectChanged();
                }

                // Redraws so the group dots and check icons reflect the changed flag.
                notifyDataSetChanged();
            }
        });

        // Caps the name at 60% of the screen width, e.g. 648 px on a 1080 px wide screen.
        holder.sectionName.setMaxWidth((int) (ScreenUtils.getScreenWidth() * 0.6));
        holder.sectionName.setText(chapter.sectionName);
        holder.checkIcon.setImageResource(R.drawable.selector_checkbox);
        holder.checkIcon.setSelected(chapter.selected);
        holder.sectionName.setSelected(chapter.selected);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setOnSelectChangeListener(LessonSelectionListener listener) {
        this.selectChangeListener = listener;
    }

    /**
     * 选择状态改变监听回调
     */
    interface LessonSelectionListener {
        void onSelectChanged();
    }

    class SectionHolder {
        public TextView sectionName;
        public ImageView tagIcon;
        public ImageView checkIcon;
    }

    class ChapterHolder {
        TextView chapterName;
        ImageView selectStateIcon;
        View upLine;
        View chooseDot;
    }
}
