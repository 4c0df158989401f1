/*
 * Draws a rounded card holding two translucent wave shapes whose surface rises toward a target
 * level while a background thread animates it. startWave launches a WaveThread that, every
 * frameDelay ms, advances the phase, lowers currentLevel toward targetLevel, updates percent and
 * posts a redraw. onDraw rebuilds and fills a cosine path and then a sine path from those shared
 * fields. Levels are y coordinates, so a smaller value means more fill, and onMeasure resets them
 * to fullLevel when the size changes. The loop ends on stopWave or once percent reaches 100.
 */
package com.cyvorio.ocr.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.cyvorio.ocr.service.ScreenUtils;

import java.util.Random;

public class WaveView extends View {


    // 绘制画笔
    private Paint wavePaint;
    private Paint backgroundPaint;
    // 波浪路径
    private Path wavePath;
    // 视图宽高
    private int viewHeight, viewWidth;
    // 浪向左侧偏移的的度数
    private int phase = 0;
    // 波浪纵向偏移的距离
    private float currentLevel = -50;
    /**
     * The y the surface moves toward, set by setLevel.
     */
    private float targetLevel;
    /**
     * The y of an empty card, 90% of the height.
     */
    private float fullLevel;
    // 波浪在画布中的背景
    private RectF bounds;
    // 波浪背景边角的弧度
    private int cornerRadius = ScreenUtils.dpToPx(16.0F);
    // 后面的波浪颜色
    private int backWaveColor = 0x19037DF3;
    // 前面的波浪颜色
    private int frontWaveColor = 0x19037DF3;
    private int idleColor = 0xFFBBE3FF;

    private long elapsedTime;
    /**
     * Length in ms of the current speed period; once elapsedTime reaches it, the thread picks new
     * speeds.
     */
    private int phaseInterval; // next triggering time

    /**
     * Degrees per pixel, so one period spans 720 px before the horizontal stretch.
     */
    private float angleScale = 0.5f;
    private int waveAmplitude = 40;
    // 波浪的运动帧率
    private int frameDelay = 20;
    // 每一次绘制，一个周期的波浪的颗粒度
    private int pointStep = 10;

    private WaveThread waveThread;

    /**
     * Fill percentage computed by the worker; reaching 100 ends the loop.
     */
    private int percent = 0;

    /**
     * Volatile, so the worker sees the write made by stopWave.
     */
    private volatile boolean running = false;

    private float phaseSpeed = 4;
    private float levelSpeed = 4;

    private Random random = new Random();

    public WaveView(Context context) {
        super(context);
        initPaints();
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public WaveView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        wavePaint = new Paint();
        wavePaint.setAntiAlias(true);
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(idleColor);
        wavePath = new Path();
        bounds = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        bounds.set(0, 0, getWidth(), getHeight());
        // While animating, the card uses a fixed brighter color; when stopped it returns to
        // idleColor.
        if (running) {
            backgroundPaint.setColor(0xFF48AEF5);
        } else {
            backgroundPaint.setColor(idleColor);
        }
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, backgroundPaint);

        buildCosPath();
        wavePaint.setColor(frontWaveColor);
        canvas.drawPath(wavePath, wavePaint);

        buildSinPath();
        wavePaint.setColor(backWaveColor);
        canvas.drawPath(wavePath, wavePaint);
    }

    private void buildCosPath() {
        wavePath.reset();
        for (int i = 0; i < viewWidth; i += pointStep) {
            int x = i;
            // The angle in degrees is x * 0.5 + phase, converted to radians, and y swings by
            // waveAmplitude around currentLevel; x 0 with phase 0 gives y = currentLevel + 40.
            int y = (int)(waveAmplitude * Math.cos((x * angleScale + phase) * Math.PI / 180) + currentLevel);
            if (i == 0) {
                wavePath.moveTo(x * 1.4f, y);
            }
            // Each sample is a quad 1 px wide at x stretched by 1.4, so the samples reach past
            // viewWidth.
            wavePath.quadTo(x * 1.4f, y, x * 1.4f + 1, y);
        }
        // Closes the shape down the right side, around both bottom corners with cornerRadius and
        // back along the bottom to the left.
        wavePath.lineTo(viewWidth, viewHeight - cornerRadius);
        wavePath.quadTo(viewWidth, viewHeight, viewWidth - cornerRadius, viewHeight);
        wavePath.lineTo(cornerRadius, viewHeight);
        wavePath.quadTo(0, viewHeight, 0, viewHeight - cornerRadius);
        wavePath.close();
    }

    private void buildSinPath() {
        wavePath.reset();
        for (int i = 0; i < viewWidth; i += pointStep) {
            int x = i;
            // Same shape as the cosine path, but with sine phase, an x stretch of 1.5 and a level
            // 3% lower on screen, so the two waves do not line up.
            int y = (int)(waveAmplitude * Math.sin((x * angleScale + phase) * Math.PI / 180) + currentLevel * 1.03f);
            if (i == 0) {
                wavePath.moveTo(x * 1.5f, y);
            }
            wavePath.quadTo(x * 1.5f, y, x * 1.5f + 1, y);
        }
        wavePath.lineTo(viewWidth, viewHeight - cornerRadius);
        wavePath.quadTo(viewWidth, viewHeight, viewWidth - cornerRadius, viewHeight);
        wavePath.lineTo(cornerRadius, viewHeight);
        wavePath.quadTo(0, viewHeight, 0, viewHeight - cornerRadius);
        wavePath.close();
    }



    public void setLevel(float level) {
        if (level >= 0 && level <= 1) {
            // Maps level 0 to 1 onto a y and ignores values outside that range; with height 500,
            // fullLevel is 450 and level 0.5 gives 225 + 1.6 * cornerRadius.
            this.targetLevel = fullLevel * (1 - level) + 1.6f * cornerRadius;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Both levels reset to full only when the measured size changes.
        if (getMeasuredHeight() != viewHeight || getMeasuredWidth() != viewWidth) {
            updateSize();
        }
    }

    private void updateSize() {
        viewHeight = getMeasuredHeight();
        viewWidth = getMeasuredWidth();
        // Both levels reset to empty for the new height.
        fullLevel = (float)(viewHeight * 0.9);
        targetLevel = fullLevel;
        currentLevel = fullLevel;
    }

    public void startWave() {
        // Each call starts a new thread; running is set before start so the loop runs.
        waveThread = new WaveThread();
        running = true;
        waveThread.start();
    }

    public boolean isRunning() {
        return running;
    }

    public void restartWave() {
        waveThread = new WaveThread();
        running = true;
        waveThread.start();
    }

    public void stopWave() {
        // The worker exits after its current sleep, the levels go back to empty, and
        // postInvalidate redraws from any thread.
        running = false;
        waveThread = null;
        targetLevel = fullLevel;
        currentLevel = fullLevel;
        postInvalidate();
    }


    public void release() {
    }

    class WaveThread extends Thread {

        @Override
        public void run() {
            while (running) {
                // Every 2000 to 3199 ms of counted sleep, new speeds are picked: phase 4.0 to 4.5
                // degrees and level 2.0 to 2.5 px per frame.
                if (elapsedTime >= phaseInterval) {
                    phaseSpeed = random.nextFloat() * 0.5f + 4.0f;
                    levelSpeed = random.nextFloat() * 0.5f + 2.0f;
                    phaseInterval = random.nextInt(1200) + 2000;
                    elapsedTime = 0;
                }
                // phase is an int, so the compound add truncates: 10 + 4.3 gives 14.
                phase += phaseSpeed;
                if (currentLevel > targetLevel) {
                    currentLevel -= levelSpeed;
                    // fullLevel 450 with currentLevel 225 gives 50.
                    percent = (int) (((fullLevel - currentLevel) / fullLevel) * 100);
                }
                if (phase >= 360) {
                    phase = 0;
                }
                if (percent >= 100) {
                    running = false;
                }
                postInvalidate();
                try {
                    Thread.sleep(frameDelay);
                } catch (InterruptedException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                // elapsedTime counts only sleep time, not the time spent drawing.
                elapsedTime += frameDelay;
            }
        }
    }

}
