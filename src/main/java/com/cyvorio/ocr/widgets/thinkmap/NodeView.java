/*
 * Renders one mind-map node inside a TreeView and passes its clicks to that parent. setTreeNode
 * binds a TreeItem<MindNode> and picks what to show: a styled title row for roots, plain
 * description text for other nodes, and nothing for the hidden root. It also shows a child-count
 * toggle when the node has children. The click handlers cast getParent() to TreeView, so this view
 * must be a direct child of one.
 */
package com.cyvorio.ocr.widgets.thinkmap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.growingio.android.sdk.autoburry.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.cyvorio.ocr.R;
import com.cyvorio.ocr.modules.model.MindNode;
import com.cyvorio.ocr.modules.model.TreeItem;

@SuppressLint("AppCompatCustomView")
public class NodeView extends LinearLayout implements View.OnClickListener {

    private View titleLayout;
    private TextView descText;
    private TextView mainTitle;
    private View divider;
    private View switchLayout;
    private TextView switchCount;
    private View closeIcon;
    private ImageView statusIcon;
    private TextView studyButton;

    public TreeItem<MindNode> treeNode = null;

    public NodeView(Context context) {
        this(context, null);
    }

    public NodeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaching the inflated layout to this LinearLayout makes the returned view this node
        // itself, so the lookups below search its own children.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_think_map, this, true);
        titleLayout = view.findViewById(R.id.layout_title);
        mainTitle = view.findViewById(R.id.tv_main_title);
        descText = view.findViewById(R.id.tv_desc);
        divider = view.findViewById(R.id.line);
        switchLayout = view.findViewById(R.id.layout_switch);
        switchCount = view.findViewById(R.id.tv_switch_count);
        closeIcon = view.findViewById(R.id.iv_close);
        statusIcon = view.findViewById(R.id.iv_study_status);
        studyButton =view. findViewById(R.id.tv_to_study);

        // Only these three areas react to taps, and onClick tells them apart by view id.
        titleLayout.setOnClickListener(this);
        switchLayout.setOnClickListener(this);
        studyButton.setOnClickListener(this);
    }

    public TreeItem<MindNode> getTreeNode() {
        return treeNode;
    }

    public void setTreeNode(TreeItem<MindNode> treeNode) {
        this.treeNode = treeNode;
        // Callers must pass a non-null item with data; the content string becomes either the root
        // title or the description text.
        MindNode mindNode = treeNode.getData();
        String title = mindNode.content;
        if (mindNode.isHiddenRoot) {
            titleLayout.setVisibility(View.GONE);
            descText.setVisibility(View.GONE);
        } else if (mindNode.isRoot) {
            titleLayout.setVisibility(View.VISIBLE);
            descText.setVisibility(View.GONE);
            mainTitle.setText(title);
            // Pending roots get a grey title and the faded study-button background; isDone alone
            // decides between the lit and the plain flower icon.
            mainTitle.setTextColor(Color.parseColor(mindNode.isPending ? "#7A8299" : "#1F2433"));
            studyButton.setBackgroundResource(mindNode.isPending ? R.drawable.bg_corner_16_527f7948 : R.drawable.bg_corner_16_7f7948);
            studyButton.setBackgroundResource(mindNode.isPending ? R.drawable.bg_corner_16_527f7948 : R.drawable.bg_corner_16_7f7948);
            statusIcon.setImageResource(mindNode.isDone ? R.drawable.think_map_flower_light : R.drawable.think_map_flower);
        } else {
            titleLayout.setVisibility(View.GONE);
            descText.setVisibility(View.VISIBLE);
            descText.setText(title);
        }
        // The hidden root shows neither toggle nor divider, even when it has children, and skips
        // the count below.
        if (mindNode.isHiddenRoot) {
            switchLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            return;
        }
        // A null or empty child list hides the toggle; otherwise the toggle shows the count, so
        // three children display "3".
        if (null != treeNode.children && !treeNode.children.isEmpty()) {
            switchLayout.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            switchCount.setText(treeNode.children.size() + "");
        } else {
            switchLayout.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * True means expanded, and the close icon replaces the count. The icon swap works without a
     * bound node, but updating the parent's children needs treeNode.
     */
    public void  setSwitchView(boolean visible){
        if(visible){
            switchCount.setVisibility(View.GONE);
            closeIcon.setVisibility(View.VISIBLE);
        }else{
            switchCount.setVisibility(View.VISIBLE);
            closeIcon.setVisibility(View.GONE);
        }
        if (null ==treeNode){
            return;
        }
        setNodeViewVisibility(visible);
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // setTreeNode must have run before a toggle or study click, since both read treeNode's
        // data without a check. The toggle flips the stored isVisible flag and applies it to the
        // view.
        if (v.getId() == R.id.layout_switch) {
            MindNode mindNode = treeNode.getData();
            mindNode.isVisible = !mindNode.isVisible;
            setSwitchView(mindNode.isVisible);
        } else if (v.getId() == R.id.tv_to_study) {
            MindNode mindNode = treeNode.getData();
            TreeView treeView = (TreeView) getParent();
            // With no listener registered, the study tap is ignored.
            if (null == treeView.onStudyClickListener) {
                return;
            }
            treeView.onStudyClickListener.onStudyClick(mindNode);
        } else if (v.getId() == R.id.layout_title) {
            TreeView treeView = (TreeView) getParent();
            treeView.onNodeTitleClick(treeNode);
        }
    }

    /**
     * The parent TreeView, not this view, owns showing or hiding the child node views.
     */
    private void setNodeViewVisibility(boolean v) {
        TreeView treeView = (TreeView) getParent();
        treeView.setChildrenVisibility(treeNode, v);
    }

}
