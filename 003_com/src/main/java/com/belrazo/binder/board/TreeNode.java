/*
 * Holds an ordered list of child nodes that subclasses fill with clearChildren and addChild and
 * may hide by overriding getChildren.
 */
package com.belrazo.binder.board;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private List<TreeNode> children = null;
	
	public TreeNode() {
		children = new ArrayList<TreeNode>();
	}
	
	public void clearChildren() {
		this.children.clear();
	}
	
	public void addChild(TreeNode item) {
		this.children.add(item);
	}
	
	/**
	 * Returns the list itself rather than a copy, so changes made through it alter this node's
	 * children.
	 */
	public List<TreeNode> getChildren() {
		return this.children;
	}

}
