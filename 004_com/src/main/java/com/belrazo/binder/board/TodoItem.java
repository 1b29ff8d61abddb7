package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.proto.Protocol.AssigneeMessage;
import com.belrazo.proto.Protocol.CommentMessage;
import com.belrazo.proto.Protocol.ReferenceMessage;
import com.belrazo.proto.Protocol.ReminderMessage;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.ResourceMessage;
import com.belrazo.proto.Protocol.TodoMessage;
import com.belrazo.proto.Protocol.TodoUpdate;

public class TodoItem {
    public TodoItem(BinderSession app) {
        context = app;
        id = null;
        board = null;
        store = null;
        holder = null;
        title = null;
    }

    /**
     * Binds the resolver, page context and board id together; all three are replaced, so a null
     * argument clears the earlier value.
     */
    public void bindWithStore(BoardResolver r, PageContext s, String i) {
        resolver = r;
        store = s;
        id = i;
    }

    /**
     * The member b is returned by getAssignee when no other member is found. The page
     * context is cleared.
     */
    public void bindWithItem(BoardResolver r, BoardMember b, String i) {
        resolverItem = b;
        bindWithStore(r, null, i);
    }

    /**
     * Clears the resolver, context and id, but keeps the board snapshot and the fallback member
     * from bindWithItem.
     */
    public void clearBindings() {
        resolver = null;
        store = null;
        id = null;
    }

    /**
     * Replaces the snapshot outright; unlike addBoard, nothing is merged.
     */
    protected void setBoard(TodoUpdate f) {
        board = f;
    }

    public void addBoard(TodoUpdate other) {
        mergeBoard(other, true);
    }

    public void removeBoard(TodoUpdate other) {
        mergeBoard(other, false);
    }

    // Copies the fields set in update over the current board; when isAdd is set,
    // reminders, todos and comments are merged by name as well.
    private void mergeBoard(TodoUpdate update, boolean isAdd) {
        // Starts from a copy of the current snapshot, so fields the update leaves unset keep their
        // values. Only the fields checked below are taken from the update; title, note, archived
        // and user always keep their current values.
        TodoUpdate.Builder merged = TodoUpdate.newBuilder();
        if (board != null) {
            merged.mergeFrom(board);
        }
        if (update.hasSequence()) {
            merged.setSequence(update.getSequence());
        }
        if (update.hasLocked()) {
            merged.setLocked(update.getLocked());
        }
        if (update.hasPrimaryUser()) {
            merged.setPrimaryUser(update.getPrimaryUser());
        }
        if (update.hasHidden()) {
            merged.setHidden(update.getHidden());
        }
        if (update.hasSecondaryUser()) {
            merged.setSecondaryUser(update.getSecondaryUser());
        }
        if (update.hasName()) {
            merged.setName(update.getName());
        }
        if (update.hasOwner()) {
            merged.setOwner(update.getOwner());
        }
        if (update.hasUpdatedTime()) {
            merged.setUpdatedTime(update.getUpdatedTime());
        }
        if (update.hasCreatedTime()) {
            merged.setCreatedTime(update.getCreatedTime());
        }
        if (update.hasDueDate()) {
            merged.setDueDate(update.getDueDate());
        }
        if (update.hasCompletedTime()) {
            merged.setCompletedTime(update.getCompletedTime());
        }
        if (update.hasRating()) {
            merged.setRating(update.getRating());
        }
        if (isAdd) {
            if (update.getRemindersCount() > 0) {
                // Entries are matched by name through OfflineSync.find; a match is merged in place
                // and anything else is appended. Example: existing "a" and incoming "a","b" give a
                // merged "a" and a new "b". Duplicate names in one update merge into one entry,
                // since later lookups see entries appended earlier.
                for (ReminderMessage newRm : update.getRemindersList()) {
                    String reminderName = newRm.getName();
                    ReminderMessage rm = OfflineSync.find(merged.getRemindersList(), reminderName);
                    // The index check keeps a lookup result that is not in the list from being
                    // written by position. toBuilder().mergeFrom overwrites the fields the
                    // incoming entry sets and appends its repeated fields.
                    int index = merged.getRemindersList().indexOf(rm);
                    if(rm != null && index >= 0) {
                        merged.setReminders(index, rm.toBuilder().mergeFrom(newRm));
                    } else {
                        merged.addReminders(newRm);
                    }
                }
            }
            if (update.getTodosCount() > 0) {
                for (TodoMessage newTm : update.getTodosList()) {
                    String todoName = newTm.getName();
                    TodoMessage tm = OfflineSync.find(merged.getTodosList(), todoName);
                    int index = merged.getTodosList().indexOf(tm);
                    if(tm != null && index >= 0) {
                        merged.setTodos(index, tm.toBuilder().mergeFrom(newTm));
                    } else {
                        merged.addTodos(newTm);
                    }
                }
            }
            if (update.getCommentsCount() > 0) {
                // Comments are merged by name in the same way.
                for (CommentMessage newCm : update.getCommentsList()) {
                    String commentName = newCm.getName();
                    CommentMessage cm = OfflineSync.find(merged.getCommentsList(), commentName);
                    int index = merged.getCommentsList().indexOf(cm);
                    if(cm != null && index >= 0) {
                        merged.setComments(index, cm.toBuilder().mergeFrom(newCm));
                    } else {
                        merged.addComments(newCm);
                    }
                }
            }
        }
        board = merged.build();
    }

    public TodoUpdate getBoard() {
        return board;
    }

    public String getBoardName() {
        if (board != null) {
            return board.getName();
        } else {
            return null;
        }
    }

    public String getTitle() {
        if (board != null) {
            return board.getTitle();
        } else {
            return null;
        }
    }

    public String getNote() {
        if (board != null) {
            return board.getNote();
        } else {
            return null;
        }
    }

    public String getBoardOwner() {
        if (board != null) {
            return board.getOwner();
        } else {
            return null;
        }
    }

    public long getCreatedTime() {
        if (board != null) {
            return board.getCreatedTime();
        } else {
            return 0;
        }
    }

    public long getDueDate() {
        if (board != null) {
            return board.getDueDate();
        } else {
            return 0;
        }
    }

    public long getSequence() {
        if (board != null) {
            return board.getSequence();
        } else {
            return 0;
        }
    }

    public long getBoardUpdatedTime() {
        if (board != null) {
            return board.getUpdatedTime();
        } else {
            return 0;
        }
    }

    public boolean isBoardArchived() {
        if (board != null) {
            return board.getArchived();
        } else {
            return false;
        }
    }

    public boolean hasAttachments() {
        if (board == null || board.getTodosCount() <= 0) {
            return false;
        } else {
            for (TodoMessage tm : board.getTodosList()) {
                if (tm.getLocked()) {
                    continue;
                }

                RequestMessage rm = tm.getRequest();
                if (rm != null) {
                    for (int j = 0; j < rm.getPagesCount(); j++) {
                        AssigneeMessage am = rm.getPages(j);
                        if (store == null) {
                            return true;
                        } else if (store.getPage(am.getSequence()) != null) {
                            return true;
                        }
                    }

                    for (int j = 0; j < rm.getPageGroupsCount(); j++) {
                        ReferenceMessage rm1 = rm.getPageGroups(j);
                        if (store == null) {
                            return true;
                        } else if (store.getPageGroup(rm1.getSequence()) != null) {
                            return true;
                        }
                    }

                    for (int j = 0; j < rm.getResourcesCount(); j++) {
                        ResourceMessage item = rm.getResources(j);
                        if (resolver == null) {
                            return true;
                        } else if (resolver.getResource(item.getSequence()) != null) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Starring is read from the hidden flag, which setHidden writes.
     */
    public boolean isStarred() {
        if (board != null) {
            return board.getHidden();
        } else {
            return false;
        }
    }

    /**
     * Completion is read from the locked flag, which setLocked writes.
     */
    public boolean isCompleted() {
        if (board != null) {
            return board.getLocked();
        } else {
            return false;
        }
    }

    /**
     * Tries the store's member for the primary user first. Next it builds a new BoardMember from
     * the embedded user when that user has a user id or email. Last it falls back to the member
     * from bindWithItem, which may be null. A built member is new on each call.
     */
    public BoardMember getAssignee() {
        BoardMember user = null;

        if (board != null && store != null) {
            user = store.getMember(board.getPrimaryUser());
        }

        if (user == null) {
            if ((board != null && board.hasUser() && board.getUser().hasUserId())
                    || (board != null && board.hasUser() && board.getUser().hasEmail())) {
                user = new BoardMember(context);
                user.setResolver(resolver);
                user.bind(board.getUser(), id);
            }
        }

        if (user != null) {
            return user;
        } else {
            return resolverItem;
        }
    }

    /**
     * Needs both the snapshot and the store; unlike getAssignee, there is no embedded-user or
     * fallback path.
     */
    public BoardMember getBoardSecondaryItem() {
        BoardMember user = null;

        if (board != null && store != null) {
            user = store.getMember(board.getSecondaryUser());
        }

        return user;
    }

    /**
     * Orders by creation time ascending, so 100 comes before 200; equal times give 0, and an
     * unbound snapshot counts as time 0. A null other sorts first.
     */
    public int compareTo(TodoItem other) {
        if (other == null) {
            return 1;
        }

        if (getCreatedTime() < other.getCreatedTime()) {
            return -1;
        } else if (getCreatedTime() > other.getCreatedTime()) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getBoardId() {
        return id;
    }

    /**
     * Counts comments not marked deleted; for example, three comments with one deleted give 2.
     */
    public int getCommentCount() {
        if (board != null && board.getCommentsCount() > 0) {
            int count = 0;

            for (CommentMessage cm : board.getCommentsList()) {
                if (cm.getDeleted())
                    continue;

                count += 1;
            }

            return count;
        }

        return 0;
    }

    public TodoReminder getReminder() {
        if (context == null || board == null || store == null) {
            return null;
        }

        String me = context.getSession().getUserId();
        BoardMember u = store.getMemberByUserId(me);
        if (u == null) {
            return null;
        }

        if (board.getRemindersCount() > 0) {
            for (ReminderMessage rm : board.getRemindersList()) {
                if (rm.getDeleted()) {
                    continue;
                }

                if (rm.getTargetId() == u.getId()) {
                    TodoReminder link = new TodoReminder(context);
                    link.setFirst(store);
                    link.setLink(rm);
                    return link;
                }
            }
        }

        return null;
    }

    /**
     * True when the link targets the current session user's member in the store; false when
     * unbound or when the user is not a member.
     */
    public boolean isLinkedTo(TodoReminder link) {
        if (link == null)
            return false;

        if (context == null || board == null || store == null) {
            return false;
        }

        String me = context.getSession().getUserId();
        BoardMember u = store.getMemberByUserId(me);
        if (u == null) {
            return false;
        }

        return (link.getLinkTarget() == u.getId());
    }

    /**
     * The rating is stored as a string and parsed, so "4.5" gives 4.5f; a non-numeric rating
     * throws NumberFormatException.
     */
    public float getBoardRating() {
        if (board != null && board.hasRating()) {
            return Float.parseFloat(board.getRating());
        } else
            return 0.0f;
    }

    /**
     * Messages are immutable, so the snapshot is copied, changed and swapped in through setBoard;
     * with no snapshot, the result holds only this flag.
     */
    public void setLocked(boolean value) {
        TodoUpdate.Builder update = TodoUpdate.newBuilder();
        if (board != null) {
            update.mergeFrom(board);
        }

        update.setLocked(value);
        setBoard(update.build());
    }

    public void setHidden(boolean value) {
        TodoUpdate.Builder update = TodoUpdate.newBuilder();
        if (board != null) {
            update.mergeFrom(board);
        }

        update.setHidden(value);
        setBoard(update.build());
    }

    /**
     * Board id returned by getBoardId and passed to members built in getAssignee.
     */
    protected String id = null;
    protected TodoUpdate board = null;
    /**
     * Kept by clearBindings; only bindWithItem sets it.
     */
    protected BoardMember resolverItem = null;
    protected BoardResolver resolver = null;
    protected PageContext store = null;
    protected Object holder = null;
    protected float progress = 0;
    protected boolean loaded = false;
    protected String title = null;
    protected BinderSession context = null;

    private static final TagLogger log = TagLogger.forClass(TodoItem.class);
}
