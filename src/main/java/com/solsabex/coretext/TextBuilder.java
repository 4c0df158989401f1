/*
 * Collects a font size and colour for a TextView; build applies only what was set and always sets
 * the text last. The setters return the builder for chaining, and nothing touches the view before
 * build.
 */
package com.solsabex.coretext;

import android.util.TypedValue;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Builds the text of a question text view: the text with its font size, colour and render options;
 * build() puts it on the view.
 */
public class TextBuilder {

    private final TextView target;
    private final String text;
    /**
     * -1 means unset; build skips any size that is not positive.
     */
    private int fontSize = -1;
    /**
     * Boxed so that null can mean no colour was given, since every int is a valid colour.
     */
    private Integer textColor;
    private final HashMap<Integer, String> options = new HashMap<>();

    public TextBuilder(TextView target, String text) {
        this.target = target;
        this.text = text;
    }

    /**
     * Font size in pixels.
     */
    public TextBuilder setFontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    public TextBuilder setTextColor(int textColor) {
        this.textColor = textColor;
        return this;
    }

    /**
     * Keeps a render option (a numbered key and its value) with the text. The plain text view
     * rendering draws the text as is, so no option changes the result.
     */
    public TextBuilder setOption(int key, String value) {
        options.put(key, value);
        return this;
    }

    public void build() {
        if (fontSize > 0) {
            target.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        }
        if (textColor != null) {
            target.setTextColor(textColor);
        }
        target.setText(text);
    }
}
