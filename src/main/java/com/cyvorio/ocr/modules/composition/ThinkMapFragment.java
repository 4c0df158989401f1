/*
 * Loads the mind maps for the chosen grade and volume, shows them as unit tabs, and lets the user
 * work through each map's nodes in order. onCreateImpl picks grade and volume from prefs.
 * onViewCreatedImpl wires the views and calls loadData, which runs onProcess to post the list
 * request; onGet then stores the result. onGet builds the tabs in setTitle and draws the first map
 * in setUI, and picking a tab swaps currentXmindInfo and redraws. Tapping a node opens
 * CompositionStudyFragment, and when that pane closes the node is marked done and the next one is
 * unlocked.
 */
package com.cyvorio.ocr.modules.composition;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.solsabex.framework.annotation.AttachViewId;
import com.solsabex.framework.annotation.Scene;
import com.solsabex.framework.annotation.SystemService;
import com.solsabex.framework.app.fragment.BaseUIFragment;
import com.solsabex.framework.app.widget.HSlidingPaneLayout;
import com.solsabex.framework.network.HttpRequest;
import com.solsabex.framework.network.HttpResult;
import com.solsabex.framework.utils.AppPrefs;
import com.cyvorio.rc.commons.helper.ToastUtils;
import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.composition.adapter.UnitAdapter;
import com.cyvorio.ocr.modules.model.MindMapState;
import com.cyvorio.ocr.modules.model.MindNode;
import com.cyvorio.ocr.modules.model.XmindDocument;
import com.cyvorio.ocr.modules.model.XmindListResult;
import com.cyvorio.ocr.modules.profile.settingInfo.NewChangeGradeDialog;
import com.cyvorio.ocr.widgets.thinkmap.NodeView;
import com.cyvorio.ocr.widgets.thinkmap.TreeMapLayout;
import com.cyvorio.ocr.widgets.thinkmap.TreeView;
import com.cyvorio.rc.commons.BoxFragmentDelegate;
import com.cyvorio.rc.commons.database.model.UserItem;
import com.cyvorio.rc.commons.dialog.FrameDialog;
import com.cyvorio.rc.commons.service.account.AccountService;
import com.cyvorio.rc.ocr.OcrApi;
import com.cyvorio.rc.ocr.composition.request.ApiRequest;
import com.cyvorio.rc.ocr.dialog.CommonDialogHelper;
import com.cyvorio.rc.ocr.dialog.NewCommonDialog;

import java.util.ArrayList;
import java.util.List;

@Scene("scene_think_map")
public class ThinkMapFragment extends BaseUIFragment<BoxFragmentDelegate> implements View.OnClickListener {
    /**
     * Tab labels, indexed by unit minus one. setTitle also stops after this many maps, so at most
     * eight tabs appear.
     */
    private static final String[] titleArray = new String[]{"一", "二", "三", "四", "五", "六", "七", "八"};

    /**
     * Action code passed to loadData and matched in both onProcess and onGet.
     */
    private static final int ACTION_GET_XMIND_LIST = 1002; //获取脑图列表

    /**
     * Filled in through the framework annotation, then read in onCreateImpl for the user's role
     * and grade.
     */
    @SystemService("com.knownbox.ocr_login_service")
    private AccountService mLoginService;
    /**
     * Grade is 1-based, since setGradeTV reads GRADE_NAMES[mGrade - 1]. Grade and volume are sent
     * with every list request.
     */
    private int mGrade = 1;
    /**
     * 1 picks the first-volume suffix in setGradeTV, and any other value picks the second.
     */
    private int mVolume = 1;


    @AttachViewId(R.id.iv_back)
    View mBackView;
    @AttachViewId(R.id.tv_see_all)
    View mSeeAllView;
    @AttachViewId(R.id.tv_change_grade)
    TextView mGradeTV;
    @AttachViewId(R.id.tv_title)
    TextView mTitleTV;
    @AttachViewId(R.id.edit_map_tree_view)
    TreeView editMapTreeView;
    @AttachViewId(R.id.titleRV)
    RecyclerView mTitleRecyclerView;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Maps from the last non-empty response, null until one arrives. Tab positions map one to one
     * onto its indexes.
     */
    private ArrayList<XmindDocument> mXmindInfoList;
    /**
     * Shared by setUI, toCompositionStudy and the pane-close listener. The ones that read it
     * without a null check rely on onGet having run.
     */
    private XmindDocument currentXmindInfo;//当前的脑图


    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        super.onCreateImpl(savedInstanceState);
        UserItem user = mLoginService.getUser();
        // A logged-in user (role 1) seeds the grade from their profile, and anyone else
        // starts at 3. In both cases a grade saved earlier in prefs wins.
        if (user != null && user.role == 1) {
            mGrade = AppPrefs.getInt("THINK_MAP_GRADE",
                    user.grade);
        } else {
            mGrade = AppPrefs.getInt("THINK_MAP_GRADE",
                    3);
        }
        // Volume defaults to 1 whatever the user's role.
        mVolume = AppPrefs.getInt("THINK_MAP_VOLUME",
                1);
    }

    @Override
    public View onCreateViewImpl(Bundle savedInstanceState) {
        return View.inflate(getContext(), R.layout.think_map_layout, null);
    }

    @Override
    public void onViewCreatedImpl(View view, Bundle savedInstanceState) {
        super.onViewCreatedImpl(view, savedInstanceState);
        mBackView.setOnClickListener(this);
        mSeeAllView.setOnClickListener(this);
        mGradeTV.setOnClickListener(this);
        // The unit tabs scroll horizontally.
        linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        mTitleRecyclerView.setLayoutManager(linearLayoutManager);

        // Both spacing values are dp converted to pixels for the current screen.
        editMapTreeView.setTreeLayoutManager(new TreeMapLayout(DimenUtils.dpToPx(7), DimenUtils.dpToPx(15)));
        ((ViewGroup) editMapTreeView.getParent()).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return editMapTreeView.dispatchTouchEvent(event);
            }
        });
        editMapTreeView.setOnMapItemClickListener(new TreeView.OnMapItemClickListener() {
            @Override
            public void onMapItemClick(MindNode nodeInfo) {
                // A locked node only shows a toast. A node unlocks when the node before it is
                // finished in onPanelClosed.
                if(nodeInfo.isPending) {
                    ToastUtils.showToast(getContext(),  "还未解锁");
                    return;
                }
                if(nodeInfo.isDone) {
                    toCompositionStudy(nodeInfo.nodeId, nodeInfo.index, false);
                } else {
                    toCompositionStudy(nodeInfo.nodeId, nodeInfo.index, false);
                }
            }
        });

        // Shows the saved grade and volume before any data arrives.
        setGradeTV();
        view.findViewById(R.id.iv_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTipDialog();
            }
        });
        // Requests the list for the current grade and volume, and the result comes back in onGet.
        loadData(ACTION_GET_XMIND_LIST, 1);
    }

    private void showTipDialog() {
        NewCommonDialog dialog = CommonDialogHelper.showCommonDialog(
                getActivity(),
                "提示",
                "1.点击卡片中\"学一学\"按钮即可查看对应范文\n\n2.点击前一个卡片的\"学一学\"后，才能解锁下一个卡片的学习。\n\n3.所有卡片学习完毕后才可以查看全部范文",
                "我知道了",
                "",
                (clickedDialog, which) -> {
                    if (clickedDialog.isShown()) {
                        clickedDialog.dismiss();
                    }
                }
        );
        // The tip text has several lines, so it is left-aligned. Only the confirm button is kept,
        // and tapping outside closes the dialog.
        dialog.setContentGravity(Gravity.LEFT);
        dialog.hideCancel();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show(this);
    }

    private void setGradeTV() {
        // mGrade must lie in 1..GRADE_NAMES.length. For example, grade 3 with volume 2 gives the
        // third name plus the second-volume suffix.
        String textString = NewChangeGradeDialog.GRADE_NAMES[mGrade - 1];
        if (mVolume == 1) {
            textString += "上";
        } else {
            textString += "下";
        }
        mGradeTV.setText(textString);
    }

    /** 进入作文学习*/
    private void toCompositionStudy(String nodeId, int count, boolean allFinish) {
        // The study page gets the node contents in list order as its titles. count is the tapped
        // node's index, or the node count when it comes from "see all".
        ArrayList<MindNode> nodeList = currentXmindInfo.nodes;
        String[] titleArray = new String[nodeList.size()];
        for(int i = 0; i < nodeList.size(); i++) {
            titleArray[i] = nodeList.get(i).content;
        }
        Bundle bundle = new Bundle();
        bundle.putString("examples", currentXmindInfo.examples);
        bundle.putString("xmindId", currentXmindInfo.xmindId);
        bundle.putStringArray("titleArray", titleArray);
        bundle.putString("nodeId", nodeId);
        bundle.putInt("count", count);
        bundle.putBoolean("allFinish", allFinish);
        // The close listener is attached before showFragment, so that closing the study pane feeds
        // progress back into this map.
        CompositionStudyFragment composition = (CompositionStudyFragment) newFragment(getContext(), CompositionStudyFragment.class);
        composition.setArguments(bundle);
        composition.setPanelSlideListener(new HSlidingPaneLayout.SimplePanelSlideListener() {
            @Override
            public void onPanelClosed(View view) {
                super.onPanelClosed(view);
                // A null nodeId, as sent by "see all", leaves progress unchanged.
                if(TextUtils.isEmpty(nodeId) || currentXmindInfo == null || currentXmindInfo.nodes == null) {
                    return;
                }
                ArrayList<MindNode> nodes = currentXmindInfo.nodes;
                // Marks the matching node done and unlocks the next one. If it is the last node,
                // hasDoneNodes is set instead, which enables "see all". Example: with three nodes,
                // closing after node 2 unlocks node 3, and closing after node 3 sets hasDoneNodes.
                for(int i = 0; i < nodes.size(); i++) {
                    MindNode nodeInfo = nodes.get(i);
                    if(TextUtils.equals(nodeInfo.nodeId, nodeId)) {
                        nodeInfo.isDone = true;
                        if(i < nodes.size() - 1) {
                            nodes.get(i + 1).isPending = false;
                        } else {
                            currentXmindInfo.hasDoneNodes = true;
                        }
                        break;
                    }
                }
                // Redraws so the tree and the "see all" button show the new progress.
                setUI();
            }
        });
        showFragment(composition);
    }

    private void setTitle() {
        // Builds one tab state per map, capped at titleArray.length. Only the first tab starts
        // selected, matching onGet opening map 0.
        List<MindMapState> titles = new ArrayList<>();
        for (int i = 0; i < mXmindInfoList.size() && i < titleArray.length; i++) {
            MindMapState state = new MindMapState();
            state.isSelected = i == 0;
            // The unit is clamped to 1..8, the units titleArray has labels for.
            int index = mXmindInfoList.get(i).unit < 1 ? 1 : mXmindInfoList.get(i).unit;
            index = Math.min(index, titleArray.length);
            // Example: unit 0 becomes index 1 and label titleArray[0], and unit 12 becomes index 8
            // and label titleArray[7].
            state.pageTitle = titleArray[index - 1];
            titles.add(state);
        }
        UnitAdapter adapter = new UnitAdapter(getContext(), titles);
        adapter.setListener(new UnitAdapter.UnitSelectListener() {
            @Override
            public void onUnitSelected(int position) {
                // Ignores positions past the current list.
                if (!mXmindInfoList.isEmpty() && position < mXmindInfoList.size()) {
                    currentXmindInfo = mXmindInfoList.get(position);
                    setUI();
                }
            }
        });
        mTitleRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_back) {
            finish();
        } else if (view.getId() == R.id.tv_see_all) {
            // Passes the node count and allFinish true to show every example. Before any list has
            // loaded there is no map to show.
            if (currentXmindInfo == null) {
                return;
            }
            toCompositionStudy(null, currentXmindInfo.nodes.size(), true);
        } else if (view.getId() == R.id.tv_change_grade) {//修改年级
            showChangeGradeDialg();
        }
    }

    @Override
    public HttpResult onProcess(int action, int type, Object... objects) {
        // Posts the list request built from the current mGrade and mVolume. Other actions go to
        // the base class.
        if(action == ACTION_GET_XMIND_LIST) {
            ApiRequest request = OcrApi.buildXmindListRequest(mGrade, mVolume);
            return new HttpRequest<XmindListResult>().post(request.url, request.params, new XmindListResult());
        }
        return super.onProcess(action, type, objects);
    }

    @Override
    public void onGet(int action, int type, HttpResult result, Object... objects) {
        super.onGet(action, type, result, objects);
        if(action == ACTION_GET_XMIND_LIST) {
            XmindListResult listResult = (XmindListResult) result;
            // An empty list only shows a toast. The previously loaded maps and tabs stay on
            // screen, while the grade label has already been changed by the dialog.
            if (listResult.xmindList.isEmpty()) {
                ToastUtils.showToast(getContext(), "更多素材正在制作中，敬请期待~");
                return;
            }
            mXmindInfoList = listResult.xmindList;
            // A new list always opens on its first map, which matches the first tab being selected
            // in setTitle.
            currentXmindInfo = mXmindInfoList.get(0);
            setTitle();
            setUI();
        }
    }

    /**
     * Pushes currentXmindInfo into the title, the tree and the "see all" button. That button is
     * enabled only after the last node has been finished.
     */
    private void setUI() {
        mTitleTV.setVisibility(View.VISIBLE);
        mTitleTV.setText(currentXmindInfo.title);
        editMapTreeView.setVisibility(View.VISIBLE);
        editMapTreeView.setTreeModel(currentXmindInfo.tree);
        mSeeAllView.setEnabled(currentXmindInfo.hasDoneNodes);

        // The callback runs 200 ms later and reads currentXmindInfo as it is at that moment. A
        // finished map scrolls to a fixed offset, and an unfinished one opens its first unfinished
        // node.
        editMapTreeView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(currentXmindInfo.hasDoneNodes) {
                    editMapTreeView.scrollTo(DimenUtils.dpToPx(10), DimenUtils.dpToPx(77), 0);
                } else {
                    setNodeViewVisibility();
                }
            }
        }, 200);
    }

    /**
     *  点击第一个未学习节点的标题
     */
    private void setNodeViewVisibility() {
        // Finds the first node in list order that is not done. If every node is done, curNodeInfo
        // stays null.
        MindNode curNodeInfo = null;
        for(MindNode mindNode : currentXmindInfo.nodes) {
            if(!mindNode.isDone) {
                curNodeInfo = mindNode;
                break;
            }
        }

        // Every child of the tree is cast to NodeView. The child whose tree-node data is the same
        // object as curNodeInfo has its title clicked, which stands in for the user tapping it.
        int count = editMapTreeView.getChildCount();
        for(int i = 0; i < count; i++) {
            View view = editMapTreeView.getChildAt(i);
            NodeView nodeView = (NodeView) view;
            if(nodeView.getTreeNode().getData() == curNodeInfo) {
                view.findViewById(R.id.layout_title).performClick();
                break;
            }
        }
    }

    private void showChangeGradeDialg() {
        Bundle bundle = new Bundle();
        // The dialog opens on the current grade and volume.
        bundle.putInt("grade", mGrade);
        bundle.putInt("volume", mVolume);
        NewChangeGradeDialog dialog = (NewChangeGradeDialog) FrameDialog.create(getActivity(), NewChangeGradeDialog.class, 0, bundle);
        dialog.setSelectListener(new NewChangeGradeDialog.OnGradeSelectedListener() {
            @Override
            public void onGradeSelected(int grade, int page) {
                // Picking the same grade and volume does nothing, so no request is sent.
                if (mGrade == grade && mVolume == page) {
                    return;
                }
                mGrade = grade;
                mVolume = page;
                setGradeTV();

                // Saved so that onCreateImpl restores them next time, taking precedence over the
                // profile grade.
                AppPrefs.putInt("THINK_MAP_GRADE", mGrade);
                AppPrefs.putInt("THINK_MAP_VOLUME", mVolume);
                // Reloads the list, and onGet then rebuilds the tabs and the current map.
                loadData(ACTION_GET_XMIND_LIST, 2);
            }
        });
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show((BaseUIFragment) null);
    }

    @Override
    protected Animation getAnimationOut() {
        // Returns no exit animation before the fragment is initialised.
        if(!isInited()) {
            return null;
        }
        // Slides the view out to the right by its own width over 300 ms at constant speed.
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);
        animation.setDuration(300);
        animation.setInterpolator(new LinearInterpolator());
        return animation;
    }
}
