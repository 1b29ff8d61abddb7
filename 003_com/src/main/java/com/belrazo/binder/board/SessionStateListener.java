/*
 * Callback interface for changes to a session. It covers status, reset and close, along with add,
 * remove and update events for users, pages, widgets and annotations, plus per-user presence,
 * scale and disconnect notices.
 */
package com.belrazo.binder.board;

public interface SessionStateListener {
    /**
     * Receives the int and the message as given. This interface fixes no range or meaning for
     * either value.
     */
    public void onStatusChanged(int present, String statusMsg);

    public void onSessionReset();

    public void onSessionClosed();

    public void onUserAdded(BoardSummary summary);

    public void onUserRemoved(BoardSummary summary);

    public void onUserUpdated(BoardSummary summary);

    public void onPageAdded(PageComment comment);

    public void onPageRemoved(PageComment comment);

    public void onPageUpdated(PageComment comment);

    public void onWidgetAdded(DocumentPageView pageView);

    public void onWidgetRemoved(DocumentPageView pageView);

    public void onWidgetUpdated(DocumentPageView pageView);

    public void onUserPresenceChanged(BoardSummary summary);

    public void onUserScaleChanged(BoardSummary summary, float scale);

    public void onUserDisconnected(BoardSummary summary);

    public void onAnnotationAdded(FeedItem item);

    public void onAnnotationRemoved(FeedItem item);

    public void onAnnotationUpdated(FeedItem item);
}
