package com.belrazo.binder.board;

import java.util.List;

/**
 * Empty implementation of {@link BoardListener}; subclasses override only the callbacks they need.
 */
public class BoardListenerAdapter implements BoardListener {

    /**
     * Takes no argument, so an override that needs details must read the board state itself rather
     * than expect them here.
     */
    @Override
    public void boardUpdated() {

    }

    @Override
    public void boardPageCreated(PageItem newPage) {

    }

    @Override
    public void boardPageUpdated(PageItem updatedPage) {

    }

    @Override
    public void boardPageDeleted(PageItem deletedPage) {

    }

    /**
     * A separate overload from the one-argument boardPageUpdated; overriding one form does not
     * catch calls to the other, so a subclass that cares about both must override both.
     */
    @Override
    public void boardPageUpdated(PageItem updatedPage, PageGroupItem fromPageGroup) {

    }

    @Override
    public void boardPageOrderUpdated() {

    }

    @Override
    public void boardUserCreated(UserProfile newUser) {

    }

    @Override
    public void boardUserUpdated(UserProfile updatedUser) {

    }

    @Override
    public void boardUserDeleted(UserProfile deletedUser) {

    }

    /**
     * Success and failure form one request outcome; a subclass that marks a request as pending
     * should override both halves, or a failure leaves it waiting forever.
     */
    @Override
    public void onBoardRequestSuccess() {

    }

    @Override
    public void onBoardRequestFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardPageCopyRequestSuccess() {

    }

    @Override
    public void onBoardPageCopyRequestFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardPageMoveRequestSuccess() {

    }

    @Override
    public void onBoardPageMoveRequestFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardMemberRequestSuccess() {

    }

    @Override
    public void onBoardMemberRequestFailed(int error, String errorMessage) {

    }

    /**
     * Results arrive as three separate lists plus the searched board and a string; this body reads
     * none of them, so nothing is kept unless a subclass stores it.
     */
    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> items,
                                            BoardItem3 brd, String more) {

    }

    /**
     * The failure hands back the board and keyword, which lets a listener with several searches in
     * flight tell which one failed.
     */
    @Override
    public void onBoardSearchRequestFailed(int error, String errorMessage, BoardItem3 brd, String keyword) {

    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String brandedUrl, String viewUrl, String chatId) {

    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int error, String errorMessage) {

    }

    /**
     * Progress comes as a progress and total pair of longs; an override that shows a percentage
     * must guard a total of zero, for example 50 of 200 gives 25 percent.
     */
    @Override
    public void onConvertUploadProgress(long progress, long total, Object context) {

    }

    @Override
    public void onConvertUploadComplete(Object context) {

    }

    @Override
    public void onConvertUploadFailed(Object context) {

    }

    @Override
    public void onConvertProgress(long progress, long total, Object context) {

    }

    @Override
    public void onConvertSuccess(Object context) {

    }

    @Override
    public void onConvertFailed(Object context) {

    }


    public void onGroupBinderRequestSuccess() {

    }

    public void onGroupBinderRequestFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardCommentCreate(PageComment comment) {

    }

    @Override
    public void onBoardCommentUpdate(PageComment comment) {

    }

    @Override
    public void onBoardCommentDelete(PageComment comment) {

    }

    @Override
    public void boardFeedCreated(FeedItem newFeed) {
    }

    @Override
    public void boardFeedUdpated(FeedItem updatedFeed) {

    }

    @Override
    public void boardFeedDeleted(FeedItem deletedFeed) {

    }

    /**
     * Upload progress for a feed arrives as one double rather than a completed and total pair,
     * unlike the page and resource progress callbacks.
     */
    @Override
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem feed, double progress) {

    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem feed) {

    }

    public void boardResourcesUploadPathReadyWithFeed(FeedItem feed) {

    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {

    }

    /**
     * Takes no argument; an override has to fetch the feeds itself.
     */
    public void boardFeedsArrayReady() {

    }

    @Override
    public void feedResourceReady(FeedItem feed) {

    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem feedItem, long completed, long total) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String brandedUrl, String viewUrl, PageComment pageComment) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int error, String errorMessage,
                                                         PageComment pageComment) {

    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String brandedUrl, String viewUrl, String chatId,
                                                  FeedItem feedItem) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int error, String errorMessge, FeedItem feedItem) {

    }

    /**
     * Overloaded by the BoardResource form below; each form is its own callback and must be
     * overridden separately.
     */
    @Override
    public void onResourcePublicViewUrlRequestSuccess(String brandedUrl, String viewUrl, String chatId,
            FeedItem feedItem) {
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int error, String errorMessge,
            FeedItem feedItem) {

    }

    /**
     * The string order differs from the FeedItem overload: here the first string is url and the
     * second brandedUrl, so an override must read them by position accordingly.
     */
    @Override
    public void onResourcePublicViewUrlRequestSuccess(String url, String brandedUrl, String chatId,
                                                      BoardResource resource) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int error, String errorMessage, BoardResource resource) {

    }

    @Override
    public void onCopyBoardResourceSuccess() {

    }

    @Override
    public void onCopyBoardResourceFailed(int error, String errorMessage) {

    }

    @Override
    public void onUserPresenceChanged(UserProfile userInfo) {

    }

    @Override
    public void onBoardThumbnailUpdated() {

    }

    /**
     * Completed and total are longs, so large transfers do not overflow; divide as long or double,
     * not int.
     */
    @Override
    public void onResourceDownloadProgress(PageItem pageItem, long completed, long total) {

    }

    @Override
    public void onResourceUploadProgress(PageItem pageItem, long completed, long total) {

    }

    @Override
    public void onResourceUploaded(PageItem pageItem) {

    }

    @Override
    public void onBoardLoadSuccess(boolean loaded) {

    }

    @Override
    public void onBoardLoadFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardUpToDate() {

    }

    /**
     * Counts here are ints, unlike the long counts of the other progress callbacks.
     */
    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feed, int completed, int total) {

    }

    /**
     * Download progress for a feed comes as a float, while upload progress for a feed comes as a
     * double.
     */
    public void boardResourceDownloadProgressUpdateWithFeed(FeedItem feed, float progress) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String brandedUrl) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int error, String errorMessage, PageItem page) {
    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String brandedUrl, PageItem page) {
    }

    @Override
    public void onMeetInfoUpdated() {
    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String token) {

    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource resource, long progress, long total) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource resource) {

    }

    public void onBoardResourceDownloadFailed(BoardResource resource) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment newPageComment) {

    }

    @Override
    public void onBoardTodoCreated(BoardItem todo) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem todo) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem todo) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int error, String errorMessage) {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String brandedUrl) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int error, String errorMessage) {

    }

    @Override
    public void onRecordingUploadComplete(Object context) {

    }

    @Override
    public void onRecordingUploadFailed(Object context) {

    }

    @Override
    public void onRecordingUploadProgress(long progress, long total, Object context) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String token) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int error, String errorMessage) {

    }

    @Override
    public void boardFolderCreated(BoardNode brdNode) {

    }

    @Override
    public void boardFolderUpdated(BoardNode brdNode) {

    }

    @Override
    public void boardFolderDeleted(BoardNode brdNode) {

    }

    @Override
    public void onBoardFolderCreatedSuccess(BoardNode boardNode) {

    }

    @Override
    public void onBoardFolderCreatedFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode boardNode) {

    }

    /**
     * The node comes first, then code, then message.
     */
    @Override
    public void onBoardFolderUpdatedFailed(BoardNode boardNode, int error, String errorMessage) {

    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode boardNode) {

    }

    /**
     * Unlike the updated variant, the message precedes the code here, so an override must keep
     * this exact order of parameters.
     */
    @Override
    public void onBoardFolderDeletedFailed(BoardNode boardNode, String errorMessage, int error) {

    }

    public void onBoardFileCreatedSuccess() {

    }

    public void onBoardFileCreatedFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem newPg) {

    }

    /**
     * The message comes before the code, matching the folder deleted failure rather than the
     * folder updated one.
     */
    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem newPg, String errorMessage, int error) {

    }

    public void onBoardFileDeletedSuccess() {

    }

    public void onBoardFileDeletedFailed(int error, String errorMessage) {

    }

    @Override
    public void boardFileCreated(PageGroupItem pgi) {

    }

    @Override
    public void boardFileUpdated(PageGroupItem pgi) {

    }

    @Override
    public void boardFileDeleted(PageGroupItem pgi) {

    }

    @Override
    public void boardFileOrderUpdated(BoardNode boardNode) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String brandedUrl, String viewUrl) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int error, String errorMessage) {

    }

    @Override
    public void onBoardFileCopyRequestSuccess() {

    }

    @Override
    public void onBoardFileCopyRequestFailed(int error, String errorMessage) {

    }

    /**
     * The moved-file success reports a board while the copy success reports nothing.
     */
    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 board) {

    }

    /**
     * The source board comes back with the failure, then message, then code.
     */
    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 sourceBoard, String errorMessage, int error) {

    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {

    }

    @Override
    public void onBoardFileDeleteRequestFailed(int error, String errorMessage) {

    }

    /**
     * Tag changes are reported with a BoardInfo value rather than a tag object.
     */
    @Override
    public void boardTagCreated(BoardInfo boardInfo) {

    }

    @Override
    public void boardTagDeleted(BoardInfo boardInfo) {

    }

    @Override
    public void boardTagUpdated(BoardInfo boardInfo) {

    }

    @Override
    public void onBoardTagCreateRequestSuccess() {

    }

    /**
     * As with every callback in this class, an unhandled failure here is ignored unless a subclass
     * overrides it.
     */
    @Override
    public void onBoardTagCreateRequestFailed(int error, String errorMessage) {

    }

}
