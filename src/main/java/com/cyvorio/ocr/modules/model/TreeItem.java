package com.cyvorio.ocr.modules.model;

import java.io.Serializable;
import java.util.LinkedList;

/**
 * A tree node that keeps a parent link and an ordered list of children. Expanded is transient, so
 * it resets to false after deserialization; level is never set automatically and has to be set by
 * the caller.
 */
public class TreeItem<T> implements Serializable {
    public T data;
    public TreeItem<T> parent;
    public LinkedList<TreeItem<T>> children;

    public transient boolean expanded;

    public boolean selected;

    public int level;

    public TreeItem(T data) {
        this.data = data;
        this.expanded = false;
        this.selected = false;
        this.children = new LinkedList<>();
        this.parent = null;
    }

    public TreeItem<T> getParent() {
        return parent;
    }

    public void setParent(TreeItem<T> parent) {
        this.parent = parent;
    }

    public T getData() {
        return data;
    }

    public LinkedList<TreeItem<T>> getChildren() {
        return children;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
