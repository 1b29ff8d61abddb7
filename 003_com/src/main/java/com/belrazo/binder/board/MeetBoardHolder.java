package com.belrazo.binder.board;

import com.belrazo.board.BoardProto.Board;

/**
 * Separate singleton board holder. It is independent of MeetSessionState, so setting one does not
 * affect the other.
 */
public class MeetBoardHolder {
    private static MeetBoardHolder instance;

    private Board board;

    private MeetBoardHolder() {

    }

    /**
     * Get the singleton instance of {@link MeetBoardHolder}
     *
     * @return the singleton instance
     */
    public static MeetBoardHolder getInstance() {
        // Same double-checked creation as MeetSessionState.getInstance().
        if (instance == null) {
            synchronized (MeetBoardHolder.class) {
                if (instance == null) {
                    instance = new MeetBoardHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Get current meet board item
     *
     * @return current meet board item
     */
    public Board getBoard() {
        return board;
    }

    /**
     * Set current meet board item
     *
     * @param board
     *            current meet board item
     */
    public void setBoard(final Board board) {
        // Unlike MeetSessionState.setBoard, a null board here triggers no cleanup.
        this.board = board;
    }
}
