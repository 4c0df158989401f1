/*
 * Animates a list of pieces by reposting one frame Runnable every 16 ms: step moves each piece by
 * its speed, drift and spin as fractions of the view and recycles those that leave through reset,
 * and invalidate leads to onDraw, which rotates each drawable about its centre. setSnowRes must
 * come before start, as start makes no pieces without drawables.
 */
package com.cyvorio.rc.commons.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A view with pieces (snowflakes, confetti) falling from the top and drifting sideways while they
 * turn. Each piece shows one of the drawables given to {@link #setSnowRes}; a piece that leaves
 * the bottom starts again above the top.
 */
public class SnowFall extends View {

    /**
     * About 60 frames a second.
     */
    private static final long FRAME_MS = 16;

    private final Random random = new Random();

    private final List<Piece> pieces = new ArrayList<Piece>();

    private Drawable[] drawables = new Drawable[0];

    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            step();
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public SnowFall(Context context) {
        super(context);
    }

    public SnowFall(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnowFall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The drawables the pieces are drawn with, one picked at random per piece.
     */
    public void setSnowRes(int[] resIds) {
        drawables = new Drawable[resIds.length];
        for (int i = 0; i < resIds.length; i++) {
            // mutate detaches each drawable's constant state from other drawables loaded from the
            // same resource.
            drawables[i] = ContextCompat.getDrawable(getContext(), resIds[i]).mutate();
        }
    }

    /**
     * Starts the fall with this many pieces; a fall in progress starts over.
     */
    public void start(int count) {
        removeCallbacks(frame);
        pieces.clear();
        // With no drawables no pieces are made, yet the frame loop still runs over an empty list.
        if (drawables.length > 0) {
            for (int i = 0; i < count; i++) {
                Piece piece = new Piece();
                reset(piece);
                // The first pieces are spread over the height so they do not fall as one row.
                piece.y = -random.nextFloat();
                pieces.add(piece);
            }
        }
        running = true;
        post(frame);
    }

    /**
     * Stops the fall and clears the pieces.
     */
    public void stop() {
        running = false;
        removeCallbacks(frame);
        pieces.clear();
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the frame loop when detached; the pieces are kept, and nothing restarts the loop
        // on reattach until start is called.
        running = false;
        removeCallbacks(frame);
    }

    private void reset(Piece piece) {
        float density = getResources().getDisplayMetrics().density;
        piece.drawable = drawables[random.nextInt(drawables.length)];
        int width = piece.drawable.getIntrinsicWidth();
        // A piece is square with the drawable's intrinsic width as its side; a drawable without
        // one (width -1) gets 10dp.
        piece.size = width > 0 ? width : (int) (10 * density);
        piece.x = random.nextFloat();
        piece.y = -0.1f;
        // Speeds are fractions of the view height per frame: a piece crosses the view in 3 to 8 s.
        piece.speed = 1f / (random.nextInt(300) + 180);
        // Sideways drift is at most ±0.001 of the width per frame.
        piece.drift = (random.nextFloat() - 0.5f) * 0.002f;
        piece.angle = random.nextInt(360);
        // Spin is -3 to +3 degrees per frame.
        piece.spin = random.nextFloat() * 6 - 3;
    }

    private void step() {
        for (Piece piece : pieces) {
            piece.y += piece.speed;
            piece.x += piece.drift;
            piece.angle += piece.spin;
            // Past 1.05 of the height, or more than 0.1 of the width outside either side, a piece
            // is recycled at the top with new random values.
            if (piece.y > 1.05f || piece.x < -0.1f || piece.x > 1.1f) {
                reset(piece);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        for (Piece piece : pieces) {
            float cx = piece.x * width;
            float cy = piece.y * height;
            int half = piece.size / 2;
            int save = canvas.save();
            canvas.rotate(piece.angle, cx, cy);
            // Bounds are set on every draw because pieces that share one drawable each need their
            // own position.
            piece.drawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            piece.drawable.draw(canvas);
            canvas.restoreToCount(save);
        }
    }

    /**
     * One falling piece; x and y are fractions of the view's width and height.
     */
    private static class Piece {
        Drawable drawable;
        int size;
        float x;
        float y;
        float speed;
        float drift;
        float angle;
        float spin;
    }
}
