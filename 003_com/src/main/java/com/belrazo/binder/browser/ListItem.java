package com.belrazo.binder.browser;

import android.text.TextUtils;

import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.util.BinderDisplayUtils;

/**
 * A section row sets section, with header marking Folders rather than Files. A folder row sets
 * header only. A file or page row sets neither flag.
 */
public class ListItem<T> {

	private String title;
	private boolean header;
	private boolean section;
	private T item;
	private int index;
	private double progress = 0.0;

	// true by default
	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setProgress(double value) {
		progress = value;
	}

	public double getProgress() {
		return progress;
	}

	public ListItem(String title) {
		super();
		this.title = title;
	}

	/**
	 * Create section header
	 * @param title
	 * @return
	 */
	public static ListItem createSection(String title,
										 boolean folders) {
		// Passing folders=true sets the header flag, which sorts this section first and gives it
		// stable id 1.
		ListItem section = new ListItem(title);
		section.setSection(true);
		section.setHeader(folders);
		return section;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public static ListItem ofFolder(BoardNode folder) {
		// Each factory returns null for null input, and the adapter then adds that null row as it
		// is.
		if (folder == null)
			return null;
		ListItem item = new ListItem(folder.getLabel());
		item.setHeader(true);
		item.item = folder;
		return item;
	}

	public static ListItem ofFile(PageGroupItem group) {
		if (group == null)
			return null;

		final String title = BinderDisplayUtils.getPageGroupTitle(group);
		ListItem item = new ListItem(title);
		item.item = group;
		return item;
	}

	public static ListItem ofPage(PageItem page) {
		if (page == null)
			return null;

		// There is no title, so the displayed text comes from getDisplayName(true).
		ListItem item = new ListItem(null);
		item.item = page;
		return item;
	}

	public long getTimestamp() {
		long ts = 0;
		if (item instanceof BoardNode) {
			BoardNode folder = (BoardNode) item;
			ts = folder.getSortKey();
		} else {
			if (item instanceof PageGroupItem) {
				PageGroupItem group = (PageGroupItem) item;
				ts = group.getRevision();
			}
		}

		// Items other than folders and groups, or those with a zero key, get the current time, so
		// repeated calls can differ.
		if (ts == 0)
			ts = System.currentTimeMillis();

		return ts;
	}

	public String getKey() {
		if (item instanceof PageGroupItem) {
			return ((PageGroupItem)item).getPageGroupKey();
		}
		if (item instanceof PageItem) {
			return ((PageItem)item).loadThumbnail();
		}

		return null;
	}

	public BoardResource getFileInfo() {
		if (item instanceof PageGroupItem) {
			PageGroupItem group = (PageGroupItem)item;
			// A selected group gives no file info.
			if (group.isSelected())
				return null;
			return group.createContentView();
		}
		return null;
	}

	/**
	 * @return item kept in this adapter item
	 */
	public T getValue() {
		return item;
	}

	/**
	 * @return whether this row holds a folder
	 */
	public boolean isFolder() {
		return item instanceof BoardNode;
	}

	/**
	 * Check if this item is header (holds folder)
	 * @return
	 */
	public boolean isHeader() {
		return header;
	}

	/**
	 *
	 * @param header
	 */
	public void setHeader(boolean header) {
		this.header = header;
	}

	public String getDisplayName(boolean qualified) {
		// The title takes precedence. The page-type label is used only when qualified is true and
		// the item is a PageItem. The result is never null; the fallback is an empty string.
		if (!TextUtils.isEmpty(title))
			return title;
		if (qualified && item instanceof PageItem) {
			// if qualified name is required return page type
			return BinderDisplayUtils.getPageTypeLabel((PageItem) item);
		}
		return "";
	}

	/**
	 * Set title for item
	 *
	 * @param title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 *
	 * @return
	 */
	public boolean isSection() {
		return section;
	}

	/**
	 * Set flag of section
	 * @param section
	 */
	public void setSection(boolean section) {
		this.section = section;
	}

	public boolean matchesFolder(BoardNode folder) {
		// Identity is checked first, then isSameAs. An item that is not a BoardNode never matches.
		if (item == folder)
			return true;
		if (item instanceof BoardNode)
			return ((BoardNode) item).isSameAs(folder);
		return false;
	}

	public boolean matchesFile(PageGroupItem file) {
		if (item == file)
			return true;

		if (item instanceof PageGroupItem)
			return ((PageGroupItem) item).isSamePageGroup(file);

		return false;
	}

	/**
	 * Get page type or null
	 * @return BinderTypes.PageType or null if not a file
	 */
	public BinderTypes.PageType getPageType() {
		if (!(item instanceof PageItem))
			return null;

		final PageItem pi = (PageItem) item;
		return pi.getPageType();
	}

	/**
	 * Check item is a previewable file
	 * @return
	 */
	public boolean isPreviewable() {
		// Groups count as previewable. Pages do only as image, audio, PDF, video or note, so URL,
		// web and whiteboard pages do not.
		BinderTypes.PageType type = getPageType();
		if (type == null) {
			// might be file group
			return item instanceof PageGroupItem;
		}
		return type == BinderTypes.PageType.PAGE_TYPE_IMAGE
				|| type == BinderTypes.PageType.PAGE_TYPE_AUDIO
				|| type == BinderTypes.PageType.PAGE_TYPE_PDF
				|| type == BinderTypes.PageType.PAGE_TYPE_VIDEO
				|| type == BinderTypes.PageType.PAGE_TYPE_NOTE;
	}

	/**
	 * @return whether this row holds a file the server has not yet given an id (one still being
	 * made from this device)
	 */
	public boolean isLocal() {
		return item instanceof PageGroupItem && ((PageGroupItem) item).isNew();
	}

	/**
	 * @return whether the row's transfer has not yet reached 100 percent
	 */
	public boolean isPending() {
		return progress < 100.0;
	}

	// pages report their own flag, anything else counts as true
	public boolean isLocked() {
		if (item instanceof PageItem) {
			final PageItem pi = (PageItem) item;
			return pi.isNew();
		}
		return true;
	}
}
