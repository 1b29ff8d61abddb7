/*
 * Process-wide singleton holding the state of the current meet session: the board, a desktop-share
 * page node, a list of URIs, start and end times, and a BoardBase manager. Fields are plain
 * getters and setters with no locking beyond lazy creation of the instance. Clearing the board
 * through setBoard(null), or calling reset(), calls cleanup() on the manager and drops it.
 */
package com.belrazo.binder.board;

import android.net.Uri;

import java.util.List;

public class MeetSessionState {
    private static MeetSessionState instance;

    private BoardItem3 board;

    private BoardNode desktopPage;
    private List<Uri> uris;

    private BoardBase manager;

    // Start Time
    private long startTime;
    private long endTime;

    private MeetSessionState() {

    }

    /**
     * Get the singleton instance of {@link MeetSessionState}
     *
     * @return the singleton instance
     */
    public static MeetSessionState getInstance() {
        // Outer check skips the lock once built; inner check stops two threads that both saw null
        // from creating two instances.
        if (instance == null) {
            synchronized (MeetSessionState.class) {
                if (instance == null) {
                    instance = new MeetSessionState();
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
        this.board = board;
        // Only a null board ends the manager; swapping one board for another keeps it.
        if (board == null && manager != null) {
            manager.cleanup();
            manager = null;
        }
    }

    public BoardNode getDesktopPage() {
        return desktopPage;
    }

    public void setDesktopPage(BoardNode desktopPage) {
        this.desktopPage = desktopPage;
    }

    public void setStartTime(final long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setEndTime(final long endTime) { this.endTime = endTime; }

    public long getEndTime() { return endTime; }

    public List<Uri> getUris() {
        return uris;
    }

    public void setUris(List<Uri> uris) {
        this.uris = uris;
    }

    /**
     * Reset the holder to standby state
     */
    public void reset() {
        board = null;
        desktopPage = null;
        uris = null;
        // Zero means the times are unset.
        startTime = 0;
        endTime = 0;
        // Null check makes repeated reset calls harmless, so cleanup runs once per manager.
        if (manager != null) {
            manager.cleanup();
            manager = null;
        }
    }
}
