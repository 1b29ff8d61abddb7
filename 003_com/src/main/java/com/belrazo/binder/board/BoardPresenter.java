/*
 * Wraps one board for the UI and relays the board controller's callbacks to the app-wide EventBus.
 * A factory method builds the presenter, which finds the board's category (falling back to the
 * default one) and gets a BoardBase from the application client. Depending on the factory, the
 * board is opened at once or left for loadBoard. When no outside listener is given, the controller
 * reports to this presenter. Many of its BoardListener callbacks repackage the notification as a
 * PairEvent with a numeric code and post it; others only log or do nothing. Query and action
 * methods delegate to the controller and return defaults once releaseController has cleared it.
 */
package com.belrazo.binder.board;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belrazo.board.BoardProto;
import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.EventBus;
import com.belrazo.binder.R;
import com.belrazo.binder.event.PairEvent;
import com.belrazo.binder.util.BinderDisplayUtils;
import com.belrazo.binder.util.MXAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements BoardListener itself so it can be the default callback target for the controller it
 * creates. The event codes it posts, and whether the source object is the presenter or the board,
 * are the contract with EventBus subscribers, so changing either changes who reacts.
 */
public class BoardPresenter implements BoardListener {

    private static final String TAG = BoardPresenter.class.getSimpleName();

    /**
     * Created in every constructor and set to null only by releaseController; after that, each
     * null-guarded method falls back to false, null or an empty list.
     */
    private BoardBase controller;

    /**
     * In the id-based constructor this is read from controller.getSession() after the id is set,
     * not supplied by the caller.
     */
    private BoardItem3 board;
    private ContactItem member;
    /**
     * Set by setMember only when the category really changes; flushMemberChange writes to the
     * store only while this is true.
     */
    private boolean memberChanged;

    /**
     * Becomes true on onBoardLoadSuccess; a later onBoardLoadFailed does not reset it.
     */
    private boolean boardLoaded = false;

    /**
     * @param board -- init param
     */
    private BoardPresenter(BoardItem3 board) {
        this.board = board;
        // This constructor does not open the board; the caller opens it with loadBoard.
        loadMember(board);

        this.controller = ApplicationDelegate.getClient().createBoardBase();
    }

    private void loadMember(BoardItem3 board2) {
        // Looks up the category that holds the board and falls back to the default category when
        // none is found.
        member = CategoryManager.getInstance().findCategoryOf(board2);
        if (member == null) {
            member = CategoryManager.getInstance().getDefaultCategory();
        }
    }


    /**
     * @param board           -- init param
     * @param forceToLoadFeed -- init param
     * @param forceToLoadPage -- init param
     * @param listener        -- event listener
     */
    private BoardPresenter(BoardItem3 board, boolean forceToLoadFeed, boolean forceToLoadPage, BoardListener listener) {
        this.board = board;
        loadMember(board);

        this.controller = ApplicationDelegate.getClient().createBoardBase();

        // Opening comes last so board, member and controller are already set before the controller
        // can call back into this presenter.
        loadBoard(forceToLoadFeed, forceToLoadPage, listener);
    }

    /**
     * @param forceToLoadFeed -- init parameter
     * @param forceToLoadPage -- init parameter
     * @param listener        -- event listener
     */
    public void loadBoard(boolean forceToLoadFeed, boolean forceToLoadPage, BoardListener listener) {
        // forceToLoadFeed chooses openBoard, which also receives forceToLoadPage, over
        // openBoardDefault, which takes no page flag. A non-null listener replaces this presenter
        // as the callback target, so this presenter's handlers are not registered by this call.
        // Example: loadBoard(false, true, null) ends in openBoardDefault(this, board), and the
        // true is not used.
        if (forceToLoadFeed) {
            if (listener != null) {
                this.controller.openBoard(listener, board, forceToLoadPage);
            } else {
                this.controller.openBoard(this, board, forceToLoadPage);
            }
        } else {
            if (listener != null) {
                this.controller.openBoardDefault(listener, board);
            } else {
                this.controller.openBoardDefault(this, board);
            }
        }
    }

    /**
     * The controller is opened with a null board first, then given the id. The board is read back
     * from the session afterwards, so loadMember sees whatever session the controller holds at
     * that point.
     */
    private BoardPresenter(String id, boolean activating, BoardListener listener) {
        this.controller = ApplicationDelegate.getClient().createBoardBase();
        if (listener != null) {
            controller.openBoard(listener, null, activating);
        } else {
            controller.openBoard(this, null, activating);
        }
        this.controller.setBoardId(id);

        // The board comes from the controller here, so it may be null if the controller has no
        // session yet.
        this.board = this.controller.getSession();

        loadMember(this.board);
    }

    public BoardItem3 getBoard() {
        return board;
    }

    public boolean isBoardReady() {
        // False both when no board is held and when the board reports it is not ready.
        return board != null && board.isReady();
    }

    /** factory to create a presenter **/
    public static BoardPresenter forBoard(BoardItem3 board, boolean forceToLoadFeed) {
        // Always takes the openBoard path, because forceToFeeds is true, and passes the caller's
        // flag on as forceToLoadPage, with this presenter as listener. Example: forBoard(b, false)
        // ends in openBoard(this, b, false).
        return forBoard(board, true, forceToLoadFeed, null);
    }

    public static BoardPresenter forBoard(BoardItem3 board) {
        // Builds a presenter without opening the board; call loadBoard to open it.
        return new BoardPresenter(board);
    }

    /**
     * create presenter with board and open board
     *
     * @param board           -- init parameter
     * @param forceToFeeds    -- init parameter
     * @param forceToLoadPage -- init parameter
     * @param listener        -- event listener
     * @return BoardPresenter
     */
    public static BoardPresenter forBoard(BoardItem3 board, boolean forceToFeeds, boolean forceToLoadPage,
                                          BoardListener listener) {
        return new BoardPresenter(board, forceToFeeds, forceToLoadPage, listener);
    }

    public static BoardPresenter forBoardId(String boardId) {
        // Opens by id with activating false and this presenter as listener.
        return new BoardPresenter(boardId, false, null);
    }

    public BoardBase getController() {
        // createController has an empty body, so after releaseController this still returns null.
        if (controller == null) {
            createController();
        }
        return controller;
    }

    public ContactItem getMember() {
        return member;
    }

    public void setMember(ContactItem member) {
        // Null is ignored. The member is replaced and flagged as changed when none was set or when
        // the contact ids differ. A member with the same id keeps the current object and leaves
        // memberChanged as it was.
        if (member == null) {
            return;
        }

        if (this.member == null) {
            this.member = member;
            memberChanged = true;
        } else if (member.getContactId() != this.member.getContactId()) {
            this.member = member;
            memberChanged = true;
        }
    }

    public void setBoardName(String newName) {
        setBoardName(newName, false);
    }

    public void setBoardName(String newName, boolean force) {
        // The name compared is the display name from getBoardName. The store update is skipped
        // when it already equals newName unless force is set, and TextUtils.equals treats two
        // nulls as equal. Nothing happens when CategoryManager has no manager.
        String boardName = getBoardName();

        if (!TextUtils.equals(boardName, newName) || force) {
            BinderStore manager = CategoryManager.getInstance().getManager();
            if (manager != null) {
                manager.updateName(board, newName);
            }
        }
    }

    public boolean canPerformAction() {
        // The controller's getSelectionCount() result goes through isRecoverableError, so this is
        // false only for the two codes listed there or once the controller is released.
        if (controller == null) {
            return false;
        }
        return isRecoverableError(controller.getSelectionCount());
    }

    public boolean isRecoverableError(int e) {
        // Returns false for exactly two codes, 10103 and 10002, and true for every other value,
        // zero and negatives included.
        if (e == 10103) {
            return false;
        }
        if (e == 10002) {
            return false;
        }
        return true;
    }

    public boolean postMessage(String message) {
        // True only means the message was handed to sendEvent with null extra arguments; it says
        // nothing about delivery.
        if (controller == null) {
            return false;
        }
        controller.sendEvent(message, null, null);
        return true;
    }

    public void createController() {
    }

    public void releaseController() {
        // cleanup runs before the reference is dropped; a second call returns early because the
        // field is already null.
        if (controller == null)
            return;

        controller.cleanup();

        controller = null;
    }

    public boolean canWrite() {
        // Asks the controller with a null page argument and logs the result for debugging.
        if (controller == null) {
            Log.d(TAG, "canWrite false ");
            return false;
        }
        boolean bRet = controller.canEditPage(null);
        Log.d(TAG, "canWrite bRet= " + bRet);
        return bRet;
    }

    public boolean checkWritePermission(Context context) {
        // When the user cannot write, this formats the board name into a string resource, shows it
        // in a simple alert and returns false; otherwise it returns true and shows nothing.
        if (!canWrite()) {
            String alert =
                    context.getString(R.string.You_do_not_have_required_privileges_to_change_copy_or_share_the_binder,
                            getBoardName());
            MXAlertDialog.showSimpleMessage(context, alert, null);
            return false;
        }
        return true;
    }

    /***
     * BoardListener
     */
    @Override
    public void boardUpdated() {
        // Board-level change: the presenter is the source and the board is the payload.
        PairEvent pe = new PairEvent(53, this);
        pe.setPayload(board);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardPageCreated(PageItem currentPageItem) {
        Log.d(TAG, "boardPageCreated broadCase Action_boardPageCreated");
        // This page event uses the presenter as its source, while the update and delete handlers
        // below use the board.
        PairEvent pe = new PairEvent(48, this);
        pe.setPayload(currentPageItem);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardPageUpdated(PageItem pageItem) {
        // Subscribers that match on the event source rely on the board being passed here rather
        // than the presenter.
        PairEvent event = new PairEvent(49, board);
        event.setPayload(pageItem);
        EventBus.getInstance().post(event);
    }

    @Override
    public void boardPageDeleted(PageItem pageItem) {
        PairEvent event = new PairEvent(51, board);
        event.setPayload(pageItem);
        EventBus.getInstance().post(event);
    }

    /**
     * The two-argument overload posts nothing, so only the single-argument update reaches
     * subscribers.
     */
    @Override
    public void boardPageUpdated(PageItem pageItem, PageGroupItem parentItem) {

    }

    @Override
    public void boardPageOrderUpdated() {
        PairEvent event = new PairEvent(55, board);
        EventBus.getInstance().post(event);
    }

    @Override
    public void boardUserCreated(UserProfile newUser) {
        PairEvent event = new PairEvent(5, board);
        event.setPayload(newUser);
        EventBus.getInstance().post(event);
    }

    @Override
    public void boardUserUpdated(UserProfile newUser) {
        // first carries write permission computed at posting time, so subscribers can refresh edit
        // controls along with the changed user.
        PairEvent event = new PairEvent(6, board);
        event.setPayload(newUser);
        event.first = canWrite();
        EventBus.getInstance().post(event);
    }

    @Override
    public void boardUserDeleted(UserProfile user) {
        PairEvent event = new PairEvent(7, board);
        event.setPayload(user);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation() {
        // Do nothing
    }

    @Override
    public void onBoardRequestSuccess() {

    }

    @Override
    public void onBoardRequestFailed(int errorCode, String message) {
        // Failure events put the error code in flags and the message in tag; the other failure
        // callbacks below follow the same layout.
        PairEvent event = new PairEvent(56, this);
        event.setFlags(errorCode);
        event.setTag(message);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardPageCopyRequestSuccess() {
        PairEvent event = new PairEvent(13, board);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardPageCopyRequestFailed(int errorCode, String message) {
        PairEvent event = new PairEvent(14, board);
        event.setFlags(errorCode);
        event.setTag(message);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardPageMoveRequestSuccess() {
        PairEvent event = new PairEvent(58, board);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardPageMoveRequestFailed(int errorCode, String message) {
        // The move failure uses the presenter as source, while the move success above uses the
        // board.
        PairEvent event = new PairEvent(57, this);
        event.setFlags(errorCode);
        event.setTag(message);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardMemberRequestSuccess() {
        PairEvent event = new PairEvent(3, this);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardMemberRequestFailed(int errorCode, String message) {
        PairEvent event = new PairEvent(4, this);
        event.setFlags(errorCode);
        event.setTag(message);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardSearchRequestSuccess(List<FeedItem> feeds, List<PageItem> pages, List<BoardItem> boards,
                                            BoardItem3 board,
                                            String keyword) {

    }

    @Override
    public void onBoardSearchRequestFailed(int errorCode, String message, BoardItem3 board, String keyword) {

    }

    @Override
    public void onBoardRequestPublicViewUrlSuccess(String url, String type, String id) {
        // payload holds the URL, first the type and second the id.
        PairEvent event = new PairEvent(1, this);
        event.setPayload(url);
        event.first = type;
        event.second = id;
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardRequestPublicViewUrlFailed(int errorCode, String message) {
        PairEvent event = new PairEvent(2, this);
        event.setFlags(errorCode);
        event.setTag(message);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onConvertUploadProgress(long bytes, long totalBytes, Object tag) {
        PairEvent event = new PairEvent(109, this);
        // The payload is an Object array of boxed bytes, boxed totalBytes and the tag, in that
        // order, so subscribers must cast by index.
        event.setPayload(new Object[]{bytes, totalBytes, tag});
        EventBus.getInstance().post(event);
    }

    @Override
    public void onConvertUploadComplete(Object tag) {
        PairEvent event = new PairEvent(108, this);
        event.setPayload(tag);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onConvertUploadFailed(Object tag) {
        PairEvent event = new PairEvent(107, board);
        event.setPayload(tag);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onConvertProgress(long completedPages, long totalPages, Object tag) {
        // Conversion progress is only logged; no event is posted.
        Log.d(TAG, "onConvertProgress completedPages=" + completedPages + " totalPages=" + totalPages);
    }

    private FeedItem updateFeedProgressByTag(double progress, Object tag) {
        // Gets a page id from the tag: a String tag is used as is, and a BoardProto.BoardPage
        // gives its parent id. It then scans controller.getFeeds() for the first feed whose
        // resource's parent id matches, sets that feed's process progress and returns it. Feeds
        // without a resource are skipped. Any other tag type leaves the id null, so no feed
        // matches and null is returned.
        String tagPageId = null;
        if (tag instanceof String) {
            tagPageId = (String) tag;
        }
        if (tag instanceof BoardProto.BoardPage) {
            tagPageId = ((BoardProto.BoardPage) tag).getParentId();
        }
        FeedItem retFeed = null;
        for (FeedItem feedItem : controller.getFeeds()) {
            if (feedItem.getResourceOf() == null) {
                continue;
            }
            String ParentId = feedItem.getResourceOf().getParentId();
            if (ParentId.equals(tagPageId)) {
                retFeed = feedItem;
                feedItem.setProcessProgress(progress);
                break;
            }
        }
        return retFeed;
    }

    @Override
    public void onConvertSuccess(Object tag) {
        Log.d(TAG, "onConvertSuccess tag=" + tag);
        // Progress is forced to 100 for both success and failure. The payload is null when no feed
        // matched the tag, so subscribers must handle a null feed.
        FeedItem feedItem = updateFeedProgressByTag(100.0, tag);
        PairEvent pe = new PairEvent(134, board);
        pe.setPayload(feedItem);
        // first = true marks success; onConvertFailed posts the same code 134 with first = false.
        pe.first = true;
        EventBus.getInstance().post(pe);

    }

    @Override
    public void onConvertFailed(Object tag) {
        Log.d(TAG, "onConvertFailed tag=" + tag);
        FeedItem feedItem = updateFeedProgressByTag(100.0, tag);
        PairEvent pe = new PairEvent(134, board);
        pe.setPayload(feedItem);
        pe.first = false;
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardCommentCreate(PageComment pageComment) {
        PairEvent pe = new PairEvent(12, this);
        pe.setPayload(pageComment);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardCommentUpdate(PageComment pageComment) {
    }

    @Override
    public void onBoardCommentDelete(PageComment pageComment) {
        PairEvent pe = new PairEvent(52, this);
        pe.setPayload(pageComment);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardFeedCreated(FeedItem feedItem) {
        PairEvent pe = new PairEvent(8, this);
        pe.setPayload(feedItem);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardFeedUdpated(FeedItem feedItem) {
        PairEvent pe = new PairEvent(9, this);
        pe.setPayload(feedItem);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardFeedDeleted(FeedItem feedItem) {
        PairEvent pe = new PairEvent(50, this);
        pe.setPayload(feedItem);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardResourceUploadProgresUpdateWithFeed(final FeedItem feedItem, double i) {
        PairEvent pe = new PairEvent(101, board);
        // Progress is written onto the feed before posting, so subscribers read the new value from
        // the payload itself.
        feedItem.setTransferProgress(i);
        pe.setPayload(feedItem);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardResourceUploadFailedWithFeed(FeedItem feedItem) {
        // The failed feed ends with progress 100 and complete false. The upload paths below set
        // complete true, which is what separates a finished upload from a failed one.
        feedItem.setComplete(false);
        feedItem.setTransferProgress(100);
        PairEvent pe = new PairEvent(100, board);
        pe.setPayload(feedItem);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void feedResourceReady(FeedItem feedItem) {
        PairEvent pe = new PairEvent(10, this);
        pe.setPayload(feedItem);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onMediaCommentPublicViewUrlRequestSuccess(String url, String type, PageComment comment) {
        PairEvent pe = new PairEvent(103, this);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onMediaCommentPublicViewUrlRequestFailed(int errorCode, String message, PageComment comment) {
        PairEvent pe = new PairEvent(104, this);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onPagePublicViewUrlRequestSuccess(String type, String id, String url, FeedItem feedItem) {
        PairEvent event = new PairEvent(105, board);
        event.setPayload(feedItem);
        event.first = type;
        event.second = url;
        EventBus.getInstance().post(event);
    }

    public String getBoardName() {
        // Display name used both for alerts and for the equality check in setBoardName.
        return BinderDisplayUtils.getBoardItemName(board);
    }

    public List<UserProfile> getMembers() {
        if (controller == null) {
            // Returns a fresh empty list after release, so callers can iterate without a null
            // check.
            return new ArrayList<UserProfile>();
        } else {
            return controller.getUsers();
        }
    }

    public boolean canModifyUser(UserProfile user) {
        boolean canWrite = canWrite();
        // False for a null user, the current user or the board owner; otherwise the result follows
        // canWrite.
        if (user == null || user.isSelf() || user.getBoardAccess() == BinderTypes.BoardAccess.BOARD_OWNER) {
            canWrite = false;
        }
        return canWrite;
    }

    public UserProfile getCurrentUser() {
        // Null once the controller is released.
        if (controller == null) {
            return null;
        } else {
            return controller.getCurrentUser();
        }
    }

    public void flushMemberChange() {
        // The move uses the controller's current session, not the board field, and the member's
        // category. memberChanged is not cleared here, so each later call repeats the move.
        if (!memberChanged) {
            return;
        }

        BinderStore manager = CategoryManager.getInstance().getManager();
        if (manager != null) {
            manager.moveItem(controller.getSession(), getMember());
        }
    }

    @Override
    public void onResourceFeedDownloadProgress(FeedItem feed, long downloadBytes, long totalBytes) {

    }

    public void setReadOnly(boolean readOnly) {
        if (controller != null && !controller.isBusy() != readOnly) {
            controller.setHidden(readOnly);
        }
    }

    public boolean isEditable() {
        // Editable means a controller exists and is not busy.
        if (controller != null) {
            return !controller.isBusy();
        }

        return false;
    }

    @Override
    public void onPagePublicViewUrlRequestFailed(int errorCode, String type, FeedItem feedItem) {
        // Page URL failures keep the type in tag and post no feed payload.
        PairEvent event = new PairEvent(106, board);
        event.setFlags(errorCode);
        event.setTag(type);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String type, String id, String url, FeedItem feedItem) {
        PairEvent event = new PairEvent(110, board);
        event.setPayload(feedItem);
        event.first = type;
        event.second = url;
        EventBus.getInstance().post(event);
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String type, FeedItem feedItem) {
        PairEvent event = new PairEvent(111, board);
        // Unlike the BoardResource overload below, this failure keeps the feed as payload.
        event.setPayload(feedItem);
        event.setFlags(errorCode);
        event.setTag(type);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onResourcePublicViewUrlRequestSuccess(String type, String id, String url, BoardResource resource) {
        // Shares code 110 with the FeedItem overload; subscribers tell them apart by the payload's
        // type.
        PairEvent event = new PairEvent(110, board);
        event.setPayload(resource);
        event.first = type;
        event.second = url;
        EventBus.getInstance().post(event);
    }

    @Override
    public void onResourcePublicViewUrlRequestFailed(int errorCode, String type, BoardResource resource) {
        // This overload carries no payload, only the code and type.
        PairEvent event = new PairEvent(111, board);
        event.setFlags(errorCode);
        event.setTag(type);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onCopyBoardResourceSuccess() {
        PairEvent event = new PairEvent(16, board);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onCopyBoardResourceFailed(int errorCode, String message) {
        PairEvent event = new PairEvent(17, board);
        event.setFlags(errorCode);
        event.setTag(message);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onUserPresenceChanged(UserProfile user) {
        // Do Nothing
    }

    @Override
    public void onBoardThumbnailUpdated() {
        PairEvent event = new PairEvent(60, this);
        EventBus.getInstance().post(event);
    }

    public boolean isConnected() {
        // Reports the controller's isMember() result; false once released.
        if (controller == null) {
            return false;
        }
        return controller.isMember();
    }

    @Override
    public void onResourceDownloadProgress(PageItem currentPageItem, long downloadBytes, long totalBytes) {
        PairEvent event = new PairEvent(140, board);
        event.setPayload(currentPageItem);
        // first and second carry downloaded and total bytes, boxed as Long.
        event.first = downloadBytes;
        event.second = totalBytes;
        EventBus.getInstance().post(event);
    }

    @Override
    public void onResourceUploadProgress(PageItem currentPageItem, long bytes, long totalBytes) {
        Log.d(TAG, "onResourceUploadProgress bytes=" + bytes + " totalBytes=" + totalBytes);
        // Only feeds of type FEED_PAGES_CREATE attached to the page are updated. The percent is
        // bytes * 100 / totalBytes in float and is capped at 100; for example, 512 of 2048 bytes
        // gives 25.0. A zero total with bytes above zero gives infinity, which the cap turns into
        // 100.
        List<FeedItem> feedItems = controller.getFeedsOfPage(currentPageItem);
        if (feedItems != null) {
            for (FeedItem feedItem : feedItems) {
                if (feedItem.getType() == BinderTypes.FeedType.FEED_PAGES_CREATE) {
                    float f = bytes * 100.0F / totalBytes;
                    if (f >= 100) {
                        f = 100;
                    }
                    feedItem.setTransferProgress(f);
                    feedItem.setComplete(true);
                    // The same value is set again inside boardResourceUploadProgresUpdateWithFeed,
                    // which also posts the feed with code 101.
                    boardResourceUploadProgresUpdateWithFeed(feedItem, f);
                }
            }
        }
    }

    @Override
    public void onResourceUploaded(PageItem currentPageItem) {
        // Uses the same FEED_PAGES_CREATE filter as onResourceUploadProgress.
        List<FeedItem> feedItems = controller.getFeedsOfPage(currentPageItem);
        if (feedItems != null) {
            for (FeedItem feedItem : feedItems) {
                if (feedItem.getType() == BinderTypes.FeedType.FEED_PAGES_CREATE) {
                    // complete is set here while progress is pushed to 100 through the shared
                    // progress path.
                    feedItem.setComplete(true);
                    boardResourceUploadProgresUpdateWithFeed(feedItem, 100);
                }
            }
        }
    }

    public void refresh() {
        if (controller == null) {
            return;
        }

        // Only calls getMemberCount on the controller; the returned count is not stored here.
        controller.getMemberCount();
    }

    public boolean isBoardActive() {
        // Reports whether the current user owns the board; false when no board is held.
        if (board == null) {
            return false;
        }
        return board.isCurrentUserOwner();
    }

    @Override
    public void onBoardLoadSuccess(boolean loadLocal) {
        Log.d(TAG, "onBoardLoadSuccess");
        // Set before posting, so a subscriber calling isBoardLoaded from its handler already sees
        // true.
        boardLoaded = true;

        PairEvent pe = new PairEvent(54, board);
        // first carries the loadLocal flag from the controller.
        pe.first = loadLocal;
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardLoadFailed(int e, String message) {
        Log.w(TAG, "onBoardLoadFailed, it could be timeout to connect to server"
                + " e=" + e + " message=" + message);
        // Code 59 with error code in flags and message in tag; boardLoaded is left unchanged.
        PairEvent pe = new PairEvent(59, board);
        pe.setFlags(e);
        pe.setTag(message);
        EventBus.getInstance().post(pe);
    }

    public boolean isBoardLoaded() {
        return boardLoaded;
    }

    @Override
    public void onBoardUpToDate() {
        Log.d(TAG, "onBoardUpToDate");
        PairEvent pe = new PairEvent(61, this);
        EventBus.getInstance().post(pe);
    }

    public String getBoardId() {
        // Returns the controller's getBoardTitle() value, or null once the controller is released.
        if (controller == null) {
            return null;
        }

        return controller.getBoardTitle();
    }


    @Override
    public void boardResourcePushPagesWithFeed(FeedItem feedItem, int totalPages, int pageIndex) {
        PairEvent pe = new PairEvent(18, board);
        // The percent is pageIndex * 100 / totalPages in float, widened to double; page 3 of 12
        // gives 25.0. With totalPages zero, float division gives infinity, or NaN when pageIndex
        // is also zero, rather than an exception.
        double convertPercent = pageIndex * 100.0F / totalPages;
        feedItem.setProcessProgress(convertPercent);
        pe.setPayload(feedItem);
        EventBus.getInstance().post(pe);
        Log.d(TAG, "boardResourcePushPagesWithFeed convertPercent=" + convertPercent);

    }

    @Override
    public void onBoardRequestPublicDownloadUrlSuccess(String url) {
    }

    @Override
    public void onBoardRequestPublicDownloadUrlFailed(int errorCode, String message) {
    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestSuccess(String url, PageItem feedItem) {
    }

    @Override
    public void onBoardPageNotePublicDownloadUrlRequestFailed(int errorCode, String message, PageItem feedItem) {
    }

    @Override
    public void onMeetInfoUpdated() {
        Log.d(TAG, "onMeetInfoUpdated");
    }

    @Override
    public void onBoardRequestInvitationTokenFailed(int errorCode, String message) {
    }

    @Override
    public void onBoardRequestInvitationTokenSuccess(String emailToken) {
    }

    @Override
    public void onBoardResourceDownloadProgress(BoardResource resource, long bytes, long totalBytes) {
        PairEvent pe = new PairEvent(112, board);
        pe.setPayload(resource);
        pe.first = bytes;
        pe.second = totalBytes;
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardResourceDownloadCompleted(BoardResource resource) {
        PairEvent pe = new PairEvent(113, board);
        pe.setPayload(resource);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardCommentUploadedSuccess(PageComment pageComment) {
        // Removes the comment's temporary local file after a successful upload. A missing file is
        // skipped, and the result of delete is not checked.
        File f = new File(pageComment.getTempResource());
        if (f.exists()) {
            Log.d(TAG, "f.getPath=" + f.getPath());
            f.delete();
        }
    }

    @Override
    public void onBoardTodoCreated(BoardItem todo) {
        PairEvent pe = new PairEvent(115, this);
        pe.setPayload(todo);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardTodoUpdated(BoardItem todo) {
        PairEvent pe = new PairEvent(116, this);
        pe.setPayload(todo);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardTodoDeleted(BoardItem todo) {
        PairEvent pe = new PairEvent(117, this);
        pe.setPayload(todo);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardTodoRequestSuccess() {

    }

    @Override
    public void onBoardTodoRequestFailed(int code, String result) {

    }

    @Override
    public void boardTodoOrderUpdate() {
        PairEvent event = new PairEvent(118, this);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardEmailPublicViewUrlSuccess() {
        PairEvent event = new PairEvent(143, board);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardEmailPublicViewUrlFailed(int errorCode, String message) {
        PairEvent event = new PairEvent(144, board);
        event.setFlags(errorCode);
        event.setTag(message);
        EventBus.getInstance().post(event);
    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlSuccess(String url) {

    }

    @Override
    public void onBoardRequestRecordingPublicViewUrlFailed(int errorCode, String message) {

    }

    @Override
    public void onRecordingUploadProgress(long bytes, long totalBytes, Object tag) {

    }

    @Override
    public void onRecordingUploadComplete(Object tag) {

    }

    @Override
    public void onRecordingUploadFailed(Object tag) {

    }

    public void addReadWriteMember(String userId) {
        // Wraps the single user id in a list and passes it to searchPages with BOARD_READ_WRITE
        // access and a null third argument; does nothing after release.
        if (controller == null) {
            return;
        }
        List<String> objIds = new ArrayList<>();
        objIds.add(userId);
        controller.searchPages(objIds, BinderTypes.BoardAccess.BOARD_READ_WRITE, null);
    }

    @Override
    public void onBoardRequestUploadAccessTokenSuccess(String token) {

    }

    @Override
    public void onBoardRequestUploadAccessTokenFailed(int code, String result) {

    }

    @Override
    public void boardFolderCreated(BoardNode node) {
        PairEvent pe = new PairEvent(119, board);
        pe.setPayload(node);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardFolderUpdated(BoardNode node) {
        PairEvent pe = new PairEvent(120, board);
        pe.setPayload(node);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardFolderDeleted(BoardNode node) {
        PairEvent pe = new PairEvent(121, board);
        pe.setPayload(node);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFolderCreatedSuccess(BoardNode node) {
        PairEvent pe = new PairEvent(122, board);
        pe.setPayload(node);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFolderCreatedFailed(int code, String msg) {
        PairEvent pe = new PairEvent(123, board);
        pe.setFlags(code);
        pe.setTag(msg);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFolderUpdatedSuccess(BoardNode node) {
        PairEvent pe = new PairEvent(124, board);
        pe.setPayload(node);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFolderUpdatedFailed(BoardNode node, int code, String msg) {
        PairEvent pe = new PairEvent(125, board);
        // The payload keeps the node, so subscribers know which folder the failure refers to.
        pe.setPayload(node);
        pe.setFlags(code);
        pe.setTag(msg);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFolderDeletedSuccess(BoardNode node) {
        PairEvent pe = new PairEvent(126, board);
        pe.setPayload(node);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFolderDeletedFailed(BoardNode node, String msg, int code) {
        PairEvent pe = new PairEvent(127, board);
        pe.setPayload(node);
        pe.setFlags(code);
        pe.setTag(msg);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFileUpdatedSuccess(PageGroupItem item) {

    }

    @Override
    public void onBoardFileUpdatedFailed(PageGroupItem item, String msg, int code) {

    }

    @Override
    public void boardFileCreated(PageGroupItem item) {
        PairEvent pe = new PairEvent(130, board);
        pe.setPayload(item);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardFileUpdated(PageGroupItem item) {
        PairEvent pe = new PairEvent(131, board);
        pe.setPayload(item);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardFileDeleted(PageGroupItem item) {
        PairEvent pe = new PairEvent(132, board);
        pe.setPayload(item);
        EventBus.getInstance().post(pe);

    }

    @Override
    public void boardFileOrderUpdated(BoardNode parNode) {
        PairEvent pe = new PairEvent(139, board);
        pe.setPayload(parNode);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlSuccess(String url, String type) {
        PairEvent pe = new PairEvent(137, board);
        pe.setPayload(url);
        pe.first = type;
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFileFolderRequestPublicViewUrlFailed(int errorCode, String message) {
        PairEvent pe = new PairEvent(138, board);
        pe.setFlags(errorCode);
        pe.setTag(message);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFileCopyRequestSuccess() {
        PairEvent pe = new PairEvent(135, board);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFileCopyRequestFailed(int errorCode, String message) {
        PairEvent pe = new PairEvent(136, board);
        pe.setFlags(errorCode);
        pe.setTag(message);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFileMoveRequestSuccess(BoardItem3 item) {
        PairEvent pe = new PairEvent(141, board);
        pe.setPayload(item);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFileMoveRequestFailed(BoardItem3 item, String msg, int code) {
        PairEvent pe = new PairEvent(142, board);
        // The payload keeps the item being moved, next to the code and message.
        pe.setPayload(item);
        pe.setFlags(code);
        pe.setTag(msg);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardFileDeleteRequestSuccess() {

    }

    @Override
    public void onBoardFileDeleteRequestFailed(int errorCode, String message) {

    }

    @Override
    public void boardTagCreated(BoardInfo boardInfo) {
        // Tag events are built without a source object; first carries the tag's name and second
        // its subtitle.
        PairEvent pe = new PairEvent(145);
        pe.first = boardInfo.getName();
        pe.second = boardInfo.getSubtitle();
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardTagDeleted(BoardInfo boardInfo) {
        PairEvent pe = new PairEvent(146);
        pe.first = boardInfo.getName();
        pe.second = boardInfo.getSubtitle();
        EventBus.getInstance().post(pe);
    }

    @Override
    public void boardTagUpdated(BoardInfo boardInfo) {
        PairEvent pe = new PairEvent(147);
        pe.first = boardInfo.getName();
        pe.second = boardInfo.getSubtitle();
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardTagCreateRequestSuccess() {
        // Tag request results also have no source; the failure variant below adds code and
        // message.
        PairEvent pe = new PairEvent(148);
        EventBus.getInstance().post(pe);
    }

    @Override
    public void onBoardTagCreateRequestFailed(int code, String message) {
        PairEvent pe = new PairEvent(149);
        pe.setFlags(code);
        pe.setTag(message);
        EventBus.getInstance().post(pe);
    }
}
