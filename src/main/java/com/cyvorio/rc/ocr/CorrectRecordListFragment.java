/*
 * Shows the user's correction records as a three-column grid grouped under headers. A floating bar
 * at the top mirrors the current group, more pages load as the user scrolls, and an edit mode
 * deletes chosen records or all of them. Requests are keyed by the what code given to loadData: 1
 * fetches a list page, 2 deletes the selected records and 3 deletes everything. Type 1 means a
 * full reload and type 2 an append or background action. onProcess makes the HTTP call for each
 * code and onGet applies the result to the shared lists and counters. Item view types are 1000 for
 * the trailing load-more row, 1001 for group headers and 1002 for records; list building, header
 * pruning and the scroll listener all depend on headers sitting directly before their records.
 */
package com.cyvorio.rc.ocr;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.fragment.FragmentHelper;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.network.HttpRequest;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.adapter.CorrectRecordAdapter;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.CorrectRecord;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordInfo.QuestionItem;
import com.cyvorio.rc.ocr.bean.ListItem;
import com.cyvorio.rc.ocr.bean.LoadMoreItem;
import com.cyvorio.rc.ocr.bean.RecordItem;
import com.cyvorio.rc.ocr.bean.OcrCheckRecordListInfo;
import com.cyvorio.rc.ocr.bean.StickyHeaderItem;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.widgets.EndlessRecyleView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 批改记录列表
 */

public class CorrectRecordListFragment extends BaseUIFragment<FragmentHelper> {

    private ImageView backButton;
    private TextView menuButton;
    private EndlessRecyleView recyclerView;
    private TextView pageCountText;
    private FrameLayout contentLayout;
    private TextView stickyBar;
    private RelativeLayout deleteLayout;
    private TextView deleteButton;
    private TextView deleteAllButton;
    private LinearLayout emptyView;
    private TextView tryButton;
    private LinearLayout errorView;
    private TextView errorRetryButton;
    private CorrectRecordAdapter adapter;
    /**
     * Total shown in the header text; it comes from a type-1 list response and is lowered locally
     * after a partial delete.
     */
    private int correctedCount;
    /**
     * Height of the floating bar, read when the scroll state changes; it stays 0 until the first
     * scroll state change.
     */
    private int stickyBarHeight;
    private GridLayoutManager layoutManager;
    /**
     * First and last visible adapter positions, refreshed on every scroll and used to search for
     * the next header.
     */
    private int firstVisiblePosition;
    private int lastVisiblePosition;
    /**
     * Scrolling to the end asks for another list page as type 2, so onGet appends it instead of
     * replacing the list.
     */
    EndlessRecyleView.OnLoadMoreListener loadMoreListener = new EndlessRecyleView.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            loadData(1, 2);
        }
    };

    /**
     * Rows shown in the grid: headers, records and at most one trailing load-more row, in display
     * order.
     */
    private List<ListItem> items = new ArrayList<>();
    /**
     * Records checked in edit mode; cleared when edit mode is cancelled and after each successful
     * delete.
     */
    private List<ListItem> selectedItems = new ArrayList<>();
    /**
     * Adapter position last seen as first visible; a change triggers a text refresh of the
     * floating bar.
     */
    private int topPosition = 0;
    private boolean editMode = false;
    /**
     * Position of the header that pushes the floating bar up; keeps its previous value when no
     * header is visible below the top row.
     */
    private int stickyPosition = 0;
    /**
     * Page number sent to the list URL; onGet sets it from the server response, and refresh, full
     * delete and delete-all reset it to 1.
     */
    private int page = 1;
    /**
     * Server's more-pages flag, also handed to the detail screen; a value of 1 adds the load-more
     * row.
     */
    private int hasMore;
    /**
     * Flattened questions of every loaded record in list order, passed to the detail screen
     * together with a start index.
     */
    private ArrayList<QuestionItem> detailItems = new ArrayList<>();

    @Override
    public void onCreateImpl(Bundle bundle) {
        super.onCreateImpl(bundle);
        setSlideable(true);
    }

    @Override
    public View onCreateViewImpl(Bundle bundle) {
        return View.inflate(getActivity(), R.layout.layout_correct_record_list_frgament, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle bundle) {
        super.onViewCreatedImpl(view, bundle);
        /**
         * 初始化
         */
        //返回按钮
        backButton = (ImageView) view.findViewById(R.id.iv_title_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //菜单按钮
        menuButton = (TextView) view.findViewById(R.id.tv_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving edit mode also unchecks every record so that no stale selection survives
                // into the next edit session.
                if (editMode) {//取消编辑
                    editMode = false;
                    adapter.setEditMode(editMode);
                    adapter.refresh();
                    deleteLayout.setVisibility(View.GONE);
                    menuButton.setText("删除");
                    clearSelection();
                } else {//开启编辑
                    // Entering edit mode starts with the delete button disabled and gray, because
                    // nothing is selected yet.
                    editMode = true;
                    adapter.setEditMode(editMode);
                    adapter.refresh();
                    menuButton.setText("取消");
                    deleteLayout.setVisibility(View.VISIBLE);
                    deleteButton.setEnabled(false);
                    deleteButton.setBackgroundResource(R.drawable.ocr_btn_gray_bg);
                }
            }
        });

        //已批改多少页
        pageCountText = (TextView) view.findViewById(R.id.correct_page_count);

        //内容区域
        contentLayout = (FrameLayout) view.findViewById(R.id.correct_record_content_layout);

        //RecyclerView
        recyclerView = (EndlessRecyleView) view.findViewById(R.id.correct_recycler_view);
        // Three columns, vertical scrolling, not reversed.
        layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);

        //文字吸顶
        stickyBar = (TextView) view.findViewById(R.id.sticky_bar);

        //删除布局
        deleteLayout = (RelativeLayout) view.findViewById(R.id.correct_record_delete_layout);

        //删除选中
        deleteButton = (TextView) view.findViewById(R.id.correct_record_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteDialog();
            }
        });

        //删除全部
        deleteAllButton = (TextView) view.findViewById(R.id.correct_record_delete_all);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteAllDialog();
            }
        });

        //列表为空
        emptyView = (LinearLayout) view.findViewById(R.id.correct_record_empty_view);
        tryButton = (TextView) view.findViewById(R.id.correct_record_try);
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the photo guide has been seen, go straight to shooting; otherwise open the
                // guide with its cover, video and length read from preferences.
                boolean isShowed = com.solsabex.framework.utils.AppPrefs.getBoolean("is_photo_guide_showed", false);
                if (isShowed){
                    showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), ShootFragment.class.getName(), null));
                }else {
                    Bundle bundle = new Bundle();
                    bundle.putString("guide_cover", com.solsabex.framework.utils.AppPrefs.getString("guide_cover"));
                    bundle.putString("guide_video", com.solsabex.framework.utils.AppPrefs.getString("guide_video"));
                    bundle.putInt("guide_video_length", com.solsabex.framework.utils.AppPrefs.getInt("guide_video_length"));
                    showFragment((BaseUIFragment<?>) Fragment.instantiate(getActivity(), HomeworkCheckGuideFragment.class.getName(), bundle));
                }
            }
        });

        //网络错误
        errorView = (LinearLayout) view.findViewById(R.id.correct_record_error_view);
        errorRetryButton = (TextView) view.findViewById(R.id.correct_record_error_retry);
        errorRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the error view and repeats the first-page load as a full reload; onGet
                // makes the list visible again on success.
                errorView.setVisibility(View.GONE);
                loadData(1, 1);
            }
        });

        //设置适配器
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnLoadMoreListener(loadMoreListener);
        recyclerView.setHasFixedSize(true);
        adapter = new CorrectRecordAdapter();
        // The adapter learns the initial edit mode (off) before it is attached.
        adapter.setEditMode(editMode);
        recyclerView.setAdapter(adapter);

        //RecyclerView滚动监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Re-reads the bar height here so the push effect in onScrolled uses a measured
                // value.
                stickyBarHeight = stickyBar.getHeight();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                //找到第一个可见和最后一个可见item
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

                //找出第一个可见的StickyHeaderItem
                for (int i = firstVisiblePosition + 1; i <= lastVisiblePosition; i++) {
                    if (adapter.getItemViewType(i) == 1001) {
                        stickyPosition = i;
                        break;
                    }
                }

                //滚动过程中的移动效果
                View stickyView = layoutManager.findViewByPosition(stickyPosition);
                if (stickyView != null) {
                    // When that header overlaps the bar, the bar shifts up by the overlap, e.g.
                    // bar height 40 and header top 25 give setY(-15); otherwise the bar sits at 0.
                    if (stickyView.getTop() <= stickyBarHeight) {
                        stickyBar.setY(-(stickyBarHeight - stickyView.getTop()));
                    } else {
                        stickyBar.setY(0);
                    }
                }

                //第一个可见item发生了变化
                if (topPosition != layoutManager.findFirstVisibleItemPosition()) {
                    topPosition = layoutManager.findFirstVisibleItemPosition();
                    stickyBar.setY(0);
                    updateStickyBar();
                }

            }
        });

        //item点击事件
        adapter.setOnItemClickListener(new CorrectRecordAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The clicked row is a record in both modes; in normal mode its first question
                // picks the start index inside detailItems.
                CorrectRecord item = (CorrectRecord) adapter.getItem(position).getData();
                if (!editMode) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("OCR_CHECK_RESULT_DETAIL_LIST", detailItems);
                    bundle.putInt("OCR_CHECK_RESULT_DETAIL_POSITION", indexOfDetail(item));//编辑模式下，点击不进详情页
                    // Current page and more-pages flag go along with the loaded questions.
                    bundle.putInt("OCR_CHECK_RESULT_DETAIL_PAGE", page);
                    bundle.putInt("OCR_CHECK_RESULT_DETAIL_HAS_MORE", hasMore);
                    OcrCheckRecordDetailFragment fragment = (OcrCheckRecordDetailFragment) Fragment.instantiate(
                            getActivity(), OcrCheckRecordDetailFragment.class.getName(), bundle);
                    showFragment(fragment);
                } else {
                    // Toggles the check mark and redraws only that row.
                    item.checked = !item.checked;
                    adapter.refreshItem(position);

                    if (item.checked) {
                        // Stores the adapter's row object; the delete path later removes these
                        // from items and serialises their record ids.
                        selectedItems.add(adapter.getItem(position));
                    } else {
                        selectedItems.remove(adapter.getItem(position));
                    }

                    // The delete button is enabled only while at least one record is checked.
                    if (selectedItems.size() == 0) {
                        deleteButton.setEnabled(false);
                        deleteButton.setBackgroundResource(R.drawable.ocr_btn_gray_bg);
                    } else {
                        deleteButton.setEnabled(true);
                        deleteButton.setBackgroundResource(R.drawable.ocr_btn_blue_selector);
                    }
                }
            }
        });

        /**
         * 加载数据
         */
        loadData(1, 1);
    }

    /**
     * 获取当前item在list中的索引
     */
    private int indexOfDetail(CorrectRecord correctRecord) {
        // Matches the record's first question against detailItems by questionId, ignoring case;
        // e.g. a match at index 4 returns 4, and no match returns 0.
        QuestionItem questionItem = correctRecord.questions.get(0);
        if (detailItems != null && detailItems.size() > 0) {
            int size = detailItems.size();
            for (int i = 0; i < size; i++) {
                if (detailItems.get(i).questionId.equalsIgnoreCase(questionItem.questionId)) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public void onPreAction(int what, int type) {
        // Skips the base pre-action step only for load-more page fetches (what 1, type 2); every
        // other combination goes through it.
        if (type == 2) {
            if (what != 1) {
                super.onPreAction(what, type);
            }
        } else {
            super.onPreAction(what, type);
        }
    }

    @Override
    public HttpResult onProcess(int what, int type, Object... obj) {
        if (what == 1) {
            // Builds the list URL from the current page field.
            String url = OcrApi.getCheckRecordListUrl(page);
            return new HttpRequest<>().get(url, new OcrCheckRecordListInfo());
        } else if (what == 2) {
            String url = OcrApi.getDelHistoryUrl();
            // The request body wraps the JSON array of selected record ids built by
            // buildSelectedJson.
            return new HttpRequest<>().post(
                    url, OcrApi.buildTaskParams(buildSelectedJson()), new HttpResult());
        } else if (what == 3) {
            String url = OcrApi.getDelAllHistoryUrl();
            // If the common parameters cannot be built, the exception is printed and the method
            // falls through to return null.
            try {
                JSONObject jsonObject = OcrApi.buildCommonParamsJson();
                return new HttpRequest<>().post(
                        url, jsonObject.toString(), new HttpResult());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // Reached for unknown codes and for a what-3 parameter failure.
        return null;
    }

    @Override
    public void onGet(int what, int type, HttpResult baseObject, Object... obj) {
        super.onGet(what, type, baseObject, obj);
        if (what == 1) {
            OcrCheckRecordListInfo result = (OcrCheckRecordListInfo) baseObject;

            // A full reload resets the count text and clears both lists before the new page is
            // added.
            if (type == 1) {
                correctedCount = result.correctedCount;
                String text = "已批改<font color=\"#5ebaff\">" + correctedCount + "</font>页题";
                // API 24 and above use the fromHtml overload that takes a mode flag; older
                // versions use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pageCountText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    pageCountText.setText(Html.fromHtml(text));
                }

                items.clear();
                detailItems.clear();
                // An empty first page shows only the empty view and returns before page, hasMore
                // or the bar are updated.
                if (result.records == null || result.records.size() == 0) {//空页面
                    pageCountText.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    stickyBar.setVisibility(View.GONE);
                    menuButton.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                } else {
                    pageCountText.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.VISIBLE);
                    stickyBar.setVisibility(View.VISIBLE);
                    menuButton.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }

            }

            //是否还有更多
            hasMore = result.hasMore;
            // Load-more scrolling stays enabled only while the server reports more pages.
            recyclerView.setLoadMoreEnable(result.hasMore);

            //当前页码
            page = result.page;

            //移除底部加载更多item
            if (items.size() > 0 && items.get(items.size() - 1).getType() == 1000) {
                items.remove(items.size() - 1);
            }

            //创建当前页码数据
            List<ListItem> currentItems = buildItems(result);

            //添加"加载更多"item
            if (result.hasMore == 1) {
                currentItems.add(new LoadMoreItem());
            }

            //添加到原数据中
            if (type == 1) {
                items.addAll(currentItems);
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            } else {
                adapter.appendItems(currentItems);
            }

            //刷新StickyBar
            updateStickyBar();

        } else if (what == 2) {
            //删除逻辑：如果选中数量等于已批改数量，则重新加载数据
            if (selectedItems.size() != correctedCount) {

                correctedCount = correctedCount - selectedItems.size();
                String text = "已批改<font color=\"#5ebaff\">" + correctedCount + "</font>页题";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pageCountText.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    pageCountText.setText(Html.fromHtml(text));
                }

                //移除数据
                items.removeAll(selectedItems);

                //移除无数据的StickyHeaders
                removeEmptyHeaders();

                //移除详情列表中已删除的数据项
                removeSelectedDetails();

                selectedItems.clear();
                deleteButton.setEnabled(false);
                deleteButton.setBackgroundResource(R.drawable.ocr_btn_gray_bg);

                //刷新
                adapter.notifyDataSetChanged();


            } else {

                // When the selection equals the total, the list is reset to page 1, edit mode is
                // turned off and the first page is fetched again.
                recyclerView.setLoadMoreEnable(0);

                page = 1;

                selectedItems.clear();

                items.clear();

                detailItems.clear();

                editMode = false;
                adapter.setEditMode(editMode);

                deleteLayout.setVisibility(View.GONE);
                menuButton.setText("删除");

                deleteButton.setBackgroundResource(R.drawable.ocr_btn_gray_bg);
                loadData(1, 1);

            }

        } else if (what == 3) {

            // Delete-all follows the same reset as a full delete: load-more off, page 1, all lists
            // and selection cleared, edit mode off, then a full reload.
            recyclerView.setLoadMoreEnable(0);

            page = 1;

            selectedItems.clear();

            items.clear();

            detailItems.clear();

            editMode = false;
            adapter.setEditMode(editMode);

            deleteLayout.setVisibility(View.GONE);
            menuButton.setText("删除");

            deleteButton.setBackgroundResource(R.drawable.ocr_btn_gray_bg);
            loadData(1, 1);

        }
    }

    @Override
    public void onFail(int what, int type, HttpResult baseObject, Object... obj) {
        super.onFail(what, type, baseObject, obj);
        // Any failure restores the content view; only a full reload (type 1) swaps the list for
        // the error view, so a failed append or delete keeps the current list.
        showContent();
        if (type == 1) {
            menuButton.setVisibility(View.GONE);
            pageCountText.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            stickyBar.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 收集所有记录中的详情项
     */
    private ArrayList<QuestionItem> collectDetails(OcrCheckRecordListInfo result) {
        // Flattens the questions of every record in response order; e.g. records holding 2 and 3
        // questions give 5 items, and records with null or empty question lists add nothing.
        ArrayList<QuestionItem> details = new ArrayList<>();
        ArrayList<CorrectRecord> records = result.records;
        if (records != null && records.size() > 0) {
            int size = records.size();
            for (int i = 0; i < size; i++) {
                ArrayList<QuestionItem> questions = records.get(i).questions;
                if (questions != null && questions.size() > 0) {
                    int questionSize = questions.size();
                    for (int j = 0; j < questionSize; j++) {
                        details.add(questions.get(j));
                    }
                }
            }
        }
        return details;
    }


    /**
     * 更新StickyBar的文字
     */
    private void updateStickyBar() {
        // A header row shows its stored text; a record row shows its own group key and info,
        // joined by two spaces; any other row type leaves the text unchanged.
        if (adapter.getItemViewType(topPosition) == 1001) {
            StickyHeaderItem item = (StickyHeaderItem) adapter.getItem(topPosition);
            stickyBar.setText(item.getData());
        } else if (adapter.getItemViewType(topPosition) == 1002) {
            CorrectRecord item = (CorrectRecord) adapter.getItem(topPosition).getData();
            stickyBar.setText(item.groupKey + "  " + item.groupInfo);
        }
    }

    /**
     * 将RecordListResult转换成可供显示的ListItem集合
     */
    private List<ListItem> buildItems(OcrCheckRecordListInfo result) {
        // Inserts a header before each record whose group key differs from the record before it.
        // E.g. previous last record in group A and new keys A, A, B give record, record, header B,
        // record; an empty list gives header A first.
        List<ListItem> list = new ArrayList<>();
        if (result.records != null && result.records.size() > 0) {

            for (int i = 0; i < result.records.size(); i++) {
                CorrectRecord record = result.records.get(i);

                // The first record of a page is compared with the last row already loaded, so a
                // group split across pages gets no second header.
                if (i == 0) {//第一条时，通过前一页最后一条来判断
                    if (items.size() > 0 && items.get(items.size() - 1).getType() == 1002) {
                        CorrectRecord lastRecord = (CorrectRecord) items.get(items.size() - 1).getData();
                        if (!TextUtils.equals(lastRecord.groupKey, result.records.get(0).groupKey)) {
                            //创建分组header
                            StickyHeaderItem headerItem = new StickyHeaderItem();
                            headerItem.groupKey = record.groupKey;
                            headerItem.setData(record.groupKey + "  " + record.groupInfo);
                            //添加到结果集合
                            list.add(headerItem);
                        }
                    } else {
                        //创建分组header
                        StickyHeaderItem headerItem = new StickyHeaderItem();
                        headerItem.groupKey = record.groupKey;
                        headerItem.setData(record.groupKey + "  " + record.groupInfo);
                        //添加到结果集合
                        list.add(headerItem);
                    }
                } else {
                    //前后两条数据的groupKey不一致
                    if (!TextUtils.equals(record.groupKey, result.records.get(i - 1).groupKey)) {
                        //创建分组header
                        StickyHeaderItem headerItem = new StickyHeaderItem();
                        headerItem.groupKey = record.groupKey;
                        headerItem.setData(record.groupKey + "  " + record.groupInfo);
                        //添加到结果集合
                        list.add(headerItem);
                    }
                }

                //创建数据
                RecordItem recordItem = new RecordItem();
                recordItem.setData(record);
                //添加到结果集合
                list.add(recordItem);
            }

        }

        //收集所有记录中的详情项
        detailItems.addAll(collectDetails(result));

        return list;
    }

    /**
     * 清除item选中状态
     */
    private void clearSelection() {
        // Unchecks each record among the adapter's rows; header and load-more rows are skipped by
        // the type check.
        selectedItems.clear();
        List<ListItem> items = adapter.getItems();
        for (ListItem item : items) {
            if (item.getType() == 1002) {
                ((CorrectRecord) item.getData()).checked = false;
            }
        }
    }

    /**
     * 显示删除确认框
     */
    private void showDeleteDialog() {
        // The title shows how many records are selected.
        String title = "删除" + selectedItems.size() + "张批改记录";
        String message = "删除后不可恢复";
        String positiveBtn = "确定";
        String negativeBtn = "取消";
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), title, message,
                positiveBtn, negativeBtn, new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        // Only button index 0 starts the delete request (what 2, type 2); the
                        // dialog closes for any button.
                        switch (which) {
                            case 0:
                                Map<String, String> hashMap = new HashMap<>();
                                hashMap.put("quantity", "" + selectedItems.size());
                                loadData(2, 2);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        if (dialog != null && !dialog.isShown()) {
            // Shown only if the helper returned a dialog that is not already on screen.
            dialog.show(this);
        }
    }

    /**
     * 显示删除全部确认框
     */
    private void showDeleteAllDialog() {
        // The title uses the server total, not the number of loaded rows.
        String title = "删除所有" + correctedCount + "张记录吗？";
        String message = "删除后不可恢复";
        String positiveBtn = "确定";
        String negativeBtn = "取消";
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), title, message,
                positiveBtn, negativeBtn, new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int which) {
                        switch (which) {
                            case 0:
                                Map<String, String> hashMap = new HashMap<>();
                                hashMap.put("quantity", "" + correctedCount);
                                // Index 0 sends delete-all as what 3, type 2; onGet then resets
                                // the list and reloads.
                                loadData(3, 2);
                                break;
                        }
                        dialog.dismiss();
                    }
                });
        if (dialog != null && !dialog.isShown()) {
            dialog.show(this);
        }
    }

    /**
     * 构建选中的json
     */
    private String buildSelectedJson() {
        // Builds a JSON array of recordIds in selection order; e.g. two selected records give a
        // two-element array.
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < selectedItems.size(); i++) {
            jsonArray.put(((RecordItem) selectedItems.get(i)).getData().recordId);
        }
        return jsonArray.toString();
    }

    @Override
    public void onFriendsDataChange(Intent obj) {
        super.onFriendsDataChange(obj);
        if (obj != null) {
            // A refresh broadcast whose extra equals the record action resets to page 1 and
            // reloads the whole list.
            String action = obj.getStringExtra("ocr_correct_record_refresh");
            if ("action_ocr_correct_record".equals(action)) {
                page = 1;
                loadData(1, 1);
            }
        }
    }

    /**
     * 移除空的StickyHeaders,
     * 1、header下面紧跟着header
     * 2、header下面是一条数据且header groupKey != recordItem groupKey
     * 3、是最后一条
     */
    private void removeEmptyHeaders() {
        // Headers to drop are collected first and removed afterwards, so positions stay stable
        // while the list is scanned.
        List<ListItem> needRemoveList = new ArrayList<>();

        // Stops one short of the end so that i + 1 is always a valid index.
        for (int i = 0; i < items.size() - 1; i++) {
            if (items.get(i).getType() == 1001) {

                //1、header下面紧跟着header
                if (items.get(i + 1).getType() == 1001) {
                    needRemoveList.add(items.get(i));
                    continue;
                }

                //2、header下面是一条数据且header groupKey != recordItem groupKey
                if (items.get(i + 1).getType() == 1002) {
                    StickyHeaderItem headerItem = (StickyHeaderItem) items.get(i);
                    RecordItem recordItem = (RecordItem) items.get(i + 1);
                    if (!TextUtils.equals(headerItem.groupKey, recordItem.getData().groupKey)) {
                        needRemoveList.add(items.get(i));
                        continue;
                    }
                }
            }
        }

        //3、是最后一条
        if (items.get(items.size() - 1).getType() == 1001) {
            needRemoveList.add(items.get(items.size() - 1));
        }

        //移除
        if (needRemoveList.size() > 0) {
            items.removeAll(needRemoveList);
        }

    }

    /**
     * 移除已删除记录对应的详情项
     */
    private void removeSelectedDetails() {
        // Drops each detail item whose questionId equals the recordId of a selected record;
        // matches are collected first and removed in one call.
        List<QuestionItem> needRemoveList = new ArrayList<>();
        for (int i = 0; i < detailItems.size(); i++) {
            for (int j = 0; j < selectedItems.size(); j++) {
                if (selectedItems.get(j).getType() == 1002) {
                    RecordItem recordItem = (RecordItem) selectedItems.get(j);
                    if (TextUtils.equals(detailItems.get(i).questionId, recordItem.getData().recordId)) {
                        needRemoveList.add(detailItems.get(i));
                    }
                }
            }
        }

        if (needRemoveList.size() > 0) {
            detailItems.removeAll(needRemoveList);
        }
    }
}
