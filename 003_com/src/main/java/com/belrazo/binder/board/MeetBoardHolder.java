package com.belrazo.binder.board;

/**
 * Separate singleton board holder. It is independent of MeetSessionState, so setting one does not
 * affect the other.
 */
public class MeetBoardHolder {
    private static MeetBoardHolder instance;

    private BoardItem3 board;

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
    public BoardItem3 getBoard() {
        return board;
    }

    /**
     * Set current meet board item
     *
     * @param board
     *            current meet board item
     */
    public void setBoard(final BoardItem3 board) {
        // Unlike MeetSessionState.setBoard, a null board here triggers no cleanup.
        this.board = board;
    }
}
