/*
 * Holds the selection of a page that is still pending, by id, object and index, together with a
 * current page index and a dirty flag.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.board.Page;

public class PageSelectionState {
	private Page pendingPage = null;
	private int pendingPageIndex = -1;
	private int pageIndex = -1;
	private String pendingPageId = null;
	private boolean dirty = false;

	/**
	 * Returns every field to its initial state: both indices to -1, the pending id and page to
	 * null, and the dirty flag cleared.
	 */
	public void reset() {
		pendingPageId = null;
		pendingPage = null;
		pendingPageIndex = -1;

		dirty = false;
        pageIndex = -1;
	}
	
	public void markDirty(){
		dirty = true;
	}
	
	public boolean isDirty(){
		return dirty;
	}

    public void setPageIndex(int index) {
        pageIndex = index;
    }

	public int getPageIndex() {
        return pageIndex;
    }
	
	/**
	 * True only when a pending id is set and equals the page's UUID; a null page or an unset
	 * pending id gives false.
	 */
	public boolean matchesPage(Page page) {
		if (page == null) {
			return false;
		}
		return pendingPageId != null && pendingPageId.equals(page.getUuid());
	}

	public String getPendingPageId() {
		return pendingPageId;
	}

	/**
	 * Only the pending id marks the state dirty; setting the pending page or index leaves the flag
	 * unchanged.
	 */
	public void setPendingPageId(String pendingPageId) {
		this.pendingPageId = pendingPageId;
		this.markDirty();
	}

	public Page getPendingPage() {
		return pendingPage;
	}

	public void setPendingPage(Page pendingPage) {
		this.pendingPage = pendingPage;
	}

	public int getPendingPageIndex() {
		return pendingPageIndex;
	}

	public void setPendingPageIndex(int pendingPageIndex) {
		this.pendingPageIndex = pendingPageIndex;
	}
	
}
