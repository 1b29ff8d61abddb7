/*
 * Process-wide holder for the file browser's current folder, page loader, move target, destination
 * and listener, created lazily by getInstance. Callers store these values through the setters.
 * loadPages then hands a file list to the page loader, together with the stored move target and
 * destination. dispatchPages hands a file list to the listener. Both skip silently while their
 * receiver is null, so the matching setters must run first. reset drops every reference and calls
 * cleanup on the page loader before dropping it.
 */
package com.belrazo.binder.browser;

import com.belrazo.binder.board.BoardBase;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.SessionController;

import java.util.List;

/**
 * Class that holds state of file browser and provides access to file and folder operations
 *
 */
public class FileBrowserState {

    private BoardItem3 folder;

    private BoardBase pageLoader;

    private BoardNode currentFolder;
    private BoardItem3 destFolder;
    private BoardNode moveTarget;
    private BoardBase moveLoader;

    private SessionController listener;

    // singleton instance
    private static FileBrowserState instance;

    private FileBrowserState() {

    }

    /**
     * The inner null check makes a thread that waited on the lock reuse the instance another
     * thread just created, instead of building a second one.
     */
    public static FileBrowserState getInstance() {
        if (instance == null) {
            synchronized (FileBrowserState.class) {
                if (instance == null) {
                    instance = new FileBrowserState();
                }
            }
        }
        return instance;
    }

    public BoardItem3 getFolder() {
        return folder;
    }

    public void setFolder(BoardItem3 folder) {
        this.folder = folder;
    }

    public BoardBase getPageLoader() {
        return pageLoader;
    }

    public void setPageLoader(BoardBase pageLoader) {
        this.pageLoader = pageLoader;
    }

    public BoardNode getCurrentFolder() {
        return currentFolder;
    }

    public void setCurrentFolder(BoardNode currentFolder) {
        this.currentFolder = currentFolder;
    }

    public void reset() {
        folder = null;

        currentFolder = null;
        destFolder = null;
        moveTarget = null;
        moveLoader = null;
        listener = null;

        if (pageLoader != null) {
            pageLoader.cleanup();
            pageLoader = null;
        }
    }

    public void setDestFolder(BoardItem3 destFolder) {
        this.destFolder = destFolder;
    }

    public void setMoveTarget(BoardNode moveTarget) {
        this.moveTarget = moveTarget;
    }

    public BoardBase getMoveLoader() {
        return moveLoader;
    }

    public void setMoveLoader(BoardBase moveLoader) {
        this.moveLoader = moveLoader;
    }

    public void setListener(SessionController listener) {
        this.listener = listener;
    }

    /**
     * Uses moveTarget and destFolder as they are at call time, so either is passed as null to
     * moveFiles if its setter was never called or reset ran since.
     */
    public void loadPages(List<PageGroupItem> files) {
        if (pageLoader != null) {
            pageLoader.moveFiles(files, moveTarget, destFolder);
        }
    }

    public void dispatchPages(List<PageGroupItem> files) {
        if (listener != null) {
            listener.removeItems(files);
        }
    }

}
