/*
 * Declares, as abstract methods only, what a board or meeting session object must offer. That
 * covers starting, joining and ending sessions, page sharing and locking, roster, member and
 * comment handling, audio and recording controls, settings, and the connection details for the
 * meeting and its desktop share. The constructor hands the BinderSession to BoardFeedManager. All
 * behaviour, including what each int result means, is left to subclasses.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.board.BoardProto.Board;
import com.belrazo.board.BoardProto.BoardMember;
import com.belrazo.board.BoardProto.Page2;

import java.util.List;
import java.util.Map;

public abstract class TeamGroupApi extends BoardFeedManager
{
    /**
     * Passes the session up unchanged; this class has no state of its own to set up.
     */
    public TeamGroupApi(BinderSession session)
    {
        super(session);
    }

    /**
     * bindPresenter and registerListeners take the same BoardListener and MeetListener pair. A
     * subclass that keeps listeners decides how the two calls relate.
     */
    public abstract void bindPresenter(BoardListener boardListener, MeetListener meetListener);

    public abstract void setSessionId(XeCallback cb, String sessionId);

    public abstract String getSessionName();

    public abstract String loadSections();

    public abstract PageItem getSharedPage();

    public abstract List<BoardItem2> getMembersOfBoard();

    public abstract List<BoardItem2> getPendingMembers();

    public abstract int getPageCountOfBoard();

    public abstract BoardItem2 getLocalUser();

    public abstract BoardItem2 getOwnerOfBoard();

    public abstract boolean isOwnerAdmin();

    public abstract boolean isArchived();

    public abstract String indexObjectsById();

    public abstract List<BoardItem2> getRosters();

    public abstract List<BoardItem2> getParticipants();

    public abstract long getTimestamp();

    public abstract List<Page2> getBoardList();

    public abstract String getPassword();

    public abstract String getEmail();

    public abstract String getPhone();

    public abstract String getRegion();

    public abstract long getSize();

    /**
     * Two overloads exist, this one taking only the session key and a later one that also takes a
     * group id, and a subclass must implement both.
     */
    public abstract int joinSessionByKey(String sessionKey);

    public abstract int removeContact(BoardItem3 boardRef);

    public abstract int setSessionName(String name);

    public abstract int joinSessionByKey(String sessionKey,  String groupId);

    public abstract int getRosterCount();

    /**
     * startPageSharing and stopPageSharing act on a given page, while stopSharing further down
     * takes no argument.
     */
    public abstract int startPageSharing(PageItem item);

    public abstract int stopPageSharing(PageItem item);

    public abstract int movePage(PageItem item, long pos, long num);

    public abstract int setAudioEnabled(long userId, boolean isAudioEnabled);

    public abstract BoardItem2 getMyRoster();

    public abstract int setRecording(boolean isRecording);

    public abstract int setPresenter(BoardItem2 item);

    public abstract int reportAudioStatus(boolean muted);

    public abstract int getPendingCount();

    /**
     * Member additions come in three shapes: user ids with board names and a message, roles with
     * ids and form ids and a message, and a single item through addMember.
     */
    public abstract int addMembersWithMessage(java.util.List<String> userIds, java.util.List<String> boardNames,
                                                   String message);

    public abstract int addMembersWithRoles(List<String> roles, List<String> ids,  List<String> formsIds,
                                                String message);

    public abstract int updateMemberRoles(Map<String,List<String> > emails, String targetUserId);

    public abstract int findItemByName(java.util.List<String> noEmptyIds, String message);

    public abstract int addMember(BoardItem2 item);

    public abstract boolean hasPendingRequest();

    public abstract BoardItem2 getCommentAuthor(PageComment item);

    public abstract int lockPage(PageItem item);

    public abstract String getSubtitle();

    public abstract String getAvatarUrl();

    public abstract String getCoverUrl();

    public abstract int renamePage(PageItem item);

    public abstract int copyPage(PageItem item);

    public abstract boolean canEdit();

    public abstract boolean isPageLocked(PageItem page);

    public abstract  BoardItem2 getPageOwner(PageItem page);

    public abstract String getPageTitle(PageItem page);

    public abstract int getPageIndex(PageItem page);

    public abstract int getUnreadCount();

    public abstract boolean isLiveShareActive();

    public abstract PageItem getFirstPage();

    public abstract boolean isVideoEnabled();

    public abstract int submitValue(String value);

    public abstract int updateNote(String groupId,  String text);

    /**
     * getSettings and applySettings use the same RecordingState type, so a value read from one can
     * be passed back to the other.
     */
    public abstract BinderTypes.RecordingState getSettings();

    public abstract int applySettings(BinderTypes.RecordingState settings);

    public abstract java.util.List<BoardMember> getFiles();

    public abstract int getFileCount();

    public abstract void registerListeners(BoardListener boardListener, MeetListener meetListener);

    public abstract void writeLog(String category, String comments);

    public abstract String getMeetId();

    public abstract String getSessionKey();

    /**
     * getOwner2 yields a MeetSession and getOwner a UserProfile; they are separate methods that
     * each subclass must supply.
     */
    public abstract MeetSession getOwner2();

    public abstract UserProfile getOwner();

    public abstract boolean isHost();

    public abstract boolean isPresenter2();

    public abstract boolean isAudioConfEnabled();

    public abstract PageItem getCurrentPage();

    public abstract PageItem getDefaultPage();

    public abstract List<PageItem> getSelectedPages();

    /**
     * One overload starts a session from a Board, the other from a topic string.
     */
    public abstract int startSession(Board board);

    public abstract int startSession(String topic);

    public abstract int endSession();

    public abstract int queryMeetBoard(String sessionKey);

    public abstract int stopSharing();

    public abstract int muteAll();

    public abstract int muteRoster(boolean muted, BoardItem2 roster);

    public abstract BoardItem2 findRoster(PageComment comment);

    /**
     * Returns the PageComment it builds, whereas deleteComment and most other actions here return
     * an int.
     */
    public abstract PageComment createChatMessage(String text, String uuid, long pageSequence, String pageUuid);

    public abstract List<PageComment> getComments();

    public abstract int deleteComment(PageComment comment);

    public abstract int reinviteAttendees(List<String> emails, List<String> userIds, String message);

    public abstract int setDesktopShareStarted(PageItem page);

    public abstract int updateAudioSsrc(long ssrc, boolean muted);

    /**
     * Connection details come in two sets: address, conference id and token for the meeting, and
     * the Ds-prefixed trio for desktop sharing, with getDesktopShareKey resolved per page.
     */
    public abstract String getAddress();

    public abstract String getConfId();

    public abstract String getToken();

    public abstract String getDsServerAddress();

    public abstract String getDsConfId();

    public abstract String getDsToken();

    public abstract String getDesktopShareKey(PageItem page);
}
