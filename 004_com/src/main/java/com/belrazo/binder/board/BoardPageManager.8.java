package com.belrazo.binder.board;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.transfer.ProgressListener;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.model.AssigneeMessage;
import com.belrazo.proto.model.ClientInfo;
import com.belrazo.proto.model.CommentMessage;
import com.belrazo.proto.model.DownloadCallback;
import com.belrazo.proto.model.Item;
import com.belrazo.proto.model.MessageType;
import com.belrazo.proto.model.PageCallback;
import com.belrazo.proto.model.ParamType;
import com.belrazo.proto.model.ReferenceMessage;
import com.belrazo.proto.model.RequestMessage;
import com.belrazo.proto.model.ResourceMessage;
import com.belrazo.proto.model.TagMessage;
import com.belrazo.proto.model.TagNames;
import com.belrazo.proto.model.TodoMessage;
import com.belrazo.proto.model.UserBoardMessage;
import com.belrazo.proto.model.UserBoardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class BoardPageManager extends BoardBase {
    private static final Logger2 LOG2 = Logger2.getLogger(BoardPageManager.class);

    /**
     * When this is null, page, feed and comment events are not reported.
     */
    protected BoardPageListener listener = null;

    // Pages by key
    protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap();

    // Page holders by page key
    private ConcurrentHashMap<String, BasePageHolder> extrasByUuid = new ConcurrentHashMap();

    // Todo managers by todo client uuid
    private ConcurrentHashMap<String, BaseTodoManager> feedHandlersByUuid = new ConcurrentHashMap();

    // Board members by id
    protected ConcurrentHashMap<Long, BoardMember> membersById = new ConcurrentHashMap();

    // Uploaded resources by request id
    private ConcurrentHashMap<String, HashMap<String, Object>> pendingRequests = new ConcurrentHashMap();

    // Comments by key
    protected ConcurrentHashMap<String, Comment> commentsByUuid = new ConcurrentHashMap();

    // List of FeedItem by key
    protected ConcurrentHashMap<String, FeedItem> feedItemsByKey = new ConcurrentHashMap();

    // List of FeedItem by id
    protected ConcurrentHashMap<Long, FeedItem> feedsById = new ConcurrentHashMap();

    private long boardId2 = 0;

    private String token = "";

    private boolean locked = false;

    @Override
    public int resolveFeedPage(FeedItem feedItem) {
        if (feedItem == null || feedItem.getRawFeedItem() == null
                || !feedItem.getRawFeedItem().hasBoard()
                || feedItem.getRawFeedItem().getBoard().getPagesCount() == 0) {
            // Returns 0 whenever the page cannot be resolved: no feed, no pages in the feed, no
            // board, an unlisted feed type, or no matching page.
            return 0;
        }

        if (board == null || board.getRawBoard() == null) {
            return 0;
        }

        if (feedItem.getFeedType() == PageTypes.FeedType.FEED_PAGES_COMMENT
                || feedItem.getFeedType() == PageTypes.FeedType.FEED_PAGES_CREATE
                || feedItem.getFeedType() == PageTypes.FeedType.FEED_PAGES_CREATE_WITH_ANNOTATION
                || feedItem.getFeedType() == PageTypes.FeedType.FEED_PAGES_ANNOTATION
                || feedItem.getFeedType() == PageTypes.FeedType.FEED_PAGES_UPDATE
                || feedItem.getFeedType() == PageTypes.FeedType.FEED_EMAIL_RECEIVE) {

            // Only the first page of the feed is used.
            AssigneeMessage item = feedItem.getRawFeedItem().getBoard().getPages(0);
            long id = item.getSequence();

            // A zero sequence means the page is matched by its client uuid instead of its server
            // sequence.
            if (id == 0) {
                String key = item.getClientUuid();
                AssigneeMessage raw = findPageByKey(board.getRawBoard().getPagesList(), key);

                if (raw != null) {
                    // A throwaway Page is built only to compute the page number; it is never
                    // stored in pages2.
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
     * Hands the download to the client's download manager and returns whatever it returns.
     */
    public String requestData(String url, String file, ProgressListener callback, Object tag) {
        return client.getDownloadManager().download(url, file, callback, tag);
    }

    @Override
    public Page findVisibleItem(long id) {
        // Pages in the trash are reported as missing.
        Page item = getEntryById(id);

        //if current page is trash, return null.
        if (item != null && item.isInTrash()) {
            return null;
        }

        return item;
    }

    @Override
    public PageGroup findVisibleGroup(long id) {
        // Groups in the trash are reported as missing.
        PageGroup item = getFolderById(id);

        //if current page is trash, return null.
        if (item != null && item.isInTrash()) {
            return null;
        }

        return item;
    }


    public void notifyFeedChange(String entitytype, String entityid, FeedItem feedItem) {
        if (listener != null) {
            listener.onPageUpdateFailed(entitytype, entityid, feedItem);
        }
    }

    @Override
    public void onUploadProgress(PageCallback request, long completed, long total) {
        if (!request.hasObject()) {
            return;
        }
        RequestMessage req = request.getObject().getBoard();
        if (req == null) {
            return;
        }

        // Requests with zero or several pages are ignored.
        if (req.getPagesCount() == 1) {
            AssigneeMessage item = req.getPages(0);
            Page page = findEntryByName(item.getClientUuid());
            // The holder for the page is notified only when a listener is set. Only single-page
            // upload requests are reported.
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
                // Both values being -1 marks the transfer as finished; any other pair is treated
                // as progress, so 512 of 2048 reports 0.25. A total of 0 gives Infinity or NaN
                // from the float division rather than an exception.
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

    @Override
    public void onRequestSuccess(PageCallback request, DownloadCallback response) {
        // Only the request's comment count is checked. The response is assumed to hold the
        // uploaded comment at index 0, and that comment is the one reported.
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
                        boolean forCover = false;
                        for (Item entry : request.getParamsList()) {
                            // A cover upload is recognised by the resource type parameter, matched
                            // against the enum's name with the value "cover".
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

    @Override
    public void removeFeed(FeedItem feedItem, boolean isFromSocketManager) {
        // Removals pushed by the socket manager only mark the feed read and delete nothing. Local
        // removals also delete the pages and offline comments the feed carries.
        if (isFromSocketManager) {
            markFeedRead(feedItem);
        } else {
            PageTypes.FeedType type = feedItem.getFeedType();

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

        // The listener hears of the removal before the feed leaves the local cache.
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
                this.feedItemsByKey.remove(Long.valueOf(feedItem.getUnreadCount()));
            }
        }
    }

    public List<Comment> getSortedComments() {
        List<Comment> result = new ArrayList<Comment>();

        for (Comment item : commentsByUuid.values()) {
            if (item != null) {
                result.add(item);
            }
        }
        // Sorts ascending by created time. Collections.sort is stable, so equal times keep the
        // map's iteration order, which ConcurrentHashMap does not fix.
        Collections.sort(result, new Comparator<Comment>() {
            public int compareByTime(Comment o1, Comment o2) {
                long time1 = o1.getCreatedTime();
                long time2 = o2.getCreatedTime();
                // Branching instead of subtracting the two longs avoids overflow when their
                // difference does not fit in an int.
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

    @Override
    public int moveEntries(List<Page> rawItems, List<PageGroup> rawGroups, BoardItem target, Page prev, boolean keepAuthor) {
        // Returns 400 before doing anything when there is no board id or client.
        if (this.boardId == null || client == null) {
            return 400;
        }

        // Copying is refused with 10002 while earlier requests are still queued, so it does not
        // act on pages that are not yet committed.
        if (hasQueuedRequests()) {
            return 10002;
        }

        String tmp = null;
        String cursor = null;

        if (prev != null && prev.getRawEntry() != null) {
            cursor = prev.getRawEntry().getEntryUuid();
            // The cursor is the entry just before the drop point. The sequence is taken from the
            // page before prev, so it stays null when prev is first or not found. Without prev,
            // the copy goes after the last page.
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
        RequestMessage.RequestMessageBuilder builder2 = RequestMessage.newBuilder();
        builder2.setId(this.boardId);

        // construe target.
        RequestMessage.RequestMessageBuilder builder3 = RequestMessage.newBuilder();
        builder3.setId(target.getBoardId());

        if (rawItems.size() > 0) {
            for (Page item : rawItems) {
                // Folder groups are skipped here because they travel as references from rawGroups,
                // by uuid and name rather than by sequence.
                if (item.isFolder() && item instanceof PageGroup) {
                    continue;
                }

                AssigneeMessage.AssigneeMessageBuilder builder = AssigneeMessage.newBuilder();
                builder.setSequence(getPageSequence(item));
                builder3.addPages(builder.build());
            }
        }

        if (rawGroups.size() > 0) {
            for (PageGroup item : rawGroups) {
                ReferenceMessage.ReferenceMessageBuilder builder = ReferenceMessage.newBuilder();
                builder.setClientUuid(item.getFolderUuid());
                builder.setName(item.getFolderName());
                builder3.addReferences(builder.build());
            }
        }

        UserBoardMessage.Builder builder4 = UserBoardMessage.newBuilder();
        builder4.setBoard(builder3.build());

        ClientInfo.CommentAuthorMessageBuilder builder5 = ClientInfo.newBuilder();
        builder5.addBoards(builder4.build());

        // The target board goes inside a client info wrapper, and the source board is passed
        // separately.
        return client.getBoardService().copyPages(builder5.build(), builder2.build(), keepAuthor, tmp, cursor, this, "COPYPAGE");
    }

    public int applyCoverUpdates(List<Page> rawItems) {
        if (rawItems == null || rawItems.size() == 0) {
            return 400;
        }
        // Returns 400 for an empty list or a missing board id or client.
        if (this.boardId == null || client == null) {
            return 400;
        }

        int rc = 200;

        // construe source.
        RequestMessage.RequestMessageBuilder builder2 = RequestMessage.newBuilder();
        builder2.setId(boardId);

        List<Item> params = new ArrayList<Item>();
        boolean dirty = false;

        // Each folder is deleted at once in its own request. Plain pages are collected and deleted
        // together in one request after the loop.
        for (Page item : rawItems) {
            if (item.isFolder()) {
                RequestMessage.RequestMessageBuilder builder = RequestMessage.newBuilder();
                builder.setId(boardId);

                String uuid = item.getFolderKey();
                if (!StringUtils.isEmpty(uuid)) {
                    ReferenceMessage.ReferenceMessageBuilder builder3 = ReferenceMessage.newBuilder();
                    builder3.setClientUuid(uuid);
                    builder3.setDeleted(true);

                    builder.addReferences(builder3.build());
                    // Deleting a folder that holds the first page changes the board cover, so the
                    // batch request asks the server to update it.
                    if (isFirstPage(item)) {
                        dirty = true;
                    }
                    client.getBoardService().deleteFolder(builder.build());
                }
            } else {
                AssigneeMessage.AssigneeMessageBuilder builder1 = AssigneeMessage.newBuilder();
                builder1.setSequence(item.getSequence());
                builder1.setClientUuid(item.getKey());
                builder1.setDeleted(true);
                builder2.addPages(builder1.build());
            }
        }

        // Push notifications are turned off for the delete when the board is visible.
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

        // The result of the batch page delete is returned; the folder deletes sent earlier do not
        // change it.
        rc = client.getBoardService().deletePages(builder2.build(), params);

        return rc;
    }

    @Override
    public int copyFeedResource(FeedItem feedItem, BoardItem target) {
        if (this.boardId == null || client == null || feedItem == null) {
            return 400;
        }

        if (hasQueuedRequests()) {
            return 10002;
        }

        // The source is the board named in the feed, which may differ from this board.
        String sourceBoardId = feedItem.getBoardId();
        if (StringUtils.isEmpty(sourceBoardId)) {
            LOG2.error("no board id found in source feed!");
            return 500;
        }

        ResourceMessage resource = feedItem.getRawResource();
        // A zero sequence counts as no resource, since the copy request names the resource only by
        // sequence.
        if (resource == null || resource.getSequence() == 0L) {
            LOG2.error("no resource found in source feed");
            return 500;
        }

        ClientInfo.CommentAuthorMessageBuilder user = ClientInfo.newBuilder();
        // The logged-in user owns the source board entry in the copy request.
        user.setId(client.getUserSession().getUserId());

        RequestMessage.RequestMessageBuilder source = RequestMessage.newBuilder();
        source.setId(sourceBoardId);
        ResourceMessage.Builder item = ResourceMessage.newBuilder();
        item.setSequence(resource.getSequence());
        source.addResources(item.build());

        UserBoardMessage.Builder userBoard = UserBoardMessage.newBuilder();
        userBoard.setBoard(source.build());
        user.addBoards(userBoard.build());

        RequestMessage.RequestMessageBuilder destination = RequestMessage.newBuilder();
        destination.setId(target.getBoardId());

        return client.getBoardService().copyResource(destination.build(), user.build(), this, "COPYRESOURCE");
    }

    @Override
    public int copyResource(BoardResource resource, BoardItem target) {
        if (this.boardId == null || client == null) {
            return 400;
        }

        if (resource == null || resource.getSequence() == 0L) {
            LOG2.error("no resource found in source feed");
            return 500;
        }

        ClientInfo.CommentAuthorMessageBuilder user = ClientInfo.newBuilder();
        user.setId(client.getUserSession().getUserId());

        RequestMessage.RequestMessageBuilder source = RequestMessage.newBuilder();
        source.setId(boardId);
        ResourceMessage.Builder item = ResourceMessage.newBuilder();
        item.setSequence(resource.getSequence());
        source.addResources(item.build());

        UserBoardMessage.Builder userBoard = UserBoardMessage.newBuilder();
        userBoard.setBoard(source.build());
        user.addBoards(userBoard.build());

        RequestMessage.RequestMessageBuilder destination = RequestMessage.newBuilder();
        destination.setId(target.getBoardId());

        return client.getBoardService().copyResource(destination.build(), user.build(), this, "COPYRESOURCE");
    }

    public int removeFeedResource(FeedItem feedItem) {
        if (this.boardId == null || client == null || feedItem == null) {
            return 400;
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

        RequestMessage.RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setId(sourceBoardId);
        ResourceMessage.Builder item = ResourceMessage.newBuilder();
        item.setSequence(resource.getSequence());
        item.setDeleted(true);
        builder.addResources(item.build());

        // Push notifications are turned off for the delete when the board is visible.
        return client.getBoardService().deleteResource(builder.build(), isVisible());
    }

    @Override
    public boolean isPending() {
        if (board == null) {
            return false;
        }

        RequestMessage item = board.getRawBoard();

        if (item == null) {
            return false;
        }

        // Pending covers a board that is still temporary as well as one whose snapshot is not yet
        // committed.
        return item.isTemporary() || BoardSnapshot.isPending(item);
    }

    /**
     * Returns false as soon as a non-trashed page built from the resource with sequence key
     * exists. Otherwise it returns true, including when there are no pages.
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

    @Override
    public BoardItem getUser() {
        if (board == null || board.getRawBoard().getTagsList() == null) {
            return null;
        }

        String userId = null;

        RequestMessage item = board.getRawBoard();
        // The first non-deleted tag with the configured name holds the id of the linked board.
        for (TagMessage entry : item.getTagsList()) {
            if (!entry.isDeleted()) {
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
        // Only non-deleted BOARD_MEMBER entries in the user's profile count; null is returned when
        // none has that board id.
        for (UserBoardMessage user : client.getUserSession().getProfile().getUser().getBoardsList()) {
            //
            // check deleted binder members.
            //
            if (user.isDeleted()) {
                continue;
            }

            if (user.getType() != UserBoardType.BOARD_MEMBER) {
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

    @Override
    public int addUser(BoardItem item) {
        RequestMessage.RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setId(boardId);

        TagMessage.Builder builder1 = TagMessage.newBuilder();
        builder1.setName(TagNames.getInstance().getTagName());
        // A null item or an empty board id writes an empty value into the tag.
        if (item != null && !StringUtils.isEmpty(item.getBoardId())) {
            builder1.setValue(item.getBoardId());
        } else {
            builder1.setValue("");
        }

        // Reusing the sequence of a live tag with the same name makes the server update that tag
        // instead of adding a second one.
        if (board != null && board.getRawBoard().getTagsList() != null) {
            //
            // reuse the existing tag.
            //
            for (TagMessage entry : board.getRawBoard().getTagsList()) {
                if (!entry.isDeleted()) {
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

    @Override
    public long getCreatedTime() {
        // Times come from the first user entry of the board; 0 is returned when there is no board
        // or no user.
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

    @Override
    public int renameEntry(Page item, String name) {
        if (StringUtils.isEmpty(name) || item == null) {
            return 400;
        }

        RequestMessage.RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setId(this.boardId);
        // Folders are renamed through the folder reference, by sequence and uuid. Pages are
        // renamed by client uuid and sequence.
        if (item.isFolder() && item instanceof PageGroup) {
            PageGroup folder = (PageGroup) item;
            ReferenceMessage.ReferenceMessageBuilder builder1 = ReferenceMessage.newBuilder();
            builder1.setSequence(folder.getFolderSequence());
            builder1.setClientUuid(folder.getFolderUuid());
            builder1.setName(name);
            builder.addReferences(builder1.build());

            return client.getBoardService().updateFolder(builder.build());
        }

        AssigneeMessage.AssigneeMessageBuilder builder1 = AssigneeMessage.newBuilder();
        builder1.setName(name);
        String sourceUuid = item.getKey();
        builder1.setClientUuid(sourceUuid);

        builder1.setSequence(item.getSequence());

        builder.addPages(builder1.build());

        return client.getBoardService().updatePage(builder.build());
    }

    /**
     * Returns the member whose user id matches the logged-in user, or null when none matches or
     * there is no client.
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

}
