package com.belrazo.binder.board;

import com.belrazo.binder.board.PageTypes.BoardRole;
import com.belrazo.binder.board.PageTypes.FeedType;
import com.belrazo.binder.download.ProgressListener;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.protocol.model.AssigneeMessage;
import com.belrazo.protocol.model.AssigneeMessage.AssigneeMessageBuilder;
import com.belrazo.protocol.model.BoardMemberUpdate;
import com.belrazo.protocol.model.BoardMemberUpdate.BoardMemberUpdateBuilder;
import com.belrazo.protocol.model.ClientInfo;
import com.belrazo.protocol.model.ClientInfo.CommentAuthorMessageBuilder;
import com.belrazo.protocol.model.CommentMessage;
import com.belrazo.protocol.model.CommentMessage.CommentMessageBuilder;
import com.belrazo.protocol.model.DownloadCallback;
import com.belrazo.protocol.model.FeedItemMessage;
import com.belrazo.protocol.model.MemberRole;
import com.belrazo.protocol.model.PageCallback;
import com.belrazo.protocol.model.ReferenceMessage;
import com.belrazo.protocol.model.ReferenceMessage.ReferenceMessageBuilder;
import com.belrazo.protocol.model.RequestMessage;
import com.belrazo.protocol.model.RequestMessage.RequestMessageBuilder;
import com.belrazo.protocol.model.ResourceMessage;
import com.belrazo.protocol.model.ResourceMessage.ResourceMessageBuilder;
import com.belrazo.protocol.model.ResourceType;
import com.belrazo.protocol.model.TextFormat;
import com.belrazo.protocol.model.TodoUpdate;
import com.belrazo.protocol.model.UserRef;
import com.belrazo.protocol.model.UserRef.UserRefBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Page, group, member, comment and feed state for one board, kept in concurrent maps keyed by
 * client UUID or server sequence. Server calls report 10000 as success.
 */
public class BoardPageManager extends BinderFileSource {

    private static final Logger2 LOG2 = Logger2.getLogger(BoardPageManager.class);

    protected BoardListener listener = null;

    protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap<String, Page>();

    private ConcurrentHashMap<String, PageGroup> groupsByClientUuid = new ConcurrentHashMap<String, PageGroup>();

    protected ConcurrentHashMap<Long, BoardMember> membersById = new ConcurrentHashMap<Long, BoardMember>();

    private ConcurrentHashMap<String, HashMap<String, Object>> pendingRequests = new ConcurrentHashMap<String, HashMap<String, Object>>();

    protected ConcurrentHashMap<String, Comment> commentsByUuid = new ConcurrentHashMap<String, Comment>();

    protected ConcurrentHashMap<Long, FeedItem> feedsById = new ConcurrentHashMap<Long, FeedItem>();

    protected ConcurrentHashMap<String, List<FeedItem>> feedItemsByGroupKey = new ConcurrentHashMap<String, List<FeedItem>>();

    private boolean groupsLoaded = false;

    private long savedSequence = 0L;

    private String savedKey = "";

    private String computePageNumberAfter(Page afterPage) {
        if (null == afterPage) {
            return pageNumberAtEnd();
        }

        int index = indexOfPage(afterPage.getClientUuid());
        if (index == -1 || index == getPageCount() - 1) {
            return pageNumberAtEnd();
        }

        // Page numbers are floats kept as strings. A new page gets the midpoint of its neighbours,
        // so 100 and 200 give 150.
        float left = getPageNumber(index);
        float right = getPageNumber(index + 1);
        if (left != 0 && right != 0) {
            float pos = (left + right) / 2;
            // Numbers of opposite sign can average to 0, for example -100 and 100. Page number 0
            // is not used, so half the left number is taken instead: -50.
            if (pos == 0) {
                pos = (left + 0) / 2;
            }
            // Once float precision runs out, the midpoint equals one neighbour. The page then goes
            // to the end rather than reusing a number.
            if (pos == right || pos == left) {
                LOG2.error("cannot find page number between " + left + " and " + right);
                return pageNumberAtEnd();
            } else {
                return String.valueOf(pos);
            }
        } else {
            // A neighbour numbered 0 leaves no midpoint to use, so the page is appended.
            return pageNumberAtEnd();
        }
    }

    private String pageNumberAtEnd() {
        // Rounds the last page number down to a multiple of 100 after adding 100: 250 gives 300,
        // and 300 gives 400.
        float numberAtEnd = (int) ((getPageNumber(getPageCount() - 1) + 100) / 100) * 100;
        return String.valueOf(numberAtEnd);
    }

    /**
     * Number for a page placed just before beforePage. A null or unknown page goes to the end; the
     * first page gets a number below it.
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
        // Rounds the first page number down to a multiple of 100 after subtracting 100: 250 gives
        // 100.
        float numberAtEnd = (int) ((getPageNumber(0) - 100) / 100) * 100;
        // A first page of 100 yields 0 here, which is shifted to -100.
        if (numberAtEnd == 0) {
            numberAtEnd -= 100;// page number 0 is not used
        }
        return String.valueOf(numberAtEnd);
    }

    /**
     * Passes the listener only the pages in the server list that are already known locally, in
     * server order. Nothing is dispatched when the board has no pages.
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
        PageGroup bookmark = getBookmark(remotePath);
        if (bookmark != null) {
            return bookmark.getTitle();
        }
        return null;
    }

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
        // By default the pages go after the last page, 100 apart: a last page of 250 gives 300,
        // 400, 500.
        float startNumber = (int) ((getPageNumber(getPageCount() - 1) + 100) / 100) * 100;
        float inc = 100;// page number step between the grouped pages
        if (afterPage != null && count > 0) {
            int index = indexOfPage(afterPage.getClientUuid());
            // When afterPage is first, the pages are numbered below it, 100 apart. A first page of
            // 100 with three pages gives -300, -200, -100.
            if (index == 0) {
                startNumber = (int) ((getPageNumber(0) - 100) / 100) * 100 - inc * count;
            } else if (index > 0) {
                float left = getPageNumber(index - 1);
                float right = getPageNumber(index);
                // Neighbours out of order or equal leave no gap, so nothing is created.
                if (left >= right) {
                    LOG2.error("cannot find page number between " + left + " and " + right);
                    return null;
                }
                inc = (right - left) / (count + 1);
                startNumber = left + inc;
            }
        }

        String groupClientUuid = UUID.randomUUID().toString();
        String afterPageUuid = (afterPage == null) ? "" : afterPage.getClientUuid();
        LOG2.debug("group clientUuid=" + groupClientUuid + ", firstPage clientUuid=" + firstPageClientUuid
                + ", beforePage clientUuid=%@" + afterPageUuid);

        // create the empty page group first
        ReferenceMessageBuilder ref = ReferenceMessage.newBuilder();
        ref.setName(name);
        ref.setClientUuid(groupClientUuid);

        RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);
        builder.addReference(ref.build());

        // The empty group is created first so its client UUID exists before any page refers to it.
        int result = client.getBinderApi().createReference(builder.build());
        if (result != 10000) {
            LOG2.error("create pagegroup failed, groupId=" + groupClientUuid);
            return null;
        }

        // The new group must already be in the local group map. An empty page list ends here with
        // the empty group.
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
            AssigneeMessageBuilder pageBuilder = AssigneeMessage.newBuilder();
            pageBuilder.setClientUuid(page.getClientUuid());
            pageBuilder.setSequence(page.getSequence());
            pageBuilder.setPageGroup(groupClientUuid);
            pageBuilder.setPageNumber(startNumber + "");
            startNumber += inc;
            builder.addPage(pageBuilder.build());
        }
        // One request moves all pages at once, each keeping its sequence and getting its new page
        // number.
        result = client.getBinderApi().updatePages(builder.build());
        if (result != 10000) {
            LOG2.error("add pages to pagegroup failed, groupId=" + groupClientUuid);
            return null;
        }

        // A page still showing a different group is only logged; the group is returned anyway.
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
        // Removing no pages is answered with 500 and no request.
        if (allPages == null || allPages.size() == 0) {
            return 500;
        }

        RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        for (Page page : allPages) {
            // Deleted pages and group entries are skipped; the others get an empty page group,
            // which takes them out of their group.
            if (page.isDeleted() || (page.isGroup() && (page instanceof PageGroup))) {
                continue;
            }
            AssigneeMessageBuilder pageBuilder = AssigneeMessage.newBuilder();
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

    @Override
    public int getPendingCount() {
        if (StringUtils.isEmpty(boardId)) {
            LOG2.error("empty board id");
            return 500;
        }

        RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        ResourceMessageBuilder mediaResourceBuilder = ResourceMessage.newBuilder();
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
        RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);
        builder.setDescription(des);

        int result = client.getBinderApi().updateBoard(builder.build());
        if (result == 10000) {
            String newDes = getStatus();
            // A description that is null or matches after the update counts as success. A mismatch
            // is only logged, and the server result is still returned.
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
     * The group's first page is its first child in board order, or null when it has no children.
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
        // Group lookups give null until groups are loaded. An empty group id means the page is in
        // no group.
        if (!groupsLoaded)
            return null;

        if (StringUtils.isEmpty(page.getGroupId()))
            return null;

        return groupsByClientUuid.get(page.getGroupId());
    }

    private PageGroup findGroupOfServerPage(AssigneeMessage page) {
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

    @Override
    public boolean isReadOnly() {

        if (StringUtils.isEmpty(client.getCurrentUser().getUserId())) {
            return false;
        }

        if (isLoaded()) {
            return false;
        }

        BoardRole role = getSortOrder();
        if (role == BoardRole.BOARD_OWNER) {
            return true;
        }

        return false;
    }

    @Override
    public int setRole(BoardRole role) {
        if (boardId == null || client == null)
            return 400;

        String userId = client.getCurrentUser().getUserId();
        if (StringUtils.isEmpty(userId))
            return 400;

        RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);

        UserRefBuilder refBuilder = UserRef.newBuilder();
        refBuilder.setId(userId);

        BoardMemberUpdateBuilder memberBuilder = BoardMemberUpdate.newBuilder();
        memberBuilder.setUser(refBuilder.build());
        // BoardRole and MemberRole must share constant names; valueOf throws
        // IllegalArgumentException otherwise.
        memberBuilder.setType(MemberRole.valueOf(role.name()));
        builder.addUser(memberBuilder.build());

        return client.getBinderApi().updateMember(builder.build(), null, this, "BOARDMEMBER");
    }

    @Override
    public boolean isEmpty() {
        if (!isLoaded())
            return false;

        if (client.getCurrentUser().isAdmin()) {
            return true;
        }

        BoardRole role = getSortOrder();
        if (role == BoardRole.BOARD_OWNER) {
            return true;
        }

        return false;
    }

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
        // bindingCallback must not be null. A non-empty request id marks success and a missing one
        // failure. A non-string "type" throws ClassCastException, and messages that are not a
        // HashMap are ignored.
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
                    // The packet is stored under the request id before processResourceStatus runs,
                    // so that call can find it.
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
        return createOfflineComment(folder, null, fileName, fileLength, fileId);
    }

    public Comment createOfflineComment(String parentClientUuid, String richText, String text,
            long fileSize, String clientUuid) {
        if (boardId == null || client == null)
            return null;

        // A comment without a client UUID gets a random one, which is used afterwards to find the
        // created comment.
        if (StringUtils.isEmpty(clientUuid)) {
            clientUuid = UUID.randomUUID().toString();
        }

        CommentAuthorMessageBuilder authorBuilder = ClientInfo.newBuilder();

        CommentMessageBuilder commentBuilder = CommentMessage.newBuilder();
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
            // Rich text is always sent as BBCode.
            commentBuilder.setTextFormat(TextFormat.TEXT_FORMAT_BBCODE);
        }
        if (fileSize > 0) {
            commentBuilder.setFileSize(fileSize);
        }
        commentBuilder.setCreatedTime(System.currentTimeMillis());

        RequestMessageBuilder builder = RequestMessage.newBuilder();
        builder.setBoardId(boardId);
        builder.addComment(commentBuilder.build());

        int result;
        // Comments with plain text go through createResourceComment; the rest go through
        // createComment.
        if (!StringUtils.isEmpty(text)) {
            result = client.getBinderApi().createResourceComment(builder.build(), isVisible());
        } else {
            result = client.getBinderApi().createComment(builder.build(), isVisible());
        }
        if (result == 10000) {
            // Success can still return null when the comment is not in the local map; that case is
            // only logged.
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
        if (comment == null) {
            return;
        }
        // The listener is notified and the local entry removed whatever the delete request
        // returns.
        Comment deletedComment = createCommentFor(comment.getSequence(), comment.getClientUuid());
        if (deletedComment != null) {
            deleteOfflineComment(deletedComment);
            if (listener != null) {
                listener.onCommentDeleted(deletedComment);
            }

            commentsByUuid.remove(deletedComment.getClientUuid());
        }
    }

    /**
     * Marks the comment deleted by both sequence and client UUID. Returns 400 without a board or
     * client.
     */
    public int deleteOfflineComment(Comment deletedComment) {
        if (boardId == null || client == null)
            return 400;

        String fileName = deletedComment.getClientUuid();

        CommentMessageBuilder commentBuilder = CommentMessage.newBuilder();
        commentBuilder.setSequence(deletedComment.getSequence());
        commentBuilder.setClientUuid(fileName);
        commentBuilder.setDeleted(true);

        RequestMessageBuilder builder = RequestMessage.newBuilder();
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

    @Override
    public String formatEntry(Page page, ProgressListener listener) {
        String binderPath;
        if (page == null) {
            return null;
        }

        ResourceMessage pageItem = null;
        // Image pages use their own original resource, so the path carries both page and resource
        // sequence. Other pages use a board-level source resource addressed by resource sequence
        // alone.
        if (page.getPageType() == PageTypes.PageType.PAGE_TYPE_IMAGE) {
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

    /**
     * Returns the client UUID of what a feed item points to, or null. A FeedItemMessage is wrapped
     * in a new FeedItem first.
     */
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
                if (!todoFeed.isIncremental()) {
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
            // Sequence 0 means no server sequence yet. The comment is matched by client UUID, and
            // only if it exists on the board.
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
                long resourceId = resource.getSequence();
                // A resource with sequence 0 yields its own client UUID without checking the
                // board.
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
}
