/*
 * Wraps AppCompatEditText so that callers attach their watcher through setTextChangedListener,
 * which keeps a reference to it and detaches it before attaching the next one. Watchers added
 * directly with addTextChangedListener are not tracked and are never removed here.
 */
package com.cyvorio.rc.ocr.composition.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Multi-line editor for the composition body. It holds one text watcher at a time: setting a new
 * one replaces the previous, so re-binding the page never stacks watchers.
 */
public class LineHeightEditText extends AppCompatEditText {

    /**
     * The one watcher this class attached, or null when there is none.
     */
    private TextWatcher textChangedListener;

    public LineHeightEditText(Context context) {
        super(context);
    }

    public LineHeightEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineHeightEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces the current watcher; null only removes it.
     */
    public void setTextChangedListener(TextWatcher watcher) {
        if (textChangedListener != null) {
            // Removing first keeps a single watcher. Without it, each call would add another and
            // every edit would fire all of them. Passing the same watcher again removes it and
            // then adds it back.
            removeTextChangedListener(textChangedListener);
        }
        textChangedListener = watcher;
        if (watcher != null) {
            addTextChangedListener(watcher);
        }
    }
}
