/*
 * Declares the operations a concrete binder must supply on top of BinderModel: listing page groups
 * and their pages, locating pages by name or group, adding and removing resources by path,
 * renaming, reordering and regrouping pages, sharing, invitations, and hiding or showing entries.
 * Subclasses must also act as a transport ResponseCallback, a BoardResolver and a
 * ProgressListener, so one object answers requests, resolves board files and receives progress.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.progress.ProgressListener;
import com.belrazo.binder.transport.ResponseCallback;

import java.util.List;

/**
 * The binder
 */
public abstract class Binder extends BinderModel implements ResponseCallback,BoardResolver,ProgressListener {
    public Binder(BinderClient app) {
        super(app);
    }

    public abstract void setListener(BinderListener listener);

    public abstract List<CategoryItem> getPageGroups();

    public abstract List<BoardItem> getPagesInGroup(CategoryItem pg);

    public abstract int getPageCountInGroup(CategoryItem pg);

    public abstract List<BoardItem> getAllPages();

    public abstract CategoryItem getGroupOfPage(BoardItem page);

    public abstract int getPageIdByName(String fileName);

    public abstract int addResourceByPath(String path, String annotation);

    public abstract int removeResourceByPath(String path);

    public abstract int renamePage(BoardItem page, String newName);

    public abstract int addPageToGroup(BoardItem page, String name);

    public abstract int removePageFromGroup(BoardItem page, String name);

    public abstract int getPageIndex(BoardItem page);

    public abstract int movePageUp(BoardItem page);

    public abstract int movePageDown(BoardItem page);

    /**
     * Both sharing calls take a BoardRole and a notify flag with a message; inviteUser can also
     * scope access by page ids and page group ids given as strings.
     */
    public abstract int sharePage(BoardItem page, PageTypes.BoardRole role, List<String> users, List<String> emails, boolean notify, String msg);

    public abstract int inviteUser(String email, PageTypes.BoardRole role, List<String> notes, List<String> pageIds, List<String> pageGroupIds, String msg, boolean notify);

    public abstract int removeEntry(String name);

    public abstract int renamePageGroup(CategoryItem pg, String newName);

    public abstract int deletePageGroup(CategoryItem pg);

    public abstract int movePageToGroup(BoardItem page, CategoryItem pg);

    public abstract int hideEntry(String pageId);

    public abstract int showEntry(String pageId);

}
