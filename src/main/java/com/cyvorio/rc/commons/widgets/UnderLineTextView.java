/*
 * Draws dashed underlines under a TextView's text and, for selected spans, a tinted box behind
 * them, then turns taps into span selections. It has two drawing modes: with showAll, each
 * laid-out line gets one underline in linePaint; otherwise, each WaveSegment from setUnderline is
 * drawn from its start to its end character offset, across as many lines as it covers. While
 * drawing, onDraw writes each segment's bounds back into the segment through setRect and
 * setHintRect. hitTest in onTouchEvent reads those fields, so a segment can only be tapped after
 * at least one draw pass. A tapped segment is marked highlighted, reported to OnSentenceListener
 * with its top y, and gets its fill box on the next draw.
 */
package com.cyvorio.rc.commons.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.solsabex.framework.utils.DimenUtils;
import com.cyvorio.rc.commons.R;
import com.cyvorio.rc.commons.database.model.WaveSegment;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint warning raised for extending the framework TextView instead of its AppCompat
 * counterpart.
 */
@SuppressLint("AppCompatCustomView")
public class UnderLineTextView extends TextView {

    /**
     * 取整行下划线
     */
    private boolean showAll;
    /**
     * 下划线在控件中的实际位置（可以辅助使用）。
     */
    private Rect lineBounds;
    /**
     * 控制下划线画笔
     */
    private Paint linePaint;
    /**
     * 控制底色画笔
     */
    private Paint fillPaint;
    /**
     * 下划线Path
     */
    private Path linePath;
    /**
     * 多色展示颜色组
     */
    private List<Paint> multiPaints;
    /**
     * 下划线Path
     */
    private List<Path> multiPaths;
    /**
     * 下划线颜色，默认为红色
     */
    private int underlineColor;
    /**
     * 选中时的底色
     */
    private int selectColor;
    /**
     * 单个字符的宽度，用于补足下划线末端
     */
    private float charWidth;
    /**
     * 下划线的宽度
     */
    private float underlineWidth;
    /**
     * 下划线实线长度
     */
    private float dashLength;
    /**
     * 下划线虚线间隔
     */
    private float dashGap;
    /**
     * 额外行间距的三分之一
     */
    private float lineSpacing;

    /**
     * 是否可点击选中
     */
    private boolean clickToSelect;

    /**
     * 是否多色显示
     */
    private boolean multipleColor;

    /**
     * Segments drawn when showAll is false. The list and its objects are shared with the caller,
     * because onDraw writes their bounds and onTouchEvent sets highlighted on them.
     */
    private List<WaveSegment> underlines;
    private OnSentenceListener listener;

    /**
     * Colors for segments whose index is 1, 2 and 3; index 0 uses underlineColor. The paints and
     * paths for these exist only when multipleColor is true.
     */
    private int[] colors = {Color.parseColor("#fd4f4e"), Color.parseColor("#4db5fd"), Color.parseColor("#949494")};

    /**
     * 初始化绘图工具
     */
    public UnderLineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    public UnderLineTextView(Context context) {
        this(context, null, 0);
    }

    public UnderLineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化绘图属性
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // When an attribute is absent, the defaults are a red underline, a low-alpha grey select
        // fill, a 2dp stroke, and 5dp dashes with 5dp gaps.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UnderlinedTextView, defStyleAttr, 0);
        underlineColor = a.getColor(R.styleable.UnderlinedTextView_underlineColor, 0xFFFF0000);
        selectColor = a.getColor(R.styleable.UnderlinedTextView_selectColor, 0x29949494);
        underlineWidth = a.getDimension(R.styleable.UnderlinedTextView_underlineWidth, DimenUtils.dpToPx(getContext(), 2.0F));
        dashLength = a.getDimension(R.styleable.UnderlinedTextView_underlineItemLength, DimenUtils.dpToPx(getContext(), 5.0F));
        dashGap = a.getDimension(R.styleable.UnderlinedTextView_underlineItemDash, DimenUtils.dpToPx(getContext(), 5.0F));
        showAll = a.getBoolean(R.styleable.UnderlinedTextView_underlineShowAll, false);
        clickToSelect = a.getBoolean(R.styleable.UnderlinedTextView_clickToSelect, false);
        multipleColor = a.getBoolean(R.styleable.UnderlinedTextView_multipleColor, false);
        a.recycle();
        lineBounds = new Rect();
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(underlineColor);
        linePaint.setStrokeWidth(underlineWidth);
        linePaint.setAntiAlias(true);
        // The dash pattern draws dashLength, then skips dashGap, starting at phase 0, so each
        // underline begins with a dash at its start x.
        linePaint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
        linePath = new Path();
        // Index i of multiPaints and multiPaths matches colors[i] and serves segments whose index
        // is i + 1. When multipleColor is false, both lists stay null.
        if (multipleColor) {
            multiPaints = new ArrayList<>(colors.length);
            for (int i = 0; i < colors.length; i++) {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(colors[i]);
                paint.setStrokeWidth(underlineWidth);
                paint.setAntiAlias(true);
                paint.setPathEffect(new DashPathEffect(new float[]{dashLength, dashGap}, 0));
                multiPaints.add(paint);
            }
            multiPaths = new ArrayList<>(colors.length);
            for (int i = 0; i < colors.length; i++) {
                Path path = new Path();
                multiPaths.add(path);
            }
        }
        // One fill paint is shared by every highlighted segment. onDraw recolors it per segment,
        // so its color carries over from one segment to the next.
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(selectColor);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            // Down and move are consumed so this view keeps the gesture and receives the up event;
            // the TextView's own handling of these events is skipped.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                return true;
            case MotionEvent.ACTION_UP:
                // Only the first segment in list order whose area contains the up point is
                // selected. highlighted is only ever set to true here, so earlier selections stay
                // highlighted. When clickToSelect is on and segments exist, the up is consumed
                // even if nothing was hit.
                if (clickToSelect && underlines != null && !underlines.isEmpty()) {
                    for (WaveSegment s : underlines) {
                        if (hitTest(x, y, s)) {
                            s.highlighted = true;
                            if (listener != null) {
                                // The listener receives the segment's rectTop from the last draw,
                                // truncated to int.
                                listener.onSentenceSelected(s, (int)s.rectTop);
                            }
                            invalidate();
                            break;
                        }
                    }
                    return true;
                } return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Tests the point against three bands built from the fields onDraw stored. The first band
     * spans x from hintLeft to rectRight and y from rectTop to hintTop. The second spans x from
     * rectLeft to hintBottom and y from hintRight to rectBottom. The third spans x from rectLeft
     * to rectRight and y from hintTop to hintRight. For a multi-line segment, onDraw passes values
     * that make these the first line, the last line and the lines between. Bounds are strict, so a
     * point exactly on an edge misses.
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
        // super draws the text first, so the underlines and fill boxes are painted over it; the
        // low-alpha default select color leaves the text visible.
        super.onDraw(canvas);
        Layout layout = getLayout();
        // showAll mode ignores the segment list and returns after underlining each line.
        if (showAll) {
            int linesCount = getLineCount();
            //算出行间距
            float space = 0;
            // getLineSpacingExtra exists only from API 16, so older versions get no extra offset.
            // Example: 12px of extra spacing gives space = 4, so the line is drawn underlineWidth
            // + 4 px below the baseline.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                space = getLineSpacingExtra() / 3;
            }
            for (int i = 0; i < linesCount; i++) {
                // getLineBounds returns the baseline y of line i and fills lineBounds with that
                // line's rectangle as a side effect.
                int baseline = getLineBounds(i, lineBounds);
                int lineStrat = layout.getLineStart(i);
                int lineEnd = layout.getLineEnd(i);
                float startX = layout.getPrimaryHorizontal(lineStrat); //起始点
                // charWidth is measured once, from the first character drawn, and reused for all
                // later lines and segments, even where characters differ in width. Example: a
                // start at x 0 and a second character at x 30 give 30.
                if (charWidth == 0) {
                    charWidth = layout.getPrimaryHorizontal(lineStrat + 1) - startX;//单个字符宽度
                }
                // lineEnd is exclusive, so lineEnd - 1 is the last character, and its left edge
                // plus charWidth stands for its right edge. Example: a last character at x 270
                // with charWidth 30 ends the underline at 300.
                float endX = layout.getPrimaryHorizontal(lineEnd - 1) + charWidth;//结束点
                linePath.reset();
                linePath.moveTo(startX, baseline + underlineWidth + space);
                linePath.lineTo(endX, baseline + underlineWidth + space);
                canvas.drawPath(linePath, linePaint);
            }
            return;
        }
        // Without showAll, nothing beyond the text is drawn until setUnderline supplies a
        // non-empty list.
        if (underlines == null || underlines.isEmpty())
            return;
        // lineSpacing is cached after the first draw. It is recomputed on a later draw only while
        // it is still 0, as happens when there is no extra spacing.
        if (lineSpacing == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            lineSpacing = getLineSpacingExtra() / 3;
        }
        for (WaveSegment s : underlines) {
            Paint segPaint = linePaint;
            Path segPath = linePath;
            // Index 0 draws with the single-color paint. Any other index picks from multiPaints,
            // which requires multipleColor to be true and an index from 1 to colors.length.
            if (s.index != 0) {
                segPaint = multiPaints.get(s.index - 1);
                segPath = multiPaths.get(s.index - 1);
            }
            int startLine = layout.getLineForOffset(s.start);
            int endLine = layout.getLineForOffset(s.end);
            float startX = layout.getPrimaryHorizontal(s.start);
            if (charWidth == 0)
                charWidth = layout.getPrimaryHorizontal(s.start + 1) - startX;//单个字符宽度
            // Offsets are character positions in the laid-out text; a segment whose start and end
            // lie on the same line takes this simple branch.
            if (startLine == endLine) {
                float underlineY = getLineBounds(startLine, lineBounds) + underlineWidth + lineSpacing;
                // Here s.end counts as the last included character, so its left edge plus
                // charWidth ends the underline.
                float endX = layout.getPrimaryHorizontal(s.end) + charWidth;
                segPath.reset();
                segPath.moveTo(startX, underlineY);
                segPath.lineTo(endX, underlineY);
                canvas.drawPath(segPath, segPaint);
                // Subtracting underlineWidth and lineSpacing undoes the underline offset, so the
                // box runs from the baseline minus the text size down to one stroke width below
                // the underline. Example: baseline 100, stroke 4, spacing 4 and text size 40 give
                // underlineY 108, rectTop 60 and rectBottom 112.
                float rectTop = underlineY - getTextSize() - underlineWidth - lineSpacing;
                float rectBottom = underlineY + underlineWidth;
                s.setRect(startX, rectTop, endX, rectBottom);
                // With these values, the first band in hitTest spans startX to endX and rectTop to
                // rectBottom, the same box drawn below.
                s.setHintRect(startX, rectBottom, rectTop, endX);
                if (s.highlighted) {
                    // position holds a color, and -1 keeps whatever color fillPaint last had; that
                    // is selectColor only until some segment sets its own.
                    if (s.position != -1) {
                        fillPaint.setColor(s.position);
                    }
                    canvas.drawRect(startX, rectTop, endX, rectBottom, fillPaint);
                }
            } else {
                // The outer bounds grow line by line, while the hint values record the first
                // line's start and lower edge and the last line's top and end for hitTest.
                float rectLeft = 0.f, rectTop = 0.f, rectRight = 0.f, rectBottom = 0.f;
                float hintLeft = 0.f, hintTop = 0.f, hintRight = 0.f, hintBottom = 0.f;
                for (int i = startLine; i < endLine + 1; i++) {
                    float underlineY = getLineBounds(i, lineBounds) + underlineWidth + lineSpacing;
                    int lineStrat = layout.getLineStart(i);
                    int lineEnd = layout.getLineEnd(i);
                    float lineStartX = 0.f, lineEndX = 0.f, lineStartY = 0.f;
                    if (i == startLine) {
                        lineStartX = layout.getPrimaryHorizontal(s.start);//起始点
                        lineEndX = layout.getPrimaryHorizontal(lineEnd - 1) + charWidth;//结束点
                        // The first line's box starts the text size, plus lineSpacing, above its
                        // baseline.
                        lineStartY = getLineBounds(i, lineBounds) - getTextSize() - lineSpacing;

                        hintLeft = lineStartX;
                        hintTop = underlineY + underlineWidth;
                        rectTop = lineStartY;

                    } else if (i == endLine) {
                        lineStartX = layout.getPrimaryHorizontal(lineStrat);//起始点
                        lineEndX = layout.getPrimaryHorizontal(s.end) + charWidth;
                        // Each later line starts its fill two stroke widths plus lineSpacing below
                        // the previous baseline. That is exactly where the previous line's box
                        // ends, so the stacked boxes meet edge to edge.
                        lineStartY = getLineBounds(i - 1, lineBounds) + underlineWidth * 2 + lineSpacing;

                        hintRight = lineStartY;
                        hintBottom = lineEndX;
                        rectBottom = underlineY + underlineWidth;
                    } else {
                        lineStartX = layout.getPrimaryHorizontal(lineStrat);//起始点
                        lineEndX = layout.getPrimaryHorizontal(lineEnd - 1) + charWidth;
                        lineStartY = getLineBounds(i - 1, lineBounds) + underlineWidth * 2 + lineSpacing;
                    }
                    // A bound still at 0 counts as unset and is replaced by this line's value;
                    // otherwise the smaller start and the larger end are kept.
                    if (rectLeft == 0 || lineStartX < rectLeft) {
                        rectLeft = lineStartX;
                    }
                    if (rectRight == 0 || lineEndX > rectRight) {
                        rectRight = lineEndX;
                    }
                    segPath.reset();
                    segPath.moveTo(lineStartX, underlineY);
                    segPath.lineTo(lineEndX, underlineY);
                    canvas.drawPath(segPath, segPaint);
                    if (s.highlighted) {
                        if (s.position != -1) {
                            fillPaint.setColor(s.position);
                        }
                        // Each line gets its own fill, from lineStartY down to one stroke width
                        // below its underline.
                        canvas.drawRect(lineStartX, lineStartY, lineEndX, underlineY + underlineWidth, fillPaint);
                    }
                }

                // These bounds are written back into the segment for hitTest and for the top
                // reported to the listener.
                s.setRect(rectLeft, rectTop, rectRight, rectBottom);
                s.setHintRect(hintLeft, hintTop, hintRight, hintBottom);
            }
        }
    }

    public int getUnderLineColor() {
        return underlineColor;
    }

    public void setUnderLineColor(int underlineColor) {
        this.underlineColor = underlineColor;
        // Only the single-color paint changes; the multiPaints keep their fixed colors.
        linePaint.setColor(underlineColor);
        invalidate();
    }

    public float getUnderlineWidth() {
        return underlineWidth;
    }

    public void setUnderlineWidth(float underlineWidth) {
        this.underlineWidth = underlineWidth;
        // Every paint's stroke is updated, but the dash lengths and the cached lineSpacing stay as
        // they were.
        linePaint.setStrokeWidth(underlineWidth);
        if (multiPaints != null) {
            for (Paint paint : multiPaints) {
                paint.setStrokeWidth(underlineWidth);
            }
        }
        invalidate();
    }

    public void setUnderline(List<WaveSegment> underlines) {
        // The list itself is stored and a redraw is requested; hit testing works once that draw
        // has filled in each segment's bounds.
        this.underlines = underlines;
        invalidate();
    }

    public void setOnSentenceListener(OnSentenceListener listener) {
        this.listener = listener;
    }

    public interface OnSentenceListener {
        void onSentenceSelected(WaveSegment s, int top);
    }
}
