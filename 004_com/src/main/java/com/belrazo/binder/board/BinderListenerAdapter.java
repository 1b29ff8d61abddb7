/*
 * Implements every BinderListener callback with an empty body, so a listener can extend it and
 * override only the events it cares about; it keeps no state and forwards nothing.
 */
package com.belrazo.binder.board;

import java.util.List;

public class BinderListenerAdapter implements BinderListener {

	/**
	 * Any callback that is not overridden silently drops its event: nothing is logged, queued or
	 * rethrown.
	 */
	@Override
	public void onLoadStarted() {
		
	}

	@Override
	public void onItemAdded(Page page) {
		
	}

	@Override
	public void onItemChanged(Page page) {
		
	}

	@Override
	public void onItemDeleted(Page page) {
		
	}

	@Override
	public void onLoadFinished() {
		
	}

	@Override
	public void onMemberAdded(BoardMember page) {
		
	}

	@Override
	public void onMemberChanged(BoardMember page) {
		
	}

	@Override
	public void onMemberDeleted(BoardMember page) {
		
	}

	@Override
	public void onSyncFinished() {
		
	}

	/**
	 * Failure callbacks have no shared fallback here, because onError does not route to onFailed
	 * or the reverse, so a subclass that wants all errors must override each (int, String)
	 * variant.
	 */
	@Override
	public void onError(int errorCode, String method) {
		
	}

	@Override
	public void onCancelled() {
		
	}

	@Override
	public void onFailed(int code, String method) {
		
	}

	@Override
	public void onPaused() {
		
	}

	@Override
	public void onTimeout(int code, String method) {
		
	}

	@Override
	public void onResumed() {
		
	}

	@Override
	public void onDenied(int code, String method) {
		
	}

	/**
	 * The listed pages are discarded unless this method is overridden; the list is neither read
	 * nor kept.
	 */
	@Override
	public void onItemsListed(List<Page> pageList, String method) {
		
	}

	@Override
	public void onFailedWithReason(int code, String method, String result) {
		
	}

	@Override
	public void onResult(String method, String result) {
		
	}
    
    @Override
    public void onUnauthorized(int code, String method) {
        
    }

	/**
	 * Progress values are not checked or changed here, so a total of zero reaches an override
	 * exactly as it was sent.
	 */
	@Override
	public void onProgress(long code, long method, Object result) {
		
	}

	@Override
	public void onSuccess(Object page) {
		
	}

	@Override
	public void onCompleted(Object page) {
		
	}

	@Override
	public void onUploadProgress(long code, long method, Object result) {
		
	}

	@Override
	public void onRetry(Object result) {
		
	}

	@Override
	public void onReject(Object result) {
		
	}

	@Override
	public void onFileAdded(Comment page) {
		
	}

	@Override
	public void onFileChanged(Comment page) {
		
	}

	@Override
	public void onFileDeleted(Comment page) {
		
	}

	@Override
	public void onPageAdded(FeedItem page) {
		
	}

	@Override
	public void onPageChanged(FeedItem page) {
		
	}

	@Override
	public void onPageDeleted(FeedItem page) {
		
	}

	@Override
	public void onPageScaled(FeedItem page, double method) {
		
	}

	@Override
	public void onPageSelected2(FeedItem page) {
		
	}

	@Override
	public void onPageLoaded(FeedItem page) {
		
	}

	@Override
	public void onPageProgress(FeedItem page, long code, long method) {
		
	}

	/**
	 * The String and int forms of each failure are independent overrides; handling only
	 * onFileFailed leaves onFileFailedWithCode ignored.
	 */
	@Override
	public void onFileFailed(String method, String result, Comment object) {
		
	}

	@Override
	public void onFileFailedWithCode(int code, String method, Comment object) {
		
	}

	@Override
	public void onPageFailed(String method, String result, FeedItem object) {
		
	}

	@Override
	public void onPageFailedWithCode(int code, String method, FeedItem object) {
		
	}

	@Override
	public void onPageUpdateFailed(String method, String result, FeedItem object) {
		
	}

	@Override
	public void onPageUpdateFailedWithCode(int code, String method,
			FeedItem object) {
		
	}

	@Override
	public void onEntryFailed(String method, String result, Attachment object) {
		
	}

	@Override
	public void onEntryFailedWithCode(int code, String method, Attachment entry) {
		
	}

	/**
	 * onEmpty and onCleared are separate no-ops; overriding one does not cover the other.
	 */
	@Override
	public void onEmpty() {
		
	}

	@Override
	public void onWarning(int code, String method) {
		
	}

	@Override
	public void onMemberRevoked(BoardMember page) {
		
	}

	@Override
	public void onClosed() {
		
	}

	@Override
	public void onItemProgress(Page item, long code, long method) {

	}

	@Override
	public void onItemUploadProgress(Page item, long code, long method) {
		
	}

	/**
	 * The enabled flag is ignored; no toggle state is stored.
	 */
	@Override
	public void onToggled(boolean enabled) {
		
	}

	@Override
	public void onReset() {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onPageSizeChanged(FeedItem page, int method, int code) {
		
	}

	@Override
	public void onConflict(int code, String method) {
		
	}

	@Override
	public void onMessage(String msg) {
		
	}

	@Override
	public void onItemFailed(int code, String method, Page item) {
		
	}

	@Override
	public void onItemNamed(String name, Page result) {

	}

	@Override
	public void onCleared() {
		
	}

	@Override
	public void onWaiting(int code, String method) {
		
	}

	@Override
	public void onNotice(String message) {
		
	}

	@Override
	public void onEntryProgress(Attachment item, long result, long method) {
		
	}

	/**
	 * The parameter is named page here and task in the interface; Java matches overrides by
	 * parameter types only, so the name has no effect.
	 */
	@Override
	public void onEntryAdded(Attachment page) {
		
	}

	@Override
	public void onEntryChanged(Attachment entry) {
		
	}

	@Override
	public void onFileRevoked(Comment page) {
		
	}

	@Override
	public void onFolderAdded(TodoItem file) {
		
	}

	@Override
	public void onFolderChanged(TodoItem file) {
		
	}

	@Override
	public void onFolderDeleted(TodoItem file) {
		
	}

	@Override
	public void onFinish2() {
		
	}

	/**
	 * Retry, throttle, idle and busy notices are dropped by default; a subclass that must show
	 * them has to override each one.
	 */
	@Override
	public void onRetrying(int retries, String method) {
		
	}

	@Override
	public void onIdle() {
		
	}

	@Override
	public void onBusy() {
		
	}

	@Override
	public void onThrottled(int code, String method) {
		
	}

	@Override
	public void onHint(String hint) {
		
	}

	@Override
	public void onAborted(int code, String method) {
		
	}

	@Override
	public void onDone(Object result) {
		
	}

	@Override
	public void onCancelledWith(Object result) {
		
	}

	@Override
	public void onDownloadProgress(long code, long method, Object result) {
		
	}

	@Override
	public void onSuspended(String method) {
		
	}

	/**
	 * Adding a method to BinderListener needs a matching override here, or this class no longer
	 * compiles.
	 */
	@Override
	public void onGone(int code, String method) {
		
	}

}
