/*
 * Builds one NodeView per TreeItem, breadth-first, in setTreeModel and hides the children of
 * folded nodes. On measuring, the TreeLayout places the nodes and layoutNodes shifts them so the
 * map's bounds start at (0, 0), which gives the view its size. dispatchDraw draws the curves under
 * the nodes. Touch moves past the slop are taken from the nodes and given to DragZoomHelper, and
 * scrollTo moves the whole view within its parent, animated or at once.
 */
package com.cyvorio.ocr.widgets.thinkmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.cyvorio.ocr.modules.model.MindNode;
import com.cyvorio.ocr.modules.model.NodeTree;
import com.cyvorio.ocr.modules.model.TreeItem;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.util.LinkedList;

/**
 * The think map: one {@link NodeView} per item of a {@link NodeTree} of MindNodes, placed by a
 * {@link TreeLayout} and joined parent to child by curves. The view takes the size of the whole
 * map (at least its parent's size) and is dragged around inside its parent; a node's switch row
 * folds and unfolds its children.
 */
public class TreeView extends ViewGroup {

    /**
     * Milliseconds taken to bring a tapped node to the middle of the parent.
     */
    private static final int FOCUS_DURATION = 300;

    /**
     * Runs on a node's study button. By default it hands the node to the map item listener.
     */
    public OnStudyClickListener onStudyClickListener;

    private OnMapItemClickListener onMapItemClickListener;

    private NodeTree<MindNode> treeModel;

    private TreeLayout treeLayoutManager;

    /**
     * Gets every touch this view handles, plus the down event of every gesture.
     */
    private final DragZoomHelper dragZoomHelper;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path linePath = new Path();

    private final int touchSlop;

    /**
     * Raw screen coordinates of the last down event, compared with later moves against touchSlop.
     */
    private float downRawX;

    private float downRawY;

    /**
     * Extent of the laid-out map, set by layoutNodes; it is 0 until a layout manager and a tree
     * are set.
     */
    private int contentWidth;

    private int contentHeight;

    private ValueAnimator scrollAnimator;

    public TreeView(Context context) {
        this(context, null);
    }

    public TreeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TreeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dragZoomHelper = new DragZoomHelper(context, this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        linePaint.setStyle(Paint.Style.STROKE);
        // The stroke width equals the density, which gives a line one dp wide on any screen.
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        linePaint.setColor(0xFFC5CAD6);
        // The default listener passes the node to whatever map item listener is set when the tap
        // comes, so setting that listener later still works.
        onStudyClickListener = new OnStudyClickListener() {
            @Override
            public void onStudyClick(MindNode node) {
                if (onMapItemClickListener != null) {
                    onMapItemClickListener.onMapItemClick(node);
                }
            }
        };
    }

    public void setOnMapItemClickListener(OnMapItemClickListener listener) {
        this.onMapItemClickListener = listener;
    }

    public void setTreeLayoutManager(TreeLayout layoutManager) {
        this.treeLayoutManager = layoutManager;
        // A new manager means a new placement, so the view is measured again.
        requestLayout();
    }

    public NodeTree<MindNode> getTreeModel() {
        return treeModel;
    }

    /**
     * Shows this tree: one NodeView per item, children of a folded node (isVisible false) hidden.
     */
    public void setTreeModel(NodeTree<MindNode> model) {
        this.treeModel = model;
        // Old NodeViews are removed first, so nothing from a former tree stays; a null or rootless
        // tree leaves the view empty.
        removeAllViews();
        if (model == null || model.getRoot() == null) {
            return;
        }
        // Breadth-first order makes the root child 0 and lists the nodes level by level.
        LinkedList<TreeItem<MindNode>> queue = new LinkedList<TreeItem<MindNode>>();
        queue.add(model.getRoot());
        while (!queue.isEmpty()) {
            TreeItem<MindNode> item = queue.poll();
            NodeView nodeView = new NodeView(getContext());
            nodeView.setTreeNode(item);
            addView(nodeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            queue.addAll(item.getChildren());
        }
        for (int i = 0; i < getChildCount(); i++) {
            NodeView nodeView = (NodeView) getChildAt(i);
            // Each switch row shows its node's folded or unfolded state from isVisible; this runs
            // once every view exists.
            nodeView.setSwitchView(nodeView.getTreeNode().getData().isVisible);
        }
        // Example: with the root unfolded and child A folded, the root and A are shown, and A's
        // children are hidden because the flag passed down turns false at A.
        applyVisibility(model.getRoot(), true);
        requestLayout();
        invalidate();
    }

    /**
     * The NodeView of this item, or null.
     */
    public View findNodeView(TreeItem<MindNode> item) {
        // A linear scan over the children, called once per node by applyVisibility and by
        // dispatchDraw.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof NodeView && ((NodeView) child).getTreeNode() == item) {
                return child;
            }
        }
        return null;
    }

    /**
     * Shows or hides the item's children; a shown child shows its own children only when it is
     * unfolded.
     */
    public void setChildrenVisibility(TreeItem<MindNode> item, boolean visible) {
        for (TreeItem<MindNode> child : item.getChildren()) {
            applyVisibility(child, visible);
        }
        requestLayout();
        invalidate();
    }

    private void applyVisibility(TreeItem<MindNode> item, boolean shown) {
        View view = findNodeView(item);
        if (view != null) {
            view.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        for (TreeItem<MindNode> child : item.getChildren()) {
            // A node is shown only if every ancestor, from where the walk started down to it, is
            // shown and unfolded.
            applyVisibility(child, shown && item.getData().isVisible);
        }
    }

    /**
     * A tap on a node's title: moves the map so the node comes to the middle of the parent.
     */
    public void onNodeTitleClick(TreeItem<MindNode> item) {
        View nodeView = findNodeView(item);
        View parent = (View) getParent();
        if (nodeView == null || parent == null) {
            return;
        }
        // Example: with a parent width of 1000 and a node at left 300 with width 200, the node's
        // centre is at 400, so x is 500 - 400 = 100, which puts that centre at 500.
        int x = parent.getWidth() / 2 - (nodeView.getLeft() + nodeView.getWidth() / 2);
        int y = parent.getHeight() / 2 - (nodeView.getTop() + nodeView.getHeight() / 2);
        scrollTo(x, y, FOCUS_DURATION);
    }

    /**
     * Moves the map so its top left corner is at (x, y) in the parent, over duration ms (0: at
     * once).
     */
    public void scrollTo(int x, int y, int duration) {
        if (scrollAnimator != null) {
            // Cancelling first stops a running animation from fighting the new target.
            scrollAnimator.cancel();
        }
        if (duration <= 0) {
            ViewHelper.setX(this, x);
            ViewHelper.setY(this, y);
            return;
        }
        // Distances are taken from the current position, so each frame sets the start plus the
        // fraction times the distance.
        final float startX = ViewHelper.getX(this);
        final float startY = ViewHelper.getY(this);
        final float dx = x - startX;
        final float dy = y - startY;
        scrollAnimator = ValueAnimator.ofFloat(0f, 1f);
        scrollAnimator.setDuration(duration);
        // Shapes the motion with a cubic Bézier timing curve instead of moving linearly.
        scrollAnimator.setInterpolator(new CubicBezierInterpolator(0.25f, 0.1f, 0.25f, 1f));
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                ViewHelper.setX(TreeView.this, startX + dx * fraction);
                ViewHelper.setY(TreeView.this, startY + dy * fraction);
            }
        });
        scrollAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Unspecified specs let each node take its natural size, whatever the view's own limits
        // are.
        measureChildren(unspecified, unspecified);
        // The nodes are placed here already, so the map's extent is known for this view's size.
        layoutNodes();
        int width = contentWidth;
        int height = contentHeight;
        // A given size can only raise the result, so the view covers at least its parent while a
        // larger map keeps its full extent.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            width = Math.max(width, MeasureSpec.getSize(widthMeasureSpec));
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            height = Math.max(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutNodes();
    }

    /**
     * Lets the layout manager place the nodes, then shifts them so the map starts at (0, 0).
     */
    private void layoutNodes() {
        // Reset first, so an empty or unmanaged map measures as 0 by 0.
        contentWidth = 0;
        contentHeight = 0;
        if (treeLayoutManager == null || treeModel == null || getChildCount() == 0) {
            return;
        }
        treeLayoutManager.layoutTree(this);
        ViewBox box = treeLayoutManager.getBounds();
        if (box == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Example: bounds from (-120, -50) to (680, 450) move every node 120 right and 50
            // down, which gives an 800 by 500 map.
            child.offsetLeftAndRight(-box.left);
            child.offsetTopAndBottom(-box.top);
        }
        contentWidth = box.right - box.left;
        contentHeight = box.bottom - box.top;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Lines first, so the nodes are drawn over their ends.
        for (int i = 0; i < getChildCount(); i++) {
            NodeView parentView = (NodeView) getChildAt(i);
            TreeItem<MindNode> item = parentView.getTreeNode();
            // Every child must be a NodeView, as setTreeModel makes them. Hidden nodes and a
            // hidden root draw no lines, and a child that is GONE because its parent is folded
            // gets none either.
            if (parentView.getVisibility() != View.VISIBLE || item.getData().isHiddenRoot) {
                continue;
            }
            for (TreeItem<MindNode> child : item.getChildren()) {
                View childView = findNodeView(child);
                if (childView != null && childView.getVisibility() == View.VISIBLE) {
                    drawLine(canvas, parentView, childView);
                }
            }
        }
        super.dispatchDraw(canvas);
    }

    private void drawLine(Canvas canvas, View from, View to) {
        float startX = from.getRight();
        float startY = (from.getTop() + from.getBottom()) / 2f;
        float endX = to.getLeft();
        float endY = (to.getTop() + to.getBottom()) / 2f;
        // Both control points sit at the middle x, so the curve leaves the parent's right edge and
        // reaches the child's left edge horizontally. Example: from (100, 50) to (200, 150), the
        // control points are (150, 50) and (150, 150).
        float midX = (startX + endX) / 2f;
        linePath.reset();
        linePath.moveTo(startX, startY);
        linePath.cubicTo(midX, startY, midX, endY, endX, endY);
        canvas.drawPath(linePath, linePaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                downRawX = ev.getRawX();
                downRawY = ev.getRawY();
                // The helper sees the down event here because, once the view intercepts, it only
                // gets the later events.
                dragZoomHelper.recordTouch(ev);
                // Not intercepting lets a tap reach the node's own click handlers.
                return false;
            case MotionEvent.ACTION_MOVE:
                // A finger that moves past the slop drags the map, even when it went down on a node.
                return Math.abs(ev.getRawX() - downRawX) > touchSlop
                        || Math.abs(ev.getRawY() - downRawY) > touchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After interception every event of the gesture comes here, and the helper's result tells
        // whether it was used.
        return dragZoomHelper.handleTouchEvent(event);
    }

    /**
     * A tap on a node's study button (through the default {@link #onStudyClickListener}).
     */
    public interface OnMapItemClickListener {
        void onMapItemClick(MindNode node);
    }

    public interface OnStudyClickListener {
        void onStudyClick(MindNode node);
    }
}
