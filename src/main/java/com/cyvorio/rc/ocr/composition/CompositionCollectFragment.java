/*
 * Shows the user's collected compositions as a paged list, with a header count, per-row delete and
 * a batch edit mode that offers select-all and delete. The overrides split each request into two
 * steps. onProcess builds and posts it according to the action type, and onGet or onFail then
 * applies the result to the views. Action type 10 is a delete, and any other action type fetches
 * the page at pageIndex. pageIndex and isLoadEnd are shared across these steps: at pageIndex 0 the
 * next response replaces the list, and each list response moves pageIndex to the server's
 * nextPage.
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.annotation.AttachViewStrId;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.network.HttpRequest;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.database.bean.CompositionRecord;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.services.module.ModuleManagerService;
import com.cyvorio.rc.commons.widgets.SpaceItemDecoration;
import com.cyvorio.rc.ocr.CompositionApi;
import com.cyvorio.rc.ocr.R;
import com.cyvorio.rc.ocr.composition.model.CompositionListResult;
import com.cyvorio.rc.ocr.composition.adapter.CompositionAdapter;
import com.cyvorio.rc.ocr.composition.request.CompositionRequest;
import com.cyvorio.rc.ocr.dialog.DialogFactory;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;
import com.cyvorio.rc.ocr.widgets.recyclerviewadapter.BaseQuickAdapter;

import java.util.List;

public class CompositionCollectFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    @AttachViewStrId("recyclerview")
    private RecyclerView recyclerView;
    @AttachViewStrId("iv_back")
    private View backView;
    @AttachViewStrId("tv_title")
    private TextView titleView;
    @AttachViewStrId("tv_edit")
    private TextView editView;
    @AttachViewStrId("layout_bottom_bar")
    private View bottomBarView;
    @AttachViewStrId("tv_selected_all")
    private TextView selectAllView;
    @AttachViewStrId("tv_delete")
    private TextView deleteView;
    @AttachViewStrId("view_empty")
    private View emptyView;
    /**
     * Server page to request next. At 0 it makes onGet replace the adapter data instead of
     * appending to it. reloadData resets it, and each list response sets it from nextPage.
     */
    private int pageIndex;
    /**
     * Set when a list page returns fewer than 10 items. While it is set, loadDefaultData drops
     * load-more requests with page type 2.
     */
    private boolean isLoadEnd;
    private CompositionAdapter adapter;
    private TextView headerView;
    private ModuleManagerService moduleService;

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        // Looked up from the activity by a service name; item taps depend on it to open the detail
        // scene.
        moduleService=(ModuleManagerService) getActivity().getSystemService("com.cyvorio.module_manager");
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.compsition_collect_layout,null);
    }

    @Override
    public void setVisibleToUser(boolean isVisible) {
        super.setVisibleToUser(isVisible);
        // Refetches from page 0 each time the fragment becomes visible after it has been
        // initialised.
        if (isInited()){
            if (isVisible){
                reloadData();
            }
        }
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        titleView.setText("素材本");
        backView.setOnClickListener(this);
        editView.setOnClickListener(this);
        selectAllView.setOnClickListener(this);
        deleteView.setOnClickListener(this);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, DimenUtils.dpToPx(4)));
        adapter=new CompositionAdapter();
        adapter.setEnableLoadMore(true);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Load-more uses page type 2. loadDefaultData stops this once the last page is
                // reached, and onPreAction and onFail treat it, together with action type 0, as
                // paged loading.
                loadDefaultData(2);
            }
        },recyclerView);
        adapter.setOnClickListener(new CompositionAdapter.ItemActionListener() {
            @Override
            public void onItemClick(CompositionRecord compositionInfo) {
                Bundle bundle=new Bundle();
                bundle.putString("composition_id",compositionInfo.compositionId);
                moduleService.showScene(CompositionCollectFragment.this,"MODULE_ID_CYVORIO_MAIN","scene_composition_detail",bundle);
            }

            @Override
            public void onDeleteClick(CompositionRecord compositionInfo) {
                showDeleteConfirm(true,compositionInfo);
            }

            @Override
            public void onCheckChanged(CompositionRecord compositionInfo) {
                updateButtonState();
            }
        });
        // Built in code and added once as a header; onGet rewrites its text with the total count
        // on every non-empty list response.
        headerView=new TextView(getContext());
        headerView.setTextColor(getContext().getResources().getColor(R.color.color_7a8299));
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
        headerView.setPadding(DimenUtils.dpToPx(20),DimenUtils.dpToPx(8),0,DimenUtils.dpToPx(7));
        AbsListView.LayoutParams layoutParams=new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        headerView.setLayoutParams(layoutParams);
        adapter.addHeaderView(headerView);
        adapter.setType(CompositionAdapter.TYPE_COLLECT);
        recyclerView.setAdapter(adapter);
        // The first fetch uses page type 1, so the isLoadEnd guard never blocks it. pageIndex is
        // still 0 here, so onGet replaces the list.
        loadDefaultData(1);
    }

    @Override
    public void loadDefaultData(int pageType, Object... objects) {
        // Only page type 2 is blocked after the last page. Any other page type clears isLoadEnd
        // and goes through.
        if (pageType==2){
            if (isLoadEnd){
                return;
            }
        }
        isLoadEnd=false;
        super.loadDefaultData(pageType, objects);
    }

    @Override
    public void onPreAction(int actionType, int pageType) {
        // no pre-action for paged loading
        if (actionType!=0||pageType!=2){
            super.onPreAction(actionType, pageType);
        }
    }

    @Override
    public HttpResult onProcess(int actionType, int pageType, Object... objects) {
        if (10==actionType){//删除
            // objects[0] holds either one id or several ids that deleteSelected joined with
            // commas.
            CompositionRequest request= CompositionApi.getDeleteCollectRequest((String) objects[0]);
            return new HttpRequest<HttpResult>().post(request.url,request.params,new HttpResult());
        } else {
            // Every non-delete action fetches the page at the current pageIndex, which onGet then
            // advances.
            CompositionRequest request= CompositionApi.getCollectListRequest(pageIndex);
            return new HttpRequest<CompositionListResult>().post(request.url,request.params,new CompositionListResult());
        }

    }

    @Override
    public void onGet(int actionType, int pageType, HttpResult result, Object... objects) {
        super.onGet(actionType, pageType, result, objects);
        if (10==actionType){//删除
            ToastUtils.showToast(getContext(),"删除成功");
            // After a successful delete, the whole list is refetched from page 0 instead of the
            // row being removed locally.
            reloadData();
        } else {
            CompositionListResult result1=(CompositionListResult)result;
            // An empty first page switches to the empty state and leaves edit mode. An empty later
            // page falls to the else branch and only ends paging.
            if (pageIndex==0&&result1.compositions.isEmpty()){
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                editView.setVisibility(View.INVISIBLE);
                bottomBarView.setVisibility(View.GONE);
                adapter.setEdit(false);
            } else {
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                editView.setVisibility(View.VISIBLE);
                headerView.setText(Html.fromHtml("已收藏<font color='#61687d'> "+result1.totalCount+"</font> 篇"));
                // A first page also resets the edit controls: the edit label returns to its
                // non-edit text, all selections are cleared and the bottom bar is hidden.
                if (pageIndex==0){
                    adapter.setNewData(result1.compositions);
                    editView.setText("整理");
                    adapter.setEdit(false);
                    adapter.selectAll(false);
                    updateButtonState();
                    bottomBarView.setVisibility(View.GONE);
                } else {
                    adapter.addData(result1.compositions);
                }
                // A page of at least 10 items means more may follow. For example, a page of 10
                // keeps load-more open, while a page of 7 sets isLoadEnd and marks load-more as
                // ended.
                if (!result1.compositions.isEmpty()&&result1.compositions.size()>= 10){
                    adapter.loadMoreComplete();
                } else {
                    isLoadEnd=true;
                    adapter.loadMoreEnd(false);
                }
                pageIndex=result1.nextPage;
            }
        }
    }

    @Override
    public void onFail(int actionType, int pageType, HttpResult result, Object... objects) {
        super.onFail(actionType, pageType, result, objects);
        // Only a failed load-more page resets the adapter's load-more footer; failures of other
        // actions are left to the base class.
        if (actionType==0&&pageType==2){
            adapter.loadMoreFail();
        }
    }

    /**
     * Uses page type 2 with pageIndex 0, so the response replaces the list. isLoadEnd is cleared
     * first so that the page-type-2 guard in loadDefaultData does not drop this request.
     */
    private void reloadData(){
        isLoadEnd=false;
        pageIndex=0;
        loadDefaultData(2);
    }

    /**
     * isSingle chooses between deleting the given record and deleting every selected row. In the
     * second case the record argument is null and unused.
     */
    private void showDeleteConfirm(boolean isSingle,CompositionRecord compositionRecord){
        NewCommonDialog dialog = DialogFactory.createCommonDialog(getActivity(), "提示",
                "是否确认删除？", "确定", "取消", new DialogFactory.ConfirmCallback() {
                    @Override
                    public void onButtonClick(FrameDialog frameDialog, int i) {
                        if (frameDialog.isShown())
                            frameDialog.dismiss();

                        // Button index 0 is handled as confirm; any other index only dismisses the
                        // dialog.
                        if (i==0){//删除
                            if (isSingle) {
                                deleteComposition(compositionRecord);
                            } else {
                                deleteSelected();
                            }
                        }
                    }
                });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show(CompositionCollectFragment.this);
    }

    /**
     * Collects the ids of selected rows into one comma-joined string and sends it as a single
     * delete request with action type 10.
     */
    private void deleteSelected(){
        List<CompositionRecord> list= adapter.getData();
        StringBuilder builder=new StringBuilder();
        for (int i=0;i<list.size();i++){
            CompositionRecord record=list.get(i);
            if (record.isSelected){
                builder.append(record.compositionId);
                if (i!=list.size()-1){
                    builder.append(",");
                }
            }
        }
        loadData(10,2,builder.toString());
    }

    private void deleteComposition(CompositionRecord record){
        loadData(10, 2,record.compositionId);
    }

    /**
     * Scans every row once. If all rows are selected, the button shows the cancel-all label; if
     * none are, delete is disabled. The tag stores the value the next select-all tap will apply.
     * For example, 3 rows with 1 selected give tag true and delete enabled. An empty list counts
     * as both all selected and none selected, so it gives tag false and delete disabled.
     */
    private void updateButtonState(){
        List<CompositionRecord> list= adapter.getData();
        boolean isSelectAll=true;
        boolean isNoneSelected=true;
        for (CompositionRecord record:list){
            if (record.isSelected){//被选中
                isNoneSelected=false;
            } else {
                isSelectAll=false;
            }
        }
        if (isSelectAll){
            selectAllView.setText("取消全选");
            selectAllView.setTag(false);
        } else {
            selectAllView.setText("全选");
            selectAllView.setTag(true);
        }
        if (isNoneSelected){
            deleteView.setEnabled(false);
            deleteView.setTextColor(Color.parseColor("#B8BDCC"));
        } else {
            deleteView.setEnabled(true);
            deleteView.setTextColor(Color.parseColor("#4DB5FD"));
        }
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        if (v.getId()==R.id.iv_back){
            finish();
        }

        if (v.getId()==R.id.tv_edit){
            // The bottom bar's visibility serves as the edit-mode state; no separate flag is kept.
            if (bottomBarView.isShown()){
                editView.setText("整理");
                bottomBarView.setVisibility(View.GONE);
                adapter.setEdit(false);
                adapter.selectAll(false);
                updateButtonState();
            } else {
                editView.setText("取消");
                bottomBarView.setVisibility(View.VISIBLE);
                adapter.setEdit(true);
                adapter.clearSelect();
                // Entering edit mode clears every selection, so delete is disabled directly here
                // without running updateButtonState.
                deleteView.setEnabled(false);
                deleteView.setTextColor(Color.parseColor("#B8BDCC"));
            }
        }

        if (v.getId()==R.id.tv_selected_all){
            // A null tag, which occurs before updateButtonState has ever run, is treated as
            // select-all.
            if (v.getTag()==null||(Boolean)v.getTag()){//全选
                adapter.selectAll(true);
            } else {
                adapter.selectAll(false);
            }
            updateButtonState();
        }

        if (v.getId()==R.id.tv_delete){
            showDeleteConfirm(false,null);
        }
    }
}
