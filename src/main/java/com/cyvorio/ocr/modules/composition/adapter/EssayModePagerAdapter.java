package com.cyvorio.ocr.modules.composition.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.CompositionListItem;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseViewHolder;

import java.util.ArrayList;

/**
 * 作文模板ViewPagerAdapter
 */
public class EssayModePagerAdapter extends PagerAdapter {

    private boolean showAll;
    private Context context;
    private ArrayList<CompositionListItem> items;
    private LinearLayout containerLayout;
    private ScrollView scrollView;
    /**
     * Index of the description view to scroll to when only the last section's detail is shown.
     */
    private final int targetIndex;
    private TextView titleView;
    private RecyclerView detailRecyclerView;

    public EssayModePagerAdapter(Context context, ArrayList<CompositionListItem> list, boolean showAll, int targetIndex) {
        this.context = context;
        this.items = list;
        this.showAll = showAll;
        this.targetIndex = targetIndex;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Field views are overwritten on every page, so after instantiation they refer to the
        // newest page, not necessarily the visible one.
        View view = View.inflate(context, R.layout.composition_study_item, null);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        containerLayout = (LinearLayout) view.findViewById(R.id.layout_container);
        titleView = (TextView) view.findViewById(R.id.tv_title);
        detailRecyclerView = (RecyclerView) view.findViewById(R.id.detial_rv);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        detailRecyclerView.setLayoutManager(manager);

        CompositionListItem item = items.get(position);
        titleView.setText(item.title);
        int size = item.sections.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                CompositionListItem.EssayGuideSection section = item.sections.get(i);
                // Every section's description is always listed; only the detail list is limited by
                // showAll.
                containerLayout.addView(createDescView(section.text));
            }
            MyAdapter adapter = new MyAdapter();
            adapter.setEnableLoadMore(false);
            if (!showAll) {
                // Without showAll only the last section's detail is shown; size is at least 1 here
                // so the range is valid.
                adapter.setNewData(item.sections.subList(size - 1, size));
            }else{
                adapter.setNewData(item.sections);
            }

            detailRecyclerView.setAdapter(adapter);
        }

        // The scroll is posted with a delay so the description views have been laid out and getTop
        // is meaningful; it stops 10dp above the target.
        if (!showAll && size > 1 && targetIndex < containerLayout.getChildCount()) {
            final ScrollView pageScrollView = scrollView;
            final LinearLayout pageContainer = containerLayout;
            pageScrollView.postDelayed(new Runnable() {
                                       @Override
                                       public void run() {
                                           // Runs later and uses this page's own views captured
                                           // above.
                                           View child = pageContainer.getChildAt(targetIndex);
                                           pageScrollView.smoothScrollTo(0, child.getTop() - DimenUtils.dpToPx(10));
                                       }
                                   }, 300
            );
        }
        container.addView(view);
        return view;
    }

    public class MyAdapter extends BaseQuickAdapter<CompositionListItem.EssayGuideSection, BaseViewHolder> {

        public MyAdapter() {
            super(R.layout.composition_study_desc_item, null);
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return super.onCreateViewHolder(parent, viewType);
        }

        @Override
        protected void convert(BaseViewHolder helper, CompositionListItem.EssayGuideSection item) {
            helper.setText(R.id.tv_title, item.title + "详解");
            helper.setText(R.id.tv_content, item.comment);
        }
    }

    private TextView createDescView(String desc) {
        TextView descView = new TextView(context);
        descView.setText(desc);
        descView.setTextColor(Color.parseColor("#1F2433"));
        descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        descView.setLineSpacing(DimenUtils.dpToPx(10), 1);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        descView.setLayoutParams(params);
        return descView;
    }


    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of reusing them.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }
}
