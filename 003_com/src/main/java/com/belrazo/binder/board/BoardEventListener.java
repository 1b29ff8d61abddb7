package com.belrazo.binder.board;

import java.util.List;

/**
 * Events for boards and their pages, with pages delivered as ContactItem. Failure callbacks pass
 * an int reason or error code with a message. onRenameBoardFailed also passes the board name, and
 * onBoardNotFound also passes a token, as onBoardsReceived does. onPageAddedToBoard,
 * onPageMovedInBoard and onPageDeletedFromBoard give both the board and the affected page.
 */
public interface BoardEventListener {
    /**
     * Occurs when board added.
     */
    void onBoardCreated(BoardItem3 board);

    /**
     * Occurs when board updated.
     */
    void onBoardUpdated(BoardItem3 board);

    /**
     * Occurs when board removed.
     */
    void onBoardDeleted(BoardItem3 board);

    /**
     * Occurs when page added.
     */
    void onPageAdded(ContactItem page);

    /**
     * Occurs when page updated.
     */
    void onPageUpdated(ContactItem page);

    /**
     * Occurs when page removed.
     */
    void onPageRemoved(ContactItem page);

    /**
     * Occurs when board request succeeds.
     */
    void onBoardRequestSuccess();

    /**
     * Occurs when board request fails.
     */
    void onBoardRequestFailed(int reason, String message);

    /**
     * Occurs when board list loaded successfully.
     */
    void onBoardsLoaded();

    /**
     * Occurs when failed to load board list.
     */
    void onBoardListFailed(int errCode, String message);

    /**
     * Occurs when receive board list
     *
     * @param boards
     *            current user's boards list for board requests
     * @param token
     *            sync string for next request
     */
    void onBoardsReceived(List<BoardItem3> boards, String token);

    /**
     * Occurs when board not found.
     */
    void onBoardNotFound(int errCode, String message, String token);

    /**
     * Occurs when open board succeed .
     */
    void onBoardOpened(BoardItem3 board);

    /**
     * Occurs when failed to open board.
     */
    void onOpenBoardFailed(int reason, String message);

    /**
     * Occurs when rename board succeed.
     */
    void onBoardRenamed(BoardItem3 board, String message);

    /**
     * Occurs when failed to rename board.
     */
    void onRenameBoardFailed(int reason, String message, String boardName);

    /**
     * Occurs when share board succeed.
     */
    void onBoardMoved(BoardItem3 board);

    /**
     * Occurs when failed to share board.
     */
    void onShareBoardFailed(int reason, String message);

    /**
     * Occurs when page selected.
     */
    void onPageSelected(ContactItem page);

    /**
     * Occurs when failed select page.
     */
    void onSelectPageFailed(int reason, String message);

    /**
     * Occurs when page add to board
     */
    void onPageAddedToBoard(BoardItem3 board, ContactItem addedPage);

    /**
     * Occurs when page move in board
     */
    void onPageMovedInBoard(BoardItem3 board, ContactItem movedPage);

    /**
     * Occurs when page delete from board
     */
    void onPageDeletedFromBoard(BoardItem3 board, ContactItem deletedPage);
}
