package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.board.BinderTypes.BoardAccess;
import com.belrazo.binder.board.BinderTypes.RecordingState;
import com.belrazo.proto.Protocol.DialInNumber;
import com.belrazo.proto.Protocol.EdgeServer;

import java.util.List;

/**
 * A live share session on a board. The board side (pages, members, comments, feeds) is the
 * board page manager's; the session side (rosters, shared page, laser pointer, audio and desktop
 * share conferences, recording) is declared here and run by {@link LiveShareController}, the one
 * implementation, which {@link BinderClient#createSearchHandler()} creates.
 */
public abstract class LiveSessionModel extends BoardPageManager {

    public LiveSessionModel(BinderSession client) {
        super(client);
    }

    /**
     * The server sequence of the page, looked up by its client uuid; 0 for a null page or one the
     * server has not given a sequence yet.
     */
    public long getPageSequence(Page page) {
        return getPageSequence(page == null ? null : page.getClientUuid());
    }

    /**
     * The position of the page in the board's page list, looked up by its client uuid; -1 for a
     * null or unknown page.
     */
    public int getPageIndex(Page page) {
        return indexOfPage(page == null ? null : page.getClientUuid());
    }

    public abstract String sendRequest(String methodName, String path, Object context);
    public abstract void init(BoardData board, LiveShareListener listener);
    public abstract void subscribe(RosterListener rosterListener, String sessionKey);
    public abstract String getSessionKey();
    public abstract String getSessionId();
    public abstract Page getCurrentPage();
    public abstract List<Participant> getActiveRosters();
    public abstract int getActiveRosterCount();
    public abstract Participant getMyRoster();
    public abstract Participant getFirstJoinedRoster();
    public abstract Participant getFirstPresenterRoster();
    public abstract boolean isAudioJoined();
    public abstract boolean isAudioConfActive();
    public abstract String getAudioConfId();
    public abstract String getAudioConfKey();
    public abstract String getAudioConfTopic();
    public abstract long getAudioConfStartTime();
    public abstract List<EdgeServer> getAudioConfParticipants();
    public abstract String getUserName();
    public abstract int createLiveShare(String boardId);
    public abstract int startLiveShare(BoardItem item);
    public abstract int joinLiveShare(String key);
    public abstract int joinLiveShareAs(String key, String authorId);
    public abstract int leaveLiveShare();
    public abstract int switchPage(Page page);
    public abstract int sendLaserPointer(Page page);
    public abstract int moveLaserPointer(Page page, long deltaX, long deltaY);
    public abstract int updateAudioConf(long ssrc, boolean muted);
    public abstract int stopAudioConf();
    public abstract int updateMyAudioStatus(boolean muted);
    public abstract int inviteEmailsAndIds(List<String> emails, List<String> ids, String mgs);
    public abstract BoardAccess getBoardPermission();
    public abstract int inviteUniqueIds(List<String> ids, String mgs);
    public abstract boolean isDesktopShareStarted();
    public abstract int startDesktopShare(Page page);
    public abstract String getDesktopShareId();
    public abstract String getDesktopShareKey();
    public abstract String getDesktopShareTopic();
    public abstract int stopDesktopShare(Page page);
    public abstract int startDesktopShareForPage(Page page);
    public abstract Participant getRosterForPage(Page data);
    public abstract String getDsPageId(Page page);
    public abstract int setPresenter(Participant roster);
    public abstract boolean isPresenter();
    public abstract int setRosterMuted(boolean muted, Participant roster);
    public abstract Participant getRosterOf(Comment comment);
    public abstract Comment createBoardComment(String msg, String uuid, long pageId, String pageUUID);
    public abstract FeedItem createFeedComment(String msg);
    public abstract int queryMeetBoard(String topic);
    public abstract int logMeetEvent(String category, String comments);
    public abstract RecordingState getRecordingStatus();
    public abstract int setRecordingStatus(RecordingState status);
    public abstract List<DialInNumber> getRecordings();
    public abstract int muteAllRosters();
    public abstract int switchPageNow(Page page);
    public abstract int stopPageSharing();
    public abstract boolean isPageShareVisible();
    public abstract boolean isDesktopShareVisible();
    public abstract Page getVisiblePage();
    public abstract List<Participant> getAllRosters();
}
