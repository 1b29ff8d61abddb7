package com.belrazo.binder.board;

import java.util.List;

/*
*
* Interface for a listener object.
*
*/
public interface BinderListener {

    /**
     * Paired with onLoadFinished by name; nothing in this interface enforces that order.
     */
    public void onLoadStarted();

    public void onItemAdded(Page page);

    public void onItemChanged(Page page);

    public void onItemDeleted(Page page);

    public void onLoadFinished();

    public void onMemberAdded(BoardMember page);

    public void onMemberChanged(BoardMember page);

    public void onMemberDeleted(BoardMember page);

    public void onSyncFinished();

    /**
     * Many error paths share the (int, String) shape: onError, onFailed, onTimeout, onDenied,
     * onUnauthorized, onWarning, onConflict, onThrottled, onAborted and onGone. A listener that
     * wants every failure must handle each one separately.
     */
    public void onError(int errorCode, String method);

    public void onCancelled();

    public void onFailed(int code, String method);

    public void onPaused();

    public void onTimeout(int code, String method);

    public void onResumed();

    public void onDenied(int code, String method);

    public void onItemsListed(List<Page> pageList, String method);

    public void onFailedWithReason(int code, String method, String result);

    public void onResult(String method, String result);
    
    public void onUnauthorized(int code, String method);

    /**
     * Progress callbacks carry two long values and an Object; the item-specific variants further
     * down take the Page, FeedItem or Attachment first instead.
     */
    public void onProgress(long code, long method, Object result);
    public void onSuccess(Object page);
    public void onCompleted(Object page);
    public void onUploadProgress(long code, long method, Object result);
    public void onRetry(Object result);
    public void onReject(Object result);
    public void onFileAdded(Comment page);
    public void onFileChanged(Comment page);
    public void onFileDeleted(Comment page);
    public void onPageAdded(FeedItem page);
    public void onPageChanged(FeedItem page);
    public void onPageDeleted(FeedItem page);
    public void onPageScaled(FeedItem page, double method);
    public void onPageSelected2(FeedItem page);
    public void onPageLoaded(FeedItem page);
    public void onPageProgress(FeedItem page, long code, long method);
    /**
     * Failures for Comment, FeedItem and Attachment each come in two forms, one with a String pair
     * and one with an int code, and both put the failing object last.
     */
    public void onFileFailed(String method, String result, Comment object);
    public void onFileFailedWithCode(int code, String method, Comment object);
    public void onPageFailed(String method, String result, FeedItem object);
    public void onPageFailedWithCode(int code, String method, FeedItem object);
    public void onPageUpdateFailed(String method, String result, FeedItem object);
    public void onPageUpdateFailedWithCode(int code, String method, FeedItem object);
    public void onEntryFailed(String method, String result, Attachment object);
    public void onEntryFailedWithCode(int code, String method, Attachment entry);
    public void onEmpty();
    public void onWarning(int code, String method);
    public void onMemberRevoked(BoardMember page);
    public void onClosed();
    public void onItemProgress(Page item, long code, long method);
    public void onItemUploadProgress(Page item, long code, long method);
    public void onToggled(boolean enabled);
    public void onReset();
    public void onStop();
    public void onPageSizeChanged(FeedItem page, int method, int code);
    public void onConflict(int code, String method);
    public void onMessage(String msg);
    public void onItemFailed(int code, String method, Page item);
    public void onItemNamed(String name, Page result);
    public void onCleared();
    public void onWaiting(int code, String method);
    public void onNotice(String message);
    public void onEntryProgress(Attachment item, long result, long method);

    public void onEntryAdded(Attachment task);
    public void onEntryChanged(Attachment entry);
    public void onFileRevoked(Comment page);
    public void onFolderAdded(TodoItem file);
    public void onFolderChanged(TodoItem file);
    public void onFolderDeleted(TodoItem file);
    public void onFinish2();
    public void onRetrying(int retries, String method);
    public void onIdle();
    public void onBusy();
    public void onThrottled(int code, String method);
    public void onHint(String hint);
    public void onAborted(int code, String method);
    public void onDone(Object result);
    public void onCancelledWith(Object result);
    public void onDownloadProgress(long code, long method, Object result);
    public void onSuspended(String method);
    public void onGone(int code, String method);
}
