/*
 * Shows school search results in a RecyclerView. setItems copies the results into the adapter's
 * own list, and setKeyword stores the text to highlight. Each bound row shows the school name, the
 * joined location parts and a click handler that passes the item to the registered listener.
 * onCreateViewHolder and onBindViewHolder delegate to createHolder and bindHolder. setItems and
 * setKeyword do not notify the adapter, so the caller must trigger a refresh after calling them.
 */
package com.cyvorio.ocr.modules.profile.location;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.service.HtmlTextHelper;

import java.util.ArrayList;
import java.util.List;

public class SchoolSearchAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<SchoolSearchResponse.SchoolSearchItem> items;
    private OnSchoolItemClickListener clickListener;
    private String searchKeyword;

    public SchoolSearchAdapter(Context context){
        this.context = context;
        items = new ArrayList<SchoolSearchResponse.SchoolSearchItem>();
    }

    public SchoolSearchHolder createHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_search_school_by_words_layout,
                viewGroup, false);
        SchoolSearchHolder holder = new SchoolSearchHolder(view);
        return holder;
    }

    public void bindHolder(SchoolSearchHolder holder, int i) {
        final SchoolSearchResponse.SchoolSearchItem item = items.get(i);

        // Highlight the first occurrence of the keyword in the school name
        if (item != null && !TextUtils.isEmpty(item.schoolName)
                && !TextUtils.isEmpty(searchKeyword) && item.schoolName.contains(searchKeyword)) {
            // Example: the name "North Lake School" with keyword "Lake" gives start 6. Characters
            // 6 to 10 are wrapped in the font tag, and "North " and " School" stay plain. Only the
            // first match is highlighted.
            int start = item.schoolName.indexOf(searchKeyword);
            String highLights = item.schoolName.substring(0, start)
                    + "<font color=\"#4db5fd\">"
                    + item.schoolName.substring(start, start + searchKeyword.length())
                    + "</font>"
                    + item.schoolName.substring(start + searchKeyword.length(), item.schoolName.length());
            HtmlTextHelper.setHtmlText(holder.nameView, highLights);
        } else {
            // This branch runs when there is no keyword or no match. It replaces any highlighted
            // text left in a recycled row with plain text.
            holder.nameView.setText(item.schoolName);
        }

        // Location parts are joined with no separator, so ["A", "B"] shows as "AB".
        String location = "";
        for (int index = 0; index < item.locations.size(); index ++) {
            location = location + item.locations.get(index);
        }
        holder.cityNameView.setText(location);
        // clickListener is read at click time, so a listener set after binding still receives the
        // click.
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View view) {
                VdsAgent.onClick(this, view);
                if(clickListener != null){
                    clickListener.onItemClick(view, item);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindHolder((SchoolSearchHolder) viewHolder, i);
    }

    /**
     * Copies the given list instead of keeping it, so later changes to the caller's list do not
     * reach the adapter.
     */
    public void setItems(List<SchoolSearchResponse.SchoolSearchItem> items) {
        if(this.items == null){
            this.items = new ArrayList<SchoolSearchResponse.SchoolSearchItem>();
        }
        this.items.clear();
        this.items.addAll(items);
    }

    public void setOnItemClickListener(OnSchoolItemClickListener clickListener){
        this.clickListener = clickListener;
    }

    public void setKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }

    /**
     * Looks up the row container, the name view and the city view once per inflated row so that
     * binding can reuse them.
     */
    public class SchoolSearchHolder extends RecyclerView.ViewHolder{
        TextView nameView;
        TextView cityNameView;
        RelativeLayout itemLayout;

        public SchoolSearchHolder(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.search_school_layout);
            nameView = (TextView) itemView.findViewById(R.id.school_search_name);
            cityNameView = (TextView) itemView.findViewById(R.id.city_name);
        }
    }

    public interface OnSchoolItemClickListener{
        void onItemClick(View view, SchoolSearchResponse.SchoolSearchItem item);
    }
}
