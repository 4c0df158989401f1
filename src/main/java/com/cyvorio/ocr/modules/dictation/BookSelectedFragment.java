/*
 * Lets the user pick a textbook for English or Chinese OCR grading from a tree of grades and
 * versions cached as JSON in app preferences. onCreateImpl reads the OCR type from the arguments.
 * onViewCreatedImpl then uses that type to choose the preference keys, parses the JSON into a
 * Textbook, and fills two lists restored to the last saved choice: grades, and the versions of the
 * selected grade. Picking a grade refills the version list. Picking a version reports an id, a
 * label and the semester to OnBookSelectedListener, closes the screen, and saves the choice under
 * that type's keys.
 */
package com.cyvorio.ocr.modules.dictation;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.ocr.R;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.lesson.Textbook;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：语文/英语OCR批改教材选择的界面
 */
public class BookSelectedFragment  extends BaseUIFragment<BoxFragmentDelegate>{

    @AttachViewStrId("id_close")
    private View closeView;//关闭按钮

    @AttachViewStrId("id_grade_list")
    private ListView gradeListView;

    @AttachViewStrId("id_book_list")
    private ListView bookListView;

    @AttachViewStrId("id_root_view")
    private View rootView;

    private int ocrType = 0;// 0不添加直接关闭;1表示英语OCR;2表示语文OCR
    private Textbook bookTree;

    private GradeAdapter gradeAdapter;
    private BookAdapter bookAdapter;

    public interface OnBookSelectedListener {
        public void onBookChosen(String bookId, String brief, int semester);
        public void onFinished();
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        if (getArguments() != null) {
            // Read here so that onViewCreatedImpl, which runs later, can choose the preference
            // keys by type.
            ocrType = getArguments().getInt("app_key_ocr_type");
        }
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        View rootView = View.inflate(getActivity(), R.layout.fragment_english_book_select_layout, null);
        return rootView;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Stays empty for any type other than 1 or 2, so such a fragment closes at once below.
        String jiaoCaiContent = "";
        int lastChooseGrade = 0;
        String lastChooserBookId = "";
        if (ocrType == 1) {
            jiaoCaiContent = AppPrefs.getString("english_jiaocai_content");
            lastChooseGrade = AppPrefs.getInt("last_grade", 0);
            lastChooserBookId = AppPrefs.getString("last_jiaocai_id");
        } else if (ocrType == 2) {
            jiaoCaiContent = AppPrefs.getString("chinese_jiaocai_content");
            lastChooseGrade = AppPrefs.getInt("chinese_last_grade", 0);
            lastChooserBookId = AppPrefs.getString("chinese_last_jiaocai_id");
        }
        // Empty content, whether from an unknown type or from nothing being cached, closes the
        // screen before any list is built.
        if (TextUtils.isEmpty(jiaoCaiContent)) {
            finish();
            return;
        }
        try {
            JSONObject object = new JSONObject(jiaoCaiContent);
            bookTree = new Textbook();
            bookTree.parse(object);
        } catch (JSONException e) {
            // Malformed JSON also closes the fragment instead of showing empty lists.
            ThrowableExtension.printStackTrace(e);
            finish();
            return;
        }
        // A saved grade position past the end of a changed textbook list falls back to the first.
        if (lastChooseGrade >= bookTree.jiaoCaiList.size()) {
            lastChooseGrade = 0;
        }
        // The grade adapter starts on the clamped saved position, which later decides the label
        // and semester of a chosen book.
        gradeAdapter = new GradeAdapter(getContext(), bookTree.jiaoCaiList, lastChooseGrade);
        int lastChooseBookIndex = 0;
        // The saved book id is used only when the grade list is non-empty and the selected grade
        // has a version list. Otherwise the book list starts empty with no saved id.
        if (bookTree.jiaoCaiList != null && bookTree.jiaoCaiList.size() > 0
                && bookTree.jiaoCaiList.get(lastChooseGrade) != null && bookTree.jiaoCaiList.get(lastChooseGrade).versions != null) {
            bookAdapter = new BookAdapter(getContext(), lastChooserBookId, lastChooseGrade);
            bookAdapter.setBooks(bookTree.jiaoCaiList.get(lastChooseGrade).versions, lastChooseGrade);
            // Finds the saved book in the selected grade by comparing ids as strings, skipping
            // null entries. With saved id "12" and version ids 5, 12, 20 the index is 1; with no
            // match it stays 0.
            for (int index = 0; index < bookTree.jiaoCaiList.get(lastChooseGrade).versions.size(); index ++) {
                Textbook.TextbookVersion version = bookTree.jiaoCaiList.get(lastChooseGrade).versions.get(index);
                if (version == null) {
                    continue;
                }
                if (TextUtils.equals(version.jiaoCaiId + "", lastChooserBookId)) {
                    lastChooseBookIndex = index;
                    break;
                }
            }
        } else {
            bookAdapter = new BookAdapter(getContext(), "", 0);
            bookAdapter.setBooks(new ArrayList<Textbook.TextbookVersion>(), 0);
        }
        gradeListView.setAdapter(gradeAdapter);
        // The restored grade is both scrolled to and selected so it is in view when the list first
        // shows.
        gradeListView.smoothScrollToPosition(lastChooseGrade);
        gradeListView.setSelection(lastChooseGrade);
        // The adapter stores the tapped position before calling back, so getSelectedPosition()
        // here already returns the new grade.
        gradeAdapter.setGradeListener(new OnGradeSelectedListener() {
            @Override
            public void onGradeChosen(Textbook.TextbookGrade grade) {
                // A grade without a version list leaves the current book list unchanged.
                if (grade != null && grade.versions != null) {
                    bookAdapter.setBooks(grade.versions, gradeAdapter.getSelectedPosition());
                }
            }
        });
        bookListView.setAdapter(bookAdapter);
        // Starts the book list at the index found above, or at the top when the saved book was not
        // found.
        bookListView.setSelection(lastChooseBookIndex);
        bookAdapter.setItemClickListener(new OnBookItemClickListener() {
            @Override
            public void onBookClicked(Textbook.TextbookVersion version) {
                // Nothing is reported or saved unless a listener is set.
                if (selectedListener != null) {
                    // Term 1 yields "上" and any other term yields "下". For example, grade "三年级",
                    // term 2 and version "V1" give the label "三年级下-V1".
                    String termStr = "";
                    if (gradeAdapter.getSemester() == 1) {
                        termStr = "上";
                    } else {
                        termStr = "下";
                    }
                    selectedListener.onBookChosen(version.jiaoCaiId + "", gradeAdapter.getGradeName() + termStr + "-" + version.name,
                            gradeAdapter.getSemester());
                    // finish() runs before the choice is saved, so onFinished fires before the
                    // preferences are written. The saved grade position is what the next opening
                    // of this screen restores.
                    finish();
                    // Type 1 writes the English keys and type 2 the Chinese keys, matching the
                    // keys read at the start of this method.
                    if (ocrType == 1) {
                        AppPrefs.putString("last_jiaocai_id", version.jiaoCaiId + "");
                        AppPrefs.putInt("last_grade", gradeAdapter.getSelectedPosition());
                        AppPrefs.putString("last_jiaocai_name", gradeAdapter.getGradeName() + termStr + "-" + version.name);
                    } else if (ocrType == 2) {
                        AppPrefs.putString("chinese_last_jiaocai_id", version.jiaoCaiId + "");
                        AppPrefs.putInt("chinese_last_grade", gradeAdapter.getSelectedPosition());
                        AppPrefs.putString("chinese_last_jiaocai_name", gradeAdapter.getGradeName() + termStr + "-" + version.name);
                    }
                }
            }
        });
        closeView.setOnClickListener(closeClickListener);
        rootView.setOnClickListener(closeClickListener);
    }

    /**
     * Created as a field initializer, so it exists before onViewCreatedImpl attaches it to both
     * the close button and the root view.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            finish();
        }
    };

    private OnBookSelectedListener selectedListener;
    public void setSelectedListener(OnBookSelectedListener listener) {
        selectedListener = listener;
    }

    @Override
    public void finish() {
        super.finish();
        if (selectedListener != null) {
            selectedListener.onFinished();
        }
    }

    public interface OnGradeSelectedListener {
        public void onGradeChosen(Textbook.TextbookGrade grade);
    }
    /**
     * Grade list adapter that tracks the current choice by position in the grade list. Its name
     * and semester getters read the grade at that position.
     */
    static class GradeAdapter extends BaseAdapter {

        private Context context;
        private List<Textbook.TextbookGrade> grades;
        private int selectedPosition = 0;
        private OnGradeSelectedListener gradeListener;

        /**
         * selectedPosition must be a valid index into grades for getGradeName and getSemester to
         * work.
         */
        public GradeAdapter(Context context, List<Textbook.TextbookGrade> grades, int selectedPosition) {
            this.context = context;
            // The list is kept by reference, not copied.
            this.grades = grades;
            this.selectedPosition = selectedPosition;
        }
        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setGradeListener(OnGradeSelectedListener listener) {
            gradeListener = listener;
        }

        public String getGradeName() {
            return grades.get(selectedPosition).gradeName;
        }

        public int getSemester() {
            return grades.get(selectedPosition).term;
        }

        @Override
        public int getCount() {
            return grades.size();
        }

        @Override
        public Object getItem(int position) {
            return grades.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by position alone.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            GradeViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.layout_choose_grade_item, null);
                holder = new GradeViewHolder();
                holder.gradeName = (TextView)convertView.findViewById(R.id.id_grade_name);
                holder.chooseIcon = convertView.findViewById(R.id.id_choose_view);
                holder.rootView = convertView.findViewById(R.id.id_root_view);
                convertView.setTag(holder);
            } else {
                holder = (GradeViewHolder)convertView.getTag();
            }
            final Textbook.TextbookGrade grade = grades.get(position);
            // Only the selected row shows the choose view on color_ffffff; every other row hides
            // it and uses color_f8fafc.
            if (selectedPosition == position) {
                holder.chooseIcon.setVisibility(View.VISIBLE);
                holder.rootView.setBackgroundResource(R.color.color_ffffff);
            } else {
                holder.chooseIcon.setVisibility(View.GONE);
                holder.rootView.setBackgroundResource(R.color.color_f8fafc);
            }
            String termStr = "";
            // Term 1 labels the row "上册" and anything else "下册", so "三年级" with term 1 shows
            // "三年级上册".
            if (grade.term == 1) {
                termStr = "上册";
            } else {
                termStr = "下册";
            }
            holder.gradeName.setText(grade.gradeName + termStr);
            // The listener is set on every bind so that a recycled row reports its current
            // position, not the one it was created for.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View view) {
                    VdsAgent.onClick(this, view);
                    // The position is stored and the list redrawn before the callback, so the
                    // callback sees the new selection.
                    selectedPosition = position;
                    notifyDataSetChanged();
                    if (gradeListener != null) {
                        gradeListener.onGradeChosen(grade);
                    }
                }
            });
            return convertView;
        }

        class GradeViewHolder {
            TextView gradeName;
            View chooseIcon;
            View rootView;
        }
    }

    public interface OnBookItemClickListener {
        public void onBookClicked(Textbook.TextbookVersion version);
    }
    /**
     * Book list adapter for the versions of one grade. bookId and gradeIndex are fixed at
     * construction as the saved choice, while selectedGrade follows each setBooks call; together
     * they decide which row is highlighted.
     */
    static class BookAdapter extends BaseAdapter {

        private Context context;
        private List<Textbook.TextbookVersion> books = new ArrayList<Textbook.TextbookVersion>();
        private OnBookItemClickListener itemClickListener;
        private String selectedBookId;
        private int gradeIndex;
        private int selectedGrade;

        public BookAdapter(Context context, String bookId, int gradeIndex) {
            this.context = context;
            this.selectedBookId = bookId;
            this.gradeIndex = gradeIndex;
        }

        public void setItemClickListener(OnBookItemClickListener listener) {
            itemClickListener = listener;
        }

        public void setBooks(List<Textbook.TextbookVersion> books, int selectedGrade) {
            // Copies the elements into this adapter's own list, so later changes to the passed
            // list do not show here; the argument must not be null.
            this.books.clear();
            this.books.addAll(books);
            this.selectedGrade = selectedGrade;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public Object getItem(int position) {
            return books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.layout_choose_book_item, null);
                holder = new BookViewHolder();
                holder.gradeName = (TextView)convertView.findViewById(R.id.id_grade_name);
                holder.rootView = convertView.findViewById(R.id.id_root_view);
                convertView.setTag(holder);
            } else {
                holder = (BookViewHolder)convertView.getTag();
            }
            final Textbook.TextbookVersion version = books.get(position);
            if (version != null) {
                // With no saved id, only the first book of the first grade is highlighted.
                if (TextUtils.isEmpty(selectedBookId)) {
                    if (position == 0 && selectedGrade == 0) {
                        holder.gradeName.setTextColor(context.getResources().getColor(R.color.color_4DB5FD));
                    } else {
                        holder.gradeName.setTextColor(context.getResources().getColor(R.color.color_474F66));
                    }
                } else {
                    // With a saved id, a row is highlighted only when its id matches and the shown
                    // grade is the saved grade. For example, saved book "12" from grade 2 is
                    // highlighted while grade 2 is shown, but not while grade 3 is shown, even if
                    // grade 3 has a version with id 12.
                    if (TextUtils.equals(selectedBookId, version.jiaoCaiId + "") && selectedGrade == gradeIndex) {
                        holder.gradeName.setTextColor(context.getResources().getColor(R.color.color_4DB5FD));
                    } else {
                        holder.gradeName.setTextColor(context.getResources().getColor(R.color.color_474F66));
                    }
                }
                holder.gradeName.setText(version.name);
                // Rebound each time so that a recycled row reports the version it now shows.
                holder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View view) {
                        VdsAgent.onClick(this, view);
                        if (itemClickListener != null) {
                            itemClickListener.onBookClicked(version);
                        }
                    }
                });
            }
            return convertView;
        }

        class BookViewHolder {
            TextView gradeName;
            View rootView;
        }
    }

}
