package com.cyvorio.ocr.widgets.thinkmap;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * Moves the target by the raw finger movement and scales it through ScaleGestureDetector
 * callbacks.
 */
public class DragZoomHelper implements ScaleGestureDetector.OnScaleGestureListener {

    private View target;

    private Context context;

    // 1 while a single finger is down, higher with extra pointers, -2 after a pointer lifts
    private int pointerState = 0;

    private int lastRawX = 0;
    private int lastRawY = 0;

    private ScaleGestureDetector scaleDetector;

    public DragZoomHelper(Context context, View view) {
        target = view;
        this.context = context;
        scaleDetector = new ScaleGestureDetector(this.context, this);
    }

    /**
     * Updates the pointer state and last position without moving the target, so the next move's
     * delta starts from this touch.
     */
    public void recordTouch(MotionEvent e) {
        int x = (int) e.getRawX();
        int y = (int) e.getRawY();
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pointerState = 1;
                break;
            case MotionEvent.ACTION_UP:
                pointerState = 0;
                break;
            default:
                break;
        }
        lastRawX = x;
        lastRawY = y;
    }

    public boolean handleTouchEvent(MotionEvent e) {
        scaleDetector.onTouchEvent(e);
        int x = (int) e.getRawX();
        int y = (int) e.getRawY();
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                pointerState = 1;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerState++;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // After any finger lifts, dragging stays blocked until the next ACTION_DOWN, so
                // the remaining finger cannot jump the view. A further pointer down only raises
                // the state to -1.
                pointerState = -2;
                break;
            case MotionEvent.ACTION_UP:
                pointerState = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw screen coordinates keep the delta unaffected by the target's own translation
                // and scale.
                if (pointerState < 2) {
                    // only a single finger drags the view
                    if (pointerState == 1) {
                        int deltaX = x - lastRawX;
                        int deltaY = y - lastRawY;
                        int dragX = (int) ViewHelper.getX(target) + deltaX;
                        int dragY = (int) ViewHelper.getY(target) + deltaY;
                        ViewHelper.setX(target, dragX);
                        ViewHelper.setY(target, dragY);
                    }
                }
                break;
        }
        // The position is stored after every event, ignored moves included, so each delta is
        // incremental.
        lastRawX = x;
        lastRawY = y;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The detector's factor times the current scale, clamped to 0.3–1.2, is the new scale.
        // The span is measured in the target's own scaled coordinates, so returning false keeps
        // the factor counted from the pinch's start and the scale follows the fingers.
        float newScale= target.getScaleX() * detector.getScaleFactor();
        if (newScale >= 1.2f) {
            newScale = 1.2f;
        }

        if (newScale <= 0.3f) {
            newScale = 0.3f;
        }

        float oldScale = target.getScaleX();

        // For example, a current scale of 1.0 against a new scale of 0.35 differs by 0.65 and is
        // rejected. Changes under 0.02 are also skipped to avoid jitter.
        if (Math.abs(newScale - oldScale) > 0.6) {
            return false;
        }

        if (Math.abs(newScale - oldScale) < 0.02) {
            return false;
        }

        ViewHelper.setScaleX(target, newScale);
        ViewHelper.setScaleY(target, newScale);
        return false;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // The scale gesture must be accepted here, or onScale is never called.
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }
}
