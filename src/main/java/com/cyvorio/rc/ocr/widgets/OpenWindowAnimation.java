/*
 * Draws an opening curtain as two parts: a top image with a dome-shaped hole cut from its lower
 * edge, and a white dome carrying a camera icon that fills that hole. One ValueAnimator moves
 * progress from 0 to 1 to open or from 1 to 0 to close. On each frame, draw slides the image up by
 * twice the view height and the dome down by three fifths of it, so at 1 both are off screen. A
 * tap that starts and ends inside the icon circle goes to TouchListener.open, but only while no
 * animation runs and the last frame stayed below 0.95.
 */
package com.cyvorio.rc.ocr.widgets;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.solsabex.coretext.utils.ScreenUnits;
import com.solsabex.coretext.utils.TextMeasurer;
import com.cyvorio.rc.ocr.R;

public class OpenWindowAnimation extends View {

    /**
     * Widens the dome's oval by this much past each side of the view, so only the flatter middle
     * of its upper arc falls inside the view.
     */
    private int arcOverflow = 250 * ScreenUnits.dp;


    /**
     * Top of the dome and centre of the camera icon, recomputed in every draw as three fifths of
     * the height (1000px tall gives 600); it stays 0 until the first draw, and both the hit test
     * and getCameraIconTop read it.
     */
    private int arcCenterY;
    private Bitmap cameraBitmap;
    private Paint fillPaint;

    private String typeLabel = "可识别题型";
    private int iconGap = 30 * ScreenUnits.dp;

    private float textX,textY;
    private float typeLabelWidth;
    private float typeLabelHeight;
    private TextPaint textPaint;
    private int shadowOffset = ScreenUnits.dp * 4;
    private Bitmap typeBitmap;
    /**
     * Set by the update listener once a frame reaches 0.95 and cleared below that; it stays true
     * after an opening run ends at 1, so later touches go to the default View handling, and it
     * turns false again after a closing run ends at 0.
     */
    private boolean nearlyFinished = false;

    public interface TouchListener{
        void open();
        void close();
    }



    private Bitmap topBitmap;
    private Paint whitePaint;




    /**
     * 对应Path底部绘制的偏差
     */
    private float pathOffset = 0.5f * ScreenUnits.dp;

    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    private PorterDuffXfermode srcMode = new PorterDuffXfermode(PorterDuff.Mode.SRC);
    private Rect viewRect;
    private RectF arcBounds;
    private Path arcPath;
    private int viewWidth;
    private int viewHeight;
    /**
     * Current animator value, 0 when closed and 1 when fully open; draw multiplies it into both
     * translations.
     */
    private float progress;
    private ValueAnimator animator;

    private TouchListener touchListener;
    private Resources resources;

    @SuppressLint("RestrictedApi")
    public OpenWindowAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Returns the icon's top edge at progress 0 from the arcCenterY of the latest draw, so before
     * any draw it gives minus half the icon height; it gives 0 only when no icon bitmap was
     * decoded.
     */
    public int getCameraIconTop(){
        if(cameraBitmap!=null) {
            return arcCenterY-cameraBitmap.getHeight()/2;
        }
        return 0;
    }

    private void initView(Context context) {
        resources = context.getResources();

        // One animator serves both directions: open and close replace its value range before each
        // start, and the interpolator set below eases its 550 ms run at both ends.
        animator = new ValueAnimator();
        animator.setFloatValues(0,1);
        animator.setDuration(550);

        arcBounds = new RectF();
        viewRect = new Rect();
        arcPath = new Path();
        // draw switches whitePaint's colour and transfer mode, while fillPaint keeps a plain white
        // fill for the dome and the icon.
        whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setStyle(Paint.Style.FILL);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(13*ScreenUnits.dp);
        textPaint.setColor(0xcc787878);
        // The label is measured once here at 13dp, and draw uses the width to centre textX.
        typeLabelWidth = TextMeasurer.getInstance().getTextWidth(textPaint,typeLabel);
        typeLabelHeight = TextMeasurer.getInstance().getTextHeight(textPaint);

        topBitmap = BitmapFactory.decodeResource(resources, R.drawable.bg_ocr_enter_top);
        cameraBitmap = BitmapFactory.decodeResource(resources,R.drawable.ic_camera_enter);
        typeBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_show_question_type);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                float fract = (float) valueAnimator.getAnimatedValue();
                progress = fract;
                // postInvalidate queues a redraw, and that redraw reads the new progress in draw.
                postInvalidate();
                if(fract>=0.95f){
                    nearlyFinished=true;
                }else{
                    nearlyFinished=false;
                }
            }
        });
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setShootMode(int shootMode) {
        // Mode 1 picks the alternate camera icon and any other value picks the default; the bitmap
        // is decoded again on every call, then the view is redrawn.
        cameraBitmap = BitmapFactory.decodeResource(resources,shootMode==1?R.drawable.ic_camera_ch_composition_enter:R.drawable.ic_camera_enter);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Size is read on every frame, and the touch hit test reuses these values.
        viewWidth = getWidth();
        viewHeight = getHeight();

        arcPath.reset();

        arcCenterY = viewHeight * 3 / 5;
        viewRect.set(0, 0, viewWidth, viewHeight);
        // The oval runs from arcCenterY down to twice the height; adding the arc from 0 degrees
        // with a -180 sweep keeps its upper half, a dome whose top sits at arcCenterY.
        arcBounds.set(-arcOverflow, arcCenterY, viewWidth + arcOverflow, 2 * viewHeight);
        arcPath.addArc(arcBounds, 0, -180);

        // The offscreen layer lets CLEAR punch a transparent hole in the top image alone without
        // erasing what lies beneath this view; restore composites the layer back.
        canvas.saveLayer(null, null, Canvas.ALL_SAVE_FLAG);
        // At progress 1 with a 1000px height, the image moves up 2000px, fully off screen.
        canvas.translate(0, -progress * viewHeight * 2);
        whitePaint.setColor(Color.WHITE);
        whitePaint.setXfermode(srcMode);
        canvas.drawBitmap(topBitmap, null, viewRect, whitePaint);
        whitePaint.setXfermode(clearMode);
        whitePaint.setColor(Color.TRANSPARENT);
        // Moving the cut down by pathOffset makes the image and the filled dome overlap by that
        // amount.
        canvas.translate(0, pathOffset);
        canvas.drawPath(arcPath, whitePaint);
        canvas.restore();
        //背景圆弧
        canvas.translate(0, progress * viewHeight * 3 / 5);
        // The translation before this line is not undone, so the dome and the icon both move down;
        // at progress 1 with a 1000px height the dome top goes from 600 to 1200, below the view.
        canvas.drawPath(arcPath, fillPaint);

        // 中间的圆
        canvas.drawBitmap(cameraBitmap, (viewWidth - cameraBitmap.getWidth()) / 2, arcCenterY - cameraBitmap.getHeight()/ 2, fillPaint);
        // Centres the label horizontally and puts it iconGap below the icon's lower edge.
        textX = (viewWidth - typeLabelWidth)/2;
        textY = arcCenterY+iconGap+cameraBitmap.getHeight()/2;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If no listener is set, an animation is running or the last frame reached 0.95, events
        // fall through to View; otherwise every event is consumed, so the matching ACTION_UP
        // arrives here.
        if (touchListener == null||isAnimating()||nearlyFinished) {
            return super.onTouchEvent(event);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    pressedOnIcon = isInIconCircle(downX, downY);
                    pressedOnText = isInTextArea(downY);
                    break;
                case MotionEvent.ACTION_UP:
                    upX = event.getX();
                    upY = event.getY();
                    releasedOnIcon = isInIconCircle(upX, upY);
                    releasedOnText = isInTextArea(upY);
                    // A tap counts only when press and release both land in the icon circle, and
                    // it calls the listener's open rather than starting the animation itself; the
                    // circle is tested at the dome's undisplaced position.
                    if (pressedOnIcon && releasedOnIcon) {
                        touchListener.open();
                        return true;
                    } else if (pressedOnText && releasedOnText) {
                        touchListener.close();
                        return true;
                    }
            }
            return true;
        }
    }

    float downX,downY;
    float upX,upY;
    private boolean pressedOnIcon = false;
    private boolean releasedOnIcon = false;
    private boolean pressedOnText = false;
    private boolean releasedOnText = false;


    private boolean isInIconCircle(float upX, float upY) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return false;
        }
        // Point-in-circle test around the icon centre with a radius of half the icon width; with a
        // 1080px width and a 200px icon, a tap at (600, arcCenterY) is 60px away and counts, while
        // one at (650, arcCenterY) is 110px away and does not.
        return Math.sqrt(Math.pow(upX - viewWidth / 2, 2) + Math.pow(upY - arcCenterY, 2)) < cameraBitmap.getWidth() / 2;
    }


    private boolean isInTextArea(float upY) {
        return false;
    }

    /**
     * Runs from 0 to 1; a call made while a run is in progress is dropped rather than reversing
     * it.
     */
    public void open(){
        if(!isAnimating()) {
            animator.setFloatValues(0, 1);
            animator.start();
        }
    }
    /**
     * Runs from 1 to 0 under the same rule; because the range is set afresh, progress starts from
     * 1 even if it was lower.
     */
    public void close(){
        if(!isAnimating()) {
            animator.setFloatValues(1, 0);
            animator.start();
        }
    }

    public boolean isAnimating(){
        return animator.isRunning();
    }

    /**
     * True while the dome is fully down (progress 0), i.e. the window is not open or opening.
     */
    public boolean isClosed(){
        return progress == 0;
    }


}
