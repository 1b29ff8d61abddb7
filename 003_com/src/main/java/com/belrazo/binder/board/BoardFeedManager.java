package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.MainThreadExecutor;
import com.belrazo.binder.UserState;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Annotation2;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.Board;
import com.belrazo.board.BoardProto.BoardEntry;
import com.belrazo.board.BoardProto.BoardFeed;
import com.belrazo.board.BoardProto.BoardInfo3;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardTag;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.Invite;
import com.belrazo.board.BoardProto.Page;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.board.BoardProto.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The board model of the session (BinderSession.createBoardBase): it subscribes to one board's
 * queue through BoardPageManager, keeps the board's users, pages, comments, feeds, to-dos, folders
 * and files as built from the queue's binder, answers the lookups of the items it hands out, and
 * sends the board's requests through BoardRequestSender (getMessageManager) and BoardRequests
 * (getBoardService).
 */
public class BoardFeedManager extends BoardBase {
    private final static TagLogger LOG = TagLogger.forClass(BoardFeedManager.class);

    /**
     * Files by scale, then by page group id (the order BoardNode lists them in).
     */
    public static final Comparator<PageGroupItem> PAGE_ORDER = new Comparator<PageGroupItem>() {
        @Override
        public int compare(PageGroupItem lhs, PageGroupItem rhs) {
            if (lhs.getScale() > rhs.getScale())
                return 1;
            if (lhs.getScale() < rhs.getScale())
                return -1;
            if (lhs.getPageGroupId() > rhs.getPageGroupId())
                return 1;
            if (lhs.getPageGroupId() < rhs.getPageGroupId())
                return -1;
            return 0;
        }
    };

    // The userData of requests whose answer has its own BoardListener callback (see onResponse).
    protected static final String REQUEST_COPY = "COPY_PAGES";
    protected static final String REQUEST_MOVE = "MOVE_PAGES";
    protected static final String REQUEST_COPY_RESOURCE = "COPY_RESOURCE";
    protected static final String REQUEST_MEMBER = "MEMBER";

    protected BoardItem3 boardItem = null;
    protected final List<BoardListener> listeners = new ArrayList<BoardListener>();
    protected final List<UserProfile> users = new ArrayList<UserProfile>();
    protected final List<PageItem> pageItems = new ArrayList<PageItem>();
    protected final List<PageComment> comments = new ArrayList<PageComment>();
    protected final Map<Long, PageComment> commentsBySequence = new HashMap<Long, PageComment>();
    protected final List<FeedItem> feeds = new ArrayList<FeedItem>();
    protected final List<BoardItem> todoItems = new ArrayList<BoardItem>();
    protected final List<BoardNode> rootFolders = new ArrayList<BoardNode>();
    protected final Map<String, BoardNode> folders = new HashMap<String, BoardNode>();
    protected final Map<String, PageGroupItem> files = new HashMap<String, PageGroupItem>();
    protected final List<BoardInfo> tags = new ArrayList<BoardInfo>();
    protected final List<BinderStore2> pageViews = new ArrayList<BinderStore2>();
    protected final Set<FeedItem> selectedFeeds = new HashSet<FeedItem>();
    protected boolean loaded = false;
    protected boolean synced = false;
    protected boolean editable = true;
    // Set by setHidden, read back by isBusy (BoardPresenter.setReadOnly/isEditable).
    protected boolean readOnly = false;
    // Set by setReadOnly, read back by hasPendingChanges (ChatFragment2's silent/plain message option).
    protected boolean silent = false;
    // Set by setAnnotating while a clip is recorded over the pages (PageDetailFragment).
    protected boolean annotating = false;

    public BoardFeedManager(BinderSession session) {
        super(session);
    }

    // *************************************************************************
    // Open, close, refresh
    // *************************************************************************

    @Override
    public void reset() {
        cleanup();
        synchronized (listeners) {
            listeners.clear();
        }
        boardItem = null;
        boardId = null;
        boardObject = null;
        loaded = false;
        synced = false;
        loadBoardData();
    }

    @Override
    public void openBoard(BoardListener listener, BoardItem3 boardItem, boolean loadDetails) {
        addBoardListener(listener);
        if (boardItem == null)
            return;
        this.boardItem = boardItem;
        setBoardId(boardItem.getBoardKey());
        // The server's answer comes back as onQueueUpdated/onQueueSynced/onStateReceived.
        session.getTaskManager().subscribeBoard(boardItem.getBoardKey(), this);
        loadBoardData();
        loaded = boardObject != null && boardObject.getBinder() != null;
        if (loaded && listener != null) {
            // from the main loop, as refreshBoard reports it: callers open the board while their
            // listener (a screen being created) has no views yet
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    listener.onBoardLoadSuccess(true);
                }
            });
        }
    }

    @Override
    public void openBoardDefault(BoardListener listener, BoardItem3 boardItem) {
        openBoard(listener, boardItem, false);
    }

    @Override
    public void closeBoard(BoardListener listener, BoardItem3 boardItem) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
        cleanup();
        loaded = false;
        synced = false;
    }

    @Override
    public void refreshBoard(BoardListener listener, BoardItem3 boardItem, boolean isRefresh, boolean loadDetails) {
        addBoardListener(listener);
        if (boardItem == null)
            return;
        this.boardItem = boardItem;
        String key = boardItem.getBoardKey();
        if (boardId == null) {
            setBoardId(key);
        } else if (key != null && !key.equals(boardId)) {
            session.getTaskManager().unsubscribeBoard(boardId, this);
            changeBoardId(key);
        } else {
            loadPages();
            loadTodos();
        }
        session.getTaskManager().subscribeBoard(boardId, this);
        loadBoardData();
        loaded = boardObject != null && boardObject.getBinder() != null;
        if (loaded && listener != null) {
            // from the main loop, as the server's answer comes: callers refresh while their
            // listener (a screen being set up) has no views yet
            MainThreadExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    listener.onBoardLoadSuccess(!isRefresh);
                }
            });
        }
    }

    /**
     * Also ends the server subscription of openBoard and refreshBoard (callers release the board
     * with cleanup).
     */
    @Override
    public void cleanup() {
        if (boardId != null)
            session.getTaskManager().unsubscribeBoard(boardId, this);
        super.cleanup();
    }

    @Override
    public void addBoardListener(BoardListener boardListener) {
        if (boardListener == null)
            return;
        synchronized (listeners) {
            if (!listeners.contains(boardListener)) {
                listeners.add(boardListener);
            }
        }
    }

    @Override
    public void removeBoardListener(BoardListener boardListener) {
        synchronized (listeners) {
            listeners.remove(boardListener);
        }
    }

    /**
     * The listeners (screens) as their callbacks reach them: each through a MainThreadBoardListener,
     * since the queue's answers come on the reactor thread.
     */
    protected List<BoardListener> listenersCopy() {
        synchronized (listeners) {
            List<BoardListener> copy = new ArrayList<BoardListener>();
            for (BoardListener listener : listeners)
                copy.add(new MainThreadBoardListener(listener));
            return copy;
        }
    }

    protected BoardInfo7 binder() {
        return boardObject != null ? boardObject.getBinder() : null;
    }

    /**
     * Rebuilds the users, pages, comments, feeds, to-dos, folders, files and tags from the queue's
     * binder. Pages keep BoardPageManager's order.
     */
    protected void loadBoardData() {
        synchronized (users) {
            users.clear();
            pageItems.clear();
            comments.clear();
            commentsBySequence.clear();
            feeds.clear();
            todoItems.clear();
            rootFolders.clear();
            folders.clear();
            files.clear();
            tags.clear();

            BoardInfo7 binder = binder();
            if (binder == null)
                return;

            for (BoardMemberInfo2 member : binder.getMemberList()) {
                UserProfile user = new UserProfile(session);
                user.setUrlBuilder(this);
                user.setBoard(member, boardId);
                users.add(user);
            }

            synchronized (pages) {
                for (PageEntry pe : pages) {
                    if (pe.getPage() == null)
                        continue;
                    PageItem item = new PageItem(session);
                    item.setCache(this);
                    item.setPageWithBoardId(pe.getPage(), boardId);
                    pageItems.add(item);
                }
            }

            for (Annotation2 data : binder.getAnnotationList()) {
                PageComment comment = new PageComment(session);
                comment.bind(this, this);
                comment.setSource(data, boardId, 0);
                comments.add(comment);
                commentsBySequence.put(data.getSequence(), comment);
            }

            for (BoardFeed entry : binder.getFeedsList()) {
                FeedItem feed = new FeedItem(session);
                feed.setCallback(this);
                feed.setFeedEntry(entry);
                feeds.add(feed);
            }

            for (BoardEntry entry : binder.getTodosList()) {
                BoardItem todo = new BoardItem(session);
                todo.init(this, this, boardId);
                todo.setEntry(entry);
                todoItems.add(todo);
            }

            for (Invite node : binder.getReactionsList()) {
                BoardNode folder = addFolder(null, node);
                // Top-level folders flagged visible are left out, as BoardNode.getChildren leaves
                // out such children.
                if (!node.getVisible()) {
                    rootFolders.add(folder);
                }
            }

            for (BoardTag tag : binder.getTagList()) {
                tags.add(new BoardInfo(session, tag));
            }
        }
    }

    private BoardNode addFolder(BoardNode parent, Invite node) {
        BoardNode folder = new BoardNode(session);
        folder.init(parent, this, this);
        folder.setNode(node);
        if (folder.getKey() != null) {
            folders.put(folder.getKey(), folder);
        }
        for (BoardProto.BoardInfo group : node.getTagsList()) {
            PageGroupItem file = new PageGroupItem(session);
            file.setCache(this);
            file.setPageGroupSource(group, folder, boardId);
            if (group.getLabel() != null) {
                files.put(group.getLabel(), file);
            }
        }
        for (Invite child : node.getChildrenList()) {
            addFolder(folder, child);
        }
        return folder;
    }

    // *************************************************************************
    // Board
    // *************************************************************************

    @Override
    public String getBoardId() {
        return boardId;
    }

    @Override
    public String getBoardName() {
        if (boardItem != null)
            return boardItem.getBoardName();
        BoardInfo7 binder = binder();
        return binder != null ? binder.getName() : null;
    }

    @Override
    public String getBoardTitle() {
        BoardInfo7 binder = binder();
        if (binder != null && binder.hasTitle())
            return binder.getTitle();
        return getBoardName();
    }

    @Override
    public int getPageCount2() {
        return pageItems.size();
    }

    /**
     * The current user's access to the board (BinderMemberListFragment, FilesFragment).
     */
    @Override
    public BinderTypes.BoardAccess getSortOrder() {
        if (boardItem == null)
            return BinderTypes.BoardAccess.BOARD_NO_ACCESS;
        return boardItem.getUserRole();
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public boolean isSynced() {
        return synced;
    }

    @Override
    public int getSortIndex(BinderTypes.BoardAccess order) {
        return order == null ? -1 : order.ordinal();
    }

    @Override
    public BinderStore2 getPageView(PageItem pageItem) {
        return createPageView(pageItem, null);
    }

    @Override
    public BinderStore2 createPageView(PageItem pageItem, BinderListener binderListener) {
        BinderStore2 view = session.createPageModel();
        view.setCache(this);
        view.setStateWithType(binderListener, this);
        if (pageItem != null) {
            view.insertPage(pageItem.getPage(), boardId, 0, 0);
        }
        synchronized (pageViews) {
            pageViews.add(view);
        }
        return view;
    }

    @Override
    public void removePageView(BinderStore2 binderStore2) {
        if (binderStore2 == null)
            return;
        synchronized (pageViews) {
            pageViews.remove(binderStore2);
        }
        binderStore2.clearCache();
    }

    @Override
    public List<PageItem> getPages() {
        return new ArrayList<PageItem>(pageItems);
    }

    /**
     * The pages sharing the page's signature (the group BoardPageManager.sortPages keeps together).
     */
    @Override
    public List<PageItem> getChildPages(PageItem pageItem) {
        List<PageItem> result = new ArrayList<PageItem>();
        if (pageItem == null || pageItem.getPage() == null)
            return result;
        String signature = pageItem.getPage().getSignature();
        if (StringUtils.isEmpty(signature))
            return result;
        for (PageItem item : pageItems) {
            if (item.getPage() != null && signature.equals(item.getPage().getSignature())) {
                result.add(item);
            }
        }
        return result;
    }

    @Override
    public String getDisplayName(String uniqueId) {
        UserProfile user = findUser(uniqueId);
        return user != null ? user.getDisplayName() : null;
    }

    @Override
    public boolean canEditPage(PageItem pageItem) {
        if (!editable)
            return false;
        BinderTypes.BoardAccess access = getSortOrder();
        return access == BinderTypes.BoardAccess.BOARD_READ_WRITE || access == BinderTypes.BoardAccess.BOARD_OWNER;
    }

    @Override
    public PageItem findPageById(String pageId) {
        if (pageId == null)
            return null;
        for (PageItem item : pageItems) {
            if (pageId.equals(item.getPageKey()))
                return item;
        }
        return null;
    }

    @Override
    public List<UserProfile> getUsers() {
        return new ArrayList<UserProfile>(users);
    }

    @Override
    public UserProfile getCurrentUser() {
        for (UserProfile user : users) {
            if (user.isSelf())
                return user;
        }
        return null;
    }

    // *************************************************************************
    // Requests
    // *************************************************************************

    protected BoardInfo7.Builder newRequest() {
        BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        if (boardId != null) {
            builder.setId(boardId);
        }
        return builder;
    }

    protected BoardInfo7.Builder newRequest(List<PageItem> pageList) {
        BoardInfo7.Builder builder = newRequest();
        if (pageList != null) {
            for (PageItem item : pageList) {
                if (item != null && item.getPage() != null) {
                    builder.addTags(item.getPage());
                }
            }
        }
        return builder;
    }

    protected static BoardMemberInfo2 invitee(String userId, String email, BinderTypes.BoardAccess order) {
        BoardInfo5.Builder user = BoardInfo5.newBuilder();
        if (userId != null)
            user.setTitle(userId);
        if (email != null)
            user.setAvatarUrl(email);
        BoardMemberInfo2.Builder member = BoardMemberInfo2.newBuilder();
        member.setUser(user.build());
        if (order != null)
            member.setAccess(BoardProto.BoardAccess.valueOf(order.name()));
        return member.build();
    }

    /**
     * Invites users by id with the given access (BoardPresenter).
     */
    @Override
    public int searchPages(List<String> keywords, BinderTypes.BoardAccess order, String searchId) {
        return searchPagesAdvanced(keywords, null, order, searchId, false);
    }

    /**
     * Invites users by id and by email with the given access and invite message
     * (MeetInfoFragment); the last flag turns push notification off.
     */
    @Override
    public int searchPagesAdvanced(List<String> keywords, List<String> tags, BinderTypes.BoardAccess order, String searchId, boolean bool) {
        BoardInfo7.Builder builder = newRequest();
        if (keywords != null) {
            for (String userId : keywords) {
                builder.addMember(invitee(userId, null, order));
            }
        }
        if (tags != null) {
            for (String email : tags) {
                builder.addMember(invitee(null, email, order));
            }
        }
        return session.getBoardService().inviteToBoardWithNotify(builder.build(), searchId, this, REQUEST_MEMBER, bool);
    }

    /**
     * Invites users by email with the given access (InviteToBinderViewModel, which hands the emails
     * first and the phone numbers third; a board member has no phone number to invite by).
     */
    @Override
    public int searchPagesFull(List<String> keywords, List<String> tags, List<String> fileTypes, String searchId, boolean globalSearch, BinderTypes.BoardAccess order) {
        return searchPagesAdvanced(null, keywords, order, searchId, globalSearch);
    }

    /**
     * Searches the loaded comment feeds, pages and to-dos of the open board for the keyword,
     * ignoring case, and reports the matches to the listeners (SearchResultFragment's per-binder
     * search). The texts are the ones the search screen shows: comment text, page title, to-do
     * title.
     */
    @Override
    public void setKeyword(String keyword) {
        List<FeedItem> feedMatches = new ArrayList<FeedItem>();
        List<PageItem> pageMatches = new ArrayList<PageItem>();
        List<BoardItem> todoMatches = new ArrayList<BoardItem>();
        if (!StringUtils.isEmpty(keyword)) {
            for (FeedItem feed : feeds) {
                PageComment comment = feed.getComment();
                if (comment != null && containsKeyword(comment.getFileName(), keyword))
                    feedMatches.add(feed);
            }
            for (PageItem page : pageItems) {
                if (containsKeyword(page.getPageTitle(), keyword))
                    pageMatches.add(page);
            }
            for (BoardItem todo : todoItems) {
                if (containsKeyword(todo.getId(), keyword))
                    todoMatches.add(todo);
            }
        }
        for (BoardListener listener : listenersCopy()) {
            listener.onBoardSearchRequestSuccess(feedMatches, pageMatches, todoMatches, boardItem, keyword);
        }
    }

    private static boolean containsKeyword(String text, String keyword) {
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }

    /**
     * Changes the user's access to the board (BinderMemberListFragment's editor/viewer options).
     */
    @Override
    public int countUserPagesSorted(UserProfile userProfile, BinderTypes.BoardAccess order) {
        if (userProfile == null)
            return 0;
        BoardMemberInfo2.Builder member = userProfile.getBoard() != null ? userProfile.getBoard().toBuilder()
                : invitee(userProfile.getUserId(), null, null).toBuilder();
        if (order != null)
            member.setAccess(BoardProto.BoardAccess.valueOf(order.name()));
        return session.getBoardService().setAccessType(newRequest().addMember(member.build()).build(), this, REQUEST_MEMBER);
    }

    /**
     * Removes the user from the board (BinderMemberListFragment, MeetInfoFragment).
     */
    @Override
    public int countUserPages(UserProfile userProfile) {
        if (userProfile == null)
            return 0;
        BoardMemberInfo2 member = userProfile.getBoard() != null ? userProfile.getBoard()
                : invitee(userProfile.getUserId(), null, null);
        return session.getBoardService().expelMember(newRequest().addMember(member).build(), this, REQUEST_MEMBER);
    }

    @Override
    public int getPageTotal() {
        BoardInfo7 binder = binder();
        if (binder != null && binder.hasTotalPages())
            return (int) binder.getTotalPages();
        return pageItems.size();
    }

    /**
     * Rotates the pages by the given degrees (FilesFragment passes 90 for rotatable pages).
     */
    @Override
    public int movePages(List<PageItem> pageList, long newIndex) {
        BoardInfo7.Builder builder = newRequest();
        if (pageList != null) {
            for (PageItem item : pageList) {
                if (item == null || item.getPage() == null)
                    continue;
                Page page = item.getPage();
                builder.addTags(page.toBuilder().setRotation((page.getRotation() + newIndex) % 360).build());
            }
        }
        return session.getMessageManager().updatePage(builder.build());
    }

    @Override
    public int renamePages(List<PageItem> pageList, String name, boolean rename) {
        BoardInfo7.Builder builder = newRequest();
        if (pageList != null) {
            for (PageItem item : pageList) {
                if (item == null || item.getPage() == null)
                    continue;
                builder.addTags(item.getPage().toBuilder().setName(name).build());
            }
        }
        return session.getMessageManager().updatePage(builder.build());
    }

    @Override
    public int ungroupPages(List<PageItem> pageList) {
        BoardInfo7.Builder builder = newRequest();
        if (pageList != null) {
            for (PageItem item : pageList) {
                if (item == null || item.getPage() == null)
                    continue;
                builder.addTags(item.getPage().toBuilder().setSignature("").build());
            }
        }
        return session.getMessageManager().updatePage(builder.build());
    }

    protected static UserInfo target(BoardItem3 board) {
        UserInfo.Builder builder = UserInfo.newBuilder();
        if (board != null && board.getBoardKey() != null) {
            builder.setId(board.getBoardKey());
        }
        return builder.build();
    }

    @Override
    public int copyPagesTo(List<PageItem> pageList, BoardItem3 board, boolean clearRelations) {
        return session.getBoardService().copyPages(target(board), newRequest(pageList).build(), !clearRelations, null, null, this, REQUEST_COPY);
    }

    /**
     * Copies pages of the given (source) board into this board (PageViewLauncher, whose listener
     * waits for the page copy answer; AbsLiveSharingFragment's import into the shared board).
     */
    @Override
    public int attachFilesToPages(List<PageItem> pageList, List<PageGroupItem> groupItemList, BoardItem3 board, PageItem pageItem, boolean isCreated) {
        BoardInfo7.Builder request = newRequest(pageList);
        if (board != null && board.getBoardKey() != null)
            request.setId(board.getBoardKey());
        String insertPoint = pageItem != null ? pageItem.getPageKey() : null;
        return session.getBoardService().copyPages(target(boardItem), request.build(), isCreated, insertPoint, null, this, REQUEST_COPY);
    }

    @Override
    public int uploadFile(String path, String name, long fileKey, BoardItem3 board) {
        String key = board != null ? board.getBoardKey() : boardId;
        return session.getUploadManager().queueUpload(path, uploadPath(key, path, name), this, name);
    }

    /**
     * The server path of an upload to a board: "/board/" + board id + "/" + name (the file's own
     * name when none is given), in the form of the board's download keys (PageItem) and of
     * BinderApi's crash report destination.
     */
    protected static String uploadPath(String key, String path, String name) {
        return "/board/" + key + "/" + (name != null ? name : new File(path).getName());
    }

    @Override
    public int getPageIndex(PageItem pageItem) {
        if (pageItem == null)
            return -1;
        for (int pos = 0; pos < pageItems.size(); pos++) {
            if (pageItems.get(pos).isSamePage(pageItem))
                return pos;
        }
        return -1;
    }

    @Override
    public int deletePages(List<PageItem> pageList) {
        return session.getMessageManager().deletePage(newRequest(pageList).build(), null);
    }

    /**
     * Imports the file at the given path into the board (OpenInHelper).
     */
    @Override
    public int setPageProperty(String propertyName, PageItem pageItem, Object value) {
        return uploadFile(propertyName, null, 0L, boardItem);
    }

    /**
     * 10103 when the user is not online (the code BoardRequests returns then), else 0
     * (BoardPresenter.canPerformAction).
     */
    @Override
    public int getSelectionCount() {
        if (session.getUserState() != UserState.USER_STATE_ONLINE)
            return 10103;
        return 0;
    }

    /**
     * Shares the board with the given users (BinderShareHelper).
     */
    @Override
    public int addTags(List<String> tagList, String tag) {
        return session.getBoardService().sendViewTokenEmail(newRequest().build(),
                tagList != null ? tagList : new ArrayList<String>(), tag, this, null);
    }

    @Override
    public int removePages(List<PageItem> pageList) {
        return deletePages(pageList);
    }

    /**
     * Shares the pages with the given users (PageShareHelper, PageFeedShareHelper).
     */
    @Override
    public int tagPages(List<PageItem> pageList, List<String> tagList, String tag) {
        return session.getBoardService().sendViewTokenEmail(newRequest(pageList).build(),
                tagList != null ? tagList : new ArrayList<String>(), tag, this, null);
    }

    /**
     * Shares the resource with the given users (ResourceFeedShareHelper, PageShareHelper).
     */
    @Override
    public int tagResource(BoardResource boardResource, List<String> tagList, String tag) {
        BoardInfo7.Builder builder = newRequest();
        if (boardResource != null && boardResource.getResource() != null) {
            builder.addMembers(boardResource.getResource());
        }
        return session.getBoardService().sendViewTokenEmail(builder.build(),
                tagList != null ? tagList : new ArrayList<String>(), tag, this, null);
    }

    /**
     * Makes a new file of the pages under the given name in the folder (FilesFragment).
     */
    @Override
    public PageItem replacePage(List<PageItem> pageList, String pageId, PageItem pageItem, BoardNode boardNode) {
        session.getBoardService().copyPagesWithOptions(target(boardItem), newRequest(pageList).build(), false, true,
                pageId, null, this, REQUEST_COPY, boardNode != null ? boardNode.getKey() : null);
        return null;
    }

    @Override
    public int getTagCount(String tag) {
        int count = 0;
        for (BoardInfo info : tags) {
            if (tag != null && tag.equals(info.getName()))
                count++;
        }
        return count;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * Posts a chat message (ChatFragment2).
     */
    @Override
    public PageComment createComment(String name, String comment, long page, String objectId) {
        // Built as TodoController.createComment builds a to-do's comment.
        Annotation2.Builder data = Annotation2.newBuilder();
        data.setKey(UUID.randomUUID().toString());
        if (name != null)
            data.setTitle(name);
        if (comment != null)
            data.setLabel(comment);
        long now = System.currentTimeMillis();
        data.setCreatedAt(now);
        data.setUpdatedAt(now);
        String userId = BinderSession.getCurrentUserId();
        if (userId != null)
            data.setAccess(BoardInfo5.newBuilder().setUserId(userId).build());
        BoardInfo7.Builder builder = newRequest();
        builder.addAnnotation(data.build());
        session.getMessageManager().createComment(builder.build(), false);
        PageComment result = new PageComment(session);
        result.bind(this, this);
        result.setSource(data.build(), boardId, page);
        return result;
    }

    // *************************************************************************
    // Feeds
    // *************************************************************************

    @Override
    public List<FeedItem> getFeeds() {
        return new ArrayList<FeedItem>(feeds);
    }

    /**
     * A pending feed for the audio recording at the given path (ChatFragment2.startRecording).
     */
    @Override
    public FeedItem getFeedById(String feedId) {
        if (feedId == null)
            return null;
        FeedItem feed = new FeedItem(session);
        feed.setCallback(this);
        feed.setPayload(feedId);
        return feed;
    }

    /**
     * Uploads the recording of a feed made by getFeedById under the given name; progress and
     * failure are reported with the feed (ChatFragment2's upload of the recording).
     */
    @Override
    public void updateFeedText(FeedItem feedItem, String text, long timeStamp) {
        if (feedItem == null || !(feedItem.getPayload() instanceof String))
            return;
        session.getUploadManager().queueUpload((String) feedItem.getPayload(), uploadPath(boardId, (String) feedItem.getPayload(), text), this, feedItem);
    }

    /**
     * Shares the feed's pages (ChatFragment2, before PageFeedShareHelper).
     */
    @Override
    public int attachFeedToPages(List<PageItem> pageList, FeedItem feedItem) {
        return session.getBoardService().createViewToken(newRequest(pageList).build(), this, feedItem);
    }

    @Override
    public int removeResource(BoardResource boardResource) {
        BoardInfo7.Builder builder = newRequest();
        if (boardResource != null && boardResource.getResource() != null) {
            builder.addMembers(boardResource.getResource());
        }
        return session.getMessageManager().deleteResource(builder.build(), false);
    }

    @Override
    public boolean isBusy() {
        return readOnly;
    }

    @Override
    public int setHidden(boolean isHidden) {
        this.readOnly = isHidden;
        return 0;
    }

    @Override
    public void setReadOnly(boolean isReadOnly) {
        this.silent = isReadOnly;
    }

    @Override
    public boolean hasPendingChanges() {
        return silent;
    }

    /**
     * Copies the feed's pages to a folder of another board (BoardActionManager.copyFeedResource).
     */
    @Override
    public int postFeed(FeedItem feedItem, BoardNode boardNode, BoardItem3 boardItem) {
        if (feedItem == null)
            return 0;
        return session.getBoardService().copyPages(target(boardItem), newRequest(feedItem.getPages()).build(), false,
                boardNode != null ? boardNode.getKey() : null, null, this, REQUEST_COPY);
    }

    /**
     * Copies the resource (a meet's recording) to the given board (MeetInfoFragment).
     */
    @Override
    public int addResource(BoardResource boardResource, BoardItem3 boardItem) {
        BoardInfo7.Builder builder = newRequest();
        if (boardResource != null && boardResource.getResource() != null) {
            builder.addMembers(boardResource.getResource());
        }
        return session.getBoardService().copyResources(builder.build(), target(boardItem), this, REQUEST_COPY_RESOURCE);
    }

    /**
     * Posts a chat message (BoardPresenter.postMessage).
     */
    @Override
    public int sendEvent(String userOrEmail, Object data, String boardId) {
        createComment(userOrEmail, null, 0L, boardId);
        return 0;
    }

    @Override
    public boolean isMember() {
        return boardItem != null && boardItem.isCurrentUserMember();
    }

    @Override
    public int getMemberCount() {
        return users.size();
    }

    @Override
    public BoardItem3 getSession() {
        return boardItem;
    }

    /**
     * The meet's agenda (MeetInfoFragment reads and compares it as the agenda).
     */
    @Override
    public String getRequestId() {
        return boardItem != null ? boardItem.getSessionName() : null;
    }

    @Override
    public int joinSession(BoardItem3 boardItem) {
        if (boardItem == null)
            return 0;
        Blob.Builder blob = Blob.newBuilder();
        if (boardItem.getSessionToken() != null)
            blob.setSessionKey(boardItem.getSessionToken());
        return session.getBoardService().joinSession(blob.build(), this, boardItem);
    }

    @Override
    public long getCreatedTime() {
        return boardItem != null ? boardItem.getCreatedTime() : 0;
    }

    @Override
    public long getUpdatedTime() {
        return boardItem != null ? boardItem.getUpdatedTime() : 0;
    }

    @Override
    public int setPageTitle(PageItem pageItem, String title) {
        List<PageItem> list = new ArrayList<PageItem>();
        list.add(pageItem);
        return renamePages(list, title, true);
    }

    @Override
    public int removeFeed(FeedItem feedItem) {
        if (feedItem == null)
            return 0;
        synchronized (users) {
            feeds.remove(feedItem);
        }
        for (BoardListener listener : listenersCopy()) {
            listener.boardFeedDeleted(feedItem);
        }
        return 0;
    }

    // *************************************************************************
    // To-dos
    // *************************************************************************

    @Override
    public List<BoardItem> getTodos() {
        List<BoardItem> result = new ArrayList<BoardItem>();
        for (BoardItem todo : todoItems) {
            if (!todo.isLocked())
                result.add(todo);
        }
        return result;
    }

    @Override
    public List<BoardItem> getCompletedTodos() {
        List<BoardItem> result = new ArrayList<BoardItem>();
        for (BoardItem todo : todoItems) {
            if (todo.isLocked())
                result.add(todo);
        }
        return result;
    }

    /**
     * Creates a to-do with the given text and returns it (FilesFragment, TaskListFragment).
     */
    @Override
    public BoardItem getTodoById(String todoId) {
        if (StringUtils.isEmpty(todoId))
            return null;
        BoardItem todo = new BoardItem(session);
        todo.init(this, this, boardId);
        todo.setEntry(BoardEntry.newBuilder().setDescription(todoId).build());
        session.getMessageManager().createTodo(todoRequest(todo, BoardInfo3.newBuilder().setTitle(todoId)));
        return todo;
    }

    /**
     * A to-do request as TodoController builds one: the to-do (id, key) in the payload of a
     * BoardInfo7 naming the board. The to-do's sequence is getParentId and its key getPath
     * (getSequence is its due date, getId its title).
     */
    protected BoardInfo7 todoRequest(BoardItem todo, BoardInfo3.Builder payload) {
        if (todo != null) {
            if (todo.getParentId() > 0)
                payload.setId(todo.getParentId());
            if (!StringUtils.isEmpty(todo.getPath()))
                payload.setKey(todo.getPath());
        }
        return newRequest().setPayload(payload.build()).build();
    }

    /**
     * Deletes the to-do from this board: ChatFragment2's Delete item, and the source board's call
     * after a to-do is moved (not copied) to another board (TaskListFragment,
     * AbsConversationFragment, AssignedTodoFragment).
     */
    @Override
    public int addTodo(BoardItem boardItem) {
        if (boardItem == null)
            return 0;
        return session.getMessageManager().deleteTodo(todoRequest(boardItem, BoardInfo3.newBuilder()));
    }

    @Override
    public SessionController openTodoDetail(BoardItem boardItem, SessionStateListener listener) {
        if (boardItem == null)
            return null;
        TodoController controller = new TodoController(session);
        controller.loadSession(listener, this, this, boardId, new ArrayList<FeedItem>());
        controller.setEntry(boardItem.getEntry());
        return controller;
    }

    @Override
    public BoardItem getTodoAt(long position) {
        for (BoardItem todo : todoItems) {
            if (todo.getParentId() == position)
                return todo;
        }
        return null;
    }

    /**
     * Flags the to-do (TaskDetailsFragment's favorite box, read back by BoardItem.isExternal).
     */
    @Override
    public int setTodoDone(BoardItem boardItem, boolean isDone) {
        if (boardItem == null)
            return 0;
        boardItem.setHidden(isDone);
        return session.getMessageManager().updateTodo(todoRequest(boardItem, BoardInfo3.newBuilder().setLocked(isDone)));
    }

    /**
     * Completes the to-do (TaskListFragment's check box, read back by BoardItem.isLocked).
     */
    @Override
    public int setTodoPending(BoardItem boardItem, boolean isPending) {
        if (boardItem == null)
            return 0;
        boardItem.setPinned(isPending);
        return session.getMessageManager().setTodoCompleted(todoRequest(boardItem, BoardInfo3.newBuilder().setArchived(isPending)));
    }

    @Override
    public void deleteTodo(BoardItem boardItem) {
        if (boardItem == null)
            return;
        session.getMessageManager().deleteTodo(todoRequest(boardItem, BoardInfo3.newBuilder()));
    }

    /**
     * The number of the board's feeds about this to-do (ChatFeedAdapter shows it as the
     * activity count).
     */
    @Override
    public int removeTodo(BoardItem boardItem) {
        if (boardItem == null)
            return 0;
        int count = 0;
        for (FeedItem feed : feeds) {
            BoardItem todo = feed.getTodo();
            if (todo != null && todo.getParentId() == boardItem.getParentId())
                count++;
        }
        return count;
    }

    /**
     * Copies the to-do to another board (AbsConversationFragment, TaskListFragment); for a move the
     * caller then deletes it here through addTodo.
     */
    @Override
    public int assignTodo(BoardItem boardItem, BoardItem3 boardItem3) {
        if (boardItem == null || boardItem3 == null)
            return 0;
        return session.getBoardService().copyResources(todoRequest(boardItem, BoardInfo3.newBuilder()), target(boardItem3), this,
                REQUEST_COPY_RESOURCE);
    }

    /**
     * Gives the moved to-do the order of the one it is dropped on.
     */
    @Override
    public int moveTodo(BoardItem boardItem, BoardItem todoForHighlight) {
        if (boardItem == null || todoForHighlight == null)
            return 0;
        return session.getMessageManager().updateTodo(todoRequest(boardItem,
                BoardInfo3.newBuilder().setLabel(String.valueOf(todoForHighlight.getRating()))));
    }

    @Override
    public int reorderTodos(List<BoardItem> todoList) {
        int result = 0;
        if (todoList == null)
            return result;
        for (int pos = 0; pos < todoList.size(); pos++) {
            result = session.getMessageManager().updateTodo(todoRequest(todoList.get(pos),
                    BoardInfo3.newBuilder().setLabel(String.valueOf((float) pos))));
        }
        return result;
    }

    // *************************************************************************
    // Files and folders
    // *************************************************************************

    @Override
    public PageGroupItem getFileById(String fileId) {
        return fileId == null ? null : files.get(fileId);
    }

    @Override
    public PageGroupItem getFileOfPage(PageItem pageItem) {
        if (pageItem == null)
            return null;
        for (PageGroupItem file : files.values()) {
            if (file.isSamePageGroup(pageItem))
                return file;
        }
        return null;
    }

    @Override
    public int getFileCount() {
        return files.size();
    }

    @Override
    public FeedItem findFeedByResource(BoardProto.Activity2 activity2) {
        if (activity2 == null)
            return null;
        for (FeedItem feed : feeds) {
            if (feed.getCreatedTime() == activity2.getUpdateTime())
                return feed;
        }
        return null;
    }

    @Override
    public FeedItem getFeedAt(long pos) {
        for (FeedItem feed : feeds) {
            if (feed.getSequence() == pos)
                return feed;
        }
        return null;
    }

    /**
     * The board's description (EditDescriptionDialog, ChatFeedAdapter's first row).
     */
    @Override
    public String getLastError() {
        BoardInfo7 binder = binder();
        return binder != null ? binder.getDescription() : null;
    }

    /**
     * Sets the board's description (EditDescriptionDialog's Done button).
     */
    @Override
    public int deleteFile(String fileId) {
        return session.getMessageManager().updateBoard(newRequest().setDescription(fileId != null ? fileId : "").build());
    }

    @Override
    public List<FeedItem> getFeedsOfPage(PageItem pageItem) {
        List<FeedItem> result = new ArrayList<FeedItem>();
        if (pageItem == null)
            return result;
        for (FeedItem feed : feeds) {
            List<PageItem> feedPages = feed.getPages();
            if (feedPages == null)
                continue;
            for (PageItem item : feedPages) {
                if (item != null && item.isSamePage(pageItem)) {
                    result.add(feed);
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public List<BoardNode> getSubFolders(BoardNode boardNode) {
        if (boardNode == null)
            return new ArrayList<BoardNode>(rootFolders);
        return boardNode.getChildren();
    }

    @Override
    public List<PageGroupItem> getFilesInFolder(BoardNode boardNode) {
        if (boardNode == null)
            return new ArrayList<PageGroupItem>();
        return boardNode.getItems();
    }

    protected BoardInfo7.Builder folderRequest(BoardNode boardNode, String name) {
        Invite.Builder node = Invite.newBuilder();
        if (boardNode != null && boardNode.getNode() != null)
            node.mergeFrom(boardNode.getNode());
        if (name != null)
            node.setName(BoardProto.BoardInfo.newBuilder().setName(name).build());
        return newRequest().addReactions(node.build());
    }

    @Override
    public int createFolder(String name, BoardNode boardNode) {
        Invite.Builder child = Invite.newBuilder().setName(BoardProto.BoardInfo.newBuilder().setName(name).build());
        Invite.Builder parent = Invite.newBuilder();
        if (boardNode != null && boardNode.getKey() != null)
            parent.setDescription(boardNode.getKey());
        parent.addChildren(child.build());
        return session.getBoardService().createFolder(newRequest().addReactions(parent.build()).build(), this, null);
    }

    @Override
    public int renameFolder(BoardNode boardNode, String newName) {
        return session.getBoardService().updateFolder(folderRequest(boardNode, newName).build(), this, null);
    }

    @Override
    public int setFolderShared(BoardNode boardNode, boolean isShared) {
        return session.getBoardService().createViewToken(folderRequest(boardNode, null).build(), this, boardNode);
    }

    @Override
    public int deleteFolder(BoardNode boardNode) {
        return session.getBoardService().deleteFolder(folderRequest(boardNode, null).build(), this, null, true);
    }

    protected BoardInfo7.Builder fileRequest(List<PageGroupItem> fileList, BoardNode boardNode) {
        Invite.Builder node = Invite.newBuilder();
        if (boardNode != null && boardNode.getKey() != null)
            node.setDescription(boardNode.getKey());
        if (fileList != null) {
            for (PageGroupItem file : fileList) {
                if (file != null && file.getPageGroup() != null)
                    node.addTags(file.getPageGroup());
            }
        }
        return newRequest().addReactions(node.build());
    }

    /**
     * Shares the file (FilesFragment: the public URL request of the file's share item).
     */
    @Override
    public int removeFile(PageGroupItem pageGroupItem) {
        List<PageGroupItem> list = new ArrayList<PageGroupItem>();
        list.add(pageGroupItem);
        return session.getBoardService().createViewToken(fileRequest(list, null).build(), this, pageGroupItem);
    }

    /**
     * Shares the files or pages (FilesFragment: the share dialog follows with the result).
     */
    @Override
    public int linkPagesToFiles(List files, List<PageItem> pageList) {
        BoardInfo7.Builder builder = newRequest(pageList);
        if (files != null) {
            List<PageGroupItem> fileList = new ArrayList<PageGroupItem>();
            for (Object file : files) {
                if (file instanceof PageGroupItem)
                    fileList.add((PageGroupItem) file);
            }
            builder.mergeFrom(fileRequest(fileList, null).build());
        }
        return session.getBoardService().createViewToken(builder.build(), this, null);
    }

    /**
     * Copies the files or pages to each of the given boards (FilesShareHelper.shareTo).
     */
    @Override
    public int attachFilesWithTags(List files, List<PageItem> pageList, List<String> tagList, String tag) {
        int result = 0;
        if (tagList == null)
            return result;
        for (String targetId : tagList) {
            UserInfo target = UserInfo.newBuilder().setId(targetId).build();
            if (pageList != null && !pageList.isEmpty()) {
                result = session.getBoardService().copyPages(target, newRequest(pageList).build(), false, null, null, this, REQUEST_COPY);
            }
            if (files != null && !files.isEmpty()) {
                List<PageGroupItem> fileList = new ArrayList<PageGroupItem>();
                for (Object file : files) {
                    if (file instanceof PageGroupItem)
                        fileList.add((PageGroupItem) file);
                }
                result = session.getBoardService().copyPageGroup(fileRequest(fileList, null).build(), target, this, REQUEST_COPY);
            }
        }
        return result;
    }

    @Override
    public int moveFiles(List<PageGroupItem> fileList, BoardNode boardNode, BoardItem3 boardItem) {
        return session.getBoardService().movePageGroup(fileRequest(fileList, boardNode).build(), target(boardItem), this, REQUEST_MOVE);
    }

    @Override
    public int renameFile(PageGroupItem pageGroupItem, String name) {
        if (pageGroupItem == null || pageGroupItem.getPageGroup() == null)
            return 0;
        Invite.Builder node = Invite.newBuilder();
        node.addTags(pageGroupItem.getPageGroup().toBuilder().setName(name).build());
        return session.getBoardService().updatePageGroup(newRequest().addReactions(node.build()).build(), this, null);
    }

    @Override
    public int deleteFiles(List<PageGroupItem> fileList) {
        return session.getMessageManager().deletePageGroup(fileRequest(fileList, null).build());
    }

    @Override
    public int copyFiles(List<PageGroupItem> fileList, BoardNode boardNode, BoardItem3 boardItem) {
        return session.getBoardService().copyPageGroup(fileRequest(fileList, boardNode).build(), target(boardItem), this, REQUEST_COPY);
    }

    /**
     * The pages of the folder's files; no folder (the board's root, as getSubFolders reads it) gives
     * the board's pages, so a page opened from the pages grid pages through them.
     */
    @Override
    public List<PageItem> getPagesInFolder(BoardNode boardNode) {
        if (boardNode == null)
            return new ArrayList<PageItem>(pageItems);
        List<PageItem> result = new ArrayList<PageItem>();
        for (PageGroupItem file : getFilesInFolder(boardNode)) {
            for (PageItem item : pageItems) {
                if (file.isSamePageGroup(item))
                    result.add(item);
            }
        }
        return result;
    }

    /**
     * Sends the creation of a file (a page group) named fileName in the folder, under a new key,
     * with the pages given; the returned item stands for the new file until the board's update
     * brings it in.
     */
    protected PageGroupItem createGroup(String fileName, String description, BoardNode boardNode, Page... pages) {
        BoardProto.BoardInfo.Builder group = BoardProto.BoardInfo.newBuilder().setLabel(UUID.randomUUID().toString())
                .addAllMember(Arrays.asList(pages));
        if (fileName != null)
            group.setName(fileName);
        if (description != null)
            group.setDescription(description);
        Invite.Builder node = Invite.newBuilder();
        if (boardNode != null && boardNode.getKey() != null)
            node.setDescription(boardNode.getKey());
        node.addTags(group.build());
        session.getMessageManager().createPageGroup(newRequest().addReactions(node.build()).build());
        PageGroupItem file = new PageGroupItem(session);
        file.setCache(this);
        file.setPageGroupSource(group.build(), boardNode, boardId);
        return file;
    }

    /**
     * A whiteboard file named latestPage: one whiteboard page of the size given (a page's width and
     * height are its offset and duration, as PageItem.getSize and getTimestamp read them).
     */
    @Override
    public PageGroupItem createFile(BoardNode boardNode, int width, int height, String latestPage) {
        return createGroup(latestPage, null, boardNode, Page.newBuilder().setKind(Page.Kind.PAGE_TYPE_WHITEBOARD)
                .setOffset(width).setDuration(height).build());
    }

    /**
     * A file named latestPage that holds the URL (ClipFragment's bookmark, ChatFragment2's web
     * link; both pass the URL first and "Web Page" last).
     */
    @Override
    public PageGroupItem createNamedFile(String name, BoardNode boardNode, String latestPage) {
        return createGroup(latestPage, name, boardNode);
    }

    /**
     * The callers pass the local file first and its name second (AbsConversationFragment's web
     * note: absolute path, file name).
     */
    @Override
    public PageGroupItem createFileWithSize(String name, String path, int width, int height, String latestPage, BoardNode boardNode) {
        return createFileWithMetaAndSize(name, path, width, height, latestPage, null, 0, boardNode);
    }

    @Override
    public PageGroupItem createFileWithSizeLong(String name, String path, long width, long height, String latestPage, BoardNode boardNode) {
        return createFileWithMetaAndSize(name, path, width, height, latestPage, null, 0, boardNode);
    }

    @Override
    public PageGroupItem createFileWithMeta(String name, String path, long width, long height, String latestPage, String extension, BoardNode boardNode) {
        return createFileWithMetaAndSize(name, path, width, height, latestPage, extension, 0, boardNode);
    }

    /**
     * Creates a file from the local file given first and uploads that file to it. The file's name
     * is the second argument, else the sixth (BoardActionManager passes the name there), else the
     * local file's own name.
     */
    @Override
    public PageGroupItem createFileWithMetaAndSize(String name, String path, long width, long height, String latestPage, String extension, long pageSize, BoardNode boardNode) {
        if (name == null)
            return null;
        String fileName = path != null ? path : (extension != null ? extension : new File(name).getName());
        PageGroupItem file = createGroup(fileName, null, boardNode);
        uploadFile(name, fileName, 0L, boardItem);
        return file;
    }

    @Override
    public PageGroupItem createFileFromStream(String name, long width, long height, String path, String extension, String latestPage, long imageSize, BoardNode boardNode) {
        return createFileWithMetaAndSize(name, path, width, height, latestPage, extension, imageSize, boardNode);
    }

    @Override
    public int addPagesToFolder(List<PageItem> pageList, BoardNode boardNode, BoardItem3 boardItem, boolean isCreated, boolean bool) {
        return addPagesToFolderWithTag(pageList, boardNode, boardItem, isCreated, bool, null);
    }

    @Override
    public int addPagesToFolderWithTag(List<PageItem> pageList, BoardNode boardNode, BoardItem3 boardItem, boolean isCreated, boolean bool, String tag) {
        return session.getBoardService().copyPagesWithOptions(target(boardItem), newRequest(pageList).build(), isCreated, !bool,
                tag, null, this, REQUEST_COPY, boardNode != null ? boardNode.getKey() : null);
    }

    @Override
    public String getBoardUrl() {
        return boardItem != null ? boardItem.getSessionUrl() : null;
    }

    @Override
    public String getBoardOwnerName() {
        BoardInfo7 binder = binder();
        return binder != null ? binder.getOwnerName() : null;
    }

    @Override
    public PageGroupItem getFileOfResource(BoardResource boardResource) {
        if (boardResource == null)
            return null;
        return getLinkedResource(boardResource.getResourceId());
    }

    @Override
    public List<PageGroupItem> getFilesByIds(List<Long> fileIds) {
        List<PageGroupItem> result = new ArrayList<PageGroupItem>();
        if (fileIds == null)
            return result;
        for (Long id : fileIds) {
            PageGroupItem file = getLinkedResource(id);
            if (file != null)
                result.add(file);
        }
        return result;
    }

    @Override
    public PageItem getPageByKey(Object key) {
        return key == null ? null : findPageById(key.toString());
    }

    @Override
    public PageGroupItem getFileByKey(Object key) {
        return key == null ? null : getFileById(key.toString());
    }

    @Override
    public String getFileUrl(PageGroupItem pageGroupItem) {
        if (pageGroupItem == null || pageGroupItem.getPageGroupKey() == null)
            return null;
        return "/board/" + boardId + "/" + pageGroupItem.getPageGroupKey();
    }

    /**
     * The name of the file with the given id (PageViewFragment's file name toast and page title),
     * or null when the board has no such file.
     */
    @Override
    public String getFileName(String fileId) {
        PageGroupItem file = getFileById(fileId);
        return file != null ? file.getPageGroupName() : null;
    }

    /**
     * The folder path of the file, put before its name in PageViewFragment's rename dialog: the
     * labels of its folders from the top, each followed by "/"; empty at the top level.
     */
    @Override
    public String getFilePath(PageGroupItem pageGroupItem) {
        StringBuilder path = new StringBuilder();
        for (BoardNode node = pageGroupItem.getSource(); node != null; node = node.getParent()) {
            if (node.getLabel() != null)
                path.insert(0, node.getLabel() + "/");
        }
        return path.toString();
    }

    /**
     * Requests the public view link of the resource (PageViewFragment's file share), the resource
     * named in the request as tagResource does.
     */
    @Override
    public int requestResourcePublicViewUrl(BoardResource boardResource) {
        BoardInfo7.Builder builder = newRequest();
        if (boardResource != null && boardResource.getResource() != null) {
            builder.addMembers(boardResource.getResource());
        }
        return session.getBoardService().createViewToken(builder.build(), this, boardResource);
    }

    /**
     * Set while PageDetailFragment records a clip over the pages.
     */
    @Override
    public void setAnnotating(boolean annotating) {
        this.annotating = annotating;
    }

    /**
     * Makes a new file of the files' pages under the given name (FilesFragment's name dialog).
     */
    @Override
    public int tagFiles(List<PageGroupItem> fileList, String tag) {
        List<PageItem> pageList = new ArrayList<PageItem>();
        if (fileList != null) {
            for (PageGroupItem file : fileList) {
                for (PageItem item : pageItems) {
                    if (file.isSamePageGroup(item))
                        pageList.add(item);
                }
            }
        }
        return session.getBoardService().copyPagesWithOptions(target(boardItem), newRequest(pageList).build(), false, true,
                tag, null, this, REQUEST_COPY, null);
    }

    @Override
    public List<BoardInfo> getTags() {
        return new ArrayList<BoardInfo>(tags);
    }

    /**
     * Sets a board property (MeetManager: MEET_WITHOUT_SHARING = "1"), read back by
     * BoardPageManager.getProperties.
     */
    @Override
    public int addTag(String tag, String tag2) {
        BoardTag.Builder property = BoardTag.newBuilder();
        if (tag != null)
            property.setTitle(tag);
        if (tag2 != null)
            property.setSubtitle(tag2);
        return session.getMessageManager().updateBoard(newRequest().addAttachments(property.build()).build());
    }

    // *************************************************************************
    // QueueListener: the board's queue
    // *************************************************************************

    @Override
    public void onQueueUpdated(String key, RequestQueue queue) {
        super.onQueueUpdated(key, queue);
        loadBoardData();
        boolean wasLoaded = loaded;
        loaded = true;
        for (BoardListener listener : listenersCopy()) {
            if (wasLoaded) {
                listener.boardUpdated();
            } else {
                listener.onBoardLoadSuccess(false);
            }
        }
    }

    /**
     * The board could not be loaded (BoardPageManager logs it as onObjectLoadFailed).
     */
    @Override
    public void onStateReceived(String key, ConnectResponse state) {
        super.onStateReceived(key, state);
        for (BoardListener listener : listenersCopy()) {
            listener.onBoardLoadFailed(state != null ? state.getResponseCode().getNumber() : 0,
                    state != null ? state.getMessage() : null);
        }
    }

    @Override
    public void onQueueSynced(String key, RequestQueue queue) {
        super.onQueueSynced(key, queue);
        synced = true;
        for (BoardListener listener : listenersCopy()) {
            listener.onBoardUpToDate();
        }
    }

    @Override
    public void onRequestReceived(String key, AccountInfo request) {
        super.onRequestReceived(key, request);
        Set<Long> known = new HashSet<Long>();
        for (FeedItem feed : getFeeds())
            known.add(feed.getFeedEntry().getSequence());
        Set<Long> knownTodos = new HashSet<Long>();
        for (BoardItem todo : todoItems)
            knownTodos.add(todo.getParentId());
        Set<Long> knownPages = new HashSet<Long>();
        for (PageItem page : getPages())
            knownPages.add(page.getPageId());
        loadBoardData();
        // feeds the change brings (a chat message sent or received) go to the chat list, the
        // to-dos it brings to the to-do list, and its pages to the page screens, each with the file
        // it is a page of (its signature names the file's key), as the screens find it by both
        List<FeedItem> newFeeds = new ArrayList<FeedItem>();
        for (FeedItem feed : getFeeds()) {
            if (!known.contains(feed.getFeedEntry().getSequence()))
                newFeeds.add(feed);
        }
        List<BoardItem> newTodos = new ArrayList<BoardItem>();
        for (BoardItem todo : todoItems) {
            if (!knownTodos.contains(todo.getParentId()))
                newTodos.add(todo);
        }
        List<PageItem> newPages = new ArrayList<PageItem>();
        for (PageItem page : getPages()) {
            if (knownPages.contains(page.getPageId()))
                continue;
            PageGroupItem created = new PageGroupItem(session);
            created.setCache(this);
            created.setPageWithBoardId(page.getPage(), boardId);
            PageGroupItem file = files.get(page.getLocalPath());
            if (file != null)
                created.setPageGroupSource(file.getPageGroup(), file.getSource(), boardId);
            newPages.add(created);
        }
        // and the page views of each page it changes (by id) take the page as it now stands, then
        // the change, as PageContentManager.onPageUpdated reads them
        List<BinderStore2> views;
        synchronized (pageViews) {
            views = new ArrayList<BinderStore2>(pageViews);
        }
        BoardInfo7 binder = binder();
        for (Page change : request.getBoard().getTagsList()) {
            for (Page page : binder != null ? binder.getTagsList() : Collections.<Page>emptyList()) {
                if (!change.hasTimeout() || page.getTimeout() != change.getTimeout())
                    continue;
                for (BinderStore2 view : views) {
                    if (view.getPage() != null && view.getPage().getTimeout() == change.getTimeout()) {
                        view.setPageWithBoardId(page, boardId);
                        view.onPageUpdated(change);
                    }
                }
            }
        }
        for (BoardListener listener : listenersCopy()) {
            listener.boardUpdated();
            for (FeedItem feed : newFeeds)
                listener.boardFeedCreated(feed);
            for (BoardItem todo : newTodos)
                listener.onBoardTodoCreated(todo);
            for (PageItem page : newPages)
                listener.boardPageCreated(page);
        }
    }

    // *************************************************************************
    // GroupSource.RequestCallback
    // *************************************************************************

    @Override
    public void onResponse(ConnectResponse response, BoardProto.BoardItem request, Object data) {
        if (response == null)
            return;
        boolean success = response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS;
        int code = response.getResponseCode().getNumber();
        String message = response.getMessage();
        for (BoardListener listener : listenersCopy()) {
            if (REQUEST_COPY.equals(data)) {
                if (success)
                    listener.onBoardPageCopyRequestSuccess();
                else
                    listener.onBoardPageCopyRequestFailed(code, message);
            } else if (REQUEST_MOVE.equals(data)) {
                if (success)
                    listener.onBoardPageMoveRequestSuccess();
                else
                    listener.onBoardPageMoveRequestFailed(code, message);
            } else if (REQUEST_COPY_RESOURCE.equals(data)) {
                if (success)
                    listener.onCopyBoardResourceSuccess();
                else
                    listener.onCopyBoardResourceFailed(code, message);
            } else if (REQUEST_MEMBER.equals(data)) {
                if (success)
                    listener.onBoardMemberRequestSuccess();
                else
                    listener.onBoardMemberRequestFailed(code, message);
            } else if (success) {
                listener.onBoardRequestSuccess();
            } else {
                listener.onBoardRequestFailed(code, message);
            }
        }
    }

    // *************************************************************************
    // NodeLookup
    // *************************************************************************

    @Override
    public BoardNode findNode(String tag) {
        return tag == null ? null : folders.get(tag);
    }

    @Override
    public PageGroupItem findItem(String tag) {
        return tag == null ? null : files.get(tag);
    }

    // *************************************************************************
    // FeedCallback
    // *************************************************************************

    @Override
    public Board getBoard(FeedItem feed) {
        if (feed == null || feed.getFeedEntry() == null || !feed.getFeedEntry().hasBoard())
            return null;
        return feed.getFeedEntry().getBoard();
    }

    @Override
    public UserProfile findUser(FeedItem feed) {
        if (feed == null || feed.getFeedEntry() == null || !feed.getFeedEntry().hasActor())
            return null;
        return findUser(feed.getFeedEntry().getActor().getId());
    }

    @Override
    public UserProfile findUser(String userId) {
        if (userId == null)
            return null;
        for (UserProfile user : users) {
            if (userId.equals(user.getUserId()))
                return user;
        }
        return null;
    }

    @Override
    public UserProfile getFirstMember(FeedItem feed) {
        return users.isEmpty() ? null : users.get(0);
    }

    @Override
    public UserProfile findMember(FeedItem feed, long sequence) {
        return loadById(sequence);
    }

    @Override
    public PageItem findPage(long sequence, long revision) {
        for (PageItem item : pageItems) {
            if (item.getPage() != null && item.getPage().getSequence() == sequence)
                return item;
        }
        return null;
    }

    @Override
    public PageComment findComment(long sequence, long revision) {
        return commentsBySequence.get(sequence);
    }

    @Override
    public PageComment getPendingComment(FeedItem feed) {
        return null;
    }

    @Override
    public PageComment getLastComment(FeedItem feed) {
        return comments.isEmpty() ? null : comments.get(comments.size() - 1);
    }

    @Override
    public int getUnreadCount(FeedItem feed) {
        return boardItem != null ? boardItem.getUnreadCount() : 0;
    }

    @Override
    public BoardPage getFeedResource(FeedItem feed) {
        Board board = getBoard(feed);
        if (board == null || board.getResourcesCount() <= 0)
            return null;
        return board.getResources(0);
    }

    @Override
    public PageGroupItem findPageGroup(long pageGroupId) {
        return getLinkedResource(pageGroupId);
    }

    @Override
    public BoardNode findFolder(long sequence) {
        for (BoardNode folder : folders.values()) {
            if (folder.getNumericId() == sequence)
                return folder;
        }
        return null;
    }

    @Override
    public BoardItem findTodo(long sequence, long revision) {
        return getTodoAt(sequence);
    }

    @Override
    public void setSelected(FeedItem feed, boolean selected) {
        if (feed == null)
            return;
        synchronized (selectedFeeds) {
            if (selected) {
                selectedFeeds.add(feed);
            } else {
                selectedFeeds.remove(feed);
            }
        }
    }

    @Override
    public void onProgress(Object item, long bytesLoaded, long bytesTotal) {
        for (BoardListener listener : listenersCopy()) {
            if (item instanceof FeedItem) {
                listener.onResourceFeedDownloadProgress((FeedItem) item, bytesLoaded, bytesTotal);
            } else if (item instanceof PageItem) {
                listener.onResourceDownloadProgress((PageItem) item, bytesLoaded, bytesTotal);
            }
        }
    }

    @Override
    public void onCompleted(Object item) {
        for (BoardListener listener : listenersCopy()) {
            if (item instanceof FeedItem) {
                listener.feedResourceReady((FeedItem) item);
            } else if (item instanceof PageItem) {
                listener.boardPageUpdated((PageItem) item);
            }
        }
    }

    // *************************************************************************
    // FeedParent
    // *************************************************************************

    @Override
    public BoardPage findResource(long fileId) {
        return findItemById(fileId);
    }

    @Override
    public BoardPage findItemById(long id) {
        BoardInfo7 binder = binder();
        if (binder == null)
            return null;
        for (BoardPage resource : binder.getMembersList()) {
            if (resource.getVersion() == id)
                return resource;
        }
        return null;
    }

    @Override
    public BoardPage findItemByName(String filePath) {
        BoardInfo7 binder = binder();
        if (binder == null || filePath == null)
            return null;
        for (BoardPage resource : binder.getMembersList()) {
            if (filePath.equals(resource.getName()))
                return resource;
        }
        return null;
    }

    @Override
    public BoardPage getResourceById(long id, long version) {
        return findItemById(version);
    }

    @Override
    public PageGroupItem getLinkedResource(long fileId) {
        for (PageGroupItem file : files.values()) {
            if (file.getPageGroupId() == fileId)
                return file;
        }
        return null;
    }

    /**
     * The resource manager builds the URL and reports the download to this board.
     */
    @Override
    public String invoke(String scope, String method, Object params) {
        return session.getUploadManager().downloadResource(scope, method, this, params);
    }

    // *************************************************************************
    // FeedProvider
    // *************************************************************************

    @Override
    public UserProfile loadByName(String userName) {
        return findUser(userName);
    }

    @Override
    public UserProfile loadById(long id) {
        for (UserProfile user : users) {
            if (user.getBoardId() == id)
                return user;
        }
        return null;
    }

    @Override
    public long saveRecord(PageItem vault) {
        return vault != null ? vault.getPageId() : 0;
    }

    @Override
    public PageItem getRecord(long version) {
        for (PageItem item : pageItems) {
            if (item.getPageId() == version)
                return item;
        }
        return null;
    }

    @Override
    public PageGroupItem getRequest(long id) {
        return getLinkedResource(id);
    }

    @Override
    public UserProfile findDocumentByName(String fileName) {
        return null;
    }

    // *************************************************************************
    // ResourceCallback
    // *************************************************************************

    @Override
    public void onCompleted(Object tag, String url, String path) {
        onCompleted(tag);
    }

    @Override
    public void onSuccess(Object tag, String url, String path, BoardProto.BoardItem item, ConnectResponse response) {
        onCompleted(tag);
    }

    @Override
    public void onFailure(Object tag, String url, BoardProto.BoardItem item, ConnectResponse response) {
        LOG.error("resource failed, url=" + url);
        if (tag instanceof FeedItem) {
            for (BoardListener listener : listenersCopy()) {
                listener.boardResourceUploadFailedWithFeed((FeedItem) tag);
            }
        }
    }

    @Override
    public void onProgress(Object tag, String url, long written, long total) {
        onProgress(tag, written, total);
    }
}
