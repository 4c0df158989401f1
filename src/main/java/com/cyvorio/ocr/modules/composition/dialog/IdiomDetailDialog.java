/*
 * Shows one idiom's details in a sliding-drawer dialog and lets the user collect it, uncollect it
 * or share it. The bundle supplies an IdiomInfo, a MaterialInfo, or both. With only the idiom, a
 * matching MaterialInfo is built; with only a material, the details are fetched as action 0 before
 * anything is shown. Requests run through loadData, onProcess and onGet or onFail, keyed by
 * action: 12 collects, 13 uncollects and any other action fetches details. Closing the drawer
 * dismisses the dialog, and a successful collect change is passed on through FriendNotifier.
 */
package com.cyvorio.ocr.modules.composition.dialog;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SlidingDrawer;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.utils.FriendNotifier;
import com.cyvorio.ocr.modules.model.IdiomInfo;
import com.cyvorio.ocr.modules.model.MaterialDetailProcessor;
import com.cyvorio.ocr.modules.model.MaterialInfo;
import com.cyvorio.ocr.modules.composition.CompositionMainFragment;
import com.cyvorio.ocr.modules.composition.CompositionSearchFragment;
import com.cyvorio.ocr.modules.composition.view.IdiomDetailView;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.composition.bean.CompositionInfo;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;

import org.json.JSONArray;

/**
 * 成语详情弹窗
 */
public class IdiomDetailDialog extends FrameDialog implements View.OnClickListener {
    private SlidingDrawer drawer;
    private View handleView;
    private IdiomDetailView idiomDetailView;
    private IdiomInfo idiomInfo;
    private MaterialInfo materialInfo;

    @Override
    public View createContentView(Bundle bundle) {
        View view = View.inflate(getDialogContext(), R.layout.idiom_detail_dialog_layout,null);
        handleView = view.findViewById(R.id.handle);
        idiomDetailView = view.findViewById(R.id.idiom_detail_view);
        drawer = (SlidingDrawer) view.findViewById(R.id.drawer_layout);

        // Without a bundle both fields stay null, and onViewCreatedImpl then dismisses the dialog.
        if(bundle != null){
            idiomInfo = (IdiomInfo) bundle.getSerializable("idiomInfo");
            materialInfo = (MaterialInfo) bundle.getSerializable("materialInfo");
            //只传了成语信息时，据此构造素材信息
            if(idiomInfo != null && materialInfo == null) {
                materialInfo = new MaterialInfo();
                materialInfo.id = idiomInfo.id;
                // The type is fixed at 4 for materials built from an idiom; it goes with the id
                // into collect, uncollect and detail requests.
                materialInfo.type = 4;
                materialInfo.title = idiomInfo.name;
                materialInfo.content = idiomInfo.paraphrase;
                materialInfo.source = idiomInfo.source;
                materialInfo.collected = idiomInfo.collected;
            }
        }
        return view;
    }

    @Override
    public Class<? extends BaseUIFragment<?>>[] getFriendsTags(Bundle bundle) {
        // Returns the two composition fragment classes to the framework as this dialog's friends.
        return new Class[]{CompositionMainFragment.class, CompositionSearchFragment.class};
    }

    public void showIdiom(IdiomInfo info) {
        // Keeps idiomInfo in step with what is shown, since the collect and share handlers read
        // it.
        if (idiomInfo != info) {
            idiomInfo = info;
        }
        idiomDetailView.setData(info);
        idiomDetailView.setListener(this);
        // A click on the SlidingDrawer handle toggles the drawer, so this opens it and fires the
        // open listener set in onViewCreatedImpl.
        handleView.performClick();
    }

    @Override
    public View createDefaultContentView() {
        return null;
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        // Starts transparent; the dim background is applied only once the drawer has opened.
        rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent));
        drawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                // Collapses the handle and ends the dialog, so any close of the drawer also
                // dismisses it.
                handleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
                dismiss();
            }
        });
        drawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // While the drawer is open, the handle gets a 25 dp height and the area behind is
                // dimmed.
                handleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  DimenUtils.dpToPx(25.0f)));
                rootView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.color_black_60));
            }
        });

        // A passed-in idiom is shown at once. Otherwise a material id is needed to fetch the
        // details, and with neither the dialog closes.
        if (idiomInfo != null) {
            showIdiom(idiomInfo);
        }else if(materialInfo != null && !TextUtils.isEmpty(materialInfo.id)) {
            loadData(0, 2);
        } else {
            dismiss();
        }
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... items) {
        //收藏
        if(12 == action){
            // items[0] is the MaterialInfo that onClick passes to loadData.
            MaterialInfo info = (MaterialInfo)items[0];
            ApiRequest apiRequest = OcrApi.buildCollectSourceMaterialRequest(info.id, info.type, info.title, info.content, info.source);
            return new HttpRequest<CompositionInfo>().post(apiRequest.url, apiRequest.params, new CompositionInfo());
        }
        //取消收藏
        if(13 == action){
            MaterialInfo info = (MaterialInfo)items[0];
            JSONArray array = new JSONArray();
            // Uncollect sends a JSON array of "id|type" strings; for example, id "a1" with type 4
            // gives ["a1|4"].
            array.put(info.id + "|" + info.type);
            ApiRequest apiRequest = OcrApi.buildDeleteCollectSourceMaterialRequest(array.toString());
            return new HttpRequest<CompositionInfo>().post(apiRequest.url, apiRequest.params, new CompositionInfo());
        }
        //获取数据
        ApiRequest apiRequest = OcrApi.buildSourceMaterialDetailRequest(materialInfo.id, materialInfo.type);
        return new HttpRequest<MaterialDetailProcessor>().post(apiRequest.url, apiRequest.params, new MaterialDetailProcessor(materialInfo.type));
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... items) {
        super.onGet(action, type, result, items);
        if(12 == action || 13 == action) {
            MaterialInfo info = (MaterialInfo)items[0];
            // On success the collect flag on the sent MaterialInfo is flipped locally, not read
            // from the response. The detail view and the friend fragments are then updated.
            info.collected = !info.collected;
            idiomDetailView.setCollect(info.collected);
            FriendNotifier.notifyMaterialCollectStatus(this, info);
            return;
        }
        MaterialDetailProcessor processor = (MaterialDetailProcessor)result;
        // A detail response without an idiom ends the dialog with a toast.
        if (processor.idiomInfo != null) {
            showIdiom(processor.idiomInfo);
        }else {
            ToastUtils.showToast(getContext(), "没有查找到更多详情");
            dismiss();
        }
    }

    @Override
    public void onFail(int action, int type, HttpResult result, Object... items) {
        super.onFail(action, type, result, items);
        // Only a failed detail fetch closes the dialog; a failed collect change leaves it open and
        // unchanged.
        if(action == 0) {
            dismiss();
        }
    }

    @Override
    @Instrumented
    public void onClick(View view) {
        VdsAgent.onClick(this, view);
        int id = view.getId();
        if (id == R.id.layout_collect) {
            // Collecting needs an idiom on screen.
            if (idiomInfo == null) {
                return;
            }
            // Picks uncollect (13) or collect (12) from idiomInfo.collected, while the request
            // itself carries materialInfo.
            if (idiomInfo.collected) {//已经收藏了，点击取消
                loadData(13, 2, materialInfo);
            } else {
                loadData(12, 2, materialInfo);
            }

        } else if (id == R.id.layout_share) {
            Bundle bundle = new Bundle();
            // Sharing passes only the idiom, which MaterialShareFragment shows without a fetch;
            // this dialog then finishes.
            bundle.putSerializable("idiomInfo", idiomInfo);
            MaterialShareFragment fragment = (MaterialShareFragment) newFragment(getActivity(),
                    MaterialShareFragment.class);
            fragment.setArguments(bundle);
            showPopFragment(fragment);
            finish();
        }
    }
}
