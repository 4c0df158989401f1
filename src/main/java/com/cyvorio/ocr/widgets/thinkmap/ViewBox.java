package com.cyvorio.ocr.widgets.thinkmap;

/**
 * Mutable rectangle in pixels, read and written through its public fields.
 */
public class ViewBox {
    /**
     * The left of the rectangle.
     */
    public int left;

    /**
     * The top of the rectangle.
     */
    public int top;

    /**
     * The bottom of the rectangle.
     */
    public int bottom;

    /**
     * The right of the rectangle.
     */
    public int right;


    /**
     * Sets all four edges to 0.
     */
    public void reset() {
        left = top = right = bottom = 0;
    }


    @Override
    public String toString() {
        return "ViewBox{" +
                "top=" + top +
                ", left=" + left +
                ", right=" + right +
                ", bottom=" + bottom +
                '}';
    }
}
