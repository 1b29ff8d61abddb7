/*
 * Declares, as an abstract base, the operations a board file source must offer: loading, listener
 * attachment, page and folder lookup, sorting, member handling, moving, copying, creating and
 * deleting entries, and URL building. The only concrete code is the constructor, which hands the
 * client session to BoardPageList; every other method is left to subclasses, so the class holds no
 * state of its own and fixes no call order. Through the interfaces it implements, one instance can
 * serve as a response callback, provider, URL resolver, page context and progress listener, and
 * can be passed wherever any of those roles is expected.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.listener.ProgressListener;
import com.belrazo.binder.transport.ResponseCallback;

import java.util.List;

public abstract class BinderFileSource extends BoardPageList implements ResponseCallback, Provider, UrlResolver, PageContext, ProgressListener {

    /**
     * Nested sort keys; the sort-related methods below take and return BoardObject.AccessType, not
     * this enum.
     */
    public enum SortOrder {
        Date, Name, User
    }

    /**
     * Passes the session straight to BoardPageList; this is the only constructor, so every
     * subclass must call it with a session.
     */
    public BinderFileSource(BinderClient session) {
        super(session);
    }

    public abstract void reload();
    /**
     * Listeners are tied to a BoardItem; attach has a second overload with an extra flag, and
     * detach and notifyChanged take the same listener and item pair.
     */
    public abstract void attach(BinderListener binderListener, BoardItem targetBoard);

    public abstract void attach(BinderListener binderListener, BoardItem user, boolean includeUserFiles);

    public abstract void detach(BinderListener binderListener, BoardItem targetBoard);

    public abstract void notifyChanged(BinderListener binderListener, BoardItem binderBoard);

    public abstract void addListener(BinderListener binderListener);

    public abstract String getName2();

    public abstract String getPath();

    public abstract String getOwnerId();

    /**
     * compareOrder accepts the same AccessType type that this method returns.
     */
    public abstract BoardObject.AccessType getSortOrder();

    public abstract boolean isLoaded();

    public abstract boolean isReadOnly();

    public abstract int compareOrder(BoardObject.AccessType order);

    public abstract boolean isEmpty();

    public abstract int getCount();

    /**
     * findEntry and createEntry map a Page to a BasePageHolder, and removeEntry takes such a
     * holder; only createEntry receives a BoardEventListener.
     */
    public abstract BasePageHolder findEntry(Page item);

    public abstract BasePageHolder createEntry(Page item, BoardEventListener listener);

    public abstract void removeEntry(BasePageHolder env);

    public abstract List<Page> listEntries();

    public abstract List<Page> listChildren(Page entry);

    public abstract String resolvePath(String method);

    public abstract Page getEntryById(long id);

    public abstract PageGroup getFolderById(long id);

    public abstract Page findEntryByName(String name);

    public abstract List<BoardMember> listMembers();

    /**
     * The three sortNames overloads take one, two or three string lists, and the sort key and
     * direction flag sit at different positions in each, so arguments must be matched to the exact
     * signature.
     */
    public abstract int sortNames(List<String> filePaths, BoardObject.AccessType sortOrder, String page);

    public abstract int sortNames(List<String> filePaths, List<String> versionNames, BoardObject.AccessType sort, String method, boolean asc);

    public abstract int sortNames(List<String> filePaths, List<String> filePaths2, List<String> versionNames, String method, boolean ascending, BoardObject.AccessType sort);

    public abstract int sortMembers(BoardMember member, BoardObject.AccessType oldIndex);

    public abstract int addMember(BoardMember member);

    public abstract int countMembers(String method);

    public abstract int getTotal();

    /**
     * moveEntries and copyEntries each have overloads keyed by a String or by a target BoardItem;
     * the widest moveEntries form also takes PageGroup selections and a parent Page.
     */
    public abstract int moveEntries(List<Page> objects, String method, boolean active);

    public abstract int moveEntries(List<Page> objects, BoardItem targetUser, boolean move);

    public abstract int moveEntries(List<Page> selected, List<PageGroup> selectedGroups, BoardItem targetUser , Page parent, boolean includeFiles);

    public abstract int copyEntries(List<Page> objects, String method, boolean active);

    public abstract int copyEntries(List<Page> objects, BoardItem targetUser, boolean move);

    public abstract int createFolder(String folderName, String target, long boardId, BoardItem parent);

    public abstract int deleteEntry(Page folder);

    public abstract String getThumbnailUrl(Page item, int width, int height);

    public abstract String buildUrl(String method, Page item);

    /**
     * The createFile overloads differ in return type: the first returns a Page, the other two a
     * String.
     */
    public abstract Page createFile(String versionId, long fileSize, long parentBoardId, String name, Page parent);

    public abstract String createFile(String versionId, long conversationId, long boardId, String name, String method, long fileSize, Page parent);

    public abstract String createFile(String versionId, long conversationId, long fileType, String name, String method, String fileId, long fileSize, Page parent);

    public abstract int handleEvent(String versionId, Page entry, Object action);

    public abstract int getSize();

    public abstract int addNames(List<String> names, String path);

    public abstract int addEntries(List<Page> environments);

    public abstract int addEntries(List<Page> entries, List<String> names, String fieldName);

    public abstract Page findChild(List<Page> children, String name, Page e);

    public abstract void setActive(boolean active);

    public abstract Comment openFile(String result, String name, long size, String method);

    public abstract String formatEntry(Page entry, ProgressListener listener);

    public abstract List<FeedItem> listPages();

    public abstract FeedItem getPage(String pageInfo);

    public abstract void updatePage(FeedItem page, String pageName, long intId);

    public abstract boolean isBusy();

    public abstract int setSyncing(boolean syncing);

    public abstract void setEnabled(boolean enabled);

    public abstract boolean isVisible();

    public abstract int addPage(FeedItem page, BoardItem targetBoard);

    public abstract int addEntryTo(Attachment entry, BoardItem board);

    public abstract int handleRequest(String method, Object target, String name);

    public abstract boolean isPending();

    public abstract BoardItem getUser();

    public abstract String getLabel();

    public abstract int addUser(BoardItem board);

    public abstract long getCreatedTime();

    public abstract long getModifiedTime();

    public abstract int renameEntry(Page env, String newName);

    public abstract int addEntry(Attachment entry);

    public abstract List<TodoItem> listFolders();

    public abstract List<TodoItem> listFiles();

    public abstract TodoItem getFolder(String folderId);

    public abstract int addFolder(TodoItem folder);

    public abstract BaseTodoManager openFolder(TodoItem folder, TodoListener listener);

    public abstract void removeFolder(TodoItem folder);

    public abstract int setFolderFlag(TodoItem folder, boolean flag);

    /**
     * setFolderFlag and setFolderFlag2 have the same parameter shape and int result.
     */
    public abstract int setFolderFlag2(TodoItem todoItem, boolean b);

    public abstract TodoItem findFolder(long folderId);

    public abstract int addFolderTo(TodoItem folder, BoardItem board);

    public abstract int moveFolder(TodoItem folder, TodoItem parent);

    public abstract int removeFolders(List<TodoItem> folderList);

    public abstract PageGroup getBookmark(String id);

    public abstract int deleteEntries(List<Page> object);

    public abstract int getPendingCount();

    public abstract String getStatus();

    public abstract int getRank(String abc);

    public abstract int deleteFolder(TodoItem folder);
}
