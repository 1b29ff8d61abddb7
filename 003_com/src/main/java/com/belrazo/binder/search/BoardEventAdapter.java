/*
 * Listens for board, binder-list and model events but acts on four of them: content search success
 * and failure, and binder search results and not-found. Each of these is passed on to the
 * SearchCallback given to the constructor, unless that callback is null. Every other listener
 * method has an empty body, so registering this object for one of the three listener types
 * delivers search outcomes and drops everything else. No state is kept besides the callback
 * reference.
 */
package com.belrazo.binder.search;

import com.belrazo.binder.board.BinderGroup;
import com.belrazo.binder.board.BinderTypes;
import com.belrazo.binder.board.BoardEventListener;
import com.belrazo.binder.board.BoardInfo;
import com.belrazo.binder.board.BoardItem;
import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardListener;
import com.belrazo.binder.board.ContactItem;
import com.belrazo.binder.board.ContactProfile;
import com.belrazo.binder.board.FeedItem;
import com.belrazo.binder.board.ModelListener;
import com.belrazo.binder.board.PageComment;
import com.belrazo.binder.board.PageGroupItem;
import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.BoardResource;
import com.belrazo.binder.board.UserProfile;

import java.util.List;

/**
 * Listener adapter that only forwards search results to a {@link SearchCallback}.
 */
public class BoardEventAdapter implements BoardEventListener, BoardListener, ModelListener {
    /**
     * Set once by the constructor and never reassigned; it may be null, in which case each
     * forwarding method checks it and drops the event.
     */
    private SearchCallback callback;

    public BoardEventAdapter(SearchCallback callback) {
        this.callback = callback;
    }

    /**
     * Member added, removed and updated events are ignored, like every event here that is not a
     * search result.
     */
    @Override
    public void onMemberAdded(ContactProfile contact) {

    }

    @Override
    public void onMemberRemoved(ContactProfile contact) {

    }

    @Override
    public void onMemberUpdated(ContactProfile contact) {

    }

    /**
     * Binder list changes are not forwarded.
     */
    @Override
    public void onBinderAdded(BoardItem3 binder) {

    }

    @Override
    public void onBinderRemoved(BoardItem3 binder) {

    }

    @Override
    public void onBinderUpdated(BoardItem3 binder) {

    }

    /**
     * Refresh outcomes are ignored, so a caller waiting on a refresh gets nothing from this
     * adapter.
     */
    @Override
    public void onRefreshed() {

    }

    @Override
    public void onRefreshFailed() {

    }

    /**
     * Board load outcomes are ignored; search results arrive only through the search callbacks
     * further down.
     */
    @Override
    public void onBoardLoadSuccess(boolean isLoadAll) {

    }

    @Override
    public void onBoardLoadFailed(int code, String message) {

    }

    @Override
    public void onBoardUpToDate() {

    }

    /**
     * Board create, update and delete notifications are dropped.
     */
    @Override
    public void onBoardCreated(BoardItem3 board) {

    }

    @Override
    public void onBoardUpdated(BoardItem3 binder) {

    }

    @Override
    public void onBoardDeleted(BoardItem3 binder) {

    }

    /**
     * Page add, update and remove events on contact items are ignored.
     */
    @Override
    public void onPageAdded(ContactItem page) {

    }

    @Override
    public void onPageUpdated(ContactItem page) {

    }

    @Override
    public void onPageRemoved(ContactItem page) {

    }

    /**
     * Page order and board-page lifecycle changes are ignored.
     */
    @Override
    public void boardPageOrderUpdated() {

    }

    @Override
    public void boardUpdated() {

    }

    @Override
    public void boardPageCreated(PageItem page) {

    }

    @Override
    public void boardPageUpdated(PageItem page) {

    }

    @Override
    public void boardPageUpdated(PageItem page, PageGroupItem pageFile) {

    }

    @Override
    public void boardPageDeleted(PageItem page) {

    }

    /**
     * Generic board request outcomes are ignored; only the search-specific success and failure
     * callbacks reach the callback.
     */
    @Override
    public void onBoardRequestSuccess() {

    }

    @Override
    public void onBoardRequestFailed(int errorCode, String errorInfo) {

    }

    /**
     * Board user changes are ignored.
     */
    @Override
    public void boardUserCreated(UserProfile user) {

    }

    @Override
    public void boardUserUpdated(UserProfile user) {

    }

    @Override
    public void boardUserDeleted(UserProfile user) {

    }

    /**
     * Page copy and move request outcomes are dropped.
     */
    @Override
    public void onBoardPageCopyRequestSuccess() {

    }

    @Override
    public void onBoardPageCopyRequestFailed(int errorCode, String errorInfo) {

    }

    @Override
    public void onBoardPageMoveRequestSuccess() {

    }

    @Override
    public void onBoardPageMoveRequestFailed(int errorCode, String errorInfo) {

    }

    /**
     * Member request success is ignored; its failure counterpart further down is empty too.
     */
    @Override
    public void onBoardMemberRequestSuccess() {

    }

    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> feedList,
                                            List<PageItem> matchPageIdList, List<BoardItem> taskList, BoardItem3 binderItem,
                                            String queryKeywordString) {
        // Passes all five arguments to onSearchResults in the same order, including binderItem and
        // queryKeywordString, so the callback receives the binder and the keyword that this result
        // set answers.
        if (callback != null) {
            callback.onSearchResults(feedList, matchPageIdList, taskList, binderItem, queryKeywordString);
        }
    }

    @Override
    public void onBoardSearchRequestFailed(int errorCode, String errorInfo, BoardItem3 binderItem, String queryKeywordString) {
        // errorInfo is passed as the callback's errorMessage, and binderItem and
        // queryKeywordString go through unchanged, so a failure can be matched to its query the
        // same way a success can.
        if (callback != null) {
            callback.onSearchFailed(errorCode, errorInfo, binderItem, queryKeywordString);
        }
    }

    @Override
    public void onBoardMemberRequestFailed(int errorCode, String description) {

    }

    /**
     * Public view URL results for boards are ignored.
     */
    @Override
    public void onBoardRequestPublicViewUrlSuccess(String publicViewUrl, String publicUrlExpireDate, String title) {

    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int errorCode, String errorInfo) {

    }

    /**
     * Contact deletion and member restore are ignored.
     */
    @Override
    public void onContactDeleted(ContactProfile obj) {
    }

    @Override
    public void onMemberRestored(ContactProfile contact) {

    }

    /**
     * Conversion and upload progress reports are dropped, whatever their sizes.
     */
    @Override
    public void onConvertUploadProgress(long completedSize, long totalSize, Object ref) {

    }

    @Override
    public void onConvertUploadComplete(Object ref) {

    }

    @Override
    public void onConvertUploadFailed(Object ref) {

    }

    /**
     * Comment create, update and delete events are ignored.
     */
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
    public void onConvertProgress(long completedPageSize, long totalPageSize, Object ref) {

    }

    @Override
    public void onConvertSuccess(Object ref) {

    }

    @Override
    public void onConvertFailed(Object ref) {

    }

    /**
     * Feed create, update and delete events are ignored.
     */
    @Override
    public void boardFeedCreated(FeedItem feed) {

    }

    @Override
    public void boardFeedUdpated(FeedItem feedItem) {

    }

    @Override
    public void boardFeedDeleted(FeedItem feed) {

    }

    /**
     * Feed resource upload progress, upload failures and readiness are not forwarded.
     */
    @Override
    public void boardResourceUploadProgresUpdateWithFeed(FeedItem feed,
                                                         double progress) {

    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem feed) {

    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {

    }

    @Override
    public void feedResourceReady(FeedItem feed) {

    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem feedItem,
                                               long completedSize, long totalSize) {

    }

    /**
     * Public view URL requests for comments, pages and resources are ignored in both their success
     * and failure forms, for feed items and board resources alike.
     */
    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(
            String publicViewUrl, String publicUrlExpireDate, PageComment comment) {

    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int errorCode,
                                                         String errorInfo, PageComment comment) {

    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String publicViewUrl,
                                                  String publicViewUrlExpire, String sessionId, FeedItem feedItem) {

    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int errorCode,
                                                 String errorInfo, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String publicViewUrl,
                                                      String publicViewUrlExpire, String sessionId, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode,
                                                     String errorInfo, FeedItem feedItem) {

    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String publicViewUrl,
                                                      String publicViewUrlExpire, String sessionId,
                                                      BoardResource resource) {

    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode,
                                                     String errorInfo, BoardResource resource) {

    }

    /**
     * Resource copy outcomes are dropped.
     */
    @Override
    public void onCopyBoardResourceSuccess() {

    }

    @Override
    public void onCopyBoardResourceFailed(int errorCode, String errorInfo) {

    }

    /**
     * Presence, thumbnail and page resource transfer events are ignored.
     */
    @Override
    public void onUserPresenceChanged(UserProfile user) {

    }

    @Override
    public void onBoardThumbnailUpdated() {

    }

    @Override
    public void onResourceDownloadProgress(PageItem page, long completedSize, long totalSize) {

    }

    @Override
    public void onResourceUploadProgress(PageItem page, long completedSize, long todalSize) {

    }

    @Override
    public void onResourceUploaded(PageItem page) {

    }

    @Override
    public void boardResourcePushPagesWithFeed(FeedItem item, int progress,
                                               int total) {

    }

    /**
     * Public download URL outcomes, for boards and page notes, are dropped.
     */
    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int code, String errorInfo) {

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String urlText) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int code,
                                                              String errorInfo, PageItem page) {

    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String urlText,
                                                               PageItem page) {

    }

    /**
     * Meet info updates and invitation-token results are ignored.
     */
    @Override
    public void onMeetInfoUpdated() {

    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int code, String errorInfo) {

    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String invitationToken) {

    }

    /**
     * Board resource download progress and completion are ignored.
     */
    @Override
    public void onBoardResourceDownloadProgress(BoardResource resource,
                                                long completedSize, long totalSize) {

    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource resource) {

    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment pagecomment) {

    }

    /**
     * Member action failures and refresh errors are not reported to the callback.
     */
    @Override
    public void onMemberActionFailed(int errorCode, String errorInfo, String message) {

    }

    @Override
    public void onRefreshError(int errorCode, String errorInfo) {

    }

    @Override
    public void onBoardTodoCreated(BoardItem task) {

    }

    @Override
    public void onBoardTodoUpdated(BoardItem task) {

    }

    @Override
    public void onBoardTodoDeleted(BoardItem binderTask) {

    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int errorCode, String errorInfo) {

    }

    @Override
    public void boardTodoOrderUpdate() {

    }

    /**
     * Email public view URL outcomes are dropped.
     */
    @Override
    public void onBoardEmailPublicViewUrlSuccess() {

    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int errorCode, String errorInfo) {

    }

    /**
     * Recording URL requests and recording upload events are ignored.
     */
    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String publicViewUrl) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errorCode,
                                                           String errorInfo) {

    }

    @Override
    public void onRecordingUploadComplete(Object ref) {

    }

    @Override
    public void onRecordingUploadFailed(Object ref) {

    }

    @Override
    public void onRecordingUploadProgress(long completedSize, long totalSize,
                                          Object ref) {

    }


    /**
     * Upload access token outcomes are dropped.
     */
    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String token) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int code, String message) {

    }

    /**
     * Member, binder and load errors are not forwarded, so the callback sees only the errors
     * reported by search failures.
     */
    @Override
    public void onMemberError(int errorCode, String errorInfo) {

    }

    @Override
    public void onBinderError(int errorCode, String errorInfo) {

    }

    @Override
    public void onMemberStatusChanged(ContactProfile user, String message) {

    }

    @Override
    public void onLoadError(int errorCode, String errorInfo) {

    }

    /**
     * Binder rename and binder action errors are ignored.
     */
    @Override
    public void onBinderRenamed(BoardItem3 binder, String name) {

    }

    @Override
    public void onBinderActionError(int errorCode, String errorInfo, String name) {

    }

    /**
     * Folder events and folder request outcomes are ignored.
     */
    @Override
    public void boardFolderCreated(BoardNode folder) {

    }

    @Override
    public void boardFolderUpdated(BoardNode folder) {

    }

    @Override
    public void boardFolderDeleted(BoardNode folder) {

    }

    @Override
    public void onBoardFolderCreatedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderCreatedFailed(int errorCode, String errorInfo) {

    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode folder, int errorCode, String errorInfo) {

    }

    /**
     * File events, file order changes and file request outcomes are ignored.
     */
    @Override
    public void boardFileCreated(PageGroupItem file) {

    }

    @Override
    public void boardFileUpdated(PageGroupItem file) {

    }

    @Override
    public void boardFileDeleted(PageGroupItem file) {

    }

    @Override
    public void boardFileOrderUpdated(BoardNode folder) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String publicViewUrl, String sessionId) {

    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int errorCode, String errorInfo) {

    }

    @Override
    public void onBoardFileCopyRequestSuccess() {

    }

    @Override
    public void onBoardFileCopyRequestFailed(int errorCode, String errorInfo) {

    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode folder) {

    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode folder, String errorInfo, int errorCode) {

    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem pageFile) {

    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem pageFile, String errorInfo, int errorCode) {

    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 dest) {

    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 dest, String errorInfo, int errorCode) {

    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {

    }

    @Override
    public void onBoardFileDeleteRequestFailed(int errorCode, String errorInfo) {

    }


    /**
     * Tag events and tag creation outcomes are ignored.
     */
    @Override
    public void boardTagCreated(BoardInfo tag) {

    }

    @Override
    public void boardTagDeleted(BoardInfo tag) {

    }

    @Override
    public void boardTagUpdated(BoardInfo tag) {

    }

    @Override
    public void onBoardTagCreateRequestSuccess() {

    }

    @Override
    public void onBoardTagCreateRequestFailed(int errorCode, String errorInfo) {

    }

    /**
     * Board list loading and list failures are ignored; binder search results come only through
     * onBoardsReceived and onBoardNotFound.
     */
    @Override
    public void onBoardsLoaded() {

    }

    @Override
    public void onBoardListFailed(int code, String message) {

    }

    /**
     * Forwards the binders matching the keyword to the callback.
     */
    @Override
    public void onBoardsReceived(List<BoardItem3> binderItemList, String key) {
        // The list and the key are passed on unchanged, with no filtering or copying, and nothing
        // happens when no callback was given.
        if (callback != null) {
            callback.onBinderSearchResults(binderItemList, key);
        }
    }

    /**
     * Forwards a failed binder search to the callback.
     */
    @Override
    public void onBoardNotFound(int code, String message, String key) {
        if (callback != null) {
            // code, message and key map in order to errorCode, errorMessage and
            // queryKeywordString.
            callback.onBinderSearchFailed(code, message, key);
        }
    }

    /**
     * Board open, rename, selection, move and share events are ignored.
     */
    @Override
    public void onBoardOpened(BoardItem3 binder) {

    }

    @Override
    public void onOpenBoardFailed(int i, String s) {

    }

    @Override
    public void onBoardRenamed(BoardItem3 boardItem3, String s) {

    }

    @Override
    public void onRenameBoardFailed(int i, String s, String s1) {

    }


    @Override
    public void onBinderSelected(BoardItem3 boardItem3) {

    }

    @Override
    public void onBoardMoved(BoardItem3 boardItem3) {

    }

    @Override
    public void onShareBoardFailed(int i, String s) {

    }

    /**
     * Page selection and page changes within a board are ignored.
     */
    @Override
    public void onPageSelected(ContactItem contactItem) {

    }

    @Override
    public void onSelectPageFailed(int i, String s) {

    }

    @Override
    public void onPageAddedToBoard(BoardItem3 boardItem3, ContactItem contactItem) {

    }

    @Override
    public void onPageMovedInBoard(BoardItem3 boardItem3, ContactItem contactItem) {

    }

    @Override
    public void onPageDeletedFromBoard(BoardItem3 boardItem3, ContactItem contactItem) {

    }

    /**
     * Member favorite and email-contact state changes are ignored.
     */
    @Override
    public void onMemberFavorited(ContactProfile contactProfile) {

    }


    @Override
    public void onEmailContactStateChanged(String binderId, BinderTypes.EmailContactState state) {

    }

    @Override
    public void onEmailContactStateUpdated(String binderId, int num, BinderTypes.EmailContactState state) {

    }

    @Override
    public void onBinderCreated(BoardItem3 board) {

    }

    @Override
    public void onItemAdded(BoardItem todo) {

    }

    @Override
    public void onTodoCreateFailed(BoardItem todo, int errorCode, String errorInfo) {

    }

    @Override
    public void onItemRemoved(BoardItem todo) {

    }

    @Override
    public void onTodoUpdateFailed(BoardItem todo, int errorCode, String errorInfo) {

    }

    /**
     * Every binder group event is ignored, including group errors and binder-group membership
     * changes.
     */
    @Override
    public void onGroupCreated(BinderGroup binderGroup) {

    }

    @Override
    public void onGroupUpdated(BinderGroup binderGroup) {

    }

    @Override
    public void onGroupAdded(BinderGroup binderGroup) {

    }

    @Override
    public void onGroupRemoved(BinderGroup binderGroup) {

    }

    @Override
    public void onGroupError(int i, String s) {

    }

    @Override
    public void onGroupSelected(BinderGroup binderGroup) {

    }

    @Override
    public void onGroupAddFailed(BinderGroup binderGroup, int i, String s) {

    }

    @Override
    public void onGroupDeleted(BinderGroup binderGroup) {

    }

    @Override
    public void onGroupRemoveFailed(BinderGroup binderGroup, int i, String s) {

    }

    @Override
    public void onBinderGroupUpdated(BoardItem3 binder, BinderGroup group) {

    }

    @Override
    public void onBinderGroupChanged(BoardItem3 binder, BinderGroup group) {

    }

    @Override
    public void onBinderGroupRemoved(BoardItem3 binder, BinderGroup group) {

    }


    /**
     * Receives the only events this adapter forwards; each method is called at most once per
     * incoming event, and never when the adapter was built with a null callback.
     */
    public interface SearchCallback {
        /**
         * Fed from onBoardSearchRequestSuccess with its arguments in the same order.
         */
        void onSearchResults(
                List<FeedItem> feedList,
                List<PageItem> matchPageIdList,
                List<BoardItem> taskList,
                BoardItem3 binderItem,
                String queryKeywordString);

        /**
         * Fed from onBoardSearchRequestFailed, whose errorInfo arrives here as errorMessage.
         */
        void onSearchFailed(int errorCode, String errorMessage, BoardItem3 binderItem, String queryKeywordString);

        /**
         * Fed from onBoardsReceived, with its key passed as queryKeywordString.
         */
        void onBinderSearchResults(List<BoardItem3> binderItem, String queryKeywordString);

        /**
         * Fed from onBoardNotFound: its code becomes errorCode, message becomes errorMessage and
         * key becomes queryKeywordString.
         */
        void onBinderSearchFailed(int errorCode, String errorMessage, String queryKeywordString);

    }
}
