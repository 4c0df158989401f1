/*
 * Holds a width and a height, exposed only through getters.
 */
package com.solsabex.framework.image;

public class ImageSize {

    private int width;

    private int height;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
