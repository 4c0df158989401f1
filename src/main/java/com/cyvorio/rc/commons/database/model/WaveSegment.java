/*
 * One span of a composition's text together with its on-screen state. Composition.parseDetail sets
 * start, end (inclusive) and text. The view code stores the span's drawn bounds through setRect
 * and a second box through setHintRect, alongside playback, highlight, image and replacement
 * state.
 */
package com.cyvorio.rc.commons.database.model;

import java.io.Serializable;

public class WaveSegment implements Serializable {

    public int index;

    public int start;

    public int end;

    public String text;

    public boolean highlighted;

    public boolean playing;

    public String audioPath;

    /**
     * Starts at -1, unlike the other int fields, which default to 0.
     */
    public int position = -1;
    public float rectLeft;

    public float rectTop;

    public float rectRight;

    public float rectBottom;

    public float hintLeft;

    public float hintTop;

    public float hintRight;

    public float hintBottom;

    public String imagePath;

    /**
     * For a wrong word: the word to put in its place, and whether that has been done.
     */
    public String correctWord;

    public boolean isReplaced;

    public void setRect(float left, float top, float right, float bottom) {
        rectLeft = left;
        rectTop = top;
        rectRight = right;
        rectBottom = bottom;
    }

    public void setHintRect(float left, float top, float right, float bottom) {
        hintLeft = left;
        hintTop = top;
        hintRight = right;
        hintBottom = bottom;
    }
}
