/*
 * Wraps a BoardItem3 for the grid adapter, keeping a selected flag and a snapshot of its page,
 * member and comment counts.
 */
package com.belrazo.binder.category;

import com.belrazo.binder.board.BoardItem3;

public class BinderItem {
	private BoardItem3 binder = null;

	private int pageCount = -1;
	private int memberCount = -1;
	private int commentCount = -1;

	private boolean selected = false;

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSelected() {
		return selected;
	}

	public BinderItem(BoardItem3 binder) {
		this.binder = binder;
		refreshCounts();
	}

	/**
	 * The counts stay -1 while the board is null. The constructor and setBinder call this, and the
	 * grid calls it again when an item is opened.
	 */
	protected void refreshCounts() {
		if (binder != null) {
			pageCount = (int) binder.getPageCount();
			memberCount = (int) binder.getMemberCount();
			commentCount = (int) binder.getCommentCount();
		}
	}

	public void setBinder(BoardItem3 binder) {
		this.binder = binder;
		refreshCounts();
	}

	public BoardItem3 getBinder() {
		return binder;
	}

}
