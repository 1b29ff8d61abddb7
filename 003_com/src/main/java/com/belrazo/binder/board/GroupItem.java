/*
 * Wraps one group's BoardNoteList message as a tree node whose children are FileItem nodes created
 * by loadFiles. setGroup must be called before getType, getTitle, getId and compareTitle, since
 * they read the message without a null check. getChildren stays null until loadFiles has run, and
 * each child node is loaded collapsed with this group's id as its agent id.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.board.BinderTypes.OsType;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.board.BoardProto.Access;
import com.belrazo.board.BoardProto.BoardNoteList;

import java.util.List;

public class GroupItem extends TreeNode {
	private BinderSession app = null;
	private BoardNoteList group = null;
	private boolean loaded = false;
	private Object extra = null;

	
	private FeedParent previewer = null;
	
	public void setPreviewer(FeedParent previewer) {
		this.previewer = previewer;
	}
	
	public GroupItem(BinderSession app) {
		this.app = app;
	}

	public void setGroup(BoardNoteList itemIn) {
		this.group = itemIn;
	}

	/**
	 * Replaces all children on every call and marks the group loaded, which makes getChildren
	 * return the list from then on.
	 */
	public void loadFiles(Access item) {
		super.clearChildren();

		for (Access fileItem : item.getChildrenList()) {
			FileItem file = new FileItem(this.app);
			file.setPreviewer(previewer);
			file.load(fileItem, getId(), false);
			super.addChild(file);
		}

		this.loaded = true;
	}

	public OsType getType() {
		// Maps the settings enum by constant name, so a message value with no OsType constant of
		// the same name throws IllegalArgumentException.
		return OsType.valueOf(this.group.getSettings().getOsType().name());
	}

	/**
	 * Asks the heartbeat for member access using this group's id; an empty id gives false without
	 * asking.
	 */
	public boolean isOwnGroup() {
		return !StringUtils.isEmpty(getId()) ? this.app.getHeartbeat().getMemberAccess(
				getId()) : false;
	}

	public String getTitle() {
		return this.group.getSettings().getDescription();
	}

	/**
	 * Otherwise the titles are compared ignoring case, and a non-empty title sorts after an empty
	 * one.
	 */
	public int compareTitle(GroupItem another) {
		// An empty title sorts first; two empty titles are equal.
		if (StringUtils.isEmpty(getTitle())) {
			return StringUtils.isEmpty(another.getTitle()) ? 0 : -1;
		}
		return StringUtils.isEmpty(another.getTitle()) ? 1 : getTitle()
				.compareToIgnoreCase(another.getTitle());
	}

	@Override
	public List<TreeNode> getChildren() {
		if (!loaded) {
			return null;
		}

		return super.getChildren();
	}

	public String getId() {
		return this.group.getSettings().getName();
	}

	/**
	 * Unlike the other getters, this one also handles a missing group or settings message, and
	 * returns false in that case.
	 */
	public boolean isFavorite() {
	
		return this.group == null || !this.group.hasSettings() ? false : this.group
				.getSettings().getFavorite();
	}
}
