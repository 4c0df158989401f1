/*
 * A ViewPager that can be moved as a whole between a raised and a lowered vertical position, while
 * horizontal swipes still page. onInterceptTouchEvent watches each gesture and, when vertical
 * velocity dominates, starts one shared animator toward translationTop or translationBottom. The
 * animator's listener tells the OcrScrollable: up moves report at the start, and down moves report
 * at the end. The owner must call setWindowHeight, setTranslationTop and setTranslationBottom
 * before dragging, since both targets otherwise stay 0.
 */
package com.cyvorio.rc.ocr;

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

public class OcrCheckResultViewPager extends ViewPager {
    private OcrScrollable viewPagerListener;
    private ObjectAnimator translationAnimator;
    private Context context;
    private int windowHeight;
    private int translationTop;
    private int translationBottom;
    /**
     * When false, only a downward gesture can move the pager.
     */
    private boolean canScrollToTop = true;
    /**
     * Both arrays hold raw screen coordinates in the order x, y. startTouch is fixed at
     * ACTION_DOWN, and lastTouch follows each move.
     */
    private float[] lastTouch = new float[2];
    private float[] startTouch = new float[2];
    private VelocityTracker velocityTracker;
    boolean isDragging = false;
    /**
     * 0 means moving up and 1 means moving down. The animator listener reads this to decide which
     * callback to send.
     */
    private int translationDirection = 0;
    private boolean isAnimating = false;
    /**
     * Set again on each ACTION_DOWN and cleared once an animation starts, so a gesture triggers at
     * most one move.
     */
    private boolean dragEnabled = true;

    public OcrCheckResultViewPager(Context context) {
        super(context);
        this.context = context;

        initAnimator();
    }

    public OcrCheckResultViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initAnimator();
    }

    public void setOcrCheckViewPagerListener(OcrScrollable listener){
        viewPagerListener = listener;
    }

    public void initAnimator(){
        // Created once with placeholder values. translateToTop and translateToBottom replace the
        // values before each start.
        translationAnimator = ObjectAnimator.ofFloat(this, "translationY", new float[]{getTranslationY(), getTranslationY()});
        translationAnimator.setInterpolator(new FastOutLinearInInterpolator());
        translationAnimator.setDuration(150);
        // One object serves as both the update and the lifecycle listener, through the two casts
        // below.
        ListenerHolder.Listeners animatorListener = new ListenerHolder.Listeners() {
            @Override
            public void onAnimationStart(Animator animator) {
                // The scrollToTop callback fires when an upward move starts, and scrollToBottom
                // only after a downward move ends.
                if(translationDirection == 0 && viewPagerListener != null){
                    viewPagerListener.scrollToTop();
                }
                isAnimating = true;
            }
            @Override
            public void onAnimationRepeat(Animator animator) {

            }
            @Override
            public void onAnimationEnd(Animator animator) {
                if(translationDirection == 1 && viewPagerListener != null){
                    viewPagerListener.scrollToBottom();
                }
                isAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                isAnimating = false;
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
            }
        };
        translationAnimator.addUpdateListener((ValueAnimator.AnimatorUpdateListener) animatorListener);
        translationAnimator.addListener((Animator.AnimatorListener) animatorListener);
    }

    public void setWindowHeight(int windowHeight) {
        this.windowHeight = windowHeight;
    }

    public void setTranslationTop(int translationTop){
        this.translationTop = translationTop;
    }

    public void setTranslationBottom(int y){
        this.translationBottom = y;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Created on the first touch of a gesture and released on ACTION_UP. Velocities are in
        // pixels per second because of the 1000 unit.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }

        velocityTracker.addMovement(ev);
        velocityTracker.computeCurrentVelocity(1000);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch[1] = ev.getRawY();
                lastTouch[0] = ev.getRawX();
                startTouch[1] = ev.getRawY();
                startTouch[0] = ev.getRawX();
                dragEnabled = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // A vertical drag moves the whole pager up or down instead of paging
                if (!dragEnabled || isAnimating) {
                    isDragging = false;
                    break;
                }
                // When upward moves are blocked, the gesture must move downward in velocity and
                // end below its start point.
                if (!canScrollToTop && (velocityTracker.getYVelocity() <= 0.0F || ev.getRawY() <= startTouch[1])) {
                    isDragging = false;
                    break;
                }
                // Vertical speed must exceed horizontal speed. With vy 800 and vx 300 the pager
                // moves; with vx 900 the pager pages instead.
                if (Math.abs(velocityTracker.getYVelocity()) <= Math.abs(velocityTracker.getXVelocity())) {
                    isDragging = false;
                    break;
                }
                isDragging = true;
                // The value is clamped to the top–bottom range and used only to decide on the
                // scrollToTop call below. The view itself moves through the animator.
                float translation = getTranslationY() + (ev.getRawY() - lastTouch[1]);
                if (translation < translationTop) {
                    translation = translationTop;
                } else if (translation > translationBottom) {
                    translation = translationBottom;
                }

                if (viewPagerListener != null && translation < translationBottom) {
                    viewPagerListener.scrollToTop();
                }
                lastTouch[1] = ev.getRawY();
                lastTouch[0] = ev.getRawX();
                // A finger below its start point lowers the pager. Otherwise the pager is raised,
                // but only if that is allowed.
                if (lastTouch[1] > startTouch[1]) {
                    translateToBottom(getTranslationY());
                    dragEnabled = false;
                    break;
                }
                if (canScrollToTop) {
                    translateToTop(getTranslationY());
                    dragEnabled = false;
                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (velocityTracker != null) {
                    velocityTracker.clear();
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                isDragging = false;
                break;
            // Unlike ACTION_UP, a cancel keeps the tracker and only clears the drag flag.
            case MotionEvent.ACTION_CANCEL:
                isDragging = false;
                break;
            default:
                break;
        }
        // The result always comes from ViewPager, so horizontal paging works as usual.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While a vertical drag is running, touch events are not consumed, so the pager does not
        // page during the move.
        if(isDragging){
            return false;
        }
        return super.onTouchEvent(ev);
    }

    public void translateToTop(float currentTranslation){
        setTranslationDirection(0);
        // Starts from the current translation, so a move that is cut short continues smoothly from
        // wherever the pager is.
        translationAnimator.setFloatValues(new float[]{currentTranslation, translationTop});
        translationAnimator.start();
    }

    public void translateToBottom(float currentTranslation){
        setTranslationDirection(1);
        translationAnimator.setFloatValues(new float[]{currentTranslation, translationBottom});
        translationAnimator.start();
    }

    public void setTranslationDirection(int translationDirection) {
        this.translationDirection = translationDirection;
    }

    public int getTranslationDirection() {
        return translationDirection;
    }

    public void setCanScrollToTop(boolean canScrollToTop) {
        this.canScrollToTop = canScrollToTop;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases a tracker left over from a gesture that ended without ACTION_UP.
        if (velocityTracker != null) {
            velocityTracker.clear();
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
