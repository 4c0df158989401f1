/*
 * A TextView variant that sets synthetic bold on its paint from all three constructors, whichever
 * one inflation or code calls.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextPaint;
import android.util.AttributeSet;

public class FakeTextView extends AppCompatTextView {
    public FakeTextView(Context context) {
        super(context);
        init();
    }

    public FakeTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FakeTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        TextPaint paint = getPaint();
        // Bold is simulated on the regular glyphs rather than by picking a bold typeface, so it
        // works with any font set on the view.
        paint.setFakeBoldText(true);
    }
}
