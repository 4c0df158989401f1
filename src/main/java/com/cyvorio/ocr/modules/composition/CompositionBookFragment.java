/*
 * Shows the signed-in user's composition list, or a guest's locally stored compositions, and lets
 * the user add, open, select and delete them. A guest's list is read from the local
 * HomeCompositionDao. A signed-in user's list is paged from the server through the base fragment's
 * action cycle: loadDefaultData/loadData lead to onProcess, which builds the request, and then to
 * onGet or onFail, which update the adapter. The fields page and noMoreData are shared across that
 * cycle. Local rows are uploaded as JSON (action 11) and then removed from the store. Deletes use
 * action 10, or the store directly for guests. Closing an editor or shoot page triggers
 * refreshList to reload.
 */
package com.cyvorio.ocr.modules.composition;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.widget.HSlidingPaneLayout;
import com.solsabex.framework.database.DatabaseManager;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.composition.adapter.CompositionAdapter;
import com.cyvorio.ocr.modules.model.CompositionPageResponse;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.LoginHelper;
import com.cyvorio.rc.commons.database.model.Composition;
import com.cyvorio.rc.commons.database.table.HomeCompositionDao;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.widgets.SpaceItemDecoration;
import com.cyvorio.rc.ocr.CompositionShootFragment;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.composition.OcrCompositionEditFragment;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.composition.bean.CompositionInfo;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.logout.LogoutResultListener;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompositionBookFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {


    @AttachViewStrId("recyclerview")
    private RecyclerView recyclerView;

    @AttachViewStrId("iv_add")
    private View addButton;

    @AttachViewStrId("iv_rotation_add")
    private View rotateAddButton;

    @AttachViewStrId("iv_add_from_input")
    private View addFromInputButton;

    @AttachViewStrId("iv_add_from_shoot")
    private View addFromShootButton;

    @AttachViewStrId("iv_back")
    private View backButton;

    @AttachViewStrId("tv_title")
    private TextView titleView;

    @AttachViewStrId("tv_edit")
    private TextView editView;

    @AttachViewStrId("layout_bottom_bar")
    private View bottomBar;

    @AttachViewStrId("tv_selected_all")
    private TextView selectAllView;

    @AttachViewStrId("tv_delete")
    private TextView deleteView;

    @AttachViewStrId("view_empty")
    private View emptyView;

    private CompositionAdapter adapter;

    /**
     * Paging cursor for the list request: 0 means the first page, and after each list response it
     * holds that response's lastId rather than a page count.
     */
    private int page;

    /**
     * Set when a list response returns fewer than 10 items; while set, loadDefaultData ignores the
     * value 2, so load-more stops.
     */
    private boolean noMoreData;

    /**
     * True when the arguments asked to open the editor straight away; the list load is then
     * deferred to the first time the fragment becomes visible.
     */
    private boolean jumpToEditPending;

    private HomeCompositionDao compositionStore;

    private TextView headerView;

    private LogoutResultListener loginChecker;


    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.compsition_book_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        titleView.setText("作文本");
        backButton.setOnClickListener(this);
        editView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        addButton.setVisibility(View.VISIBLE);
        addButton.setOnClickListener(this);
        addFromInputButton.setOnClickListener(this);
        addFromShootButton.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, DimenUtils.dpToPx(4f)));
        adapter = new CompositionAdapter();
        adapter.setEnableLoadMore(true);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Load-more uses the same value as refreshList; the two differ only by page, which
                // is 0 for a refresh and the last cursor here.
                loadDefaultData(2);
            }
        }, recyclerView);
        adapter.setOnClickListener(new CompositionAdapter.CompositionItemListener() {
            @Override
            public void onOpen(Composition composition) {
                openEditorWithInfo("composition_from_edit", composition);
            }

            @Override
            public void onDelete(Composition composition) {
                confirmDelete(true,composition);
            }

            @Override
            public void onCheck(Composition composition) {
                updateSelectionState();
            }
        });
        headerView = new TextView(getContext());
        headerView.setTextColor(getContext().getResources().getColor(R.color.color_7a8299));
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        headerView.setPadding(DimenUtils.dpToPx(20f), DimenUtils.dpToPx(8f), 0, DimenUtils.dpToPx(7f));
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(lp);
        // The header is the adapter's header row, so its count text scrolls with the list and
        // survives setNewData calls.
        adapter.addHeaderView(headerView);
        adapter.setType(0);
        recyclerView.setAdapter(adapter);

        compositionStore = DatabaseManager.getInstance().getDao(HomeCompositionDao.class);

        if (getArguments() != null) {
            jumpToEditPending = getArguments().getBoolean("composition_jump_to_edit");
        }
        // When jumping to the editor, the list is not loaded here; setVisibleToUser loads it once
        // this fragment is shown again.
        if (jumpToEditPending) {
            showFragment(OcrCompositionEditFragment.class, getArguments());
        } else {
            loadCompositionList();
        }
    }

    @Override
    public void setVisibleToUser(boolean isVisible) {
        super.setVisibleToUser(isVisible);
        // Clearing the flag before loading makes this deferred load run only once, however many
        // later visibility changes arrive.
        if (isInited() && isVisible && jumpToEditPending) {
            jumpToEditPending = false;
            loadCompositionList();
        }
    }


    /**
     * Guests see only the local store. A signed-in user with local rows under their account first
     * uploads them (action 11, refresh type 1, isVisitor false); onGet then reloads the list and
     * deletes those rows. With no local rows the server list is loaded directly.
     */
    private void loadCompositionList() {
        if (LoginHelper.isGuest()) {
            showLocalCompositions();
        } else {
            List<Composition> compositionList = compositionStore.queryByUserId(LoginHelper.getLoginAccount());
            if (compositionList == null || compositionList.isEmpty()) {
                loadDefaultData(1);
            } else {
                String json = buildCompositionJson(false, compositionList);
                loadData(11, 1, json, false);
            }
        }
    }

    /**
     * Serializes compositions into a JSON array of id, title, content, addTime and updateTime.
     * With isVisitor true every id is sent as "0". An empty list gives "[]". If a put throws, the
     * array keeps the objects added before the failure and the rest are dropped.
     */
    private String buildCompositionJson(boolean isVisitor, List<Composition> compositionList) {
        JSONArray jsonArray = new JSONArray();
        try {
            for (Composition item : compositionList) {
                JSONObject object = new JSONObject();
                object.put("id", isVisitor ? "0" : item.compositionId);
                object.put("title", item.title);
                object.put("content", item.content);
                object.put("addTime", item.addTime);
                object.put("updateTime", item.updateTime);
                jsonArray.put(object);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }


    /**
     * Guest view: all rows for the current account are shown at once, so there is no paging and
     * the edit mode and selection are reset on every call.
     */
    private void showLocalCompositions() {
        List<Composition> compositions = compositionStore.queryByUserId(LoginHelper.getLoginAccount());
        if (compositions == null || compositions.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            editView.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            editView.setVisibility(View.VISIBLE);

            editView.setText("整理");
            adapter.setEdit(false);
            adapter.selectAll(false);
            updateSelectionState();

            // The header count is the local row count here. The server-driven path uses
            // listResult.totalCount instead.
            headerView.setText(Html.fromHtml("已创作<font color='#61687d'> " + compositions.size() + "</font> 篇"));
            adapter.setNewData(compositions);
            // All local rows are already in the adapter, so load-more is ended at once.
            adapter.loadMoreEnd(false);
        }
        // Edit mode is reset above, so the delete bar is hidden in both branches.
        bottomBar.setVisibility(View.GONE);
    }

    @Override
    public void loadDefaultData(int actionType, Object... objects) {
        // Only the value 2, used by both load-more and refreshList, is suppressed once the last
        // page was reached; refreshList clears noMoreData before calling, so a refresh always gets
        // through.
        if (2 == actionType && noMoreData) {
            return;
        }
        noMoreData = false;
        super.loadDefaultData(actionType, objects);
    }

    @Override
    public void onPreAction(int actionType, int refreshType) {
        // loading further pages of the default action skips the base pre-action handling
        if (2 == refreshType && 0 == actionType) {
            return;
        }
        super.onPreAction(actionType, refreshType);
    }

    @Override
    public HttpResult onProcess(int actionType, int refreshType, Object... objects) {
        // Dispatches by action: 10 deletes the id string in objects[0], which is one id or a
        // comma-joined list, and 11 uploads the JSON in objects[0]. Any other action fetches the
        // list page for the current cursor.
        if (10 == actionType) {
            ApiRequest request = OcrApi.buildDeleteMyCompositionRequest((String) objects[0]);
            return new HttpRequest<CompositionInfo>().post(request.url, request.params, new CompositionInfo());
        }

        if (11 == actionType) {
            ApiRequest request = OcrApi.buildSaveMultipleCompositionRequest((String) objects[0]);
            return new HttpRequest<CompositionInfo>().post(request.url, request.params, new CompositionInfo());
        }

        ApiRequest request = OcrApi.buildMyListRequest(page);
        return new HttpRequest<CompositionPageResponse>().post(request.url, request.params, new CompositionPageResponse());
    }

    @Override
    public void onGet(int actionType, int refreshType, HttpResult result, Object... objects) {
        // The base handling runs first; the rest only updates views and the local store.
        super.onGet(actionType, refreshType, result, objects);
        // After a delete or an upload the whole list is reloaded from scratch through refreshList,
        // which resets page to 0.
        if (10 == actionType || 11 == actionType) {
            refreshList();
            if (11 == actionType) {
                // objects[1] is the isVisitor flag passed to loadData: true for rows synced from
                // guest use, which are stored under "0", and false for rows under the signed-in
                // account. Only that owner's local rows are deleted.
                boolean isVisitor = (boolean) objects[1];
                compositionStore.deleteByUserId(isVisitor ? "0" : LoginHelper.getLoginAccount());
            }
        } else {
            CompositionPageResponse listResult = (CompositionPageResponse) result;
            // An empty first page switches to the empty state and leaves edit mode; later empty
            // pages only end load-more below.
            if (page == 0 && listResult.compositions.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                editView.setVisibility(View.INVISIBLE);
                bottomBar.setVisibility(View.GONE);
                adapter.setEdit(false);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                editView.setVisibility(View.VISIBLE);

                // The count comes from the server's totalCount, not from the number of rows loaded
                // so far.
                headerView.setText(Html.fromHtml("已创作<font color='#61687d'> " + listResult.totalCount + "</font> 篇"));

                // A first page replaces the data and resets edit mode and selection; later pages
                // are appended and keep the current selection.
                if (page == 0) {
                    adapter.setNewData(listResult.compositions);
                    editView.setText("整理");
                    adapter.setEdit(false);
                    adapter.selectAll(false);
                    updateSelectionState();
                    bottomBar.setVisibility(View.GONE);
                } else {
                    adapter.addData(listResult.compositions);
                }
                // A page under 10 items is taken as the last one, so 7 items end load-more while
                // exactly 10 allow another request with the new cursor.
                if (listResult.compositions.isEmpty() || listResult.compositions.size() < 10) {
                    noMoreData = true;
                    adapter.loadMoreEnd(false);
                } else {
                    adapter.loadMoreComplete();
                }
            }

            // On every first-page load, including an empty one, leftover rows stored under "0"
            // from guest use are offered for upload.
            if (page == 0) {
                List<Composition> compositions = compositionStore.queryByUserId("0");
                if (compositions != null && !compositions.isEmpty()) {
                    promptSyncLocal(compositions);
                }
            }

            // Stores the server's cursor for the next load-more request; refreshList resets it to
            // 0.
            page = listResult.lastId;
        }
    }

    @Override
    public void onFail(int actionType, int refreshType, HttpResult result, Object... objects) {
        super.onFail(actionType, refreshType, result, objects);
        // Only a failed load-more request marks the adapter's load-more footer as failed; other
        // failures get just the base handling.
        if (0 == actionType && 2 == refreshType) {
            adapter.loadMoreFail();
        }
    }


    /**
     * Asks whether to upload the guest's compositions. Only which == 0 uploads them, with ids sent
     * as "0" and isVisitor true, so that onGet deletes the "0" rows afterwards. Any other choice
     * just dismisses the dialog and the rows stay to be offered again.
     */
    private void promptSyncLocal(final List<Composition> compositions) {
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示", "发现未登录时创作过" + compositions.size() + "篇作文，是否同步到当前作文本中？", "同步", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog fragment, int which) {
                if (fragment.isShown()) {
                    fragment.dismiss();
                }
                if (which == 0) {
                    String json = buildCompositionJson(true, compositions);
                    loadData(11, 2, json, true);
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show(this);
    }

    private void openEditor(String from) {
        openEditorWithInfo(from,null);
    }

    /**
     * Opens the editor with a source tag and, for an existing item, that item. A null composition
     * means a new one. Closing the editor's panel reloads the list so edits appear.
     */
    private void openEditorWithInfo(String from, Composition composition) {
        if (composition != null) {
            // This writes the current account into the adapter's own item object before it is
            // passed to the editor.
            composition.note = LoginHelper.getLoginAccount();
        }

        Bundle args = new Bundle();
        args.putString("composition_from", from);
        args.putSerializable("composition_info", composition);
        OcrCompositionEditFragment fragment = (OcrCompositionEditFragment) newFragment(getContext(), OcrCompositionEditFragment.class);
        fragment.setArguments(args);
        fragment.setPanelSlideListener(new HSlidingPaneLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelClosed(View panel) {
                super.onPanelClosed(panel);
                refreshList();
            }
        });
        showFragment(fragment);
    }

    private void openShootPage() {
        CompositionShootFragment fragment = (CompositionShootFragment) newFragment(getContext(), CompositionShootFragment.class);
        Bundle args = new Bundle();
        args.putInt("shot_is_ch_type", 1);
        fragment.setArguments(args);
        // Passes on whatever listener was given to setLoginChecker, which is null if it was never
        // called.
        fragment.setLoginChecker(loginChecker);
        fragment.setPanelSlideListener(new HSlidingPaneLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelClosed(View panel) {
                super.onPanelClosed(panel);
                refreshList();
            }
        });
        showFragment(fragment);
    }


    /**
     * Guests reload from the store. Signed-in users restart paging: noMoreData is cleared so
     * loadDefaultData does not skip the call, and page is set to 0 so onGet treats the response as
     * a first page.
     */
    private void refreshList() {
        if (LoginHelper.isGuest()) {
            showLocalCompositions();
        } else {
            noMoreData = false;
            page = 0;
            loadDefaultData(2);
        }
    }

    /**
     * Confirms a delete: isDeleteOne picks the single given item, while false deletes all selected
     * items and ignores compositionData.
     */
    private void confirmDelete(final boolean isDeleteOne, final Composition compositionData) {
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(getActivity(), "提示", "是否确认删除？", "确定", "取消", new CommonDialogHelper.ButtonListener() {
            @Override
            public void onButtonClick(FrameDialog fragment, int which) {
                if (fragment.isShown()) {
                    fragment.dismiss();
                }
                if (which == 0) {
                    if (isDeleteOne) {
                        deleteComposition(compositionData);
                    } else {
                        deleteSelected();
                    }
                }
            }
        });
        dialog.setCancelable(true);
        dialog.show(this);
    }

    /**
     * Collects the items whose visible flag is set, which is the selection flag also read by
     * updateSelectionState. Guests delete them from the store at once; signed-in users send one
     * request with the ids joined, for example "a" and "b" give "a,b".
     */
    private void deleteSelected() {
        List<Composition> compositions = adapter.getData();
        List<String> ids = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < compositions.size(); i++) {
            Composition composition = compositions.get(i);
            if (composition.visible) {
                ids.add(composition.compositionId);
                builder.append(composition.compositionId);
                if (i != (compositions.size() - 1)) {
                    builder.append(",");
                }
            }
        }
        if (LoginHelper.isGuest()) {
            compositionStore.deleteByCompositionIds(ids);
            refreshList();
        } else {
            loadData(10, 2, builder.toString());
        }
    }

    private void deleteComposition(Composition composition) {
        if (LoginHelper.isGuest()) {
            compositionStore.deleteByCompositionId(composition.compositionId);
            refreshList();
        } else {
            loadData(10, 2, composition.compositionId);
        }
    }

    /**
     * Derives the select-all button and the delete button from the visible flags. On an empty list
     * both flags stay true, so the button reads as deselect-all and delete is disabled.
     */
    private void updateSelectionState() {
        boolean isAllSelected = true;
        boolean isAllNoSelected = true;
        List<Composition> compositions = adapter.getData();
        for (Composition composition : compositions) {
            if (!composition.visible) {
                isAllSelected = false;
            } else {
                isAllNoSelected = false;
            }
        }
        if (isAllSelected) {
            selectAllView.setText("取消全选");
            // The tag holds what the next click does: false means deselect all, true means select
            // all, as read in onClick.
            selectAllView.setTag(false);
        } else {
            selectAllView.setText("全选");
            selectAllView.setTag(true);
        }
        if (isAllNoSelected) {
            deleteView.setEnabled(false);
            deleteView.setTextColor(Color.parseColor("#B8BDCC"));
        } else {
            deleteView.setEnabled(true);
            deleteView.setTextColor(Color.parseColor("#4DB5FD"));
        }

    }

    /**
     * Slides the two add options between a bottom margin of 44dp and 111dp or 178dp over 200ms
     * while rotating the add icon to -135 degrees or back to 0. type 0 only toggles the menu. On a
     * collapse, type 1 opens a new editor and type 2 opens the shoot page once the shoot option is
     * back at 44dp.
     */
    private void animateAddMenu(boolean isAnimateOut, int type) {
        // Both options are made visible first, even for a collapse, so the animation can be seen;
        // they are hidden again when they reach 44dp.
        addFromShootButton.setVisibility(View.VISIBLE);
        addFromInputButton.setVisibility(View.VISIBLE);

        final int rightMargin = DimenUtils.dpToPx(23.5f);
        ValueAnimator animationFromShootButton, animationFromInputButton;
        ObjectAnimator animationAddButton;
        if (isAnimateOut) {
            animationFromShootButton = ValueAnimator.ofInt(DimenUtils.dpToPx(44f), DimenUtils.dpToPx(111f));
            animationFromInputButton = ValueAnimator.ofInt(DimenUtils.dpToPx(44f), DimenUtils.dpToPx(178f));
            animationAddButton = ObjectAnimator.ofFloat(rotateAddButton, "rotation", 0f, -135f);
        } else {
            animationFromShootButton = ValueAnimator.ofInt(DimenUtils.dpToPx(111f), DimenUtils.dpToPx(44f));
            animationFromInputButton = ValueAnimator.ofInt(DimenUtils.dpToPx(178f), DimenUtils.dpToPx(44f));
            animationAddButton = ObjectAnimator.ofFloat(rotateAddButton, "rotation", -135f, 0f);
        }
        animationFromShootButton.setDuration(200);
        animationFromInputButton.setDuration(200);
        animationAddButton.setDuration(200);

        animationFromShootButton.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int bottomMargin = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addFromShootButton.getLayoutParams();
                params.setMargins(0, 0, rightMargin, bottomMargin);
                addFromShootButton.setLayoutParams(params);
                // Navigation hangs only on the shoot option's listener, so it fires from one
                // animator even though both reach 44dp together.
                if (!isAnimateOut && bottomMargin == DimenUtils.dpToPx(44f)) {
                    addFromShootButton.setVisibility(View.GONE);
                    if (type == 1) {
                        openEditor("composition_from_add");
                    } else if (type == 2) {
                        openShootPage();
                    }
                }
            }
        });
        animationFromInputButton.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int bottomMargin = (int) animation.getAnimatedValue();
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) addFromInputButton.getLayoutParams();
                params.setMargins(0, 0, rightMargin, bottomMargin);
                addFromInputButton.setLayoutParams(params);
                if (!isAnimateOut && bottomMargin == DimenUtils.dpToPx(44f)) {
                    addFromInputButton.setVisibility(View.GONE);
                }
            }
        });
        animationFromShootButton.start();
        animationFromInputButton.start();
        animationAddButton.start();
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId() == R.id.iv_add) {
            // The add button's tag records whether the menu is open; a null tag counts as closed,
            // so the first click opens it.
            if (v.getTag() != null && ((boolean) v.getTag())) {
                animateAddMenu(false, 0);
                v.setTag(false);
            } else {
                animateAddMenu(true, 0);
                v.setTag(true);
            }
        } else if (v.getId() == R.id.iv_add_from_input) {
            animateAddMenu(false, 1);
            // Picking an option collapses the menu, so the tag is reset to closed to keep the next
            // add click opening it.
            addButton.setTag(false);
        } else if (v.getId() == R.id.iv_add_from_shoot) {
            animateAddMenu(false, 2);
            addButton.setTag(false);
        } else if (v.getId() == R.id.iv_back) {
            finish();
        }

        // Edit mode is toggled on whether the bottom bar is showing. Leaving it deselects
        // everything; entering it clears the selection and disables delete directly, since nothing
        // is selected yet.
        if (v.getId() == R.id.tv_edit) {
            if (bottomBar.isShown()) {
                editView.setText("整理");
                bottomBar.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
                adapter.setEdit(false);
                adapter.selectAll(false);
                updateSelectionState();
            } else {
                editView.setText("取消");
                bottomBar.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
                adapter.setEdit(true);
                adapter.clearSelect();
                deleteView.setEnabled(false);
                deleteView.setTextColor(Color.parseColor("#B8BDCC"));
            }
        }

        if (v.getId() == R.id.tv_selected_all) {
            // A null tag, before updateSelectionState has ever run, is treated as select-all.
            if (v.getTag() == null || ((boolean) v.getTag())) {
                adapter.selectAll(true);
            } else {
                adapter.selectAll(false);
            }
            updateSelectionState();
        }

        if (v.getId() == R.id.tv_delete) {
            confirmDelete(false, null);
        }
    }

    @Override
    protected Animation getAnimationOut() {
        if (!isInited()) {
            return null;
        }

        TranslateAnimation ta = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.ABSOLUTE, 0,
                TranslateAnimation.ABSOLUTE, 0);
        ta.setDuration(300);
        ta.setInterpolator(new LinearInterpolator());
        return ta;
    }

    /**
     * Stores the listener later handed to the shoot page and returns this for chaining; it should
     * be set before that page is opened.
     */
    public CompositionBookFragment setLoginChecker(LogoutResultListener loginChecker) {
        this.loginChecker = loginChecker;
        return this;
    }

}
