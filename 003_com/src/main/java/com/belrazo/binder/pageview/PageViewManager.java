/*
 * Process-wide singleton that holds the current page-view context: a source board, a loader, a
 * fetcher, and a primary and secondary page. Setters only store references. Setting the source to
 * null or calling clear also calls cleanup on the loader and drops it. clear resets every field,
 * so callers must set everything again before the next page view.
 */
package com.belrazo.binder.pageview;

import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.PageItem;

/**
 * The PageViewManager is to support Page View.
 */
public class PageViewManager {
    private BoardItem3 pageSource;
    private BoardBase pageLoader;
    private BoardNode pageFetcher;
    private PageItem primaryPage;
    private PageItem secondaryPage;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static PageViewManager instance = null;

    private PageViewManager() {
        // empty constructor
    }

    /**
     * The lock is taken only while no instance exists, and the second null check stops two racing
     * first callers from each creating one.
     */
    public static PageViewManager getInstance() {
        if (instance == null) {
            synchronized (PageViewManager.class) {
                if (instance == null) {
                    instance = new PageViewManager();
                }
            }
        }
        return instance;
    }

    public PageItem getPrimaryPage() {
        return this.primaryPage;
    }

    public void setPrimaryPage(PageItem page) {
        this.primaryPage = page;
    }

    public BoardItem3 getPageSource() {
        return this.pageSource;
    }

    public void setPageSource(BoardItem3 pageSource) {
        this.pageSource = pageSource;
        // Dropping the source also disposes of the loader, because a loader is meaningless without
        // its source.
        if (pageSource == null && pageLoader != null) {
            pageLoader.cleanup();
            pageLoader = null;
        }
    }

    public BoardNode getPageFetcher() {
        return pageFetcher;
    }

    public void setPageFetcher(BoardNode boardLoader) {
        pageFetcher = boardLoader;
    }

    public PageItem getSecondaryPage() {
        return secondaryPage;
    }

    public void setSecondaryPage(PageItem page) {
        secondaryPage = page;
    }

    public void clear() {
        pageFetcher = null;
        pageSource = null;
        primaryPage = null;
        secondaryPage = null;
        // The loader is cleaned up before its reference is released, and the null check keeps
        // repeated clear calls harmless.
        if (pageLoader != null) {
            pageLoader.cleanup();
            pageLoader = null;
        }
    }
}
