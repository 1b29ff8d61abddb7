package com.belrazo.binder.board;

/**
 * Events of one page held by a BasePageHolder: its elements, its comments, the transfers of its
 * resources and the page editor. PageManager fires them and UiThreadListener forwards them to the
 * main thread.
 */
public interface PageHolderCallback {

    /**
     * The page turned dirty, or its upload completed.
     */
    void onChanged();

    /**
     * The number of comments on the page changed (net, once per refresh).
     */
    void onCountChanged(int count);

    void onElementAdded(PageElement element);

    void onElementChanged(PageElement element);

    void onElementDeleted(PageElement element);

    void onCommentAdded(Comment comment);

    void onCommentChanged(Comment comment);

    void onCommentDeleted(Comment comment);

    /**
     * The server reset the page; no change of this refresh was applied.
     */
    void onReset();

    void onCommentLinked(String pageUrl, String thumbnailUrl, Comment comment);

    void onCommentFailed(int errorCode, String errorMessage, Comment comment);

    void onPageProgress(Page page, long received, long total);

    /**
     * Progress of -1 and -1 means the transfer was cancelled.
     */
    void onProgress(Object cookie, long written, long total);

    void onBoardRequestFailed(int errorCode, String errorMessage);

    void onEditorGranted();

    void onEditorRemoved();

    void onEditorError(int errorCode, String errorMessage);
}
