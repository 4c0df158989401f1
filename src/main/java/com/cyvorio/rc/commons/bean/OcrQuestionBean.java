/*
 * Holds one recognised question and turns its fractional box into pixel crop values; each crop
 * method multiplies a fraction by the picture size passed in and truncates toward zero.
 */
package com.cyvorio.rc.commons.bean;

import java.io.Serializable;

/**
 * One checked question of a photographed page: the recognised answer, the error name and reason
 * when it was judged wrong, and its box on the page (left, top, right, bottom as fractions of the
 * page width and height), from which the crop methods give pixel values for a picture of the
 * page.
 */
public class OcrQuestionBean implements Serializable {

    public String result;

    public String errorName;

    public String errorReason;

    public float left;

    public float top;

    public float right;

    public float bottom;

    public int cropLeft(int width) {
        return (int) (left * width);
    }

    public int cropTop(int height) {
        return (int) (top * height);
    }

    /**
     * The span times the picture width, truncated: left 0.25 and right 0.75 on an 800-px picture
     * give 400.
     */
    public int cropWidth(int width) {
        return (int) ((right - left) * width);
    }

    public int cropHeight(int height) {
        return (int) ((bottom - top) * height);
    }
}
