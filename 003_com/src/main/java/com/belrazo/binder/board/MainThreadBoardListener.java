/*
 * Relays BoardListener callbacks to a wrapped listener without calling it inline: each method
 * captures its arguments in an anonymous Runnable and hands it to the shared MainThreadExecutor
 * instance, and the wrapped listener is invoked only when that Runnable runs. The wrapped listener
 * is the only state. It is set by the constructor, can be replaced through setListener, and is
 * read once when an event arrives and again when its Runnable runs. So events queued before a swap
 * reach whichever listener is current at run time, and events queued before setListener(null) are
 * dropped. Most methods skip posting when no listener is set; the rest post unconditionally and
 * rely only on the run-time check.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

import java.util.List;

/**
 * Implements BoardListener only to relay. Every override here forwards to the same-named method on
 * the wrapped listener with the same arguments, in the order they arrived, and adds no logic of
 * its own.
 */
public class MainThreadBoardListener implements BoardListener {

    /**
     * Wrapped listener that receives every relayed call. Null means events are dropped, either
     * before posting or inside the Runnable. It is protected, so subclasses can read or replace it
     * directly without going through setListener.
     */
    protected BoardListener listener = null;

    /**
     * Null is accepted here. Until setListener supplies a listener, methods with an early check
     * post nothing, and the others post a Runnable that does nothing.
     */
    public MainThreadBoardListener(BoardListener listener) {
        this.listener = listener;
    }

    /**
     * Also affects Runnables already queued, because each one re-reads this field when it runs.
     * For example, if boardUpdated has posted but its Runnable has not yet run, setting null means
     * no listener receives that event, and setting listener B delivers it to B instead of the old
     * listener.
     */
    public void setListener(BoardListener listener) {
        this.listener = listener;
    }

    /**
     * Template for the checked callbacks: test the field, wrap the call in a Runnable, post it,
     * then test again inside run.
     */
    @Override
    public void boardUpdated() {
        // Early return: no Runnable is created or queued while no listener is set. Events that
        // arrive in that window are lost, not buffered for a later listener.
        if (listener == null)
            return;

        // The wrapper never calls the listener itself. The call happens inside this Runnable
        // whenever the executor's shared instance runs it.
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Re-checks and re-reads the field at run time because setListener may have
                // changed it after the early check. Without this, a null set in between would
                // cause a NullPointerException here.
                if (listener != null) listener.boardUpdated();
            }
        });
    }

    /**
     * page is declared final so the anonymous Runnable can capture it. The listener receives the
     * same PageItem object, not a copy, so any changes made to it after this call are what the
     * listener sees.
     */
    @Override
    public void boardPageCreated(final PageItem page) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardPageCreated(page);
            }
        });
    }

    @Override
    public void boardPageUpdated(final PageItem page) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardPageUpdated(page);
            }
        });
    }

    /**
     * Unlike boardPageCreated, this posts without the early null check, so a Runnable is queued
     * even while the field is null. If listener B is set before that Runnable runs, B still
     * receives the deletion. A created event that arrived while the field was null was never
     * queued, so B never sees it.
     */
    @Override
    public void boardPageDeleted(final PageItem page) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardPageDeleted(page);
            }
        });
    }

    /**
     * Overload of boardPageUpdated that also carries the PageGroupItem and forwards to the
     * matching two-argument method on the listener. Only the single-argument form checks for a
     * listener before posting.
     */
    @Override
    public void boardPageUpdated(final PageItem page, final PageGroupItem pageGroup) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardPageUpdated(page, pageGroup);
            }
        });
    }

    /**
     * Carries no arguments, so the listener has to read the current order from elsewhere when the
     * Runnable runs, not as of the moment this was posted.
     */
    @Override
    public void boardPageOrderUpdated() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardPageOrderUpdated();
            }
        });
    }

    /**
     * The user callbacks capture the UserProfile reference and use the same check, post and
     * re-check pattern as the page callbacks.
     */
    @Override
    public void boardUserCreated(final UserProfile user) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardUserCreated(user);
            }
        });
    }

    @Override
    public void boardUserUpdated(final UserProfile user) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardUserUpdated(user);
            }
        });
    }

    @Override
    public void boardUserDeleted(final UserProfile user) {
        // If the listener is swapped between posting and running, the new listener receives a
        // deletion for a user it may never have seen as created.
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardUserDeleted(user);
            }
        });
    }

    @Override
    public void onBoardRequestSuccess() {
        // Success callbacks without arguments still post a Runnable, so the listener learns of
        // success only after earlier posted events have been handed to the executor.
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardRequestSuccess();
            }
        });
    }

    /**
     * errCode and message are forwarded unchanged. This class does not interpret the code, and
     * null or empty messages pass through as they are.
     */
    @Override
    public void onBoardRequestFailed(final int errCode, final String message) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardRequestFailed(errCode, message);
            }
        });
    }

    @Override
    public void onBoardPageCopyRequestSuccess() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardPageCopyRequestSuccess();
            }
        });
    }

    /**
     * Copy and move outcomes for pages follow the same pattern, one success and one failure
     * callback each, and are relayed independently of one another.
     */
    @Override
    public void onBoardPageCopyRequestFailed(final int errCode, final String message) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardPageCopyRequestFailed(errCode, message);
            }
        });
    }

    @Override
    public void onBoardPageMoveRequestSuccess() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardPageMoveRequestSuccess();
            }
        });
    }

    @Override
    public void onBoardPageMoveRequestFailed(final int errCode, final String message) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardPageMoveRequestFailed(errCode, message);
            }
        });
    }

    /**
     * Member request outcomes are relayed the same way. Nothing here pairs a success with a
     * failure or suppresses one after the other.
     */
    @Override
    public void onBoardMemberRequestSuccess() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardMemberRequestSuccess();
            }
        });
    }

    @Override
    public void onBoardMemberRequestFailed(final int errCode, final String message) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardMemberRequestFailed(errCode, message);
            }
        });
    }

    /**
     * All five arguments are captured together in one Runnable, so the listener receives feeds,
     * pages, tasks, board and keyword from a single call. The three lists are the caller's own
     * List objects, so additions or removals the caller makes after this returns are visible when
     * the listener reads them.
     */
    @Override
    public void onBoardSearchRequestSuccess(final List<FeedItem> feeds, final List<PageItem> pages, final List<BoardItem> tasks, final BoardItem3 board, final String keyword) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardSearchRequestSuccess(feeds, pages, tasks, board, keyword);
            }
        });
    }

    @Override
    public void onBoardSearchRequestFailed(final int errCode, final String message, final BoardItem3 board, final String keyword) {
        // board and keyword travel with the failure as well, so the listener can tell which search
        // failed. They are forwarded as received.
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardSearchRequestFailed(errCode, message, board, keyword);
            }
        });
    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(final String viewUrl, final String shareUrl, final String imageUrl) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardRequestPublicViewUrlSuccess(viewUrl, shareUrl, imageUrl);
            }
        });
    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(final int errCode, final String msg) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardRequestPublicViewUrlFailed(errCode, msg);
            }
        });
    }

    /**
     * converted and total are longs copied into the Runnable when this is called, so each call
     * keeps its own numbers. For example, calls with 10 of 100 and then 50 of 100 queue two
     * separate Runnables. Nothing here merges, throttles or drops intermediate progress, and no
     * percentage is computed.
     */
    @Override
    public void onConvertUploadProgress(final long converted, final long total, final Object payload) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConvertUploadProgress(converted, total, payload);
            }
        });
    }

    /**
     * payload is an opaque Object passed through untouched. Its meaning is whatever the code
     * raising the event and the listener share.
     */
    @Override
    public void onConvertUploadComplete(final Object payload) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConvertUploadComplete(payload);
            }
        });
    }

    @Override
    public void onConvertUploadFailed(final Object payload) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConvertUploadFailed(payload);
            }
        });
    }

    /**
     * The conversion-progress callbacks mirror the convert-upload ones: the same argument shapes,
     * relayed separately, with no link between the two sequences here.
     */
    @Override
    public void onConvertProgress(final long converted, final long total, final Object payload) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConvertProgress(converted, total, payload);
            }
        });
    }

    @Override
    public void onConvertSuccess(final Object payload) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConvertSuccess(payload);
            }
        });
    }

    @Override
    public void onConvertFailed(final Object payload) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConvertFailed(payload);
            }
        });
    }

    /**
     * The comment callbacks are guarded twice like the user callbacks. PageComment is passed by
     * reference.
     */
    @Override
    public void onBoardCommentCreate(final PageComment comment) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardCommentCreate(comment);
            }
        });
    }

    @Override
    public void onBoardCommentUpdate(final PageComment comment) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardCommentUpdate(comment);
            }
        });
    }

    @Override
    public void onBoardCommentDelete(final PageComment comment) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardCommentDelete(comment);
            }
        });
    }

    @Override
    public void boardFeedCreated(final FeedItem feed) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFeedCreated(feed);
            }
        });
    }

    @Override
    public void boardFeedUdpated(final FeedItem feed) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFeedUdpated(feed);
            }
        });
    }

    @Override
    public void boardFeedDeleted(final FeedItem feed) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFeedDeleted(feed);
            }
        });
    }

    /**
     * progress is a double captured by value. This method does not clamp or validate its range
     * before forwarding.
     */
    @Override
    public void boardResourceUploadProgresUpdateWithFeed(final FeedItem feed, final double progress) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardResourceUploadProgresUpdateWithFeed(feed, progress);
            }
        });
    }

    @Override
    public void boardResourceUploadFailedWithFeed(final FeedItem feed) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardResourceUploadFailedWithFeed(feed);
            }
        });
    }

    /**
     * Forwards the same FeedItem the caller passed. Whether its resource can still be used when
     * the listener runs depends on the caller, not on this class.
     */
    @Override
    public void feedResourceReady(final FeedItem feed) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.feedResourceReady(feed);
            }
        });
    }

    /**
     * Argument order here puts the FeedItem first and then downloaded and total, whereas the
     * convert-progress callbacks put the counts first and the payload last. Each method forwards
     * in its own declared order.
     */
    @Override
    public void onResourceFeedDownloadProgress(final FeedItem feed, final long downloaded, final long total) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onResourceFeedDownloadProgress(feed, downloaded, total);
            }
        });
    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(final String webViewUrl, final String shareUrl, final PageComment comment) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onMediaCommentPublicViewUrlRequestSuccess(webViewUrl, shareUrl, comment);
            }
        });
    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(final int errCode, final String msg, final PageComment comment) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onMediaCommentPublicViewUrlRequestFailed(errCode, msg, comment);
            }
        });
    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(final String webViewUrl, final String shareUrl, final String imageUrl, final FeedItem feedItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPagePublicViewUrlRequestSuccess(webViewUrl, shareUrl, imageUrl, feedItem);
            }
        });
    }

    @Override
    public void onPagePublicViewUrlRequestFailed(final int errCode, final String msg, final FeedItem feedItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPagePublicViewUrlRequestFailed(errCode, msg, feedItem);
            }
        });
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(final String webViewUrl, final String shareUrl, final String imageUrl, final FeedItem feedItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onResourcePublicViewUrlRequestSuccess(webViewUrl, shareUrl, imageUrl, feedItem);
            }
        });
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(final int errCode, final String msg, final FeedItem feedItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onResourcePublicViewUrlRequestFailed(errCode, msg, feedItem);
            }
        });
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(final String webViewUrl, final String shareUrl, final String imageUrl, final BoardResource resource) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResourcePublicViewUrlRequestSuccess(webViewUrl, shareUrl, imageUrl, resource);
            }
        });

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(final int errCode, final String msg, final BoardResource resource) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResourcePublicViewUrlRequestFailed(errCode, msg, resource);
            }
        });

    }

    @Override
    public void onCopyBoardResourceSuccess() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onCopyBoardResourceSuccess();
            }
        });

    }

    @Override
    public void onCopyBoardResourceFailed(final int errCode, final String msg) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onCopyBoardResourceFailed(errCode, msg);
            }
        });
    }

    @Override
    public void onUserPresenceChanged(final UserProfile userProfile) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onUserPresenceChanged(userProfile);
            }
        });

    }

    @Override
    public void onBoardThumbnailUpdated() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardThumbnailUpdated();
            }
        });

    }

    /**
     * Page resource progress passes the PageItem with downloaded and total. These are captured as
     * longs at call time, so a value that changes afterwards does not alter an event already
     * queued.
     */
    @Override
    public void onResourceDownloadProgress(final PageItem pageItem, final long downloaded, final long total) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onResourceDownloadProgress(pageItem, downloaded, total);
            }
        });
    }

    @Override
    public void onResourceUploadProgress(final PageItem pageItem, final long uploaded, final long total) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onResourceUploadProgress(pageItem, uploaded, total);
            }
        });
    }

    @Override
    public void onResourceUploaded(final PageItem pageItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onResourceUploaded(pageItem);
            }
        });
    }

    @Override
    public void onBoardLoadSuccess(final boolean cached) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardLoadSuccess(cached);
            }
        });
    }

    @Override
    public void onBoardLoadFailed(final int errCode, final String msg) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardLoadFailed(errCode, msg);
            }
        });
    }

    @Override
    public void onBoardUpToDate() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardUpToDate();
            }
        });
    }

    @Override
    public void boardResourcePushPagesWithFeed(final FeedItem feedItem, final int currentPages, final int totalPages) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.boardResourcePushPagesWithFeed(feedItem, currentPages, totalPages);
            }
        });
    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(final int errCode, final String msg) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardRequestPublicDownloadUrlFailed(errCode, msg);
            }
        });
    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(final String url) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardRequestPublicDownloadUrlSuccess(url);
            }
        });
    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(final int errCode, final String msg, final PageItem pageItem) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardPageNotePublicDownloadUrlRequestFailed(errCode, msg, pageItem);
            }
        });
    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(final String url, final PageItem pageItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardPageNotePublicDownloadUrlRequestSuccess(url, pageItem);
            }
        });
    }

    @Override
    public void onMeetInfoUpdated() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onMeetInfoUpdated();
            }
        });
    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResourceUploadExceedMonthlyLimitation();
            }
        });
    }

    @Override
    public void onBoardRequestInvitationTokenFailed(final int errCode, final String msg) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardRequestInvitationTokenFailed(errCode, msg);
            }
        });
    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(final String url) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardRequestInvitationTokenSuccess(url);
            }
        });
    }

    @Override
    public void onBoardResourceDownloadProgress(final BoardResource resource, final long downloaded, final long total) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardResourceDownloadProgress(resource, downloaded, total);
            }
        });
    }

    @Override
    public void onBoardResourceDownloadCompleted(final BoardResource resource) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardResourceDownloadCompleted(resource);
            }
        });
    }

    @Override
    public void onBoardCommentUploadedSuccess(final PageComment comment) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardCommentUploadedSuccess(comment);
            }
        });

    }

    @Override
    public void onBoardTodoCreated(final BoardItem todoItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardTodoCreated(todoItem);
            }
        });
    }

    @Override
    public void onBoardTodoUpdated(final BoardItem todoItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardTodoUpdated(todoItem);
            }
        });
    }

    @Override
    public void onBoardTodoDeleted(final BoardItem todoItem) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardTodoDeleted(todoItem);
            }
        });
    }

    @Override
    public void onBoardTodoRequestSuccess() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardTodoRequestSuccess();
            }
        });

    }

    @Override
    public void onBoardTodoRequestFailed(final int errCode, final String msg) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardTodoRequestFailed(errCode, msg);
            }
        });
    }

    @Override
    public void boardTodoOrderUpdate() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.boardTodoOrderUpdate();
            }
        });
    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardEmailPublicViewUrlSuccess();
            }
        });
    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(final int errCode, final String msg) {
        if (listener == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardEmailPublicViewUrlFailed(errCode, msg);
            }
        });
    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(final String viewUrl) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardRequestRecordingPublicViewUrlSuccess(viewUrl);
            }
        });
    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(final int errCode, final String msg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardRequestRecordingPublicViewUrlFailed(errCode, msg);
            }
        });
    }

    @Override
    public void onRecordingUploadComplete(final Object object) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRecordingUploadComplete(object);
            }
        });
    }

    @Override
    public void onRecordingUploadFailed(final Object object) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRecordingUploadFailed(object);
            }
        });
    }

    @Override
    public void onRecordingUploadProgress(final long uploaded, final long total, final Object object) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onRecordingUploadProgress(uploaded, total, object);
            }
        });
    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(final String token) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardRequestUploadAccessTokenSuccess(token);
            }
        });
    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(final int errCode, final String msg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onBoardRequestUploadAccessTokenFailed(errCode, msg);
            }
        });
    }

    @Override
    public void boardFolderCreated(final BoardNode folder) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFolderCreated(folder);
            }
        });
    }

    @Override
    public void boardFolderUpdated(final BoardNode folder) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFolderUpdated(folder);
            }
        });
    }

    @Override
    public void boardFolderDeleted(final BoardNode folder) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFolderDeleted(folder);
            }
        });
    }

    @Override
    public void onBoardFolderCreatedSuccess(final BoardNode folder) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFolderCreatedSuccess(folder);
            }
        });
    }

    @Override
    public void onBoardFolderCreatedFailed(final int errCode, final String message) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFolderCreatedFailed(errCode, message);
            }
        });
    }

    @Override
    public void onBoardFolderUpdatedSuccess(final BoardNode folder) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFolderUpdatedSuccess(folder);
            }
        });
    }

    @Override
    public void onBoardFolderUpdatedFailed(final BoardNode folder, final int errCode, final String message) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFolderUpdatedFailed(folder, errCode, message);
            }
        });
    }

    @Override
    public void onBoardFolderDeletedSuccess(final BoardNode folder) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFolderDeletedSuccess(folder);
            }
        });
    }

    @Override
    public void onBoardFolderDeletedFailed(final BoardNode folder, final String message, final int errCode) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFolderDeletedFailed(folder, message, errCode);
            }
        });
    }

    @Override
    public void onBoardFileUpdatedSuccess(final PageGroupItem file) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileUpdatedSuccess(file);
            }
        });
    }

    @Override
    public void onBoardFileUpdatedFailed(final PageGroupItem file, final String message, final int errCode) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileUpdatedFailed(file, message, errCode);
            }
        });
    }

    @Override
    public void boardFileCreated(final PageGroupItem file) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFileCreated(file);
            }
        });
    }

    @Override
    public void boardFileUpdated(final PageGroupItem file) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFileUpdated(file);
            }
        });
    }

    @Override
    public void boardFileDeleted(final PageGroupItem file) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFileDeleted(file);
            }
        });

    }

    @Override
    public void boardFileOrderUpdated(final BoardNode fileFolder) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardFileOrderUpdated(fileFolder);
            }
        });
    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(final String viewUrl, final String imageUrl) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileFolderRequestPublicViewUrlSuccess(viewUrl, imageUrl);
            }
        });
    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(final int errCode, final String message) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileFolderRequestPublicViewUrlFailed(errCode, message);
            }
        });
    }

    @Override
    public void onBoardFileCopyRequestSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileCopyRequestSuccess();
            }
        });
    }

    @Override
    public void onBoardFileCopyRequestFailed(final int errCode, final String message) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileCopyRequestFailed(errCode, message);
            }
        });
    }

    /**
     * The BoardItem3 is passed by reference. Its state at run time is what the listener sees.
     */
    @Override
    public void onBoardFileMoveRequestSuccess(final BoardItem3 item) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileMoveRequestSuccess(item);
            }
        });
    }

    @Override
    public void onBoardFileMoveRequestFailed(final BoardItem3 item, final String message, final int errCode) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileMoveRequestFailed(item, message, errCode);
            }
        });
    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileDeleteRequestSuccess();
            }
        });
    }

    @Override
    public void onBoardFileDeleteRequestFailed(final int errCode, final String message) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardFileDeleteRequestFailed(errCode, message);
            }
        });
    }

    @Override
    public void boardTagCreated(final BoardInfo item) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardTagCreated(item);
            }
        });
    }

    @Override
    public void boardTagDeleted(final BoardInfo item) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardTagDeleted(item);
            }
        });
    }

    @Override
    public void boardTagUpdated(final BoardInfo item) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.boardTagUpdated(item);
            }
        });
    }

    @Override
    public void onBoardTagCreateRequestSuccess() {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardTagCreateRequestSuccess();
            }
        });
    }

    @Override
    public void onBoardTagCreateRequestFailed(final int errCode, final String message) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onBoardTagCreateRequestFailed(errCode, message);
            }
        });
    }
}
