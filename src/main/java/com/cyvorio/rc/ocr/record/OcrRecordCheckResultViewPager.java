package com.cyvorio.rc.ocr.record;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.solsabex.framework.utils.ListenerHolder;
import com.cyvorio.rc.ocr.OcrScrollable;

/**
 * 可上下拖动的检查结果ViewPager
 */
public class OcrRecordCheckResultViewPager extends ViewPager {
	/** 是否允许向上拖动，为false时只能向下拖动 */
	private boolean canScrollToTop = true;
    private float[] downPos = new float[2];
    private float[] lastPos = new float[2];
    /**  表示当前是否正在拖动View */
    boolean intercepting = false;
    /**  当前View的最上端 */
    private int translationTop;
    /**  当前View的最下端 */
    private int translationBottom;
    /** 窗口高度 */
    private int windowHeight;
    /** 监听View到达顶部与底部的事件 */
    private OcrScrollable listener;
    /** 速度跟踪器，监听滑动的方向与速度 */
    private VelocityTracker velocityTracker;
    /** 动画，当停止滑动后，执行流畅的沉到底部或拉到顶部 */
    private ObjectAnimator animator;
    /** 记录当前正在向哪端滑动，0：最顶部 1：最底部 */
    private int translationDirection = 0;
    /** 构造时传入的Context */
    private Context context;


    public OcrRecordCheckResultViewPager(Context context) {
        super(context);
        this.context = context;
        initAnimator();
    }

    public OcrRecordCheckResultViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAnimator();
    }

    /**
     * 设置回调
     */
    public void setOcrCheckViewPagerListener(OcrScrollable listener) {
        this.listener = listener;
    }

    /**
     * 初始化animator以及animator的回调
     */
    public void initAnimator() {
        // The start and end are both the current offset. The real range is set on each
        // animateToTop or animateToBottom call.
        animator = ObjectAnimator.ofFloat(this,"translationY",getTranslationY(),getTranslationY());
        FastOutLinearInInterpolator interpolator = new FastOutLinearInInterpolator();
        animator.setInterpolator(interpolator);
        animator.setDuration(150);
        // 动画的监听，根据滑动方向回调到达最上端或最下端
        ListenerHolder.Listeners mAnimatorListener = new ListenerHolder.Listeners() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The top callback fires at animation start when heading up. The bottom callback
                // fires in the other hook when heading down, so the order of the two events
                // differs.
                if (translationDirection == 0) {
                	if (listener != null) {
                		listener.scrollToTop();
                	}
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (translationDirection == 1) {
                	if (listener != null) {
                		listener.scrollToBottom();
                	}
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

        };
        // One listener object is registered under both listener interfaces, so both sets of
        // callbacks reach it.
        animator.addUpdateListener((ValueAnimator.AnimatorUpdateListener) mAnimatorListener);
        animator.addListener((Animator.AnimatorListener) mAnimatorListener);
    }

    /**
     * 设置窗口高度
     */
    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    /**
     * 设置当前View滑到最上端时的位置
     */
    public void setTranslationTop(int translationTop) {
        this.translationTop = translationTop;
    }

    /**
     *设置当前View滑到最下端时的位置
     */
    public void setTranslationBottom(int translationBottom) {
        this.translationBottom = translationBottom;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        // Units are pixels per second. Positive Y velocity means a downward move.
        velocityTracker.computeCurrentVelocity(1000);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPos[1] = ev.getRawY();
                downPos[0] = ev.getRawX();
                lastPos[1] = ev.getRawY();
                lastPos[0] = ev.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                // With upward scrolling disabled, a move is only taken when it goes down in both
                // velocity and position since the last recorded point.
                if (canScrollToTop || (velocityTracker.getYVelocity() > 0 && ev.getRawY() > lastPos[1])) {
                    // Only mostly vertical moves drag the pager. Horizontal moves are left to
                    // normal paging.
                    if (Math.abs(velocityTracker.getYVelocity()) > Math.abs(velocityTracker.getXVelocity())) {
                        intercepting = true;

                        // downPos is reset after each step, so dy is the change since the previous
                        // move and adds up onto the current translation.
                        float dy = ev.getRawY()-downPos[1];
                        float currentHeight =  getTranslationY()+ dy;
                        // The translation is kept within [translationTop, translationBottom].
                        if (currentHeight < translationTop) {
                            currentHeight = translationTop;
                        } else if (currentHeight > translationBottom) {
                            currentHeight = translationBottom;
                        }
                        // Any position above the bottom reports scrollToTop, even during a drag.
                        if (listener != null && currentHeight < translationBottom) {
                            listener.scrollToTop();
                        }

                        downPos[1] = ev.getRawY();
                        downPos[0] = ev.getRawX();

                        setTranslationY(currentHeight);

                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (intercepting) {
                    // A slow release of 100 px/s or less snaps to the nearer end. For example,
                    // with top 0 and bottom 800, release at 400 goes up and at 401 goes down.
                    if (Math.abs(velocityTracker.getYVelocity()) <= 100) {
                        if (getTranslationY() <= (translationTop + translationBottom) / 2) {
                            animateToTop(getTranslationY());
                        } else {
                            animateToBottom(getTranslationY());
                        }
                    } else {
                        if (velocityTracker.getYVelocity() <= 0) {
                            animateToTop(getTranslationY());
                        } else {
                            animateToBottom(getTranslationY());
                        }
                    }
                    intercepting = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                intercepting = false;
                break;

        }
        // While dragging, false is returned so the children still get events. onTouchEvent also
        // returns false, so ViewPager paging is kept out of the drag.
        if (intercepting) {
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (intercepting) {
            return false;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    /**
     * 让当前View回到最顶端
     */
    public void animateToTop(float start) {
        setTranslationDirection(0);
        // The animation runs from the given start to the stored top value. The direction is set
        // first so that the end callbacks report the right side.
        animator.setFloatValues(start, translationTop);
        animator.start();
    }

    /**
     * 让当前View回到最底端
     */
    public void animateToBottom(float start) {
        setTranslationDirection(1);
        animator.setFloatValues(start, translationBottom);
        animator.start();


    }

    /**
     * 设置当前View的滑动方向，0：最顶部 1：最底部
     */
    public void setTranslationDirection(int direction) {
        translationDirection = direction;
    }


    public int getTranslationDirection() {
        return translationDirection;
    }

    public void setCanScrollToTop(boolean canScrollToTop) {
        this.canScrollToTop = canScrollToTop;
    }
}
