/*
 * Contract for scrolling to either edge, reporting the last edge, and recording checked state per
 * position.
 */
package com.cyvorio.rc.ocr;

public interface OcrScrollable {
    enum ScrollEdge {
        TOP, BOTTOM
    }

    void scrollToTop();

    void scrollToBottom();

    void setItemChecked(int position, boolean isChecked);

    ScrollEdge getScrollEdge();
}
