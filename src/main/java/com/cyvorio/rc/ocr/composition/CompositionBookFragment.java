/*
 * Manages the user's composition list. Guests see records read from the local database, logged-in
 * users page through a server list, and an edit mode allows multi-select deletion. After wiring
 * the adapter, onViewCreatedImpl either shows local records or, for a logged-in user, first
 * uploads any records stored locally under that user's id (action 11) before the list is fetched.
 * Network work runs through the framework's loadData, onProcess and onGet cycle: action 10
 * deletes, action 11 syncs, and any other action fetches the page at pageIndex. Every change ends
 * in reloadAfterChange, and after a first page arrives, records stored under user id "0" trigger
 * an offer to sync them.
 */
package com.cyvorio.rc.ocr.composition;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.widget.HSlidingPaneLayout;
import com.solsabex.framework.database.DatabaseManager;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.database.bean.CompositionRecord;
import com.cyvorio.rc.commons.database.dao.CompositionDao;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.widgets.SpaceItemDecoration;
import com.cyvorio.rc.ocr.CompositionApi;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.model.CompositionListResult;
import com.cyvorio.rc.ocr.composition.adapter.CompositionAdapter;
import com.cyvorio.rc.ocr.composition.request.CompositionRequest;
import com.cyvorio.rc.ocr.dialog.DialogFactory;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompositionBookFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {

    @AttachViewStrId(value = "recyclerview")
    private RecyclerView recyclerView;

    @AttachViewStrId(value = "view_empty")
    private View emptyView;

    @AttachViewStrId(value = "iv_back")
    private View backButton;

    @AttachViewStrId(value = "iv_add")
    private View addButton;

    @AttachViewStrId(value = "tv_title")
    private TextView titleView;

    @AttachViewStrId(value = "tv_edit")
    private TextView editButton;

    @AttachViewStrId(value = "layout_bottom_bar")
    private View bottomBar;

    @AttachViewStrId(value = "tv_selected_all")
    private TextView selectAllButton;

    @AttachViewStrId(value = "tv_delete")
    private TextView deleteButton;

    /**
     * Header row added to the adapter that shows the composition count, taken from the local list
     * size or from the server's totalCount.
     */
    private TextView headerView;

    /**
     * Page requested by the next list fetch. It is reset to 0 on reload and set to the server's
     * nextPage after each list result, so the first-page checks in onGet depend on it still being
     * 0 when that response arrives.
     */
    private int pageIndex;
    /**
     * Set once a page returns fewer than 10 items; it blocks further type 2 load-more calls until
     * a reload clears it.
     */
    private boolean noMoreData;

    private CompositionAdapter adapter;

    private CompositionDao compositionDao;

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        View view = View.inflate(getContext(), R.layout.compsition_collect_layout, null);
        return view;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        titleView.setText("作文本");
        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, DimenUtils.dpToPx(4.0F)));
        adapter = new CompositionAdapter();
        adapter.setEnableLoadMore(true);
        // Load-more uses type 2, the same type that skips onPreAction and that noMoreData blocks.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                loadDefaultData(2);
            }
        }, recyclerView);
        adapter.setOnClickListener(new CompositionAdapter.ItemActionListener() {
            @Override
            public void onItemClick(CompositionRecord record) {
                openEditor("composition_from_edit", record);
            }

            @Override
            public void onDeleteClick(CompositionRecord record) {
                confirmDelete(true, record);
            }

            @Override
            public void onCheckChanged(CompositionRecord record) {
                updateToolbarState();
            }
        });
        // The header is a plain TextView with AbsListView layout params, added before the adapter
        // is attached to the RecyclerView.
        headerView = new TextView(getContext());
        headerView.setTextColor(getContext().getResources().getColor(R.color.color_7a8299));
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        headerView.setPadding(DimenUtils.dpToPx(20.0F), DimenUtils.dpToPx(8.0F), 0, DimenUtils.dpToPx(7.0F));
        AbsListView.LayoutParams layoutParams =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);
        adapter.addHeaderView(headerView);
        adapter.setType(0);
        recyclerView.setAdapter(adapter);

        // The DAO is obtained after the adapter is set, so both exist before the first load below
        // chooses its source.
        compositionDao = DatabaseManager.getInstance().getDao(CompositionDao.class);

        if (LoginHelper.isGuest()) {
            showLocalCompositions();
        } else {
            // Records stored locally under the logged-in user's id are uploaded first, as type 1
            // with isLoginSync false so their ids are kept. onGet then deletes them locally and
            // reloads, so the list is fetched after the sync finishes rather than alongside it.
            List<CompositionRecord> guestList = compositionDao.queryByUser(LoginHelper.getUserId());
            if (guestList != null && !guestList.isEmpty()) {
                loadData(11, 1, buildSyncJson(false, guestList), false);
            } else {
                loadDefaultData(1);
            }
        }
    }

    /**
     * Serializes records into a JSON array of id, title, content, addTime and updateTime. With
     * isLoginSync true every id is sent as "0", so two records give
     * [{"id":"0",...},{"id":"0",...}]. Because the catch sits outside the loop, a JSONException
     * stops further items and returns whatever array was built so far.
     */
    private String buildSyncJson(boolean isLoginSync, List<CompositionRecord> list) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (CompositionRecord record : list) {
                JSONObject item = new JSONObject();
                item.put("id", isLoginSync ? "0" : record.id);
                item.put("title", record.title);
                item.put("content", record.content);
                item.put("addTime", record.addTime);
                item.put("updateTime", record.updateTime);
                jsonArray.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Shows the database records for the current user id and resets edit mode and selection.
     * Load-more is ended at once because local data has no paging. An empty or null result shows
     * the empty view instead and hides the edit button. The bottom bar is hidden in both cases.
     */
    private void showLocalCompositions() {
        List<CompositionRecord> localList = compositionDao.queryByUser(LoginHelper.getUserId());
        if (localList != null && !localList.isEmpty()) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            editButton.setText("整理");
            adapter.setEdit(false);
            adapter.selectAll(false);
            updateToolbarState();

            // The count comes from the local list size; three records put " 3" in the darker
            // colour.
            headerView.setText(Html.fromHtml("已创作<font color='#61687d'> " + localList.size() + "</font> 篇"));
            adapter.setNewData(localList);
            adapter.loadMoreEnd(false);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.INVISIBLE);
        }
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void loadDefaultData(final int type, Object... objects) {
        if (type == 2 && noMoreData) {
            return;
        }
        noMoreData = false;
        super.loadDefaultData(type, objects);
    }

    @Override
    public void onPreAction(int action, int type) {
        if (action == 0 &&
                type == 2) {
            return;
        }
        super.onPreAction(action, type);
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... objects) {
        if (10 == action) {
            CompositionRequest request = CompositionApi.buildDeleteRequest((String) objects[0]);
            return new HttpRequest<HttpResult>().post(request.url, request.params, new HttpResult());
        }
        if (11 == action) {
            CompositionRequest request = CompositionApi.buildSyncRequest((String) objects[0]);
            return new HttpRequest<HttpResult>().post(request.url, request.params, new HttpResult());
        }

        CompositionRequest request = CompositionApi.buildListRequest(pageIndex);
        return new HttpRequest<HttpResult>().post(request.url, request.params, new CompositionListResult());
    }

    @Override
    public void onGet(int action, int type, HttpResult response, Object... objects) {
        super.onGet(action, type, response, objects);
        // Delete and sync both end with a full reload. For sync, objects[1] is the isLoginSync
        // flag given to loadData: true clears records stored under user id "0", and false clears
        // those under the current user id. Those are the same sets that were just uploaded.
        if (10 == action || 11 == action) {
            reloadAfterChange();
            if (11 == action) {
                boolean isLoginSync = (boolean) objects[1];
                compositionDao.deleteByUserId(isLoginSync ? "0" : LoginHelper.getUserId());
            }
        } else {
            // The cast holds because onProcess parses every action other than 10 and 11 into a
            // CompositionListResult.
            CompositionListResult result = (CompositionListResult) response;
            // An empty first page means there are no compositions at all, so the empty state shows
            // and edit mode is turned off. A non-empty first page replaces the data and resets
            // edit state, while later pages are appended.
            if (pageIndex == 0 && result.compositions.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.GONE);
                adapter.setEdit(false);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.VISIBLE);
                headerView.setText(Html.fromHtml("已创作<font color='#61687d'> " + result.totalCount + "</font> 篇"));

                if (pageIndex == 0) {
                    adapter.setNewData(result.compositions);
                    editButton.setText("整理");
                    adapter.setEdit(false);
                    adapter.selectAll(false);
                    updateToolbarState();
                    bottomBar.setVisibility(View.GONE);
                } else {
                    adapter.addData(result.compositions);
                }

                // A page with fewer than 10 items is taken as the last. For example, 7 items set
                // noMoreData and end load-more, while exactly 10 keep load-more open for another
                // fetch.
                if (result.compositions.isEmpty() || result.compositions.size() < 10) {
                    noMoreData = true;
                    adapter.loadMoreEnd(false);
                } else {
                    adapter.loadMoreComplete();
                }
            }
            // The database is checked for records under user id "0" only after a first page is
            // handled, so the sync offer appears at most once per reload.
            if (pageIndex == 0) {
                List<CompositionRecord> guestList = compositionDao.queryByUser("0");
                if (guestList != null && !guestList.isEmpty()) {
                    showSyncDialog(guestList);
                }
            }
            // pageIndex advances only after the first-page checks above, which must still see the
            // page that was just shown.
            pageIndex = result.nextPage;
        }
    }

    @Override
    public void onFail(int action, int type, HttpResult response, Object... objects) {
        // A failed type 2 load under action 0 marks the adapter's load-more as failed.
        super.onFail(action, type, response, objects);
        if (action == 0 &&
                type == 2) {
            adapter.loadMoreFail();
        }
    }

    /**
     * Button index 0 is the sync button; it uploads the given records with isLoginSync true and
     * type 2.
     */
    private void showSyncDialog(final List<CompositionRecord> guestList) {
        NewCommonDialog dialog
                = DialogFactory.createCommonDialog(getActivity(),
                "提示",
                "发现未登录时创作过" + guestList.size() + "篇作文，是否同步到当前作文本中？",
                "同步",
                "取消",
                new DialogFactory.ConfirmCallback() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int buttonIndex) {
                        if (frameDialog.isShown()) {
                            frameDialog.dismiss();
                        }
                        if (buttonIndex == 0) {
                            loadData(11, 2, buildSyncJson(true, guestList), true);
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show(this);
    }

    private void openBlankEditor(String from) {
        openEditor(from, null);
    }

    /**
     * Before handing the record to the editor, stamps it with the current user id; this changes
     * the same object the adapter holds. The source tag and record go in the bundle, with a null
     * record for a new composition. When the editor's sliding panel closes, the list is reloaded,
     * so edits and additions appear without being tracked here.
     */
    private void openEditor(String from, CompositionRecord record) {
        if (record != null) {
            record.userId = LoginHelper.getUserId();
        }

        Bundle bundle = new Bundle();
        bundle.putString("composition_from", from);
        bundle.putSerializable("composition_info", record);

        OcrCompositionEditFragment fragment = (OcrCompositionEditFragment) newFragment(getContext(), OcrCompositionEditFragment.class);
        fragment.setArguments(bundle);
        fragment.setPanelSlideListener(new HSlidingPaneLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelClosed(View panel) {
                super.onPanelClosed(panel);
                reloadAfterChange();
            }
        });
        showFragment(fragment);
    }

    /**
     * Guests re-read the database. Logged-in users restart at page 0 with noMoreData cleared, so
     * loadDefaultData(2) is not skipped.
     */
    private void reloadAfterChange() {
        if (LoginHelper.isGuest()) {
            showLocalCompositions();
        } else {
            noMoreData = false;
            pageIndex = 0;
            loadDefaultData(2);
        }
    }

    /**
     * single chooses between deleting the given record and deleting every selected record; record
     * is null in the multi-select case.
     */
    private void confirmDelete(final boolean single, final CompositionRecord record) {
        NewCommonDialog dialog
                = DialogFactory.createCommonDialog(getActivity(),
                "提示",
                "是否确认删除？",
                "确定",
                "取消",
                new DialogFactory.ConfirmCallback() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int buttonIndex) {
                        if (frameDialog.isShown()) {
                            frameDialog.dismiss();
                        }
                        if (buttonIndex == 0) {
                            if (single) {
                                deleteOne(record);
                            } else {
                                deleteSelected();
                            }
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show(this);
    }

    /**
     * Collects the selected ids both as a list for the database and as a comma-joined string for
     * the server. For example, with a and c selected among [a, b, c], the string is "a,c".
     */
    private void deleteSelected() {
        List<CompositionRecord> data = adapter.getData();
        List<String> deleteCompositions = new ArrayList<>();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            CompositionRecord record = data.get(i);
            if (record.isSelected) {
                deleteCompositions.add(record.id);
                ids.append(record.id);
                if (i != data.size() - 1) {
                    ids.append(",");
                }
            }
        }
        // Guests delete from the database and reload at once; logged-in users send action 10 and
        // reload from onGet.
        if (LoginHelper.isGuest()) {
            compositionDao.deleteByCompositionIds(deleteCompositions);
            reloadAfterChange();
        } else {
            loadData(10, 2, ids.toString());
        }
    }

    private void deleteOne(CompositionRecord record) {
        if (LoginHelper.isGuest()) {
            compositionDao.deleteByCompositionId(record.id);
            reloadAfterChange();
        } else {
            loadData(10, 2, record.id);
        }
    }

    /**
     * Scans every item: isAll holds when none is unselected, and isNone holds when none is
     * selected, so an empty list makes both true. The tag records what the next select-all click
     * does: true selects all, false clears.
     */
    private void updateToolbarState() {
        boolean isAll = true;
        boolean isNone = true;
        for (CompositionRecord storedRecord : adapter.getData()) {
            if (storedRecord.isSelected) {
                isNone = false;
            } else {
                isAll = false;
            }
        }
        if (isAll) {
            selectAllButton.setText("取消全选");
            selectAllButton.setTag(false);
        } else {
            selectAllButton.setText("全选");
            selectAllButton.setTag(true);
        }
        if (isNone) {
            deleteButton.setEnabled(false);
            deleteButton.setTextColor(Color.parseColor("#B8BDCC"));
        } else {
            deleteButton.setEnabled(true);
            deleteButton.setTextColor(Color.parseColor("#4DB5FD"));
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Add and back are tested first, and the later ifs test other ids, so at most one branch
        // acts per click.
        if (v.getId() == R.id.iv_add) {
            openBlankEditor("composition_from_add");
        } else if (v.getId() == R.id.iv_back) {
            finish();
        }

        if (v.getId() == R.id.tv_edit) {
            // Bottom bar visibility serves as the edit-mode state. When it is shown this click
            // leaves edit mode; otherwise it enters edit mode with nothing selected and delete
            // disabled.
            if (bottomBar.isShown()) {
                editButton.setText("整理");
                bottomBar.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                adapter.setEdit(false);
                adapter.selectAll(false);
                updateToolbarState();
            } else {
                editButton.setText("取消");
                bottomBar.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                adapter.setEdit(true);
                adapter.clearSelect();
                deleteButton.setEnabled(false);
                deleteButton.setTextColor(Color.parseColor("#B8BDCC"));
            }
        }

        if (v.getId() == R.id.tv_selected_all) {
            // A null tag, which means updateToolbarState has never set it, is treated as select
            // all.
            if (v.getTag() == null || (boolean) v.getTag()) {
                adapter.selectAll(true);
            } else {
                adapter.selectAll(false);
            }
            updateToolbarState();
        }

        if (v.getId() == R.id.tv_delete) {
            confirmDelete(false, null);
        }
    }
}
