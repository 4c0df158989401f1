/*
 * Takes vertical drags away from its children and turns the first drag in each allowed direction
 * into a callback. onInterceptTouchEvent compares the movement since the previous event and
 * intercepts when the vertical change is larger than the horizontal one. A downward drag in
 * STATUS_TOP, or an upward drag in STATUS_BOTTOM, sets STATUS_SCROLL and calls onScrollDown or
 * onScrollUp. The status stays at SCROLL until the owner calls setViewScrollStatus, so each
 * callback fires once per state the owner sets.
 */
package com.cyvorio.ocr.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.solsabex.framework.log.LogUtils;

public class EventInterceptLineaLayout extends LinearLayout {
    public static final String TAG = "EventInterceptLineaLayout";
    /**
     * Coordinates of the previous event, updated at the end of every intercept call, including
     * ACTION_DOWN. The first move is therefore measured from the down point.
     */
    int lastX = 0;
    int lastY = 0;
    /**
     * Starts at BOTTOM, so only an upward drag can fire the first callback.
     */
    public ScrollStatus scrollStatus = ScrollStatus.STATUS_BOTTOM;
    public OnScrollListener scrollListener;

    public EventInterceptLineaLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public EventInterceptLineaLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    public EventInterceptLineaLayout(Context context) {
        this(context, null);
    }

    public EventInterceptLineaLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 是否拦截竖直方向的滑动事件
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercept = false;
        int deltaX;
        int x;
        int y;
        x = (int) ev.getX();
        y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                LogUtils.log(TAG, "  ACTION_DOWN " + "");
                break;
            case MotionEvent.ACTION_MOVE:
                deltaX = Math.abs(x - lastX);
                int scaleY = Math.abs(y - lastY);
                // Vertical must strictly exceed horizontal; for example, dx 3 and dy 8 is
                // intercepted, while equal values, including 0 and 0, are treated as horizontal.
                if (deltaX < scaleY) {
                    intercept = true;
                    // Screen y grows downward, so a larger y than last time means the finger moved
                    // down.
                    if (y > lastY) {
                        LogUtils.log(TAG, "下滑:");
                        // Without a listener, the status stays unchanged even though the event is
                        // still intercepted.
                        if (scrollListener != null && scrollStatus == ScrollStatus.STATUS_TOP) {
                            scrollStatus = ScrollStatus.STATUS_SCROLL;
                            scrollListener.onScrollDown();
                        }
                    } else {
                        LogUtils.log(TAG, "上滑:");
                        if (scrollListener != null && scrollStatus == ScrollStatus.STATUS_BOTTOM) {
                            scrollStatus = ScrollStatus.STATUS_SCROLL;
                            scrollListener.onScrollUp();
                        }
                    }
                } else {
                    LogUtils.log(TAG, "  ACTION_MOVE  " + "左右滑动:" + " scaleX: " + deltaX + "   scaleY: " + scaleY + "");
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                LogUtils.log(TAG, "  ACTION_CANCEL " + "");
                break;
            case MotionEvent.ACTION_UP:
                LogUtils.log(TAG, "  ACTION_UP " + "");
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        // Once this returns true, later events of the gesture go to this layout's onTouchEvent
        // instead of its children.
        return intercept;
    }


    /**
     * 设置View 滚动状态
     */
    public void setViewScrollStatus(ScrollStatus status) {
        this.scrollStatus = status;
    }

    /**
     * 获取view状态
     */
    public ScrollStatus getViewScrollStatus() {
        return scrollStatus;
    }

    /**
     * 设置事件监听
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void initView() {

    }

    /**
     * SCROLL blocks both callbacks; TOP allows only a downward drag to fire, and BOTTOM allows
     * only an upward one.
     */
    public enum ScrollStatus {
        /**
         * 滚动中
         */
        STATUS_SCROLL,
        /**
         * 顶部
         */
        STATUS_TOP,
        /**
         * 底部
         */
        STATUS_BOTTOM
    }

    public interface OnScrollListener {
        /**
         * 上滑
         */
        void onScrollUp();

        /**
         * 下滑
         */
        void onScrollDown();
    }
}
