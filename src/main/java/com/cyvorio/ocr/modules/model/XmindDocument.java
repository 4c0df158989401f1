/*
 * Reads a document from JSON into a list of top-level MindNode entries and one NodeTree. The
 * constructor makes a hidden root node outside any tree and wraps it as the tree's root item.
 * fromJson then attaches each "node" entry under that item, numbers the entries from 1 and marks
 * each one done or pending from the size of "doneNodeIds". Every call to fromJson appends to nodes
 * and to the tree without clearing what earlier calls added.
 */
package com.cyvorio.ocr.modules.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class XmindDocument implements Serializable {
    public String xmindId;
    public int unit;
    public String examples;
    public String title;
    public boolean hasDoneNodes = false;
    public ArrayList<MindNode> nodes = new ArrayList<>();
    public TreeItem<MindNode> rootItem;
    public NodeTree<MindNode> tree;

    public XmindDocument() {
        // Built with no tree because the tree does not exist yet; its item is made on the next
        // lines and becomes the root.
        MindNode rootNode = new MindNode(null, null);
        rootNode.isHiddenRoot = true;
        rootItem = new TreeItem<>(rootNode);
        tree = new NodeTree<>(rootItem);
    }

    public void fromJson(JSONObject xmindObj) {
        if (xmindObj != null) {
            xmindId = xmindObj.optString("xmindId");
            unit = xmindObj.optInt("unit");
            examples = xmindObj.optString("examples");
            title = xmindObj.optString("title");

            JSONArray doneNodeIds = xmindObj.optJSONArray("doneNodeIds");
            int doneCount = 0;
            if (doneNodeIds != null && doneNodeIds.length() > 0) {
                doneCount = doneNodeIds.length();
            }
            JSONArray nodeObjArray = xmindObj.optJSONArray("node");
            if (nodeObjArray != null && nodeObjArray.length() > 0) {
                // Only the number of done ids is used, not the ids themselves; hasDoneNodes is
                // true only when that number equals the node count.
                hasDoneNodes = doneCount == nodeObjArray.length();
                for (int i = 0; i < nodeObjArray.length(); i++) {
                    JSONObject mindNodeObj = nodeObjArray.optJSONObject(i);
                    MindNode mindNode = new MindNode(tree, rootItem);
                    mindNode.isRoot = true;
                    mindNode.index = i + 1;
                    mindNode.fromJson(mindNodeObj);
                    // With no done ids, only the first node is open and all the others are
                    // pending.
                    if (doneCount == 0) {
                        if (i == 0) {
                            mindNode.isPending = false;
                        } else {
                            mindNode.isPending = true;
                        }
                    } else {
                        // Example with 4 nodes and 2 done ids: nodes 0 and 1 are done, node 2 is
                        // neither done nor pending, and node 3 is pending.
                        mindNode.isDone = i < doneCount;
                        mindNode.isPending = i > doneCount;
                    }
                    nodes.add(mindNode);
                }
            }
        }
    }
}
