/*
 * Builds a tree of mind-map nodes from nested JSON and keeps each node in two places: in its own
 * children list and, when a NodeTree is given, as a TreeItem attached under the parent's item.
 * fromJson recurses through each "childNode" array and hands this node's tree and item to every
 * child, so the whole subtree lands in the same NodeTree.
 */
package com.cyvorio.ocr.modules.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MindNode implements Serializable {
    public String nodeId;
    public String content;
    public boolean isRoot;
    public boolean isPending;
    public boolean isDone;
    public boolean isHiddenRoot;
    public boolean isVisible = true;
    public ArrayList<MindNode> children = new ArrayList<>();
    public TreeItem<MindNode> treeItem;
    public NodeTree<MindNode> tree;
    public int index;

    public MindNode(NodeTree<MindNode> tree, TreeItem<MindNode> pTreeItem) {
        // Without a tree the node is not attached anywhere (used for the hidden root)
        if (tree != null) {
            this.tree = tree;
            treeItem = new TreeItem<>(this);
            tree.addChildren(pTreeItem, treeItem);
        }
    }

    public void fromJson(JSONObject nodeObj) {
        if (nodeObj != null) {
            nodeId = nodeObj.optString("id");
            content = nodeObj.optString("content");
            JSONArray childNode = nodeObj.optJSONArray("childNode");
            if (childNode != null && childNode.length() > 0) {
                for (int i = 0; i < childNode.length(); i++) {
                    JSONObject childNodeObj = childNode.optJSONObject(i);
                    // Each child gets this node's tree and item, so it attaches under this node;
                    // with a null tree the whole subtree stays unattached.
                    MindNode mindNode = new MindNode(tree, treeItem);
                    mindNode.fromJson(childNodeObj);
                    children.add(mindNode);
                }
            }
        }
    }
}
