/*
 * A TextView whose constructors only pass through, so it can be built in code or inflated from a
 * layout; each getBuilder call wraps this view and the given text in a new TextBuilder.
 */
package com.cyvorio.base.coretext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.solsabex.coretext.TextBuilder;

/**
 * Text view for the text of a recognised question; getBuilder sets its text with font size and
 * colour.
 */
public class QuestionTextView extends TextView {

    public QuestionTextView(Context context) {
        super(context);
    }

    public QuestionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuestionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextBuilder getBuilder(String text) {
        return new TextBuilder(this, text);
    }
}
