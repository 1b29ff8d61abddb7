/*
 * Represents one file entry (an Access message) as a tree node. A node can be loaded in two ways:
 * collapsed, where load stores its entry and agent id, or expanded, where load rebuilds its child
 * nodes from the message's children. Each child stores this node's path in its fileName, so that
 * getPath can join parent and source with a backslash. getChildren returns null until an expanded
 * load has run. Preview paths are either stored URLs or paths requested from the previewer for a
 * 100 by 100 image.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.board.BinderTypes.EntryType;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.Access;

import java.io.UnsupportedEncodingException;
import java.util.List;

public class FileItem extends TreeNode {
	private static final TagLogger log = TagLogger
			.forClass(FileItem.class);

	private Object extra = null;
	private String agentId = null;
	private Access entry = null;
	
	private String iconUrl = null;
	private String previewUrl = null;
	private FeedParent previewer = null;
	private BinderSession app = null;

	private boolean expanded = false;
	
	public void setPreviewer(FeedParent previewer) {
		this.previewer = previewer;
	}
	
	public FileItem(BinderSession app) {
		this.app = app;
	}

	public String getAgentId() {
		return agentId;
	}

	/**
	 * A collapsed load (expanded false) stores the entry and agent id. An expanded load leaves
	 * both untouched and only replaces the children. The node therefore needs a collapsed load
	 * first, so that getPath and agentId are set for the children it creates.
	 */
	public void load(Access item, String agentId, boolean expanded) {
		if (!expanded) {
			this.agentId = agentId;
			this.entry = item;
		} else {
			super.clearChildren();

			for (Access access : item.getChildrenList()) {
				FileItem itemFile = new FileItem(app);
				itemFile.setPreviewer(previewer);
				
				Access newAccess;
				Access.Builder builder = Access.newBuilder();
				// Each child message is copied and its fileName is overwritten with this node's
				// path. For example, a parent with fileName "docs" and source "a" gives children
				// the fileName "docs\a". buildPartial builds the copy without checking required
				// fields.
				builder.mergeFrom(access);
				// children carry this item's path as their parent
				builder.setFileName(getPath());
				newAccess = builder.buildPartial();
				
				// Children inherit this node's agent id and previewer, and they load collapsed, so
				// they have no children of their own until they are expanded.
				itemFile.load(newAccess, this.agentId, false);
				super.addChild(itemFile);
			}
		}

		this.expanded = expanded;
	}
	
	/**
	 * Requires a loaded entry; the source name is appended to the given URL to keep the copied
	 * file separate for each entry.
	 */
	public void setIconUrl(String iconUrl) {
		// Requires a loaded entry. Example: "icon" with source "a.txt" becomes "icon_a.txt", and
		// the downloaded file is copied to the suffixed path.
		this.iconUrl = iconUrl + "_" + entry.getSource();
		this.app.getLocalStorage().copyFile(iconUrl, this.iconUrl);
	}
	
	/**
	 * Same naming and copy steps as setIconUrl, applied to the preview.
	 */
	public void setPreviewUrl(String previewUrl) {
		this.previewUrl = previewUrl + "_" + entry.getSource();
		this.app.getLocalStorage().copyFile(previewUrl, this.previewUrl);
	}
	
	/**
	 * A URL stored by setPreviewUrl wins. Without a previewer, the result is an empty string. If
	 * URL encoding of the path fails, the error is logged and null is returned.
	 */
	public String getPreview() {
		
		if (this.previewUrl != null) {
			return this.previewUrl;
		}
		
		if (this.previewer == null) {
			return "";
		}
		
		String previewString = null;
		String resUrl;
		
		try {
			resUrl = "/agent/" + this.agentId + "/preview" + "?path=" + StringUtils.urlEncode(getPath(), "utf-8") + "&width=" + 100 + "&height=" + 100;
		} catch (UnsupportedEncodingException e) {
			log.error(e.getMessage());
			resUrl = null;
		}
		
		if (resUrl != null) {
			previewString = this.previewer.invoke(null, resUrl, this);
		}
		
		return previewString;
	}

	/**
	 * Returns null for a node that has not had an expanded load, even if children were added
	 * another way.
	 */
	@Override
	public List<TreeNode> getChildren() {
		if (!expanded) {
			return null;
		}
		
		return super.getChildren();
	}

	/**
	 * Example: fileName "docs" and source "a.txt" give "docs\a.txt"; without a fileName, only
	 * "a.txt" is returned.
	 */
	public String getPath() {
		if (this.entry == null) {
			return null;
		}
		
		if (this.entry.hasFileName() && !StringUtils.isEmpty(this.entry.getFileName())) {
			return this.entry.getFileName() + "\\" + this.entry.getSource();
		} else {
			return this.entry.getSource();
		}
	}
	
	/**
	 * A non-empty targetId is preferred as the display name over the source.
	 */
	public String getName() {
		if (this.entry == null) {
			return null;
		}
		
		if (this.entry.hasTargetId() && !StringUtils.isEmpty(this.entry.getTargetId())) {
			return this.entry.getTargetId();
		} else {
			return this.entry.getSource();
		}
	}
	
	public boolean isPreviewable() {
		if (entry == null) {
			log.debug("ENTRY: isPreviewable, name=" + getName() + ", previewable=" + false);
			return false;
		}
		
		return entry.getVisible();
	}
	
	public EntryType getType() {
		if (this.entry == null || !this.entry.hasEntryType()) {
			return null;
		}
		
		// The message enum is mapped by constant name, so valueOf throws IllegalArgumentException
		// if EntryType lacks a constant with the same name.
		return EntryType.valueOf(this.entry.getEntryType().name());
	}
	
	public long getSize() {
		return this.entry == null ? 0 : this.entry.getCount();
	}
	
	public long getModifiedTime() {
		// The offset is scaled by 1000; for example, an offset of 1700 gives 1700000.
		return this.entry == null ? 0 : this.entry.getOffset() * 1000L;
	}

}
