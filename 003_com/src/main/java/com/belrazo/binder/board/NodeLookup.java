package com.belrazo.binder.board;

/**
 * Resolves board nodes and page-group items by their tag.
 */
public interface NodeLookup {

	/**
	 * Returns null when no node has the tag; callers skip such tags.
	 */
	public BoardNode findNode(String tag);

	/**
	 * Returns null when no item has the tag; callers skip such tags.
	 */
	public PageGroupItem findItem(String tag);
}
