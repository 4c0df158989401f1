/*
 * Stateless singleton whose results come straight from the paint; a null string measures as zero
 * width.
 */
package com.solsabex.coretext.utils;

import android.graphics.Paint;
import android.text.TextPaint;

/**
 * Measures text drawn with a paint: the width of a string and the height of a line.
 */
public class TextMeasurer {

    private static final TextMeasurer INSTANCE = new TextMeasurer();

    public static TextMeasurer getInstance() {
        return INSTANCE;
    }

    public float getTextWidth(TextPaint paint, String text) {
        return text == null ? 0 : paint.measureText(text);
    }

    /**
     * Height of one line of the paint's font, from ascent to descent.
     */
    public float getTextHeight(TextPaint paint) {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Ascent is negative, so subtracting it adds the part above the baseline; the extra
        // leading between lines is not counted.
        return metrics.descent - metrics.ascent;
    }
}
