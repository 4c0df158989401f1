/*
 * Shows the user's saved items in one list that switches between a composition tab (currentTab 0)
 * and a material tab (currentTab 1), with paging and an edit mode for deleting. Each tab keeps its
 * own cursor, loaded-all flag, total count, item cache and saved scroll place. onClick refills the
 * adapter from the chosen tab's cache instead of refetching, except on the first visit to the
 * material tab. The request for the current tab is built in onProcess, and its result is applied
 * in onGet or onFail. A first page (cursor 0) replaces the list and leaves edit mode, later pages
 * append, and a page under ten items marks the tab fully loaded; deletes are confirmed in a
 * dialog, sent with REQUEST_DELETE and followed by a first-page reload.
 */
package com.cyvorio.ocr.modules.composition;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.MaterialInfo;
import com.cyvorio.ocr.modules.model.MaterialListResult;
import com.cyvorio.ocr.modules.composition.adapter.CollectListAdapter;
import com.cyvorio.ocr.modules.composition.dialog.IdiomDetailDialog;
import com.cyvorio.ocr.modules.composition.dialog.MaterialShareFragment;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.widgets.SpaceItemDecoration;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.composition.CompositionShareFragment;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.composition.bean.CompositionInfo;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Two tab states share one RecyclerView and one CollectListAdapter; nearly every method below
 * branches on currentTab to pick which tab's fields it reads or writes.
 */
public class CompositionCollectFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewStrId("recyclerview")
    private RecyclerView recyclerView;

    @AttachViewStrId("iv_back")
    private View backView;

    @AttachViewStrId("tv_composition")
    private TextView compositionTab;

    @AttachViewStrId("tv_material")
    private TextView materialTab;

    @AttachViewStrId("tv_edit")
    private TextView editTab;

    @AttachViewStrId("layout_bottom_bar")
    private View bottomBarLayout;

    @AttachViewStrId("tv_selected_all")
    private TextView selectAllText;

    @AttachViewStrId("tv_delete")
    private TextView deleteText;

    @AttachViewStrId("view_empty")
    private View emptyView;

    private CollectListAdapter collectAdapter;

    private TextView headerText;

    /**
     * 0 selects the composition tab and 1 the material tab; it starts at 0, so the first load in
     * onViewCreatedImpl fetches compositions.
     */
    private int currentTab;
    //作文
    public ArrayList<MaterialInfo> compositionList = new ArrayList<>();
    /**
     * Set once a short page arrives; loadDefaultData then drops composition load-more requests
     * until reloadData clears it.
     */
    private boolean compositionLoadedAll;
    /**
     * Cursor sent with the next composition list request: 0 asks for the first page, and after
     * each page it becomes that page's lastId.
     */
    private int compositionCursor;
    /**
     * Total reported by the server and shown in the header; while it is 0, choosing the
     * composition tab shows the empty view.
     */
    private int compositionCount;
    /**
     * Adapter position and top offset of the first visible child, saved when scrolling stops and
     * reapplied by restoreScrollPosition on return to the tab.
     */
    private int compositionScrollPosition;
    private int compositionScrollOffset;
    //素材
    private int materialCursor = -1;
    /**
     * Becomes true the first time the fragment is both initialised and visible, and then stays
     * true.
     */
    private boolean shownBefore;
    /**
     * Material counterpart of compositionList, cleared and filled by onGet in the same way.
     */
    public ArrayList<MaterialInfo> materialList = new ArrayList<>();
    private boolean materialLoadedAll;
    private int materialCount;
    private int materialScrollPosition;
    private int materialScrollOffset;

    /**
     * Marks the delete requests made by deleteItem and deleteSelected, so onProcess and onGet can
     * tell them apart from list loads.
     */
    private final static int REQUEST_DELETE = 10;


    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.compsition_collect_layout, null);
    }

    @Override
    public void setVisibleToUser(boolean isVisibleToUser) {
        super.setVisibleToUser(isVisibleToUser);
        // Refreshes the current tab from its first page each time the fragment becomes visible
        // again, but not when it is first shown, as onViewCreatedImpl does the first load (two
        // first-page loads at once would list every item twice).
        if (isInited() && isVisibleToUser && shownBefore) {
            reloadData();
        }
        // Updated after the check, so the visibility event that first sets it does not itself
        // trigger a reload.
        shownBefore |= isInited() && isVisibleToUser;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        backView.setOnClickListener(this);
        editTab.setOnClickListener(this);
        selectAllText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
        compositionTab.setOnClickListener(this);
        materialTab.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, DimenUtils.dpToPx(10)));
        recyclerView.addOnScrollListener(scrollListener);
        collectAdapter = new CollectListAdapter();
        // Load-more uses load type 2, the same type reloadData uses; loadDefaultData drops it once
        // the current tab is fully loaded.
        collectAdapter.setEnableLoadMore(true);
        collectAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadDefaultData(2);
            }
        },recyclerView);
        // Actions from inside a list row land here; onDelete and onCollect both lead to the same
        // single-item delete confirmation.
        collectAdapter.setOnClickListener(new CollectListAdapter.ItemActionListener() {
            @Override
            public void onOpen(MaterialInfo item) {
                // Type 1 items open the composition detail page by id; every other type opens the
                // idiom dialog with the whole item.
                if (item.type == 1) {
                    showCompositionDetail(item.id);
                } else {
                    showIdiomDetail(item);
                }
            }

            @Override
            public void onDelete(MaterialInfo item) {
                confirmDelete(true, item);
            }

            @Override
            public void onCheck(MaterialInfo item) {
                // Recomputes the select-all label and the delete button's state after a row's
                // check changes.
                updateSelectionState();
            }

            @Override
            public void onShare(MaterialInfo item) {
                showShareFragment(item);
            }

            @Override
            public void onCollect(MaterialInfo item) {
                confirmDelete(true, item);
            }
        });
        // Header row above the items showing the tab's total count; it is built once, and its text
        // is replaced by onGet and by tab switches.
        headerText = new TextView(getContext());
        headerText.setTextColor(getContext().getResources().getColor(R.color.color_7a8299));
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        headerText.setPadding(DimenUtils.dpToPx(28), 0, 0, 0);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerText.setLayoutParams(params);
        collectAdapter.addHeaderView(headerText);
        recyclerView.setAdapter(collectAdapter);
        // Type 1 is the initial load; since currentTab is still 0, it fetches the first
        // composition page.
        loadDefaultData(1);
    }

    /**
     * Saves the current tab's scroll place whenever scrolling settles, so each tab can reopen
     * where it was left.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // On an empty list no child is laid out and there is nothing to save.
                View firstView = layoutManager.getChildAt(0);
                if (firstView == null) {
                    return;
                }
                // The place goes to whichever tab is showing now; getTop is negative when the
                // first child is partly scrolled off the top.
                if (currentTab == 0) {
                    compositionScrollOffset = firstView.getTop();
                    compositionScrollPosition = layoutManager.getPosition(firstView);
                } else {
                    materialScrollOffset = firstView.getTop();
                    materialScrollPosition = layoutManager.getPosition(firstView);
                }
            }
        }
    };

    /**
     * Jumps back to the current tab's saved place after its cached items are put into the adapter;
     * with nothing saved, both values are 0, the top of the list.
     */
    private void restoreScrollPosition() {
        int position;
        int offset;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (currentTab == 0) {
            position = compositionScrollPosition;
            offset = compositionScrollOffset;
        } else {
            position = materialScrollPosition;
            offset = materialScrollOffset;
        }
        ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, offset);
    }

    /**
     * Filters load-more (type 2) requests for a tab already marked fully loaded; every other
     * request goes on to the base class. Example: with compositionLoadedAll true on tab 0, a type
     * 2 call is dropped but a type 1 call still passes.
     */
    @Override
    public void loadDefaultData(int type, Object ... params) {
        if (type == 2 && compositionLoadedAll && currentTab == 0) {
            return;
        }
        if (type == 2 && materialLoadedAll && currentTab == 1) {
            return;
        }

        super.loadDefaultData(type, params);
    }

    /**
     * Passes the pre-action step to the base class except for loadType 0 with taskId 2, the same
     * pair that onFail treats as a failed load-more.
     */
    @Override
    public void onPreAction(int loadType, int taskId) {
        if (loadType != 0 || taskId != 2) {
            super.onPreAction(loadType, taskId);
        }
    }

    /**
     * Builds the HTTP call for the request being run: a delete when action is REQUEST_DELETE,
     * otherwise a list page for the current tab at that tab's cursor.
     */
    @Override
    public HttpResult onProcess(int action, int loadType, Object... obj) {
        if (REQUEST_DELETE == action) {
            ApiRequest r;
            // obj[0] is the id string from deleteItem or the joined ids from deleteSelected; the
            // endpoint follows the tab showing now, not the item's own type.
            String id = (String) obj[0];
            if (currentTab == 0) {
                r = OcrApi.buildDeleteCollectCompositionRequest(id);
            } else {
                r = OcrApi.buildDeleteCollectSourceMaterialRequest(id);
            }
            return new HttpRequest<CompositionInfo>().post(r.url, r.params, new CompositionInfo());
        }
        ApiRequest r;
        if (currentTab == 0) {
            r = OcrApi.buildCollectListRequest(compositionCursor);
        } else {
            r = OcrApi.buildCollectSourceMaterialListRequest(materialCursor);
        }
        // The result parser is told the current tab, so both list endpoints come back as one
        // MaterialListResult type.
        return new HttpRequest<MaterialListResult>().post(r.url, r.params, new MaterialListResult(currentTab));
    }

    /**
     * Applies a finished request: a delete shows a toast and reloads the current tab, while a list
     * page updates the current tab's state and the adapter.
     */
    @Override
    public void onGet(int loadType, int action, HttpResult result, Object... obj) {
        super.onGet(loadType, action, result, obj);
        if (REQUEST_DELETE == loadType) {
            ToastUtils.showToast(getContext(), "删除成功");
            // The reload restarts from the first page, and the first-page branch below then leaves
            // edit mode and clears selections.
            reloadData();
        } else {
            MaterialListResult r = (MaterialListResult) result;
            // Only an empty first page of the current tab switches to the empty view.
            int cursor = currentTab == 0 ? compositionCursor : materialCursor;
            // Which cursor is checked depends on the tab, so an empty first page hides the list,
            // the edit button and the bottom bar for that tab alone.
            if (cursor == 0 && r.items.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                editTab.setVisibility(View.INVISIBLE);
                bottomBarLayout.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                editTab.setVisibility(View.VISIBLE);
                if (currentTab == 0) {
                    compositionCount = r.totalCount;
                    // Cursor 0 means this is a first page: the cache is emptied, the adapter gets
                    // the page as new data, and edit mode is left with no selections; later pages
                    // are appended to the adapter instead.
                    if (compositionCursor == 0) {
                        compositionList.removeAll(compositionList);
                        collectAdapter.setNewData(r.items);
                        editTab.setText("整理");
                        collectAdapter.setEdit(false);
                        collectAdapter.selectAll(false);
                        updateSelectionState();
                        bottomBarLayout.setVisibility(View.GONE);
                    } else  {
                        collectAdapter.addData(r.items);
                    }
                    compositionList.addAll(r.items);
                    // Ten or more items leave load-more open; fewer, say seven, mark the tab fully
                    // loaded and end load-more, so the next type 2 call is dropped.
                    if (!r.items.isEmpty() && r.items.size() >= 10) {
                        collectAdapter.loadMoreComplete();
                    } else {
                        compositionLoadedAll = true;
                        collectAdapter.loadMoreEnd(false);
                    }
                    // The next request for this tab continues after the last id of this page.
                    compositionCursor = r.lastId;
                } else {
                    // Same steps as the composition branch, applied to the material fields.
                    materialCount = r.totalCount;
                    if (materialCursor == 0) {
                        materialList.removeAll(materialList);
                        collectAdapter.setNewData(r.items);
                        editTab.setText("整理");
                        collectAdapter.setEdit(false);
                        collectAdapter.selectAll(false);
                        updateSelectionState();
                        bottomBarLayout.setVisibility(View.GONE);
                    }else  {
                        collectAdapter.addData(r.items);
                    }
                    materialList.addAll(r.items);
                    if (!r.items.isEmpty() && r.items.size() >= 10) {
                        collectAdapter.loadMoreComplete();
                    } else {
                        materialLoadedAll = true;
                        collectAdapter.loadMoreEnd(false);
                    }
                    materialCursor = r.lastId;
                }
                // The header shows the server's total, not the number of rows loaded so far.
                headerText.setText(Html.fromHtml("已收藏<font color='#61687d'> " + r.totalCount + "</font> 篇"));
            }
        }
    }

    @Override
    public void onFail(int loadType, int action, HttpResult result, Object ... obj) {
        super.onFail(loadType, action, result, obj);
        // A failed load-more (loadType 0, action 2) is reported to the adapter's load-more state.
        if (loadType == 0 && action == 2) {
            collectAdapter.loadMoreFail();
        }
    }
    /**
     * Resets only the current tab's cursor and loaded-all flag, then asks for its first page;
     * clearing the flag first lets the type 2 call pass the check in loadDefaultData.
     */
    private void reloadData() {
        if (currentTab == 0) {
            compositionLoadedAll = false;
            compositionCursor = 0;
        } else {
            materialLoadedAll = false;
            materialCursor = 0;
        }
        loadDefaultData(2);
    }

    /**
     * isDeleteOne chooses between deleting item and deleting every selected row; item is null on
     * the multi-select path and is not read there.
     */
    private void confirmDelete(boolean isDeleteOne, MaterialInfo item) {
        NewCommonDialog commonDialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示",
                "是否确认删除？", "确定", "取消",
                new CommonDialogHelper.ButtonListener() {
                    @Override
                    public void onButtonClick(FrameDialog dialog, int buttonIndex) {
                        // The dialog is closed first; only button index 0 goes on to delete, and
                        // any other button just closes it.
                        if (dialog.isShown()) {
                            dialog.dismiss();
                        }
                        if (buttonIndex == 0) {
                            if (isDeleteOne) {
                                deleteItem(item);
                            } else {
                                deleteSelected();
                            }
                        }
                    }
                });
        commonDialog.setCancelable(true);
        commonDialog.show(this);
    }

    /**
     * Collects the selected rows in the format each endpoint takes: compositions as a
     * comma-separated id string, materials as a JSON array of id|type strings, e.g. id 12 with
     * type 2 gives ["12|2"].
     */
    private void deleteSelected() {
        List<MaterialInfo> list = collectAdapter.getData();
        StringBuilder sb = new StringBuilder();
        JSONArray jr = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            MaterialInfo item = list.get(i);
            if (item.selected) {
                if (currentTab == 0) {
                    sb.append(item.id);
                    if (i != list.size() - 1) {
                        sb.append(",");
                    }
                } else {
                    jr.put(item.id + "|" + item.type);
                }
            }
        }
        if (currentTab == 0) {
            loadData(REQUEST_DELETE, 2, sb.toString());
        } else {
            loadData(REQUEST_DELETE, 2, jr.toString());
        }
    }

    /**
     * Deletes one row with the same encodings as deleteSelected: a bare id for compositions, a
     * one-element JSON array for materials.
     */
    private void deleteItem(MaterialInfo item) {
        if (currentTab == 0) {
            loadData(REQUEST_DELETE, 2, item.id);
        } else {
            JSONArray jr = new JSONArray();
            jr.put(item.id + "|" + item.type);
            loadData(REQUEST_DELETE, 2, jr.toString());
        }
    }

    /**
     * Scans every row to decide whether all are selected, which sets the select-all label and
     * stores in the tag what the next click should do, and whether none are, which disables
     * delete. On an empty list both hold, so the label offers to clear and delete stays disabled.
     */
    private void updateSelectionState() {
        boolean isSelectAll = true;
        boolean isUnSelectAll = true;
        List<MaterialInfo> list = collectAdapter.getData();
        for (MaterialInfo item : list) {
            if (item.selected) {
                isUnSelectAll = false;
            } else {
                isSelectAll = false;
            }
        }
        if (isSelectAll) {
            selectAllText.setText("取消全选");
            selectAllText.setTag(false);
        } else {
            selectAllText.setText("全选");
            selectAllText.setTag(true);
        }
        if (isUnSelectAll) {
            deleteText.setEnabled(false);
            deleteText.setTextColor(Color.parseColor("#B8BDCC"));
        } else {
            deleteText.setEnabled(true);
            deleteText.setTextColor(Color.parseColor("#4DB5FD"));
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        // Reports the click to the GrowingIO SDK's VdsAgent before it is handled.
        VdsAgent.onClick(this, v);
        // Each check below matches a different view id, so only one branch does work per click.
        if (v.getId() == R.id.iv_back) {
            finish();
        }

        if (v.getId() == R.id.tv_edit) {
            // The bottom bar's visibility serves as the edit-mode flag: if it is shown, a click
            // leaves edit mode and clears selections; if it is hidden, a click enters edit mode
            // with nothing selected and delete disabled.
            if (bottomBarLayout.isShown()) {
                editTab.setText("整理");
                bottomBarLayout.setVisibility(View.GONE);
                collectAdapter.setEdit(false);
                collectAdapter.selectAll(false);
                updateSelectionState();
            } else {
                editTab.setText("取消");
                bottomBarLayout.setVisibility(View.VISIBLE);
                collectAdapter.setEdit(true);
                collectAdapter.clearSelect();
                deleteText.setEnabled(false);
                deleteText.setTextColor(Color.parseColor("#B8BDCC"));
            }
        }

        if (v.getId() == R.id.tv_selected_all) {
            // A null tag means updateSelectionState has not yet run, so the first click selects
            // all.
            if (v.getTag() == null || (Boolean) v.getTag()) {
                collectAdapter.selectAll(true);
            } else {
                collectAdapter.selectAll(false);
            }
            updateSelectionState();
        }

        if (v.getId() == R.id.tv_delete) {
            confirmDelete(false, null);
        }

        // Switching to compositions disables its own button, restyles both buttons and refills the
        // adapter from the cache without a request, since onViewCreatedImpl already loaded this
        // tab.
        if (v.getId() == R.id.tv_composition) {
            currentTab = 0;
            compositionTab.setEnabled(false);
            compositionTab.setTextColor(Color.parseColor("#ffffff"));
            compositionTab.setBackgroundResource(R.drawable.bg_corner_18_4db5fd);
            materialTab.setEnabled(true);
            materialTab.setTextColor(Color.parseColor("#7A8299"));
            materialTab.setBackgroundResource(R.color.transparent);
            if (compositionCount == 0) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                editTab.setVisibility(View.INVISIBLE);
                bottomBarLayout.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                editTab.setVisibility(View.VISIBLE);
                // A copy is passed, so the adapter's list and the cache stay separate objects.
                collectAdapter.setNewData(new ArrayList<>(compositionList));
                restoreScrollPosition();
                headerText.setText(Html.fromHtml("已收藏<font color='#61687d'> " + compositionCount + "</font> 篇"));
                // Restores the ended load-more state for a tab that is already fully loaded.
                if (compositionLoadedAll) {
                    collectAdapter.loadMoreEnd(false);
                }
            }
        }

        if (v.getId() == R.id.tv_material) {
            currentTab = 1;
            materialTab.setEnabled(false);
            materialTab.setTextColor(Color.parseColor("#ffffff"));
            materialTab.setBackgroundResource(R.drawable.bg_corner_18_4db5fd);
            compositionTab.setEnabled(true);
            compositionTab.setTextColor(Color.parseColor("#7A8299"));
            compositionTab.setBackgroundResource(R.color.transparent);
            // The material tab is fetched on its first visit only; after that, its cache, count
            // and scroll place are reused as for compositions.
            if (materialCursor == -1) {
                reloadData();
            } else {
                if (materialCount == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    editTab.setVisibility(View.INVISIBLE);
                    bottomBarLayout.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    editTab.setVisibility(View.VISIBLE);
                    collectAdapter.setNewData(new ArrayList<>(materialList));
                    restoreScrollPosition();
                    headerText.setText(Html.fromHtml("已收藏<font color='#61687d'> " + materialCount + "</font> 篇"));
                    if (materialLoadedAll) {
                        collectAdapter.loadMoreEnd(false);
                    }
                }
            }
        }
    }

    /**
     * Compositions (type 1) are shared as title and content strings; other items pass the whole
     * MaterialInfo to the material share page, and either is shown as a pop-up fragment.
     */
    private void showShareFragment(MaterialInfo item) {
        BaseUIFragment fragment = null;
        Bundle bundle = new Bundle();
        if (item.type == 1) {
            bundle.putString("composition_title", item.title);
            bundle.putString("composition_content", item.content);
            fragment = newFragment(getActivity(), CompositionShareFragment.class);
        } else {
            bundle.putSerializable("materialInfo", item);
            fragment = newFragment(getActivity(), MaterialShareFragment.class);
        }
        fragment.setArguments(bundle);
        showPopFragment(fragment);
    }

    /**
     * The detail page receives only the composition id.
     */
    private void showCompositionDetail(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("composition_id", id);
        showFragment(OcrCompositionDetailFragment.class, bundle);
    }

    /**
     * The idiom dialog receives the whole item as a serialized MaterialInfo.
     */
    private void showIdiomDetail(MaterialInfo item) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("materialInfo", item);
        IdiomDetailDialog newDialog = (IdiomDetailDialog) FrameDialog.create(getActivity(),
                IdiomDetailDialog.class, 0, bundle);
        newDialog.show(this);
    }

    /**
     * Before initialisation there is no exit animation; afterwards the view slides right by its
     * own full width over 300 ms at constant speed.
     */
    @Override
    protected Animation getAnimationOut() {
        if (!isInited()) {
            return null;
        }

        TranslateAnimation ta = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f);
        ta.setDuration(300);
        ta.setInterpolator(new LinearInterpolator());
        return ta;
    }
}
