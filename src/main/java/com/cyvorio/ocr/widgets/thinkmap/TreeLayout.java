package com.cyvorio.ocr.widgets.thinkmap;

/**
 * Positions the nodes of a TreeView and reports the area they cover.
 */
public interface TreeLayout {
    /**
     * Place view on the right position
     */
    void layoutTree(TreeView view);

    /**
     * Bound rect returned
     * @return View bound
     */
    ViewBox getBounds();
}
