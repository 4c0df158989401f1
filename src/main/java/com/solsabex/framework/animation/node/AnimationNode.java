/*
 * Base class for drawable, touchable nodes placed in a two-dimensional scene. A node's size comes
 * from fixed values, the parent's size, or the owning frame's bounds, and its position is either
 * an absolute origin or an anchor slot inside the parent, recomputed by setPosition. Touch events
 * go through dispatchTouchEvent to onTouchEvent, which hit-tests against the node's box, calls the
 * onPress and onRelease hooks, and reports clicks to the listener. Subclasses render in draw and
 * refresh state in update.
 */
package com.solsabex.framework.animation.node;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.solsabex.framework.animation.AnimationContainer;
import com.solsabex.framework.animation.AnimationState;
import com.solsabex.framework.animation.OffsetNode;

import java.util.Random;

/**
 * animation node
 *
 */
public abstract class AnimationNode {

    private static Random random = new Random();

    /**
     * Running total of the deltas passed to addTime.
     */
    private float time;

    /**
     * Holds the last result of updatePosition, or the origin when no frame bounds exist, and is
     * returned by getPosition without being copied.
     */
    private Point position;

    private int originX;
    private int originY;
    private int fixedWidth;
    private int fixedHeight;

    private AnimationContainer frame;

    private AnimationNode parent;

    private boolean visible;

    /**
     * Chooses which of the nine slots inside the parent updatePosition uses; when null, the origin
     * is used as an offset from the parent instead.
     */
    protected Alignment anchor;

    private NodeClickListener listener;

    /**
     * Hit box rebuilt on each ACTION_DOWN and reused on the following UP or CANCEL.
     */
    private Rect bounds;

    /**
     * True while a gesture that began inside the bounds is in progress.
     */
    private boolean pressed;


    public AnimationNode() {
        this.position = new Point();
        this.bounds = new Rect();
    }

    /**
     * add time
     */
    public synchronized void addTime(float deltaTime) {
        time += deltaTime;
    }

    /**
     * whether this node is visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * set absolute no Alignment
     */
    public void setPosition(Point point) {
        // The origin is stored first because updatePosition and getPosition both read it.
        this.originX = point.x;
        this.originY = point.y;
        updatePosition();
    }

    public int getWidth() {
        // Sizes: a positive fixedWidth wins; with a parent, -1 means take the parent's width once
        // and keep it, so a parent 320 wide makes later calls return 320 from the first branch
        // even if the parent changes; without a parent the frame's bounds width is used, or 0.
        if (fixedWidth > 0) {
            return fixedWidth;
        }
        if (parent != null) {
            if (fixedWidth == -1) {
                fixedWidth = parent.getWidth();
            }
            return fixedWidth;
        }
        return frame != null && frame.getBounds() != null ? frame.getBounds().width() : 0;
    }

    public int getHeight() {
        if (fixedHeight > 0) {
            return fixedHeight;
        }

        if (parent != null) {
            if (fixedHeight == -1) {
                fixedHeight = parent.getHeight();
            }
            return fixedHeight;
        }
        return frame != null && frame.getBounds() != null ? frame.getBounds().height() : 0;
    }

    public boolean dispatchTouchEvent(MotionEvent event) {
        return onTouchEvent(event);
    }

    /**
     * Consume touch event
     */
    public boolean onTouchEvent(MotionEvent event) {

        // A node without a listener never claims a touch, so onPress and onRelease are not called
        // either.
        if (listener == null) {
            return false;
        }

        int px = 0;
        int py = 0;
        // Touch coordinates are shifted by the offset of an OffsetNode parent before hit testing:
        // x by adding offsetX, y by subtracting offsetY.
        if (parent != null && parent instanceof OffsetNode) {
            px = ((OffsetNode) parent).getOffsetX();
            py = ((OffsetNode) parent).getOffsetY();
        }

        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The box is taken from the current position and size at press time, so a node
                // that moves mid-gesture is still tested against where it was pressed.
                bounds.set(getPosition().x, getPosition().y, getPosition().x + getWidth(), getPosition().y + getHeight());
                pressed = bounds.contains(x + px, y - py);
                if (pressed) {
                    onPress();
                }
                break;
            case MotionEvent.ACTION_MOVE:

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A click is reported only when the release point lies inside the box from the
                // last DOWN; onRelease runs whether or not it does.
                if (bounds.contains(x + px, y - py) && listener != null) {
                    listener.onNodeClick(this);
                }
                onRelease();
                pressed = false;
                break;
        }
        // Returns true after a DOWN inside the box, and during the following MOVE events, so the
        // node keeps claiming the gesture; after UP or CANCEL it returns false.
        return pressed;
    }

    public Point getPosition() {
        // Without frame bounds the position is reset to the raw origin on every call, ignoring
        // anchor and parent.
        if (frame == null || frame.getBounds() == null) {
            position.set(originX, originY);
            return position;
        }
        return position;
    }

    /**
     * recompute the position from anchor and parent
     */
    private void updatePosition() {

        // Needs a frame with bounds; without them getPosition falls back to the origin.
        if (frame == null || frame.getBounds() == null) {
            return;
        }
        // Slots are measured against the frame's size unless a parent exists, in which case the
        // parent's size is used and the parent's position is added.
        int maxWidth = frame.getBounds().width();
        int maxHeight = frame.getBounds().height();
        int px = 0;
        int py = 0;

        if (parent != null) {
            Point p = parent.getPosition();
            px = p.x;
            py = p.y;

        }

        if (anchor != null) {
            if (parent != null) {
                maxWidth = parent.getWidth();
                maxHeight = parent.getHeight();
            }

            // Example for CENTER_CENTER: parent at (10, 20) sized 100x50 and a node 40x10 gives
            // (10 + 30, 20 + 20) = (40, 40).
            switch (anchor) {

                case TOP_LEFT:
                    position.set(px, py);
                    break;
                case TOP_CENTER:
                    position.set(px + (maxWidth - getWidth()) / 2, py + 0);
                    break;
                case TOP_RIGHT:
                    position.set(px + maxWidth - getWidth(), py + 0);
                    break;
                case CENTER_LEFT:
                    position.set(px, py + (maxHeight - getHeight()) / 2);
                    break;
                case CENTER_CENTER:
                    position.set(px + (maxWidth - getWidth()) / 2, py + (maxHeight - getHeight()) / 2);
                    break;
                case CENTER_RIGHT:
                    position.set(px + maxWidth - getWidth(), py + (maxHeight - getHeight()) / 2);
                    break;
                case BOTTOM_LEFT:
                    position.set(px + 0, py + maxHeight - getHeight());
                    break;
                case BOTTOM_CENTER:
                    position.set(px + (maxWidth - getWidth()) / 2, py + maxHeight - getHeight());
                    break;
                case BOTTOM_RIGHT:
                    position.set(px + maxWidth - getWidth(), py + maxHeight - getHeight());
                    break;
                default:
                    position.set(px + originX, py + originY);

            }
        } else {
            // With no anchor the origin is treated as relative to the parent's position, or to (0,
            // 0) without a parent.
            position.set(px + originX, py + originY);
        }

    }

    /**
     * get owner frame
     */
    public AnimationContainer getFrame() {
        return frame;
    }

    /**
     * render
     */
    public void draw(Canvas canvas) {

    }

    /**
     * update render parameters
     */
    public void update(AnimationState state, Rect parentGlobalClipBounds) {

    }

    /**
     * is touchable
     */
    public boolean isTouchable() {
        // Defaults to true; subclasses can override it.
        return true;
    }


    /**
     * called when pressed
     */
    protected void onPress() {

    }

    /**
     * called when released
     */
    protected void onRelease() {

    }


    /**
     * Nine anchor slots, three across by three down.
     */
    public static enum Alignment {
        TOP_LEFT(0), TOP_CENTER(1), TOP_RIGHT(2), CENTER_LEFT(3), CENTER_CENTER(4), CENTER_RIGHT(5), BOTTOM_LEFT(6), BOTTOM_CENTER(7), BOTTOM_RIGHT(8);

        private Alignment(int index) {
            this.index = index;
        }

        private int index;
    }

    public interface NodeClickListener {
        void onNodeClick(AnimationNode node);
    }
}
