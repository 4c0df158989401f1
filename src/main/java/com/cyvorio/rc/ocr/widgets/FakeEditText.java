/*
 * An AppCompatEditText whose text paint is switched to synthetic bold in every constructor, so
 * instances built in code or inflated from XML render alike.
 */
package com.cyvorio.rc.ocr.widgets;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextPaint;
import android.util.AttributeSet;

public class FakeEditText extends AppCompatEditText {
    public FakeEditText(Context context) {
        super(context);
        init();
    }

    public FakeEditText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FakeEditText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        TextPaint paint = getPaint();
        // Changes the view's own paint, so the bold applies to all text it draws afterwards.
        paint.setFakeBoldText(true);
    }
}
