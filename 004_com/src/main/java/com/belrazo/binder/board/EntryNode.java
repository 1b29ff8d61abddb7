/*
 * Tree node holding a list of child nodes that is never null; getChildren returns that live list,
 * so edits made by callers change the node.
 */
package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.List;

/**
 * The Tree Node
 */
public class EntryNode {
    public EntryNode() {
        children = new ArrayList<>();
    }

    public void clearChildren() {
        children.clear();
    }

    public void addChild(EntryNode node) {
        children.add(node);
    }

    public List<EntryNode> getChildren() {
        return children;
    }

    private List<EntryNode> children = null;
}
