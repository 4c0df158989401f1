/*
 * Draws a text string, optionally over a background drawable, inside a node's box. The inherited
 * anchor places the box in its parent, while the separate alignment field places the text baseline
 * within the box. When the base class reports no width or height, the measured text size is used
 * instead, so an unsized node shrinks to fit its text. Press and release hooks switch the paint
 * colour, and draw and setText share this object's lock.
 */
package com.solsabex.framework.animation.text;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.solsabex.framework.animation.node.AnimationNode;

/**
 * TextAnimationNode
 *
 */
public class TextNode extends AnimationNode {

    private Paint paint;

    private String text;

    private Drawable drawable;

    /**
     * Positions the text inside the node's box, independent of the inherited anchor that positions
     * the box itself.
     */
    private Alignment alignment;

    /**
     * A value of -1 leaves the colour unchanged on press.
     */
    private int pressColor;

    private int normalColor;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    protected void onPress() {
        super.onPress();
        // The paint is changed in place, so the next draw shows the pressed colour.
        if (pressColor != -1 && paint != null) {
            paint.setColor(pressColor);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Restores normalColor on every release when a paint is set, even when no press colour was applied.
        if (paint != null) {
            paint.setColor(normalColor);
        }

    }

    @Override
    public synchronized void draw(Canvas canvas) {
        super.draw(canvas);
        // Nothing is drawn, not even the background, when there is no text or no paint.
        if (TextUtils.isEmpty(text) || paint == null) {
            return;
        }
        if (drawable != null) {
            int x = getPosition().x;
            int y = getPosition().y;
            // The background fills the node's whole box.
            drawable.setBounds(x, y, getWidth() + x, getHeight() + y);
            drawable.draw(canvas);
        }

        int x;
        int y;
        // drawText takes y as the baseline, so each case computes a baseline rather than a top
        // edge; TOP cases place it one line height below the top.
        switch (alignment) {

            case TOP_LEFT:
                x = getPosition().x;
                y = getPosition().y + measureTextHeight();
                break;
            case TOP_CENTER:
                x = getPosition().x + (getWidth() - measureTextWidth()) / 2;
                y = getPosition().y + measureTextHeight();
                break;
            case TOP_RIGHT:
                x = getPosition().x + getWidth() - measureTextWidth();
                y = getPosition().y + measureTextHeight();
                break;
            case CENTER_LEFT: {
                x = getPosition().x;
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                // FontMetrics.top is negative, so this centres the glyph box: height 100, top -30,
                // bottom 8 gives (100 - 8 + 30) / 2 = 61, and the glyphs span 31 to 69 around the
                // middle at 50.
                y = (int) (getPosition().y + (getHeight() - fontMetrics.bottom - fontMetrics.top) / 2);
            }
            break;
            case CENTER_CENTER: {
                x = getPosition().x + (getWidth() - measureTextWidth()) / 2;
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                y = (int) (getPosition().y + (getHeight() - fontMetrics.bottom - fontMetrics.top) / 2);
            }
            break;
            case CENTER_RIGHT: {
                x = getPosition().x + getWidth() - measureTextWidth();
                Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                y = (int) (getPosition().y + (getHeight() - fontMetrics.bottom - fontMetrics.top) / 2);
            }
            break;
            case BOTTOM_LEFT:
                x = getPosition().x;
                // BOTTOM cases put the baseline on the bottom edge, so descenders hang below the
                // box.
                y = getPosition().y + getHeight();
                break;
            case BOTTOM_CENTER:
                x = getPosition().x + (getWidth() - measureTextWidth()) / 2;
                y = getPosition().y + getHeight();
                break;
            case BOTTOM_RIGHT:
                x = getPosition().x + getWidth() - measureTextWidth();
                y = getPosition().y + getHeight();
                break;
            default:
                x = getPosition().x + (getWidth() - measureTextWidth()) / 2;
                y = getPosition().y + (getHeight() + measureTextHeight()) / 2;
        }

        canvas.drawText(text, x, y, paint);
    }

    @Override
    public int getHeight() {
        int h = super.getHeight();
        // Falls back to the font's line height when no height is set.
        return h > 0 ? h : measureTextHeight();
    }

    @Override
    public synchronized int getWidth() {
        int w = super.getWidth();
        return w > 0 ? w : measureTextWidth();
    }

    /**
     * Result is truncated to whole pixels, so 57.8 becomes 57; it is 0 without paint or text.
     */
    private int measureTextWidth() {
        int width = 0;
        if (paint != null && !TextUtils.isEmpty(text)) {
            width = (int) paint.measureText(text);
        }
        return width;
    }

    private int measureTextHeight() {
        int height = 0;
        if (paint != null) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Line height from the font alone, so it is non-zero even for empty text when a paint
            // exists.
            height = (int) (fontMetrics.bottom - fontMetrics.top);
        }
        return height;
    }

    /**
     * set the text to draw
     */
    public synchronized void setText(String text) {
        // Synchronized with draw, so a new string is not swapped in during a draw that is in
        // progress.
        this.text = text;
    }

    @Override
    public boolean isTouchable() {
        return super.isTouchable();
    }

}
