/*
 * Lays out a mind-map tree of node views from left to right: the root sits at a fixed corner and
 * each parent's children form a column to its right, centred on the parent's vertical middle.
 * layoutTree routes the tree model's visits to three passes run in order: placing each parent's
 * children, moving other subtrees out of the way where children overhang their parent, and growing
 * the shared bounds box over every view. Each pass reads positions written by the previous one.
 */
package com.cyvorio.ocr.widgets.thinkmap;

import android.util.Log;
import android.view.View;

import com.solsabex.framework.log.LogUtils;
import com.cyvorio.ocr.modules.model.MindNode;
import com.cyvorio.ocr.modules.model.NodeTree;
import com.cyvorio.ocr.modules.model.NodeVisitor;
import com.cyvorio.ocr.modules.model.TreeItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;

public class TreeMapLayout implements TreeLayout {

    /**
     * Used both as the root's top edge and as the horizontal space between a parent's right edge
     * and its children's left edge.
     */
    private int originY;
    /**
     * Vertical space between siblings, and also the root's left edge. The two middle children of
     * an even group get gap / 2 each, so a gap of 21 leaves 20 between them.
     */
    private int gap;
    /**
     * Created once and reused; layoutTree resets and refills it, and getBounds returns this same
     * object.
     */
    private ViewBox bounds;
    final int MODE_STANDARD = 1;
    final int MODE_CHILDREN = 2;
    final int MODE_BOUNDS = 3;

    public TreeMapLayout(int originY, int gap) {
        this.bounds = new ViewBox();
        this.originY = originY;
        this.gap = gap;
    }

    @Override
    public void layoutTree(final TreeView view) {
        // With no tree model nothing moves and the bounds keep their old values.
        NodeTree<MindNode> treeMode = view.getTreeModel();
        if (treeMode != null) {
            // layout root
            final View root = view.findNodeView(treeMode.getRoot());
            // The root is placed first because each child's position is derived from its parent's
            // current edges.
            if (root != null) {
                layoutRoot((NodeView) root);
            }
            // Every visit from the model is routed by its type to dispatchNodeEvent for this
            // TreeView.
            treeMode.setListener(new NodeVisitor<TreeItem<MindNode>>() {
                @Override
                public void visit(int type, TreeItem<MindNode> treeItem) {
                    dispatchNodeEvent(type, treeItem, view);
                }
            });

            // standard layout
            treeMode.visitBreadthFirst(MODE_STANDARD);

            // adjust subtrees
            treeMode.visitBreadthFirst(MODE_CHILDREN);

            // calculate all nodes bound rect
            bounds.reset();
            // bounds.reset() zeroes all edges before this walk, so the resulting box always
            // reaches 0 on both axes even if no view touches the origin.
            treeMode.visitDepthFirst(MODE_BOUNDS);
        }
    }

    @Override
    public ViewBox getBounds() {
        // The returned box is live: a later layoutTree changes it under any caller holding it.
        // Before the first layout all edges are 0.
        if (bounds != null) {
            return bounds;
        }
        return null;
    }

    private void dispatchNodeEvent(int type, TreeItem<MindNode> treeItem, TreeView view) {
        final View nodeView = view.findNodeView(treeItem);
        if (type == MODE_STANDARD) {
            layoutStandard(view, (NodeView) nodeView);
        } else if (type == MODE_CHILDREN) {
            adjustSubtrees(view, (NodeView) nodeView);
        } else if (type == MODE_BOUNDS) {
            // Widens the box to cover this view by taking the smaller left and top and the larger
            // right and bottom.
            final int l = nodeView.getLeft();
            final int t = nodeView.getTop();
            final int b = nodeView.getBottom();
            final int r = nodeView.getRight();
            if (l < bounds.left) {
                bounds.left = l;
            }
            if (t < bounds.top) {
                bounds.top = t;
            }
            if (b > bounds.bottom) {
                bounds.bottom = b;
            }
            if (r > bounds.right) {
                bounds.right = r;
            }
        }
    }

    /**
     * When a parent's children reach past its top or bottom, moves neighbouring subtrees: nodes
     * the model collects as preceding the last child move down by bottomDelta, and nodes it
     * collects as following the first child move up by topDelta.
     */
    public void adjustSubtrees(TreeView view, NodeView nodeView) {
        NodeTree<MindNode> treeModel=view.getTreeModel();
        int count=nodeView.getTreeNode().getChildren().size();
        // Skipped when the view has no parent or the node has fewer than two children.
        if (nodeView.getParent()==null||count<=1){
            // root or one leaf node
            return;
        }
        LogUtils.log(""+nodeView.getTreeNode().data.content);
        TreeItem<MindNode> firstChild=nodeView.getTreeNode().getChildren().get(0);
        TreeItem<MindNode> lastChild=nodeView.getTreeNode().getChildren().get(count-1);
        Log.i("see fc",""+nodeView.getTreeNode().getLevel()+":"+firstChild.getLevel()+","+lastChild.getLevel());
        // Example: parent spans 100–130, first child top 40, last child bottom 190, so topDelta is
        // 60 and bottomDelta is 60.
        int topDelta=nodeView.getTop()-view.findNodeView(firstChild).getTop();
        int bottomDelta=view.findNodeView(lastChild).getBottom()-nodeView.getBottom();
        ArrayList<TreeItem<MindNode>> precedingLast=treeModel.collectPrecedingNodes(lastChild);
        ArrayList<TreeItem<MindNode>> followingFirst=treeModel.collectFollowingNodes(firstChild);

        // A negative delta means the children stay inside the parent's edge on that side, and
        // nothing is shifted.
        if (bottomDelta>=0){
            for (TreeItem<MindNode> node : precedingLast) {
                shiftSubtree(view, (NodeView)view.findNodeView(node), bottomDelta);
            }
        }
        if (topDelta>=0){
            for (TreeItem<MindNode> node : followingFirst) {
                // Negated because shiftSubtree adds delta to each top and y grows downward, so
                // this moves views up.
                shiftSubtree(view, (NodeView)view.findNodeView(node), -topDelta);
            }
        }
    }

    /**
     * Places one parent's direct children at x = parent right + originY, arranged symmetrically
     * around pt, the parent's vertical centre; grandchildren are placed when the visit reaches
     * their own parent.
     */
    private void layoutStandard(TreeView view, NodeView nodeView) {
        final TreeItem<MindNode> parent = nodeView.getTreeNode();
        Log.i("TAG","standardLayout,,"+parent.data.content);
        if (parent != null) {
            final LinkedList<TreeItem<MindNode>> children = parent.getChildren();
            final int size = children.size();
            final int half = size / 2;
            final int mod = size % 2;
            final int pl = nodeView.getRight() + originY;
            final int pt = nodeView.getTop() + nodeView.getMeasuredHeight() / 2;
            if (size == 0) {
                return;
            } else if (size == 1) {
                final NodeView child = (NodeView) view.findNodeView(children.get(0));
                final int l = pl;
                final int t = pt - child.getMeasuredHeight() / 2;
                final int r = l + child.getMeasuredWidth();
                final int b = t + child.getMeasuredHeight();
                child.layout(l, t, r, b);
            } else if (mod == 0) {
                // Even count: start from the two middle children and work outward in pairs, index
                // i above and its mirror size - i - 1 below.
                final int last = half - 1;
                int preT = pt;
                int preB = pt;
                for (int i = last; i >= 0; i--) {
                    final NodeView childT = (NodeView) view.findNodeView(children.get(i));
                    final NodeView childB = (NodeView) view.findNodeView(children.get(size - i - 1));
                    final int lt = pl;
                    int tt, rt, bt;
                    int lb, tb, rb, bb;
                    if (i == last) {
                        // The innermost pair straddles pt with half a gap each side; later pairs
                        // sit a full gap beyond the previous pair. Example: pt 100, gap 20 and
                        // four children 30 high give child 1 at 60–90, child 2 at 110–140, child 0
                        // at 10–40 and child 3 at 160–190.
                        tt = preT - gap / 2 - childT.getMeasuredHeight();
                        rt = lt + childT.getMeasuredWidth();
                        bt = tt + childT.getMeasuredHeight();
                        tb = preB + gap / 2;
                        lb = pl;
                        rb = lb + childB.getMeasuredWidth();
                        bb = tb + childB.getMeasuredHeight();
                    } else {
                        tt = preT - gap - childT.getMeasuredHeight();
                        rt = lt + childT.getMeasuredWidth();
                        bt = tt + childT.getMeasuredHeight();
                        tb = preB + gap;
                        lb = pl;
                        rb = lb + childB.getMeasuredWidth();
                        bb = tb + childB.getMeasuredHeight();
                    }
                    childT.layout(lt, tt, rt, bt);
                    childB.layout(lb, tb, rb, bb);
                    preT = childT.getTop();
                    preB = childB.getBottom();
                }
            } else {
                // Odd count: the middle child is centred on pt and the others pair outward from it
                // with a full gap; with three children, child 1 is centred, child 0 goes above and
                // child 2 below.
                final NodeView mid = (NodeView) view.findNodeView(children.get(half));
                final int ml = pl;
                final int mt = pt - mid.getMeasuredHeight() / 2;
                final int mr = ml + mid.getMeasuredWidth();
                final int mbo = pt - mid.getMeasuredHeight() / 2 + mid.getMeasuredHeight();
                mid.layout(ml, mt, mr, mbo);

                int preT = mt;
                int preB = mbo;

                for (int i = half - 1; i >= 0; i--) {
                    final NodeView childT = (NodeView) view.findNodeView(children.get(i));
                    final NodeView childB = (NodeView) view.findNodeView(children.get(size - i - 1));
                    final int lt = pl;
                    final int tt = preT - gap - childT.getMeasuredHeight();
                    final int rt = lt + childT.getMeasuredWidth();
                    final int bt = tt + childT.getMeasuredHeight();
                    final int tb = preB + gap;
                    final int lb = pl;
                    final int rb = lb + childB.getMeasuredWidth();
                    final int bb = tb + childB.getMeasuredHeight();
                    childT.layout(lt, tt, rt, bt);
                    childB.layout(lb, tb, rb, bb);
                    preT = childT.getTop();
                    preB = childB.getBottom();
                }
            }
        }
    }

    /**
     * Moves a node and its whole subtree vertically by delta, breadth-first through a queue; each
     * view keeps its left edge and is re-laid at its measured width and height.
     */
    private void shiftSubtree(TreeView view, NodeView nodeView, int delta) {
        final Deque<TreeItem<MindNode>> queue = new ArrayDeque<>();
        queue.add(nodeView.getTreeNode());
        while (!queue.isEmpty()) {
            final TreeItem<MindNode> treeNode = queue.poll();
            final NodeView item = (NodeView) view.findNodeView(treeNode);
            final int ol = item.getLeft();
            final int ot = item.getTop() + delta;
            final int or = ol + item.getMeasuredWidth();
            final int ob = ot + item.getMeasuredHeight();
            item.layout(ol, ot, or, ob);
            final LinkedList<TreeItem<MindNode>> children = treeNode.getChildren();
            for (TreeItem<MindNode> child : children) {
                queue.add(child);
            }
        }
    }

    /**
     * Pins the root at left gap and top originY, at its measured size.
     */
    private void layoutRoot(NodeView root) {
        final int l = gap;
        final int t = originY;
        final int r = l + root.getMeasuredWidth();
        final int b = t + root.getMeasuredHeight();
        root.layout(l, t, r, b);
    }


}
