/*
 * Callback that receives a position and a tree item; it is also Serializable.
 */
package com.cyvorio.ocr.modules.model;

import java.io.Serializable;

public interface NodeVisitor<T extends TreeItem<?>> extends Serializable {
    void visit(int index, T item);
}
