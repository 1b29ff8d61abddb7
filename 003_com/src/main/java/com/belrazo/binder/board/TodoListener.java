package com.belrazo.binder.board;

/**
 * Callbacks of one to-do: its deletion and updates, and the changes of its attachments (with their
 * downloads), comments, reminders and feeds. UiThreadTaskListener hands them on to another
 * TodoListener on the main thread.
 */
public interface TodoListener {

    void onTodoDeleted();

    void onTodoUpdated();

    void onAttachmentAdded(AttachmentItem attachment);

    void onAttachmentUpdated(AttachmentItem attachment);

    void onAttachmentDeleted(AttachmentItem attachment);

    void onCommentAdded(Comment comment);

    void onCommentUpdated(Comment comment);

    void onCommentDeleted(Comment comment);

    void onReminderAdded(TodoReminder todoReminder);

    void onReminderUpdated(TodoReminder todoReminder);

    void onReminderDeleted(TodoReminder todoReminder);

    void onAttachmentDownloadStarted(AttachmentItem attachment);

    void onAttachmentDownloadProgress(AttachmentItem attachment, float readPercent);

    void onAttachmentDownloadFinished(AttachmentItem attachment);

    void onFeedAdded(FeedItem feedItem);

    void onFeedUpdated(FeedItem feedItem);

    void onFeedDeleted(FeedItem feedItem);
}
