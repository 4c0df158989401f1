/*
 * Keeps a tree of TreeItem objects under a root fixed at construction. addChildren links items to
 * a parent and stamps a level on them, and the private sibling lookups use those levels to tell
 * where a run of same-level items ends; the two collect methods chain those lookups up the line of
 * ancestors. Both visit methods pass every item to the listener from setListener, which is
 * transient and so is null after deserialization until it is set again.
 */
package com.cyvorio.ocr.modules.model;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Stack;

public class NodeTree<T> implements Serializable {
    private TreeItem<T> root;
    private transient NodeVisitor<TreeItem<T>> listener;

    public NodeTree(TreeItem<T> root) {
        this.root = root;
    }

    /**
     * The parent must be non-null. The level is 1 when the parent has no parent, otherwise the
     * grandparent's level field, and every child in the call gets that same level. A child already
     * in the list (same reference) is not added again, but its parent and level are still reset.
     */
    public void addChildren(TreeItem<T> parent, TreeItem<T>... children) {
        int level = 1;
        if (parent.getParent() != null) {
            level = parent.getParent().level;
        }
        boolean isContain = false;
        LinkedList<TreeItem<T>> items = parent.getChildren();
        for (TreeItem<T> child : children) {
            child.setParent(parent);
            child.setLevel(level);
            isContain = false;
            for (TreeItem<T> containItem : items) {
                if (containItem == child) {
                    isContain = true;
                }
            }
            if (!isContain) {
                parent.getChildren().add(child);
            }
        }
    }

    public TreeItem<T> getRoot() {
        return root;
    }

    // Breadth-first walk from the parent; returns the item queued right after the node if it is on the same level
    private TreeItem<T> findPrevSibling(TreeItem<T> node) {
        TreeItem<T> root = node.getParent();
        if (root != null) {
            // With fewer than two children under the parent the result is null.
            if (root.getChildren().size() >= 2) {
                Deque<TreeItem<T>> queue = new ArrayDeque<>();
                queue.add(root);
                boolean findIt = false;
                while (!queue.isEmpty()) {
                    TreeItem<T> theNode = queue.poll();
                    // Example: the parent has children [a, b]; for a the next poll is b, returned
                    // if the levels match; for b the next poll is a child of a or b, returned only
                    // if its level matches, or there is none.
                    if (findIt) {
                        if (theNode.getLevel() == node.getLevel()) {
                            return theNode;
                        } else {
                            break;
                        }
                    } else {
                        if (theNode == node) {
                            findIt = true;
                        }
                    }
                    LinkedList<TreeItem<T>> children = theNode.getChildren();
                    if (children.size() > 0) {
                        for (TreeItem child : children) {
                            queue.add(child);
                        }
                    }
                }
            }
        }
        return null;
    }

    // Breadth-first walk from the parent; returns the item polled right before the node if it is on the same level
    private TreeItem<T> findNextSibling(TreeItem<T> node) {
        TreeItem<T> root = node.getParent();
        if (root != null && root.getChildren().size() > 0) {
            Deque<TreeItem<T>> queue = new ArrayDeque<>();
            queue.add(root);
            TreeItem<T> prev = null;
            TreeItem<T> cur;
            while (!queue.isEmpty()) {
                cur = queue.poll();
                if (cur == node) {
                    break;
                }
                LinkedList<TreeItem<T>> children = cur.getChildren();
                if (children.size() > 0) {
                    for (TreeItem child : children) {
                        queue.add(child);
                    }
                }
                prev = cur;
            }

            // Example: children [a, b]; for b the item polled just before it is a; for a it is the
            // parent itself, returned only if its level equals a's.
            if (prev != null) {
                if (prev.getLevel() != node.getLevel()) {
                    return null;
                }
            }

            return prev;
        }
        return null;
    }

    /**
     * Starts at the node's parent, not the node. For each ancestor it chains findPrevSibling and
     * adds every item in that run, then moves up through the tree root, whose lookup gives null.
     * With siblings [A, B, C] and ancestor A, it adds B and then C.
     */
    public ArrayList<TreeItem<T>> collectPrecedingNodes(TreeItem<T> node) {
        ArrayList<TreeItem<T>> nodes = new ArrayList<>();
        TreeItem<T> root = node.getParent();
        while (root != null) {
            TreeItem<T> prev = findPrevSibling(root);
            while (prev != null) {
                nodes.add(prev);
                prev = findPrevSibling(prev);
            }
            root = root.getParent();
        }
        return nodes;
    }

    /**
     * Mirrors collectPrecedingNodes with findNextSibling, so for ancestor C among [A, B, C] it
     * adds B and then A.
     */
    public ArrayList<TreeItem<T>> collectFollowingNodes(TreeItem<T> node) {
        ArrayList<TreeItem<T>> nodes = new ArrayList<>();
        TreeItem<T> root = node.getParent();
        while (root != null) {
            TreeItem<T> prev = findNextSibling(root);
            while (prev != null) {
                nodes.add(prev);
                prev = findNextSibling(prev);
            }
            root = root.getParent();
        }
        return nodes;
    }

    /**
     * The stack pops the last pushed child first, so siblings are visited in reverse list order.
     * arg goes unchanged to every visit, and with no listener the walk still runs but has no
     * effect.
     */
    public void visitDepthFirst(int arg) {
        Stack<TreeItem<T>> stack = new Stack<>();
        stack.add(getRoot());
        while (!stack.isEmpty()) {
            TreeItem<T> node = stack.pop();
            if (listener != null) {
                listener.visit(arg, node);
            }
            LinkedList<TreeItem<T>> children = node.getChildren();
            for (TreeItem<T> child : children) {
                stack.add(child);
            }
        }
    }

    /**
     * Visits level by level, with siblings in list order.
     */
    public void visitBreadthFirst(int arg) {
        Deque<TreeItem<T>> queue = new ArrayDeque<>();
        queue.add(getRoot());
        while (!queue.isEmpty()) {
            TreeItem<T> node = queue.poll();
            if (listener != null) {
                listener.visit(arg, node);
            }
            LinkedList<TreeItem<T>> children = node.getChildren();
            if (children.size() > 0) {
                for (TreeItem child : children) {
                    queue.add(child);
                }
            }
        }
    }

    public void setListener(NodeVisitor<TreeItem<T>> listener) {
        this.listener = listener;
    }

}
