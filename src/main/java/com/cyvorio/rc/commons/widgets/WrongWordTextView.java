/*
 * Paints translucent boxes behind WaveSegment spans of a TextView's text and reports which span a
 * tap lands on. onDraw fills each span line by line before calling super, so the text is drawn on
 * top. It also stores each span's bounds in the span through setRect and setHintRect.
 * onTouchEvent's hitTest reads those stored bounds, so taps only match after a draw. A hit marks
 * the span highlighted and passes its left, top and right to OnWrongWordListener.
 */
package com.cyvorio.rc.commons.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.database.model.WaveSegment;

import java.util.List;

@SuppressLint("AppCompatCustomView")
public class WrongWordTextView extends TextView {

    /**
     * Scratch rectangle that getLineBounds fills; only the baseline it returns is used.
     */
    private Rect textBounds;
    /**
     * 控制高亮色画笔
     */
    private Paint paint;
    private OnWrongWordListener listener;
    private List<WaveSegment> underlines;

    public WrongWordTextView(Context context) {
        this(context, null, 0);
    }

    public WrongWordTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WrongWordTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        textBounds = new Rect();
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // The default fill is a low-alpha grey. A segment's position, when it is not -1, replaces
        // it, and that color stays until another segment sets one.
        paint.setColor(0x29949494);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // Down and move are consumed so the up event arrives here; when segments exist, the up
            // is consumed too, whether or not it hits one.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                if (underlines != null && !underlines.isEmpty()) {
                    for (WaveSegment s : underlines) {
                        // Only the first matching segment in list order is selected. No redraw is
                        // requested, because onDraw fills every segment whether or not it is
                        // highlighted.
                        if (hitTest(x, y, s)) {
                            s.highlighted = true;
                            if (listener != null) {
                                // The bounds come from the last draw and are truncated to int.
                                listener.onWordSelected(s, (int) s.rectLeft, (int) s.rectTop, (int) s.rectRight);
                            }
                            break;
                        }
                    }
                    return true;
                }
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Same three-band check as UnderLineTextView.hitTest: a first-line band, a last-line band and
     * the band between, each with strict bounds on the fields onDraw stored.
     */
    private boolean hitTest(float x, float y, WaveSegment s) {
        if (x > s.hintLeft && x < s.rectRight && y > s.rectTop && y < s.hintTop) {
            return true;
        } else if (x > s.rectLeft && x < s.hintBottom && y > s.hintRight && y < s.rectBottom) {
            return true;
        } else if (x > s.rectLeft && x < s.rectRight && y > s.hintTop && y < s.hintRight) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        // With no segments, only the text is drawn.
        if (underlines == null || underlines.isEmpty()) {
            super.onDraw(canvas);
            return;
        }
        for (WaveSegment s : underlines) {
            int startLine = layout.getLineForOffset(s.start);
            int endLine = layout.getLineForOffset(s.end);
            float startX = layout.getPrimaryHorizontal(s.start);
            if (startLine == endLine) {
                // The left edge of s.end is the right side here, with no added character width, so
                // the box stops where the character at s.end begins.
                float endX = layout.getPrimaryHorizontal(s.end);
                float baseline = getLineBounds(startLine, textBounds);
                // The box reaches from the text size plus dpToPx(3) above the baseline to
                // dpToPx(7) below it.
                float rectTop = baseline - getTextSize() - DimenUtils.dpToPx(3.0F);
                float rectBottom = baseline + DimenUtils.dpToPx(7.0F);
                s.setRect(startX, rectTop, endX, rectBottom);
                s.setHintRect(startX, rectBottom, rectTop, endX);
                if (s.position != -1) {
                    paint.setColor(s.position);
                }
                canvas.drawRect(startX, rectTop, endX, rectBottom, paint);
            } else {
                float rectLeft = 0.f, rectTop = 0.f, rectRight = 0.f, rectBottom = 0.f;
                float hintLeft = 0.f, hintTop = 0.f, hintRight = 0.f, hintBottom = 0.f;
                for (int i = startLine; i < endLine + 1; i++) {
                    // underlineY holds line i's baseline, which is the lower edge of that line's
                    // box.
                    float underlineY = getLineBounds(i, textBounds);
                    int lineStrat = layout.getLineStart(i);
                    int lineEnd = layout.getLineEnd(i);
                    float lineStartX = 0.f, lineEndX = 0.f, lineStartY = 0.f;
                    if (i == startLine) {
                        lineStartX = layout.getPrimaryHorizontal(s.start);//起始点
                        lineEndX = layout.getPrimaryHorizontal(lineEnd - 1);//结束点
                        // The first line's box starts the text size above its baseline. Later
                        // lines start at the previous line's baseline, so the boxes stack without
                        // gaps.
                        lineStartY = getLineBounds(i, textBounds) - getTextSize();

                        hintLeft = lineStartX;
                        hintTop = underlineY;
                        rectTop = lineStartY;

                    } else if (i == endLine) {
                        lineStartX = layout.getPrimaryHorizontal(lineStrat);//起始点
                        lineEndX = layout.getPrimaryHorizontal(s.end);
                        lineStartY = getLineBounds(i - 1, textBounds);

                        hintRight = lineStartY;
                        hintBottom = lineEndX;
                        rectBottom = underlineY;
                    } else {
                        lineStartX = layout.getPrimaryHorizontal(lineStrat);//起始点
                        lineEndX = layout.getPrimaryHorizontal(lineEnd - 1);
                        lineStartY = getLineBounds(i - 1, textBounds);
                    }
                    // A bound still at 0 counts as unset and is replaced; otherwise the smaller
                    // start and the larger end are kept.
                    if (rectLeft == 0 || lineStartX < rectLeft) {
                        rectLeft = lineStartX;
                    }
                    if (rectRight == 0 || lineEndX > rectRight) {
                        rectRight = lineEndX;
                    }
                    if (s.position != -1) {
                        paint.setColor(s.position);
                    }
                    // Each line is filled separately, from lineStartY down to its baseline.
                    canvas.drawRect(lineStartX, lineStartY, lineEndX, underlineY, paint);
                }

                s.setRect(rectLeft, rectTop, rectRight, rectBottom);
                s.setHintRect(hintLeft, hintTop, hintRight, hintBottom);
            }
        }
        // super runs last so the text is drawn over the fills.
        super.onDraw(canvas);
    }

    public void setUnderline(List<WaveSegment> underlines) {
        this.underlines = underlines;
        invalidate();
    }

    public void setOnSentenceListener(OnWrongWordListener listener) {
        // A later call replaces the earlier listener; with none set, taps still mark segments
        // highlighted.
        this.listener = listener;
    }

    public interface OnWrongWordListener {
        void onWordSelected(WaveSegment s, int left, int top, int right);
    }

}
