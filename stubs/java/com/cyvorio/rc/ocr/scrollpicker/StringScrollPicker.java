// Stand-in for StringScrollPicker of the package-renamed copy of the "Androids" scroll picker
// (github.com/1993hzw/Androids), which no Maven registry serves; written from the app's callers.
package com.cyvorio.rc.ocr.scrollpicker;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

/**
 * ScrollPickerView of texts: the middle text is white and larger, the side texts grey.
 */
public class StringScrollPicker extends ScrollPickerView<CharSequence> {

    /**
     * Text sizes and colours are fixed here and the AttributeSet is only handed to the superclass,
     * while the library's StringScrollPicker reads its sizes and colours from XML attributes and
     * setters.
     */
    private static final int SELECTED_COLOR = Color.WHITE;
    private static final int NORMAL_COLOR = Color.parseColor("#99FFFFFF");
    private static final float SELECTED_SIZE_SP = 15f;
    private static final float NORMAL_SIZE_SP = 14f;

    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator colorEvaluator = new ArgbEvaluator();

    public StringScrollPicker(Context context) {
        this(context, null);
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void drawItem(Canvas canvas, CharSequence item, float centerX, float centerY, float fraction) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        paint.setTextSize((NORMAL_SIZE_SP + (SELECTED_SIZE_SP - NORMAL_SIZE_SP) * fraction) * scaledDensity);
        paint.setColor((Integer) colorEvaluator.evaluate(fraction, NORMAL_COLOR, SELECTED_COLOR));
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
        String text = item == null ? "" : item.toString();
        canvas.drawText(text, centerX, baseline, paint);
    }
}
