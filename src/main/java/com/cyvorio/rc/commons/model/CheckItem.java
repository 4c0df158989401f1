/*
 * Plain model of one marked question; every box getter multiplies a fraction by the size passed in
 * and truncates, so results can be a pixel short.
 */
package com.cyvorio.rc.commons.model;

/**
 * One checked question marked on a photographed page: its id, the verdict flag the marks are
 * drawn from, the recogniser's confidence (0..1) and its box on the page (left, top, right,
 * bottom as fractions of the page width and height). The getters scale the box to a picture or
 * view of the given width and height.
 */
public class CheckItem {

    public String id;

    public boolean correct;

    public double confidence;

    public float left;

    public float top;

    public float right;

    public float bottom;

    public int getLeft(float width) {
        return (int) (left * width);
    }

    public int getTop(float height) {
        return (int) (top * height);
    }

    public int getWidth(float width) {
        // A box from 0.25 to 0.75 on a 400-wide view gives 200.
        return (int) ((right - left) * width);
    }

    public int getHeight(float height) {
        return (int) ((bottom - top) * height);
    }

    /**
     * Width of the mark drawn over the question, which covers the question's box.
     */
    public int getMarkWidth(float width) {
        // Same value as getWidth, so the mark is exactly as wide as the question's box.
        return getWidth(width);
    }
}
