package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BoardPageManager extends BinderFileSource {
    private static final Logger2 LOG2 = Logger2.getLogger(BoardPageManager.class);

    protected BinderListener listener = null;
    protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, Page> pagesById = null;
    private ConcurrentHashMap<String, PageGroup> groupsByClientUuid = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, BasePageHolder> extrasByUuid = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, BaseTodoManager> feedHandlersByUuid = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, BoardMember> membersById = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, TodoItem> items = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Object, Object> extras = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, HashMap<String, Object>> pendingRequests = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, Comment> commentsByUuid = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, FeedItem> feedItemsByKey = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, FeedItem> feedsById = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, List<FeedItem>> feedItemsByGroupKey = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, FeedItem> feedItemsByPageId = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, List<FeedItem>> pageFeedItems = new ConcurrentHashMap<>();
    private boolean groupsLoaded = false;
    private long boardId2 = 0L;
    private String token = "";
    private String description = "";
    private boolean locked = false;

    public BoardPageManager(BinderClient binderClient) {
        super(binderClient);
    }

    @Override
    public void addListener(BinderListener binderListener) {
        if (binderListener != null) {
            listener = new BinderListenerProxy(binderListener);
        }
    }

    @Override
    public void attach(BinderListener binderListener, BoardItem boardItem) {
        attach(binderListener, boardItem, false);
    }

    public void loadBoardWithOptions(BinderListener binderListener, BoardItem boardItem, boolean groupsLoaded, boolean loadFeeds) {
        // A null listener leaves any earlier listener in place.
        if (binderListener != null) {
            listener = new BinderListenerProxy(binderListener);
        }
        if (boardItem != null) {
            super.setBoardId(boardItem.getBoardId());
        }
        client.getUserManager().addListener(this);
        // groupsLoaded must be set before loadItems, which reads it to decide page notifications
        // and group covers.
        this.groupsLoaded = groupsLoaded;
        // The maps are emptied before loadItems because loadItems only adds entries. Without this,
        // a re-attach would keep pages, members and comments from the earlier load.
        pages2.clear();
        groupsByClientUuid.clear();
        membersById.clear();
        items.clear();
        extrasByUuid.clear();
        feedHandlersByUuid.clear();
        extras.clear();
        commentsByUuid.clear();
        feedItemsByKey.clear();
        // notify is false, so the listener gets no per-item callbacks on this path, only
        // onLoadFinished and onToggled.
        loadItems(false, loadFeeds);
        notifyViewChanged(false);
    }

    @Override
    public void reload() {
        if (boardResponse != null && boardResponse.getBoard() != null) {
            // Only refreshes the board cache when a board is loaded. loadItems calls this as its
            // last step.
            client.getBoardCache().update(boardId, isCacheEnabled());
        }
    }

    @Override
    public void attach(BinderListener binderListener, BoardItem boardItem, boolean groupsLoaded) {
        loadBoardWithOptions(binderListener, boardItem, groupsLoaded, true);
    }

    @Override
    public void detach(BinderListener binderListener, BoardItem boardItem) {
        // Detach still reloads, with groupsLoaded forced on and feeds left out.
        loadBoardWithOptions(binderListener, boardItem, true, false);
    }

    @Override
    public void attachWithoutFeeds(BinderListener binderListener, BoardItem boardItem) {
        // Groups are treated as not loaded and feeds are not indexed.
        loadBoardWithOptions(binderListener, boardItem, false, false);
    }

    @Override
    public void loadBoard(String boardId) {
        super.loadBoard(boardId);
        // Feeds are loaded, and the current groupsLoaded setting is kept.
        loadItems(false, true);
        notifyViewChanged(false);
    }

    @Override
    public void close() {
        // Each extra and feed handler is released before its map is cleared.
        for (String key : extrasByUuid.keySet()) {
            extrasByUuid.get(key).release();
        }
        extrasByUuid.clear();
        // Nulling the index makes buildPageIndex rebuild it on next use.
        if (pagesById != null) {
            pagesById.clear();
            pagesById = null;
        }
        for (String key : feedHandlersByUuid.keySet()) {
            feedHandlersByUuid.get(key).release();
        }
        client.getSubscriptionManager().unsubscribe(this);
        feedHandlersByUuid.clear();
        if (listener != null) {
            ((BinderListenerProxy) listener).setDelegate(null);
        }
        pendingRequests.clear();
        client.getUserManager().removeListener(this);
        super.close();
    }

    @Override
    public String getName2() {
        return boardId;
    }

    @Override
    public String getPath() {
        if (boardResponse != null && boardResponse.getBoard() != null) {
            return boardResponse.getBoard().getPath();
        }
        return null;
    }

    @Override
    public String getOwnerId() {
        // A cached thumbnail path wins. The board's own thumbnail resource is consulted only when
        // the cache gives an empty or null path.
        String thumbnailPath = client.getBoardCache().getThumbnailPath(boardId);
        if (StringUtils.isNotEmpty(thumbnailPath)) {
            return thumbnailPath;
        }
        if (boardResponse == null) {
            return null;
        }
        Protocol.RequestMessage board = boardResponse.getBoard();
        Protocol.ResourceMessage resource = null;
        if (board != null) {
            resource = findFeedItemById(board.getResourcesList(), board.getThumbnailSequence());
        }
        if (resource != null) {
            // A resource with a missing or empty thumbnail yields null instead of a dispatched
            // command.
            if (resource.hasThumbnail() && resource.getThumbnail().length() != 0) {
                // For board "b1" and resource sequence 7 the path is "/board/b1/7".
                String path = "/board/" + boardId + "/" + resource.getSequence();
                return dispatchCommand(resource.getThumbnail(), path, (Object) "BOARDTHUMB");
            }
            return null;
        }
        return null;
    }

    @Override
    public PageTypes.BoardRole getSortOrder() {
        if (client == null) {
            return PageTypes.BoardRole.BOARD_NO_ACCESS;
        }
        // The result is the role of the first member whose user id equals the current user.
        // BOARD_NO_ACCESS is returned when none matches.
        for (Long memberSequence : membersById.keySet()) {
            BoardMember member = membersById.get(memberSequence);
            if (member.getUserId() != null && member.getUserId().equals(client.getUserManager().getCurrentUserId())) {
                return member.getRole();
            }
        }
        return PageTypes.BoardRole.BOARD_NO_ACCESS;
    }

    @Override
    public long resolvePageId(Page page) {
        long pageId = 0L;
        // A page number of 0, or a missing page message, falls back to the creation index. A null
        // page gives 0.
        if (page != null && page.getPageMessage() != null) {
            pageId = page.getPageMessage().getPageNumber();
        }
        if (pageId == 0L && page != null) {
            pageId = getPageCreateIndex(page.getClientUuid());
        }
        return pageId;
    }

    private boolean isVisibleTo(Page page, PageGroup group) {
        // True only when groups are loaded and the page names a group. With a null group, that
        // group must already be in groupsByClientUuid; otherwise its uuid must equal the given
        // group's.
        if (groupsLoaded && page != null && !StringUtils.isEmpty(page.getPageGroupUuid())) {
            if (group == null) {
                String groupUuid = page.getPageGroupUuid();
                return groupsByClientUuid.get(groupUuid) != null;
            }
            return page.getPageGroupUuid().equals(group.getClientUuid());
        }
        return false;
    }

    // Rebuilds the in-memory indexes from the current board; notifies the listener when notify is set.
    private void loadItems(boolean notify, boolean isFeedsOnly) {
        if (boardResponse != null && boardResponse.getBoard() != null) {
            boardId2 = boardResponse.getBoard().getThumbnailSequence();
            token = boardResponse.getBoard().getPath();
            locked = boardResponse.getBoard().isLocked();
            if (boardResponse.getBoard().getReferencesCount() != 0) {
                for (Protocol.ReferenceMessage reference : boardResponse.getBoard().getReferencesList()) {
                    if (reference.isDeleted() || StringUtils.isEmpty(reference.getClientUuid())) {
                        continue;
                    }
                    PageGroup group = new PageGroup(client);
                    group.setSource(this);
                    group.load(reference);
                    groupsByClientUuid.put(reference.getClientUuid(), group);
                }
            }
            if (boardResponse.getBoard().getPagesCount() != 0) {
                for (Protocol.AssigneeMessage pageMessage : boardResponse.getBoard().getPagesList()) {
                    if (pageMessage.isDeleted() || !pageMessage.hasClientUuid()) {
                        continue;
                    }
                    Page page = new Page(client);
                    page.setSource(this);
                    page.load(pageMessage, boardId);
                    pages2.put(pageMessage.getClientUuid(), page);
                    // Because && binds tighter than ||, a page is skipped when it belongs to a
                    // known group while groups are loaded, or when notify is off, or when there is
                    // no listener. Only then is onItemAdded left out; the page is still stored in
                    // pages2.
                    if (groupsLoaded && isVisibleTo(page, null) || !notify || listener == null) {
                        continue;
                    }
                    listener.onItemAdded(page);
                }
            }
            if (boardResponse.getBoard().getTodosCount() > 0) {
                for (Protocol.TodoUpdate todo : boardResponse.getBoard().getTodosList()) {
                    if (todo.isDeleted() || StringUtils.isEmpty(todo.getClientUuid())) {
                        continue;
                    }
                    TodoItem todoItem = new TodoItem(client);
                    todoItem.init(this, this, boardId);
                    todoItem.load(todo);
                    items.put(todo.getClientUuid(), todoItem);
                    if (notify && listener != null) {
                        listener.onFolderAdded(todoItem);
                    }
                }
            }
            if (groupsLoaded) {
                Map<String, Page> firstPageByGroup = new HashMap<>();
                if (pageItems != null) {
                    for (PageItem pageItem : pageItems) {
                        String pageUuid = pageItem.getPageClientUuid();
                        Page page = pages2.get(pageUuid);
                        if (page == null) {
                            continue;
                        }
                        String groupUuid = page.getPageGroupUuid();
                        // The first page met in pageItems order becomes a group's cover. Pages
                        // without a group, or whose group already has a cover, are passed over.
                        if (StringUtils.isEmpty(groupUuid) || firstPageByGroup.get(groupUuid) != null) {
                            continue;
                        }
                        firstPageByGroup.put(groupUuid, page);
                    }
                    for (String key : groupsByClientUuid.keySet()) {
                        PageGroup group = groupsByClientUuid.get(key);
                        String groupUuid = group.getClientUuid();
                        if (StringUtils.isNotEmpty(groupUuid)) {
                            Page page = firstPageByGroup.get(groupUuid);
                            // A group with no page in pageItems has its cover cleared and gets no
                            // onGroupUpdated call.
                            if (page == null) {
                                group.setCoverPage(null, boardId);
                                continue;
                            }
                            group.setCoverPage(page.getPageMessage(), boardId);
                            if (notify && listener != null) {
                                listener.onGroupUpdated(group);
                            }
                        }
                    }
                }
            }
            if (listener != null) {
                listener.onLoadFinished();
            }
            if (boardResponse.getBoard().getUsersCount() != 0) {
                for (Protocol.BoardUserMessage user : boardResponse.getBoard().getUsersList()) {
                    // && binds tighter than ||, so deleted users are skipped, as are users whose
                    // status is neither invited nor member. getSortOrder therefore only ever finds
                    // roles for these two statuses.
                    if (user.isDeleted() || user.getStatus() != Protocol.BoardUserStatus.BOARD_INVITED
                            && user.getStatus() != Protocol.BoardUserStatus.BOARD_MEMBER) {
                        continue;
                    }
                    BoardMember member = new BoardMember(client);
                    member.setSource(this);
                    member.load(user, boardId);
                    membersById.put(user.getSequence(), member);
                    if (notify && listener != null) {
                        listener.onMemberAdded(member);
                    }
                }
            }
            if (boardResponse.getBoard().getCommentsCount() != 0) {
                for (Protocol.CommentMessage commentMessage : boardResponse.getBoard().getCommentsList()) {
                    if (commentMessage.isDeleted()) {
                        continue;
                    }
                    Comment comment = new Comment(client);
                    comment.init(this, this);
                    comment.load(commentMessage, boardId, 0L);
                    commentsByUuid.put(commentMessage.getClientUuid(), comment);
                    if (notify && listener != null) {
                        listener.onFileAdded(comment);
                    }
                }
            }
            // Feeds are indexed only when this flag is set. attach passes true; detach and
            // attachWithoutFeeds pass false.
            if (isFeedsOnly) {
                if (boardResponse.getBoard().getFeedsCount() != 0) {
                    for (Protocol.FeedMessage feedMessage : boardResponse.getBoard().getFeedsList()) {
                        // isFeedItemHidden is true for deleted feeds and for feeds whose target no
                        // longer exists, so those never reach any feed index.
                        if (isFeedItemHidden(feedMessage)) {
                            continue;
                        }
                        FeedItem feedItem = new FeedItem(client);
                        feedItem.setProvider(this);
                        feedItem.setFeedItem(feedMessage);
                        String targetId = getFeedItemTargetId(feedMessage);
                        long targetSequence = feedMessage.getTargetSequence();
                        long commentId = getFeedCommentId(feedMessage);
                        // getFeedCommentId returns -1 for anything but a board comment feed with a
                        // comment, so only those feeds are indexed by comment sequence.
                        if (commentId > 0L) {
                            feedsById.put(commentId, feedItem);
                        }
                        if (isTodoFeed((Object) feedItem)) {
                            String groupKey = getFeedItemTargetId((Object) feedItem);
                            if (!StringUtils.isEmpty(groupKey)) {
                                List<FeedItem> group = feedItemsByGroupKey.get(groupKey);
                                if (group == null) {
                                    group = new ArrayList<>();
                                    feedItemsByGroupKey.put(groupKey, group);
                                }
                                group.add(feedItem);
                            }
                            continue;
                        }
                        long pageId = getFeedPageId(feedMessage);
                        // Only page-create and email-receive feeds with a first resource give a
                        // positive id; all others return -1 and are not indexed.
                        if (pageId > 0L) {
                            feedItemsByPageId.put(pageId, feedItem);
                        }
                        // A positive target sequence takes precedence as the key, stored as its
                        // decimal text (sequence 42 gives "42"). The target id is used only when
                        // there is no sequence.
                        if (targetSequence > 0L) {
                            feedItemsByKey.put(String.valueOf(targetSequence), feedItem);
                        } else if (!StringUtils.isEmpty(targetId)) {
                            feedItemsByKey.put(targetId, feedItem);
                        }
                        indexFeedItem(feedItem);
                    }
                }
                // Only the newest feed of each group is kept in the key index.
                for (String groupKey : feedItemsByGroupKey.keySet()) {
                    List<FeedItem> group = feedItemsByGroupKey.get(groupKey);
                    if (group != null && group.size() > 0) {
                        // Sorting a copy leaves the stored group list in its original board order.
                        List<FeedItem> sorted = new ArrayList<>();
                        sorted.addAll(group);
                        // Ids are compared explicitly rather than subtracted, since casting a long
                        // difference to int can overflow and flip the sign. The order is
                        // ascending, so the newest feed ends up last.
                        Collections.sort(sorted, new Comparator<FeedItem>() {
                            @Override
                            public int compare(FeedItem first, FeedItem second) {
                                if (first.getId() > second.getId()) {
                                    return 1;
                                }
                                if (first.getId() < second.getId()) {
                                    return -1;
                                }
                                return 0;
                            }
                        });
                        // The group is known to be non-empty here, so size() - 1 is at least 0.
                        FeedItem latest = sorted.get(sorted.size() - 1);
                        String targetId = getFeedItemTargetId((Object) latest);
                        long unreadCount = latest.getUnreadCount();
                        if (unreadCount > 0L) {
                            feedItemsByKey.put(String.valueOf(unreadCount), latest);
                            continue;
                        }
                        if (!StringUtils.isEmpty(targetId)) {
                            feedItemsByKey.put(targetId, latest);
                        }
                    }
                }
            }
            reload();
        }
    }

    private void notifyViewChanged(boolean toggled) {
        // onToggled is sent only once a board response exists.
        if (listener != null && boardResponse != null) {
            listener.onToggled(toggled);
        }
    }

    private void indexFeedItem(FeedItem feedItem) {
        if (feedItem != null && feedItem.getFeedType() != null) {
            PageTypes.FeedType feedType = feedItem.getFeedType();
            // Only these page-related feed types are indexed per page. The set differs from the
            // one in isVisible, which leaves out FEED_TODO_ATTACHMENT.
            if (feedType == PageTypes.FeedType.FEED_PAGES_CREATE || feedType == PageTypes.FeedType.FEED_PAGES_ANNOTATION
                    || feedType == PageTypes.FeedType.FEED_PAGES_UPDATE
                    || feedType == PageTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                    || feedType == PageTypes.FeedType.FEED_PAGES_COMMENT
                    || feedType == PageTypes.FeedType.FEED_EMAIL_RECEIVE
                    || feedType == PageTypes.FeedType.FEED_TODO_ATTACHMENT) {
                List<Page> pages = feedItem.getPages();
                if (pages != null) {
                    for (Page page : pages) {
                        if (page != null && !page.isDeleted()) {
                            String pageUuid = page.getClientUuid();
                            List<FeedItem> pageFeeds = pageFeedItems.get(pageUuid);
                            // The page's list is created before the resource check. A page whose
                            // only feed is skipped below still ends up with an empty list.
                            if (pageFeeds == null) {
                                pageFeeds = new ArrayList<>();
                                pageFeedItems.put(pageUuid, pageFeeds);
                            }
                            // A feed whose first resource has the same name as the page's original
                            // resource is not added to that page's feed list.
                            if (page.hasOriginalResource()) {
                                Protocol.ResourceMessage resource = feedItem.getFirstPageItem();
                                if (resource != null && !StringUtils.isEmpty(page.getOriginalResourceName())
                                        && resource.getName().equals(page.getOriginalResourceName())) {
                                    continue;
                                }
                            }
                            pageFeeds.add(feedItem);
                        }
                    }
                }
            }
        }
    }

    private long getFeedPageId(Object feed) {
        FeedItem feedItem = null;
        if (feed instanceof FeedItem) {
            feedItem = (FeedItem) feed;
        } else if (feed instanceof Protocol.FeedMessage) {
            // A raw message is wrapped in a temporary FeedItem so both input kinds share the same
            // type checks.
            feedItem = new FeedItem(client);
            feedItem.setProvider(this);
            feedItem.setFeedItem((Protocol.FeedMessage) feed);
        }
        if (feedItem == null) {
            return -1L;
        }
        PageTypes.FeedType feedType = feedItem.getFeedType();
        if (feedType == null) {
            return -1L;
        }
        if (feedType != PageTypes.FeedType.FEED_PAGES_CREATE && feedType != PageTypes.FeedType.FEED_EMAIL_RECEIVE) {
            return -1L;
        }
        Protocol.ResourceMessage resource = feedItem.getFirstPageItem();
        if (resource == null) {
            return -1L;
        }
        return resource.getSequence();
    }

    private long getFeedCommentId(Object feed) {
        FeedItem feedItem = null;
        if (feed instanceof FeedItem) {
            feedItem = (FeedItem) feed;
        } else if (feed instanceof Protocol.FeedMessage) {
            // A raw message is wrapped in a temporary FeedItem so both input kinds share the same
            // type checks.
            feedItem = new FeedItem(client);
            feedItem.setProvider(this);
            feedItem.setFeedItem((Protocol.FeedMessage) feed);
        }
        if (feedItem == null) {
            return -1L;
        }
        PageTypes.FeedType feedType = feedItem.getFeedType();
        if (feedType == null) {
            return -1L;
        }
        if (feedType == PageTypes.FeedType.FEED_BOARD_COMMENT) {
            Comment comment = feedItem.getCommentItem();
            if (comment == null) {
                return -1L;
            }
            return comment.getSequence();
        }
        return -1L;
    }

    private boolean isFeedItemHidden(Protocol.FeedMessage feedMessage) {
        if (feedMessage == null) {
            return true;
        }
        // A true result from isVisible marks the feed as hidden, the same as a deleted feed.
        return feedMessage.isDeleted() || isVisible((Object) feedMessage);
    }

    private Protocol.CommentMessage findCommentByKey(List<Protocol.CommentMessage> comments, String clientUuid) {
        if (comments == null) {
            return null;
        }
        for (Protocol.CommentMessage comment : comments) {
            String uuid = comment.getClientUuid();
            // An empty uuid never matches, so an empty or null clientUuid always returns null.
            if (!StringUtils.isEmpty(uuid) && uuid.equals(clientUuid)) {
                return comment;
            }
        }
        return null;
    }

    private Protocol.CommentMessage findCommentById(List<Protocol.CommentMessage> comments, long sequence) {
        if (comments == null) {
            return null;
        }
        return SyncMerger.findBySequenceOrScan(comments, sequence);
    }

    private Protocol.AssigneeMessage findPageByKey(List<Protocol.AssigneeMessage> pages, String clientUuid) {
        if (pages == null) {
            return null;
        }
        for (Protocol.AssigneeMessage page : pages) {
            String uuid = page.getClientUuid();
            // An empty uuid never matches, so an empty or null clientUuid always returns null.
            if (!StringUtils.isEmpty(uuid) && uuid.equals(clientUuid)) {
                return page;
            }
        }
        return null;
    }

    private void buildPageIndex() {
        // The index is built once and then reused. Pages added to pages2 later are not included
        // until pagesById is reset to null.
        if (pagesById == null) {
            pagesById = new ConcurrentHashMap<>();
            for (Page page : pages2.values()) {
                // Pages with sequence 0 are left out, so lookups by id only reach pages with a
                // positive sequence.
                if (page.getSequence() > 0L) {
                    pagesById.put(page.getSequence(), page);
                }
            }
        }
    }

    private Protocol.AssigneeMessage findPageById(List<Protocol.AssigneeMessage> pages, long sequence) {
        if (pages == null) {
            return null;
        }
        return SyncMerger.findBySequenceOrScan(pages, sequence);
    }

    private Protocol.ResourceMessage findFeedItemByKey(List<Protocol.ResourceMessage> resources, String clientUuid) {
        if (resources == null) {
            return null;
        }
        for (Protocol.ResourceMessage resource : resources) {
            String uuid = resource.getClientUuid();
            // An empty uuid never matches, so an empty or null clientUuid always returns null.
            if (!StringUtils.isEmpty(uuid) && uuid.equals(clientUuid)) {
                return resource;
            }
        }
        return null;
    }

    private Protocol.ResourceMessage findFeedItemById(List<Protocol.ResourceMessage> resources, long sequence) {
        if (resources == null) {
            return null;
        }
        return SyncMerger.findBySequenceOrScan(resources, sequence);
    }

    // Returns true when the todo feed refers to a deleted todo or comment.
    private boolean isTodoVisible(FeedItem feedItem) {
        TodoItem todoItem = feedItem.getTodoItem();
        if (todoItem == null) {
            return true;
        }
        PageTypes.FeedType feedType = feedItem.getFeedType();
        boolean hidden = false;
        if (feedType == null) {
            return true;
        }
        switch (feedType) {
            case FEED_TODO_COMMENT: {
                if (todoItem.isDeleted()) {
                    return true;
                }
                Comment comment = feedItem.getTodoComment();
                if (comment != null) {
                    hidden = comment.isDeleted();
                    break;
                }
                hidden = true;
                break;
            }
            case FEED_TODO_UPDATE:
            case FEED_TODO_ASSIGN:
            case FEED_TODO_DUE_DATE:
            case FEED_TODO_COMPLETE:
            case FEED_TODO_REOPEN:
            case FEED_TODO_DUE_DATE_ARRIVE:
            case FEED_TODO_CREATE:
            case FEED_TODO_ATTACHMENT:
                hidden = todoItem.isDeleted();
                break;
            // Feeds of this type are always hidden.
            case FEED_TODO_CREATE_WITH_RESOURCE:
                hidden = true;
                break;
            default:
                break;
        }
        return hidden;
    }

    // Returns true when the feed refers to a comment, page or resource that no longer exists on the board.
    public boolean isVisible(Object feed) {
        // With no board loaded nothing is reported hidden, so feeds pass through unfiltered.
        if (boardResponse != null && boardResponse.getBoard() != null) {
            FeedItem feedItem = null;
            if (feed instanceof FeedItem) {
                feedItem = (FeedItem) feed;
            } else if (feed instanceof Protocol.FeedMessage) {
                feedItem = new FeedItem(client);
                feedItem.setProvider(this);
                feedItem.setFeedItem((Protocol.FeedMessage) feed);
            }
            // An object that is neither a FeedItem nor a FeedMessage counts as hidden.
            if (feedItem == null) {
                return true;
            }
            PageTypes.FeedType feedType = feedItem.getFeedType();
            boolean hidden = false;
            if (feedType == null) {
                return true;
            }
            if (feedItem.isTodoFeed()) {
                return isTodoVisible(feedItem);
            }
            switch (feedType) {
                case FEED_BOARD_COMMENT: {
                    Comment comment = feedItem.getCommentItem();
                    if (comment == null) {
                        return true;
                    }
                    long commentSequence = comment.getSequence();
                    // A comment without a sequence is looked up by client uuid. A comment that is
                    // missing from the board's list counts as hidden.
                    if (commentSequence == 0L) {
                        String clientUuid = comment.getClientUuid();
                        Protocol.CommentMessage commentMessage = null;
                        if (boardResponse.getBoard().getCommentsCount() > 0) {
                            commentMessage = findCommentByKey(boardResponse.getBoard().getCommentsList(), clientUuid);
                        }
                        if (commentMessage != null) {
                            hidden = commentMessage.isDeleted();
                            break;
                        }
                        hidden = true;
                        break;
                    }
                    Protocol.CommentMessage commentMessage = null;
                    if (boardResponse.getBoard().getCommentsCount() > 0) {
                        commentMessage = findCommentById(boardResponse.getBoard().getCommentsList(), commentSequence);
                    }
                    if (commentMessage != null) {
                        hidden = commentMessage.isDeleted();
                        break;
                    }
                    hidden = true;
                    break;
                }
                case FEED_PAGES_CREATE_WITH_ANNOTATION:
                case FEED_PAGES_ANNOTATION:
                case FEED_PAGES_UPDATE:
                case FEED_PAGES_COMMENT:
                case FEED_PAGES_CREATE:
                case FEED_EMAIL_RECEIVE: {
                    Protocol.ResourceMessage resource = feedItem.getFirstPageItem();
                    if (resource == null) {
                        List<Page> pages = feedItem.getPages();
                        if (pages != null && pages.size() > 0) {
                            for (Page page : pages) {
                                long pageSequence = page.getSequence();
                                // A page without a sequence is matched by client uuid; otherwise
                                // it is matched by sequence. A page not found in the board counts
                                // as hidden.
                                if (pageSequence == 0L) {
                                    String clientUuid = page.getClientUuid();
                                    Protocol.AssigneeMessage pageMessage = null;
                                    if (boardResponse.getBoard().getPagesCount() > 0) {
                                        pageMessage = findPageByKey(boardResponse.getBoard().getPagesList(), clientUuid);
                                    }
                                    if (pageMessage != null) {
                                        hidden = pageMessage.isDeleted();
                                    } else {
                                        hidden = true;
                                    }
                                } else {
                                    Protocol.AssigneeMessage pageMessage = null;
                                    if (boardResponse.getBoard().getPagesCount() > 0) {
                                        pageMessage = findPageById(boardResponse.getBoard().getPagesList(), pageSequence);
                                    }
                                    if (pageMessage != null) {
                                        hidden = pageMessage.isDeleted();
                                    } else {
                                        hidden = true;
                                    }
                                }
                            }
                            break;
                        }
                        // A page feed with neither a first resource nor any pages is hidden.
                        return true;
                    }
                    // Board-as-PDF resources are always hidden.
                    if (resource.getType() == Protocol.ResourceType.BOARD_RESOURCE_BOARD_AS_PDF) {
                        return true;
                    }
                    long resourceSequence = resource.getSequence();
                    // A resource without a sequence is matched by client uuid. A resource absent
                    // from the board's resources counts as hidden.
                    if (resourceSequence == 0L) {
                        String clientUuid = resource.getClientUuid();
                        Protocol.ResourceMessage boardResource = findFeedItemByKey(boardResponse.getBoard().getResourcesList(), clientUuid);
                        if (boardResource != null) {
                            hidden = boardResource.isDeleted();
                            break;
                        }
                        hidden = true;
                        break;
                    }
                    Protocol.ResourceMessage boardResource = findFeedItemById(boardResponse.getBoard().getResourcesList(), resourceSequence);
                    if (boardResource != null) {
                        hidden = boardResource.isDeleted();
                        break;
                    }
                    hidden = true;
                    break;
                }
                // Feed types not listed here are never hidden by this check.
                default:
                    break;
            }
            return hidden;
        }
        return false;
    }
}
