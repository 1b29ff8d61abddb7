package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.Invite;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines local data object for display board-tree.
 */
public class BoardNode {
	private NodeLookup lookup = null;
	private FeedParent cache = null;
	private BinderSession session = null;

	private BoardNode parent = null;
	private List<BoardNode> children = null;

	/**
	 * save copy of data
	 */
	private Invite node = null;

	// for view-node
	private List<PageGroupItem> items = null;

	public BoardNode(BinderSession session) {
		this.session = session;
	}

	public void init(BoardNode parent, NodeLookup lookup, FeedParent cache) {
		this.parent = parent;
		this.lookup = lookup;
		this.cache = cache;
	}

	/**
	 * @param node
	 */
	public void setNode(Invite node) {
		// A new node drops the cached items and children; both are rebuilt by their getters.
		this.node = node;
		this.items = null;
		this.children = null;
	}

	/**
	 * @return the node
	 */
	public Invite getNode() {
		return node;
	}

	/**
	 * @return the children
	 */
	public List<BoardNode> getChildren() {
		// Rebuilt from the node on every call. Children flagged visible, and tags the lookup does
		// not know, are left out.
		this.children = new ArrayList<BoardNode>();
		for (Invite child : this.node.getChildrenList()) {
			if (child.getVisible()) {
				continue;
			}
			String tag = child.getDescription();
			BoardNode find = this.lookup.findNode(tag);
			if (find == null) {
				continue;
			}
			this.children.add(find);
		}

		return this.children;
	}

	/**
	 * @return the items of this node, sorted
	 */
	public List<PageGroupItem> getItems() {
		this.items = new ArrayList<PageGroupItem>();
		for (BoardInfo tag : node.getTagsList()) {
			// Read-only tags are skipped, as are labels with no item in the lookup.
			if (tag.getReadOnly()) {
				continue;
			}

			String id = tag.getLabel();
			PageGroupItem find = lookup.findItem(id);
			if (find == null)
				continue;

			items.add(find);
		}
		// Orders by scale, then page group id (the group's sequence), both ascending: (1,5) comes
		// before (2,0), and (2,0) before (2,3).
		java.util.Collections.sort(this.items, BoardFeedManager.PAGE_ORDER);
		return items;
	}

	/**
	 * @return the parent
	 */
	public BoardNode getParent() {
		return parent;
	}

	/**
	 * @return board node offset
	 */
	public long getNumericId() {
		if (this.node != null && this.node.hasSize()) {
			return this.node.getSize();
		}
		return 0;
	}

	/**
	 * @return board node id
	 */
	public String getKey() {
		if (this.node != null && this.node.hasDescription()) {
			return this.node.getDescription();
		}
		return null;
	}

	/**
	 * @return board node label
	 */
	public String getLabel() {
		if (this.node != null && this.node.hasName()) {
			return this.node.getName().getName();
		}
		return null;
	}

	/**
	 * For sorting the nodes
	 */
	public long getSortKey() {
		if (this.node != null && this.node.hasOffsetY()) {
			return this.node.getOffsetY();
		}
		return 0;
	}

	/**
	 * @param node
	 * @return whether both refer to the same board node
	 */
	public boolean isSameAs(BoardNode node) {
		if (node == null)
			return false;
		// Numeric ids decide only when both are non-zero. Otherwise keys are compared, and this
		// node's key must not be null.
		if (getNumericId() != 0 && node.getNumericId() != 0)
			return getNumericId() == node.getNumericId();
		return getKey().equals(node.getKey());
	}

	/**
	 * @param data
	 * @return the first leaf below the last top-level node, or null
	 */
	public static Invite findLeaf(BoardInfo7 data) {
		if (data == null)
			return null;
		Invite result = null;
		// Each top-level entry overwrites the result, so the last one decides; an empty list gives
		// null.
		for (Invite child : data.getReactionsList()) {
			result = findFirstLeaf(child);
		}
		return result;
	}

	private static Invite findFirstLeaf(Invite node) {
		// Follows the first child at each level; a node without children is its own leaf.
		for (Invite child : node.getChildrenList()) {
			// pick first child
			return findFirstLeaf(child);
		}
		return node;
	}
}
