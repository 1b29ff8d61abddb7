package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;

import java.util.List;

/**
 * One opened to-do, as BinderFileSource.openFolder hands it out: the to-do itself (title, note,
 * due date, reminder and state are read as on any TodoItem), its attachments and activity feeds,
 * and the requests that change it. The int results are request codes; the changes come back
 * through the TodoListener given to openFolder.
 */
public abstract class BaseTodoManager extends TodoItem {

    public BaseTodoManager(BinderSession app) {
        super(app);
    }

    public abstract List<FeedItem> getFeeds();

    public abstract List<AttachmentItem> getAttachments();

    public abstract int setSubject(String subject);

    public abstract int setDescription(String description);

    public abstract int setDueDate(long dueDateMs);

    public abstract int setReminder(long reminderTimeMs);

    public abstract int setAssignee(BoardMember assignee);

    public abstract int addPages(List<Page> pages);

    public abstract int deleteAttachment(AttachmentItem attachment);

    public abstract Comment addComment(String text);

    public abstract int delete();
}
