package com.belrazo.binder.board;

import android.annotation.SuppressLint;
import com.belrazo.binder.UserState;
import com.belrazo.binder.progress.ProgressListener;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol;
import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.BoardUserMessage;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.CommentMessage;
import com.belrazo.proto.Protocol.FeedMessage;
import com.belrazo.proto.Protocol.FeedMessageType;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.ResourceMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Feed, page and comment provider for a single board. It wraps raw protocol feed messages in
 * FeedItem objects and forwards page events to the current BinderListener. Board-level lookups
 * return null or an error code while board or its message is missing.
 */
public class BoardPageManager extends BinderFileSource {
    private static final Logger2 LOG2 = Logger2.getLogger(BoardPageManager.class);
    protected BinderListener listener = null;
    /**
     * Pages keyed by client uuid, as looked up through getPageKey in getPageList.
     */
    protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap<>();

    private ConcurrentHashMap<String, TodoItem> items = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, FeedItem> feedItemsByKey = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, FeedItem> feedsById = new ConcurrentHashMap<>();

    private long boardId2 = 0L;
    private String token = "";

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
        PageTypes.FeedType type = it.getFeedType();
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

        if (it.getFeedType() != PageTypes.FeedType.FEED_PAGES_CREATE
            || it.getResource() == null) {
            return -1;
        }

        it.getResource();
        int index = -1;
        // A page index is reported only while the resource is converted or converting. Any other
        // status gives -1.
        Protocol.ResourceStatus rs = it.getPageItemMode();
        if (rs == Protocol.ResourceStatus.BOARD_RESOURCE_STATUS_CONVERTED
            || rs == Protocol.ResourceStatus.BOARD_RESOURCE_STATUS_CONVERTING) {
            index = it.getPageIndex();
        }

        return index;
    }

    /**
     * get comment title or return null
     */
    public String getCommentTitle(Object feed) {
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
        if (it.getFeedType() == PageTypes.FeedType.FEED_BOARD_COMMENT) {

            long cmtId = it.getCommentItem().getSequence();
            // A zero unread count makes the lookup go by client uuid; a non-zero count makes it go
            // by comment sequence. A uuid of "0" counts as no uuid, so the feed's own comment text
            // is used.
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

        // This also covers lookups that found no comment: the title falls back to the feed's own
        // comment text.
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

        // Builds a local feed item for a new board comment by the current user. Created, updated
        // and timestamp all share one millisecond value, so it sorts by that time in listPages.
        ClientInfo.CommentAuthorMessageBuilder authorBuilder = ClientInfo.newBuilder();
        authorBuilder.setId(context.getCurrentUser().getId());

        RequestMessage.RequestMessageBuilder rmb = RequestMessage.newBuilder();
        rmb.setId(board.getMessage().getId());

        String uuid = UUID.randomUUID().toString();
        CommentMessage cmt = CommentMessage.newBuilder().setClientUuid(uuid)
                                              .setText(title).build();
        rmb.addComments(cmt);

        FeedMessage.FeedMessageBuilder fb = FeedMessage.newBuilder();

        fb.setBoard(rmb.build());
        fb.setActor(authorBuilder.build());

        long ts = System.currentTimeMillis();
        fb.setCreatedTime(ts);
        fb.setUpdatedTime(ts);
        fb.setTimestamp(ts);
        fb.setType(FeedMessageType.FEED_BOARD_COMMENT);

        FeedItem it = new FeedItem(context);
        it.setProvider(this);
        it.setFeedItem(fb.build());

        // The item is keyed by the fresh random uuid that was also set on the comment, so each
        // call adds a new entry.
        feedItemsByKey.put(uuid, it);

        // The listener is copied once so that a change to the field between the null check and the
        // call cannot cause a null dereference.
        final BinderListener l = listener;
        if (null != l)
            l.onPageAdded(it);

        return it;
    }

    @Override
    @SuppressLint("NewApi")
    public void updatePage(FeedItem item, String path, long size) {
        String title = getCommentTitle(item);
        if (StringUtils.isEmpty(title)) {
            completeFeedItem(item);
        } else {
            // size / 1000 is long division before the comparison with 0.8, so the file is opened
            // only when size is 1000 or more. For example, 999 gives 0 and the item is completed,
            // while 1000 gives 1 and the file is opened.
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

        // Deleted members are skipped. The result is the current user's notification-off flag, and
        // false when the user is not a member.
        for (BoardUserMessage user : board.getMessage().getUsersList()) {
            if (user.isDeleted()) {
                continue;
            }

            if (user.getUser().getId().equals(context.getCurrentUser().getId())) {
                return user.isNotificationOff();
            }
        }

        return false;
    }

    @Override
    public int setSyncing(boolean value) {

        if (context.getUserState() != UserState.USER_STATE_ONLINE) {
            return 10103;
        }

        if (board == null || board.getMessage() == null) {
            return 400;
        }

        // -1 marks "current user not found among non-deleted members". Without a sequence, the
        // request below could not address the board user.
        long sequence = -1L;
        int size = board.getMessage().getUsersCount();
        if (size > 0) {
            for (BoardUserMessage user : board.getMessage().getUsersList()) {

                if (user.isDeleted()) {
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

        RequestMessage.RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setId(board.getMessage().getId());

        BoardUserMessage.BoardUserMessageBuilder bb = BoardUserMessage.newBuilder();
        bb.setSequence(sequence);
        // Turning syncing on clears notification-off, and turning it off sets it.
        bb.setNotificationOff(value ? false : true);
        builder.addUsers(bb.build());
        return context.getRequestSender().sendRequest(builder.build(), this, "BOARD");
    }

    @Override
    public int handleRequest(String type, Object name, String uuid) {

        if (boardId == null || context == null) {
            return 400;
        }

        // type is used as the file path. A String name is taken as is. If it is empty, the check
        // below rejects it, and the file name is not used as a fallback.
        String fileName = null;
        if (name != null && (name instanceof String)) {
            fileName = (String) name;
        } else {
            File f = new File(type);
            // The fallback name comes only from an existing, non-empty regular file.
            if (f.isFile() && f.exists() && f.length() > 0) {
                fileName = f.getName();
            }
        }

        if (StringUtils.isEmpty(fileName)) {
            return 500;
        }

        ResourceMessage.ResourceMessageBuilder bb = ResourceMessage.newBuilder();
        bb.setName(fileName);
        bb.setPath(type);
        if (StringUtils.isEmpty(uuid)) {
            bb.setClientUuid(UUID.randomUUID().toString());
        } else {
            bb.setClientUuid(uuid);
        }
        bb.setCreatedTime(System.currentTimeMillis());

        RequestMessage.RequestMessageBuilder rb = RequestMessage.newBuilder();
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
        // This per-board enabled flag from the board cache is passed along with every upload and
        // copy request.
        return context.getBoardCache().isEnabled(boardId);
    }

    @Override
    public void notifyFeedRemoved(FeedItem item) {
        final BinderListener l = listener;
        if (null != l)
            l.onPageChanged(item);
    }

    public void removeFeedItem(FeedItem item) {
        if (item == null) {
            return;
        }

        // Only page-create feeds own page entries. Those entries are deleted before the listener
        // hears of the removal.
        if (item.getFeedType() == PageTypes.FeedType.FEED_PAGES_CREATE) {
            List<Page> flist = item.getPages();
            for (Page pg : flist) {
                deleteEntry(pg);
            }
        }

        final BinderListener l = listener;
        if (null != l)
            l.onPageDeleted(item);

        synchronized (feedItemsByKey) {
            feedItemsByKey.remove(Long.valueOf(item.getUnreadCount()));
        }
    }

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
            // Members are scanned from last to first, so the last matching entry wins. An empty
            // actor id skips the loop. Deleted members are not skipped here.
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

        // Email matching is tried only when no member matched by id.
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

        if (item.getFeedType() != PageTypes.FeedType.FEED_PAGES_COMMENT) {
            return null;
        }

        // Only the first page of the feed and that page's first comment are used.
        AssigneeMessage am = item.getRawFeedItem().getBoard().getPages(0);
        if (am.getCommentsCount() == 0) {
            return null;
        }

        CommentMessage cm = am.getComments(0);
        long pageId = am.getSequence();
        // A zero page sequence means the page and the comment are looked up by client uuid. The
        // resulting Comment then gets page id 0.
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

    @Override
    public int indexOfFeed(FeedItem feed) {
        // 500 is returned when the board or the feed is missing, and -1 when the page is not found
        // or the feed type has no page.
        if (board == null || board.getMessage() == null || feed == null) {
            return 500;
        }

        if (feed.getFeedType() == PageTypes.FeedType.FEED_PAGES_CREATE
            || feed.getFeedType() == PageTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
            || feed.getFeedType() == PageTypes.FeedType.FEED_PAGES_ANNOTATION
            || feed.getFeedType() == PageTypes.FeedType.FEED_PAGES_UPDATE
            || feed.getFeedType() == PageTypes.FeedType.FEED_EMAIL_RECEIVE) {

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
                        // The index is a position in getPageList. That list skips pages with no
                        // key or no cached entry, so it can differ from the board's raw page
                        // order.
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
        List<Page> rlist = new ArrayList<Page>();
        // This walks indexes 0 to getPageCount()-1. Slots whose key is empty or absent from pages2
        // are dropped, so the result can be shorter than the count.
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
        // Only the first page of the feed is deleted and dropped from the board cache. The
        // listener is notified even when there is no page.
        Page pg = item.getFirstPage();
        if (pg != null) {
            pg.delete();
            context.getBoardCache().removePage(pg.getClientUuid());
        }

        final BinderListener l = listener;
        if (null != l)
            l.onPageLoaded(item);
    }

    @Override
    public int uploadFileFromFeed(String path, BoardItem board, Object name, String uuid) {
        return uploadFileToBoard(path, board.getId(), this, name, uuid);
    }

    public int uploadFileToBoard(String type, String id, ProgressListener listener, Object name,
                                 String uuid) {

        if (StringUtils.isEmpty(id)) {
            return 500;
        }

        String fileName = null;
        // An empty String name falls back to the name of the file at the path, just like a
        // non-String name.
        if (name instanceof String) {
            String nameText = (String) name;
            if (!StringUtils.isEmpty(nameText)) {
                fileName = nameText;
            }
        }

        if (fileName == null) {
            File f = new File(type);
            // A missing, non-regular or empty file is rejected before any request is built.
            if (f == null || !f.isFile() || !f.exists() || f.length() == 0) {
                return 500;
            } else {
                fileName = f.getName();
            }
        }

        ResourceMessage.ResourceMessageBuilder bb = ResourceMessage.newBuilder();
        bb.setName(fileName);
        bb.setPath(type);
        // Without a caller uuid, a random one is generated, so repeated calls create separate
        // resources.
        if (StringUtils.isEmpty(uuid)) {
            bb.setClientUuid(UUID.randomUUID().toString());
        } else {
            bb.setClientUuid(uuid);
        }
        bb.setCreatedTime(System.currentTimeMillis());

        RequestMessage.RequestMessageBuilder rb = RequestMessage.newBuilder();
        rb.setId(id);
        rb.addResources(bb.build());

        return context.getRequestSender().uploadResourceToBoard(rb.build(), isVisible());
    }

    @Override
    public ResourceMessage findFeedSource(FeedItem feed) {
        if (board == null || board.getMessage() == null) {
            return null;
        }

        ResourceMessage sourceResource = feed.getResource();
        // This reduces to "non-null with a non-empty name". A resource without a name falls
        // through to the page lookup below.
        if (sourceResource != null && (sourceResource == null
                                       || !StringUtils.isEmpty(sourceResource.getName()))) {
            return sourceResource;
        } else {
            Page pg = feed.getFirstPage();
            if (pg == null) {
                return null;
            }

            // look up the source resource of the page
            if (pg.getPageType() == PageTypes.PageType.PAGE_TYPE_IMAGE) {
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

    public int copyFeedResource(FeedItem feed) {
        if (boardId == null || context == null) {
            return 400;
        }

        if (isReadOnly()) {
            return 10002;
        }

        String boardId = feed.getBoardId();
        // This reduces to "boardId is non-null and non-empty". The local boardId hides the field,
        // so the copy request targets the feed's board rather than this manager's board.
        if (boardId != null && (boardId == null || !StringUtils.isEmpty(boardId))) {
            ResourceMessage sourceResource = feed.getResource();
            // A resource whose sequence is 0 cannot be referenced in the copy request, because
            // only the sequence and the copied flag are sent.
            if (sourceResource == null || (boardId != null && sourceResource.getSequence() == 0)) {
                LOG2.warn("no resource found in source feed");
                return 500;
            }

            RequestMessage.RequestMessageBuilder rb = RequestMessage.newBuilder();
            rb.setId(boardId);

            ResourceMessage.ResourceMessageBuilder rmb = ResourceMessage.newBuilder();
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

    @Override
    public Page createPage(long pageId, String uuid) {

        if (board == null || board.getMessage() == null) {
            return null;
        }

        // A zero pageId selects the page by client uuid, and any other value selects it by
        // sequence.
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

    @Override
    public Comment createCommentFor(long pageId, String uuid) {
        if (board == null || board.getMessage() == null) {
            return null;
        }

        // A non-zero pageId is matched against the sequences in the board's comments list. The
        // resulting Comment always gets page id 0.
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


}
