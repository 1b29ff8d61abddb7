/*
 * Keeps one shared holder for the meet's current and pending pages, session info and meeting
 * state. The holder is created lazily on the first getInstance call. clear sets all four fields
 * back to null.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.BoardItem3;
import com.belrazo.binder.board.BoardNode;
import com.belrazo.binder.board.PageItem;

public class MeetStateHolder {

    private PageItem currentPage;
    private PageItem pendingPage;
    private BoardNode sessionInfo;
    private BoardItem3 meetingState;

    private static MeetStateHolder instance;

    private MeetStateHolder() {
    }

    public static MeetStateHolder getInstance() {
        if (instance == null) {
            synchronized (MeetStateHolder.class) {
                if(instance == null) {
                    instance = new MeetStateHolder();
                }
            }
        }
        return instance;
    }

    public PageItem getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(PageItem currentPage) {
        this.currentPage = currentPage;
    }

    public PageItem getPendingPage() {
        return pendingPage;
    }

    public void setPendingPage(PageItem pendingPage) {
        this.pendingPage = pendingPage;
    }

    /**
     * Also resets sessionInfo and meetingState, which no method here sets.
     */
    public void clear() {
        sessionInfo = null;
        meetingState = null;
        currentPage = null;
        pendingPage = null;
    }
}
