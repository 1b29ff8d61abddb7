package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.belrazo.binder.merge.BoardSnapshot;
import java.util.Vector;
import com.belrazo.binder.util.StringTools;
import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.BoardMemberMessage;
import com.belrazo.proto.Protocol.ReferenceMessage;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.ResourceMessage;
import com.belrazo.binder.SDKConstant;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.Item;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.PageList;
import com.belrazo.proto.Protocol.PageType;
import com.belrazo.proto.Protocol.ParamType;
import com.belrazo.proto.Protocol.ViewToken;
import java.io.File;
import java.util.Iterator;
import java.util.UUID;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.board.BinderTypes.FeedType;
import com.belrazo.binder.listener.ProgressListener;
import com.belrazo.proto.Protocol.BoardMemberUpdate;
import com.belrazo.proto.Protocol.CommentMessage;
import com.belrazo.proto.Protocol.FeedItemMessage;
import com.belrazo.proto.Protocol.AccessLevel;
import com.belrazo.proto.Protocol.ResourceType;
import com.belrazo.proto.Protocol.TextFormat;
import com.belrazo.proto.Protocol.TodoUpdate;
import com.belrazo.proto.Protocol.UserRef;
import android.annotation.SuppressLint;
import com.belrazo.binder.UserState;
import com.belrazo.proto.Protocol.BoardUserMessage;
import com.belrazo.proto.Protocol.FeedMessage;
import com.belrazo.proto.Protocol.MessageType;
import com.belrazo.proto.Protocol.TagMessage;
import com.belrazo.proto.Protocol.TagNames;
import com.belrazo.proto.Protocol.TodoMessage;
import com.belrazo.proto.Protocol.BoardRecord;
import android.net.Uri;
import com.belrazo.proto.Protocol.MemberMessage;

// Handles server responses for board, page, member, resource and comment requests,
// and builds the board member requests.
/**
 * Class to maintain board data
 *
 * Page operations on one board, sent through core.getBoardApi(). Each public method returns 400
 * for bad arguments, or when boardId or core is null, before anything is sent. Methods that return
 * a String or Page return null in that case. Synchronous calls report success as 10000.
 *
 * Page, group, member, comment and feed state for one board, kept in concurrent maps keyed by
 * client UUID or server sequence. Server calls report 10000 as success.
 *
 * Feed, page and comment provider for a single board. It wraps raw protocol feed messages in
 * FeedItem objects and forwards page events to the current BinderListener. Board-level lookups
 * return null or an error code while board or its message is missing.
 */
public class BoardPageManager extends BinderFileSource {
    private static final TagLogger LOG2 = TagLogger.forClass(BoardPageManager.class);

    /**
     * Set only through addListener and loadBoardWithOptions, and both wrap the caller's listener
     * in a new BinderListenerProxy; close relies on that when it casts this field to clear the
     * proxy's delegate. Every callback site checks for null first, because a manager can run
     * before any listener is given.
     */
    protected BinderListener listener = null;
    /**
     * Pages keyed by client uuid, the main page index. loadItems fills it from the board response,
     * applyBoardUpdate adds new pages, and releasePage removes deleted ones. Page order is not
     * kept here: ordered walks go through getPageCount and getPageKey and then look each uuid up
     * in this map.
     */
    protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap<>();
    /**
     * Secondary page index keyed by server sequence. It stays null until getEntryById calls
     * buildPageIndex, and applyBoardUpdate, updatePageView and releasePage only touch it while it
     * exists, so pages loaded before the first lookup are picked up when it is first built. close
     * sets it back to null so the next lookup rebuilds it.
     */
    protected ConcurrentHashMap<Long, Page> pagesById = null;
    /**
     * Page groups keyed by the client uuid of their reference message. loadItems and the group
     * section of applyBoardUpdate add entries; both skip deleted references, so nothing in this
     * class removes a group from the map.
     */
    private ConcurrentHashMap<String, PageGroup> groupsByClientUuid = new ConcurrentHashMap<>();
    /**
     * Page holders keyed by page client uuid. createPageHolder adds at most one per page,
     * releasePageHolder and releasePage remove them, and close releases every holder before
     * clearing the map.
     */
    private ConcurrentHashMap<String, BasePageHolder> extrasByUuid = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, BaseTodoManager> feedHandlersByUuid = new ConcurrentHashMap<>();
    /**
     * Members keyed by a server sequence: loadItems uses the board user's sequence and
     * applyBoardUpdate the member id of the update. Only users whose status is invited or member
     * are stored, so role checks such as getSortOrder, isLoaded and getCount see no one else.
     */
    protected ConcurrentHashMap<Long, BoardMember> membersById = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, TodoItem> items = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Object, Object> extras = new ConcurrentHashMap<>();
    /**
     * Maps a request id or request sequence to a parameter map whose "tag" entry is handed back to
     * the listener. onMessageReceived adds ServerConvert uploads and onRequestSuccess adds
     * resource uploads; processResourceStatus removes an entry once its resource reports converted
     * or convert-failed, and processConvertingResources ignores ids still found here, so a tracked
     * request is reported with the caller's tag.
     */
    private ConcurrentHashMap<String, HashMap<String, Object>> pendingRequests = new ConcurrentHashMap<>();
    /**
     * Board comments keyed by client uuid, used to find the local comment again when an update,
     * deletion or read-back for it arrives.
     */
    protected ConcurrentHashMap<String, Comment> commentsByUuid = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, FeedItem> feedItemsByKey = new ConcurrentHashMap<>();
    /**
     * Board comment feeds keyed by the comment sequence from getFeedCommentId, so a comment
     * deletion in applyBoardUpdate can find and withdraw the feed that shows it.
     */
    protected ConcurrentHashMap<Long, FeedItem> feedsById = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, List<FeedItem>> feedItemsByGroupKey = new ConcurrentHashMap<>();
    /**
     * Page-create and email-receive feeds keyed by the sequence of their first page resource
     * (getFeedPageId), so resource status changes in notifyPendingResources can reach the feed
     * that shows the resource.
     */
    protected ConcurrentHashMap<Long, FeedItem> feedItemsByPageId = new ConcurrentHashMap<>();
    /**
     * Feeds that show each page, keyed by page client uuid. indexFeedItem and indexFeedResources
     * fill it, and applyBoardUpdate reads it through getResourcesForPage to withdraw those feeds
     * when the page is deleted.
     */
    protected ConcurrentHashMap<String, List<FeedItem>> pageFeedItems = new ConcurrentHashMap<>();
    /**
     * When false, findGroupOfPage, findGroupOfServerPage and isVisibleTo treat every page as
     * ungrouped, so groups are not reported and each page is listed on its own.
     * loadBoardWithOptions sets it before the board is loaded.
     */
    private boolean groupsLoaded = false;
    /**
     * Holds the board's thumbnail sequence after loadItems and the update sequence after
     * applyBoardUpdate; a new positive update sequence that differs from it triggers
     * onSessionChanged on the board manager and onClosed on the listener.
     */
    private long boardId2 = 0L;
    /**
     * token, description and locked keep the last seen board values so applyBoardUpdate can fire
     * onLoadStarted only when one of them actually changes.
     */
    private String token = "";
    private String description = "";
    private boolean locked = false;
    private String cachedText = "";


    /**
     * Tags sent with outgoing requests and matched in onResponse to choose the success and failure
     * callbacks for the reply. Other tags, such as "BOARDMEMBER", "COPYPAGE" and "MOVEPAGE", are
     * written as literals at their call sites and match the same way.
     */
    private static final String BOARD_TAG = "BOARD";
    private static final String VIEWTOKEN_TAG = "VIEWTOKEN";
    private static final String INVITATIONTOKEN_TAG = "INVITATIONTOKEN";
    private static final String UPLOADACCESSTOKEN_TAG = "UPLOADACCESSTOKEN";
    private static final String DOWNLOADURL_TAG = "DOWNLOADURL";
    private static final String RECORDINGVIEWTOKEN_TAG = "RECORDINGVIEWTOKEN";
    private static final String SEARCH_TAG = "SEARCH";

    private long savedSequence = 0L;

    private String savedKey = "";

    public BoardPageManager(BinderClient binderClient) {
        super(binderClient);
    }

    @Override
    public void addListener(BinderListener binderListener) {
        // A null listener leaves the current one in place. Each call wraps the listener in a fresh
        // proxy and replaces any earlier proxy, which keeps its own delegate.
        if (binderListener != null) {
            listener = new BinderListenerProxy(binderListener);
        }
    }

    @Override
    public void attach(BinderListener binderListener, BoardItem boardItem) {
        // Loads with groupsLoaded false, so every page is reported as a separate item and no group
        // callbacks fire.
        attach(binderListener, boardItem, false);
    }

    /**
     * Shared by every attach variant: sets listener and board id, clears most local indexes and
     * rebuilds them from the current board response. groupsLoaded decides whether pages are folded
     * into groups, and loadFeeds decides whether loadItems builds the feed indexes.
     */
    public void loadBoardWithOptions(BinderListener binderListener, BoardItem boardItem, boolean groupsLoaded, boolean loadFeeds) {
        if (binderListener != null) {
            listener = new BinderListenerProxy(binderListener);
        }
        // A null board item keeps whatever board id was set before, so the rebuild below uses the
        // old board.
        if (boardItem != null) {
            super.setBoardId(boardItem.getBoardId());
        }
        // Registered on every call; close removes this object from the user manager again.
        client.getUserManager().addListener(this);
        // Must be set before loadItems, which reads it to decide group handling and which pages to
        // announce.
        this.groupsLoaded = groupsLoaded;
        // Only these maps are cleared here; pagesById, feedsById, feedItemsByGroupKey,
        // feedItemsByPageId, pageFeedItems and pendingRequests keep their entries across the
        // rebuild.
        pages2.clear();
        groupsByClientUuid.clear();
        membersById.clear();
        items.clear();
        extrasByUuid.clear();
        feedHandlersByUuid.clear();
        extras.clear();
        commentsByUuid.clear();
        feedItemsByKey.clear();
        // notify is false, so loadItems fires no per-item callbacks; the listener only gets
        // onLoadFinished from it and then onToggled(false) below.
        loadItems(false, loadFeeds);
        notifyViewChanged(false);
    }

    @Override
    public void reload() {
        // Skipped until a board response with a board exists; the board cache is told whether
        // caching is on for this board.
        if (boardResponse != null && boardResponse.getBoard() != null) {
            client.getBoardCache().update(boardId, isCacheEnabled());
        }
    }

    @Override
    public void attach(BinderListener binderListener, BoardItem boardItem, boolean groupsLoaded) {
        // Full attach: feeds are indexed and grouping follows the caller's flag.
        loadBoardWithOptions(binderListener, boardItem, groupsLoaded, true);
    }

    @Override
    public void detach(BinderListener binderListener, BoardItem boardItem) {
        // Uses the same rebuild as attach, with grouping on and feeds not indexed.
        loadBoardWithOptions(binderListener, boardItem, true, false);
    }

    @Override
    public void attachWithoutFeeds(BinderListener binderListener, BoardItem boardItem) {
        // Like the two-argument attach, but the feed indexes are not rebuilt.
        loadBoardWithOptions(binderListener, boardItem, false, false);
    }

    @Override
    public void loadBoard(String boardId) {
        // The base class loads the board first so loadItems works on the new response. Unlike
        // loadBoardWithOptions, no map is cleared beforehand, so entries from earlier loads stay
        // unless loadItems stores a new value under the same key; feeds are indexed and no
        // per-item callbacks fire.
        super.loadBoard(boardId);
        loadItems(false, true);
        notifyViewChanged(false);
    }

    @Override
    public void close() {
        for (String key : extrasByUuid.keySet()) {
            extrasByUuid.get(key).release();
        }
        extrasByUuid.clear();
        if (pagesById != null) {
            pagesById.clear();
            pagesById = null;
        }
        for (String key : feedHandlersByUuid.keySet()) {
            feedHandlersByUuid.get(key).release();
        }
        // Removes this object from the subscription manager before the remaining maps and the
        // listener are cleared.
        client.getSubscriptionManager().unsubscribe(this);
        feedHandlersByUuid.clear();
        // The field keeps the proxy and only its delegate is cleared, so callbacks made after
        // close go to a proxy without the caller's listener instead of failing a null check.
        if (listener != null) {
            ((BinderListenerProxy) listener).setDelegate(null);
        }
        pendingRequests.clear();
        client.getUserManager().removeListener(this);
        super.close();
    }

    @Override
    public String getName2() {
        // Returns the board id; formatEntry, createPage and the comment builders use it as the
        // board part of local paths.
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
        // A thumbnail path already known to the board cache wins. Otherwise the board resource
        // whose sequence equals the board's thumbnail sequence is passed to dispatchCommand with
        // the path "/board/<boardId>/<sequence>" and the source string "BOARDTHUMB", which
        // onTransferFailed matches to report onBoardThumbnailFailed. Returns null without a
        // response, without that resource, or with an empty thumbnail.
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
            if (resource.hasThumbnail() && resource.getThumbnail().length() != 0) {
                String path = "/board/" + boardId + "/" + resource.getSequence();
                return dispatchCommand(resource.getThumbnail(), path, (Object) "BOARDTHUMB");
            }
            return null;
        }
        return null;
    }

    @Override
    public BinderTypes.BoardAccess getSortOrder() {
        // Returns the role of the member whose user id equals the user manager's current user id,
        // found by a linear scan of membersById. BOARD_NO_ACCESS comes back without a client or
        // when the current user is not an invited or active member, since no one else is kept in
        // the map.
        if (client == null) {
            return BinderTypes.BoardAccess.BOARD_NO_ACCESS;
        }
        for (Long memberSequence : membersById.keySet()) {
            BoardMember member = membersById.get(memberSequence);
            // Members without a user id are skipped, so equals always has a receiver.
            if (member.getUserId() != null && member.getUserId().equals(client.getUserManager().getCurrentUserId())) {
                return member.getRole();
            }
        }
        return BinderTypes.BoardAccess.BOARD_NO_ACCESS;
    }

    @Override
    public long resolvePageId(Page page) {
        // Starts from the page number in the page message; when that is zero, or the page has no
        // message, the value comes from getPageCreateIndex with the page's client uuid. A null
        // page yields 0. The move, copy and view-token builders send the result as the page
        // sequence, and addEntries drops pages whose value is not positive.
        long pageId = 0L;
        if (page != null && page.getPageMessage() != null) {
            pageId = page.getPageMessage().getPageNumber();
        }
        if (pageId == 0L && page != null) {
            pageId = getPageCreateIndex(page.getClientUuid());
        }
        return pageId;
    }

    /**
     * True only when groups are loaded and the page names a group. With a null group it checks
     * that the page's group is loaded here; with a group it checks that the page belongs to that
     * group. Ungrouped pages, null pages and the groups-off mode all give false.
     */
    private boolean isVisibleTo(Page page, PageGroup group) {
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
        // Without a loaded board nothing is rebuilt and no callback fires, not even
        // onLoadFinished.
        if (boardResponse != null && boardResponse.getBoard() != null) {
            boardId2 = boardResponse.getBoard().getThumbnailSequence();
            token = boardResponse.getBoard().getPath();
            locked = boardResponse.getBoard().isLocked();
            // Groups are built before pages so isVisibleTo can find each page's group while the
            // pages are loaded.
            if (boardResponse.getBoard().getReferencesCount() != 0) {
                for (Protocol.ReferenceMessage reference : boardResponse.getBoard().getReferencesList()) {
                    // Deleted references and ones without a client uuid are skipped, since the
                    // group map is keyed by that uuid.
                    if (reference.getDeleted() || StringUtils.isEmpty(reference.getClientUuid())) {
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
                    // Pages without a client uuid cannot be keyed in pages2 and are dropped.
                    if (pageMessage.getDeleted() || !pageMessage.hasClientUuid()) {
                        continue;
                    }
                    Page page = new Page(client);
                    page.setSource(this);
                    page.load(pageMessage, boardId);
                    pages2.put(pageMessage.getClientUuid(), page);
                    // && binds tighter than ||, so a page is announced only when notify is on, a
                    // listener exists, and the page is not in a loaded group while groups are on;
                    // grouped pages are reported later through onGroupUpdated.
                    if (groupsLoaded && isVisibleTo(page, null) || !notify || listener == null) {
                        continue;
                    }
                    listener.onItemAdded(page);
                }
            }
            if (boardResponse.getBoard().getTodosCount() > 0) {
                for (Protocol.TodoUpdate todo : boardResponse.getBoard().getTodosList()) {
                    if (todo.getDeleted() || StringUtils.isEmpty(todo.getClientUuid())) {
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
            // Each group's cover is the first of its pages in pageItems order. With pageItems [P1,
            // P2, P3] where P2 and P3 belong to group G, G's cover is P2; a group with no page
            // gets a null cover and no callback.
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
                        // Pages without a group are skipped, and once a group has a page the later
                        // ones are ignored.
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
            // Fires whenever a listener exists, even with notify off, and before the members,
            // comments and feeds below are loaded.
            if (listener != null) {
                listener.onLoadFinished();
            }
            if (boardResponse.getBoard().getUsersCount() != 0) {
                for (Protocol.BoardUserMessage user : boardResponse.getBoard().getUsersList()) {
                    // && binds tighter than ||: a user is skipped when deleted, or when its status
                    // is neither invited nor member.
                    if (user.getDeleted() || user.getStatus() != Protocol.MemberRole.BOARD_INVITED
                            && user.getStatus() != Protocol.MemberRole.BOARD_MEMBER) {
                        continue;
                    }
                    BoardMember member = new BoardMember(client);
                    member.setSource(this);
                    member.load(user, boardId);
                    // Keyed by the board user's sequence, the same key applyBoardUpdate uses
                    // through getMemberId.
                    membersById.put(user.getSequence(), member);
                    if (notify && listener != null) {
                        listener.onMemberAdded(member);
                    }
                }
            }
            if (boardResponse.getBoard().getCommentsCount() != 0) {
                for (Protocol.CommentMessage commentMessage : boardResponse.getBoard().getCommentsList()) {
                    // Deleted comments are dropped; the rest are keyed by client uuid.
                    if (commentMessage.getDeleted()) {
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
            // The feed indexes are rebuilt only when isFeedsOnly is true; otherwise they keep
            // whatever they held before.
            if (isFeedsOnly) {
                if (boardResponse.getBoard().getFeedsCount() != 0) {
                    for (Protocol.FeedMessage feedMessage : boardResponse.getBoard().getFeedsList()) {
                        // Skips null and deleted feeds and those isVisible marks hidden because
                        // their comment, page or resource is gone.
                        if (isFeedItemHidden(feedMessage)) {
                            continue;
                        }
                        FeedItem feedItem = new FeedItem(client);
                        feedItem.setProvider(this);
                        feedItem.setFeedItem(feedMessage);
                        String targetId = getFeedItemTargetId(feedMessage);
                        long targetSequence = feedMessage.getTargetSequence();
                        // Board comment feeds are also indexed by comment sequence so a later
                        // comment deletion can find and withdraw them.
                        long commentId = getFeedCommentId(feedMessage);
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
                        // Page-create and email feeds are also indexed by the sequence of their
                        // first page resource.
                        long pageId = getFeedPageId(feedMessage);
                        if (pageId > 0L) {
                            feedItemsByPageId.put(pageId, feedItem);
                        }
                        // A positive target sequence wins as key, else the target uuid; a feed
                        // with neither stays out of feedItemsByKey and so out of listPages, though
                        // it is still indexed per page below.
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
                        List<FeedItem> sorted = new ArrayList<>();
                        sorted.addAll(group);
                        // Ascending by feed id, so the last element is the feed with the highest
                        // id. For ids 5, 9 and 7 the sorted order is 5, 7, 9 and feed 9 is the one
                        // kept.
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
            // Runs after the indexes are rebuilt, so the board cache is refreshed from the same
            // response.
            reload();
        }
    }

    private void notifyViewChanged(boolean toggled) {
        // Silent until a board response exists, so an attach before the first load sends no
        // onToggled.
        if (listener != null && boardResponse != null) {
            listener.onToggled(toggled);
        }
    }

    private void indexFeedItem(FeedItem feedItem) {
        if (feedItem != null && feedItem.getFeedType() != null) {
            BinderTypes.FeedType feedType = feedItem.getFeedType();
            if (feedType == BinderTypes.FeedType.FEED_PAGES_CREATE || feedType == BinderTypes.FeedType.FEED_PAGES_ANNOTATION
                    || feedType == BinderTypes.FeedType.FEED_PAGES_UPDATE
                    || feedType == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                    || feedType == BinderTypes.FeedType.FEED_PAGES_COMMENT
                    || feedType == BinderTypes.FeedType.FEED_EMAIL_RECEIVE
                    || feedType == BinderTypes.FeedType.FEED_TODO_ATTACHMENT) {
                List<Page> pages = feedItem.getPages();
                if (pages != null) {
                    for (Page page : pages) {
                        if (page != null && !page.isDeleted()) {
                            String pageUuid = page.getClientUuid();
                            // The list for a page is created before the skip check below, so a
                            // page can end up with an empty list.
                            List<FeedItem> pageFeeds = pageFeedItems.get(pageUuid);
                            if (pageFeeds == null) {
                                pageFeeds = new ArrayList<>();
                                pageFeedItems.put(pageUuid, pageFeeds);
                            }
                            // A page made from an original resource does not list a feed whose
                            // first page item has the same name as that resource; every other feed
                            // touching the page is appended.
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
        // Accepts a FeedItem or a raw FeedMessage, wrapping the latter in a temporary FeedItem.
        // Returns -1 for other input, an unknown type, types other than page create and email
        // receive, or a feed with no first page item; otherwise the sequence of that item.
        FeedItem feedItem = null;
        if (feed instanceof FeedItem) {
            feedItem = (FeedItem) feed;
        } else if (feed instanceof Protocol.FeedMessage) {
            feedItem = new FeedItem(client);
            feedItem.setProvider(this);
            feedItem.setFeedItem((Protocol.FeedMessage) feed);
        }
        if (feedItem == null) {
            return -1L;
        }
        BinderTypes.FeedType feedType = feedItem.getFeedType();
        if (feedType == null) {
            return -1L;
        }
        if (feedType != BinderTypes.FeedType.FEED_PAGES_CREATE && feedType != BinderTypes.FeedType.FEED_EMAIL_RECEIVE) {
            return -1L;
        }
        Protocol.ResourceMessage resource = feedItem.getFirstPageItem();
        if (resource == null) {
            return -1L;
        }
        return resource.getSequence();
    }

    private long getFeedCommentId(Object feed) {
        // Returns the sequence of the comment a board-comment feed carries, or -1 for other input
        // and types. A comment not yet synced has sequence 0, and callers only index values above
        // zero.
        FeedItem feedItem = null;
        if (feed instanceof FeedItem) {
            feedItem = (FeedItem) feed;
        } else if (feed instanceof Protocol.FeedMessage) {
            feedItem = new FeedItem(client);
            feedItem.setProvider(this);
            feedItem.setFeedItem((Protocol.FeedMessage) feed);
        }
        if (feedItem == null) {
            return -1L;
        }
        BinderTypes.FeedType feedType = feedItem.getFeedType();
        if (feedType == null) {
            return -1L;
        }
        if (feedType == BinderTypes.FeedType.FEED_BOARD_COMMENT) {
            Comment comment = feedItem.getCommentItem();
            if (comment == null) {
                return -1L;
            }
            return comment.getSequence();
        }
        return -1L;
    }

    private boolean isFeedItemHidden(Protocol.FeedMessage feedMessage) {
        // A null message counts as hidden. isVisible returns true for a feed that should be
        // hidden, so a feed is hidden when it is deleted or when isVisible reports it.
        if (feedMessage == null) {
            return true;
        }
        return feedMessage.getDeleted() || isVisible((Object) feedMessage);
    }

    private Protocol.CommentMessage findCommentByKey(List<Protocol.CommentMessage> comments, String clientUuid) {
        // Linear search by client uuid. Entries with an empty uuid never match, so an empty or
        // null key finds nothing.
        if (comments == null) {
            return null;
        }
        for (Protocol.CommentMessage comment : comments) {
            String uuid = comment.getClientUuid();
            if (!StringUtils.isEmpty(uuid) && uuid.equals(clientUuid)) {
                return comment;
            }
        }
        return null;
    }

    private Protocol.CommentMessage findCommentById(List<Protocol.CommentMessage> comments, long sequence) {
        // Lookup by server sequence is left to SyncMerger.findBySequenceOrScan; only the null list
        // is handled here.
        if (comments == null) {
            return null;
        }
        return SyncMerger.findBySequenceOrScan(comments, sequence);
    }

    private Protocol.AssigneeMessage findPageByKey(List<Protocol.AssigneeMessage> pages, String clientUuid) {
        // Same linear client-uuid search as findCommentByKey, over page messages.
        if (pages == null) {
            return null;
        }
        for (Protocol.AssigneeMessage page : pages) {
            String uuid = page.getClientUuid();
            if (!StringUtils.isEmpty(uuid) && uuid.equals(clientUuid)) {
                return page;
            }
        }
        return null;
    }

    private void buildPageIndex() {
        // Built once, from the pages loaded at that moment; pages with no sequence yet are left
        // out until updatePageView adds them after the server assigns one.
        if (pagesById == null) {
            pagesById = new ConcurrentHashMap<>();
            for (Page page : pages2.values()) {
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
        // Searches resource messages by client uuid, with the same empty-uuid rule as
        // findCommentByKey.
        if (resources == null) {
            return null;
        }
        for (Protocol.ResourceMessage resource : resources) {
            String uuid = resource.getClientUuid();
            if (!StringUtils.isEmpty(uuid) && uuid.equals(clientUuid)) {
                return resource;
            }
        }
        return null;
    }

    private Protocol.ResourceMessage findFeedItemById(List<Protocol.ResourceMessage> resources, long sequence) {
        // Finds a resource by server sequence through SyncMerger; getOwnerId, isVisible,
        // getResourceById and findFeedSource use it.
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
        BinderTypes.FeedType feedType = feedItem.getFeedType();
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
            // Create-with-resource feeds are always hidden; FEED_TODO_DELETE and any other type
            // fall to default and stay visible.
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
        // Without a loaded board nothing can be checked, and every feed counts as visible.
        if (boardResponse != null && boardResponse.getBoard() != null) {
            FeedItem feedItem = null;
            if (feed instanceof FeedItem) {
                feedItem = (FeedItem) feed;
            } else if (feed instanceof Protocol.FeedMessage) {
                feedItem = new FeedItem(client);
                feedItem.setProvider(this);
                feedItem.setFeedItem((Protocol.FeedMessage) feed);
            }
            if (feedItem == null) {
                // Anything that is neither a FeedItem nor a FeedMessage, and any feed of unknown
                // type, counts as hidden.
                return true;
            }
            BinderTypes.FeedType feedType = feedItem.getFeedType();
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
                    // A comment not yet synced has sequence 0 and is matched by client uuid, a
                    // synced one by sequence; either way a comment missing from the board hides
                    // the feed.
                    if (commentSequence == 0L) {
                        String clientUuid = comment.getClientUuid();
                        Protocol.CommentMessage commentMessage = null;
                        if (boardResponse.getBoard().getCommentsCount() > 0) {
                            commentMessage = findCommentByKey(boardResponse.getBoard().getCommentsList(), clientUuid);
                        }
                        if (commentMessage != null) {
                            hidden = commentMessage.getDeleted();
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
                        hidden = commentMessage.getDeleted();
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
                    // When the feed carries a resource, the resource decides; otherwise each of
                    // its pages is checked.
                    Protocol.ResourceMessage resource = feedItem.getFirstPageItem();
                    if (resource == null) {
                        List<Page> pages = feedItem.getPages();
                        if (pages != null && pages.size() > 0) {
                            // hidden is overwritten on every pass, so the last page in the list
                            // sets the result: for pages [deleted, present] the feed is shown.
                            for (Page page : pages) {
                                long pageSequence = page.getSequence();
                                if (pageSequence == 0L) {
                                    String clientUuid = page.getClientUuid();
                                    Protocol.AssigneeMessage pageMessage = null;
                                    if (boardResponse.getBoard().getPagesCount() > 0) {
                                        pageMessage = findPageByKey(boardResponse.getBoard().getPagesList(), clientUuid);
                                    }
                                    if (pageMessage != null) {
                                        hidden = pageMessage.getDeleted();
                                    } else {
                                        hidden = true;
                                    }
                                } else {
                                    Protocol.AssigneeMessage pageMessage = null;
                                    if (boardResponse.getBoard().getPagesCount() > 0) {
                                        pageMessage = findPageById(boardResponse.getBoard().getPagesList(), pageSequence);
                                    }
                                    if (pageMessage != null) {
                                        hidden = pageMessage.getDeleted();
                                    } else {
                                        hidden = true;
                                    }
                                }
                            }
                            break;
                        }
                        // No resource and no pages: the feed is hidden.
                        return true;
                    }
                    // Feeds for the board exported as PDF are always hidden.
                    if (resource.getType() == Protocol.ResourceType.BOARD_RESOURCE_BOARD_AS_PDF) {
                        return true;
                    }
                    long resourceSequence = resource.getSequence();
                    // Resources not yet synced are matched by client uuid, as with comments and
                    // pages.
                    if (resourceSequence == 0L) {
                        String clientUuid = resource.getClientUuid();
                        Protocol.ResourceMessage boardResource = findFeedItemByKey(boardResponse.getBoard().getResourcesList(), clientUuid);
                        if (boardResource != null) {
                            hidden = boardResource.getDeleted();
                            break;
                        }
                        hidden = true;
                        break;
                    }
                    Protocol.ResourceMessage boardResource = findFeedItemById(boardResponse.getBoard().getResourcesList(), resourceSequence);
                    if (boardResource != null) {
                        hidden = boardResource.getDeleted();
                        break;
                    }
                    hidden = true;
                    break;
                }
                default:
                    break;
            }
            return hidden;
        }
        return false;
    }
	
	@Override
    public void onObjectLoaded(String boardId, BoardSnapshot snapshot)
    {
		LOG2.debug("onObjectLoaded, board id=" + boardId);
    	// A null snapshot means nothing could be loaded; the listener is reset and the local
    	// indexes are left as they are.
    	if (snapshot == null) {
    		if (listener != null) {
    			listener.onReset();
    		}
    		return;
    	} 
    	
    	super.onObjectLoaded(boardId, snapshot);
    	loadItems(true, true);
    	notifyViewChanged(true);
    	if (listener != null) {
			listener.onLoadStarted();
		}
    } 	
    
    /**
     * Board refreshed
     * @param boardId The local board key
     * @param snapshot The board snapshot
     */
    @Override
    public void onObjectRefreshed(String boardId, BoardSnapshot snapshot)
    {
    	// A refresh only signals onStop; unlike onObjectLoaded, the local indexes are not rebuilt.
    	if (snapshot == null) {
    		return;
    	}
    	if (listener != null) {
    		listener.onStop();
    	}
    }
    
    /**
     * Board load failed
     * @param key The client uuid
     * @param cb The download callback 
     */
    @Override
    public void onObjectLoadFailed(String key, Protocol.DownloadCallback cb)
    {
    	LOG2.error("onObjectLoadFailed, key=" + key);
    	// The listener gets onLoadFinished and then onReset, in that order.
    	if (listener != null) {
    		listener.onLoadFinished();
    		listener.onReset();
    	}
    }
       
    /**
     * Board is updated
     * @param boardId The local uuid
     * @param update The board update
     */
    @Override
    public void applyBoardUpdate(String boardId, Protocol.BoardRequestBuilder update) {
    	// Updates without a request, or arriving before a snapshot with board data exists, are
    	// dropped without any callback.
    	if (update.getRequest() == null) {
    		return;
    	}
    	if (boardSnapshot == null || boardSnapshot.getBoardData() == null) {
    		return;
    	}
    	// Copies the current page order (id, uuid, sequence) under the pageItems lock before the
    	// base class merges the update, so the order check after the page loop can compare old and
    	// new positions.
    	Vector<PageItem> tempPageItems = new Vector<PageItem>();
    	synchronized(pageItems) {
	    	for (PageItem page : pageItems) {
	    		PageItem tempItem = new PageItem();
	    		tempItem.set(page.getPageId(), page.getClientUuid(), page.getSequence());
	    		tempPageItems.add(tempItem);
	    	}
    	}
    	// Counts taken before the merge; if either differs afterwards, onLoadStarted fires near
    	// the end.
    	int oldPageCount = pages2.size();
    	int oldMemberCount = membersById.size();
    	Vector<TodoItem2> tempItems = new Vector<TodoItem2>();
    	synchronized(todoItems) {
	    	for (TodoItem2 item : todoItems) {
	    		TodoItem2 tempData = new TodoItem2();
	    		tempData.set(item.getTodoId(), item.getClientUuid(), item.getSequence());
				tempItems.add(tempData);
			}
    	}
    	// The base class merges the update into boardSnapshot; the page lookups below read the
    	// merged data there, so this call must come first.
    	super.applyBoardUpdate(boardId, update);
    	Protocol.RequestMessage req = update.getRequest();
    	
    	// Feed changes are applied before groups and pages, so the feed indexes are current when
    	// page deletions look up feeds through getResourcesForPage.
    	applyFeedUpdates(req);
    	
    	if (req.getGroupCount() > 0) {
    		for (Protocol.ReferenceMessage ref : req.getGroupsList()) {
    			// Deleted references are skipped, so a deleted group is not removed from the map
    			// here; it leaves the view when assignPagesToGroup finds no pages for it.
    			if (ref.getDeleted() || StringUtils.isEmpty(ref.getClientUuid())) {
    				continue;
    			}
    			PageGroup group = groupsByClientUuid.get(ref.getClientUuid());
    			if (group != null) {
    				group.update(ref);
    				if (listener != null) {
    					listener.onGroupChanged(group);
    				}
    			}
    			else {
    				// A new group is stored without a callback; it is announced with onGroupAdded
    				// when its first page arrives.
    				group = new PageGroup(context);
    				group.update(ref);
    				groupsByClientUuid.put(ref.getClientUuid(), group);
    				LOG2.debug("group created, group clientUuid=" + ref.getClientUuid());
    			}
    		}
    	}
    	
    	// Loop through page updates
    	if (req.getPageCount() != 0) {
    		for (Protocol.AssigneeMessage page : req.getPages()) {
    			String key = page.getClientUuid();
    			
    			// The update may carry only changed fields, so the merged page from the snapshot
    			// is used; for a deleted page missing from the snapshot, the update itself is
    			// used.
    			Protocol.AssigneeMessage mergedPage = null;
    			if (boardSnapshot.getBoardData().getPageCount() > 0) {
    				mergedPage = this.findPageByKey(boardSnapshot.getBoardData().getPages(), key);
    			}
    			if (mergedPage == null) {
    				if (!page.getDeleted()) {
    					LOG2.error("page clientuuid=" + key + " not found");
    					continue;
    				}
    				mergedPage = page;
    			}
    			Page cachedPage = null;
    			if (pages2.size() > 0) {
    				cachedPage = pages2.get(key);
    			}
    			if (cachedPage == null) {
    				// A deletion for a page never seen locally needs no callback.
    				if (mergedPage.getDeleted()) {
    					continue;
    				}
    				// Add new page
    				cachedPage = new Page(context);
    				cachedPage.setManager(this);
    				cachedPage.update(mergedPage, this.session);
    				pages2.put(key, cachedPage);
    				// pagesById is only kept current once it has been built.
    				if (this.pagesById != null && mergedPage.getPageId() > 0) {
    					pagesById.put(mergedPage.getPageId(), cachedPage);
    				}
    				// check group
    				PageGroup group = this.findGroupOfPage(cachedPage);
    				if (group != null) {
    					int count = this.assignPagesToGroup(group);
    					if (count == 1) {
    						LOG2.debug("group got first page, group clientUuid=" +
    								group.getClientUuid() + ", page clientUuid=" + key);
    						if (listener != null) {
    							listener.onGroupAdded(group);
    						}
    					}
    					else {
    						LOG2.debug("group got page, group clientUuid=" +
    								group.getClientUuid() + ", page clientUuid=" + key);
    						if (listener != null) {
    							listener.onGroupChanged(group);
    						}
    					}
    				}
    				else {
    					LOG2.debug("page created, page clientUuid=" + key);
    					if (listener != null) {
    						listener.onItemAdded(cachedPage);
    					}
    				}
    				// New pages skip updatePageView at the end of the loop; a holder for them is
    				// bound when createPageHolder makes it.
    				continue;
    			}
    			else {
    				// Deletion of a known page: a grouped page updates its group, with
    				// onGroupDeleted when the group lost its last page; an ungrouped page is
    				// announced through a minimal page carrying only its uuid and the deleted
    				// flag, sent before the cached page is updated.
    				if (mergedPage.getDeleted()) {
    					// Check if under group
    					PageGroup group = this.findGroupOfPage(cachedPage);
    					if (group != null) {
    						cachedPage.update(mergedPage, this.session);
    						int count = this.assignPagesToGroup(group);
    						if (count == 0) {
    							LOG2.debug("group lose only page, group clientUuid=" +
    									group.getClientUuid() + ", page clientUuid=" + key);
    							if (listener != null) {
	    							listener.onGroupDeleted(group);
	    						}
    						}
    						else {
    							LOG2.debug("group lose page, group clientUuid=" +
    									group.getClientUuid() + ", page clientUuid=" + key);
    							if (listener != null) {
	    							listener.onGroupChanged(group);
	    						}
    						}
    					}
    					else {
    						LOG2.debug("page deleted, page clientUuid=" + key);
    						if (listener != null) {
    							Page tempPage = new Page(context);
    							tempPage.setManager(this);
    							Protocol.AssigneeMessage.Builder builder = 
         		        				Protocol.AssigneeMessage.newBuilder();
         		        		builder.setClientUuid(cachedPage.getClientUuid())
         		        			.setDeleted(true);
    							tempPage.update(builder.build(), this.session);
    							listener.onItemDeleted(tempPage);
    						}
        					cachedPage.update(mergedPage, this.session);
    					}
    					// Removes the page from pages2, pagesById and extrasByUuid after binding
    					// its holder to the deletion message.
    					this.releasePage(cachedPage, page);
    					// Withdraws the feeds that show this page. For a multi-page feed,
    					// onPageDeleted is sent only when isFeedVisibleInGroup finds none of the
    					// feed's other pages still loaded; otherwise the feed stays listed and its
    					// key is kept.
    					List<FeedItem> feeds = getResourcesForPage(cachedPage);
    					if (feeds != null) {
    						for (FeedItem f : feeds) {
    							boolean bShowDeletedPage = true;
    							if (listener != null) {
    								List<Page> pages = f.getPages();
    								if (pages != null && pages.size() > 1) {
    									if (this.isFeedVisibleInGroup(f, cachedPage)) {
    										listener.onPageDeleted(f);
    									} else {
    										bShowDeletedPage = false;
    									}
    								} else {
    									listener.onPageDeleted(f);
    								}
    							}
        						long feedId2 = f.getUnreadCount();
        						String feedKey = String.valueOf(feedId2);
        				        if (feedId2 > 0L && bShowDeletedPage) {
        				        	feedItemsByKey.remove(feedKey);
        				        }
    						}
					    }
    					continue;
    				}
    				
    				// The old group must be read from the cached page before update replaces its
    				// data, while the new group comes from the merged message.
    				PageGroup oldGroup = findGroupOfPage(cachedPage);
    				PageGroup newGroup = findGroupOfServerPage(mergedPage);
    				cachedPage.update(mergedPage, this.session);
    				if (oldGroup == null && newGroup == null) { // not in any group
    					if (listener != null) {
    						listener.onItemChanged(cachedPage);
    					}
    				}
    				else if (oldGroup == newGroup) { // same group
    					// Same group: recount so the group's cover follows the new order.
    					assignPagesToGroup(newGroup);
    					if (listener != null) {
    						listener.onGroupChanged(newGroup);
    					}
    				}
    				else { // moved in/out of group
    					// Entering a group from the top level: the standalone item is withdrawn,
    					// and the newGroup branch below reports the group.
    					if (oldGroup == null) {
    						LOG2.debug("page clientUuid=%@, moved into group" + key);
 							if (listener != null) {
 								listener.onItemDeleted(cachedPage);
 							}
    					}
    					else {
    						// Leaving a group: a count of 0 deletes the group from the view, any
    						// other count changes it.
    						int oldCount = assignPagesToGroup(oldGroup);
    						LOG2.debug("page clientUuid=" + key + 
    								", moved from group clientUuid=" + 
    									oldGroup.getClientUuid() + ", count=" + oldCount);
    						if (oldCount == 0) {
    							if (listener != null) {
    								listener.onGroupDeleted(oldGroup);
    							}
    						}
    						else {
    							if (listener != null) {
    								listener.onGroupChanged(oldGroup);
    							}
    						}
    					}
    					
    					// No new group means the page is back at the top level and is announced as
    					// an item again.
    					if (newGroup == null) {
    						LOG2.debug("page clientUuid=%@, moved out from group" + key);
 							if (listener != null) {
 								listener.onItemAdded(cachedPage);
 							}
    					}
    					else {
    						int newCount = assignPagesToGroup(newGroup);
    						LOG2.debug("page clientUuid=" + key + 
    								", moved into group clientUuid=" + 
    									newGroup.getClientUuid() + ", count=" + newCount);
    						// A count of 1 means this page made the group visible.
    						if (newCount == 1) {
    							if (listener != null) {
    								listener.onGroupAdded(newGroup);
    							}
    						}
    						else {
    							if (listener != null) {
    								listener.onGroupChanged(newGroup);
    							}
    						}
    					}
    				}
    			}
    			// Only changed, still existing pages reach this line, since the new-page and
    			// deleted-page branches both continue; their holder is rebound and the sequence
    			// index refreshed.
    			this.updatePageView(cachedPage, page);
    		}
    	}

    	// onLoadFinished fires once when the page count changed or any position holds a different
    	// uuid than before. For [A, B, C] becoming [A, C, B], index 1 differs and the loop stops
    	// there.
    	synchronized(pageItems) {
    		if (tempPageItems.size() == pageItems.size()) {
    			for (int i = 0; i < pageItems.size(); i++) {
    				PageItem page = pageItems.get(i);
    				String clientUuid = page.getClientUuid();
    				String previousClientUuid = tempPageItems.get(i).getClientUuid();
    				if (!clientUuid.equals(previousClientUuid)) {
    					if (listener != null) {
		    				listener.onLoadFinished();
		    			}
    					break;
    				}
    			}
    			
    		} else {
    			if (listener != null) {
    				listener.onLoadFinished();
    			}
    		}
    	}

    	// Loop through member updates
    	
    	if (req.getMemberCount() != 0) {
    		for (Protocol.BoardMemberMessage memberMessage : req.getMembers()) {
    			// Members are keyed by the update's member id, matching the sequence keys
    			// loadItems used.
    			long id2 = memberMessage.getMemberId();
    			BoardMember member = membersById.get(id2);
    			if (member == null) {
    				// Unknown members that are removed or in another status are ignored.
    				if (memberMessage.getRemoved() ||
    						(memberMessage.getStatus() != Protocol.MemberRole.BOARD_INVITED &&
    						 memberMessage.getStatus() != Protocol.MemberRole.BOARD_MEMBER)) {
    					// skip removed members and other statuses
    				}
    				else {
    					// Add new member
    					member = new BoardMember(context);
        				member.setManager(this);
        				member.update(memberMessage, this.session);
        				membersById.put(id2, member);
        				if (listener != null) {
        					listener.onMemberAdded(member);
        				}
    				}
    			}
    			else {
    				// The member is updated before the status check, so onMemberDeleted or
    				// onMemberChanged sees the final data.
    				member.update(memberMessage, this.session);
    				if (memberMessage.getRemoved() ||
    					(memberMessage.getStatus() != Protocol.MemberRole.BOARD_INVITED &&
    					  memberMessage.getStatus() != Protocol.MemberRole.BOARD_MEMBER)) {
    					if (listener != null) {
        					listener.onMemberDeleted(member);
        				}
    					membersById.remove(id2);
    				} else {
	    				// Update existing member
	    				if (listener != null) {
	    					listener.onMemberChanged(member);
	    				}
    				}
    			}
    		}
    	}
    	
    	// Each client info whose uuid equals a member's client uuid fires onMemberRevoked for that
    	// member; matching members are not removed from the map.
    	Protocol.BoardRequestBuilder.ClientInfoList clientInfoList = update.getClientInfoList();
    	if (clientInfoList != null && clientInfoList.getCount() > 0) {
    		List<Protocol.ClientInfo> clientInfos = clientInfoList.getClientInfosList();
    		for (Protocol.ClientInfo clientInfo : clientInfos) {
    			String clientUuid = clientInfo.getClientUuid();
    			for (BoardMember member : membersById.values()) {
    				if (clientUuid.equals(member.getClientUuid())) {
    					if (listener != null) {
    						listener.onMemberRevoked(member);
    					}
    				}
    			}
    		}
    	}
    	
    	// Loop through comment updates     	
    	if (req.getCommentCount() > 0) {
    		for (Protocol.CommentMessage commentUpdate : req.getComments()) {
    			String key = commentUpdate.getClientUuid();
    			// Comments are matched by client uuid; a deletion for an unknown comment is
    			// ignored.
    			Comment cmt = commentsByUuid.get(key);
    			if (cmt == null) {    				
    				if (!commentUpdate.getDeleted()) {
    					// Add new comment
    					Comment newCmt = new Comment(context);
	    				newCmt.init(this, this);
	    				newCmt.update(commentUpdate, req.getId(), 0L);
	    				commentsByUuid.put(key, newCmt);
	    				if (listener != null) {
	    					listener.onFileAdded(newCmt);
	    				}
    				}
    			}
    			else {
    				// Update existing comment, or remove it if deleted
    				cmt.update(commentUpdate, req.getId(), 0L);
    				// Deleting a comment first withdraws its feed, found in feedsById under the
    				// update's feed item id, then reports the comment itself and drops it locally.
    				if (commentUpdate.getDeleted()) {
    					FeedItem feed = this.feedsById.get(commentUpdate.getFeedItemId());
    					if (feed != null && listener != null) {
    						listener.onPageDeleted(feed);
    					}
    					this.feedsById.remove(commentUpdate.getFeedItemId());
    					if (listener != null) {
	    					listener.onFileDeleted(cmt);
	    				}
	    				commentsByUuid.remove(key);
    				}
    				else {
	    				if (listener != null) {
	    					listener.onFileChanged(cmt);
	    				}
    				}
    			}
    		}
    	}
    	
    	// Loop through todo updates
    	if (req.getTodoCount() > 0) {
    		for (Protocol.TodoUpdate todoUpdate : req.getTodos()) {
    			String key = todoUpdate.getClientUuid();
    			TodoItem todo = items.get(key);
    			if (todo == null) {
    				if (!todoUpdate.getDeleted()) {
    					TodoItem newTodo = new TodoItem(context);
	    				newTodo.init(this, this, session);
	    				newTodo.setData(todoUpdate);
	    				items.put(key, newTodo);
	    				if (listener != null) {
	    					listener.onFolderAdded(newTodo);
	    				}
    				}
    			}
    			else {
    				todo.update(todoUpdate);
    				if (todoUpdate.getDeleted()) {
        				List<FeedItem> feeds = feedItemsByGroupKey.get(todoUpdate.getClientUuid());
    	    			List<FeedItem> todeleteFeeds = new ArrayList<FeedItem>();
    					if (feeds != null && feeds.size() > 0) {
		    				for (FeedItem f : feeds) {
		    					if (f.getFeedType() != null && 
		    							f.getFeedType() == BinderTypes.FeedType.FEED_TODO_DELETE) {
		    						// keep the todo deleted feed
		    						todeleteFeeds.add(f);
		    						continue;
		    					}
		    					if (listener != null) {
		    						listener.onPageDeleted(f);
		    					}
		    					if (f.getRawFeedItem() != null) {
			    					String cachedFeedKey = this.getFeedItemTargetId(f.getRawFeedItem());
			    					if (!StringUtils.isEmpty(cachedFeedKey)) {
			    						feedItemsByKey.remove(cachedFeedKey);
			    					}
			        				long feedId2 = f.getUnreadCount();
			        				String feedKey = String.valueOf(feedId2);
			        				if (!StringUtils.isEmpty(feedKey)) {
			        					feedItemsByKey.remove(feedKey);
			        				}
		    					}
		    				}
		    				// remove all feeds
		    				feeds.clear();
		    				// keep the todo deleted feed
		    				feedItemsByGroupKey.put(todoUpdate.getClientUuid(),todeleteFeeds);
    					}
		    			if (listener != null) {
	    					listener.onFolderDeleted(todo);
	    				}
	    				items.remove(key);
    				}
    				else {
		    			if (listener != null) {
	    					listener.onFolderChanged(todo);
	    				}
    				}
    				notifyTaskChanged(todo,todoUpdate);
    			}
    		}
        	synchronized(todoItems) {
        		if (tempItems.size() == todoItems.size()) {
        			for (int i = 0; i < todoItems.size(); i++) {
        				TodoItem2 todo = todoItems.get(i);
        				String clientUuid = todo.getClientUuid();
        				String previousClientUuid = tempItems.get(i).getClientUuid();
        				if (!clientUuid.equals(previousClientUuid)) {
        					if (listener != null) {
    		    				listener.onIdle();
    		    			}
        					break;
        				}
        			}
        			
        		} else {
        			if (listener != null) {
        				listener.onIdle();
        			}
        		}
        	}
    	}
    	// Feeds tied to changed resources are notified first, then conversions of tracked requests
    	// through processResourceStatus with the caller's tag, then conversions of untracked
    	// requests through processConvertingResources, which reports page uuids.
    	if (req.getConvertingCount() > 0) {
 			notifyPendingResources();
 			this.processResourceStatus();
 			processConvertingResources(req.getConvertingResources(), req.getPages());
     	} 	
    	
    	// A change in page or member count between before and after the merge triggers
    	// onLoadStarted.
    	if ((oldPageCount != pages2.size()) ||
    		(oldMemberCount != membersById.size())) {
    		if (listener != null) {
    			listener.onLoadStarted();
    		}
    	}
    	
    	// A positive update sequence different from the stored one replaces it and notifies the
    	// board manager and the listener; with a stored 0 and an update sequence of 42, both fire
    	// and 42 is stored.
    	long newBoardId2 = req.getSequence();
    	if ((newBoardId2 > 0 && newBoardId2 != boardId2) ||
    		(newBoardId2 > 0 && boardId2 == 0)) {
    		boardId2 = newBoardId2;
    		context.getBoardManager().onSessionChanged(session);
    		if (listener != null) {
    			listener.onClosed();
    		}
    	}
    	
    	// Token, description and lock state are compared with the stored values; an empty new
    	// token or description is ignored, so neither can be cleared through this path.
    	boolean reload = false;
    	boolean tokenChanged = false;
    	String newToken = req.getToken();
    	if (!StringUtils.isEmpty(newToken) && !newToken.equals(token)) {
    		token = newToken;
    		tokenChanged = true;
    		reload = true;
    	}
    	
    	String newDescription = req.getDescription();
    	if (!StringUtils.isEmpty(newDescription) && !newDescription.equals(description)) {
    		description = newDescription;
    		reload = true;
    	}
    	
    	boolean newLocked = req.getLocked();
    	if (newLocked != locked) {
    		locked = newLocked;
    		reload = true;
    	}
    	
    	if (reload && listener != null) {    		
    		listener.onLoadStarted();
    	}
    	
    	// hasMe becomes true when the current user appears among the update's participants that
    	// are not marked removed.
    	boolean hasMe = false;
		if (req.getParticipantCount() > 0) {
			for (Protocol.MemberEntry entry : req.getParticipantsList()) {
				if (entry.getRemoved()) continue;
				if (entry.getUserId().equals(Protocol.CurrentUser.getInstance().getUserId())) {
					hasMe = true;
					break;
				}
			}
		}
		
		// onCleared fires when the token changed, the current user is a participant, or the update
		// carries messages.
		if ((tokenChanged || hasMe || req.getMessageCount() > 0) && listener != null) {
			listener.onCleared();
		}
    }
    private void notifyTaskChanged(TodoItem c, Protocol.TodoUpdate u) {
    	if (c == null || StringUtils.isEmpty(c.getClientUuid())) return;
		BaseTodoManager extra = this.feedHandlersByUuid.get(c.getClientUuid());
    	if (extra != null) {
    		extra.setTodoActive(c.getTodoKey(), false);
    		extra.onTodoUpdated(u);
    	}
    }
    
    /**
     * Returns false only for a page-create, create-with-annotation or email feed with more than
     * one page where some page other than p is still in pages2; null input, unknown types and all
     * other cases give true. applyBoardUpdate reads false as "keep the feed listed".
     */
    private boolean isFeedVisibleInGroup(FeedItem f, Page p) {
		if (f != null && p != null) {
			BinderTypes.FeedType feedType = f.getFeedType();
			if (feedType == null) return true;
			if (feedType == BinderTypes.FeedType.FEED_PAGES_CREATE
					|| feedType == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
					|| feedType == BinderTypes.FeedType.FEED_EMAIL_RECEIVE) {
				// check whether other pages of the feed are still present
				List<Page> pagesInFeed = f.getPages();
				if (pagesInFeed != null && pagesInFeed.size() > 1) {
					for (Page p2 : pagesInFeed) {
						String clientUuidInFeed = p2.getKey();
						if (clientUuidInFeed.equals(p.getKey())) {
							continue;
						}
						if (this.pages2.containsKey(clientUuidInFeed)) {
							return false;
						}
					}
				}
				return true;
				
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
    
    private void applyFeedUpdates(Protocol.RequestMessage update) {
    	
    	// Each feed update is looked up in feedItemsByKey twice: f2 under its sequence and f under
    	// its target uuid. A miss on both creates and indexes a new feed; a hit updates the cached
    	// object and moves it to the sequence key.
    	if (update.getFeedUpdateCount() > 0) {
    		for (Protocol.FeedUpdate t : update.getFeedUpdatesList()) {
    			long feedId2 = t.getFeedSequence();
    			String feedKey = getFeedItemTargetId(t);
    			FeedItem f2 = feedId2 != 0 ? feedItemsByKey.get(String.valueOf(feedId2)) : null;
    			FeedItem f = feedKey != null ? feedItemsByKey.get(feedKey) : null;
    			// An update with neither a sequence nor a target uuid cannot be keyed and is
    			// logged and skipped.
    			if (feedId2 == 0 && feedKey == null) {
    				LOG2.error("both feed sequence and element clientuuid is null, id=" + 
    						update.getId() + ", rev=" + update.getRevision());
    				continue;
    			}
    			if (f == null && f2 == null) {
    				// Hidden feeds that are not cached yet are not added.
    				if (this.isFeedItemHidden(t)) {
    					continue;
    				}
    				
    				f = new FeedItem(this.context);
    				f.setProvider(this);
    				f.setFeedItem(t);
    				// A known sequence wins as key; otherwise the target uuid is used.
    				if (feedId2 != 0) {
    					feedItemsByKey.put(String.valueOf(feedId2),  f);
    				}
    				else {
    					feedItemsByKey.put(feedKey, f);
    				}

    				long feedSequence = this.getFeedCommentId(f);
    				if (feedSequence > 0) {
    					feedsById.put(feedSequence, f);
    				}
    				
    				if (this.isTodoFeed(f)) {
						if (!StringUtils.isEmpty(feedKey)) {
		    				List<FeedItem> feeds = feedItemsByGroupKey.get(feedKey);
		    				if (feeds == null) {
		    					feeds = new ArrayList<FeedItem>();
				    			feedItemsByGroupKey.put(feedKey,  feeds);
		    				}
		    				this.notifySequenceResources(feedKey);
			    			this.notifyFeedAdded(f, feedKey);
			    			feeds.add(f);
						}
    				}
    				
    				// The page index is keyed from the raw update t here; the existing-feed branch
    				// uses the cached object instead.
    				long feedPageId = this.getFeedPageId(t);
    				if (feedPageId > 0) {
    					feedItemsByPageId.put(feedPageId, f);
    				}
    				
    				indexFeedItem(f);
    				if (listener != null) {
    					listener.onPageAdded(f);
    				}
    				
    				// A page-create feed whose resource is converting or converted reports its
    				// page index and current page count as progress.
    				int createIndex = this.getPageCreateIndex(f);
					List<Page> pages = f.getPages();
					if (createIndex > 0) {
						if (pages != null) {
							this.reportResourceProgress(f, createIndex, pages.size());    												
						}
					}
    			}
    			else {
    				// The sequence-keyed copy is preferred; it is updated in place, so every index
    				// holding the same object sees the new data.
    				FeedItem existing = f2 != null ? f2 : f;
    				if (existing == null) {
    					LOG2.error("cached feed is null");
    					continue;
    				}
    				existing.setFeedItem(t);
    				
    				// Once a sequence is known the feed is stored under it and any entry under the
    				// target uuid is dropped, leaving one key per feed.
    				if (feedId2 != 0) {
    					feedItemsByKey.put(String.valueOf(feedId2), existing);
    					if (f != null) {
	    					feedItemsByKey.remove(feedKey);
    					}
    				}
    				
    				if (this.isFeedItemHidden(t)) {
    					// hide
						if (f2 != null) {
							feedItemsByKey.remove(String.valueOf(feedId2));
						}
						if (f != null) {
							feedItemsByKey.remove(feedKey);
						}
						long feedSequence = this.getFeedCommentId(existing);
	    				if (feedSequence > 0) {
	    					feedsById.remove(feedSequence);
	    				}
						if (this.isTodoFeed(existing)) {
							feedKey = this.getFeedItemTargetId(existing);
							if (!StringUtils.isEmpty(feedKey)) {
			    				feedItemsByGroupKey.remove(feedKey);
							}
						}
						
						long feedPageId = this.getFeedPageId(existing);
	    				if (feedPageId > 0) {
	    					feedItemsByPageId.remove(feedPageId);
	    				}
	    				
	    				notifyGroupResources(existing);
	    				this.removeFeedResource(existing);
		    			
	    				if (listener != null) {
	    					listener.onPageDeleted(existing);
	    				}
    				}
    				else {
    					long feedSequence = this.getFeedCommentId(existing);
	    				if (feedSequence > 0) {
	    					feedsById.put(feedSequence, existing);
	    				}
	    				
    					if (this.isTodoFeed(existing)) {
    						if (!StringUtils.isEmpty(feedKey)) {
    							List<FeedItem> feeds = feedItemsByGroupKey.get(feedKey);
    		    				if (feeds == null) {
    		    					feeds = new ArrayList<FeedItem>();
    				    			feedItemsByGroupKey.put(feedKey,  feeds);
    		    				}
    			    			this.notifyFeedUpdated(existing, feedKey);
    						}
    					}
    					
    					long feedPageId = this.getFeedPageId(existing);
	    				if (feedPageId > 0) {
	    					feedItemsByPageId.put(feedPageId, existing);
	    				}
    					
    					// The per-page lists are rebuilt for this feed, replacing its earlier
    					// entry with the same feed id.
    					indexFeedResources(existing);
	    				
	    				// update progress
	    				int createIndex = this.getPageCreateIndex(existing);
    					List<Page> pages = existing.getPages();
    					if (createIndex > 0) {
    						if (pages != null) {
    							int readyCount = pages.size();
    							this.reportResourceProgress(existing, createIndex, readyCount);    												
    							// Maps readiness onto the top third of the scale, starting at 66:
    							// with 3 of 6 pages ready, 0.66 + 3 / 6 / 3 = 0.8267, giving
    							// 82.67; with 6 of 6 it is about 99.33. Values of 100 or more are
    							// cut to 100.
    							double ratio = (0.66 + (float)readyCount / (float)createIndex / 3) * 100;
    		    				if (ratio >= 100) {
    		    					ratio = 100;
    		    				}
    		    				existing.setProgress(ratio);
    		    				this.onFeedProgressRatio(existing, ratio);
    		    				// onPageChanged is sent only when the page count equals the create
    		    				// index.
    		    				if (readyCount == createIndex) {
    		    					if (listener != null) {
    		    						listener.onPageChanged(existing);
    		    					}
    		    				}
    						}
    						else {
    							if (listener != null) {
    		    					listener.onPageChanged(existing);
    		    				}
    						}
    					}
    					else {
	    					if (listener != null) {
	    						listener.onPageChanged(existing);
	    					}
    					}
    				}
    			}
    		}
    	}
    }

	private void notifyFeedAdded(FeedItem feedItem, String feedKey){
		if(feedItem == null || StringUtils.isEmpty(feedKey)) return;

		if(feedItem.getFeedType() == BinderTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE){
			return;
		}

		BaseTodoManager extra = this.feedHandlersByUuid.get(feedKey);
		if(extra != null)
			extra.onFeedAdded(feedItem);
	}

	/**
	 * Same rules as notifyFeedAdded for an updated feed, with an extra null check on the feed
	 * type.
	 */
	private void notifyFeedUpdated(FeedItem feedItem, String feedKey){
		if(feedItem == null || StringUtils.isEmpty(feedKey)) return;

		if(feedItem.getFeedType() != null && feedItem.getFeedType() == BinderTypes.FeedType.FEED_TODO_DUE_DATE_ARRIVE){
			return;
		}

		BaseTodoManager extra = this.feedHandlersByUuid.get(feedKey);
		if(extra != null)
			extra.onFeedUpdated(feedItem);
	}

    /**
     * Sends onFeedRemoved for every feed currently listed under the key; the list itself is left
     * unchanged.
     */
    private void notifySequenceResources(String sequenceNumber) {
        List<FeedItem> lst = feedItemsByGroupKey.get(sequenceNumber);
        if (lst != null && lst.size() > 0) {
            for (FeedItem feed : lst) {
                if (listener != null)
                    listener.onFeedRemoved(feed);
            }
        }
    }

    /**
     * The two ints are passed through unchanged: callers send page index and page count, byte
     * counts cast to int, or -1 and -1 when a transfer completes.
     */
    private void reportResourceProgress(FeedItem feed, int progress, int position) {
        if (listener != null) {
            listener.onFeedProgress(feed, progress, position);
        }
    }

    /**
     * For each resource in the current response, the feed indexed under that resource sequence
     * gets onFeedRemoved when the resource is deleted and onFeedUpdated otherwise; resources with
     * no indexed feed are skipped.
     */
    private void notifyPendingResources() {
        if (data == null || data.getResponse() == null)
            return;
        RequestMessage resp = data.getResponse();
        if (resp.getResourcesCount() > 0) {
            for (ResourceMessage r : resp.getResourcesList()) {
                long feedResourceId = r.getSequence();
                FeedItem feed = feedItemsByPageId.get(feedResourceId);
                if (r.getDeleted()) {
                    if (feed != null && listener != null)
                        listener.onFeedRemoved(feed);
                } else {
                    if (feed != null && listener != null)
                        listener.onFeedUpdated(feed);
                }
            }
        }
    }

    private List<FeedItem> getResourcesForPage(Page page) {
        if (page == null)
            return null;
        // Returns the list stored for the page's client uuid, or null when no feed has been
        // indexed for the page.
        String pageId = page.getClientUuid();
        return pageFeedItems.get(pageId);
    }

    private void indexFeedResources(FeedItem feed) {
        if (feed == null)
            return;
        BinderFeed.FeedType type = feed.getType();
        if (type == null)
            return;

        if (type == BinderFeed.FeedType.FEED_PAGES_CREATE || type == BinderFeed.FeedType.FEED_PAGES_ANNOTATION
                || type == BinderFeed.FeedType.FEED_PAGES_UPDATE
                || type == BinderFeed.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                || type == BinderFeed.FeedType.FEED_PAGES_COMMENT || type == BinderFeed.FeedType.FEED_EMAIL_RECEIVE) {
            List<Page> arrPages = feed.getPages();
            if (arrPages != null) {
                for (Page page : arrPages) {
                    if (page == null)
                        continue;
                    String pageId = page.getClientUuid();

                    // A deleted page loses its whole list, not just this feed's entry.
                    if ((page.isDeleted())) {
                        pageFeedItems.remove(pageId);
                        continue;
                    }

                    List<FeedItem> lst = pageFeedItems.get(pageId);
                    if (lst == null) {
                        lst = new ArrayList<FeedItem>();
                        pageFeedItems.put(pageId, lst);
                    } else {
                        FeedItem item = null;
                        for (FeedItem i : lst) {
                            if (i.getId() == feed.getId())
                                item = i;
                        }
                        if (item != null)
                            lst.remove(item);
                    }

                    // A file page skips the feed whose resource has the same file id as the page.
                    if ((page.isFilePage())) {
                        ResourceMessage cmd = feed.getResource();
                        if (cmd != null) {
                            if (!StringTools.isEmpty(page.getFileId())) {
                                String fileId = cmd.getFileId();
                                if (fileId.equals(page.getFileId()))
                                    continue;
                            }
                        }
                    }
                    lst.add(feed);
                }
            }
        }
    }

    private void removeFeedResource(FeedItem feed) {
        if (feed == null)
            return;
        BinderFeed.FeedType type = feed.getType();
        if (type == null)
            return;

        if (type == BinderFeed.FeedType.FEED_PAGES_CREATE || type == BinderFeed.FeedType.FEED_PAGES_ANNOTATION
                || type == BinderFeed.FeedType.FEED_PAGES_UPDATE
                || type == BinderFeed.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                || type == BinderFeed.FeedType.FEED_PAGES_COMMENT || type == BinderFeed.FeedType.FEED_EMAIL_RECEIVE) {
            // Only the feed's single page from getPage is considered, and file pages are left
            // alone; the entry whose id matches this feed is removed from that page's list.
            Page page = feed.getPage();
            if (page != null && !page.isFilePage()) {
                String pageId = page.getClientUuid();
                List<FeedItem> lst = pageFeedItems.get(pageId);
                if (lst != null) {
                    FeedItem feedItem = null;
                    for (FeedItem i : lst) {
                        if (i.getId() == feed.getId())
                            feedItem = i;
                    }
                    if (feedItem != null)
                        lst.remove(feedItem);
                }
            }
        }
    }

    private void releasePage(Page page, AssigneeMessage p) {
        // Binds the page's holder, if one exists, to the page at its current index and the total
        // page count and passes it the deletion message before it is dropped from the map; the
        // holder itself is not released here.
        String pageId = page.getClientUuid();
        BasePageHolder th = extrasByUuid.get(pageId);
        if (th != null) {
            int pageIndex = countPagesByClientUuid(pageId);
            int totalPageCount = getPageCount();
            th.bind(page.getPageData(), boardId, pageIndex, totalPageCount);
            th.update(p);
        }
        extrasByUuid.remove(pageId);
        pages2.remove(pageId);
        // The sequence index entry is removed using the sequence in the deletion message.
        if (pagesById != null)
            pagesById.remove(Long.valueOf(p.getSequence()));
    }

    public void updatePageView(Page page, AssigneeMessage p) {
        // Rebinds an existing holder with the page's current position so it shows the updated
        // content; without a holder only a debug line is logged.
        BasePageHolder th = extrasByUuid.get(page.getClientUuid());
        if (th != null) {
            int pageIndex = countPagesByClientUuid(page.getClientUuid());
            int totalPageCount = getPageCount();
            th.bind(page.getPageData(), boardId, pageIndex, totalPageCount);
            th.update(p);
        } else {
            LOG2.debug("page view not loaded, total=" + extrasByUuid.size() + ", clientuuid="
                    + page.getClientUuid() + ", page=" + page);
        }

        // Records the page under its sequence once the server has assigned one, if the index
        // exists.
        if (pagesById != null && p.getSequence() > 0)
            pagesById.put(p.getSequence(), page);

        // The listener is asked to refresh the page when it is deleted or has a revision above
        // zero.
        if (p.getIsDeleted() || p.getRevision() > 0) {
            if (listener != null)
                listener.onPageRefresh(page);
        }
    }

    @Override
    public BasePageHolder getPageHolder(Page page) {
        // Returns the holder created for the page, or null for a null page, a page without client
        // uuid, or a page with no holder yet.
        if (page == null)
            return null;
        String pageId = page.getClientUuid();
        if (pageId == null)
            return null;
        return extrasByUuid.get(pageId);
    }

    @Override
    public BasePageHolder createPageHolder(Page page, final PageHolderCallback uploader) {
        if (page == null)
            return null;
        String pageId = page.getClientUuid();
        if (pageId == null)
            return null;
        BasePageHolder th = extrasByUuid.get(pageId);
        if (th != null)
            return th;

        Page p = null;
        if (pages2.size() > 0)
            p = pages2.get(pageId);
        if (p == null)
            return null;

        if (client == null)
            return null;

        final BasePageHolder th2 = client.createPageHolder();
        th2.attach(uploader, this);

        int pageIndex = countPagesByClientUuid(pageId);
        int totalPageCount = getPageCount();
        th2.bind(p.getPageData(), boardId, pageIndex, totalPageCount);

        extrasByUuid.put(pageId, th2);

        return th2;
    }

    /**
     * The holder is released first; its client uuid then removes it from the map, and a holder
     * without uuid stays in the map with a warning.
     */
    @Override
    public void releasePageHolder(BasePageHolder th) {
        if (th == null)
            return;
        th.release();
        String pageId = th.getClientUuid();
        if (pageId != null) {
            extrasByUuid.remove(pageId);
        } else {
            LOG2.warn("page model has null clientuuid");
        }
    }

    public boolean isFirstPage(Page page) {
        if (page == null)
            return false;

        // The value from countPagesByClientUuid is used as the page's position, so 0 means the
        // page is first in board order.
        int index = countPagesByClientUuid(page.getClientUuid());
        return (index == 0);
    }

    /**
     * Walks pages in board order: an ungrouped page appears as itself, while a grouped page is
     * replaced by its group at the group's lead page, so each group appears once. Page keys
     * missing from pages2 are logged and skipped.
     */
    @Override
    public List<Page> listEntries() {
        List<Page> lst = new Vector<Page>();
        int pageCount = getPageCount();
        for (int i = 0; i < pageCount; i++) {
            String uuid = getPageKey(i);
            if (uuid != null) {
                Page page = null;
                if (pages2.size() > 0)
                    page = pages2.get(uuid);

                if (page == null) {
                    LOG2.warn("page not found, index=" + i + ", uuid=" + uuid);
                } else {
                    PageGroup group = findGroupOfPage(page);
                    if (group == null) {
                        lst.add(page);
                    } else {
                        if (group.isLeadPage(page)) {
                            lst.add(group);
                        }
                    }
                }
            }
        }
        return lst;
    }

    public Page getFirstPage() {
        // Returns the page at position 0, or null when there is no page or it is not loaded.
        String uuid = getPageKey(0);
        if (uuid == null)
            return null;
        if (pages2.size() > 0)
            return pages2.get(uuid);
        return null;
    }

    @Override
    public Page getEntryById(long pageId) {
        if (data == null || data.getResponse() == null)
            return null;

        // The sequence index is built lazily on the first lookup; null is returned while no
        // response exists.
        buildPageIndex();
        return pagesById.get(pageId);
    }

    @Override
    public PageGroup getFolderById(long pageId) {
        if (data == null || data.getResponse() == null)
            return null;

        // The group's reference is found by sequence in the response, then the loaded group by the
        // reference's client uuid.
        if (data.getResponse().getReferencesCount() > 0) {
            ReferenceMessage ref = SyncMerger.findBySequenceOrScan(data.getResponse().getReferencesList(), pageId);
            if (ref != null && ref.hasClientUuid())
                return groupsByClientUuid.get(ref.getClientUuid());
        }
        return null;
    }

    @Override
    public Page findEntryByName(String clientuuid) {
        return pages2.get(clientuuid);
    }

    @Override
    public List<BoardMember> listMembers() {
        // Copies the members into a new Vector so callers can iterate while the map changes; the
        // order follows the map and is not sorted.
        List<BoardMember> lst = new Vector<BoardMember>();
        for (Long id : membersById.keySet()) {
            BoardMember m = membersById.get(id);
            lst.add(m);
        }
        return lst;
    }

    /**
     * Reports conversion status for resources not tracked in pendingRequests, identifying each by
     * a page client uuid instead of a caller's tag.
     */
    private void processConvertingResources(List<ResourceMessage> resources,
            List<AssigneeMessage> pages) {
        if (resources == null || pages == null)
            return;

        if (resources.size() > 0) {
            for (ResourceMessage r : resources) {
                // Resources without a request sequence cannot be tied to a request and are
                // skipped.
                String seq = r.getRequestSequence();
                if (seq == null || seq.length() == 0)
                    continue;

                // requests tracked in pendingRequests are reported by processResourceStatus
                if (pendingRequests.get(seq) != null)
                    continue;

                String pageUuid = r.getClientUuid();
                if (pageUuid == null || pageUuid.length() == 0)
                    continue;

                String mimeType = r.getContentType();
                // for an image, report the client uuid of the page made from it
                if (mimeType != null && mimeType.startsWith("image/")) {
                    // Image resources are reported under the uuid of the image page built from
                    // them, found among the update's pages by matching resource sequence; without
                    // such a page the resource's own client uuid is used.
                    for (AssigneeMessage p : pages) {
                        if (p.getType() == PageType.PAGE_TYPE_IMAGE && p.getResourceSequence() == r.getSequence()) {
                            pageUuid = p.getPageClientUuid();
                            break;
                        }
                    }
                }
                // Only converting, converted and convert-failed reach the listener; uploaded and
                // queued are only logged.
                switch (r.getStatus()) {
                    case BOARD_RESOURCE_STATUS_UPLOADED:
                        LOG2.debug("sequence=" + seq + ", status=uploaded");
                        break;
                    case BOARD_RESOURCE_STATUS_QUEUED:
                        LOG2.debug("sequence=" + seq + ", status=queued");
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERTING:
                        LOG2.debug("sequence=" + seq + ", status=converting, page "
                                + r.getConvertedPages() + " of " + r.getTotalPages());
                        // update progress
                        if (listener != null)
                            listener.onConvertProgress(r.getConvertedPages(), r.getTotalPages(), pageUuid);
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERTED: {
                        LOG2.debug("sequence=" + seq + ", status=converted");
                        if (listener != null)
                            listener.onConvertFinished((Object) pageUuid);

                    }
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERT_FAILED: {
                        LOG2.debug("sequence=" + seq + ", status=failed");
                        if (listener != null)
                            listener.onConvertFailed(pageUuid);
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reports conversion status for requests tracked in pendingRequests, handing back the caller's
     * object stored under "tag".
     */
    private void processResourceStatus() {
        if (data == null || data.getResponse() == null)
            return;
        RequestMessage resp = data.getResponse();
        if (resp.getResourcesCount() > 0) {
            for (ResourceMessage r : resp.getResourcesList()) {
                String seq = r.getRequestSequence();
                if (seq == null)
                    continue;

                HashMap<String, Object> params = pendingRequests.get(seq);
                if (params == null)
                    continue;

                Object tag = params.get("tag");
                switch (r.getStatus()) {
                    case BOARD_RESOURCE_STATUS_UPLOADED:
                        LOG2.debug("sequence=" + seq + ", status=uploaded");
                        break;
                    case BOARD_RESOURCE_STATUS_QUEUED:
                        LOG2.debug("sequence=" + seq + ", status=queued");
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERTING:
                        LOG2.debug("sequence=" + seq + ", status=converting, page "
                                + r.getConvertedPages() + " of " + r.getTotalPages());
                        // update progress
                        if (listener != null)
                            listener.onConvertProgress(r.getConvertedPages(), r.getTotalPages(), tag);
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERTED: {
                        LOG2.debug("sequence=" + seq + ", status=converted");
                        // Converted and failed requests leave pendingRequests here, so their
                        // outcome is reported once by this method.
                        pendingRequests.remove(seq);
                        if (listener != null)
                            listener.onConvertFinished(tag);

                    }
                        break;
                    case BOARD_RESOURCE_STATUS_CONVERT_FAILED: {
                        LOG2.debug("sequence=" + seq + ", status=failed");
                        pendingRequests.remove(seq);
                        if (listener != null)
                            listener.onConvertFailed(tag);
                    }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public BoardMember findAssetByUuid(String uuid) {
        // Looks for a loaded member by user id first. When none matches, a member is built from
        // the response's member list; that object is not added to membersById.
        for (Long id : membersById.keySet()) {
            BoardMember m = membersById.get(id);
            if ((m.getUserId() != null) && m.getUserId().equals(uuid))
                return m;
        }

        if (data != null && data.getResponse() != null && data.getResponse().getMembersCount() > 0) {
            List<BoardMemberMessage> list = data.getResponse().getMembersList();
            for (BoardMemberMessage m : list) {
                if (m.getUser().getId().equals(uuid)) {
                    BoardMember member = new BoardMember(client);
                    member.setOwner(this);
                    member.update(m, boardId);
                    return member;
                }
            }
        }
        return null;
    }

    @Override
    public BoardMember getAssetById(long id) {
        // Ids of 0 or less return null. The map lookup returns whenever membersById is non-null,
        // including null for an unknown id; the response scan below runs only when the map is
        // null.
        if (id > 0) {
            if (membersById != null)
                return membersById.get(id);

            if (data != null && data.getResponse() != null && data.getResponse().getMembersCount() > 0) {
                BoardMemberMessage bm = SyncMerger.findBySequenceOrScan(data.getResponse().getMembersList(), id);
                if (bm != null) {
                    BoardMember member = new BoardMember(client);
                    member.setOwner(this);
                    member.update(bm, boardId);
                    return member;
                }
            }
        }
        return null;
    }

    public boolean hasQueuedRequests() {
        // The page move and copy methods return 10002 when this is true, so no transfer is sent
        // while offline requests are queued.
        if (data == null)
            return false;
        int count = data.getQueuedRequestCount();
        if (count > 0) {
            LOG2.info("queued offline request count=" + count);
            return true;
        }
        return false;
    }

    /**
     * Dispatches on the source given when the transfer started: a Page or Attachment stores
     * bytesWritten / totalBytes (0.5 for 512 of 1024) and forwards the raw counts, a map is routed
     * by its "type" entry, and a FeedItem gets the counts as ints. The division is in double, so a
     * total of 0 gives an infinite or NaN fraction.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onTransferProgress(Object source, String path, long bytesWritten, long totalBytes) {
        if (source == null)
            return;

        if (source instanceof Page) {
            double percentage = bytesWritten * 1.0 / totalBytes;
            Page page = (Page) source;
            page.setProgress(percentage);
            if (listener != null)
                listener.onPageUploadProgress(page, bytesWritten, totalBytes);
        } else if (source instanceof Attachment) {
            double percentage = bytesWritten * 1.0 / totalBytes;
            Attachment page = (Attachment) source;
            page.setProgress(percentage);
            if (listener != null)
                listener.onAttachmentUploadProgress(page, bytesWritten, totalBytes);
        } else if (source instanceof HashMap<?, ?>) {
            HashMap<String, Object> params = (HashMap<String, Object>) source;
            Object actionType = params.get("type");
            if ("ServerConvert".equals(actionType)) {
                Object tag = params.get("tag");
                if (listener != null)
                    listener.onServerConvertUploadProgress(bytesWritten, totalBytes, tag);
            } else if ("UPLOADRECORDING".equals(actionType)) {
                Object tag = params.get("tag");
                if (listener != null)
                    listener.onRecordingUploadProgress(bytesWritten, totalBytes, tag);
            }
        } else if (source instanceof FeedItem) {
            if (listener != null) {
                // Byte counts are cast to int for reportResourceProgress, so counts above
                // Integer.MAX_VALUE wrap.
                reportResourceProgress((FeedItem) source, (int) bytesWritten, (int) totalBytes);
            }
        }
    }

    /**
     * Completion per source type: maps go to the server-convert or recording callbacks,
     * attachments and pages clear their progress, and pages and feeds report -1 for both counts as
     * the end marker.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onTransferCompleted(Object source, String path) {
        if (source == null)
            return;

        if (source instanceof HashMap<?, ?>) {
            HashMap<String, Object> params = (HashMap<String, Object>) source;
            Object actionType = params.get("type");
            if ("ServerConvert".equals(actionType)) {
                Object tag = params.get("tag");
                if (listener != null)
                    listener.onServerConvertUploaded(tag);
            } else if ("UPLOADRECORDING".equals(actionType)) {
                Object tag = params.get("tag");
                if (listener != null)
                    listener.onRecordingUploaded(tag);
            }
        } else if (source instanceof Attachment) {
            Attachment attachment = (Attachment) source;
            attachment.clearProgress();
            if (listener != null)
                listener.onAttachmentUploaded(attachment);
        } else if (source instanceof Page) {
            Page page = (Page) source;
            if (page != null) {
                page.clearProgress();
            }
            if (listener != null)
                listener.onPageUploadProgress(page, -1L, -1L);
        } else if (source instanceof FeedItem) {
            FeedItem feed = (FeedItem) source;
            Page page = feed.getPage();
            if (page != null) {
                page.clearProgress();
            }
            if (listener != null)
                reportResourceProgress(feed, (int) -1L, (int) -1L);
        }
    }

    /**
     * A failed page transfer clears its progress and cache entry and asks for a refresh; the
     * string "BOARDTHUMB" is the source getOwnerId passes for the board thumbnail; a failed feed
     * transfer deletes the feed's first page through deleteFeedPage.
     */
    @Override
    public void onTransferFailed(Object source, String path, String failedMessage) {
        if (source == null)
            return;

        if (source instanceof Page) {
            Page page = (Page) source;
            page.clearProgress();
            client.getPageCache().remove(page.getClientUuid());
            if (listener != null)
                listener.onPageRefresh(page);
        } else if (source instanceof String) {
            String action = (String) source;
            if ("BOARDTHUMB".equals(action)) {
                if (listener != null)
                    listener.onBoardThumbnailFailed();
            }
        } else if (source instanceof FeedItem) {
            FeedItem feed = (FeedItem) source;
            deleteFeedPage(feed);
        } else if (source instanceof Attachment) {
            Attachment attachment = (Attachment) source;
            attachment.clearProgress();
            if (listener != null)
                listener.onAttachmentUploadFailed(attachment);
        } else if (source instanceof BoardMember) {
            if (listener != null)
                listener.onMemberUploadFailed((BoardMember) source);
        }
    }

    @Override
    public String requestDownload(String url, String path, Object source) {
        if (client == null)
            return null;

        return client.getDownloadManager().download(url, path, this, source);
    }

    /**
     * Null until a response with at least one resource exists; otherwise the resource with that
     * sequence, if any.
     */
    @Override
    public ResourceMessage getResourceById(long id) {

        if (data == null || data.getResponse() == null)
            return null;
        if (data.getResponse().getResourcesCount() == 0)
            return null;

        return findFeedItemById(data.getResponse().getResourcesList(), id);
    }

    @Override
    public ResourceMessage findResourceByName(String name) {
        return null;
    }





    /**
     * Routes a reply by the tag given with its request. String tags pick a success and a failure
     * callback per operation; a Comment or FeedItem tag marks link requests; a map with a "type"
     * entry marks view-token requests for resources, notes and board resources.
     */
    @Override
    public void onResponse(Protocol.DownloadCallback callback, Protocol.PageCallback pageCallback, Object tag) {
        // Replies without tag or callback are ignored.
        if(tag == null || callback == null)
            return;

        if((tag instanceof String)) {
            String stag = (String)tag;
            // BOARD and SET_ISCONVERSATION replies share onSyncFinished and onError.
            if(BOARD_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onSyncFinished();
                } else {
                    if(listener != null)
                        listener.onError(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if("COPYPAGE".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onCancelled();
                } else {
                    if(listener != null)
                        listener.onFailed(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if("MOVEPAGE".equals(stag)) {
                // A successful move continues by deleting the moved pages from this board; that
                // second request is tagged DELETEPAGEAGERMOVE and lands in the next branch.
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    deletePages(pageCallback);
                } else {
                    if(listener != null)
                        listener.onTimeout(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if("DELETEPAGEAGERMOVE".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onPaused();
                } else {
                    if(listener != null)
                        listener.onTimeout(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if("BOARDMEMBER".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onResumed();
                } else if(callback.getCode() == Protocol.ResultCode.RESPONSE_ERROR_EXCEED_LIMIT){
                    if(listener != null)
                        listener.onDenied(callback.getDetailCode().getNumber(), callback.getMessage());
                } else {
                    if(listener != null)
                        listener.onDenied(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if(VIEWTOKEN_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleViewTokenResponse(callback);
                } else {
                    if(listener != null)
                        listener.onUnauthorized(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if(RECORDINGVIEWTOKEN_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleViewToken(callback);
                } else {
                    if(listener != null)
                        listener.onAborted(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if("EMAILVIEWTOKEN".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onBusy();
                } else {
                    if(listener != null)
                        listener.onThrottled(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if(INVITATIONTOKEN_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleInvitationToken(callback);
                } else {
                    if(listener != null)
                        listener.onWaiting(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if(UPLOADACCESSTOKEN_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleUploadAccessToken(callback);
                } else {
                    if(listener != null)
                        listener.onGone(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if(DOWNLOADURL_TAG.equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleDownloadUrl(callback);
                } else {
                    if(listener != null)
                        listener.onConflict(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if(SEARCH_TAG.equals(stag)) {
                // The search text is read back from the request parameters so both outcomes can
                // say which search they answer; it stays null when the request carried none.
                String searchText = null;
                if (pageCallback.getParamCount() > 0) {
                    for (Protocol.Item item : pageCallback.getParamList()) {
                        if (item.getType() == Protocol.ParamType.BOARD_REQUEST_SEARCH_TEXT) {
                            searchText = item.getStringValue();
                            break;
                        }
                    }
                }
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    dispatchGroupPages(callback, searchText);
                } else {
                    if(listener != null)
                        listener.onFailedWithReason(callback.getCode().getNumber(), callback.getMessage(), searchText);
                }
            } else if("COPYRESOURCE".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onEmpty();
                } else {
                    if(listener != null)
                        listener.onWarning(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if("SET_ISCONVERSATION".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if(listener != null)
                        listener.onSyncFinished();
                } else {
                    if(listener != null)
                        listener.onError(callback.getCode().getNumber(), callback.getMessage());
                }
            } else if ("CREATEBOARDTODO".equals(stag)) {
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null)
                        listener.onFinish2();
                } else {
                    if (listener != null) {
                        listener.onRetrying(callback.getCode().getNumber(), callback.getMessage());
                    }
                }
            }
        } else {
            // A Comment tag marks a page-link request and a FeedItem tag a resource-links request;
            // each has its own success handler and error forwarder.
            if((tag instanceof Comment)) {
                // page link request
                Comment comment = (Comment) tag;
                if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handlePageLink(callback, comment);
                } else {
                    forwardCommentAt(callback.getCode().getNumber(), callback.getMessage(), comment);
                }
            } else if((tag instanceof FeedItem)) {
                // board resource links request
                FeedItem feedItem = (FeedItem) tag;
                if (callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                    handleResourceLinks(callback, feedItem);
                } else {
                    forwardFeedItemAt(callback.getCode().getNumber(), callback.getMessage(), feedItem);
                }
            } else if((tag instanceof Map)) {
                Map map = (Map)tag;
                // The "type" entry is cast to String, so map tags must store a String there.
                String resultTag = (String)map.get("type");
                if(resultTag == null)
                    return;
                if(resultTag.equals("Resource")) {
                    Object tag2 = map.get("tag");
                    if(tag2 instanceof FeedItem) {
                        FeedItem feedItem = (FeedItem) tag2;
                        if (callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                            handleResourceViewToken(callback, feedItem);
                        } else {
                            onResourceError(callback.getCode().getNumber(), callback.getMessage(), feedItem);
                        }
                    }
                } else if(resultTag.equals("Note")) {
                    Object tag2 = map.get("tag");
                    if(tag2 instanceof Page) {
                        Page page = (Page)tag2;
                        if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                            handleNoteViewToken(callback, page);
                        } else {
                            if(listener != null)
                                listener.onItemFailed(callback.getCode().getNumber(), callback.getMessage(), page);
                        }
                    }
                } else if(resultTag.equals("CBoardResource")) {
                    Object tag2 = map.get("tag");
                    if(tag2 instanceof Attachment) {
                        Attachment attachment = (Attachment)tag2;
                        if(callback.getCode() == Protocol.ResultCode.RESPONSE_SUCCESS) {
                            handleCBoardResourceViewToken(callback, attachment);
                        } else {
                            if(listener != null)
                                listener.onEntryFailedWithCode(callback.getCode().getNumber(), callback.getMessage(), attachment);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the first access token is handed to onRetry. A reply without object, request or tokens
     * returns silently with no failure callback.
     */
    private void handleUploadAccessToken(Protocol.DownloadCallback callback) {
        if(callback == null || !callback.hasObject() || !callback.getObject().hasRequest() || callback.getObject().getRequest().getAccessTokenCount() == 0) {
            return;
        }

        if(client == null) {
            return;
        }

        for(Protocol.AccessToken at : callback.getObject().getRequest().getAccessTokenList()) {
            if(listener != null) {
                listener.onRetry(at.getToken());
                return;//Get a first one token only.
            }
            break;
        }
        if(listener != null)
            listener.onGone(500, "upload accesstoken not found in response");
    }

    /**
     * Builds a view URL as BOARD_DOMAIN_URL + "/v/" + token from the first token; this handles the
     * RECORDINGVIEWTOKEN reply.
     */
    private void handleViewToken(Protocol.DownloadCallback callback) {
        if(callback == null || !callback.hasObject() || !callback.getObject().hasRequest() || callback.getObject().getRequest().getAccessTokenCount() == 0) {
            return;
        }

        if(client == null) {
            return;
        }

        for(Protocol.AccessToken at : callback.getObject().getRequest().getAccessTokenList()) {
            String url = SDKConstant.BOARD_DOMAIN_URL + "/v/" + at.getToken();
            if(listener != null) {
                listener.onHint(url);
                return;//Get a first one url only.
            }
            break;
        }
        if(listener != null)
            listener.onAborted(500, "view token not found in response");
    }

    /**
     * Hands the first invitation token to onNotice; replies without tokens return with no
     * callback.
     */
    private void handleInvitationToken(Protocol.DownloadCallback callback) {
        if(callback == null || callback.getObject() == null || !callback.getObject().hasRequest())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();

        if(reply.getAccessTokenCount() <= 0)
            return;

        for(Protocol.AccessToken at : reply.getAccessTokenList()) {
            if(listener != null) {
                listener.onNotice(at.getToken());
                return;//Get a first one invitation token only.
            }
            break;
        }
        if(listener != null)
            listener.onWaiting(500, "invitation token not found in response");
    }

    /**
     * Needs a non-empty first token; the URL is "/board/<boardId>/<pageId>/<pageName>?t=<token>"
     * under BOARD_DOMAIN_URL. The local data and token variables hide the fields of the same
     * names.
     */
    private void handleNoteViewToken(Protocol.DownloadCallback callback, Page item) {
        if(callback == null || !callback.hasObject() || !callback.getObject().hasRequest())
            return;

        Protocol.RequestMessage data = callback.getObject().getRequest();
        if(data.getAccessTokenCount() <= 0 || StringUtils.isEmpty(data.getAccessToken(0).getToken())) {
            if(listener != null)
                listener.onItemFailed(500, "view token not found in response", item);
            return;
        }

        String token = data.getAccessToken(0).getToken();
        String url = SDKConstant.BOARD_DOMAIN_URL + "/board/" + boardId + "/" + item.getId() + "/" + item.getPageInfo().getName() + "?t=" + token;
        if(listener != null) {
            listener.onItemNamed(url, item);
        }
    }

    /**
     * Builds a PDF download link from the first token. A reply whose token list is empty skips the
     * loop and reports onConflict with 500.
     */
    private void handleDownloadUrl(Protocol.DownloadCallback callback) {
        if(callback == null || !callback.hasObject() || !callback.getObject().hasRequest()) {
            return;
        }
        for(Protocol.AccessToken at : callback.getObject().getRequest().getAccessTokenList()) {
            String url = SDKConstant.BOARD_DOMAIN_URL + "/board/" + boardId + "/download?type=pdf&t=" + at.getToken();
            if(listener != null) {
                listener.onMessage(url);
                return;//Get a first one url only.
            }
            break;
        }
        if(listener != null)
            listener.onConflict(500, "view token not found in response");
    }

    /**
     * Reports a resource view-token failure through onPageUpdateFailedWithCode.
     */
    public void onResourceError(int code, String reason, FeedItem item) {
        if(listener != null) {
            listener.onPageUpdateFailedWithCode(code, reason, item);
        }
    }

    @Override
    public void onEntryProgress(Attachment item, long fileSize, long bytesTransfered) {
        if(listener != null) {
            listener.onEntryProgress(item, fileSize, bytesTransfered);
        }
    }

    /**
     * The listener callback used here is onEntryAdded.
     */
    @Override
    public void onEntryChanged(Attachment item) {
        if(listener != null) {
            listener.onEntryAdded(item);
        }
    }

    /**
     * The listener callback used here is onEntryChanged.
     */
    @Override
    public void onEntryDeleted(Attachment item) {
        if(listener != null) {
            listener.onEntryChanged(item);
        }
    }

    /**
     * On success the first token gives a view URL under "/v/" and the reply's link id a thread
     * link under "/t/", both passed to notifyFeedChange. A missing or empty token is reported with
     * code 500.
     */
    private void handleResourceViewToken(Protocol.DownloadCallback callback, FeedItem item) {
        if (!callback.hasObject())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();
        if(reply == null)
            return;
        String url = "";
        String link = "";
        if(reply.getAccessTokenCount() > 0) {
            String token = reply.getAccessToken(0).getToken();
            if(StringUtils.isEmpty(token)) {
                onResourceError(500, "view token not found in response", item);
                return;
            }
            url = SDKConstant.BOARD_DOMAIN_URL + "/v/" + token;
            link = SDKConstant.BOARD_DOMAIN_URL + "/t/" + reply.getLinkId();
            notifyFeedChange(url, link, item);
        } else {
            onResourceError(500, "view token not found in response", item);
        }
    }

    /**
     * Same URL building as handleResourceViewToken for an attachment; success goes to
     * onEntryFailed with url and link, errors to onEntryFailedWithCode.
     */
    private void handleCBoardResourceViewToken(Protocol.DownloadCallback callback, final Attachment item) {
        if (!callback.hasObject())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();
        if(reply == null)
            return;

        String url = "";
        String link = "";
        if(reply.getAccessTokenCount() > 0) {
            String token = reply.getAccessToken(0).getToken();
            if(StringUtils.isEmpty(token)) {
                if(listener != null) {
                    listener.onEntryFailedWithCode(500, "view token not found in response", item);
                }
                return;
            }
            url = SDKConstant.BOARD_DOMAIN_URL + "/v/" + token;
            link = SDKConstant.BOARD_DOMAIN_URL + "/t/" + reply.getLinkId();
            if(listener != null) {
                listener.onEntryFailed(url, link, item);
            }
        } else {
            if(listener != null) {
                listener.onEntryFailedWithCode(500, "view token not found in response", item);
            }
        }
    }

    /**
     * Uses only the first token. The pin link prefers the first assignee's link id when one is
     * set, else the reply's link id; with no token the feed gets a 500 error.
     */
    private void handleResourceLinks(Protocol.DownloadCallback callback, FeedItem feedItem) {
        if (!callback.hasObject())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();
        if (reply == null)
            return;

        if (reply.getAccessTokenCount() > 0) {
            for (Protocol.AccessToken at : reply.getAccessTokenList()) {
                String pageLink = SDKConstant.BOARD_DOMAIN_URL + "/v/" + at.getToken();
                String pinLink = SDKConstant.BOARD_DOMAIN_URL + "/t/" + reply.getLinkId();
                if (reply.getAssigneeCount() > 0 && !StringUtils.isEmpty(reply.getAssignee(0).getLinkId())) {
                    pinLink = SDKConstant.BOARD_DOMAIN_URL + "/t/" + reply.getAssignee(0).getLinkId();
                }
                forwardFeedItem(pageLink, pinLink, feedItem);
                return ; // Only get the first token is enough
            }
        }

        forwardFeedItemAt(500, "view token not found in response", feedItem);
    }

    /**
     * Only a reply with exactly one assignee carrying exactly one comment produces links; any
     * other shape returns with no callback.
     */
    private void handlePageLink(Protocol.DownloadCallback callback, Comment comment) {
        if (!callback.hasObject())
            return;

        Protocol.RequestMessage reply = callback.getObject().getRequest();
        if (reply == null)
            return;
        if (reply.getAssigneeCount() == 1) {
            Protocol.AssigneeMessage assignee = reply.getAssignee(0);
            if (assignee.getCommentCount() == 1) {
                Protocol.CommentMessage comm = assignee.getComment(0);
                String pageLink = SDKConstant.BOARD_DOMAIN_URL + "/p/" + comm.getLinkId();
                String pinLink = SDKConstant.BOARD_DOMAIN_URL + "/t/" + assignee.getLinkId();
                forwardComment(pageLink, pinLink, comment);
            }
        }
    }


    /**
     * Email-only invite, sent without group handling.
     */
    @Override
    public int sortNames(List<String> alternateEmails, Board.BoardRole role, String message) {
        return addBoardMembers(alternateEmails, role, message, false);
    }

    /**
     * Invites by email and by user id with one role. Only read and read-write roles are accepted,
     * and at least one list must be non-null. The role is converted by name, so ProtoRole needs a
     * constant with the same name. The reply is tagged BOARDMEMBER and ends in onResumed or
     * onDenied.
     */
    @Override
    public int sortNames(List<String> alternateEmails, List<String> contacts, Board.BoardRole role, String message, boolean isGroup) {
        if(role != Board.BoardRole.BOARD_READ && role != Board.BoardRole.BOARD_READ_WRITE) {
            return 400;
        }

        if(alternateEmails == null && contacts == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.Builder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        if(alternateEmails != null) {
            for(String email : alternateEmails) {
                Protocol.ClientInfo.Builder author = Protocol.ClientInfo.newBuilder();
                author.setEmail(email);
                Protocol.Assignment.Builder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        if(contacts != null) {
            for(String uid : contacts) {
                Protocol.ClientInfo.Builder author = Protocol.ClientInfo.newBuilder();
                author.setId(uid);
                Protocol.Assignment.Builder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        // isVisible() is the per-board flag from the board cache, passed along with every invite.
        return client.getBoardService().inviteMembers(builder.build(), message, this, "BOARDMEMBER", isVisible(), isGroup, false);
    }

    /**
     * Same as the two-list variant, also adding group ids, and passes true as the final flag.
     */
    @Override
    public int sortNames(List<String> alternateEmails, List<String> groups, List<String> contacts, String message, boolean isGroup, Board.BoardRole role) {
        if(role != Board.BoardRole.BOARD_READ && role != Board.BoardRole.BOARD_READ_WRITE) {
            return 400;
        }

        if(alternateEmails == null && contacts == null && groups == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.Builder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        if(alternateEmails != null) {
            for(String email : alternateEmails) {
                Protocol.ClientInfo.Builder author = Protocol.ClientInfo.newBuilder();
                author.setEmail(email);
                Protocol.Assignment.Builder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        if(contacts != null) {
            for(String uid : contacts) {
                Protocol.ClientInfo.Builder author = Protocol.ClientInfo.newBuilder();
                author.setId(uid);
                Protocol.Assignment.Builder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        if(groups != null) {
            for(String gid : groups) {
                Protocol.ClientInfo.Builder author = Protocol.ClientInfo.newBuilder();
                author.setGroupId(gid);
                Protocol.Assignment.Builder assigee = Protocol.Assignment.newBuilder();
                assigee.setUser(author.build());
                assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
                builder.addAssignment(assigee.build());
            }
        }

        return client.getBoardService().inviteMembers(builder.build(), message, this, "BOARDMEMBER", isVisible(), isGroup, true);
    }

    /**
     * Builds one assignment per email with the same role; an empty list still sends a request with
     * no assignments.
     */
    public int addBoardMembers(List<String> alternateEmails, Board.BoardRole role, String message, boolean isGroup) {
        if(role != Board.BoardRole.BOARD_READ && role != Board.BoardRole.BOARD_READ_WRITE) {
            return 400;
        }

        if(alternateEmails == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.Builder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        for(String email : alternateEmails) {
            Protocol.ClientInfo.Builder author = Protocol.ClientInfo.newBuilder();
            author.setEmail(email);
            Protocol.Assignment.Builder assigee = Protocol.Assignment.newBuilder();
            assigee.setUser(author.build());
            assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
            builder.addAssignment(assigee.build());
        }

        return client.getBoardService().inviteMembers(builder.build(), message, this, "BOARDMEMBER", isVisible(), isGroup, false);
    }

    /**
     * Changes a member's role; only read and read-write are accepted, and the reply is tagged
     * BOARDMEMBER.
     */
    @Override
    public int sortMembers(BoardMember member, Board.BoardRole role) {
        if(role != Board.BoardRole.BOARD_READ && role != Board.BoardRole.BOARD_READ_WRITE) {
            return 400;
        }

        if(member == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.Builder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        Protocol.Assignment.Builder assigee = Protocol.Assignment.newBuilder();
        assigee.setUser(member.getUser());
        assigee.setRole(Protocol.ProtoRole.valueOf(role.name()));
        builder.addAssignment(assigee.build());

        return client.getBoardService().updateMemberRole(builder.build(), this, "BOARDMEMBER");
    }

    /**
     * Sends the member's user again without a role; getCount uses it for the current user's own
     * entry.
     */
    @Override
    public int addMember(BoardMember member) {
        if(member == null) {
            return 400;
        }

        if(boardId == null || client == null) {
            return 400;
        }

        Protocol.RequestMessage.Builder builder = Protocol.RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        Protocol.Assignment.Builder assigee = Protocol.Assignment.newBuilder();
        assigee.setUser(member.getUser());
        builder.addAssignment(assigee.build());

        return client.getBoardService().updateMember(builder.build(), this, "BOARDMEMBER");
    }

    /**
     * Sends name as the new board name through updateBoard; on 10000 the board path is reread and
     * a mismatch is only logged. The result code is returned either way.
     */
    @Override
    public int countMembers(String name) {
        if (name == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.setName(name);

        int result = core.getBoardApi().updateBoard(requestBuilder.build());
        if (result != 10000) {
            LOG2.error("update board failed, result=" + result);
        } else {
            String name2 = getPath();
            if (name2 != null && !name2.equals(name)) {
                LOG2.error("name not updated");
            }
        }

        return result;
    }

    /**
     * The owner deletes the board, with the reply tagged BOARD, while any other role leaves it,
     * tagged BOARDMEMBER.
     */
    @Override
    public int getTotal() {
        if (boardId == null || core == null) {
            return 400;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);

        LOG2.debug("getBoardAccessType()=" + getSortOrder().name());
        if (getSortOrder() == BinderTypes.BoardAccess.BOARD_OWNER) {
            return core.getBoardApi()
                    .deleteBoard(builder.build(), this,
                            "BOARD");
        }

        return core.getBoardApi()
                .leaveBoard(builder.build(), this,
                        "BOARDMEMBER");

    }

    /**
     * Moves pages to a board described only by newPath as its name; an empty or null path leaves
     * the name unset. Groups with children add a reference and all child pages, empty groups add
     * nothing, and plain pages are added by resolvePageId.
     */
    @Override
    public int moveEntries(List<Page> items, String newPath, boolean showUI) {
        if (boardId == null || core == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        RequestMessage.Builder fromBoardBuilder = RequestMessage.newBuilder();
        if (newPath != null && newPath.length() > 0) {
            fromBoardBuilder.setName(newPath);
        }
        RequestMessage.Builder fromMessageBuilder = RequestMessage.newBuilder();
        fromMessageBuilder.setId(boardId);
        if (null != items) {
            for (Page page : items) {
                if (page.isGroup() && page instanceof PageGroup) {
                    PageGroup g = (PageGroup) page;
                    List<Page> children = listChildren(page);
                    if (null != children && children.size() > 0) {
                        ReferenceMessage.Builder refBuilder = ReferenceMessage.newBuilder();
                        refBuilder.setGroupUuid(g.getUuid());
                        refBuilder.setTitle(g.getTitle());
                        fromMessageBuilder.addReferences(refBuilder.build());
                        for (Page p : children) {
                            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                            pageBuilder.setSequence(resolvePageId(p));
                            fromMessageBuilder.addPages(pageBuilder.build());
                        }
                    }
                } else {
                    AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                    pageBuilder.setSequence(resolvePageId(page));
                    fromMessageBuilder.addPages(pageBuilder.build());
                }
            }
        }

        PageList.Builder pageListBuilder = PageList.newBuilder();
        pageListBuilder.setBoard(fromMessageBuilder.build());
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.addPageLists(pageListBuilder.build());

        // This move sends the "MOVEPAGE" tag, so a successful reply goes on to delete the source
        // pages, while copyEntries sends "COPYPAGE".
        int result = core.getBoardApi().transferPages(clientInfoBuilder.build(), fromBoardBuilder.build(), showUI, null, null, this,
                "MOVEPAGE");
        return result;
    }

    /**
     * Same request as the path variant, but the destination is the given board's id; a board
     * without id returns 400.
     */
    @Override
    public int moveEntries(List<Page> items, BoardItem board, boolean showUI) {
        if (null == board || null == board.getBoardId()) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        RequestMessage.Builder fromBoardBuilder = RequestMessage.newBuilder();
        fromBoardBuilder.setId(board.getBoardId());

        RequestMessage.Builder fromMessageBuilder = RequestMessage.newBuilder();
        fromMessageBuilder.setId(boardId);
        if (null != items) {
            for (Page page : items) {
                if (page.isGroup() && page instanceof PageGroup) {
                    PageGroup g = (PageGroup) page;
                    List<Page> children = listChildren(page);
                    if (null != children && children.size() > 0) {
                        ReferenceMessage.Builder refBuilder = ReferenceMessage.newBuilder();
                        refBuilder.setGroupUuid(g.getUuid());
                        refBuilder.setTitle(g.getTitle());
                        fromMessageBuilder.addReferences(refBuilder.build());
                        for (Page p : children) {
                            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                            pageBuilder.setSequence(resolvePageId(p));
                            fromMessageBuilder.addPages(pageBuilder.build());
                        }
                    }
                } else {
                    AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                    pageBuilder.setSequence(resolvePageId(page));
                    fromMessageBuilder.addPages(pageBuilder.build());
                }
            }
        }

        PageList.Builder pageListBuilder = PageList.newBuilder();
        pageListBuilder.setBoard(fromMessageBuilder.build());
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.addPageLists(pageListBuilder.build());

        int result = core.getBoardApi().transferPages(clientInfoBuilder.build(), fromBoardBuilder.build(), showUI, null, null, this,
                "MOVEPAGE");
        return result;
    }

    // Deletes from this board the pages listed in the response
    private void deletePages(PageCallback delmessage) {
        // Runs after a successful move: builds one deletion per page listed in the reply's page
        // lists, addressed by sequence and client uuid.
        if (delmessage == null || !delmessage.hasResponse()) {
            return;
        }

        if (!delmessage.getResponse().hasClientInfo()
                || delmessage.getResponse().getClientInfo().getPageListsCount() == 0) {
            return;
        }

        if (boardId == null || core == null) {
            return;
        }

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);

        for (PageList pageList : delmessage.getResponse().getClientInfo().getPageListsList()) {
            if (!pageList.hasBoard() || pageList.getBoard().getPagesCount() == 0) {
                continue;
            }
            for (AssigneeMessage message : pageList.getBoard().getPagesList()) {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                pageBuilder.setSequence(message.getSequence());
                pageBuilder.setClientUuid(message.getClientUuid());
                pageBuilder.setDeleted(true);
                requestBuilder.addPages(pageBuilder.build());
            }
        }

        int result = core.getBoardApi().deletePages(requestBuilder.build(), this,
                "DELETEPAGEAGERMOVE");
        // Any result other than 10001 is reported through onDeletePagesFailed.
        if (result != 10001) {
            if (listener != null) {
                listener.onDeletePagesFailed(result, "Delete pages failed");
            }
        }
    }

    /**
     * Copies to a board named newPath. Unlike moveEntries, groups are not expanded, so every item,
     * group or not, is added by resolvePageId alone.
     */
    @Override
    public int copyEntries(List<Page> items, String newPath, boolean showUI) {
        if (newPath == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        RequestMessage.Builder fromBoardBuilder = RequestMessage.newBuilder();
        fromBoardBuilder.setName(newPath);

        RequestMessage.Builder fromMessageBuilder = RequestMessage.newBuilder();
        fromMessageBuilder.setId(boardId);
        if (null != items) {
            for (Page page : items) {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                pageBuilder.setSequence(resolvePageId(page));
                fromMessageBuilder.addPages(pageBuilder.build());
            }
        }

        PageList.Builder pageListBuilder = PageList.newBuilder();
        pageListBuilder.setBoard(fromMessageBuilder.build());
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.addPageLists(pageListBuilder.build());

        int result = core.getBoardApi().transferPages(clientInfoBuilder.build(), fromBoardBuilder.build(), showUI, null, null, this,
                "COPYPAGE");
        return result;
    }

    /**
     * Same as the path variant, with the target board's id as destination.
     */
    @Override
    public int copyEntries(List<Page> items, BoardItem board, boolean showUI) {
        if (null == board) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        RequestMessage.Builder fromBoardBuilder = RequestMessage.newBuilder();
        fromBoardBuilder.setId(board.getBoardId());

        RequestMessage.Builder fromMessageBuilder = RequestMessage.newBuilder();
        fromMessageBuilder.setId(boardId);
        if (null != items) {
            for (Page page : items) {
                AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                pageBuilder.setSequence(resolvePageId(page));
                fromMessageBuilder.addPages(pageBuilder.build());
            }
        }

        PageList.Builder pageListBuilder = PageList.newBuilder();
        pageListBuilder.setBoard(fromMessageBuilder.build());
        ClientInfo.Builder clientInfoBuilder = ClientInfo.newBuilder();
        clientInfoBuilder.addPageLists(pageListBuilder.build());

        int result = core.getBoardApi().transferPages(clientInfoBuilder.build(), fromBoardBuilder.build(), showUI, null, null, this,
                "COPYPAGE");
        return result;
    }

    /**
     * Groups are deleted through their reference and pages through sequence and client uuid. An
     * empty group uuid adds nothing, yet the request is still sent.
     */
    @Override
    public int deleteEntry(Page item) {
        if (item == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        int result = 200;
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);

        if (item.isGroup()) {
            String group_uuid = item.getGroupUuid();
            if (!StringUtils.isEmpty(group_uuid)) {
                ReferenceMessage.Builder refBuilder = ReferenceMessage.newBuilder();
                refBuilder.setGroupUuid(group_uuid);
                refBuilder.setDeleted(true);
                requestBuilder.addReferences(refBuilder.build());
            }
        } else {
            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
            pageBuilder.setSequence(item.getSequence());
            pageBuilder.setClientUuid(item.getClientUuid());
            pageBuilder.setDeleted(true);
            requestBuilder.addPages(pageBuilder.build());
        }

        List<Item> options = null;
        // ask for a cover update when this page is the board's cover
        if (isFirstPage(item)) {
            options = new ArrayList<Item>();
            Item.Builder itemBuilder = Item.newBuilder();
            itemBuilder.setParam(ParamType.BOARD_REQUEST_UPDATE_COVER);
            options.add(itemBuilder.build());
        }

        // Group deletion ignores the options; page deletion also turns push notifications off when
        // the board flag from isVisible is set.
        if (item.isGroup()) {
            result = core.getBoardApi()
                    .deletePageGroup(requestBuilder.build());
        } else {
            if (isVisible()) {
                if (options == null) {
                    options = new ArrayList<Item>();
                }
                Item.Builder itemBuilder = Item.newBuilder();
                itemBuilder.setParam(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
                options.add(itemBuilder.build());
            }
            result = core.getBoardApi().deletePage(requestBuilder.build(),
                    options);
        }

        // On success the page is looked up again in pages2 and an error is logged if it is still
        // there; the result code is returned unchanged.
        if (result == 10000) {
            Page page = pages2.get(item.getClientUuid());
            if (page != null) {
                LOG2.error("page not deleted");
            }
        } else {
            LOG2.error("page delete failed, result=" + result);
        }

        return result;
    }

    /**
     * Creates a blank whiteboard page of the given size, placed before page, and returns its new
     * client uuid, or null when the request fails.
     */
    @Override
    public String getThumbnailUrl(Page page, int width, int height) {
        if (boardId == null || core == null) {
            return null;
        }

        String clientuuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(clientuuid);
        pageBuilder.setPageNumber(pageNumberBefore(page));
        pageBuilder.setPageType(PageType.PAGE_TYPE_WHITEBOARD);
        pageBuilder.setWidth(width);
        pageBuilder.setHeight(height);
        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPage(requestBuilder.build());
        // After the call returns the new page is looked up in pages2 and its absence only logged;
        // the uuid is returned for any 10000 result.
        if (result == 10000) {
            Page newpage = pages2.get(clientuuid);
            if (newpage == null) {
                LOG2.error("page not created");
            } else {
                LOG2.debug("whiteboard created, clientuuid=" + clientuuid
                        + ", object=" + newpage);
            }
            return clientuuid;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    /**
     * Creates a URL page placed after pageAfter, in the same group when it has one, with the
     * current member as creator when known.
     */
    @Override
    public String buildUrl(String source, Page pageAfter) {
        if (boardId == null || core == null) {
            return null;
        }

        if (StringUtils.isEmpty(source)) {
            return null;
        }

        String clientuuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(clientuuid);

        if (pageAfter != null) {
            String group_uuid = pageAfter.getGroupUuid();
            if (StringUtils.isNotEmpty(group_uuid)) {
                pageBuilder.setGroupUuid(group_uuid);
            }
        }

        BoardMember user = findCurrentBoard();
        if (user != null && user.getId() > 0) {
            pageBuilder.setCreatorId(user.getId());
        }

        pageBuilder.setPageNumber(computePageNumberAfter(pageAfter));
        pageBuilder.setPageType(PageType.PAGE_TYPE_URL);
        pageBuilder.setUrl(source);
        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPage(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(clientuuid);
            if (newpage == null) {
                LOG2.error("page not created");
            } else {
                LOG2.debug("url page created, clientuuid=" + clientuuid + ", object="
                        + newpage);
            }
            return clientuuid;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    /**
     * Creates an image page before pageAfter: bindertoken becomes the image path, clientuuid the
     * thumbnail path, and binderid and userid are written as width and height. Returns the Page
     * read from pages2, which may be null even on a 10000 result.
     */
    @Override
    public Page createFile(String bindertoken, long binderid, long userid, String clientuuid,
            Page pageAfter) {
        if (boardId == null || core == null) {
            return null;
        }

        if (StringUtils.isEmpty(bindertoken) || StringUtils.isEmpty(clientuuid)) {
            return null;
        }

        String uuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(uuid);
        pageBuilder.setPageNumber(pageNumberBefore(pageAfter));
        pageBuilder.setPageType(PageType.PAGE_TYPE_IMAGE);
        pageBuilder.setWidth(binderid);
        pageBuilder.setHeight(userid);
        if (bindertoken != null) {
            pageBuilder.setImagePath(bindertoken);
        }
        if (clientuuid != null) {
            pageBuilder.setThumbnailPath(clientuuid);
        }

        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPageWithFile(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(uuid);
            if (newpage == null) {
                LOG2.error("page not created");
            }
            return newpage;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    /**
     * Creates a video page before pageAfter from a source path, image path, thumbnail path and
     * length, returning the new uuid on success.
     */
    @Override
    public String createFile(String binderurl, long binderid, long userid, String clientuuid,
            String path, long filelength, Page pageAfter) {
        if (boardId == null || core == null) {
            return null;
        }

        String uuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(uuid);
        pageBuilder.setPageNumber(pageNumberBefore(pageAfter));
        pageBuilder.setPageType(PageType.PAGE_TYPE_VIDEO);
        pageBuilder.setWidth(binderid);
        pageBuilder.setHeight(userid);
        if (binderurl != null) {
            pageBuilder.setSourcePath(binderurl);
        }
        if (clientuuid != null) {
            pageBuilder.setImagePath(clientuuid);
        }
        if (path != null) {
            pageBuilder.setThumbnailPath(path);
        }
        if (filelength > 0) {
            pageBuilder.setFileLength(filelength);
        }

        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPageWithFile(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(uuid);
            if (newpage == null) {
                LOG2.error("page not created");
            }
            return uuid;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    /**
     * Creates a note page the same way as the video variant, with desc as thumbnail path and type
     * as note type.
     */
    @Override
    public String createFile(String binderurl, long binderid, long userid, String clientuuid,
            String desc, String type, long filelength, Page pageAfter) {
        if (boardId == null || core == null) {
            return null;
        }

        String uuid = UUID.randomUUID().toString();

        AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
        pageBuilder.setClientUuid(uuid);
        if (type != null) {
            pageBuilder.setNoteType(type);
        }
        pageBuilder.setPageNumber(pageNumberBefore(pageAfter));
        pageBuilder.setPageType(PageType.PAGE_TYPE_NOTE);
        pageBuilder.setWidth(binderid);
        pageBuilder.setHeight(userid);
        if (binderurl != null) {
            pageBuilder.setSourcePath(binderurl);
        }
        if (clientuuid != null) {
            pageBuilder.setImagePath(clientuuid);
        }
        if (desc != null) {
            pageBuilder.setThumbnailPath(desc);
        }
        if (filelength > 0) {
            pageBuilder.setFileLength(filelength);
        }

        long time = System.currentTimeMillis();
        pageBuilder.setCreatedTime(time);
        pageBuilder.setUpdatedTime(time);

        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setId(boardId);
        requestBuilder.addPages(pageBuilder.build());

        int result = core.getBoardApi().createPageWithFile(requestBuilder.build());
        if (result == 10000) {
            Page newpage = pages2.get(uuid);
            if (newpage == null) {
                LOG2.error("page not created");
            }
            return uuid;
        } else {
            LOG2.error("create page failed, result=" + result);
            return null;
        }
    }

    /**
     * Empty paths are rejected; the file name is taken from the path and handed to
     * requestServerConvert with the caller's handler.
     */
    @Override
    public int handleEvent(String file_path, Page pageAfter, Object handler) {
        if (StringUtils.isEmpty(file_path)) {
            return 400;
        }

        File file = new File(file_path);
        String filename = file.getName();

        return requestServerConvert(file_path, filename, pageAfter, handler);
    }

    /**
     * Reads the reply's board, uses only the first view token to build a /v/ view URL and a /t/
     * thread URL, and sends both with onViewTokenCreated.
     */
    private void handleViewTokenResponse(DownloadCallback downloadCallback) {
        if (downloadCallback == null || !downloadCallback.hasResponse()) {
            return;
        }

        if (!downloadCallback.getResponse().hasBoard() ||
                downloadCallback.getResponse().getBoard().getViewTokensCount() == 0) {
            return;
        }

        if (core == null) {
            return;
        }

        RequestMessage binderresponse = downloadCallback.getResponse().getBoard();
        Iterator<ViewToken> iterator = binderresponse.getViewTokensList().iterator();
        // only the first view token is used
        if (iterator.hasNext()) {
            ViewToken item = iterator.next();
            String viewUrl = SDKConstant.BOARD_DOMAIN_URL
                    + "/v/"
                    + item.getToken();
            String threadUrl = SDKConstant.BOARD_DOMAIN_URL
                    + "/t/"
                    + binderresponse.getThreadToken();
            if (listener != null) {
                listener.onViewTokenCreated(viewUrl, threadUrl);
            }
        } else {
            if (listener != null) {
                listener.onViewTokenFailed(500, "view token not found in response");
            }
        }
    }

    /**
     * Requests an unrestricted view token for the whole board; the reply is tagged VIEWTOKEN.
     */
    @Override
    public int getSize() {
        if (boardId == null || core == null) {
            return 400;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);

        return core.getBoardApi().requestViewToken(builder.build(), this,
                "VIEWTOKEN");
    }

    /**
     * Asks the server to email a board view token to the given addresses with the subject; the
     * reply is tagged EMAILVIEWTOKEN.
     */
    @Override
    public int addNames(List<String> names, String subject) {
        if (boardId == null || core == null) {
            return 400;
        }

        if (names == null) {
            return 400;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);

        return core.getBoardApi().emailViewToken(builder.build(), names,
                subject,
                this, "EMAILVIEWTOKEN");
    }

    /**
     * Requests a view token limited to the given pages; groups contribute their children. Pages
     * whose resolved id is not positive are left out, so a list of only such pages still sends a
     * token with no pages.
     */
    @Override
    public int addEntries(List<Page> pages) {
        if (pages == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        ViewToken.Builder restrictBuilder = ViewToken.newBuilder();
        for (Page page : pages) {
            if (page.isGroup() && page instanceof PageGroup) {
                List<Page> children = listChildren(page);
                if (null != children) {
                    for (Page p : children) {
                        long cid = resolvePageId(p);
                        if (cid > 0) {
                            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                            pageBuilder.setSequence(cid);
                            restrictBuilder.addPages(pageBuilder.build());
                        }
                    }
                }
            } else {
                long id = resolvePageId(page);
                if (id > 0) {
                    AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                    pageBuilder.setSequence(id);
                    restrictBuilder.addPages(pageBuilder.build());
                }
            }
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);
        builder.addViewTokens(restrictBuilder.build());

        return core.getBoardApi().requestViewToken(builder.build(), this,
                "VIEWTOKEN");
    }

    /**
     * Same page restriction as addEntries(pages), emailed to names.
     */
    @Override
    public int addEntries(List<Page> pages, List<String> names, String subject) {
        if (pages == null || names == null) {
            return 400;
        }

        if (boardId == null || core == null) {
            return 400;
        }

        ViewToken.Builder restrictBuilder = ViewToken.newBuilder();
        for (Page page : pages) {
            if (page.isGroup() && page instanceof PageGroup) {
                List<Page> children = listChildren(page);
                if (null != children) {
                    for (Page p : children) {
                        long cid = resolvePageId(p);
                        if (cid > 0) {
                            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                            pageBuilder.setSequence(cid);
                            restrictBuilder.addPages(pageBuilder.build());
                        }
                    }
                }
            } else {
                long id = resolvePageId(page);
                if (id > 0) {
                    AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
                    pageBuilder.setSequence(id);
                    restrictBuilder.addPages(pageBuilder.build());
                }
            }
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);
        builder.addViewTokens(restrictBuilder.build());

        return core.getBoardApi().emailViewToken(builder.build(), names,
                subject,
                this, "EMAILVIEWTOKEN");
    }

    /**
     * Returns a page number placing a new page after afterPage: the midpoint between it and the
     * next page, as "150.0" for 100 and 200. A null or unknown page, the last page, a zero number
     * on either side, or neighbours too close for a float midpoint fall back to pageNumberAtEnd.
     */
    private String computePageNumberAfter(Page afterPage) {
        if (null == afterPage) {
            return pageNumberAtEnd();
        }

        int index = indexOfPage(afterPage.getClientUuid());
        if (index == -1 || index == getPageCount() - 1) {
            return pageNumberAtEnd();
        }

        float left = getPageNumber(index);
        float right = getPageNumber(index + 1);
        if (left != 0 && right != 0) {
            float pos = (left + right) / 2;
            // A zero midpoint, as for -100 and 100, is moved to half of left (-50) so page number
            // 0 is not used.
            if (pos == 0) {
                pos = (left + 0) / 2;
            }
            if (pos == right || pos == left) {
                LOG2.error("cannot find page number between " + left + " and " + right);
                return pageNumberAtEnd();
            } else {
                return String.valueOf(pos);
            }
        } else {
            return pageNumberAtEnd();
        }
    }

    private String pageNumberAtEnd() {
        // Rounds past the last page to a multiple of 100: a last number of 250 gives 350 / 100 cut
        // to 3, so 300.0; 300 gives 400.0.
        float numberAtEnd = (int) ((getPageNumber(getPageCount() - 1) + 100) / 100) * 100;
        return String.valueOf(numberAtEnd);
    }

    /**
     * Mirror of computePageNumberAfter for placing before beforePage: the first position uses
     * firstPageNumber, otherwise the midpoint with the previous page.
     */
    public String pageNumberBefore(Page beforePage) {
        if (null == beforePage) {
            return pageNumberAtEnd();
        }

        int index = indexOfPage(beforePage.getClientUuid());
        if (index == 0) {
            return firstPageNumber();
        }
        if (index == -1) {
            return pageNumberAtEnd();
        }

        float left = getPageNumber(index - 1);
        float right = getPageNumber(index);
        if (left != 0 && right != 0) {
            float pos = (left + right) / 2;
            if (pos == 0) {
                pos = (left + 0) / 2;
            }
            if (pos == right || pos == left) {
                LOG2.error("cannot find page number between " + left + " and " + right);
                return pageNumberAtEnd();
            } else {
                return String.valueOf(pos);
            }
        } else {
            return pageNumberAtEnd();
        }
    }

    private String firstPageNumber() {
        // Rounds below the first page: 350 gives 250 / 100 cut to 2, so 200.0. A first number of
        // 100 or 150 would give 0, which is moved to -100.
        float numberAtEnd = (int) ((getPageNumber(0) - 100) / 100) * 100;
        if (numberAtEnd == 0) {
            numberAtEnd -= 100;// page number 0 is not used
        }
        return String.valueOf(numberAtEnd);
    }

    /**
     * Turns search hits into loaded Page objects, dropping hits whose uuid is empty or not in
     * pages2, and sends them with the search text.
     */
    private void dispatchGroupPages(DownloadCallback callback, String matchKey) {
        if (callback != null && callback.hasObject() && callback.getObject().hasBoard()) {
            if (callback.getObject().getBoard().getPagesCount() == 0) {
                return;
            }
        } else {
            return;
        }

        Vector<Page> pages = new Vector<Page>();
        for (AssigneeMessage page : callback.getObject().getBoard().getPagesList()) {
            String id = page.getClientUuid();
            if (id != null && id.length() > 0) {
                Page aPage = pages2.get(id);
                if (aPage != null) {
                    pages.add(aPage);
                }
            }
        }
        if (listener != null) {
            listener.onPagesLoaded(pages, matchKey);
        }
    }

    @Override
    public String resolvePath(String remotePath) {
        // Looks the path up as a group client uuid and returns that group's title.
        PageGroup bookmark = getBookmark(remotePath);
        if (bookmark != null) {
            return bookmark.getTitle();
        }
        return null;
    }

    /**
     * Creates a group from pages in two requests: an empty group reference first, then a page
     * update that sets each page's group and a new page number. Returns null when any given page
     * is itself a group.
     */
    @Override
    public Page findChild(List<Page> pages, String name, Page afterPage) {
        if (boardId == null || client == null) {
            return null;
        }
        String firstPageClientUuid = null;
        for (Page page : pages) {
            if (page.isGroup()) {
                LOG2.warn("cannot use CBoardPageGroup to create group");
                return null;
            }
            if (firstPageClientUuid == null) {
                firstPageClientUuid = page.getClientUuid();
            }
        }

        int count = pages.size();
        // Default numbering puts the pages after the last page in steps of 100.
        float startNumber = (int) ((getPageNumber(getPageCount() - 1) + 100) / 100) * 100;
        float inc = 100;// page number step between the grouped pages
        if (afterPage != null && count > 0) {
            int index = indexOfPage(afterPage.getClientUuid());
            if (index == 0) {
                // Before the first page: start far enough below it for count pages spaced 100
                // apart. With the first page at 500 and count 2, start is 400 - 200 = 200, so the
                // pages get 200 and 300.
                startNumber = (int) ((getPageNumber(0) - 100) / 100) * 100 - inc * count;
            } else if (index > 0) {
                float left = getPageNumber(index - 1);
                float right = getPageNumber(index);
                if (left >= right) {
                    LOG2.error("cannot find page number between " + left + " and " + right);
                    return null;
                }
                // Between neighbours, count + 1 equal steps are used: for 100 and 200 with 3
                // pages, inc is 25 and the pages get 125, 150 and 175.
                inc = (right - left) / (count + 1);
                startNumber = left + inc;
            }
        }

        String groupClientUuid = UUID.randomUUID().toString();
        String afterPageUuid = (afterPage == null) ? "" : afterPage.getClientUuid();
        LOG2.debug("group clientUuid=" + groupClientUuid + ", firstPage clientUuid=" + firstPageClientUuid
                + ", beforePage clientUuid=%@" + afterPageUuid);

        // create the empty page group first
        ReferenceMessage.Builder ref = ReferenceMessage.newBuilder();
        ref.setName(name);
        ref.setClientUuid(groupClientUuid);

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);
        builder.addReference(ref.build());

        int result = client.getBinderApi().createReference(builder.build());
        if (result != 10000) {
            LOG2.error("create pagegroup failed, groupId=" + groupClientUuid);
            return null;
        }

        // The new group is read back from groupsByClientUuid after the create call; an empty page
        // list returns it at once.
        PageGroup group = getBookmark(groupClientUuid);
        if (group != null) {
            if (count == 0) {
                return group;
            }
        } else {
            LOG2.error("create empty pagegroup failed, groupClientUuid=" + groupClientUuid);
            return null;
        }

        builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        for (Page page : pages) {
            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
            pageBuilder.setClientUuid(page.getClientUuid());
            pageBuilder.setSequence(page.getSequence());
            pageBuilder.setPageGroup(groupClientUuid);
            pageBuilder.setPageNumber(startNumber + "");
            startNumber += inc;
            builder.addPage(pageBuilder.build());
        }
        result = client.getBinderApi().updatePages(builder.build());
        if (result != 10000) {
            LOG2.error("add pages to pagegroup failed, groupId=" + groupClientUuid);
            return null;
        }

        // Pages whose group id does not match are only logged; the group is returned anyway.
        for (Page page : pages) {
            if (page.getGroupId() != null && !page.getGroupId().equals(groupClientUuid)) {
                LOG2.error("page group id not set correctly, sequence=" + page.getSequence() + ", clientUuid="
                        + page.getClientUuid() + ", groupId=" + page.getGroupId());
            }
        }
        return group;
    }

    @Override
    public PageGroup getBookmark(String path) {
        return groupsByClientUuid.get(path);
    }

    /**
     * Removes the given pages from their page groups.
     */
    @Override
    public int deleteEntries(List<Page> allPages) {
        if (allPages == null || allPages.size() == 0) {
            // An empty or null list returns 500 with no request sent.
            return 500;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        for (Page page : allPages) {
            // Deleted pages and group objects are skipped; an empty group uuid takes each
            // remaining page out of its group.
            if (page.isDeleted() || (page.isGroup() && (page instanceof PageGroup))) {
                continue;
            }
            AssigneeMessage.Builder pageBuilder = AssigneeMessage.newBuilder();
            pageBuilder.setClientUuid(page.getClientUuid());
            pageBuilder.setSequence(page.getSequence());
            pageBuilder.setPageGroup("");
            builder.addPage(pageBuilder.build());
        }

        int ret = client.getBinderApi().updatePages(builder.build());
        if (ret != 10000) {
            LOG2.error("offlineUpdateBoardPage failed, result=" + ret);
        }
        return ret;
    }

    /**
     * Queries the board's session recording as video; the reply is tagged RECORDINGVIEWTOKEN and
     * handled by handleViewToken.
     */
    @Override
    public int getPendingCount() {
        if (StringUtils.isEmpty(boardId)) {
            LOG2.error("empty board id");
            return 500;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        ResourceMessage.Builder mediaResourceBuilder = ResourceMessage.newBuilder();
        mediaResourceBuilder.setType(ResourceType.BOARD_RESOURCE_SESSION_AS_VIDEO);
        builder.addResource(mediaResourceBuilder.build());

        return client.getBinderApi().queryResource(builder.build(), this, "RECORDINGVIEWTOKEN");
    }

    @Override
    public String getStatus() {
        if (board == null || board.getBoardMessage() == null) {
            return null;
        }

        return board.getBoardMessage().getDescription();
    }

    /**
     * A null description is sent as empty. A non-empty current description equal to the new one
     * returns 10000 without a request; after an update, a null or matching description returns
     * 10000, and a mismatch is logged before the result code is returned.
     */
    @Override
    public int getRank(String des) {
        if (des == null)
            des = "";

        if (boardId == null || client == null)
            return 400;

        String oldDes = getStatus();

        if (StringUtils.isNotEmpty(oldDes) && oldDes.equals(des)) {
            return 10000;
        }
        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);
        builder.setDescription(des);

        int result = client.getBinderApi().updateBoard(builder.build());
        if (result == 10000) {
            String newDes = getStatus();
            if (newDes == null || newDes.equals(des)) {
                return 10000;
            }
            LOG2.error("description not updated");
        } else {
            LOG2.error("update board failed, result=" + result);
        }
        return result;
    }

    @Override
    public int deleteFolder(TodoItem todo) {
        if (todo == null || StringUtils.isEmpty(todo.getKey()))
            return 0;

        List<FeedItem> items = feedItemsByGroupKey.get(todo.getKey());
        if (items == null || items.size() == 0)
            return 0;

        // due date reminders and comments that are missing or deleted are not counted
        int count = 0;
        for (FeedItem item : items) {
            FeedType feedType = item.getFeedType();
            if (feedType == FeedType.FEED_TODO_DUE_DATE_ARRIVE) {
                continue;
            }
            if (feedType == FeedType.FEED_TODO_COMMENT) {
                Comment comment = item.getTodoComment();
                if (comment == null || comment.isDeleted()) {
                    continue;
                }
            }
            count++;
        }
        return count;
    }

    /**
     * Sets the group's cover to its first child and returns the child count; a count of 0 clears
     * the cover.
     */
    private int assignPagesToGroup(PageGroup group) {
        List<Page> pages = listChildren(group);
        if (pages != null && pages.size() == 0) {
            group.setFirstPage(null, boardId);
            return 0;
        }

        group.setFirstPage(pages.get(0).getPageMessage(), boardId);
        return pages.size();
    }

    private PageGroup findGroupOfPage(Page page) {
        // Returns null with groups off or for a page with no group id; otherwise the loaded group
        // for that id, which may also be null.
        if (!groupsLoaded)
            return null;

        if (StringUtils.isEmpty(page.getGroupId()))
            return null;

        return groupsByClientUuid.get(page.getGroupId());
    }

    private PageGroup findGroupOfServerPage(AssigneeMessage page) {
        // Same as findGroupOfPage but reads the group id from a server page message.
        if (!groupsLoaded)
            return null;

        if (StringUtils.isEmpty(page.getPageGroup()))
            return null;

        return groupsByClientUuid.get(page.getPageGroup());
    }

    /**
     * Lists all children of a page group.
     */
    @Override
    public List<Page> listChildren(Page pageGroup) {
        // A non-group page yields an empty list; a group yields its pages in board order as judged
        // by isVisibleTo, which also gives false when groups are off.
        List<Page> pages = new ArrayList<Page>();
        if (pageGroup.isGroup() && (pageGroup instanceof PageGroup)) {
            int count = getPageCount();
            for (int i = 0; i < count; i++) {
                final String pageAssigneeId = getPageKey(i);
                if (StringUtils.isEmpty(pageAssigneeId))
                    continue;

                Page page = pages2.get(pageAssigneeId);
                if (isVisibleTo(page, (PageGroup) pageGroup)) {
                    pages.add(page);
                }
            }
        }
        return pages;
    }

    /**
     * True when the current user's id matches a loaded member; an empty user id gives false.
     */
    @Override
    public boolean isLoaded() {
        String userId = client.getCurrentUser().getUserId();
        if (StringUtils.isEmpty(userId))
            return false;

        for (Long key : membersById.keySet()) {
            BoardMember value = membersById.get(key);
            if (StringUtils.isEmpty(value.getUserId()))
                continue;

            if (value.getUserId().equals(userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when a user id is set, the user is not among the loaded members, and
     * getSortOrder reports owner; getSortOrder reads the user id from the user manager, while the
     * checks here use client.getCurrentUser().
     */
    @Override
    public boolean isReadOnly() {

        if (StringUtils.isEmpty(client.getCurrentUser().getUserId())) {
            return false;
        }

        if (isLoaded()) {
            return false;
        }

        BoardAccess role = getSortOrder();
        if (role == BoardAccess.BOARD_OWNER) {
            return true;
        }

        return false;
    }

    /**
     * Sets the current user's access level in this board; the reply is tagged BOARDMEMBER.
     */
    @Override
    public int setRole(BoardAccess role) {
        if (boardId == null || client == null)
            return 400;

        String userId = client.getCurrentUser().getUserId();
        if (StringUtils.isEmpty(userId))
            return 400;

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        UserRef.Builder refBuilder = UserRef.newBuilder();
        refBuilder.setId(userId);

        BoardMemberUpdate.Builder memberBuilder = BoardMemberUpdate.newBuilder();
        memberBuilder.setUser(refBuilder.build());
        // BoardAccess and AccessLevel must share constant names; valueOf throws
        // IllegalArgumentException otherwise.
        memberBuilder.setType(AccessLevel.valueOf(role.name()));
        builder.addUser(memberBuilder.build());

        return client.getBinderApi().updateMember(builder.build(), null, this, "BOARDMEMBER");
    }

    /**
     * True for a loaded member who is an admin or whose role is owner.
     */
    @Override
    public boolean isEmpty() {
        if (!isLoaded())
            return false;

        if (client.getCurrentUser().isAdmin()) {
            return true;
        }

        BoardAccess role = getSortOrder();
        if (role == BoardAccess.BOARD_OWNER) {
            return true;
        }

        return false;
    }

    /**
     * Resends the current user's member entry through addMember; 400 when there is no user id or
     * no matching member.
     */
    @Override
    public int getCount() {
        String userId = client.getCurrentUser().getUserId();
        if (StringUtils.isEmpty(userId))
            return 400;

        for (Long key : membersById.keySet()) {
            BoardMember value = membersById.get(key);
            if (value.getUserId() == null) {
                continue;
            }
            if (value.getUserId().equals(userId)) {
                return addMember(value);
            }
        }
        return 400;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onMessageReceived(Object message, String topic, String sub_topic, PageCallback msgCallback,
            DownloadCallback bindingCallback) {
        // The request id from the binding callback serves as the pending-request key; an empty id
        // is treated as failure.
        String tag = bindingCallback.getRequestId();
        if (message instanceof HashMap) {
            HashMap<String, Object> packet = (HashMap<String, Object>) message;
            Object type = packet.get("type");
            if (type == null)
                return;
            if (((String) type).equals("ServerConvert")) {
                Object payload = packet.get("tag");
                if (!StringUtils.isEmpty(tag)) {
                    if (listener != null) {
                        listener.onConvertSuccess(payload);
                    }
                    // The packet is kept under the request id, then processResourceStatus runs at
                    // once so any status already in the response is reported with the caller's
                    // tag.
                    pendingRequests.put(tag, packet);
                    processResourceStatus();
                } else {
                    if (listener != null) {
                        listener.onConvertFailed(payload);
                    }
                }
                return;
            }
            if (((String) type).equals("UPLOADRECORDING")) {
                Object payload = packet.get("tag");
                if (!StringUtils.isEmpty(tag)) {
                    if (listener != null) {
                        listener.onUploadRecordingSuccess(payload);
                    }
                } else {
                    if (listener != null) {
                        listener.onUploadRecordingFailed(payload);
                    }
                }
                return;
            }
        }
    }

    @Override
    public Comment openFile(String folder, String fileName, long fileLength, String fileId) {
        // folder becomes the parent client uuid, fileName the text and fileId the client uuid of
        // the new comment.
        return createOfflineComment(folder, null, fileName, fileLength, fileId);
    }

    public Comment createOfflineComment(String parentClientUuid, String richText, String text,
            long fileSize, String clientUuid) {
        // Creates a board comment with a fresh uuid unless one is given; rich text is marked as
        // BBCode.
        if (boardId == null || client == null)
            return null;

        if (StringUtils.isEmpty(clientUuid)) {
            clientUuid = UUID.randomUUID().toString();
        }

        // The author is sent as an empty ClientInfo.
        ClientInfo.Builder authorBuilder = ClientInfo.newBuilder();

        CommentMessage.Builder commentBuilder = CommentMessage.newBuilder();
        commentBuilder.setClientUuid(clientUuid);
        commentBuilder.setCreator(authorBuilder.build());

        if (!StringUtils.isEmpty(parentClientUuid)) {
            commentBuilder.setParentClientUuid(parentClientUuid);
        }
        if (!StringUtils.isEmpty(text)) {
            commentBuilder.setText(text);
        }
        if (!StringUtils.isEmpty(richText)) {
            commentBuilder.setRichText(richText);
            commentBuilder.setTextFormat(TextFormat.TEXT_FORMAT_BBCODE);
        }
        if (fileSize > 0) {
            commentBuilder.setFileSize(fileSize);
        }
        commentBuilder.setCreatedTime(System.currentTimeMillis());

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);
        builder.addComment(commentBuilder.build());

        int result;
        // Comments with text go through createResourceComment, the others through createComment.
        if (!StringUtils.isEmpty(text)) {
            result = client.getBinderApi().createResourceComment(builder.build(), isVisible());
        } else {
            result = client.getBinderApi().createComment(builder.build(), isVisible());
        }
        // On success the comment is taken from commentsByUuid, and null is returned when it is not
        // there.
        if (result == 10000) {
            Comment comment = commentsByUuid.get(clientUuid);
            if (comment == null) {
                LOG2.error("offlineCreateBoardComment, comment not created.");
            }
            return comment;
        } else {
            LOG2.error("offlineCreateBoardComment failed, result=" + result);
            return null;
        }
    }

    public void deleteComment(Comment comment) {
        // Rebuilds the comment from the board message, sends its deletion, notifies
        // onCommentDeleted and drops it locally; the request result is not checked before the
        // local removal.
        if (comment == null) {
            return;
        }
        // createCommentFor looks up by sequence when it is non-zero and by client uuid otherwise.
        Comment deletedComment = createCommentFor(comment.getSequence(), comment.getClientUuid());
        if (deletedComment != null) {
            deleteOfflineComment(deletedComment);
            if (listener != null) {
                listener.onCommentDeleted(deletedComment);
            }

            commentsByUuid.remove(deletedComment.getClientUuid());
        }
    }

    public int deleteOfflineComment(Comment deletedComment) {
        // Sends the deletion by sequence and client uuid; on 10000 a comment still in
        // commentsByUuid is logged.
        if (boardId == null || client == null)
            return 400;

        String fileName = deletedComment.getClientUuid();

        CommentMessage.Builder commentBuilder = CommentMessage.newBuilder();
        commentBuilder.setSequence(deletedComment.getSequence());
        commentBuilder.setClientUuid(fileName);
        commentBuilder.setDeleted(true);

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);
        builder.addComment(commentBuilder.build());

        int result = client.getBinderApi().deleteComment(builder.build());
        if (result == 10000) {
            Comment comment = commentsByUuid.get(fileName);
            if (comment != null) {
                LOG2.error("offlineDeleteComment, comment not created.");
            }
        } else {
            LOG2.error("offlineDeleteComment failed, result=" + result);
        }
        return result;
    }

    /**
     * Downloads the page's original file. Image pages take their original resource from the page's
     * own resources and save under "/board/<board>/<page sequence>/<resource sequence>"; other
     * pages take their source resource from the board's resources and save under
     * "/board/<board>/<resource sequence>". Null when no resource or URL is found.
     */
    @Override
    public String formatEntry(Page page, ProgressListener listener) {
        String binderPath;
        if (page == null) {
            return null;
        }

        ResourceMessage pageItem = null;
        if (page.getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
            if (!page.getPageMessage().hasOriginalResource())
                return null;

            if (page.getPageMessage().getOriginalResourceSequence() == 0)
                return null;

            pageItem = SyncMerger.findResourceBySequence(page.getPageMessage().getPageResourcesList(),
                    page.getPageMessage().getOriginalResourceSequence());
            if (pageItem != null) {
                if (StringUtils.isEmpty(pageItem.getUrl())) {
                    return null;
                }

                binderPath = "/board/" + getName2() + "/" + page.getSequence() + "/" + pageItem.getSequence();

                return requestData(pageItem.getUrl(), binderPath, listener, page);
            }
        } else {

            if (!page.hasSourceResource())
                return null;

            if (page.getSourceResourceSequence() == 0)
                return null;

            if (board == null || board.getBoardMessage() == null)
                return null;

            pageItem = SyncMerger.findResourceBySequence(board.getBoardMessage().getResourcesList(),
                    page.getSourceResourceSequence());
            if (pageItem != null) {
                if (StringUtils.isEmpty(pageItem.getUrl())) {
                    return null;
                }

                binderPath = "/board/" + getName2() + "/" + pageItem.getSequence();

                return requestData(pageItem.getUrl(), binderPath, listener, page);
            }
        }

        return null;
    }

    public String getFeedItemTargetId(Object object) {
        if (board == null || board.getBoardMessage() == null)
            return null;

        FeedItem item = null;
        if (object instanceof FeedItem) {
            item = (FeedItem) object;
        } else if (object instanceof FeedItemMessage) {
            item = new FeedItem(client);
            item.setProvider(this);
            item.setFeedItem((FeedItemMessage) object);
        }

        if (item == null)
            return null;

        String targetId = null;
        FeedType feedType = item.getFeedType();
        if (feedType == null)
            return targetId;

        switch (feedType) {
        case FEED_TODO_COMMENT:
        case FEED_TODO_UPDATE:
        case FEED_TODO_ASSIGN:
        case FEED_TODO_DUE_DATE:
        case FEED_TODO_COMPLETE:
        case FEED_TODO_REOPEN:
        case FEED_TODO_DUE_DATE_ARRIVE:
        case FEED_TODO_CREATE:
        case FEED_TODO_ATTACHMENT:
        case FEED_TODO_CREATE_WITH_RESOURCE:
        case FEED_TODO_DELETE: {
            FeedItemMessage todoFeed = item.getFeedMessage();
            if (todoFeed != null && todoFeed.hasBoard() && todoFeed.getBoard().getTodosCount() > 0) {
                TodoUpdate todoUpdate = todoFeed.getBoard().getTodos(0);
                if (!todoFeed.getIncremental()) {
                    targetId = todoUpdate.getClientUuid();
                } else {
                    TodoUpdate todoUpdate2 = SyncMerger.findTodoBySequence(board.getBoardMessage().getTodosList(),
                            todoUpdate.getSequence());
                    if (todoUpdate2 != null)
                        targetId = todoUpdate2.getClientUuid();
                }
            }
            break;
        }
        case FEED_BOARD_COMMENT: {
            Comment comment = item.getComment();
            if (comment == null)
                return null;

            long commentId = comment.getSequence();
            // A comment target counts only if it is on the board: by uuid when unsynced, by
            // sequence otherwise.
            if (commentId == 0) {
                String commentUuid = comment.getClientUuid();
                if (findCommentByKey(board.getBoardMessage().getCommentsList(), commentUuid) != null)
                    targetId = commentUuid;
            } else {
                CommentMessage commentServer = findCommentById(board.getBoardMessage().getCommentsList(), commentId);
                if (commentServer != null)
                    targetId = commentServer.getClientUuid();
            }
            break;
        }
        case FEED_PAGES_CREATE: {
            // boardpage should reference to resource
            ResourceMessage resource = item.getResource();
            if (resource == null) {
                Page page = item.getPage();
                if (page == null)
                    return null;
                long pageId = page.getSequence();
                if (pageId == 0) {
                    String pageUuid = page.getClientUuid();
                    if (findPageByKey(board.getBoardMessage().getPagesList(), pageUuid) != null)
                        targetId = pageUuid;
                } else {
                    AssigneeMessage pageServer = findPageById(board.getBoardMessage().getPagesList(), pageId);
                    if (pageServer != null)
                        targetId = pageServer.getClientUuid();
                }
            } else {
                // An unsynced resource returns its own uuid without checking the board; a synced
                // one is matched by sequence.
                long resourceId = resource.getSequence();
                if (resourceId == 0) {
                    targetId = resource.getClientUuid();
                } else {
                    ResourceMessage resourceServer = findFeedItemById(board.getBoardMessage().getResourcesList(),
                            resourceId);
                    if (resourceServer != null)
                        targetId = resourceServer.getClientUuid();
                }
            }
            break;
        }
        default:
            break;
        }
        return targetId;
    }

    public boolean isTodoFeed(Object item) {
        FeedItem it = null;
        if (item instanceof FeedItem) {
            it = (FeedItem) item;
        } else if (item instanceof Protocol.FeedMessage) {
            it = new FeedItem(context);
            it.setProvider(this);
            it.setFeedItem((Protocol.FeedMessage) item);
        }
        if (it == null) {
            return false;
        }
        BinderTypes.FeedType type = it.getFeedType();
        if (type == null) {
            return false;
        }
        switch (type) {
            case FEED_TODO_COMMENT:
            case FEED_TODO_UPDATE:
            case FEED_TODO_ASSIGN:
            case FEED_TODO_DUE_DATE:
            case FEED_TODO_COMPLETE:
            case FEED_TODO_REOPEN:
            case FEED_TODO_DUE_DATE_ARRIVE:
            case FEED_TODO_CREATE:
            case FEED_TODO_ATTACHMENT:
            case FEED_TODO_CREATE_WITH_RESOURCE:
            case FEED_TODO_DELETE:
                return true;
            default:
                return false;
        }
    }

    /**
     * get index of new added page, or -1
     */
    public int getPageCreateIndex(Object feed) {
        if (feed == null) {
            return -1;
        }

        FeedItem it = null;

        if (feed instanceof FeedItem) {
            it = (FeedItem) feed;
        } else if (feed instanceof Protocol.FeedMessage) {
            it = new FeedItem(context);
            it.setProvider(this);
            it.setFeedItem((Protocol.FeedMessage) feed);
        } else {
            return -1;
        }

        // Only a page-create feed with a resource whose status is converting or converted has an
        // index; everything else gives -1.
        if (it.getFeedType() != BinderTypes.FeedType.FEED_PAGES_CREATE
            || it.getResource() == null) {
            return -1;
        }

        it.getResource();
        int index = -1;
        Protocol.BoardResourceStatus rs = it.getPageItemMode();
        if (rs == Protocol.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED
            || rs == Protocol.BoardResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING) {
            index = it.getPageIndex();
        }

        return index;
    }

    /**
     * get comment title or return null
     */
    public String getCommentTitle(Object feed) {
        // Returns the comment text of a board-comment feed, preferring the board's copy: by client
        // uuid when the unread count is 0, by comment sequence otherwise. A uuid that is empty or
        // "0" uses the feed's own text, which is also the fallback when the board has none.
        if (feed == null) {
            return null;
        }

        if (board == null || board.getMessage() == null) {
            return null;
        }

        FeedItem it = null;

        if (feed instanceof FeedItem) {
            it = (FeedItem) feed;
        } else if (feed instanceof Protocol.FeedMessage) {
            it = new FeedItem(context);
            it.setProvider(this);
            it.setFeedItem((Protocol.FeedMessage) feed);
        } else {
            return null;
        }

        String title = null;
        if (it.getFeedType() == BinderTypes.FeedType.FEED_BOARD_COMMENT) {

            long cmtId = it.getCommentItem().getSequence();
            if (it.getUnreadCount() == 0) {
                Comment pageItem = it.getCommentItem();
                String uuid = pageItem.getClientUuid();
                if (StringUtils.isEmpty(uuid) || uuid.equals("0")) {
                    title = pageItem.getText();
                } else {
                    CommentMessage cmt = findCommentByKey(board.getMessage().getCommentsList(), uuid);
                    if (cmt != null) {
                        title = cmt.getText();
                    }
                }
            } else {
                CommentMessage cmt = findCommentById(board.getMessage().getCommentsList(), cmtId);
                if (cmt != null) {
                    title = cmt.getText();
                }
            }
        }

        if (StringUtils.isEmpty(title)) {
            title = it.getCommentItem().getText();
        }
        return title;
    }

    @Override
    public List<FeedItem> listPages() {
        List<FeedItem> list = new ArrayList<>();

        for (FeedItem i : feedItemsByKey.values()) {

            if (isFeedItemHidden(i.getRawFeedItem())) {
                continue;
            }

            list.add(i);
        }

        // sort all feed items by timestamp
        Collections.sort(list, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compareFeedItems((FeedItem) o1, (FeedItem) o2);
            }

            public int compareFeedItems(FeedItem lhs, FeedItem rhs) {
                if (lhs.getTimestamp() > rhs.getTimestamp())
                    return 1;

                if (lhs.getTimestamp() < rhs.getTimestamp())
                    return -1;

                if (lhs.getUnreadCount() > 0L
                    && rhs.getUnreadCount() > 0
                    && lhs.getUnreadCount() > rhs.getUnreadCount()) {
                    return 1;
                }

                if (lhs.getUnreadCount() > 0
                    && rhs.getUnreadCount() > 0
                    && lhs.getUnreadCount() < rhs.getUnreadCount()) {
                    return -1;
                }
                return 0;
            }
        });

        return list;
    }

    @Override
    public FeedItem getPage(String title) {
        if (board == null || board.getMessage() == null) {
            return null;
        }

        ClientInfo.Builder authorBuilder = ClientInfo.newBuilder();
        authorBuilder.setId(context.getCurrentUser().getId());

        RequestMessage.Builder rmb = RequestMessage.newBuilder();
        rmb.setId(board.getMessage().getId());

        String uuid = UUID.randomUUID().toString();
        CommentMessage cmt = CommentMessage.newBuilder().setClientUuid(uuid)
                                              .setText(title).build();
        rmb.addComments(cmt);

        FeedMessage.Builder fb = FeedMessage.newBuilder();

        fb.setBoard(rmb.build());
        fb.setActor(authorBuilder.build());

        long ts = System.currentTimeMillis();
        fb.setCreatedTime(ts);
        fb.setUpdatedTime(ts);
        fb.setTimestamp(ts);
        fb.setType(Protocol.FeedType.FEED_BOARD_COMMENT);

        FeedItem it = new FeedItem(context);
        it.setProvider(this);
        it.setFeedItem(fb.build());

        feedItemsByKey.put(uuid, it);

        final BinderListener l = listener;
        if (null != l)
            l.onPageAdded(it);

        return it;
    }

    @Override
    @SuppressLint("NewApi")
    public void updatePage(FeedItem item, String path, long size) {
        // A feed with a title becomes a comment through openFile only when size / 1000, in integer
        // arithmetic, exceeds 0.8, which means any size of 1000 or more: 999 gives 0 and 1000
        // gives 1. Other feeds are removed through completeFeedItem.
        String title = getCommentTitle(item);
        if (StringUtils.isEmpty(title)) {
            completeFeedItem(item);
        } else {
            if (size / 1000 > 0.8) {
                openFile(path, title, size, item.getCommentItem().getClientUuid());

            } else {
                completeFeedItem(item);
            }
        }
    }

    public void completeFeedItem(FeedItem item) {
        removeFeedItem(item);
    }

    @Override
    public boolean isBusy() {
        if (board == null || board.getMessage() == null) {
            return false;
        }

        if (board.getMessage().getUsersList() == null) {
            return false;
        }

        for (BoardUserMessage user : board.getMessage().getUsersList()) {
            if (user.getDeleted()) {
                continue;
            }

            if (user.getUser().getId().equals(context.getCurrentUser().getId())) {
                return user.getNotificationOff();
            }
        }

        return false;
    }

    /**
     * Returns 10103 when the user is not online. Finds the current user's board user sequence and
     * sends notification-off as the opposite of value; the reply is tagged BOARD.
     */
    @Override
    public int setSyncing(boolean value) {

        if (context.getUserState() != UserState.USER_STATE_ONLINE) {
            return 10103;
        }

        if (board == null || board.getMessage() == null) {
            return 400;
        }

        long sequence = -1L;
        int size = board.getMessage().getUsersCount();
        if (size > 0) {
            for (BoardUserMessage user : board.getMessage().getUsersList()) {

                if (user.getDeleted()) {
                    continue;
                }

                if (user.getUser().getId().equals(context.getCurrentUser().getId())) {
                    sequence = user.getSequence();
                    break;
                }
            }
        }

        if (sequence == -1) {
            LOG2.warn("toggleNotification failed, no sequence of boarduser found");
            return 500;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(board.getMessage().getId());

        BoardUserMessage.Builder bb = BoardUserMessage.newBuilder();
        bb.setSequence(sequence);
        bb.setNotificationOff(value ? false : true);
        builder.addUsers(bb.build());
        return context.getRequestSender().sendRequest(builder.build(), this, "BOARD");
    }

    /**
     * type is the local file path. name supplies the file name when it is a String; otherwise the
     * name comes from the file, which must exist and be non-empty, else 500.
     */
    @Override
    public int handleRequest(String type, Object name, String uuid) {

        if (boardId == null || context == null) {
            return 400;
        }

        String fileName = null;
        if (name != null && (name instanceof String)) {
            fileName = (String) name;
        } else {
            File f = new File(type);
            if (f.isFile() && f.exists() && f.length() > 0) {
                fileName = f.getName();
            }
        }

        if (StringUtils.isEmpty(fileName)) {
            return 500;
        }

        ResourceMessage.Builder bb = ResourceMessage.newBuilder();
        bb.setName(fileName);
        bb.setPath(type);
        if (StringUtils.isEmpty(uuid)) {
            bb.setClientUuid(UUID.randomUUID().toString());
        } else {
            bb.setClientUuid(uuid);
        }
        bb.setCreatedTime(System.currentTimeMillis());

        RequestMessage.Builder rb = RequestMessage.newBuilder();
        rb.setId(boardId);
        rb.addResources(bb.build());

        // The upload is registered in the board cache before the request is sent.
        context.getBoardCache().addUpload(type, boardId);

        return context.getRequestSender().uploadResource(rb.build(), isVisible());
    }

    @Override
    public void setEnabled(boolean value) {
        context.getBoardCache().setEnabled(value, boardId);
    }

    @Override
    public boolean isVisible() {
        return context.getBoardCache().isEnabled(boardId);
    }

    /**
     * Sends onPageChanged, not a removal callback, for the feed.
     */
    @Override
    public void notifyFeedRemoved(FeedItem item) {
        final BinderListener l = listener;
        if (null != l)
            l.onPageChanged(item);
    }

    public void removeFeedItem(FeedItem item) {
        // For a page-create feed each page is deleted through deleteEntry first; then the listener
        // gets onPageDeleted and the feed is removed under its unread-count key.
        if (item == null) {
            return;
        }

        if (item.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE) {
            List<Page> flist = item.getPages();
            for (Page pg : flist) {
                deleteEntry(pg);
            }
        }

        final BinderListener l = listener;
        if (null != l)
            l.onPageDeleted(item);

        synchronized (feedItemsByKey) {
            feedItemsByKey.remove(String.valueOf(item.getUnreadCount()));
        }
    }

    /**
     * This and the three forwarders below pass link results and errors for comments and feeds to
     * the listener when one exists.
     */
    public void forwardComment(String type, String errmsg, Comment comment) {
        final BinderListener l = listener;
        if (null != l)
            l.onFileFailed(type, errmsg, comment);
    }

    public void forwardCommentAt(int pos, String errmsg, Comment comment) {
        final BinderListener l = listener;
        if (null != l)
            l.onFileFailedWithCode(pos, errmsg, comment);
    }

    public void forwardFeedItem(String type, String errmsg, FeedItem feed) {
        final BinderListener l = listener;
        if (null != l)
            l.onPageFailed(type, errmsg, feed);
    }

    public void forwardFeedItemAt(int pos, String errmsg, FeedItem feed) {
        final BinderListener l = listener;
        if (null != l)
            l.onPageFailedWithCode(pos, errmsg, feed);
    }

    /**
     * Finds the board user matching the feed's actor, first by user id and then by email, scanning
     * from the last user back, so a later entry wins. Deleted users are not skipped, and the
     * member built is new and not stored.
     */
    @Override
    public BoardMember findMentionTarget(FeedItem feed) {
        if (feed == null || feed.getRawFeedItem() == null) {
            return null;
        }

        if (!feed.getRawFeedItem().hasActor()) {
            return null;
        }

        if (board == null || board.getMessage() == null) {
            return null;
        }

        String mentionUserId = feed.getRawFeedItem().getActor().getId();
        if (mentionUserId == null) {
            mentionUserId = "";
        }

        if (board.getMessage().getUsersCount() > 0) {
            // An empty id ends the loop before its first pass.
            for (int i = board.getMessage().getUsersCount() - 1; !mentionUserId.equals("") && i >= 0; i--) {
                BoardUserMessage user = board.getMessage().getUsers(i);

                String userId = user.getUser().getId();
                if (userId == null) {
                    userId = "";
                }

                if (!userId.equals("") && user.getUser().getId().equals(mentionUserId)) {
                    BoardMember r = new BoardMember(context);
                    r.setProvider(this, feed);
                    r.setBoardUser(user, board.getMessage().getId());

                    return r;
                }
            }
        }

        String mentionEmail = feed.getRawFeedItem().getActor().getEmail();
        if (mentionEmail == null) {
            mentionEmail = "";
        }

        if (board.getMessage().getUsersCount() > 0) {
            for (int i = board.getMessage().getUsersCount() - 1; !mentionEmail.equals("") && i >= 0; i--) {
                BoardUserMessage user = board.getMessage().getUsers(i);

                String userEmail = user.getUser().getEmail();
                if (userEmail == null) {
                    userEmail = "";
                }

                if (!userEmail.equals("") && user.getUser().getEmail().equals(mentionEmail)) {
                    BoardMember r = new BoardMember(context);
                    r.setProvider(this, feed);
                    r.setBoardUser(user, board.getMessage().getId());

                    return r;
                }
            }
        }

        return null;
    }

    @Override
    public void onFeedProgress(FeedItem item, long current, long total) {
        final BinderListener l = listener;
        if (null != l)
            l.onPageProgress(item, current, total);
    }

    /**
     * Resolves the first comment of the first page in a page-comment feed against the board's
     * copy: by uuids when the page is unsynced, else by sequences, with the page sequence passed
     * to the comment.
     */
    @Override
    public Comment createCommentTarget(FeedItem item) {
        if (item == null || item.getRawFeedItem() == null) {
            return null;
        }

        if (!item.getRawFeedItem().hasBoard()) {
            return null;
        }

        if (item.getRawFeedItem().getBoard().getPagesCount() == 0) {
            return null;
        }

        if (board == null || board.getMessage() == null) {
            return null;
        }

        if (item.getFeedType() != BinderTypes.FeedType.FEED_PAGES_COMMENT) {
            return null;
        }

        AssigneeMessage am = item.getRawFeedItem().getBoard().getPages(0);
        if (am.getCommentsCount() == 0) {
            return null;
        }

        CommentMessage cm = am.getComments(0);
        long pageId = am.getSequence();
        if (pageId == 0) {
            String key = am.getClientUuid();
            AssigneeMessage pp = findPageByKey(board.getMessage().getPagesList(), key);
            if (pp != null) {
                CommentMessage replied = findCommentByKey(pp.getCommentsList(), cm.getClientUuid());
                if (replied != null) {
                    Comment cmt = new Comment(context);
                    cmt.setProviders(this, this);
                    cmt.setComment(replied, getName2(), 0L);
                    return cmt;
                }
            }
        } else {
            AssigneeMessage pp = findPageById(board.getMessage().getPagesList(), pageId);
            if (pp != null) {
                CommentMessage replied = findCommentById(pp.getCommentsList(), cm.getSequence());
                if (replied != null) {
                    Comment cmt = new Comment(context);
                    cmt.setProviders(this, this);
                    cmt.setComment(replied, getName2(), pageId);
                    return cmt;
                }
            }
        }

        return null;
    }

    /**
     * Returns 500 for a missing board or feed and -1 when the feed's first page cannot be placed;
     * otherwise the page's position in getPageList.
     */
    @Override
    public int indexOfFeed(FeedItem feed) {
        if (board == null || board.getMessage() == null || feed == null) {
            return 500;
        }

        if (feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE
            || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
            || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_ANNOTATION
            || feed.getFeedType() == BinderTypes.FeedType.FEED_PAGES_UPDATE
            || feed.getFeedType() == BinderTypes.FeedType.FEED_EMAIL_RECEIVE) {

            Page pageItem = feed.getFirstPage();
            if (pageItem == null) {
                return -1;
            }

            long pageId = pageItem.getSequence();
            if (pageId == 0) {
                String key = pageItem.getClientUuid();
                AssigneeMessage pp = findPageByKey(board.getMessage().getPagesList(), key);
                if (pp != null) {
                    String uuid = pp.getClientUuid();
                    if (!StringUtils.isEmpty(uuid)) {
                        List<Page> plist = getPageList();
                        if (plist != null) {
                            for (Page ii : plist) {
                                if (ii.getClientUuid().equals(uuid)) {
                                    return plist.indexOf(ii);
                                }
                            }
                        }
                    }
                }
            } else {
                AssigneeMessage pp = findPageById(board.getMessage().getPagesList(), pageId);
                if (pp != null) {
                    String uuid = pp.getClientUuid();
                    if (!StringUtils.isEmpty(uuid)) {
                        List<Page> plist = getPageList();
                        if (plist != null) {
                            for (Page ii : plist) {
                                if (ii.getClientUuid().equals(uuid)) {
                                    return plist.indexOf(ii);
                                }
                            }
                        }
                    }
                }
            }
        }

        return -1;
    }

    public List<Page> getPageList() {
        // Lists every loaded page in board order with groups not folded, unlike listEntries.
        List<Page> rlist = new ArrayList<Page>();
        int size = getPageCount();
        for (int i = 0; i < size; i++) {
            String uuid = getPageKey(i);
            if (!StringUtils.isEmpty(uuid)) {
                Page pg = pages2.get(uuid);
                if (pg == null) {
                    LOG2.warn("page not found");
                    continue;
                }

                rlist.add(pg);
            }
        }

        return rlist;
    }

    /**
     * The feed argument is not read; the same board message is returned for any feed.
     */
    @Override
    public RequestMessage getBoard(FeedItem feed) {
        if (board == null) {
            return null;
        }

        return board.getMessage();
    }

    public void onFeedProgressRatio(FeedItem item, double ratio) {
        final BinderListener l = listener;
        if (null != l)
            l.onPageScaled(item, ratio);
    }

    public void notifyFeedCreated(FeedItem item) {
        final BinderListener l = listener;
        if (null != l)
            l.onPageSelected2(item);
    }

    public void deleteFeedPage(FeedItem item) {
        // Used when a feed transfer fails: deletes the feed's first page locally, removes it from
        // the board cache and sends onPageLoaded.
        Page pg = item.getFirstPage();
        if (pg != null) {
            pg.delete();
            context.getBoardCache().removePage(pg.getClientUuid());
        }

        final BinderListener l = listener;
        if (null != l)
            l.onPageLoaded(item);
    }

    /**
     * Uploads to the given board with this manager as progress listener.
     */
    @Override
    public int uploadFileFromFeed(String path, BoardItem board, Object name, String uuid) {
        return uploadFileToBoard(path, board.getId(), this, name, uuid);
    }

    /**
     * Like handleRequest but for any board id; the upload is not registered with the board cache
     * here.
     */
    public int uploadFileToBoard(String type, String id, ProgressListener listener, Object name,
                                 String uuid) {

        if (StringUtils.isEmpty(id)) {
            return 500;
        }

        String fileName = null;
        if (name instanceof String) {
            String nameText = (String) name;
            if (!StringUtils.isEmpty(nameText)) {
                fileName = nameText;
            }
        }

        if (fileName == null) {
            File f = new File(type);
            if (f == null || !f.isFile() || !f.exists() || f.length() == 0) {
                return 500;
            } else {
                fileName = f.getName();
            }
        }

        ResourceMessage.Builder bb = ResourceMessage.newBuilder();
        bb.setName(fileName);
        bb.setPath(type);
        if (StringUtils.isEmpty(uuid)) {
            bb.setClientUuid(UUID.randomUUID().toString());
        } else {
            bb.setClientUuid(uuid);
        }
        bb.setCreatedTime(System.currentTimeMillis());

        RequestMessage.Builder rb = RequestMessage.newBuilder();
        rb.setId(id);
        rb.addResources(bb.build());

        return context.getRequestSender().uploadResourceToBoard(rb.build(), isVisible());
    }

    /**
     * Returns the feed's resource when it has a name; otherwise the source resource of the feed's
     * first page, read from the page's own resources for image pages and from the board's
     * resources for the others.
     */
    @Override
    public ResourceMessage findFeedSource(FeedItem feed) {
        if (board == null || board.getMessage() == null) {
            return null;
        }

        ResourceMessage sourceResource = feed.getResource();
        if (sourceResource != null && (sourceResource == null
                                       || !StringUtils.isEmpty(sourceResource.getName()))) {
            return sourceResource;
        } else {
            Page pg = feed.getFirstPage();
            if (pg == null) {
                return null;
            }

            // look up the source resource of the page
            if (pg.getPageType() == BinderTypes.PageType.PAGE_TYPE_IMAGE) {
                if (!pg.getPageMessage().hasSourceResourceSequence()) {
                    return null;
                }

                if (pg.getPageMessage().getSourceResourceSequence() == 0) {
                    return null;
                }

                return findFeedItemById(pg.getPageMessage().getResourcesList(),
                        pg.getPageMessage().getSourceResourceSequence());
            }

            if (!pg.hasSourceResource()) {
                return null;
            }

            if (pg.getSourceResourceSequence() == 0) {
                return null;
            }

            return findFeedItemById(board.getMessage().getResourcesList(), pg.getSourceResourceSequence());
        }


    }

    /**
     * Returns 10002 when isReadOnly is true. The local boardId, read from the feed, hides the
     * field, so the copy request addresses the feed's board.
     */
    public int copyFeedResource(FeedItem feed) {
        if (boardId == null || context == null) {
            return 400;
        }

        if (isReadOnly()) {
            return 10002;
        }

        String boardId = feed.getBoardId();
        if (boardId != null && (boardId == null || !StringUtils.isEmpty(boardId))) {
            ResourceMessage sourceResource = feed.getResource();
            if (sourceResource == null || (boardId != null && sourceResource.getSequence() == 0)) {
                LOG2.warn("no resource found in source feed");
                return 500;
            }

            RequestMessage.Builder rb = RequestMessage.newBuilder();
            rb.setId(boardId);

            ResourceMessage.Builder rmb = ResourceMessage.newBuilder();
            // Only the sequence and the copied flag are sent.
            rmb.setSequence(sourceResource.getSequence());
            rmb.setCopied(true);

            rb.addResources(rmb.build());
            return context.getRequestSender().copyResource(rb.build(), isVisible());
        } else {
            LOG2.warn("no board id found in source feed");
            return 500;
        }
    }

    @Override
    public ResourceMessage findFeedItem(long feedItemId) {
        return null;
    }

    /**
     * Builds a new Page from the board message by client uuid when pageId is 0, else by sequence;
     * the Page is not added to pages2.
     */
    @Override
    public Page createPage(long pageId, String uuid) {

        if (board == null || board.getMessage() == null) {
            return null;
        }

        if (pageId == 0L) {
            AssigneeMessage am = findPageByKey(board.getMessage().getPagesList(), uuid);
            if (am != null) {
                Page pg = new Page(context);
                pg.setProvider(this);
                pg.setPage(am, getName2());
                return pg;
            }
        } else {
            AssigneeMessage am = findPageById(board.getMessage().getPagesList(), pageId);
            if (am != null) {
                Page pg = new Page(context);
                pg.setProvider(this);
                pg.setPage(am, getName2());
                return pg;
            }
        }

        return null;
    }

    /**
     * pageId is the comment's sequence: 0 looks the comment up by uuid, anything else by sequence.
     */
    @Override
    public Comment createCommentFor(long pageId, String uuid) {
        if (board == null || board.getMessage() == null) {
            return null;
        }

        if (pageId == 0) {
            CommentMessage cmt = findCommentByKey(board.getMessage().getCommentsList(), uuid);
            if (cmt != null) {
                Comment r = new Comment(context);
                r.setProviders(this, this);
                r.setComment(cmt, getName2(), 0L);
                return r;
            }
        } else {
            CommentMessage cmt = findCommentById(board.getMessage().getCommentsList(), pageId);
            if (cmt != null) {
                Comment r = new Comment(context);
                r.setProviders(this, this);
                r.setComment(cmt, getName2(), 0L);
                return r;
            }
        }

        return null;
    }

    @Override
    public ResourceMessage findFeedById(long id) {
        if (board == null || board.getMessage() == null) {
            return null;
        }

        ResourceMessage resource = findFeedItemById(board.getMessage().getResourcesList(), id);
        if (resource != null) {
            return resource;
        }
        return null;
    }

    /**
     * Returns the page number of the first page in a page feed, resolved against the raw board by
     * uuid or sequence; 0 when nothing matches.
     */
    @Override
    public int resolveFeedPage(FeedItem feedItem) {
        if (feedItem == null || feedItem.getRawFeedItem() == null
                || !feedItem.getRawFeedItem().hasBoard()
                || feedItem.getRawFeedItem().getBoard().getPagesCount() == 0) {
            return 0;
        }

        if (board == null || board.getRawBoard() == null) {
            return 0;
        }

        if (feedItem.getFeedType() == BinderTypes.FeedType.FEED_PAGES_COMMENT
                || feedItem.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE
                || feedItem.getFeedType() == BinderTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                || feedItem.getFeedType() == BinderTypes.FeedType.FEED_PAGES_ANNOTATION
                || feedItem.getFeedType() == BinderTypes.FeedType.FEED_PAGES_UPDATE
                || feedItem.getFeedType() == BinderTypes.FeedType.FEED_EMAIL_RECEIVE) {

            AssigneeMessage item = feedItem.getRawFeedItem().getBoard().getPages(0);
            long id = item.getSequence();

            if (id == 0) {
                String key = item.getClientUuid();
                AssigneeMessage raw = findPageByKey(board.getRawBoard().getPagesList(), key);

                if (raw != null) {
                    Page page = new Page(client);
                    page.attach(this);
                    page.setData(raw, boardId);
                    return page.getPageNumber();
                }
            } else {
                AssigneeMessage raw = findPageById(board.getRawBoard().getPagesList(), id);
                if (raw != null) {
                    Page page = new Page(client);
                    page.attach(this);
                    page.setData(raw, boardId);
                    return page.getPageNumber();
                }
            }
        }
        return 0;
    }

    /**
     * Starts a download with callback as progress listener and tag as source.
     */
    public String requestData(String url, String file, ProgressListener callback, Object tag) {
        return client.getDownloadManager().download(url, file, callback, tag);
    }

    /**
     * Pages in the trash are reported as not found.
     */
    @Override
    public Page findVisibleItem(long id) {
        Page item = getEntryById(id);

        //if current page is trash, return null.
        if (item != null && item.isInTrash()) {
            return null;
        }

        return item;
    }

    @Override
    public PageGroup findVisibleGroup(long id) {
        PageGroup item = getFolderById(id);

        //if current page is trash, return null.
        if (item != null && item.isInTrash()) {
            return null;
        }

        return item;
    }


    /**
     * Passes a view URL and link to onPageUpdateFailed; handleResourceViewToken calls it on
     * success.
     */
    public void notifyFeedChange(String entitytype, String entityid, FeedItem feedItem) {
        if (listener != null) {
            listener.onPageUpdateFailed(entitytype, entityid, feedItem);
        }
    }

    /**
     * Only single-page uploads are reported; the page's holder also gets the progress, but only
     * while a listener is set.
     */
    @Override
    public void onUploadProgress(PageCallback request, long completed, long total) {
        if (!request.hasObject()) {
            return;
        }
        RequestMessage req = request.getObject().getBoard();
        if (req == null) {
            return;
        }

        if (req.getPagesCount() == 1) {
            AssigneeMessage item = req.getPages(0);
            Page page = findEntryByName(item.getClientUuid());
            if (page != null && listener != null) {
                listener.onItemUploadProgress(page, completed, total);
                BasePageHolder extra = this.extrasByUuid.get(page.getKey());
                if (extra != null) {
                    extra.onPageUploadProgress(page, completed, total);
                }
            }
        }
    }

    @Override
    public void onTransferProgress(PageCallback request, long completed, long total) {
        if (!request.hasObject()) {
            return;
        }
        RequestMessage req = request.getObject().getBoard();
        if (req == null) {
            return;
        }

        if (req.getResourcesCount() == 1) {
            ResourceMessage item = req.getResources(0);
            String key = item.getClientUuid();
            if (StringUtils.isEmpty(key)) {
                return;
            }

            FeedItem feedItem = feedItemsByKey.get(key);
            if (feedItem != null) {
                if (completed == -1 && total == -1) {
                    notifyFeedCreated(feedItem);
                } else {
                    notifyFeedProgress(feedItem, completed * 1.0f / total);
                }
            }
        } else if (req.getTodosCount() == 1) {
            String id = req.getTodos(0).getClientUuid();
            if (StringUtils.isNotEmpty(id)
                    && req.getTodos(0).getReferencesCount() == 1) {
                BaseTodoManager todoMgr = this.feedHandlersByUuid.get(id);
                TodoMessage todo = req.getTodos(0).getReferences(0);
                if (todoMgr != null && todo != null) {
                    if (completed == -1 && total == -1) {
                        todoMgr.onUploadCompleted(todo.getSequence());
                    } else {
                        float progress = (float) (completed * 1.0f / total);
                        todoMgr.onUploadProgress(todo.getSequence(), progress);
                    }
                }
            }
        }
    }

    /**
     * A comment upload hands the server's copy of the comment to onCommentUploaded. A resource
     * upload is recorded in pendingRequests under the response's request id, so later conversion
     * status reaches the caller with the resource as tag.
     */
    @Override
    public void onRequestSuccess(PageCallback request, DownloadCallback response) {
        if (request.getType() == MessageType.BOARD_REQUEST_UPLOAD_COMMENT) {
            if (request.hasObject() && request.getObject().hasBoard()) {
                if (request.getObject().getBoard().getCommentsCount() == 1) {
                    if (listener != null) {
                        CommentMessage rawComment = response.getObject().getBoard().getComments(0);
                        Comment comment = new Comment(client);
                        comment.setData(rawComment, boardId, 0L);

                        listener.onCommentUploaded(comment);
                    }
                }
            }
        } else if (request.getType() == MessageType.BOARD_REQUEST_UPLOAD_RESOURCE) {
            if (request.hasObject() && request.getObject().hasBoard()) {
                if (request.getObject().getBoard().getResourcesCount() == 1) {
                    ResourceMessage item = request.getObject().getBoard().getResources(0);
                    String id = response.getRequestId();

                    //
                    // map request id to the uploaded resource
                    //
                    HashMap map = new HashMap();
                    map.put("tag", item);
                    this.pendingRequests.put(id, map);

                    if (request.getObject().getBoard().getTodosCount() == 1) {
                        String key = request.getObject().getBoard().getTodos(0).getClientUuid();
                        if (StringUtils.isNotEmpty(key)
                                && request.getObject().getBoard().getTodos(0).getReferencesCount() == 1) {
                            BaseTodoManager todoMgr = this.feedHandlersByUuid.get(key);
                            TodoMessage todo = request.getObject().getBoard().getTodos(0).getReferences(0);
                            if (todoMgr != null && todo != null) {
                                todoMgr.onUploadStarted(todo.getSequence());
                            }
                        }
                    }

                    //
                    // refresh the board basic info after a cover upload
                    //
                    if (request.getParamsCount() > 0) {
                        // A parameter named after RESOURCE_REQUEST_RESOURCE_TYPE with value
                        // "cover" marks a cover upload, after which the board's basic info is
                        // refreshed.
                        boolean forCover = false;
                        for (Item entry : request.getParamsList()) {
                            if (entry.getName().equals(ParamType.RESOURCE_REQUEST_RESOURCE_TYPE.name())
                                    && entry.getStringValue().equals("cover")) {
                                forCover = true;
                                break;
                            }
                        }
                        if (forCover) {
                            client.getBoardCache().refreshBasicInfo(boardId);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * From the socket manager the feed is only marked read. Otherwise its content is deleted:
     * pages through applyCoverUpdates, comments through deleteOfflineComment. Then the listener
     * gets onFeedRemoved and the feed leaves feedItemsByKey under its target uuid, or under its
     * unread count when there is none.
     */
    @Override
    public void removeFeed(FeedItem feedItem, boolean isFromSocketManager) {
        if (isFromSocketManager) {
            markFeedRead(feedItem);
        } else {
            BinderTypes.FeedType type = feedItem.getFeedType();

            if (type != null) {
                switch (type) {
                    case FEED_EMAIL_RECEIVE: {
                        List<Page> items = feedItem.getPages();
                        if (items != null) {
                            applyCoverUpdates(items);
                        }
                        Comment comment = feedItem.getComment();
                        if (comment != null) {
                            deleteOfflineComment(comment);
                        }
                    }
                    break;

                    case FEED_BOARD_COMMENT: {
                        Comment comment = feedItem.getComment();
                        if (comment != null) {
                            deleteOfflineComment(comment);
                        }
                    }
                    break;

                    case FEED_PAGES_CREATE_WITH_ANNOTATION:
                    case FEED_PAGES_CREATE:
                    case FEED_PAGES_COMMENT:
                    case FEED_PAGES_UPDATE:
                    case FEED_PAGES_ANNOTATION: {
                        List<Page> items = feedItem.getPages();
                        if (items != null) {
                            applyCoverUpdates(items);
                        }
                    }
                    break;

                    default:
                        break;
                }
            }
        }

        if (listener != null) {
            listener.onFeedRemoved(feedItem);
        }

        //
        //remove local cache.
        //
        synchronized (feedItemsByKey) {
            String id = getFeedItemTargetId(feedItem);
            if (!StringUtils.isEmpty(id)) {
                this.feedItemsByKey.remove(id);
            } else if (feedItem.getUnreadCount() > 0) {
                this.feedItemsByKey.remove(String.valueOf(feedItem.getUnreadCount()));
            }
        }
    }

    /**
     * Returns comments in ascending creation time; equal times keep the order they had in the map.
     */
    public List<Comment> getSortedComments() {
        List<Comment> result = new ArrayList<Comment>();

        for (Comment item : commentsByUuid.values()) {
            if (item != null) {
                result.add(item);
            }
        }
        Collections.sort(result, new Comparator<Comment>() {
            public int compareByTime(Comment o1, Comment o2) {
                long time1 = o1.getCreatedTime();
                long time2 = o2.getCreatedTime();
                if (time1 > time2) {
                    return 1;
                } else if (time1 < time2) {
                    return -1;
                } else {
                    return 0;
                }
            }

            @Override
            public int compare(Comment o1, Comment o2) {
                return compareByTime(o1, o2);
            }
        });
        return result;
    }

    /**
     * Copies pages and groups to target with tag COPYPAGE. With prev, the cursor is prev's entry
     * uuid and tmp the sequence of the page before it; without prev, tmp is the end page number.
     * Groups inside rawItems are skipped, while rawGroups are sent as references by uuid and name.
     */
    @Override
    public int moveEntries(List<Page> rawItems, List<PageGroup> rawGroups, BoardItem target, Page prev, boolean keepAuthor) {
        if (this.boardId == null || client == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        String tmp = null;
        String cursor = null;

        if (prev != null && prev.getRawEntry() != null) {
            cursor = prev.getRawEntry().getEntryUuid();
            int location = indexOfPage(prev.getKey());
            if (location > 0) {
                tmp = String.valueOf(getPageSequenceAt(location - 1));
            }
        } else {
            tmp = pageNumberAtEnd();
        }

        //
        // construe source.
        //
        RequestMessage.Builder builder2 = RequestMessage.newBuilder();
        builder2.setId(this.boardId);

        // construe target.
        RequestMessage.Builder builder3 = RequestMessage.newBuilder();
        builder3.setId(target.getBoardId());

        if (rawItems.size() > 0) {
            for (Page item : rawItems) {
                if (item.isFolder() && item instanceof PageGroup) {
                    continue;
                }

                AssigneeMessage.Builder builder = AssigneeMessage.newBuilder();
                builder.setSequence(getPageSequence(item));
                builder3.addPages(builder.build());
            }
        }

        if (rawGroups.size() > 0) {
            for (PageGroup item : rawGroups) {
                ReferenceMessage.Builder builder = ReferenceMessage.newBuilder();
                builder.setClientUuid(item.getFolderUuid());
                builder.setName(item.getFolderName());
                builder3.addReferences(builder.build());
            }
        }

        BoardRecord.Builder builder4 = BoardRecord.newBuilder();
        builder4.setBoard(builder3.build());

        ClientInfo.Builder builder5 = ClientInfo.newBuilder();
        builder5.addBoards(builder4.build());

        return client.getBoardService().copyPages(builder5.build(), builder2.build(), keepAuthor, tmp, cursor, this, "COPYPAGE");
    }

    /**
     * Deletes the given entries: each folder in its own deleteFolder request, all pages in one
     * deletePages request. Deleting a folder at the first position adds a cover update, and a set
     * board flag adds push-off. Only the deletePages result is returned.
     */
    public int applyCoverUpdates(List<Page> rawItems) {
        if (rawItems == null || rawItems.size() == 0) {
            return 400;
        }
        if (this.boardId == null || client == null) {
            return 400;
        }

        int rc = 200;

        // construe source.
        RequestMessage.Builder builder2 = RequestMessage.newBuilder();
        builder2.setId(boardId);

        List<Item> params = new ArrayList<Item>();
        boolean dirty = false;

        for (Page item : rawItems) {
            if (item.isFolder()) {
                RequestMessage.Builder builder = RequestMessage.newBuilder();
                builder.setId(boardId);

                String uuid = item.getFolderKey();
                if (!StringUtils.isEmpty(uuid)) {
                    ReferenceMessage.Builder builder3 = ReferenceMessage.newBuilder();
                    builder3.setClientUuid(uuid);
                    builder3.setDeleted(true);

                    builder.addReferences(builder3.build());
                    if (isFirstPage(item)) {
                        dirty = true;
                    }
                    client.getBoardService().deleteFolder(builder.build());
                }
            } else {
                AssigneeMessage.Builder builder1 = AssigneeMessage.newBuilder();
                builder1.setSequence(item.getSequence());
                builder1.setClientUuid(item.getKey());
                builder1.setDeleted(true);
                builder2.addPages(builder1.build());
            }
        }

        if (isVisible()) {
            Item.Builder builder = Item.newBuilder();
            builder.setName(ParamType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            params.add(builder.build());
        }

        if (dirty) {
            Item.Builder builder = Item.newBuilder();
            builder.setName(ParamType.BOARD_REQUEST_UPDATE_COVER);
            params.add(builder.build());
        }

        rc = client.getBoardService().deletePages(builder2.build(), params);

        return rc;
    }

    /**
     * Copies a feed's resource from its source board to target on behalf of the current user,
     * tagged COPYRESOURCE. Returns 10002 while offline requests are queued, and 500 without a
     * source board or a synced resource.
     */
    @Override
    public int copyFeedResource(FeedItem feedItem, BoardItem target) {
        if (this.boardId == null || client == null || feedItem == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        String sourceBoardId = feedItem.getBoardId();
        if (StringUtils.isEmpty(sourceBoardId)) {
            LOG2.error("no board id found in source feed!");
            return 500;
        }

        ResourceMessage resource = feedItem.getRawResource();
        if (resource == null || resource.getSequence() == 0L) {
            LOG2.error("no resource found in source feed");
            return 500;
        }

        ClientInfo.Builder user = ClientInfo.newBuilder();
        user.setId(client.getUserSession().getUserId());

        RequestMessage.Builder source = RequestMessage.newBuilder();
        source.setId(sourceBoardId);
        ResourceMessage.Builder item = ResourceMessage.newBuilder();
        item.setSequence(resource.getSequence());
        source.addResources(item.build());

        BoardRecord.Builder userBoard = BoardRecord.newBuilder();
        userBoard.setBoard(source.build());
        user.addBoards(userBoard.build());

        RequestMessage.Builder destination = RequestMessage.newBuilder();
        destination.setId(target.getBoardId());

        return client.getBoardService().copyResource(destination.build(), user.build(), this, "COPYRESOURCE");
    }

    /**
     * Copies a resource of this board to target the same way as copyFeedResource(feedItem,
     * target).
     */
    @Override
    public int copyResource(BoardResource resource, BoardItem target) {
        if (this.boardId == null || client == null) {
            return 400;
        }

        if (resource == null || resource.getSequence() == 0L) {
            LOG2.error("no resource found in source feed");
            return 500;
        }

        ClientInfo.Builder user = ClientInfo.newBuilder();
        user.setId(client.getUserSession().getUserId());

        RequestMessage.Builder source = RequestMessage.newBuilder();
        source.setId(boardId);
        ResourceMessage.Builder item = ResourceMessage.newBuilder();
        item.setSequence(resource.getSequence());
        source.addResources(item.build());

        BoardRecord.Builder userBoard = BoardRecord.newBuilder();
        userBoard.setBoard(source.build());
        user.addBoards(userBoard.build());

        RequestMessage.Builder destination = RequestMessage.newBuilder();
        destination.setId(target.getBoardId());

        return client.getBoardService().copyResource(destination.build(), user.build(), this, "COPYRESOURCE");
    }

    /**
     * A board counts as pending when its raw message is temporary or BoardSnapshot reports it
     * pending.
     */
    @Override
    public boolean isPending() {
        if (board == null) {
            return false;
        }

        RequestMessage item = board.getRawBoard();

        if (item == null) {
            return false;
        }

        return item.getTemporary() || BoardSnapshot.isPending(item);
    }

    /**
     * Returns false when a page outside the trash was made from the resource with sequence key,
     * true otherwise.
     */
    public boolean hasPendingItem(long key) {
        for (Page item : this.pages2.values()) {
            if (item != null) {
                if (item.isFromResource() && item.getResourceSequence() == key && !item.isInTrash()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Reads the board id stored in the tag named by TagNames, then returns the current user's
     * board record for that id if it is not deleted and of member type; null otherwise.
     */
    @Override
    public BoardItem getUser() {
        if (board == null || board.getRawBoard().getTagsList() == null) {
            return null;
        }

        String userId = null;

        RequestMessage item = board.getRawBoard();
        for (TagMessage entry : item.getTagsList()) {
            if (!entry.getDeleted()) {
                if (entry.getName().equals(TagNames.getInstance().getTagName())) {
                    userId = entry.getValue();
                    break;
                }
            }
        }

        //
        // no tag value found.
        //
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        BoardItem result = null;
        for (BoardRecord user : client.getUserSession().getProfile().getUser().getBoardsList()) {
            //
            // check deleted binder members.
            //
            if (user.getDeleted()) {
                continue;
            }

            if (user.getType() != Protocol.MemberRole.BOARD_MEMBER) {
                continue;
            }

            if (user.getBoard().getId().equals(userId)) {
                result = new BoardItem(client);
                result.setUserBoard(user);
                break;
            }
        }

        return result;
    }

    /**
     * Returns the first board user's name.
     */
    @Override
    public String getLabel() {
        if (board == null || board.getRawBoard().getTagsList() == null) {
            return null;
        }

        if (board.getRawBoard().getUsersCount() > 0) {
            return board.getRawBoard().getUsers(0).getUser().getName();
        }

        return null;
    }

    /**
     * Writes item's board id into the tag, or an empty value when there is none. An existing
     * non-deleted tag's sequence is reused so the tag is updated in place.
     */
    @Override
    public int addUser(BoardItem item) {
        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(boardId);

        TagMessage.Builder builder1 = TagMessage.newBuilder();
        builder1.setName(TagNames.getInstance().getTagName());
        if (item != null && !StringUtils.isEmpty(item.getBoardId())) {
            builder1.setValue(item.getBoardId());
        } else {
            builder1.setValue("");
        }

        if (board != null && board.getRawBoard().getTagsList() != null) {
            //
            // reuse the existing tag.
            //
            for (TagMessage entry : board.getRawBoard().getTagsList()) {
                if (!entry.getDeleted()) {
                    if (entry.getName().equals(TagNames.getInstance().getTagName())) {
                        builder1.setSequence(entry.getSequence());
                        break;
                    }
                }
            }
        }

        builder.addTags(builder1.build());

        return client.getBoardService().updateBoard(builder.build(), this, "BOARD");
    }

    /**
     * Both times come from the first board user, and 0 when there is none.
     */
    @Override
    public long getCreatedTime() {
        if (client == null || board == null || board.getRawBoard() == null) {
            return 0;
        }

        RequestMessage item = board.getRawBoard();
        if (item.getUsersCount() > 0) {
            return item.getUsers(0).getUser().getCreatedTime();
        }

        return 0;
    }

    @Override
    public long getModifiedTime() {
        if (client == null || board == null || board.getRawBoard() == null) {
            return 0;
        }

        RequestMessage item = board.getRawBoard();
        if (item.getUsersCount() > 0) {
            return item.getUsers(0).getUser().getUpdatedTime();
        }

        return 0;
    }

    /**
     * Folders are renamed through their reference and pages through a page update, each addressed
     * by sequence and client uuid.
     */
    @Override
    public int renameEntry(Page item, String name) {
        if (StringUtils.isEmpty(name) || item == null) {
            return 400;
        }

        RequestMessage.Builder builder = RequestMessage.newBuilder();
        builder.setId(this.boardId);
        if (item.isFolder() && item instanceof PageGroup) {
            PageGroup folder = (PageGroup) item;
            ReferenceMessage.Builder builder1 = ReferenceMessage.newBuilder();
            builder1.setSequence(folder.getFolderSequence());
            builder1.setClientUuid(folder.getFolderUuid());
            builder1.setName(name);
            builder.addReferences(builder1.build());

            return client.getBoardService().updateFolder(builder.build());
        }

        AssigneeMessage.Builder builder1 = AssigneeMessage.newBuilder();
        builder1.setName(name);
        String sourceUuid = item.getKey();
        builder1.setClientUuid(sourceUuid);

        builder1.setSequence(item.getSequence());

        builder.addPages(builder1.build());

        return client.getBoardService().updatePage(builder.build());
    }

    /**
     * Returns the current user's member, matched against the user session's id.
     */
    public BoardMember getSortedMembers() {
        if (client == null) {
            return null;
        }

        //
        // find the member of the logged-in user.
        //
        for (Long key : membersById.keySet()) {
            BoardMember item = membersById.get(key);
            if (item.getUserId() != null && item.getUserId().equals(client.getUserSession().getUserId())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Builds a server-convert URL. With invalidPage, its group pages are taken out of their
     * groups, its page number ends the range and the previous page's number starts it; without
     * one, the range starts at the end. The map carries type ServerConvert and the caller's tag,
     * the form the transfer callbacks recognise for map sources.
     */
    public int convert(String localPath, String fileName, Page invalidPage, Object userData) {
        if (StringUtils.isEmpty(localPath) || StringUtils.isEmpty(fileName)) {
            return 400;
        }
        if (core == null) {
            return 400;
        }
        String startPage = null;
        String endPage = null;
        if (invalidPage != null) {
            endPage = invalidPage.getPageInfo().getPageNumber();
            int index = indexOfPage(invalidPage.getClientUuid());
            deleteEntries(invalidPage.getGroupPages());
            if (index > 0) {
                startPage = String.valueOf(getPageNumber(index - 1));
            }
        } else {
            startPage = pageNumberAtEnd();
        }
        String url;
        if (startPage != null && endPage != null) {
            // The file name is URL-encoded with Uri.encode.
            url = "/board/" + boardId + "/" + Uri.encode(fileName) + "?type=original&pagestart=" + startPage + "&pagend=" + endPage;
        } else if (startPage != null) {
            url = "/board/" + boardId + "/" + Uri.encode(fileName) + "?type=original&pagestart=" + startPage;
        } else if (endPage != null) {
            url = "/board/" + boardId + "/" + Uri.encode(fileName) + "?type=original&pageend=" + endPage;
        } else {
            url = "/board/" + boardId + "/" + Uri.encode(fileName) + "?type=original";
        }
        Map<String, Object> userDataMap = new HashMap<String, Object>();
        userDataMap.put("type", "ServerConvert");
        userDataMap.put("tag", userData);
        return core.getFileTransfer().download(url, localPath, this, userDataMap);
    }

    @Override
    public void connect(boolean enabled) {
        core.getConnectionManager().connect(enabled, boardObject);
    }

    /**
     * Returns 500 without a board; otherwise delegates to the string overload of
     * createOfflineComment.
     */
    @Override
    public int createComment(String commentText, String feedUuid, long parentId, BoardInfo board) {
        if (board == null)
            return 500;
        return createOfflineComment(commentText, feedUuid, parentId, board.getBoardId());
    }

    /**
     * Creates a comment with a fresh uuid on boardUuid, authored by the current user; a feed uuid
     * sends it as a feed comment, otherwise as a board comment.
     */
    public int createOfflineComment(String commentText, String feedUuid, long parentId, String boardUuid) {
        // create comment requestBuilder
        String uuid = UUID.randomUUID().toString();
        ClientInfo.Builder caBuilder = ClientInfo.newBuilder();
        caBuilder.setUser(core.getUserManager().getCurrentUser());
        CommentMessage.Builder cmBuilder = CommentMessage.newBuilder();
        cmBuilder.setClientUuid(uuid);
        cmBuilder.setCreator(caBuilder.build());
        if (!StringUtils.isEmpty(commentText)) {
            cmBuilder.setText(commentText);
        }
        if (!StringUtils.isEmpty(feedUuid)) {
            cmBuilder.setFeedUuid(feedUuid);
        }
        if (parentId > 0) {
            cmBuilder.setParentId(parentId);
        }
        cmBuilder.setCreatedTime(System.currentTimeMillis());
        // create request message
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardUuid);
        requestBuilder.addComment(cmBuilder.build());
        int ret = 10001;
        if (!StringUtils.isEmpty(feedUuid)) {
            return core.getBoardRequests().addFeedComment(requestBuilder.build(), isVisible());
        } else {
            return core.getBoardRequests().addComment(requestBuilder.build(), isVisible());
        }
    }

    @Override
    public boolean feedOrPageByItemId(long itemId) {
        return hasItem(itemId);
    }

    /**
     * Finds the member named by the first member entry of the feed's request in the board's member
     * list; the result is a new object tied to the feed.
     */
    @Override
    public BoardMember findFeedMember(FeedItem boardItemFeed) {
        if (boardItemFeed == null || boardItemFeed.getRawFeedItem() == null || boardObject == null)
            return null;
        long rid = 0;
        {
            RequestMessage requestMessage = boardItemFeed.getRawFeedItem().getRequest();
            if (requestMessage != null && requestMessage.getMemberCount() > 0) {
                rid = requestMessage.getMember(0).getSequence();
            } else {
                return null;
            }
        }
        MemberMessage preConBrdResource = null;
        preConBrdResource = SyncMerger.findBySequence(boardObject.getBoard().getMembers(), rid);
        if (preConBrdResource == null) {
            return null;
        }
        BoardMember previewContent = new BoardMember(core);
        previewContent.attach(this, boardItemFeed);
        // update previewContent partial data
        previewContent.update(preConBrdResource, boardObject.getBoard().getId());
        return previewContent;
    }

    /**
     * Like findFeedMember but looks up preId; the feed must still carry at least one member.
     */
    @Override
    public BoardMember findFeedMemberBySequence(FeedItem boardItemFeed, long preId)
    {
        if (boardItemFeed == null || boardItemFeed.getRawFeedItem() == null || boardObject == null || preId <= 0)
            return null;
        RequestMessage requestMessage = boardItemFeed.getRawFeedItem().getRequest();
        if (requestMessage == null || requestMessage.getMemberCount() <= 0) {
            return null;
        }
        MemberMessage preConBrdResource = SyncMerger.findBySequence(boardObject.getBoard().getMembers(), preId);
        if (preConBrdResource == null) {
            return null;
        }

        BoardMember previewContent = new BoardMember(core);
        previewContent.attach(this, boardItemFeed);
        // update previewContent partial data
        previewContent.update(preConBrdResource, boardObject.getBoard().getId());
        return previewContent;
    }

    @Override
    public TodoItem findTodo(long todoItemId, String uuid) {
        if (boardObject == null || boardObject.getBoard() == null) {
            return null;
        }
        if (todoItemId == 0) {
            TodoUpdate todoupdate = SyncMerger.findByClientUuid(boardObject.getBoard().getTodos(), uuid);
            if (todoupdate != null) {
                TodoItem item = items.get(uuid);
                if (item == null) {
                    item = new TodoItem(core);
                    item.attach(this, this, boardId);
                    item.setTodoUpdate(todoupdate);
                }
                return item;
            }
        } else {
            TodoUpdate todoupdate = SyncMerger.findBySequenceOrScan(boardObject.getBoard().getTodos(), todoItemId);
            if (todoupdate != null && !StringUtils.isEmpty(todoupdate.getClientUuid())) {
                uuid = todoupdate.getClientUuid();
                TodoItem item = items.get(uuid);
                if (item == null) {
                    item = new TodoItem(core);
                    item.attach(this, this, boardId);
                    item.setTodoUpdate(todoupdate);
                }
                return item;
            }
        }
        return null;
    }

    @Override
    public Comment findTodoComment(FeedItem feedItem) {
        if (feedItem == null || feedItem.getRawFeedItem() == null || !feedItem.getRawFeedItem().hasRequest() || feedItem.getRawFeedItem().getRequest().getTodoCount() == 0) {
            return null;
        }
        if (boardObject == null || boardObject.getBoard() == null) {
            return null;
        }
        if (feedItem.getFeedType() == BinderTypes.FeedType.FEED_TODO_COMMENT) {
            TodoUpdate todoupdate = feedItem.getRawFeedItem().getRequest().getTodo(0);
            if (todoupdate.getCommentCount() == 0) {
                return null;
            }
            CommentMessage cm0 = todoupdate.getComment(0);
            long todoItemId = todoupdate.getSequence();
            if (todoItemId == 0) {
                String todoUuid = todoupdate.getClientUuid();
                TodoUpdate todoupdate0 = SyncMerger.findByClientUuid(boardObject.getBoard().getTodos(), todoUuid);
                if (todoupdate0 != null) {
                    CommentMessage cm = findCommentByKey(todoupdate0.getCommentList(), cm0.getClientUuid());
                    if (cm != null) {
                        Comment commentModel = new Comment(core);
                        commentModel.attach(this, this);
                        commentModel.setComment(cm, getName2(), 0);
                        return commentModel;
                    }
                }
            } else {
                TodoUpdate todoupdate0 = SyncMerger.findBySequenceOrScan(boardObject.getBoard().getTodos(), todoItemId);
                if (todoupdate0 != null) {
                    CommentMessage cm = findCommentById(todoupdate0.getCommentList(), cm0.getSequence());
                    if (cm != null) {
                        Comment commentModel = new Comment(core);
                        commentModel.attach(this, this);
                        commentModel.setComment(cm, getName2(), todoItemId);
                        return commentModel;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public String getBoardId() {
        return boardId;
    }

    /**
     * Returns the first share link's path under BOARD_DOMAIN_URL, or an empty string.
     */
    public String getShareUrl()
    {
        if (boardObject == null || boardObject.getBoard() == null) {
            return "";
        }
        if (boardObject.getBoard().getShareLinkCount() > 0) {
            String url = boardObject.getBoard().getShareLink(0).getLink().getPath();
            if (url != null && url.length() > 0) {
                return SDKConstant.BOARD_DOMAIN_URL + "/" + url;
            }
        }
        return "";
    }

    /**
     * An attachment not yet synced has sequence 0 and is refused with 500. The map tag of type
     * CBoardResource routes the reply to handleCBoardResourceViewToken.
     */
    @Override
    public int requestPublicUrl(Attachment attachment) {
        if (core == null || StringUtils.isEmpty(boardId) || attachment == null) {
            return 400;
        }
        if (attachment.getResource() == null) {
            return 500;
        }
        long bridx = attachment.getSequence();
        if (bridx == 0) {
            LOG2.debug("public view url not supported in offline mode");
            return 500;
        }
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        ResourceMessage.Builder brb = ResourceMessage.newBuilder();
        brb.setSequence(bridx);
        requestBuilder.addResource(brb.build());
        Map<String, Object> userData = new HashMap<String, Object>();
        userData.put("type", "CBoardResource");
        userData.put("tag", attachment);
        return core.getBoardRequests().requestPublicUrl(requestBuilder.build(), this, userData);
    }

    @Override
    public List<TodoItem> getActiveTodos() {
        List<TodoItem> itemList = new ArrayList<TodoItem>();
        synchronized (todoOrderList) {
            for (TodoItem2 item2 : todoOrderList) {
                String uuid = item2.getUuid();
                TodoItem item = items.get(uuid);
                if (item != null && !item.isDeleted() && !item.isCompleted()) {
                    itemList.add(item);
                }
            }
        }
        return itemList;
    }

    @Override
    public List<TodoItem> getCompletedTodos() {
        List<TodoItem> itemList = new ArrayList<TodoItem>();
        for (TodoItem item : items.values()) {
            if (item != null && !item.isDeleted() && item.isCompleted()) {
                itemList.add(item);
            }
        }
        return itemList;
    }

    @Override
    public TodoItem createTodo(String todoText) {
        return createBoardTodo(todoText, null);
    }

    public TodoItem createBoardTodo(String todoText, String userUid) {
        if (core == null) {
            return null;
        }
        if (StringUtils.isEmpty(todoText)) {
            return null;
        }
        TodoUpdate.Builder todoBuilder = TodoUpdate.newBuilder();
        String uuid = UUID.randomUUID().toString();
        todoBuilder.setClientUuid(uuid);
        todoBuilder.setText(todoText);
        long currentTime = System.currentTimeMillis();
        todoBuilder.setCreatedTime(currentTime);
        todoBuilder.setUpdatedTime(currentTime);
        if (!StringUtils.isEmpty(userUid)) {
            todoBuilder.setAssignee(userUid);
        }
        BoardMember boardMember = getCurrentMember();
        if (boardMember != null) {
            todoBuilder.setCreator(boardMember.getRawMember());
        }
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        requestBuilder.addTodo(todoBuilder.build());
        int ret = core.getBoardRequests().createTodo(requestBuilder.build());
        if (ret == 10000) {
            TodoItem item = items.get(uuid);
            if (item == null) {
                LOG2.debug("offlineCreateBoardTodo, todo not created.");
            }
            return item;
        } else {
            LOG2.debug("offlineCreateBoardTodo failed, result=" + ret);
            return null;
        }
    }

    @Override
    public int deleteTodo(TodoItem todoItem) {
        if (core == null || todoItem == null)
            return 406;
        String uuid = todoItem.getUuid();
        TodoUpdate.Builder todoBuilder = TodoUpdate.newBuilder();
        long sequence = todoItem.getSequence();
        if (sequence > 0) {
            todoBuilder.setSequence(sequence);
        }
        todoBuilder.setClientUuid(uuid);
        todoBuilder.setDeleted(true);
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        requestBuilder.addTodo(todoBuilder.build());
        int ret = core.getBoardRequests().deleteTodo(requestBuilder.build());
        if (ret == 10000) {
            TodoItem item = items.get(uuid);
            if (item != null) {
                LOG2.debug("offlineDeleteBoardTodo, todo not deleted.");
            }
        } else {
            LOG2.debug("offlineDeleteBoardTodo failed, result=" + ret);
        }
        return 500;
    }

    @Override
    public BaseTodoManager openTodo(TodoItem todoItem, TodoListener todoListener) {
        if (core == null || todoItem == null)
            return null;
        String uuid = todoItem.getUuid();
        if (uuid == null) {
            return null;
        }
        BaseTodoManager tmpl = feedHandlersByUuid.get(uuid);
        if (tmpl != null) {
            tmpl.release();
            feedHandlersByUuid.remove(tmpl);
        }
        TodoItem item = items.get(uuid);
        if (item == null) {
            return null;
        }
        tmpl = new TodoManager(core);
        List<FeedItem> feedItemList = feedItemsByGroupKey.get(uuid);
        tmpl.init(todoListener, this, this, boardId, feedItemList);
        tmpl.load(item.getTodoUpdate(), true);
        feedHandlersByUuid.put(uuid, tmpl);
        return tmpl;
    }

    @Override
    public void closeTodo(TodoItem todoItem) {
        if (core == null || todoItem == null)
            return;
        String uuid = todoItem.getUuid();
        if (uuid == null) {
            return;
        }
        BaseTodoManager tmpl = feedHandlersByUuid.get(uuid);
        if (tmpl != null) {
            tmpl.release();
            feedHandlersByUuid.remove(uuid);
        }
    }

    @Override
    public int completeTodo(TodoItem todoItem, boolean bComplete) {
        if (core == null || todoItem == null)
            return 406;
        String uuid = todoItem.getUuid();
        TodoUpdate.Builder todoBuilder = TodoUpdate.newBuilder();
        todoBuilder.setClientUuid(uuid);
        long id = todoItem.getSequence();
        if (id > 0) {
            todoBuilder.setSequence(id);
        }
        todoBuilder.setCompleted(bComplete);
        if (bComplete) {
            synchronized (todoOrderList) {
                if (todoOrderList.size() > 0) {
                    TodoItem2 item2 = todoOrderList.get(0);
                    TodoItem topitem = items.get(item2.getUuid());
                    todoBuilder.setOrder(String.valueOf(topitem.getOrder() - 100));
                }
            }
        }
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        requestBuilder.addTodo(todoBuilder.build());
        return core.getBoardRequests().updateTodo(requestBuilder.build());
    }

    @Override
    public int uncompleteTodo(TodoItem todoItem, boolean bUnComplete) {
        if (core == null || todoItem == null)
            return 406;
        String uuid = todoItem.getUuid();
        TodoUpdate.Builder todoBuilder = TodoUpdate.newBuilder();
        todoBuilder.setClientUuid(uuid);
        long id = todoItem.getSequence();
        if (id > 0) {
            todoBuilder.setSequence(id);
        }
        todoBuilder.setUncompleted(bUnComplete);
        boolean bResetPos = false;
        if (!bUnComplete && todoItem.isMarked()) {
            // find top of the todo list
            synchronized (todoOrderList) {
                if (todoOrderList.size() > 0) {
                    TodoItem2 item2 = todoOrderList.get(0);
                    TodoItem topitem = items.get(item2.getUuid());
                    todoBuilder.setOrder(String.valueOf(topitem.getOrder() - 100));
                    bResetPos = true;
                }
            }
        }
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        requestBuilder.addTodo(todoBuilder.build());
        RequestMessage requestMessage = requestBuilder.build();
        int ret = core.getBoardRequests().uncompleteTodo(requestMessage);
        if (bResetPos) {
            ret = core.getBoardRequests().updateTodo(requestMessage);
        }
        return ret;
    }

    @Override
    public TodoItem findTodoBySequence(long sequenceId) {
        for (TodoItem item : items.values()) {
            if (item != null && !item.isDeleted() && item.getSequence() == sequenceId) {
                return item;
            }
        }
        return null;
    }

    @Override
    public int exportTodo(TodoItem todo, BoardInfo board) {
        if (todo == null || board == null)
            return 500;
        if (core == null)
            return 500;
        TodoUpdate.Builder todoBuilder = TodoUpdate.newBuilder();
        String uuid = UUID.randomUUID().toString();
        todoBuilder.setClientUuid(uuid);
        todoBuilder.setText(todo.getText());
        long currentTime = System.currentTimeMillis();
        todoBuilder.setCreatedTime(currentTime);
        todoBuilder.setUpdatedTime(currentTime);
        String userUid = todo.getAssignee();
        if (!StringUtils.isEmpty(userUid)) {
            todoBuilder.setAssignee(userUid);
        }
        BoardMember boardMember = board.getCurrentMember();
        if (boardMember != null) {
            todoBuilder.setCreator(boardMember.getRawMember());
        }
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(board.getBoardId());
        requestBuilder.addTodo(todoBuilder.build());
        return core.getBoardRequests().exportTodo(requestBuilder.build(), this, "CREATEBOARDTODO");
    }

    @Override
    public int moveTodo(TodoItem selected, TodoItem dest) {
        if (selected == null || StringUtils.isEmpty(selected.getUuid()) || selected.isDeleted()) {
            LOG2.debug("invalid todo to be moved");
            return 500;
        }
        if (dest != null && dest.getUuid().equals(selected.getUuid())) {
            LOG2.debug("move todo before itself is invalid operation");
            return 500;
        }
        int nTodoCount = 0;
        TodoItem2 tmp2 = null;
        int nAllToDoCount = 0;
        synchronized (todoOrderList) {
            nAllToDoCount = todoOrderList.size();
            if (nAllToDoCount > 0) {
                tmp2 = todoOrderList.get(nAllToDoCount - 1);
            }
        }
        if (nAllToDoCount == 0 || tmp2 == null) {
            LOG2.debug("no todos in this board.");
            return 500;
        }

        String srcItemUuid = selected.getUuid();
        long srcItemGid = selected.getSequence();

        List<TodoUpdate.Builder> modifiedToDoListBuilder = new ArrayList<TodoUpdate.Builder>();
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        float movedPos = 100;
        float nNewTopPos = tmp2.getOrder();
        if (dest != null) {
            int nIdx = indexOfTodo(dest.getUuid());
            if (nIdx == 0) { // top of list
                nNewTopPos = dest.getOrder() - 100;

                TodoUpdate.Builder t = TodoUpdate.newBuilder();
                if (srcItemGid > 0) {
                    t.setSequence(srcItemGid);
                }
                t.setClientUuid(srcItemUuid);
                t.setOrder(String.valueOf(nNewTopPos));
                modifiedToDoListBuilder.add(t);
            } else if (nIdx > 0) {
                float prePos = getTodoOrderAt(nIdx - 1);
                float nextPos = dest.getOrder();
                nNewTopPos = nextPos - (nextPos - prePos) / nAllToDoCount;
                if (nextPos == 0 || nNewTopPos >= nextPos) {
                    // no room before the destination: shift it and the todos after it down
                    float tmpPos = nNewTopPos;
                    synchronized (todoOrderList) {
                        int nCurrentCount = todoOrderList.size();
                        for (int k = nIdx; k < nCurrentCount; k++) {
                            TodoItem2 todoItem20 = todoOrderList.get(k);
                            TodoUpdate.Builder t = TodoUpdate.newBuilder();
                            if (todoItem20.getSequence() > 0) {
                                t.setSequence(todoItem20.getSequence());
                            }
                            tmpPos += movedPos;
                            t.setClientUuid(todoItem20.getUuid());
                            if (todoItem20.getUuid().equals(srcItemUuid)) {
                                t.setOrder(String.valueOf(nNewTopPos));
                            } else {
                                t.setOrder(String.valueOf(tmpPos));
                            }
                            modifiedToDoListBuilder.add(t);
                        }
                    }
                } else if (prePos == 0 || nNewTopPos <= prePos) {
                    // no room after the previous todo: shift it and the todos before it up
                    float tmpPos = nNewTopPos;
                    for (int k = nIdx - 1; k >= 0; k--) {
                        TodoItem2 todoItem20 = todoOrderList.get(k);
                        TodoUpdate.Builder t = TodoUpdate.newBuilder();
                        if (todoItem20.getSequence() > 0) {
                            t.setSequence(todoItem20.getSequence());
                        }
                        tmpPos -= 100;
                        t.setClientUuid(todoItem20.getUuid());
                        if (todoItem20.getUuid().equals(srcItemUuid)) {
                            t.setOrder(String.valueOf(nNewTopPos));
                        } else {
                            t.setOrder(String.valueOf(tmpPos));
                        }
                        modifiedToDoListBuilder.add(t);
                    }
                } else {
                    TodoUpdate.Builder t = TodoUpdate.newBuilder();
                    if (srcItemGid > 0) {
                        t.setSequence(srcItemGid);
                    }
                    t.setClientUuid(srcItemUuid);
                    t.setOrder(String.valueOf(nNewTopPos));
                    modifiedToDoListBuilder.add(t);
                }
            }
        } else {
            nNewTopPos += movedPos;
            TodoUpdate.Builder t = TodoUpdate.newBuilder();
            if (srcItemGid > 0) {
                t.setSequence(srcItemGid);
            }
            t.setClientUuid(srcItemUuid);
            t.setOrder(String.valueOf(nNewTopPos));
            modifiedToDoListBuilder.add(t);
        }
        for (TodoUpdate.Builder t : modifiedToDoListBuilder) {
            requestBuilder.addTodo(t.build());
        }
        return core.getBoardRequests().updateTodo(requestBuilder.build());
    }

    @Override
    public int reorderTodos(List<TodoItem> todoItemList) {
        if (todoItemList == null || todoItemList.size() == 0) {
            return 404;
        }
        RequestMessage.Builder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        float movedPos = 100;
        for (int k = 0; k < todoItemList.size(); k++) {
            TodoItem item = todoItemList.get(k);
            if (item.isDeleted() || item.isCompleted()) {
                // deleted item or complete item shouldn't be sorted
                continue;
            }
            float nNewTopPos = movedPos + k * 100;
            TodoUpdate.Builder t = TodoUpdate.newBuilder();
            if (item.getSequence() > 0) {
                t.setSequence(item.getSequence());
            }
            t.setClientUuid(item.getUuid());
            t.setOrder(String.valueOf(nNewTopPos));
            requestBuilder.addTodo(t.build());
        }
        return core.getBoardRequests().updateTodo(requestBuilder.build());
    }
}
