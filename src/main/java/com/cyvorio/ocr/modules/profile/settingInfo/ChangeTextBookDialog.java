/*
 * Shows a list of textbook versions in a dialog and reports the one the user taps. The caller
 * creates the dialog and then calls showBooks with the versions, the row to scroll to and a
 * listener. showBooks copies the versions into BookListAdapter, which draws each name with its
 * selected flag. A row click dismisses the dialog and then passes the version at that position to
 * the listener, while the close button only dismisses it. The dialog has no title bar, and
 * setBlockBackKey decides whether onKeyDown consumes the back key.
 */
package com.cyvorio.ocr.modules.profile.settingInfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.App;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.ScreenUtils;
import com.cyvorio.rc.commons.lesson.Textbook;
import com.cyvorio.rc.commons.dialog.FrameDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 更改教材
 */
public class ChangeTextBookDialog extends FrameDialog  implements View.OnClickListener{

    private static final String TAG = "ChangeTextBookDialog";
    private ListView bookList;
    /**
     * The caller's list as given to showBooks. A clicked position is mapped back to a version
     * through this list, while the adapter draws from its own copy.
     */
    private List<Textbook.TextbookVersion> books = new ArrayList<>();
    /**
     * Read by onKeyDown. It stays false unless setBlockBackKey is called.
     */
    private boolean blockBackKey;

    private BookListAdapter adapter;


    @Override
    public View createContentView(Bundle bundle) {
        View view = View.inflate(getDialogContext(), R.layout.dialog_change_textbook, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        bookList = (ListView) view.findViewById(R.id.id_book_list);
        adapter = new BookListAdapter(App.getAppContext());
        bookList.setAdapter(adapter);
        ScreenUtils.setWidthByScreenRatio(bookList, 1.0f, 0.82666665f);
        bookList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // The position is checked against books, not the adapter's copy. A position
                // outside that range, or any click after showBooks got null, does nothing.
                if(books!=null && books.size() > position){
                    // The dialog is dismissed before the listener runs.
                    dismiss();
                    if(listener!=null){
                        listener.onTextBookSelected(books.get(position));
                    }
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // The root is tinted here rather than in createContentView because rootView is only set
        // once the base class has created the view.
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_black_60));
    }

    public void setBlockBackKey(boolean block) {
        this.blockBackKey = block;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With blockBackKey false, the back key is consumed here and never reaches the base
        // handler. With it true, or for any other key, handling goes to the base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && !blockBackKey) {
            return  true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.iv_close) {
            dismiss();
        }
    }

    /**
     * Call this only after createContentView, since it uses adapter and bookList. With a null list
     * the adapter keeps its old rows, but books becomes null, so every row click is ignored. The
     * listener is stored even when the list is null.
     */
    public void showBooks(int selectIndex, List<Textbook.TextbookVersion> versionList, TextBookSelectListener listener) {
        this.books = versionList;
        if(this.books!=null){
            adapter.setData(this.books);
            bookList.setSelection(selectIndex);
        }
        this.listener = listener;
    }

    /**
     * Opened without arguments, the dialog shows the same content.
     */
    @Override
    public View createDefaultContentView() {
        return createContentView(null);
    }

    @Override
    public View createTitleBar() {
        return null;
    }

    /**
     * Set by showBooks and null until then, in which case a row click only dismisses the dialog.
     */
    public TextBookSelectListener listener;

    public interface TextBookSelectListener{
        void onTextBookSelected(Textbook.TextbookVersion version);
    }

    static class BookListAdapter extends BaseAdapter{

        private Context context;
        private List<Textbook.TextbookVersion> items = new ArrayList<>();

        public BookListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Copies the given list into items, so later changes to the caller's list are not drawn
         * until setData runs again. The argument must be non-null.
         */
        public void setData(List<Textbook.TextbookVersion> books){
            items.clear();
            items.addAll(books);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row and its holder are inflated only when the ListView has no recycled view to
            // offer. A recycled row carries its holder in its tag.
            if(convertView==null){
                convertView = View.inflate(context, R.layout.view_change_text_book_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Textbook.TextbookVersion book = items.get(position);
            viewHolder.nameView.setText(book.name);
            // Mirrors the version's selected flag, which the caller sets before showBooks, onto
            // the name view.
            viewHolder.nameView.setSelected(book.selected);
            return convertView;
        }

        class ViewHolder{

            TextView nameView;

        }

    }


}
