package com.belrazo.binder.board;

import android.net.Uri;

import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.protocol.model.ClientInfo;
import com.belrazo.protocol.model.CommentMessage;
import com.belrazo.protocol.model.MemberMessage;
import com.belrazo.protocol.model.RequestMessage;
import com.belrazo.protocol.model.ResourceMessage;
import com.belrazo.protocol.model.TodoUpdate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BoardPageManager extends BinderFileSource {
    private static final Logger2 LOG2 = Logger2.getLogger(BoardPageManager.class);
    protected ConcurrentHashMap<String, Page> pages2 = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, BaseTodoManager> feedHandlersByUuid = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, TodoItem> items = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<Long, FeedItem> feedsById = new ConcurrentHashMap<>();
    protected ConcurrentHashMap<String, List<FeedItem>> feedItemsByGroupKey = new ConcurrentHashMap<>();
    private long boardId2 = 0;
    private String token = "";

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
            // The invalid page's group is dropped, and the page before its old position becomes
            // the start of the range. At index 0 no start is known, so only the end is sent.
            int index = deleteEntries(invalidPage.getGroupPages());
            if (index > 0) {
                startPage = String.valueOf(getPage(index - 1));
            }
        } else {
            // Without a page to replace, conversion continues from the last page.
            startPage = pageNumberAtEnd();
        }
        String url;
        // Only the range bounds that are known go into the query.
        if (startPage != null && endPage != null) {
            url = "/board/" + boardId + "/" + Uri.encode(fileName) + "?type=original&pagestart=" + startPage + "&pagend=" + endPage;
        } else if (startPage != null) {
            url = "/board/" + boardId + "/" + Uri.encode(fileName) + "?type=original&pagestart=" + startPage;
        } else if (endPage != null) {
            url = "/board/" + boardId + "/" + Uri.encode(fileName) + "?type=original&pageend=" + endPage;
        } else {
            url = "/board/" + boardId + "/" + Uri.encode(fileName) + "?type=original";
        }
        Map<String, Object> userDataMap = new HashMap<String, Object>();
        // The type tag lets the download callback tell a server conversion apart, and tag carries
        // the caller's data back.
        userDataMap.put("type", "ServerConvert");
        userDataMap.put("tag", userData);
        return core.getFileTransfer().download(url, localPath, this, userDataMap);
    }

    @Override
    public void connect(boolean enabled) {
        core.getConnectionManager().connect(enabled, boardObject);
    }

    @Override
    public int createComment(String commentText, String feedUuid, long parentId, BoardInfo board) {
        if (board == null)
            return 500;
        return createOfflineComment(commentText, feedUuid, parentId, board.getBoardId());
    }

    public int createOfflineComment(String commentText, String feedUuid, long parentId, String boardUuid) {
        // create comment requestBuilder
        String uuid = UUID.randomUUID().toString();
        ClientInfo.CommentAuthorMessageBuilder caBuilder = ClientInfo.newBuilder();
        caBuilder.setUser(core.getUserManager().getCurrentUser());
        CommentMessage.CommentMessageBuilder cmBuilder = CommentMessage.newBuilder();
        cmBuilder.setClientUuid(uuid);
        cmBuilder.setCreator(caBuilder.build());
        if (!StringUtils.isEmpty(commentText)) {
            cmBuilder.setText(commentText);
        }
        if (!StringUtils.isEmpty(feedUuid)) {
            cmBuilder.setFeedUuid(feedUuid);
        }
        // Only a positive parent id makes this a reply.
        if (parentId > 0) {
            cmBuilder.setParentId(parentId);
        }
        cmBuilder.setCreatedTime(System.currentTimeMillis());
        // create request message
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardUuid);
        requestBuilder.addComment(cmBuilder.build());
        int ret = 10001;
        // A feed uuid routes the comment to the feed instead of the board.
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

    @Override
    public BoardMember findFeedMember(FeedItem boardItemFeed) {
        if (boardItemFeed == null || boardItemFeed.getRawFeedItem() == null || boardObject == null)
            return null;
        long rid = 0;
        {
            RequestMessage requestMessage = boardItemFeed.getRawFeedItem().getRequest();
            if (requestMessage != null && requestMessage.getMemberCount() > 0) {
                // The member referenced is the first one in the feed's request. A request with no
                // members yields null.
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

    @Override
    public BoardMember findFeedMemberBySequence(FeedItem boardItemFeed, long preId)
    {
        if (boardItemFeed == null || boardItemFeed.getRawFeedItem() == null || boardObject == null || preId <= 0)
            return null;
        RequestMessage requestMessage = boardItemFeed.getRawFeedItem().getRequest();
        // The feed must still carry a member, although the lookup uses preId rather than that
        // member's sequence.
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
        if (feedItem.getFeedType() == PageTypes.FeedType.FEED_TODO_COMMENT) {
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

    public String getShareUrl()
    {
        if (boardObject == null || boardObject.getBoard() == null) {
            return "";
        }
        // Only the first share link is used. An empty string means there is no shareable link.
        if (boardObject.getBoard().getShareLinkCount() > 0) {
            String url = boardObject.getBoard().getShareLink(0).getLink().getPath();
            if (url != null && url.length() > 0) {
                return SDKConstant.BOARD_DOMAIN_URL + "/" + url;
            }
        }
        return "";
    }

    @Override
    public int requestPublicUrl(Attachment attachment) {
        // Missing core, board or attachment returns 400, and an attachment without a resource
        // returns 500.
        if (core == null || StringUtils.isEmpty(boardId) || attachment == null) {
            return 400;
        }
        if (attachment.getResource() == null) {
            return 500;
        }
        // Sequence 0 means the resource exists only locally, so no public URL can be requested.
        long bridx = attachment.getSequence();
        if (bridx == 0) {
            LOG2.debug("public view url not supported in offline mode");
            return 500;
        }
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        ResourceMessage.ResourceMessageBuilder brb = ResourceMessage.newBuilder();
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

    /**
     * An empty text or missing core returns null. The assignee is set only when a uid is given.
     */
    public TodoItem createBoardTodo(String todoText, String userUid) {
        if (core == null) {
            return null;
        }
        if (StringUtils.isEmpty(todoText)) {
            return null;
        }
        TodoUpdate.TodoUpdateBuilder todoBuilder = TodoUpdate.newBuilder();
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
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        requestBuilder.addTodo(todoBuilder.build());
        int ret = core.getBoardRequests().createTodo(requestBuilder.build());
        // 10000 is treated as success. The item is looked up by the uuid just generated, so null
        // is returned unless the request has already added it to items.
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
        TodoUpdate.TodoUpdateBuilder todoBuilder = TodoUpdate.newBuilder();
        long sequence = todoItem.getSequence();
        if (sequence > 0) {
            todoBuilder.setSequence(sequence);
        }
        todoBuilder.setClientUuid(uuid);
        todoBuilder.setDeleted(true);
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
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
        // The manager is released before it leaves the map.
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
        TodoUpdate.TodoUpdateBuilder todoBuilder = TodoUpdate.newBuilder();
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
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        requestBuilder.addTodo(todoBuilder.build());
        return core.getBoardRequests().updateTodo(requestBuilder.build());
    }

    @Override
    public int uncompleteTodo(TodoItem todoItem, boolean bUnComplete) {
        if (core == null || todoItem == null)
            return 406;
        String uuid = todoItem.getUuid();
        TodoUpdate.TodoUpdateBuilder todoBuilder = TodoUpdate.newBuilder();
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
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        requestBuilder.addTodo(todoBuilder.build());
        RequestMessage requestMessage = requestBuilder.build();
        int ret = core.getBoardRequests().uncompleteTodo(requestMessage);
        // The same message is sent again as an update so the new order is applied. The result of
        // that second call is returned.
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
        // The copy gets a fresh client uuid and times, and only the text and assignee are carried
        // over.
        TodoUpdate.TodoUpdateBuilder todoBuilder = TodoUpdate.newBuilder();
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
        // The creator is the current member of the target board, not of this one.
        BoardMember boardMember = board.getCurrentMember();
        if (boardMember != null) {
            todoBuilder.setCreator(boardMember.getRawMember());
        }
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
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

        List<TodoUpdate.TodoUpdateBuilder> modifiedToDoListBuilder = new ArrayList<TodoUpdate.TodoUpdateBuilder>();
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        float movedPos = 100;
        float nNewTopPos = tmp2.getOrder();
        if (dest != null) {
            int nIdx = getFeedCommentId(dest.getUuid());
            if (nIdx == 0) { // top of list
                nNewTopPos = dest.getOrder() - 100;

                TodoUpdate.TodoUpdateBuilder t = TodoUpdate.newBuilder();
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
                // A destination order of 0, or no gap before it (prePos equal to nextPos, so the
                // result equals nextPos), makes room by renumbering from the destination onward.
                if (nextPos == 0 || nNewTopPos >= nextPos) {
                    // no room before the destination: shift it and the todos after it down
                    float tmpPos = nNewTopPos;
                    synchronized (todoOrderList) {
                        int nCurrentCount = todoOrderList.size();
                        for (int k = nIdx; k < nCurrentCount; k++) {
                            TodoItem2 todoItem20 = todoOrderList.get(k);
                            TodoUpdate.TodoUpdateBuilder t = TodoUpdate.newBuilder();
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
                        TodoUpdate.TodoUpdateBuilder t = TodoUpdate.newBuilder();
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
                    TodoUpdate.TodoUpdateBuilder t = TodoUpdate.newBuilder();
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
            TodoUpdate.TodoUpdateBuilder t = TodoUpdate.newBuilder();
            if (srcItemGid > 0) {
                t.setSequence(srcItemGid);
            }
            t.setClientUuid(srcItemUuid);
            t.setOrder(String.valueOf(nNewTopPos));
            modifiedToDoListBuilder.add(t);
        }
        for (TodoUpdate.TodoUpdateBuilder t : modifiedToDoListBuilder) {
            requestBuilder.addTodo(t.build());
        }
        return core.getBoardRequests().updateTodo(requestBuilder.build());
    }

    @Override
    public int reorderTodos(List<TodoItem> todoItemList) {
        // A null or empty list returns 404 without sending a request.
        if (todoItemList == null || todoItemList.size() == 0) {
            return 404;
        }
        RequestMessage.RequestMessageBuilder requestBuilder = RequestMessage.newBuilder();
        requestBuilder.setBoardId(boardId);
        float movedPos = 100;
        for (int k = 0; k < todoItemList.size(); k++) {
            TodoItem item = todoItemList.get(k);
            if (item.isDeleted() || item.isCompleted()) {
                // deleted item or complete item shouldn't be sorted
                continue;
            }
            float nNewTopPos = movedPos + k * 100;
            TodoUpdate.TodoUpdateBuilder t = TodoUpdate.newBuilder();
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
