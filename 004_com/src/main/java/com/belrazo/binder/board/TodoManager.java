package com.belrazo.binder.board;

import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.CommentMessage;
import com.belrazo.proto.Protocol.ReferenceMessage;
import com.belrazo.proto.Protocol.ReminderMessage;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.TodoMessage;
import com.belrazo.proto.Protocol.TodoUpdate;
import com.belrazo.binder.BinderClient;
import com.belrazo.binder.board.Feed.FeedType;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TodoManager extends BaseTodoManager {

    /**
     * Set only in init, and always to a UiThreadTaskListener wrapper, which is what makes the cast
     * in reset hold.
     */
    private TodoListener listener;
    private ConcurrentHashMap<String, AttachmentItem> todos;
    /**
     * Keyed by the comment's client UUID; a comment is removed when an update marks it deleted.
     */
    private ConcurrentHashMap<String, Comment> comments;
    /**
     * Keyed by board member id, so each member has at most one reminder. A message with user id 0
     * is stored under the current proxy user's member id.
     */
    private ConcurrentHashMap<Long, TodoReminder> reminders;
    /**
     * A set, so adding an item equal to one already held (by FeedItem's equals/hashCode) does not
     * create a duplicate.
     */
    private Set<FeedItem> feedItems = Collections.synchronizedSet(new HashSet<FeedItem>());

    private final static Logger2 log = Logger2.getLogger(TodoManager.class);

    public TodoManager(BinderClient client) {
        super(client);
    }

    @Override
    public void init(TodoListener l, PageContext pageContext, BoardData data, String pageId,
                     List<FeedItem> feedItemList) {
        // The base class receives the same context, data and page id; the assignments below set
        // the same inherited fields directly.
        super.bind(data, pageContext, pageId);
        if (l != null) {
            // Callbacks go through the wrapper; with a null l the listener field keeps whatever it
            // held before.
            listener = new UiThreadTaskListener(l);
        }
        this.pageContext = pageContext;
        this.data = data;
        this.boardId = pageId;

        // New maps on every init drop any cache from an earlier binding.
        comments = new ConcurrentHashMap<String, Comment>();
        todos = new ConcurrentHashMap<String, AttachmentItem>();
        reminders = new ConcurrentHashMap<Long, TodoReminder>();

        // skip due date feeds and feeds of missing or deleted comments
        if (feedItemList != null && feedItemList.size() > 0) {
            // Example: for [due-date-arrive feed, comment feed whose comment is deleted, comment
            // feed with a live comment, any other feed], only the last two are kept. A comment
            // feed with no comment object is dropped as well.
            for (FeedItem item : feedItemList) {
                FeedType type = item.getType();
                if (type != null && type == FeedType.FEED_TODO_DUE_DATE_ARRIVE) {
                    continue;
                }
                if (type != null && type == FeedType.FEED_TODO_COMMENT) {
                    Comment comment = item.getComment();
                    if (comment != null && !comment.isDeleted()) {
                        feedItems.add(item);
                    }
                } else {
                    feedItems.add(item);
                }
            }
        }
    }

    @Override
    public void reset() {
        // Clearing the wrapper's delegate makes later callbacks through it reach nobody. The
        // listener object itself stays in place.
        pageContext = null;
        if (listener != null) {
            UiThreadTaskListener l = (UiThreadTaskListener) listener;
            l.setDelegate(null);
        }
        comments.clear();
        todos.clear();
        reminders.clear();
    }

    /**
     * Stores the sync result and, when requested, loads all items from it.
     */
    @Override
    public void onSync(TodoUpdate syncUpdate, boolean bRemoved) {
        // The update is always stored in the base class, but the maps are filled from it only when
        // bRemoved is true.
        super.setCurrentUpdate(syncUpdate);
        if (bRemoved) {
            loadFromBoard();
        }
    }

    /**
     * Adds entries to the existing maps without notifying the listener, and skips anything marked
     * deleted. A later message with the same key overwrites an earlier one.
     */
    private void loadFromBoard() {
        if (currentUpdate == null) {
            return;
        }

        if (currentUpdate.getCommentsCount() > 0) {
            List<CommentMessage> commentList = currentUpdate.getCommentsList();
            for (CommentMessage msg : commentList) {
                if (msg.getIsDeleted()) {
                    continue;
                }
                String id = msg.getClientUuid();
                Comment comment = new Comment(client);
                comment.bind(data, pageContext);
                comment.update(msg, boardId, 0);
                comments.put(id, comment);
            }
        }

        if (currentUpdate.getTodosCount() > 0) {
            List<TodoMessage> todoList = currentUpdate.getTodosList();
            for (TodoMessage msg : todoList) {
                if (msg.getIsDeleted()) {
                    // the todo item is removed
                    continue;
                }

                String id = msg.getClientUuid();
                AttachmentItem todo = new AttachmentItem(client);
                todo.bind(data);
                todo.update(msg);
                todos.put(id, todo);
            }
        }

        if (currentUpdate.getRemindersCount() > 0) {
            List<ReminderMessage> reminderList = currentUpdate.getRemindersList();
            for (ReminderMessage msg : reminderList) {
                if (msg.getIsDeleted()) {
                    continue;
                }
                long userId = msg.getUserId();
                // A zero user id means the reminder belongs to the current proxy user. It is
                // skipped when that user cannot be found among the page members.
                if (userId == 0) {
                    BoardMember currentUser = findCurrentMember();
                    if (currentUser == null) {
                        continue;
                    }
                    userId = currentUser.getId();
                }
                TodoReminder reminder = new TodoReminder(client);
                reminder.bind(pageContext);
                reminder.update(msg);
                reminders.put(userId, reminder);
            }
        }
    }

    /**
     * Returns 400 without sending when there is no client, and 406 for null or empty text.
     * Otherwise it returns whatever the chat manager's createTodo returns. The sequence is sent
     * only when positive, and the proxy user only when non-empty.
     */
    @Override
    public int createTodo(String todoText) {
        if (client == null) {
            return 400;
        }
        if (StringUtils.isEmpty(todoText)) {
            return 406;
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String proxyUser = getProxyUser();
        if (!StringUtils.isEmpty(proxyUser)) {
            syncData.setProxyUser(proxyUser);
        }
        syncData.setName(todoText);

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        return client.getChatManager().createTodo(syncRequest.build());
    }

    /**
     * Unlike createTodo, empty or null text is turned into "" and still sent, and it goes into the
     * note field rather than the name.
     */
    @Override
    public int createTodoWithNote(String todoText) {
        if (client == null) {
            return 400;
        }
        if (StringUtils.isEmpty(todoText)) {
            todoText = "";
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String proxyUser = getProxyUser();
        if (!StringUtils.isEmpty(proxyUser)) {
            syncData.setProxyUser(proxyUser);
        }
        syncData.setNote(todoText);

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        return client.getChatManager().createTodo(syncRequest.build());
    }

    @Override
    public int deleteTodo(long todoId) {
        if (client == null) {
            return 400;
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String proxyUser = getProxyUser();
        if (!StringUtils.isEmpty(proxyUser)) {
            syncData.setProxyUser(proxyUser);
        }
        syncData.setTodoId(todoId);

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        return client.getChatManager().deleteTodo(syncRequest.build());
    }

    /**
     * A null member sends assignee id 0 instead of skipping the field.
     */
    @Override
    public int assignTodo(BoardMember member) {
        if (client == null) {
            return 400;
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String proxyUser = getProxyUser();
        if (!StringUtils.isEmpty(proxyUser)) {
            syncData.setProxyUser(proxyUser);
        }
        if (member != null) {
            syncData.setAssigneeId(member.getId());
        } else {
            syncData.setAssigneeId(0);
        }

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        return client.getChatManager().assignTodo(syncRequest.build());
    }

    /**
     * Works on the reminder of the member matching BinderClient's proxy user name, while the
     * request's proxy user comes from getProxyUser. A dueTimeMs of 0 with no stored reminder
     * returns 10000 without sending anything. Example: member id 42 with no reminder and dueTimeMs
     * 5000 sends a new random UUID, user id 42 and due time 5000. The same member with dueTimeMs 0
     * and an existing reminder sends that reminder's sequence and UUID marked deleted.
     */
    @Override
    public int setReminder(long dueTimeMs) {
        if (client == null) {
            return 400;
        }

        String proxyUser = BinderClient.getProxyUserName();
        if (StringUtils.isEmpty(proxyUser)) {
            log.error("cannot set reminder to a past date time");
            return 10103;
        }
        // check the member is on the board
        BoardMember member = pageContext.findMember(proxyUser);
        if (member == null) {
            log.error("no access to board by userid " + proxyUser);
            return 500;
        }
        TodoReminder reminder = reminders.get(member.getId());
        if (reminder == null && dueTimeMs == 0) {
            // remove a no exist reminder is ok
            log.info("no existing reminder to delete");
            return 10000;
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String currentUser = getProxyUser();
        if (!StringUtils.isEmpty(currentUser)) {
            syncData.setProxyUser(currentUser);
        }
        ReminderMessage.ReminderMessageBuilder item = ReminderMessage.newBuilder();
        // Any value that is not positive, including negatives, turns the request into a deletion
        // of the member's reminder.
        if (dueTimeMs > 0) {
            item.setDueTime(dueTimeMs);
        } else {
            item.setIsDeleted(true);
        }
        item.setUserId(member.getId());
        // Reusing the stored sequence and UUID points the request at the existing reminder; only a
        // brand-new reminder gets a fresh random UUID.
        if (reminder != null) {
            if (reminder.getSequence() > 0) {
                item.setSequence(reminder.getSequence());
            }
            if (!StringUtils.isEmpty(reminder.getClientUuid())) {
                item.setClientUuid(reminder.getClientUuid());
            }
        } else {
            item.setClientUuid(UUID.randomUUID().toString());
        }

        syncData.addReminders(item.build());

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        return client.getChatManager().setReminder(syncRequest.build());
    }

    /**
     * Builds one new comment with a random UUID, the same current time for created and updated
     * time, and the proxy user name as creator id. It returns null when there is no client, the
     * text is empty, or the send result is not 10000.
     */
    @Override
    public Comment addComment(String text) {
        if (client == null) {
            return null;
        }
        if (StringUtils.isEmpty(text)) {
            log.error("comment text is nil");
            return null;
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String proxyUser = getProxyUser();
        if (!StringUtils.isEmpty(proxyUser)) {
            syncData.setProxyUser(proxyUser);
        }

        String commentId = UUID.randomUUID().toString();
        CommentMessage.CommentMessageBuilder commentItem = CommentMessage.newBuilder();
        commentItem.setClientUuid(commentId);
        commentItem.setText(text);
        long currentTime = System.currentTimeMillis();
        commentItem.setCreatedTime(currentTime);
        commentItem.setUpdatedTime(currentTime);
        ClientInfo.ClientInfoBuilder author = ClientInfo.newBuilder();
        author.setId(BinderClient.getProxyUserName());
        commentItem.setCreator(author.build());

        syncData.addComments(commentItem.build());

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        int ret = client.getChatManager().createComment(syncRequest.build());
        // On 10000 the result is whatever the comments map holds under the new UUID at this
        // moment. That is null unless the comment entered the map before createComment returned.
        if (ret == 10000) {
            Comment comment = comments.get(commentId);
            if (comment != null) {
                log.error("offlineCreateTodoComment, todo not deleted.");
            }
            return comment;
        }
        log.error("offlineCreateTodoComment failed, result=" + ret);
        return null;
    }

    /**
     * Returns a new list, but its elements are the cached objects themselves, so changes to them
     * show in the cache.
     */
    @Override
    public List<AttachmentItem> getOpenTodos() {
        List<AttachmentItem> items = new ArrayList<AttachmentItem>();
        for (AttachmentItem todoItem : todos.values()) {
            if (!todoItem.isDeleted()) {
                items.add(todoItem);
            }
        }
        return items;
    }

    @Override
    public int completeAll() {
        if (client == null) {
            return 400;
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String proxyUser = getProxyUser();
        if (!StringUtils.isEmpty(proxyUser)) {
            syncData.setProxyUser(proxyUser);
        }
        syncData.setIsCompleted(true);

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        return client.getChatManager().completeTodos(syncRequest.build());
    }

    /**
     * Applies an incremental update to the stored comments, todos and reminders.
     *
     * @param update the incremental update
     */
    @Override
    public void applyUpdate(TodoUpdate update) {
        // A deleted update returns before anything is merged, but only when a listener is
        // attached. With no listener, the same update falls through and its items are merged
        // below.
        if (update.getIsDeleted() && listener != null) {
            listener.onDeleted();
            return;
        }
        if (update.getIsModified() && listener != null) {
            listener.onModified();
        }
        if (update.getCommentsCount() > 0) {
            List<CommentMessage> commentList = update.getCommentsList();
            for (CommentMessage msg : commentList) {
                String commentId = msg.getClientUuid();
                Comment comment = comments.get(commentId);
                if (comment == null) {
                    if (msg.getIsDeleted()) {
                        continue;
                    }
                    comment = new Comment(client);
                    comment.bind(data, pageContext);
                    comment.update(msg, boardId, 0);
                    if (listener != null) {
                        listener.onCommentAdded(comment);
                    }
                    comments.put(commentId, comment);
                } else {
                    boolean bNotify = false;
                    // The old values are read before comment.update overwrites them. null and
                    // empty text count as equal, so "" against null does not trigger a
                    // notification.
                    String text1 = StringUtils.nullToEmpty(comment.getText());
                    String text2 = StringUtils.nullToEmpty(msg.getText());
                    if (!text1.equals(text2)) {
                        bNotify = true;
                    }
                    long updateTime1 = comment.getUpdatedTime();
                    long updateTime2 = msg.getUpdatedTime();
                    if (updateTime1 != updateTime2) {
                        bNotify = true;
                    }
                    boolean deleteFlag1 = comment.isDeleted();
                    boolean deleteFlag2 = msg.getIsDeleted();
                    if (deleteFlag1 != deleteFlag2) {
                        bNotify = true;
                    }
                    comment.update(msg, boardId, 0);
                    // A deleted comment is reported once through onCommentDeleted, whether or not
                    // any field changed, and then leaves both the map and the feed set.
                    if (deleteFlag2) {
                        if (listener != null) {
                            listener.onCommentDeleted(comment);
                        }
                        // remove the comment and its feed item
                        FeedItem removeItem = null;
                        // Only the first comment feed whose comment has the same client UUID is
                        // removed; the loop stops there.
                        for (FeedItem item : feedItems) {
                            FeedType type = item.getType();
                            if (type != null && type == FeedType.FEED_TODO_COMMENT) {
                                Comment postedComment = item.getComment();
                                if (postedComment != null &&
                                        postedComment.getClientUuid().equals(msg.getClientUuid())) {
                                    removeItem = item;
                                    break;
                                }
                            }
                        }
                        if (removeItem != null) {
                            if (listener != null) {
                                listener.onFeedItemDeleted(removeItem);
                            }
                            feedItems.remove(removeItem);
                        }
                        comments.remove(commentId);
                    } else {
                        // Example: same text, same updated time and still not deleted gives
                        // bNotify false, so the comment is updated silently.
                        if (bNotify && listener != null) {
                            listener.onCommentUpdated(comment);
                        }
                    }
                }
            }
        }

        if (update.getTodosCount() > 0) {
            List<TodoMessage> todoList = update.getTodosList();
            for (TodoMessage msg : todoList) {
                long todoId = msg.getSequence();
                String todoKey = msg.getClientUuid();

                AttachmentItem todo = todos.get(todoKey);
                if (todo == null) {
                    if (msg.getIsDeleted()) {
                        continue;
                    }
                    todo = new AttachmentItem(client);
                    todo.bind(data);
                    todo.update(msg);
                    if (listener != null) {
                        listener.onTodoAdded(todo);
                    }
                    todos.put(todoKey, todo);
                } else {
                    // Only a change of sequence triggers onTodoChanged. Example: sequence 3 before
                    // and after, with a new name, updates the item without a callback.
                    boolean bNotify = false;
                    long todoId1 = todo.getSequence();
                    long todoId2 = msg.getSequence();
                    if (todoId1 != todoId2) {
                        bNotify = true;
                    }
                    todo.update(msg);
                    if (msg.getIsDeleted()) {
                        if (listener != null) {
                            listener.onTodoRemoved(todo);
                        }
                        todos.remove(todoKey);
                    } else {
                        if (bNotify && listener != null) {
                            listener.onTodoChanged(todo);
                        }
                    }
                }
            }
        }

        if (update.getRemindersCount() > 0) {
            List<ReminderMessage> reminderList = update.getRemindersList();
            for (ReminderMessage msg : reminderList) {
                // Zero user ids are resolved exactly as in loadFromBoard, so both paths key
                // reminders the same way.
                long userId = msg.getUserId();
                if (userId == 0) {
                    BoardMember currentUser = findCurrentMember();
                    if (currentUser == null) {
                        continue;
                    }
                    userId = currentUser.getId();
                }
                TodoReminder reminder = reminders.get(userId);
                if (reminder == null) {
                    if (msg.getIsDeleted()) {
                        continue;
                    }
                    reminder = new TodoReminder(client);
                    reminder.bind(pageContext);
                    reminder.update(msg);
                    // The map is updated whatever shouldNotify returns; it only filters which
                    // reminder changes reach the listener.
                    if (listener != null && super.shouldNotify(reminder)) {
                        listener.onReminderAdded(reminder);
                    }
                    reminders.put(userId, reminder);
                } else {
                    reminder.update(msg);
                    if (msg.getIsDeleted()) {
                        if (listener != null && super.shouldNotify(reminder)) {
                            listener.onReminderDeleted(reminder);
                        }
                        reminders.remove(userId);
                    } else {
                        if (listener != null && super.shouldNotify(reminder)) {
                            listener.onReminderUpdated(reminder);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the proxy user is not found among the page context's members; callers skip
     * the reminder in that case.
     */
    private BoardMember findCurrentMember() {
        String currenUser = BinderClient.getProxyUserName();
        // check the member is on the board
        return pageContext.findMember(currenUser);
    }

    @Override
    public int addAssignees(List<Page> assignees) {

        if (client == null) {
            return 400;
        }

        if (assignees == null || assignees.size() == 0) {
            return 400;
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String proxyUser = getProxyUser();
        if (!StringUtils.isEmpty(proxyUser)) {
            syncData.setProxyUser(proxyUser);
        }

        for (Page assignee : assignees) {
            long assigneeId = assignee.getUserId();
            String userName = assignee.getUserName();
            // Only a PageGroup supplies a group id and name. A group Page of another type keeps
            // its user id and user name, but still goes out as a reference below.
            if (assignee.isGroup() && assignee instanceof PageGroup) {
                assigneeId = ((PageGroup) assignee).getGroupId();
                userName = ((PageGroup) assignee).getGroupName();
            }
            TodoMessage.TodoMessageBuilder item = TodoMessage.newBuilder();
            item.setClientUuid(UUID.randomUUID().toString());

            RequestMessage.RequestMessageBuilder syncItem = RequestMessage.newBuilder();
            syncItem.setBoardId(boardId);
            if (assignee.isGroup()) {
                ReferenceMessage.ReferenceMessageBuilder value = ReferenceMessage.newBuilder();
                if (assigneeId > 0) {
                    value.setGroupId(assigneeId);
                } else {
                    value.setGroupName(userName);
                }
                syncItem.setReference(value.build());
            } else {
                AssigneeMessage.AssigneeMessageBuilder value = AssigneeMessage.newBuilder();
                if (assigneeId > 0) {
                    value.setUserId(assigneeId);
                } else {
                    value.setUserName(userName);
                }
                syncItem.setAssignee(value.build());
            }
            item.setRequest(syncItem.build());

            syncData.addTodos(item.build());
        }

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        return client.getChatManager().updateReferences(syncRequest.build());
    }

    /**
     * Returns 400 for no client, a null item or one already marked deleted. Otherwise it sends the
     * item marked deleted, identified by its sequence when positive and its UUID when non-empty.
     */
    @Override
    public int removeTodo(AttachmentItem todo) {
        if (client == null) {
            return 400;
        }

        if (todo == null || todo.isDeleted()) {
            log.error("cannot delete reference due to the reference is already deleted");
            return 400;
        }

        TodoUpdate.TodoUpdateBuilder syncData = TodoUpdate.newBuilder();
        if (getSequence() > 0) {
            syncData.setSequence(getSequence());
        }
        String proxyUser = getProxyUser();
        if (!StringUtils.isEmpty(proxyUser)) {
            syncData.setProxyUser(proxyUser);
        }

        TodoMessage.TodoMessageBuilder item = TodoMessage.newBuilder();
        long id = todo.getSequence();
        if (id > 0) {
            item.setSequence(id);
        }
        if (!StringUtils.isEmpty(todo.getClientUuid())) {
            item.setClientUuid(todo.getClientUuid());
        }
        item.setIsDeleted(true);

        syncData.addTodos(item.build());

        RequestMessage.RequestMessageBuilder syncRequest = RequestMessage.newBuilder();
        syncRequest.setBoardId(boardId);
        syncRequest.setTodoUpdate(syncData.build());

        return client.getChatManager().updateReferences(syncRequest.build());
    }

    @Override
    public void onTodoDeleted(String key) {
        // The key may be absent, and then null is handed to the listener; the map itself is not
        // changed here.
        AttachmentItem todoItem = todos.get(key);
        if (listener != null) {
            listener.onTodoDeleted(todoItem);
        }
    }

    @Override
    public void onProgressChanged(String key, float progress) {
        // progress is forwarded unchanged together with the looked-up item, which may be null.
        AttachmentItem todoItem = todos.get(key);
        if (listener != null) {
            listener.onTodoProgress(todoItem, progress);
        }
    }

    @Override
    public void onTodoUpdated(String key) {
        // Lookup only: the cached item is passed as it is and is not refreshed here.
        AttachmentItem todoItem = todos.get(key);
        if (listener != null) {
            listener.onTodoUpdated(todoItem);
        }
    }

    @Override
    public void addFeedItem(FeedItem feedItem) {
        // Null items are ignored, and the listener is not told about them.
        if (feedItem == null) {
            return;
        }

        feedItems.add(feedItem);

        if (listener != null) {
            listener.onFeedItemAdded(feedItem);
        }
    }

    @Override
    public void updateFeedItem(FeedItem feedItem) {
        if (feedItem == null) {
            return;
        }

        // The item is added to the set, then the listener is told it was updated rather than
        // added.
        feedItems.add(feedItem);

        if (listener != null) {
            listener.onFeedItemUpdated(feedItem);
        }
    }

    @Override
    public List<FeedItem> getFeedItems() {
        // Copies the set into a new list so that sorting never changes the stored items.
        List<FeedItem> items = new ArrayList<FeedItem>();
        for (FeedItem item : feedItems) {
            items.add(item);
        }
        // Sorts by ascending timestamp: timestamps 30, 10, 20 come out as 10, 20, 30. The sort is
        // stable, so items with equal timestamps keep the set's iteration order.
        Collections.sort(items, new Comparator() {

            // Explicit comparisons return -1, 0 or 1 without subtracting, so far-apart long
            // timestamps cannot overflow the int result.
            public int compareByTime(final FeedItem item1, final FeedItem item2) {
                if (item1.getTimestamp() > item2.getTimestamp()) {
                    return 1;
                } else if (item1.getTimestamp() < item2.getTimestamp()) {
                    return -1;
                }
                return 0;
            }

            @Override
            public int compare(Object first, Object second) {
                FeedItem item1 = (FeedItem) first;
                FeedItem item2 = (FeedItem) second;
                return compareByTime(item1, item2);
            }
        });
        return items;
    }
}
