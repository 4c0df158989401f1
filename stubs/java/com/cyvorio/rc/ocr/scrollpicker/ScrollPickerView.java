// Stand-in for ScrollPickerView of the package-renamed copy of the "Androids" scroll picker
// (github.com/1993hzw/Androids), which no Maven registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.scrollpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal picker: the items stand side by side, three item widths to the view, and the item
 * in the middle is the selected one. Dragging moves the row and it settles on the nearest item;
 * tapping a side item brings it to the middle. The listener hears the selection once the row has
 * come to rest on a new item.
 */
public abstract class ScrollPickerView<T> extends View {

    /**
     * Interpolator for {@link #autoScrollTo}.
     */
    public static final Interpolator AUTO_SCROLL_INTERPOLATOR = new AccelerateDecelerateInterpolator();

    /**
     * This count is fixed, whereas the library's picker lets the number of visible items be set.
     */
    private static final int VISIBLE_ITEM_COUNT = 3;
    private static final long SETTLE_DURATION = 150;

    /**
     * Told which item the picker settled on.
     */
    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    private List<T> data = new ArrayList<>();
    private int selected;
    /**
     * Offset of the row from its rest position, in px; positive moves it right, towards the
     * previous item.
     */
    private float moveLength;
    private OnSelectedListener listener;
    private int notifiedPosition = -1;

    private final ValueAnimator scrollAnimator = new ValueAnimator();
    private final ValueAnimator settleAnimator = new ValueAnimator();
    private boolean autoScrolling;
    private boolean touchDisallowed;
    private float lastTouchX;
    private float downX;
    private final int touchSlop;

    public ScrollPickerView(Context context) {
        this(context, null);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Draws one item whose centre is at (centerX, centerY); fraction is 1 for the item right in
     * the middle and falls to 0 one item width away.
     */
    protected abstract void drawItem(Canvas canvas, T item, float centerX, float centerY, float fraction);

    public void setData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        if (selected >= this.data.size()) {
            selected = Math.max(0, this.data.size() - 1);
        }
        moveLength = 0;
        invalidate();
    }

    public List<T> getData() {
        return data;
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Puts the item in the middle at once and tells the listener, unless it was already told of
     * this item.
     */
    public void setSelectedPosition(int position) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        stopAnimations();
        selected = position;
        moveLength = 0;
        invalidate();
        notifySelected();
    }

    public int getSelectedPosition() {
        return selected;
    }

    public int getItemWidth() {
        return getWidth() / VISIBLE_ITEM_COUNT;
    }

    /**
     * Moves the row by distance px (negative: towards the next items) over duration ms and then
     * settles on the item in the middle. With canIntercept false, touches are ignored until it is
     * done. A call while another one runs is ignored.
     */
    public void autoScrollTo(final int distance, long duration, Interpolator interpolator, boolean canIntercept) {
        if (autoScrolling || data.isEmpty()) {
            return;
        }
        stopAnimations();
        scrollAnimator.removeAllUpdateListeners();
        scrollAnimator.removeAllListeners();
        autoScrolling = true;
        touchDisallowed = !canIntercept;
        scrollAnimator.setIntValues(0, distance);
        scrollAnimator.setInterpolator(interpolator);
        scrollAnimator.setDuration(duration);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int last;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                moveBy(value - last);
                last = value;
            }
        });
        scrollAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                autoScrolling = false;
                touchDisallowed = false;
                if (!cancelled) {
                    settle();
                }
            }
        });
        scrollAnimator.start();
    }

    /**
     * Moves the row; crossing half an item width changes the middle item. The row does not move
     * past its first or last item.
     */
    private void moveBy(float dx) {
        int itemWidth = getItemWidth();
        if (itemWidth <= 0 || data.isEmpty()) {
            return;
        }
        moveLength += dx;
        while (moveLength > itemWidth / 2f && selected > 0) {
            selected--;
            moveLength -= itemWidth;
        }
        while (moveLength < -itemWidth / 2f && selected < data.size() - 1) {
            selected++;
            moveLength += itemWidth;
        }
        // The row always stops at the first and last item; the library's picker can instead loop
        // round when it is set circular.
        if ((selected == 0 && moveLength > 0) || (selected == data.size() - 1 && moveLength < 0)) {
            moveLength = 0;
        }
        invalidate();
    }

    /**
     * Glides the row back onto the middle item, then tells the listener.
     */
    private void settle() {
        settleAnimator.cancel();
        settleAnimator.removeAllUpdateListeners();
        settleAnimator.removeAllListeners();
        if (moveLength == 0) {
            notifySelected();
            return;
        }
        settleAnimator.setFloatValues(moveLength, 0);
        settleAnimator.setInterpolator(AUTO_SCROLL_INTERPOLATOR);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveLength = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    notifySelected();
                }
            }
        });
        settleAnimator.start();
    }

    /**
     * Stops any running move; a stopped auto scroll does not settle.
     */
    private void stopAnimations() {
        scrollAnimator.cancel();
        settleAnimator.cancel();
    }

    private void notifySelected() {
        if (listener == null || notifiedPosition == selected) {
            return;
        }
        notifiedPosition = selected;
        final int position = selected;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSelected(ScrollPickerView.this, position);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (touchDisallowed || data.isEmpty()) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimations();
                downX = event.getX();
                lastTouchX = event.getX();
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveBy(event.getX() - lastTouchX);
                lastTouchX = event.getX();
                return true;
            // A release after a drag only settles on the nearest item, since there is no fling
            // here; the library's picker lets a fast swipe glide on.
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < touchSlop) {
                    tapAt(event.getX());
                } else {
                    settle();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                settle();
                return true;
            default:
                return true;
        }
    }

    /**
     * A tap on a side item brings that item to the middle.
     */
    private void tapAt(float x) {
        int itemWidth = getItemWidth();
        if (itemWidth <= 0) {
            settle();
            return;
        }
        int steps = Math.round((x - getWidth() / 2f - moveLength) / itemWidth);
        int target = Math.max(0, Math.min(data.size() - 1, selected + steps));
        if (target == selected) {
            settle();
        } else {
            autoScrollTo((int) (-(target - selected) * itemWidth - moveLength), SETTLE_DURATION,
                    AUTO_SCROLL_INTERPOLATOR, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemWidth = getItemWidth();
        if (itemWidth <= 0 || data.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        float middle = getWidth() / 2f;
        int reach = VISIBLE_ITEM_COUNT / 2 + 1;
        for (int i = selected - reach; i <= selected + reach; i++) {
            if (i < 0 || i >= data.size()) {
                continue;
            }
            float centerX = middle + (i - selected) * itemWidth + moveLength;
            float fraction = 1f - Math.min(1f, Math.abs(centerX - middle) / itemWidth);
            drawItem(canvas, data.get(i), centerX, centerY, fraction);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimations();
    }
}
