// Stand-in for WheelView of the package-renamed copy of the "android-wheel" widget
// (code.google.com/p/android-wheel), which no Maven registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.widgets.wheelview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

import com.cyvorio.rc.ocr.widgets.wheelview.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel: five rows are visible, the middle one, between two lines, is the current
 * item. Dragging turns the wheel (it stops at the first and last items) and it comes to rest on
 * the nearest item; a tap on another row turns it to that row.
 */
public class WheelView extends View {

    private static final int VISIBLE_ITEMS = 5;
    private static final float ITEM_HEIGHT_DP = 44f;
    private static final float TEXT_SIZE_SP = 18f;
    private static final long SETTLE_DURATION = 200;

    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    /**
     * Offset of the wheel from its rest position, in px; positive turns it down, towards earlier
     * items.
     */
    private float offset;
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator settleAnimator = new ValueAnimator();
    private final int touchSlop;
    private float downY;
    private float lastY;
    private boolean dragging;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity);
        linePaint.setColor(Color.parseColor("#E6E9F0"));
        linePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    public void setAdapter(ArrayWheelAdapter<?> adapter) {
        this.adapter = adapter;
        currentItem = 0;
        offset = 0;
        requestLayout();
        invalidate();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Shows the item at once; an index outside the items is ignored.
     */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= getItemsCount()) {
            return;
        }
        settleAnimator.cancel();
        currentItem = index;
        offset = 0;
        invalidate();
    }

    private int getItemsCount() {
        return adapter == null ? 0 : adapter.getItemsCount();
    }

    private float getItemHeight() {
        return ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (getItemHeight() * VISIBLE_ITEMS) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        canvas.drawLine(0, centerY - itemHeight / 2, getWidth(), centerY - itemHeight / 2, linePaint);
        canvas.drawLine(0, centerY + itemHeight / 2, getWidth(), centerY + itemHeight / 2, linePaint);
        int count = getItemsCount();
        int reach = VISIBLE_ITEMS / 2 + 1;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        for (int i = currentItem - reach; i <= currentItem + reach; i++) {
            if (i < 0 || i >= count) {
                continue;
            }
            float itemCenter = centerY + (i - currentItem) * itemHeight + offset;
            float distance = Math.min(1f, Math.abs(itemCenter - centerY) / itemHeight);
            textPaint.setColor(distance < 0.5f ? Color.parseColor("#1F2433") : Color.parseColor("#B3B8C7"));
            float baseline = itemCenter - (metrics.ascent + metrics.descent) / 2f;
            CharSequence text = adapter.getItemText(i);
            canvas.drawText(text == null ? "" : text.toString(), centerX, baseline, textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getItemsCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                settleAnimator.cancel();
                downY = event.getY();
                lastY = event.getY();
                dragging = false;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onWheelScrollStarted(this);
                    }
                }
                if (dragging) {
                    moveBy(event.getY() - lastY);
                }
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    // A tap on another row turns the wheel to it.
                    int steps = Math.round((event.getY() - getHeight() / 2f) / getItemHeight());
                    int target = Math.max(0, Math.min(getItemsCount() - 1, currentItem + steps));
                    settleTo((target - currentItem) * getItemHeight() + offset, target);
                    return true;
                }
                // Nothing flings here: a released drag only glides to the nearest item, while
                // android-wheel keeps the wheel turning with the fling's speed.
                settleTo(offset, currentItem);
                return true;
            case MotionEvent.ACTION_CANCEL:
                settleTo(offset, currentItem);
                return true;
            default:
                return true;
        }
    }

    /**
     * Turns the wheel; crossing half a row changes the current item.
     */
    private void moveBy(float dy) {
        float itemHeight = getItemHeight();
        offset += dy;
        while (offset > itemHeight / 2 && currentItem > 0) {
            currentItem--;
            offset -= itemHeight;
        }
        while (offset < -itemHeight / 2 && currentItem < getItemsCount() - 1) {
            currentItem++;
            offset += itemHeight;
        }
        if ((currentItem == 0 && offset > 0) || (currentItem == getItemsCount() - 1 && offset < 0)) {
            offset = 0;
        }
        invalidate();
    }

    /**
     * Glides to rest on the target item, from a wheel standing startOffset px away from it, then
     * tells the listeners.
     */
    private void settleTo(float startOffset, int target) {
        settleAnimator.cancel();
        settleAnimator.removeAllUpdateListeners();
        settleAnimator.removeAllListeners();
        currentItem = target;
        offset = startOffset;
        settleAnimator.setFloatValues(startOffset, 0);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.setInterpolator(new DecelerateInterpolator());
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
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
                if (cancelled) {
                    return;
                }
                offset = 0;
                invalidate();
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onWheelValueChanged(WheelView.this);
                }
            }
        });
        settleAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        settleAnimator.cancel();
    }
}
