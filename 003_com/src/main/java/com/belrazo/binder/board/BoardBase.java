package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource;
import com.belrazo.binder.SDKFeatureConfig;
import com.belrazo.binder.resource.ResourceCallback;
import com.belrazo.board.BoardProto;

import java.util.List;

/**
 * Being abstract, this class need not implement the methods of the six interfaces it names. The
 * first concrete subclass must supply any that neither it nor BoardPageManager provides, alongside
 * every abstract method declared below.
 */
public abstract class BoardBase extends BoardPageManager implements GroupSource.RequestCallback, NodeLookup,
        FeedCallback, FeedParent, FeedProvider, ResourceCallback {
    /**
     * Enum constants keep their declaration order, so ordinal() yields Date 0, Name 1 and User 2,
     * and values() lists them in that order. Reordering them changes any ordinal that is stored or
     * compared.
     */
    public enum SortField {
        Date,
        Name,
        User
    }

    /**
     * Subclasses must chain through here so the BinderSession reaches BoardPageManager; this class
     * declares no fields of its own.
     */
    public BoardBase(BinderSession binderSession3) {
        super(binderSession3);
    }

    public abstract void reset();

    public abstract void openBoard(BoardListener listener, BoardItem3 boardItem, boolean loadDetails);

    public abstract void openBoardDefault(BoardListener listener, BoardItem3 boardItem);

    public abstract void closeBoard(BoardListener listener, BoardItem3 boardItem);

    public abstract void refreshBoard(BoardListener listener, BoardItem3 boardItem, boolean isRefresh, boolean loadDetails);

    public abstract void addBoardListener(BoardListener boardListener);

    public abstract void removeBoardListener(BoardListener boardListener);

    public abstract String getBoardId();

    public abstract String getBoardName();

    public abstract String getBoardTitle();

    public abstract int getPageCount2();

    /**
     * The BoardAccess value returned here is the same type passed as order to the search and count
     * methods, and getSortIndex maps such a value to an int.
     */
    public abstract BinderTypes.BoardAccess getSortOrder();

    public abstract boolean isLoaded();

    public abstract boolean isSynced();

    public abstract int getSortIndex(BinderTypes.BoardAccess order);

    public abstract BinderStore2 getPageView(PageItem pageItem);

    public abstract BinderStore2 createPageView(PageItem pageItem, BinderListener binderListener);

    public abstract void removePageView(BinderStore2 binderStore2);

    public abstract List<PageItem> getPages();

    public abstract List<PageItem> getChildPages(PageItem pageItem);

    public abstract String getDisplayName(String uniqueId);

    public abstract boolean canEditPage(PageItem pageItem);

    public abstract PageItem findPageById(String pageId);

    public abstract List<UserProfile> getUsers();

    public abstract UserProfile getCurrentUser();

    public abstract int searchPages(List<String> keywords, BinderTypes.BoardAccess order, String searchId);

    public abstract int searchPagesAdvanced(List<String> keywords, List<String> tags, BinderTypes.BoardAccess order, String searchId, boolean bool);

    /**
     * The three search variants share keywords, order and searchId but in different positions.
     * searchPages and searchPagesAdvanced take order before searchId, while searchPagesFull takes
     * searchId, then globalSearch, and order last.
     */
    public abstract int searchPagesFull(List<String> keywords, List<String> tags, List<String> fileTypes, String searchId, boolean globalSearch, BinderTypes.BoardAccess order);

    /**
     * Searches the board for the keyword; the matches come back as onBoardSearchRequestSuccess.
     */
    public abstract void setKeyword(String keyword);

    public abstract int countUserPagesSorted(UserProfile userProfile, BinderTypes.BoardAccess order);

    public abstract int countUserPages(UserProfile userProfile);

    public abstract int getPageTotal();

    public abstract int movePages(List<PageItem> pageList, long newIndex);

    public abstract int renamePages(List<PageItem> pageList, String name, boolean rename);

    /**
     * Takes the pages out of their group (PagesFragment's ungroup): a group is the pages sharing
     * a signature (getChildPages), so each page is sent with an empty one.
     */
    public abstract int ungroupPages(List<PageItem> pageList);

    public abstract int copyPagesTo(List<PageItem> pageList, BoardItem3 board, boolean clearRelations);

    public abstract int attachFilesToPages(List<PageItem> pageList, List<PageGroupItem> groupItemList, BoardItem3 board, PageItem pageItem, boolean isCreated);

    public abstract int uploadFile(String path, String name, long fileKey, BoardItem3 board);

    public abstract int getPageIndex(PageItem pageItem);

    public abstract int deletePages(List<PageItem> pageList);

    public abstract int setPageProperty(String propertyName, PageItem pageItem, Object value);

    public abstract int getSelectionCount();

    public abstract int addTags(List<String> tagList, String tag);

    public abstract int removePages(List<PageItem> pageList);

    public abstract int tagPages(List<PageItem> pageList, List<String> tagList, String tag);

    public abstract int tagResource(BoardResource boardResource, List<String> tagList, String tag);

    public abstract PageItem replacePage(List<PageItem> pageList, String pageId, PageItem pageItem, BoardNode boardNode);

    public abstract int getTagCount(String tag);

    public abstract void setEditable(boolean editable);

    public abstract PageComment createComment(String name, String comment, long page, String objectId);

    public abstract List<FeedItem> getFeeds();

    public abstract FeedItem getFeedById(String feedId);

    public abstract void updateFeedText(FeedItem feedItem, String text, long timeStamp);

    public abstract int attachFeedToPages(List<PageItem> pageList, FeedItem feedItem);

    public abstract int removeResource(BoardResource boardResource);

    public abstract boolean isBusy();

    public abstract int setHidden(boolean isHidden);

    public abstract void setReadOnly(boolean isReadOnly);

    public abstract boolean hasPendingChanges();

    public abstract int postFeed(FeedItem feedItem, BoardNode boardNode, BoardItem3 boardItem);

    public abstract int addResource(BoardResource boardResource, BoardItem3 boardItem);

    public abstract int sendEvent(String userOrEmail, Object data, String boardId);

    public abstract boolean isMember();

    public abstract int getMemberCount();

    public abstract BoardItem3 getSession();

    public abstract String getRequestId();

    public abstract int joinSession(BoardItem3 boardItem);

    public abstract long getCreatedTime();

    public abstract long getUpdatedTime();

    public abstract int setPageTitle(PageItem pageItem, String title);

    public abstract int removeFeed(FeedItem feedItem);

    public abstract List<BoardItem> getTodos();

    public abstract List<BoardItem> getCompletedTodos();

    public abstract BoardItem getTodoById(String todoId);

    public abstract int addTodo(BoardItem boardItem);

    public abstract SessionController openTodoDetail(BoardItem boardItem, SessionStateListener listener);

    public abstract BoardItem getTodoAt(long position);

    public abstract int setTodoDone(BoardItem boardItem, boolean isDone);

    public abstract int setTodoPending(BoardItem boardItem, boolean isPending);

    public abstract void deleteTodo(BoardItem boardItem);

    public abstract int removeTodo(BoardItem boardItem);

    public abstract int assignTodo(BoardItem boardItem, BoardItem3 boardItem3);

    public abstract int moveTodo(BoardItem boardItem, BoardItem todoForHighlight);

    public abstract int reorderTodos(List<BoardItem> todoList);

    public abstract PageGroupItem getFileById(String fileId);

    public abstract PageGroupItem getFileOfPage(PageItem pageItem);

    public abstract int getFileCount();

    public abstract FeedItem findFeedByResource(BoardProto.Activity2 activity2);

    public abstract FeedItem getFeedAt(long pos);

    public abstract String getLastError();

    public abstract int deleteFile(String fileId);

    public abstract List<FeedItem> getFeedsOfPage(PageItem pageItem);

    public abstract List<BoardNode> getSubFolders(BoardNode boardNode);

    public abstract List<PageGroupItem> getFilesInFolder(BoardNode boardNode);

    public abstract int createFolder(String name, BoardNode boardNode);

    public abstract int renameFolder(BoardNode boardNode, String newName);

    public abstract int setFolderShared(BoardNode boardNode, boolean isShared);

    public abstract int deleteFolder(BoardNode boardNode);

    public abstract int removeFile(PageGroupItem pageGroupItem);

    /**
     * files is a raw List, as it is in attachFilesWithTags, so the compiler checks nothing about
     * its elements.
     */
    public abstract int linkPagesToFiles(List files, List<PageItem> pageList);

    public abstract int attachFilesWithTags(List files, List<PageItem> pageList, List<String> tagList, String tag);

    public abstract int moveFiles(List<PageGroupItem> fileList, BoardNode boardNode, BoardItem3 boardItem);

    public abstract int renameFile(PageGroupItem pageGroupItem, String name);

    public abstract int deleteFiles(List<PageGroupItem> fileList);

    public abstract int copyFiles(List<PageGroupItem> fileList, BoardNode boardNode, BoardItem3 boardItem);

    public abstract List<PageItem> getPagesInFolder(BoardNode boardNode);

    public abstract PageGroupItem createFile(BoardNode boardNode, int width, int height, String latestPage);

    public abstract PageGroupItem createNamedFile(String name, BoardNode boardNode, String latestPage);

    public abstract PageGroupItem createFileWithSize(String name, String path, int width, int height, String latestPage, BoardNode boardNode);

    public abstract PageGroupItem createFileWithSizeLong(String name, String path, long width, long height, String latestPage, BoardNode boardNode);

    public abstract PageGroupItem createFileWithMeta(String name, String path, long width, long height, String latestPage, String extension, BoardNode boardNode);

    public abstract PageGroupItem createFileWithMetaAndSize(String name, String path, long width, long height, String latestPage, String extension, long pageSize, BoardNode boardNode);

    /**
     * Argument order differs from createFileWithMetaAndSize: here width and height come before
     * path, and extension comes before latestPage. Since path, extension and latestPage are all
     * Strings, swapping them between the two methods still compiles.
     */
    public abstract PageGroupItem createFileFromStream(String name, long width, long height, String path, String extension, String latestPage, long imageSize, BoardNode boardNode);

    public abstract int addPagesToFolder(List<PageItem> pageList, BoardNode boardNode, BoardItem3 boardItem, boolean isCreated, boolean bool);

    public abstract String getBoardUrl();

    public abstract String getBoardOwnerName();

    /**
     * The binder's email address as BinderDetailsFragment shows it: ownerName@host with a
     * configured host, else the board URL (ChatFragment2's email-to-binder screen).
     */
    public String getBinderEmail() {
        // The host is fetched from the config singleton on every call; nothing is cached in this
        // class.
        String host = SDKFeatureConfig.getInstance().getBinderEmailHost();
        if (host != null && host.length() > 0) {
            // String concatenation turns a null owner name into the literal text "null" before the
            // "@".
            return getBoardOwnerName() + "@" + host;
        }
        // The URL is returned as the subclass gives it, with no "@" or host added.
        return getBoardUrl();
    }

    /**
     * Checks a new binder name before a rename (PagesFragment): 10000 when it holds text other
     * than blanks, else 400, the code the binder list gives a missing name.
     */
    public int checkBinderName(String name) {
        // The null test runs first, so trim() is never called on null. trim() strips only
        // characters up to U+0020, so "   " gives 400, " a " gives 10000, and a lone U+00A0
        // no-break space gives 10000.
        if (name == null || name.trim().length() == 0) {
            // Callers compare against this exact value, e.g. checkBinderName(null) returns 400.
            return 400;
        }
        // The name itself is not trimmed or stored; callers keep the raw string, surrounding
        // spaces included.
        return 10000;
    }

    public abstract PageGroupItem getFileOfResource(BoardResource boardResource);

    public abstract List<PageGroupItem> getFilesByIds(List<Long> fileIds);

    public abstract PageItem getPageByKey(Object key);

    public abstract PageGroupItem getFileByKey(Object key);

    public abstract String getFileUrl(PageGroupItem pageGroupItem);

    public abstract String getFileName(String fileId);

    public abstract String getFilePath(PageGroupItem pageGroupItem);

    public abstract int requestResourcePublicViewUrl(BoardResource boardResource);

    public abstract void setAnnotating(boolean annotating);

    public abstract int tagFiles(List<PageGroupItem> fileList, String tag);

    public abstract int addPagesToFolderWithTag(List<PageItem> pageList, BoardNode boardNode, BoardItem3 boardItem, boolean isCreated, boolean bool, String tag);

    public abstract List<BoardInfo> getTags();

    public abstract int addTag(String tag, String tag2);

}
