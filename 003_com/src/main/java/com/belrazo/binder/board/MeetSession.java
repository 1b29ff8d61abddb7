package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.ResultChecker;
import com.belrazo.binder.board.BinderTypes.RecordingState;
import com.belrazo.binder.sync.ResultListener;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.Board;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMember;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.Image;
import com.belrazo.board.BoardProto.Page2;
import com.belrazo.board.BoardProto.ResponseCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The live meet session of a board (BinderSession.getTeamGroupApi): the roster, the shared and
 * desktop share pages, the recording state and the session requests (join, invite, presenter),
 * sent through BoardRequests with the session key in a Blob. Request results go to the
 * MeetListener given to bindPresenter or registerListeners. The rosters are those the server
 * reports for the session: in the answer to START or JOIN, then pushed under the session's key.
 */
public class MeetSession extends TeamGroupApi implements ResultListener {
    private static final TagLogger LOG = TagLogger.forClass(MeetSession.class);

    private static final String REQUEST_JOIN = "JOIN";
    private static final String REQUEST_INVITE = "INVITE";
    private static final String REQUEST_PRESENTER = "PRESENTER";
    private static final String REQUEST_RECLAIM_HOST = "RECLAIM_HOST";
    private static final String REQUEST_START = "START";
    private static final String REQUEST_QUERY_BOARD = "QUERY_BOARD";

    private BoardListener boardListener = null;
    private MeetListener meetListener = null;
    private XeCallback sessionCallback = null;
    private String sessionKey = null;
    private String sessionName = null;

    private final List<BoardItem2> rosters = new ArrayList<BoardItem2>();
    private BoardItem2 myRoster = null;
    private BoardItem2 presenterRoster = null;
    private BoardItem2 hostRoster = null;
    private BoardItem2 ownerRoster = null;
    private final List<PageComment> chatComments = new ArrayList<PageComment>();

    private PageItem sharedPage = null;
    private PageItem desktopSharePage = null;
    private RecordingState recordingState = RecordingState.RECORDING_STOPPED;
    private int pendingRequests = 0;

    private final RequestCallback sessionRequestCallback = new RequestCallback() {
        @Override
        public void onResponse(ConnectResponse response, BoardItem request, Object data) {
            onSessionResponse(response, data);
        }
    };

    public MeetSession(BinderSession session) {
        super(session);
    }

    /**
     * A null listener is allowed: the results of later requests are then dropped. The meet
     * listener hears them on the main thread (MainThreadSessionListener), as the screens expect;
     * the board listener hears the changes of the session's board (its pages).
     */
    @Override
    public void bindPresenter(BoardListener boardListener, MeetListener meetListener) {
        this.boardListener = boardListener;
        addBoardListener(boardListener);
        this.meetListener = meetListener == null ? null : new MainThreadSessionListener(meetListener);
    }

    /**
     * Watches the session with the given key; the callback is kept until cleanup.
     */
    @Override
    public void setSessionId(XeCallback cb, String sessionId) {
        this.sessionCallback = cb;
        this.sessionKey = sessionId;
    }

    @Override
    public void cleanup() {
        session.getRequestSender().removeListener(sessionKey, this);
        super.cleanup();
        boardListener = null;
        meetListener = null;
        sessionCallback = null;
        synchronized (rosters) {
            rosters.clear();
        }
        myRoster = null;
        presenterRoster = null;
        hostRoster = null;
        ownerRoster = null;
        sharedPage = null;
        desktopSharePage = null;
        pendingRequests = 0;
        synchronized (chatComments) {
            chatComments.clear();
        }
    }

    /**
     * Features are on unless the meet's board carries the property with value "1" (MeetManager
     * sets one through addTag for each feature turned off; getProperties reads them back).
     */
    public boolean isFeatureEnabled(String tag) {
        return !"1".equals(getProperties().get(tag));
    }

    private Blob buildSessionBlob() {
        Blob.Builder builder = Blob.newBuilder();
        if (sessionKey != null) {
            builder.setSessionKey(sessionKey);
        }
        return builder.build();
    }

    private void onSessionResponse(ConnectResponse response, Object data) {
        if (pendingRequests > 0) {
            pendingRequests--;
        }
        if (response == null) {
            return;
        }
        boolean success = response.getResponseCode() == ResponseCode.RESPONSE_SUCCESS;
        int reason = response.getResponseCode().getNumber();
        String message = response.getMessage();
        if (success && response.getAccount().hasDetails()) {
            // the session's board, where the shared pages are
            setBoardId(response.getAccount().getBoard().getName());
            session.getTaskManager().subscribeBoard(boardId, this);
            keepSession(response.getAccount().getDetails());
            session.getRequestSender().addListener(sessionKey, this);
        }
        if (meetListener == null) {
            return;
        }
        if (REQUEST_JOIN.equals(data)) {
            if (success) {
                meetListener.onLiveShareJoined(message);
            } else {
                meetListener.onLiveShareJoinFailed(reason, message);
            }
        } else if (REQUEST_INVITE.equals(data)) {
            if (success) {
                meetListener.onInviteToLiveShareSuccess();
            } else {
                meetListener.onInviteToLiveShareFailed(reason, message);
            }
        } else if (REQUEST_START.equals(data)) {
            if (success) {
                hostRoster = myRoster;
                meetListener.onLiveShareStarted(sessionKey);
            } else {
                meetListener.onLiveShareStartFailed(reason, sessionKey);
            }
        } else if (REQUEST_RECLAIM_HOST.equals(data)) {
            if (success) {
                hostRoster = myRoster;
                meetListener.onReclaimHostSuccess();
            } else {
                meetListener.onReclaimHostFailed(reason, message);
            }
        } else if (REQUEST_QUERY_BOARD.equals(data)) {
            BoardItem3 board = null;
            if (response.getData().hasBoardMember()) {
                board = new BoardItem3(session);
                board.setBoard(response.getData().getBoardMember());
            }
            if (success) {
                meetListener.onMeetBoardQuerySuccess(board);
            } else {
                meetListener.onMeetBoardQueryFailed(reason, message);
            }
        } else if (REQUEST_PRESENTER.equals(data)) {
            if (success) {
                meetListener.onSetPresenterSuccess();
            } else {
                meetListener.onSetPresenterFailed(reason, message);
            }
        }
    }

    /**
     * Keeps the session as the server reports it: its key, and its rosters, each new one through
     * addMember; a roster reported deleted has left. The roster marked host (isHidden, its
     * locked flag) is the host's, the one marked presenter (isPinned) the presenter's; the first
     * host is the owner, who started the session.
     */
    private void keepSession(Blob reported) {
        if (reported.hasSessionKey()) {
            sessionKey = reported.getSessionKey();
        }
        for (Image entry : reported.getRostersList()) {
            BoardItem2 kept = rosterOf(entry.getTitle());
            BoardItem2 roster = kept != null ? kept : new BoardItem2(session);
            roster.bind(entry, boardId, sessionKey);
            if (roster.isHidden()) {
                hostRoster = roster;
                if (ownerRoster == null) {
                    ownerRoster = roster;
                }
            }
            if (roster.isPinned()) {
                presenterRoster = roster;
            }
            if (roster.isDeleted()) {
                synchronized (rosters) {
                    rosters.remove(roster);
                }
                if (kept != null && meetListener != null) {
                    meetListener.onUserRosterLeft(roster);
                }
            } else if (kept == null) {
                addMember(roster);
            }
        }
    }

    private BoardItem2 rosterOf(String userId) {
        synchronized (rosters) {
            for (BoardItem2 roster : rosters) {
                if (userId.equals(roster.getOwnerId())) {
                    return roster;
                }
            }
        }
        return null;
    }

    /**
     * A change of the session that the server pushes.
     */
    @Override
    public void onResultReceived(String key, Blob response) {
        keepSession(response);
    }

    @Override
    public void onReconnected() {
    }

    /**
     * The request layer answers 10000 or 10001 for a request on its way (see ResultChecker).
     */
    private static boolean isSent(int ret) {
        return !ResultChecker.isRecoverableError(ret);
    }

    /**
     * A session request on its way answers 10001, as the live meet presenter expects of a request
     * whose answer comes later (10000 is a change done at once).
     */
    private int sendSessionRequest(int ret) {
        if (isSent(ret)) {
            pendingRequests++;
            return 10001;
        }
        return ret;
    }

    private int sendJoin(String key) {
        this.sessionKey = key;
        return sendSessionRequest(session.getBoardService().joinSession(buildSessionBlob(), sessionRequestCallback,
                REQUEST_JOIN));
    }

    private int sendInvite() {
        return sendSessionRequest(session.getBoardService().inviteToSession(buildSessionBlob(), sessionRequestCallback,
                REQUEST_INVITE, false));
    }

    @Override
    public String getSessionName() {
        return sessionName;
    }

    @Override
    public String loadSections() {
        return sessionName;
    }

    @Override
    public PageItem getSharedPage() {
        return sharedPage;
    }

    @Override
    public List<BoardItem2> getMembersOfBoard() {
        return getRosters();
    }

    @Override
    public List<BoardItem2> getPendingMembers() {
        return new ArrayList<BoardItem2>();
    }

    @Override
    public int getPageCountOfBoard() {
        List<PageItem> pages = getPages();
        return pages == null ? 0 : pages.size();
    }

    @Override
    public BoardItem2 getLocalUser() {
        return myRoster;
    }

    @Override
    public BoardItem2 getOwnerOfBoard() {
        return hostRoster;
    }

    @Override
    public boolean isOwnerAdmin() {
        return isHost();
    }

    /**
     * Whether the desktop share is started.
     */
    @Override
    public boolean isArchived() {
        return canEdit();
    }

    @Override
    public String indexObjectsById() {
        return sessionKey;
    }

    /**
     * The joined rosters.
     */
    @Override
    public List<BoardItem2> getRosters() {
        synchronized (rosters) {
            return new ArrayList<BoardItem2>(rosters);
        }
    }

    /**
     * The participants: the joined rosters.
     */
    @Override
    public List<BoardItem2> getParticipants() {
        return getRosters();
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public List<Page2> getBoardList() {
        return new ArrayList<Page2>();
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public String getEmail() {
        return null;
    }

    @Override
    public String getPhone() {
        return null;
    }

    @Override
    public String getRegion() {
        return null;
    }

    @Override
    public long getSize() {
        return 0;
    }

    /**
     * Joins the session with the given key.
     */
    @Override
    public int joinSessionByKey(String sessionKey) {
        return sendJoin(sessionKey);
    }

    @Override
    public int removeContact(BoardItem3 boardRef) {
        return 0;
    }

    @Override
    public int setSessionName(String name) {
        this.sessionName = name;
        return 0;
    }

    /**
     * Joins the session with the given key, as LiveMeetPresenter does when the join carries an id.
     */
    @Override
    public int joinSessionByKey(String sessionKey, String groupId) {
        return sendJoin(sessionKey);
    }

    /**
     * The number of joined rosters.
     */
    @Override
    public int getRosterCount() {
        synchronized (rosters) {
            return rosters.size();
        }
    }

    /**
     * Shares the page with the session.
     */
    @Override
    public int startPageSharing(PageItem item) {
        this.sharedPage = item;
        if (meetListener != null) {
            meetListener.onPageSwitched(item);
        }
        return 0;
    }

    /**
     * Clears the laser pointer on the page (LiveMeetPageFragment.hideIndicator); like movePage,
     * the session sends no pointer.
     */
    @Override
    public int stopPageSharing(PageItem item) {
        return 0;
    }

    @Override
    public int movePage(PageItem item, long pos, long num) {
        return 0;
    }

    @Override
    public int setAudioEnabled(long userId, boolean isAudioEnabled) {
        return 0;
    }

    /**
     * My own roster in the session.
     */
    @Override
    public BoardItem2 getMyRoster() {
        return myRoster;
    }

    @Override
    public int setRecording(boolean isRecording) {
        return applySettings(isRecording ? RecordingState.RECORDING_STARTED : RecordingState.RECORDING_STOPPED);
    }

    @Override
    public int setPresenter(BoardItem2 item) {
        this.presenterRoster = item;
        return sendSessionRequest(session.getBoardService().setSessionPresenter(buildSessionBlob(),
                sessionRequestCallback, REQUEST_PRESENTER));
    }

    /**
     * Reports my audio status (muted when the argument is true) as updated.
     */
    @Override
    public int reportAudioStatus(boolean muted) {
        if (meetListener != null) {
            meetListener.onUpdateAudioConfStatusSuccess();
        }
        return 0;
    }

    @Override
    public int getPendingCount() {
        return pendingRequests;
    }

    @Override
    public int addMembersWithMessage(List<String> userIds, List<String> boardNames, String message) {
        return sendInvite();
    }

    /**
     * Invites by emails, user ids and phone numbers.
     */
    @Override
    public int addMembersWithRoles(List<String> roles, List<String> ids, List<String> formsIds, String message) {
        return sendInvite();
    }

    /**
     * Invites by a map of ids.
     */
    @Override
    public int updateMemberRoles(Map<String, List<String>> emails, String targetUserId) {
        return sendInvite();
    }

    /**
     * Invites by user ids.
     */
    @Override
    public int findItemByName(List<String> noEmptyIds, String message) {
        return sendInvite();
    }

    /**
     * Adds a roster; the first roster that is my own becomes my roster.
     */
    @Override
    public int addMember(BoardItem2 item) {
        if (item == null) {
            return 0;
        }
        synchronized (rosters) {
            if (!rosters.contains(item)) {
                rosters.add(item);
            }
        }
        if (myRoster == null && item.isOwnItem()) {
            myRoster = item;
        }
        if (meetListener != null) {
            meetListener.onUserRosterEnter(item);
        }
        if (sessionCallback != null) {
            sessionCallback.onCallbackAdded(item);
        }
        return 0;
    }

    /**
     * Whether a page is being shared with the session.
     */
    @Override
    public boolean hasPendingRequest() {
        return sharedPage != null;
    }

    @Override
    public BoardItem2 getCommentAuthor(PageComment item) {
        if (item == null) {
            return null;
        }
        String name = item.getAuthorName();
        synchronized (rosters) {
            for (BoardItem2 roster : rosters) {
                if (StringUtils.isNotEmpty(name) && name.equals(roster.getOwnerName())) {
                    return roster;
                }
            }
        }
        return null;
    }

    /**
     * Asks to start the desktop share; the page comes with setDesktopShareStarted.
     */
    @Override
    public int lockPage(PageItem item) {
        return 0;
    }

    @Override
    public String getSubtitle() {
        return sessionName;
    }

    @Override
    public String getAvatarUrl() {
        return null;
    }

    @Override
    public String getCoverUrl() {
        return null;
    }

    /**
     * Marks the desktop share of the page stopped.
     */
    @Override
    public int renamePage(PageItem item) {
        if (desktopSharePage != null && item != null && desktopSharePage.isSamePage(item)) {
            desktopSharePage = null;
        }
        return 0;
    }

    @Override
    public int copyPage(PageItem item) {
        return 0;
    }

    /**
     * Whether the desktop share is started.
     */
    @Override
    public boolean canEdit() {
        return desktopSharePage != null;
    }

    /**
     * Whether the page is the desktop share page.
     */
    @Override
    public boolean isPageLocked(PageItem page) {
        return page != null && desktopSharePage != null && desktopSharePage.isSamePage(page);
    }

    @Override
    public BoardItem2 getPageOwner(PageItem page) {
        return presenterRoster;
    }

    @Override
    public String getPageTitle(PageItem page) {
        return page == null ? null : page.getPageTitle();
    }

    /**
     * Starts sharing the document page with the session (LiveMeetPresenter.startDocumentShare2).
     */
    @Override
    public int getPageIndex(PageItem page) {
        return startPageSharing(page);
    }

    @Override
    public int getUnreadCount() {
        return 0;
    }

    @Override
    public boolean isLiveShareActive() {
        return sharedPage != null;
    }

    /**
     * The page switched to last.
     */
    @Override
    public PageItem getFirstPage() {
        return sharedPage;
    }

    @Override
    public boolean isVideoEnabled() {
        return isFeatureEnabled("MEET_WITHOUT_VIDEO");
    }

    @Override
    public int submitValue(String value) {
        return 0;
    }

    @Override
    public int updateNote(String groupId, String text) {
        return 0;
    }

    @Override
    public RecordingState getSettings() {
        return recordingState;
    }

    @Override
    public int applySettings(RecordingState settings) {
        this.recordingState = settings;
        if (meetListener != null) {
            meetListener.onRecordingStatusUpdated(settings);
        }
        return 0;
    }

    @Override
    public List<BoardMember> getFiles() {
        return new ArrayList<BoardMember>();
    }

    /**
     * Asks the server to give the host role of the session back to me
     * (LiveMeetPresenter.reclaimHost).
     */
    @Override
    public int getFileCount() {
        BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        if (boardId != null) {
            builder.setId(boardId);
        }
        return sendSessionRequest(session.getBoardService().reclaimHost(builder.build(), buildSessionBlob(),
                sessionRequestCallback, REQUEST_RECLAIM_HOST));
    }

    @Override
    public void registerListeners(BoardListener boardListener, MeetListener meetListener) {
        bindPresenter(boardListener, meetListener);
    }

    /**
     * Writes a line of the meet's log.
     */
    @Override
    public void writeLog(String category, String comments) {
        LOG.debug(category + ": " + comments);
    }

    /**
     * The id of the meet's board.
     */
    @Override
    public String getMeetId() {
        return boardId;
    }

    @Override
    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public MeetSession getOwner2() {
        return this;
    }

    /**
     * The user who started the session (the first host), as the roster reports the user.
     */
    @Override
    public UserProfile getOwner() {
        if (ownerRoster == null) {
            return null;
        }
        UserProfile owner = new UserProfile(session);
        owner.setBoardFromUser(ownerRoster.getItem().getPermissions(), boardId);
        return owner;
    }

    @Override
    public boolean isHost() {
        return myRoster != null && myRoster == hostRoster;
    }

    @Override
    public boolean isPresenter2() {
        return myRoster != null && myRoster == presenterRoster;
    }

    @Override
    public boolean isAudioConfEnabled() {
        return isFeatureEnabled("MEET_WITHOUT_AUDIO");
    }

    @Override
    public PageItem getCurrentPage() {
        return sharedPage;
    }

    /**
     * The first page of the meet's board.
     */
    @Override
    public PageItem getDefaultPage() {
        List<PageItem> pages = getPages();
        if (pages == null || pages.isEmpty()) {
            return null;
        }
        return pages.get(0);
    }

    @Override
    public List<PageItem> getSelectedPages() {
        List<PageItem> pages = getPages();
        return pages == null ? new ArrayList<PageItem>() : new ArrayList<PageItem>(pages);
    }

    /**
     * Starts the live session on the given board.
     */
    @Override
    public int startSession(Board board) {
        if (board != null && board.hasId()) {
            setBoardId(board.getId());
        }
        return sendSessionRequest(session.getBoardService().startSession(buildSessionBlob(), sessionRequestCallback,
                REQUEST_START));
    }

    /**
     * Starts a new live session with the given topic.
     */
    @Override
    public int startSession(String topic) {
        Blob.Builder builder = Blob.newBuilder(buildSessionBlob());
        if (topic != null) {
            builder.setDescription(topic);
        }
        return sendSessionRequest(session.getBoardService().startSession(builder.build(), sessionRequestCallback,
                REQUEST_START));
    }

    /**
     * The host ends the session for everyone; anyone else leaves it.
     */
    @Override
    public int endSession() {
        if (isHost()) {
            return session.getBoardService().endSession(buildSessionBlob(), sessionRequestCallback, null);
        }
        return session.getBoardService().leaveSession(buildSessionBlob(), sessionRequestCallback, null);
    }

    /**
     * Looks up the board of the meet with the given session key (onMeetBoardQuerySuccess/Failed).
     */
    @Override
    public int queryMeetBoard(String sessionKey) {
        this.sessionKey = sessionKey;
        return sendSessionRequest(session.getBoardService().readBoard(buildSessionBlob(), sessionRequestCallback,
                REQUEST_QUERY_BOARD));
    }

    /**
     * Stops sharing the current page.
     */
    @Override
    public int stopSharing() {
        if (sharedPage == null) {
            return 10000;
        }
        this.sharedPage = null;
        if (meetListener != null) {
            meetListener.onPageSharingStopped();
        }
        return 0;
    }

    @Override
    public int muteAll() {
        return 0;
    }

    @Override
    public int muteRoster(boolean muted, BoardItem2 roster) {
        return 0;
    }

    @Override
    public BoardItem2 findRoster(PageComment comment) {
        return getCommentAuthor(comment);
    }

    /**
     * Posts a chat message of the meet as a comment on its board.
     */
    @Override
    public PageComment createChatMessage(String text, String uuid, long pageSequence, String pageUuid) {
        PageComment comment = createComment(text, uuid, pageSequence, pageUuid);
        if (comment != null) {
            synchronized (chatComments) {
                chatComments.add(comment);
            }
        }
        return comment;
    }

    @Override
    public List<PageComment> getComments() {
        synchronized (chatComments) {
            return new ArrayList<PageComment>(chatComments);
        }
    }

    @Override
    public int deleteComment(PageComment comment) {
        synchronized (chatComments) {
            chatComments.remove(comment);
        }
        return 0;
    }

    @Override
    public int reinviteAttendees(List<String> emails, List<String> userIds, String message) {
        return sendInvite();
    }

    @Override
    public int setDesktopShareStarted(PageItem page) {
        this.desktopSharePage = page;
        return 0;
    }

    @Override
    public int updateAudioSsrc(long ssrc, boolean muted) {
        return reportAudioStatus(muted);
    }

    @Override
    public String getAddress() {
        return null;
    }

    @Override
    public String getConfId() {
        return null;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public String getDsServerAddress() {
        return null;
    }

    @Override
    public String getDsConfId() {
        return null;
    }

    @Override
    public String getDsToken() {
        return null;
    }

    @Override
    public String getDesktopShareKey(PageItem page) {
        return null;
    }
}
