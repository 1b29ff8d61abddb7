package com.belrazo.binder.board;

import java.util.List;

/**
 * Board callbacks
 */
public interface BoardListener {

    /**
     * The board basic information been changed
     */
    void boardUpdated();
    
    /**
     * The page is created 
     * @param page
     */
    void boardPageCreated(PageItem page);
    
    /**
     * The page is updated 
     * @param page
     */
    void boardPageUpdated(PageItem page);
    
    /**
     * The page is deleted 
     * @param page
     */
    void boardPageDeleted(PageItem page);
    
    /**
     * Overload of boardPageUpdated(PageItem) that also carries the page's file. Implementers must
     * provide both. There are no default methods here, so every method added to this interface
     * forces a change in each implementer.
     */
    void boardPageUpdated(PageItem pageItem, PageGroupItem pageGroupItem);

    /**
     * The page order is updated
     */
    void boardPageOrderUpdated();

    /**
     * A user member been added into board
     * @param profile
     */
    void boardUserCreated(UserProfile profile);
    
    /**
     * The user within board is updated 
     * @param profile
     */
    void boardUserUpdated(UserProfile profile);
    
    /**
     * The user been removed from board
     * @param profile
     */
    void boardUserDeleted(UserProfile profile);
    /**
     * Board Request success callback
     */
    void onBoardRequestSuccess();

    /**
     * Board Request failed callback
     * @param Code
     * @param Msg
     */
    void onBoardRequestFailed(int Code, String Msg);
    /**
     *  Page Copy Request success callback
     */
    void onBoardPageCopyRequestSuccess();
    /**
     *  Page copy request failed callback
     * @param Code
     * @param Msg
     */
    void onBoardPageCopyRequestFailed(int Code, String Msg);
    /**
     *  Page Move Request success callback
     */
    void onBoardPageMoveRequestSuccess();
    /**
     * Page move requset failed callback
     * @param Code
     * @param Msg
     */
    void onBoardPageMoveRequestFailed(int Code, String Msg);

    /**
     * Manage board member request success callback
     */
    void onBoardMemberRequestSuccess();
    /**
     * Manage board member request failed callback
     * @param Code
     * @param Msg
     */
    void onBoardMemberRequestFailed(int Code, String Msg);
    /**
     * Search board request success callback
     */
    void onBoardSearchRequestSuccess(List<FeedItem> feeds, List<PageItem> pageItems, List<BoardItem> todos,
                                     BoardItem3 boardSession3, String searchText);

    /**
     * Search board request failed callback
     * @param Code
     * @param Msg
     */
    void onBoardSearchRequestFailed(int Code, String Msg, BoardItem3 boardSession3, String searchText);

    /**
     * Create Public view url success callback
     */
    void onBoardRequestPublicViewUrlSuccess(String publicUrl, String host, String path);

    /**
     * Create Public view url failed callback
     * @param Code
     * @param Msg
     */
    void onBoardRequestPublicViewUrlFailed(int Code, String Msg);

    /**
     * UserData is typed Object, so the listener must cast it, and a cast to the wrong type throws
     * ClassCastException.
     */
    void onConvertUploadProgress(long Cur, long Total, Object UserData);
    void onConvertUploadComplete(Object UserData);
    void onConvertUploadFailed(Object UserData);

    /**
     * Separate from the upload callbacks above, with the same Cur/Total and untyped UserData.
     */
    void onConvertProgress(long Cur, long Total, Object UserData);
    void onConvertSuccess(Object UserData);
    void onConvertFailed(Object UserData);

    /**
     * @param comment
     */
    void onBoardCommentCreate(PageComment comment);

    /**
     * @param comment
     */
    void onBoardCommentUpdate(PageComment comment);

    /**
     * @param comment
     */
    void onBoardCommentDelete(PageComment comment);

    /**
     * Board feed created
     * @param feedItem
     */
    void boardFeedCreated(FeedItem feedItem);

    /**
     * Board Feed updated
     * @param feedItem
     */
    void boardFeedUdpated(FeedItem feedItem);

    /**
     * Board Feed deleted
     * @param feedId
     */
    void boardFeedDeleted(FeedItem feedId);

    /**
     * Board resource upload progress
     * @param feedItem
     * @param progress
     */
    void boardResourceUploadProgresUpdateWithFeed(FeedItem feedItem, double progress);

    /**
     * Gives no code or message, unlike most failure callbacks.
     */
    void boardResourceUploadFailedWithFeed(FeedItem feedItem);

    /**
     * Has no arguments, so this call alone does not say which upload hit the limit.
     */
    void onResourceUploadExceedMonthlyLimitation();

    /**
     * The feed resource is ready
     * @param feedItem
     */
    void feedResourceReady(FeedItem feedItem);

    /**
     * One of three download-progress callbacks, keyed by FeedItem here and by PageItem and
     * BoardResource below. A listener tracking downloads handles all three.
     */
    void onResourceFeedDownloadProgress(FeedItem feedItem, long Cur, long Total);

    void onMediaCommentPublicViewUrlRequestSuccess(String publicUrl, String token, PageComment comment);

    void onMediaCommentPublicViewUrlRequestFailed(int Code, String Msg, PageComment comment);

    void onPagePublicViewUrlRequestSuccess(String publicUrl, String host, String path, FeedItem feedItem);

    void onPagePublicViewUrlRequestFailed(int Code, String Msg, FeedItem feedItem);

    void onResourcePublicViewUrlRequestSuccess(String publicUrl, String host, String path, FeedItem feedId);

    void onResourcePublicViewUrlRequestFailed(int Code, String Msg, FeedItem item);

    /**
     * Overloads the FeedItem variant above by the last parameter's type. A call passing a bare
     * null there is ambiguous and does not compile without a cast.
     */
    void onResourcePublicViewUrlRequestSuccess(String publicUrl, String host, String path, BoardResource resource);

    /**
     * Same overload rule as the success variant: a bare null last argument needs a cast.
     */
    void onResourcePublicViewUrlRequestFailed(int Code, String Msg, BoardResource resource);

    void onCopyBoardResourceSuccess();

    void onCopyBoardResourceFailed(int Code, String Msg);

    void onUserPresenceChanged(UserProfile userProfile);

    void onBoardThumbnailUpdated();

    void onResourceDownloadProgress(PageItem pageItem, long Cur, long Total);

    void onResourceUploadProgress(PageItem pageItem, long Cur, long Total);

    void onResourceUploaded(PageItem pageItem);

    void onBoardLoadSuccess(boolean isCache);

    void onBoardLoadFailed(int Code, String Msg);

    void onBoardUpToDate();

    /**
     * current and total are int here, not the long Cur/Total used by the other progress callbacks.
     */
    void boardResourcePushPagesWithFeed(FeedItem feed, int current, int total);

    void onBoardRequestPublicDownloadUrlFailed(int code, String errorMsg);
    void onBoardRequestPublicDownloadUrlSuccess(String url);
    void onBoardPageNotePublicDownloadUrlRequestFailed(int code, String errorMsg, PageItem page);
    void onBoardPageNotePublicDownloadUrlRequestSuccess(String url, PageItem page);

    void onMeetInfoUpdated();

    void onBoardRequestInvitationTokenFailed(int errorCode, String errorMsg);

    void onBoardRequestInvitationTokenSuccess(String invitationToken);

    void onBoardResourceDownloadProgress(BoardResource resource, long Cur, long Total);

    void onBoardResourceDownloadCompleted(BoardResource resource);

    void onBoardCommentUploadedSuccess(PageComment comment);

    void onBoardTodoCreated(BoardItem todo);

    void onBoardTodoUpdated(BoardItem todo);

    void onBoardTodoDeleted(BoardItem todo);

    void onBoardTodoRequestSuccess();

    void onBoardTodoRequestFailed(int errorCode, String errorMsg);

    void boardTodoOrderUpdate();

    void onBoardEmailPublicViewUrlSuccess();

    void onBoardEmailPublicViewUrlFailed(int errorCode, String errorMsg);

    void onBoardRequestRecordingPublicViewUrlSuccess(String url);

    void onBoardRequestRecordingPublicViewUrlFailed(int Code, String Msg);

    void onRecordingUploadComplete(Object UserData);

    void onRecordingUploadFailed(Object UserData);

    void onRecordingUploadProgress(long Cur, long Total, Object UserData);

    void onBoardRequestUploadAccessTokenSuccess(String accessToken);

    void onBoardRequestUploadAccessTokenFailed(int Code, String Msg);

    /************************
     * * * Board File Manager
     ************************/
    void boardFolderCreated(BoardNode folder);

    void boardFolderUpdated(BoardNode folder);

    void boardFolderDeleted(BoardNode folder);

    void onBoardFolderCreatedSuccess(BoardNode folder);

    void onBoardFolderCreatedFailed(int code, String errorMsg);

    void onBoardFolderUpdatedSuccess(BoardNode folder);

    /**
     * Unlike onBoardFolderCreatedFailed, this gets the folder as well.
     */
    void onBoardFolderUpdatedFailed(BoardNode folder, int code, String errorMsg);

    void onBoardFolderDeletedSuccess(BoardNode folder);

    /**
     * The message comes before the code here, the reverse of onBoardFolderCreatedFailed.
     */
    void onBoardFolderDeletedFailed(BoardNode folder, String errorMsg, int errorCode);

    void onBoardFileUpdatedSuccess(PageGroupItem fileItem);

    /**
     * Message before code, as in onBoardFolderDeletedFailed.
     */
    void onBoardFileUpdatedFailed(PageGroupItem fileItem, String errorMsg, int errorCode);

    void boardFileCreated(PageGroupItem fileItem);

    void boardFileUpdated(PageGroupItem fileItem);

    void boardFileDeleted(PageGroupItem fileItem);

    void boardFileOrderUpdated(BoardNode folder);

    void onBoardFileFolderRequestPublicViewUrlSuccess(String publicUrl, String host);

    void onBoardFileFolderRequestPublicViewUrlFailed(int Code, String Msg);

    void onBoardFileCopyRequestSuccess();

    void onBoardFileCopyRequestFailed(int Code, String Msg);

    void onBoardFileMoveRequestSuccess(BoardItem3 boardItem);

    /**
     * Message before code, and the board involved in the move is passed first.
     */
    void onBoardFileMoveRequestFailed(BoardItem3 boardItem, String errorMsg, int errorCode);

    void onBoardFileDeleteRequestSuccess();

    void onBoardFileDeleteRequestFailed(int Code, String Msg);

    /**
     * Named tagName but typed BoardInfo.
     */
    void boardTagCreated(BoardInfo tagName);

    void boardTagDeleted(BoardInfo tagName);

    void boardTagUpdated(BoardInfo tagName);

    void onBoardTagCreateRequestSuccess();

    void onBoardTagCreateRequestFailed(int Code, String Msg);
}
