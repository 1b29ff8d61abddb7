/*
 * Mirrors one live share session on a board on the client and drives it. Requests such as start,
 * join, leave, page switch, laser pointer, audio, desktop share, invites and recording are built
 * as Attachment or board messages. They are sent through the chat or presence manager with a
 * context string or map, and the answers return through onResponse, which routes on that context
 * to listener callbacks and pending-id bookkeeping. Pushed changes arrive in onSessionUpdate,
 * which patches the session builder and the roster, invitee and desktop-share maps and fires
 * change events. onTick runs invitee timeouts, delayed page-switch retries and keep-alives with
 * meet-log flushing. init must run first; subscribe instead selects a roster-only mode handled by
 * applyInitialUpdate.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.board.BinderDefs.BoardRole;
import com.belrazo.binder.board.BinderDefs.DesktopShareStatus;
import com.belrazo.binder.board.BinderDefs.MeetingState;
import com.belrazo.binder.board.BinderDefs.PageType;
import com.belrazo.binder.board.BinderDefs.ParticipantStatus;
import com.belrazo.binder.board.BinderDefs.RecordingState;
import com.belrazo.binder.board.BinderDefs.RosterUpdateType;
import com.belrazo.binder.board.BinderDefs.SessionState;
import com.belrazo.binder.merge.BoardListener;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol;
import com.belrazo.proto.Protocol.Attachment;
import com.belrazo.proto.Protocol.AudioStatus;
import com.belrazo.proto.Protocol.BoardPage;
import com.belrazo.proto.Protocol.BoardPageType;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.CommentMessage;
import com.belrazo.proto.Protocol.DialInNumber;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.DsStatus;
import com.belrazo.proto.Protocol.DsStatusType;
import com.belrazo.proto.Protocol.EdgeServer;
import com.belrazo.proto.Protocol.FeedItemData;
import com.belrazo.proto.Protocol.LaserPointer;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.PageRef;
import com.belrazo.proto.Protocol.Recording;
import com.belrazo.proto.Protocol.RecordingStatus;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.ResultCode;
import com.belrazo.proto.Protocol.RosterEntry;
import com.belrazo.proto.Protocol.SessionInfo;
import com.belrazo.proto.Protocol.VideoStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Live share session on a board.
 */
public class LiveShareController extends LiveSessionModel implements BoardListener {

    private static final Logger2 logger = Logger2.getLogger(LiveShareController.class);

    /**
     * Set by init to a ListenerProxy wrapping the caller's listener and left null when init gets
     * none; destroy detaches the wrapped listener by setting it to null on the proxy.
     */
    private LiveShareListener listener = null;
    /**
     * Non-null only after subscribe was given a listener; while set, onSessionUpdate hands every
     * update to applyInitialUpdate and onTick does nothing at all.
     */
    private RosterListener rosterListener = null;
    /**
     * Builder holding the merged session state: init and subscribe create it, handleJoinSuccess
     * and handleStartSuccess merge the server's session into it, and onSessionUpdate patches it
     * field by field. Most getters read from it.
     */
    private Attachment.AttachmentBuilder session; // live share session

    /**
     * Keyed by roster entry id. Entries that leave are kept and marked deleted rather than
     * removed, so every reader in this class filters on isDeleted where only active participants
     * are wanted.
     */
    private ConcurrentHashMap<String, Participant> rosterById = null;
    /**
     * Keyed by board member id: synthetic Participants for board members with no matching roster,
     * carrying WAIT_FOR_RESPONSE or NO_RESPONSE as status. syncSessionState and syncInvitees fill
     * it; syncInvitees also prunes it.
     */
    private ConcurrentHashMap<Long, Participant> inviteeRosters = null;
    /**
     * Latest desktop share status per page sequence. An entry is replaced only by a status with a
     * higher revision, and statuses with page sequence 0 are never stored.
     */
    private ConcurrentHashMap<Long, DsStatus> dsStatesByPage = null;
    /**
     * Buffered meet log lines from logMeetEvent and onLogSaved. All access is synchronized on the
     * list itself, and flushMeetLogs writes the buffer out and then clears it.
     */
    private List<String> meetLogs = null;
    /**
     * Id of this client's in-flight page switch, formed as "sequence_millis" by switchPage. While
     * it is set, pushed page refs are deferred, and the visibility methods parse the sequence
     * before the underscore to find the target page.
     */
    private String pendingSwitchId = null;
    /**
     * Sequence of the last page ref pushed while a switch was in flight; onSwitchPageSuccess
     * applies it once the switch response arrives.
     */
    private long pendingPageId;
    private boolean pendingPageDeferred; // whether pendingPageId holds a deferred page reference
    private String pendingVideoId = null;

    /**
     * onSessionUpdate drops it whenever any page ref arrives, and stopPageSharing drops it once
     * its request is accepted, so a stale retry is not sent.
     */
    private String pendingPageUuid = null; // client uuid of a page that has no sequence yet, the switch is sent
                                           // again once the page has one
    private int keepAliveTicks; // counts the ticks, so we know when to send keep alive
    /**
     * Set by onTick when the client goes offline and cleared by onKeepAliveSuccess. While it stays
     * set, every online tick sends a keep-alive.
     */
    private boolean disconnected; // whether we are disconnected from the session

    private BinderClient client = null;

    /**
     * Roster id of the last participant seen with an explicit presenter flag; used only to decide
     * whether onPresenterChanged should fire.
     */
    private String presenterId = null;
    /**
     * Id of this client's latest laser pointer update. While set, pushed pointer changes are
     * stored but not reported; onResponse clears it when the response with the same id arrives,
     * whatever its result.
     */
    private String laserPointerRequestId = null;
    /**
     * When non-empty, sendStartLiveShare adds a roster entry carrying only this user id to the
     * start request.
     */
    private String pageOwnerId = null;

    /**
     * Stopped and released in destroy.
     */
    private BinderFileSource heartbeat = null;

    /**
     * Local clock minus the server time of the last update that carried one. Subtracting it from
     * System.currentTimeMillis gives a server-time estimate: local 1,000,500 against server
     * 1,000,000 gives 500, so a later local 1,010,500 reads as 1,010,000.
     */
    private long serverTimeOffset = 0;
    /**
     * False after init and destroy; true after a successful start or join, or after the first
     * applyInitialUpdate. It gates invitee sync in onTick and makes onRosterNotFound a one-time
     * report.
     */
    private boolean started;

    /**
     * Constructor for {@link LiveShareController} object
     * 
     * @param user Binder client
     */
    public LiveShareController(BinderClient user) {
        super(user);
        client = user;
        // meetLogs is created once here, while init recreates the other maps, so buffered log
        // lines outlive a later init call.
        meetLogs = new ArrayList<String>();
    }

    /**
     * Appends the session key as a "key" query parameter and sends through the presence manager
     * with this object as callback, so the answer comes back to onResponse with the same context
     * object.
     */
    @Override
    public String sendRequest(String methodName, String path, Object context) {
        String param = path;
        param += "?key=" + getSessionKey();
        return client.getPresenceManager().sendRequest(methodName, param, this, context);
    }

    /**
     * Routes each answer by the context given when the request was sent. Map contexts carry a
     * correlation "type" and usually an "id"; String contexts are plain action names. With no
     * listener set, nothing is handled and the base class is not called either.
     */
    @Override
    public void onResponse(DownloadCallback rsp, PageCallback evt, Object context) {
        if (listener == null)
            return;

        // Every map branch returns before super.onResponse, so the base class never sees these
        // answers. The map must carry a "type" entry, since equals is called on it directly.
        if (context instanceof Map) {
            Map<String, Object> params = (Map<String, Object>) context;
            // onSwitchPageSuccess runs first so the session's page ref is settled before the
            // listener hears that the request succeeded.
            if (params.get("type").equals("SwitchPage")) {
                String id = (String) params.get("id");
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    onSwitchPageSuccess(id);
                    if (listener != null) {
                        listener.onSwitchPageRequestSuccess();
                    }
                } else {
                    // Failure runs the same bookkeeping as success: the pending id is cleared and
                    // a page ref pushed during the request is still applied.
                    onSwitchPageFailed(id);
                    if (listener != null) {
                        listener.onSwitchPageRequestFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;
            } else if (params.get("type").equals("VideoState")) {
                String id = (String) params.get("id");
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    onVideoStateSuccess(id);
                } else {
                    onVideoStateFailed(id);
                }
                return;
            } else if (params.get("type").equals("DsState")) {
                String id = (String) params.get("id");
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    logDsSuccess(id);
                } else {
                    logDsFailure(id);
                }
                return;
            } else if (params.get("type").equals("DsAnnotationEnabled")) {
                String id = (String) params.get("id");
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    logDsSuccess(id);
                } else {
                    logDsFailure(id);
                }
                return;

            } else if (params.get("type").equals("LaserPointer")) {
                String id = (String) params.get("id");
                if (id != null && id.equals(this.laserPointerRequestId)) {
                    // reset the laser pointer id
                    this.logger.debug("id=" + id);
                    this.laserPointerRequestId = null;
                }
                return;

            } else if (params.get("type").equals("RecordingState")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onSetRecordingStatusSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onSetRecordingStatusFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;

            } else if (params.get("type").equals("RecordingSave")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onSaveRecordingRequestSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onSaveRecordingRequestFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;

            } else if (params.get("type").equals("inviteEmailsToLiveShare")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onInviteToLiveShareSuccess();
                    List<String> emails = null;
                    List<String> uniqueids = null;
                    if (params.get("emails") != null)
                        emails = (List<String>) params.get("emails");
                    if (params.get("uniqueids") != null)
                        uniqueids = (List<String>) params.get("uniqueids");

                    // "ids" is absent for inviteUniqueIds requests, which put only "uniqueids", so
                    // this list is null there and its loop is skipped.
                    List<String> ids = (List<String>) params.get("ids");
                    if (emails != null && emails.size() > 0) {
                        for (String email : emails) {
                            for (Participant user : inviteeRosters.values()) {
                                if (user.getStatus() == ParticipantStatus.WAIT_FOR_RESPONSE) {
                                    continue;
                                }
                                if (user.getEmail() != null && user.getEmail().equalsIgnoreCase(email)) {
                                    user.setStatus(ParticipantStatus.WAIT_FOR_RESPONSE);
                                    if (listener != null) {
                                        listener.onUserRosterUpdated(user);
                                    }
                                    // Invitee participants are built with the board member id as
                                    // their roster id, so parsing it gives back the membersById
                                    // key.
                                    long uid = Long.parseLong(user.getRosterId());
                                    BoardMember invitee = membersById.get(uid);
                                    if (invitee != null) {
                                        // Local time minus serverTimeOffset gives the invite time
                                        // in server time, the same clock syncInvitees compares
                                        // against.
                                        invitee.setInvitedTime(System.currentTimeMillis() - serverTimeOffset);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (uniqueids != null && uniqueids.size() > 0) {
                        for (String unique_id : uniqueids) {
                            for (Participant user : inviteeRosters.values()) {
                                if (user.getStatus() == ParticipantStatus.WAIT_FOR_RESPONSE) {
                                    continue;
                                }
                                if (user.getUniqueId() != null && user.getUniqueId().equalsIgnoreCase(unique_id)) {
                                    user.setStatus(ParticipantStatus.WAIT_FOR_RESPONSE);
                                    if (listener != null) {
                                        listener.onUserRosterUpdated(user);
                                    }
                                    long uid = Long.parseLong(user.getRosterId());
                                    BoardMember invitee = membersById.get(uid);
                                    if (invitee != null) {
                                        invitee.setInvitedTime(System.currentTimeMillis() - serverTimeOffset);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    if (ids != null && ids.size() > 0) {
                        for (String uid : ids) {
                            for (Participant user : inviteeRosters.values()) {
                                if (user.getStatus() == ParticipantStatus.WAIT_FOR_RESPONSE) {
                                    continue;
                                }
                                if (user.getUserId() != null && user.getUserId().equalsIgnoreCase(uid)) {
                                    user.setStatus(ParticipantStatus.WAIT_FOR_RESPONSE);
                                    if (listener != null) {
                                        listener.onUserRosterUpdated(user);
                                    }
                                    long uidd = Long.parseLong(user.getRosterId());
                                    BoardMember invitee = membersById.get(uidd);
                                    if (invitee != null) {
                                        invitee.setInvitedTime(System.currentTimeMillis() - serverTimeOffset);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // For limit-exceeded errors the listener gets the detail code instead of the
                    // general result code.
                    if (rsp.getCode() == ResultCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                        listener.onInviteToLiveShareFailed(rsp.getDetailCode().getNumber(), rsp.getMessage());
                    } else {
                        listener.onInviteToLiveShareFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;

            }
        } else if (context instanceof String) {
            String action = (String) context;
            // A successful create chains into sendStartLiveShare through handleCreateSuccess, so
            // one create leads to a second answer under "StartLiveShare".
            if (action.equals("CreateLiveBoard")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    handleCreateSuccess(rsp, evt);
                } else {
                    if (rsp.getCode() == ResultCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                        listener.onLiveShareStartFailed(rsp.getDetailCode().getNumber(), rsp.getMessage());
                    } else {
                        listener.onLiveShareStartFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;
            } else if (action.equals("StartLiveShare")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    handleStartSuccess(rsp, evt);
                } else {
                    if (rsp.getCode() == ResultCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                        listener.onLiveShareStartFailed(rsp.getDetailCode().getNumber(), rsp.getMessage());
                    } else {
                        listener.onLiveShareStartFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;
            } else if (action.equals("JoinLiveShare")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    handleJoinSuccess(rsp, evt);
                } else {
                    // Join failures report the detail code whenever one is present, not just for
                    // limit-exceeded errors.
                    if (rsp.hasDetailCode()) {
                        listener.onLiveShareJoinFailed(rsp.getDetailCode().getNumber(), rsp.getMessage());
                    } else {
                        listener.onLiveShareJoinFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;
            } else if (action.equals("LeaveLiveShare")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onLiveShareLeft();
                } else {
                    listener.onLiveShareLeaveFailed(rsp.getDetailCode().getNumber(), rsp.getMessage());
                }
                return;
            } else if (action.equals("UpdateAudioConfStatus")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onUpdateAudioConfStatusSuccess();
                } else {
                    listener.onUpdateAudioConfStatusFailed(rsp.getCode().getNumber(), rsp.getMessage());
                }
                return;
            } else if (action.equals("inviteEmailsToLiveShare")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onInviteToLiveShareSuccess();
                } else {
                    if (rsp.getCode() == ResultCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                        listener.onInviteToLiveShareFailed(rsp.getDetailCode().getNumber(), rsp.getMessage());
                    } else {
                        listener.onInviteToLiveShareFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;
            } else if (action.equals("StopBroadcast")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onVideoConftStopBroadcastByHostSuccess();
                } else {
                    listener.onVideoConftStopBroadcastByHostFailed(rsp.getCode().getNumber(), rsp.getMessage());
                }
                return;

            } else if (action.equals("UpdateVideoConfStatus")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onUpdateVideoConfStatusSuccess();
                } else {
                    listener.onUpdateVideoConfStatusFailed(rsp.getCode().getNumber(), rsp.getMessage());
                }
                return;

            } else if (action.equals("KeepAlive")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    onKeepAliveSuccess(rsp);
                } else {
                    onKeepAliveFailed(rsp);
                }
                return;

            } else if (action.equals("SetPresenter")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onSetPresenterSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onSetPresenterFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;

            } else if (action.equals("MuteRoster")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onAudioMuteUnMuteByHostSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onAudioMuteUnMuteByHostFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }
                return;

            } else if (action.equals("CreateDesktopSharePage")) {
                // Success needs a board with at least one page whose client uuid resolves to a
                // local Page; a resolved miss is reported as 500 "page not found". A success code
                // without that board or page falls to the else branch, which reports the detail
                // code.
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS && rsp.getObject() != null
                        && rsp.getObject().getBoard() != null && rsp.getObject().getBoard().getPagesCount() > 0) {
                    Page page = getPageByUuid(rsp.getObject().getBoard().getPage(0).getClientUuid());
                    if (listener != null) {
                        if (page != null)
                            listener.onDesktopSharePageCreatedSuccess(page);
                        else
                            listener.onDesktopSharePageCreatedFailed(500, "page not found");
                    }
                } else {
                    if (listener != null) {
                        if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                            listener.onDesktopSharePageCreatedFailed(rsp.getDetailCode().getNumber(), rsp.getMessage());
                        } else {
                            listener.onDesktopSharePageCreatedFailed(rsp.getCode().getNumber(), rsp.getMessage());
                        }
                    }
                }
                return;
            } else if (action.equals("QUERYMEETBOARD")) {
                // The returned board becomes a BoardItem using this object as URL resolver; when
                // the answer has no board the item stays null and is still reported as a success.
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    BoardItem item = null;
                    if (rsp.getObject() != null && rsp.getObject().hasBoard()) {
                        RequestMessage request = rsp.getObject().getBoard();
                        item = new BoardItem(client);
                        item.setUrlResolver(this);
                        item.setBoardFromProto(request);
                    }
                    if (listener != null) {
                        listener.onMeetBoardQuerySuccess(item);
                    }
                } else {
                    if (listener != null) {
                        listener.onMeetBoardQueryFailed(rsp.getCode().getNumber(), rsp.getMessage());
                    }
                }

            } else if (action.equals("StopPageSharing")) {
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    listener.onStopPageSharingRequestSuccess();
                } else {
                    listener.onStopPageSharingRequestFailed(rsp.getCode().getNumber(), rsp.getMessage());
                }
            } else if (action.equals("ReadSessionStatus")) {
                // Reads the status of the first session in the returned board and maps its number
                // to SessionState; a success without a session is reported as 404.
                if (rsp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (rsp.getObject() != null && rsp.getObject().hasBoard()
                            && rsp.getObject().getBoard().getSessionsCount() > 0) {
                        SessionInfo session = rsp.getObject().getBoard().getSession(0);
                        listener.onRequestSessionStatusSuccess(SessionState.fromValue(session
                                .getSessionData().getSessionStatus().getNumber()));
                    } else {
                        listener.onRequestSessionStatusFailed(404,
                                "session object not found in response");
                    }
                } else {
                    listener.onRequestSessionStatusFailed(rsp.getCode().getNumber(), rsp.getMessage());
                }
            }
        }
        super.onResponse(rsp, evt, context);
    }

    @Override
    public void onObjectUpdated(Object update, String updateKey, String oldId) {
        // Participant updates go straight to the live share listener; every other object type is
        // left to the base class.
        if (update == null)
            return;

        if (update instanceof Participant) {
            Participant roster = (Participant) update;
            if (listener != null) {
                listener.onUserRosterUpdated(roster);
            }
        } else {
            super.onObjectUpdated(update, updateKey, oldId);
        }
    }

    @Override
    public void onLogSaved(Object data, String path) {
        if (data == null)
            return;

        // For MEETLOG entries, the stored file named by "value" is read back into the in-memory
        // buffer and deleted, so its lines join the next flush. flushMeetLogs builds exactly this
        // map.
        if (data instanceof Map<?, ?>) {
            Map<String, String> params = (HashMap<String, String>) data;
            String dataType = params.get("key");
            if (dataType != null) {
                if (dataType.equals("MEETLOG")) {
                    String key = params.get("value");
                    // read meet logs stored in file
                    String content = client.getDataStore().read(key);
                    if (!StringUtils.isEmpty(content)) {
                        // combine meet logs in memory
                        synchronized (meetLogs) {
                            // Adding the content and deleting the file happen under the same lock
                            // as flushMeetLogs, so a flush cannot run between the two steps.
                            meetLogs.add(content);
                            // delete meet logs stored in file
                            client.getDataStore().delete(key);
                        }
                    }
                }
            }
        }
        super.onLogSaved(data, path);
    }

    @Override
    public void onRequestDone(Object data, String category, String path, PageCallback request,
            DownloadCallback response) {
        super.onRequestDone(data, category, path, request, response);
    }

    /**
     * Merges the server's session into the builder and takes the board id from it. The maps are
     * filled before registering for notifications so that pushed updates find the initial rosters,
     * and started is set last.
     */
    private void handleJoinSuccess(DownloadCallback response, PageCallback callback) {
        // get session info after join
        session.mergeFrom(response.getSession());
        setBoardId(session.getBoardId());
        // init live share status firstly
        syncSessionState();
        client.getNotificationManager().register(session, this);
        listener.onLiveShareJoined(session.getSessionKey());
        started = true;
    }

    /**
     * Same steps as handleJoinSuccess except that the board id is not taken from the session;
     * startLiveShare or handleCreateSuccess set it before the start request.
     */
    public void handleStartSuccess(DownloadCallback response, PageCallback callback) {
        session.mergeFrom(response.getSession());
        syncSessionState();
        logger.debug("key=" + session.getSessionKey());
        client.getNotificationManager().register(session, this);
        listener.onLiveShareStarted(session.getSessionKey());
        started = true;
    }

    /**
     * Rebuilds local caches from the merged session: active rosters into rosterById, board members
     * without a live roster into inviteeRosters, and desktop share statuses by page. Both start
     * and join success call it before listeners are told.
     */
    private void syncSessionState() {
        // clear meet logs
        synchronized (meetLogs) {
            meetLogs.clear();
        }
        // first copy data to our cache map
        for (RosterEntry roster : session.getRostersList()) {
            // Deleted entries are skipped, so the roster map starts with active participants only.
            if (roster.isDeleted()) {
                // skip deleted one
                continue;
            }
            Participant user = new Participant(client);
            user.setProvider(this);
            user.update(roster, this.boardId, session.getSessionKey());

            logger.debug("init roster id=" + roster.getId() + ", name=" + roster.getUser().getName() + ", isHost="
                    + roster.isHost());
            rosterById.put(roster.getId(), user);
            // presenterId is set only for an explicitly flagged presenter, since an absent flag
            // may read as false.
            if (roster.hasPresenter() && roster.isPresenter()) {
                presenterId = roster.getId();
            }
        }

        // Each board member with user info but no matching active roster becomes a synthetic
        // participant keyed by member id, with status WAIT_FOR_RESPONSE.
        for (Long id : membersById.keySet()) {
            // check if participated.
            BoardMember member = membersById.get(id);
            boolean participated = false;
            for (Participant roster : rosterById.values()) {
                if (roster.isDeleted()) {
                    continue;
                }
                if (roster.matches(member)) {
                    participated = true;
                    break;
                }
            }
            if (!participated && member.getMember() != null && member.getMember().hasUser()) {
                // did not participate
                // add this invitee to the invitee roster list
                RosterEntry.RosterEntryBuilder builder = RosterEntry.newBuilder();
                builder.setId(String.valueOf(id));
                builder.setUser(member.getMember().getUser());
                Participant user = new Participant(client);
                user.setProvider(this);
                user.update(builder.build(), this.boardId, this.session.getSessionKey());
                user.setStatus(ParticipantStatus.WAIT_FOR_RESPONSE);
                inviteeRosters.put(id, user);
            }
        }
        // build page based dsstate
        for (DsStatus ds : session.getDsStatusList()) {
            if (ds.isDeleted()) {
                continue;
            }
            // Sequence 0 means the status is not tied to a page, so it is not stored.
            if (ds.getPageSequence() != 0) {
                DsStatus oldState = dsStatesByPage.get(ds.getPageSequence());
                // An equal or lower revision is skipped: with revision 5 stored, an incoming 5 is
                // ignored and an incoming 6 replaces it.
                if (oldState != null && oldState.getRevision() >= ds.getRevision()) {
                    // outdated, skip
                    continue;
                }
                dsStatesByPage.put(ds.getPageSequence(), ds);

                // check annotation state.
                if (ds.hasAnnotationEnabled()) {
                    boolean e = ds.isAnnotationEnabled();
                    if (e && listener != null) {
                        listener.onDSAnnotationEnabled();
                    }
                    if (!e && listener != null) {
                        listener.onDSAnnotationDisabled();
                    }
                }
            }
        }
    }

    /**
     * Reads id and name from the created board in the answer, records the board id, and sends the
     * start request, whose answer comes back as "StartLiveShare".
     */
    public void handleCreateSuccess(DownloadCallback response, PageCallback callback) {
        String boardId = response.getObject().getBoard().getId();
        String boardName = response.getObject().getBoard().getName();
        setBoardId(boardId);
        logger.debug("start live share, id=" + boardId + ", topic=" + boardName);
        sendStartLiveShare(boardId, boardName);
    }

    /**
     * Returns 400 without sending when either argument is null; otherwise returns the chat
     * manager's code, and the answer arrives in onResponse under "StartLiveShare".
     */
    public int sendStartLiveShare(String boardId, String boardName) {
        if (boardId == null || boardName == null) {
            return 400;
        }

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(boardId);
        build.setTopic(boardName);

        // The page owner is added as a roster entry carrying only a user id.
        if (pageOwnerId != null && pageOwnerId.length() > 0) {
            ClientInfo.CommentAuthorMessageBuilder c = ClientInfo.newBuilder();
            c.setUserId(pageOwnerId);

            RosterEntry.RosterEntryBuilder rosterEntry = RosterEntry.newBuilder();
            rosterEntry.setUser(c.build());
            build.addRosters(rosterEntry.build());
        }

        Attachment attachment = build.build();
        return client.getChatManager().startSession(attachment, this, "StartLiveShare");
    }

    /**
     * Clears pendingVideoId only when the answered id matches it; with no pending id this returns
     * at once.
     */
    public void onVideoStateSuccess(String id) {
        if (this.pendingVideoId == null)
            return; // currently we have no pending video state

        if (this.pendingVideoId.equals(id)) {
            // reset the pending video id
            this.logger.debug("id=" + id);
            this.pendingVideoId = null;
        }
    }

    /**
     * A failed video state request ends suppression in the same way as a successful one.
     */
    public void onVideoStateFailed(String id) {
        onVideoStateSuccess(id);
    }

    /**
     * Acts only on the answer to the latest switch. If a page ref was pushed meanwhile and differs
     * from the current one, it is applied now. Example: a switch to page 7 is in flight, the
     * server pushes 9, and this answer sets the session to 9 and reports the switch.
     */
    public void onSwitchPageSuccess(String id) {
        if (pendingSwitchId != null && pendingSwitchId.equals(id)) {
            pendingSwitchId = null;
            // The flag is read and reset before the comparison, so a repeated answer cannot apply
            // the same deferred ref twice.
            boolean deferred = pendingPageDeferred;
            pendingPageDeferred = false;
            if (deferred && pendingPageId != session.getPageRef().getSequence()) {
                // notify application.
                PageRef.PageRefBuilder builder = Protocol.PageRef.newBuilder();
                builder.setSequence(pendingPageId);
                session.setPageRef(builder.build());
                notifyPageSwitched(pendingPageId);
            }
        }
    }

    /*
     * notify that page switched
     */
    public void notifyPageSwitched(long pageSequence) {
        // Sequence 0 is what stopPageSharing sends, so it is reported as sharing stopped;
        // otherwise getCurrentPage resolves the page and falls back to the first page when the
        // sequence is not known locally.
        if (pageSequence == 0)
            listener.onPageSharingStopped();
        else
            listener.onPageSwitched(getCurrentPage());
    }

    public void onSwitchPageFailed(String id) {
        onSwitchPageSuccess(id);
    }

    /**
     * In subscribe mode the whole update goes to applyInitialUpdate. Otherwise parts are applied
     * in a fixed order: revision, tokens, server time, deletion, topic, expiry, page ref, laser
     * pointer, rosters, presenter, video, audio conference, desktop share conference, desktop
     * share statuses and recordings.
     */
    @Override
    public void onSessionUpdate(String method, Attachment update) {
        if (rosterListener != null) {
            applyInitialUpdate(update);
            return;
        }
        // Full updates and revision gaps are only logged; the update is applied either way, and
        // the stored revision is overwritten with the new one.
        if (update.hasRevisionBase() && update.getRevisionBase() == 0) {
            // got full update
            logger.debug("got full update, key=" + method + ", existing revision="
                    + session.getRevision() + ", new revision base=" + update.getRevisionBase()
                    + ", new revision=" + update.getRevision());
        }
        if (update.hasRevisionBase() && update.getRevisionBase() != session.getRevision()) {
            logger.debug("gap in update, key=" + method + ", existing revision="
                    + session.getRevision() + ", new revision base=" + update.getRevisionBase()
                    + ", new revision=" + update.getRevision());
        }
        session.setRevision(update.getRevision());
        if (update.hasAudioToken()) {
            session.setAudioToken(update.getAudioToken());
        }
        if (update.hasVideoToken()) {
            session.setVideoToken(update.getVideoToken());
        }
        if (update.hasDialInInfo()) {
            session.setDialInInfo(update.getDialInInfo());
        }
        if (update.hasServerTime()) {
            session.setServerTime(update.getServerTime());
            // Recomputed on each update carrying server time; see serverTimeOffset.
            this.serverTimeOffset = System.currentTimeMillis() - update.getServerTime();
        }
        // A deleted session ends processing here, so the rest of the update is ignored; the topic
        // is checked only when not deleted.
        if (update.isDeleted()) {
            // skip other properties if deleted
            session.setDeleted(true);
            listener.onSessionEnded();
            return;
        } else if (update.hasTopic() && !update.getTopic().equals(session.getTopic())) {
            // update session meta information as needed
            session.setTopic(update.getTopic());
            listener.onSessionUpdated();
        }

        // update expired flag
        if (update.hasExpired()) {
            session.setExpired(update.isExpired());
            listener.onLiveShareExpired(update.isExpired());
        }

        // update page sequence
        if (update.hasPageRef()) {
            // Any incoming page ref drops the waiting uuid so onTick will not resend an outdated
            // switch.
            if (pendingPageUuid != null) {
                pendingPageUuid = null;
            }
            // While this client's switch is in flight, the pushed ref is only remembered; if
            // several arrive, the last one wins, and onSwitchPageSuccess applies it.
            if (pendingSwitchId != null) {
                // defer it, after the pending id has changed then we will send the page changed
                // event
                pendingPageId = update.getPageRef().getSequence();
                pendingPageDeferred = true;
            } else if (update.getPageRef().getSequence() != session.getPageRef().getSequence()) {
                session.setPageRef(update.getPageRef());

                // notify application.
                notifyPageSwitched(update.getPageRef().getSequence());
            }
        }

        // update laser pointer
        if (update.hasLaserPointer()) {
            Protocol.LaserPointer laser = update.getLaserPointer();
            Protocol.LaserPointer oldLaser = session.getLaserPointer();

            // The pointer is stored even when its change is not reported, so later comparisons use
            // the newest value.
            session.setLaserPointer(laser);

            if (this.laserPointerRequestId != null) {
                // we are setting the laser pointer, just ignore the change
                this.logger.debug("ignore laser pointer change while waiting for my last change id="
                        + this.laserPointerRequestId);
            } else if (laser.isCleared()) {
                listener.onLaserPointerCleared();
            } else {
                // A move is reported only when the page or either coordinate differs from the
                // previously stored pointer.
                if (laser.getPageSequence() != oldLaser.getPageSequence() || laser.getX() != oldLaser.getX()
                        || laser.getY() != oldLaser.getY()) {
                    Page page = getPageBySequence(laser.getPageSequence());
                    listener.onLaserPointerMoved(page, laser.getX(), laser.getY());
                }
            }
        }

        // Collected across the roster loop so own-roster and presenter checks run once per update,
        // after all entries are applied.
        boolean hasRosterChange = false;
        boolean presenterChanged = false;
        // apply to participants
        for (RosterEntry roster : update.getRostersList()) {
            hasRosterChange = true;
            logger.debug("update roster id=" + roster.getId() + ", name=" + roster.getUser().getName()
                    + ", isHost=" + roster.isHost() + ", isDeleted=" + roster.isDeleted());
            String id = roster.getId();
            Participant user = rosterById.get(id);
            // An unknown id is a new participant: it is stored, reported as entering, and checked
            // for the presenter flag.
            if (user == null) {
                // new roster
                user = new Participant(client);
                user.setProvider(this);
                user.update(roster, this.boardId, this.session.getSessionKey());
                rosterById.put(id, user);
                listener.onUserRosterEnter(user);
                if (roster.hasPresenter() && roster.isPresenter()) {
                    if (!roster.getId().equals(presenterId))
                        presenterChanged = true;
                    presenterId = roster.getId();
                }
            } else if (roster.isDeleted()) {
                // roster leave
                RosterEntry.RosterEntryBuilder eBuilder = RosterEntry.newBuilder();
                eBuilder.setId(user.getEntryId());
                eBuilder.setDeleted(true);
                user.update(eBuilder.build(), this.boardId, this.session.getSessionKey());
                listener.onUserRosterLeft(user);
            } else {
                // build a list of activity types that have changed
                ArrayList<RosterUpdateType> activities = new ArrayList<RosterUpdateType>();
                // Incoming audio states are compared with the stored participant before
                // user.update overwrites them, so the change types list only real changes.
                if (roster.hasVoip() || roster.hasTelephony()) {
                    // Reads the local roster id; this assumes this client's own roster is present
                    // in the map.
                    String user_id = getMyRoster().getRosterId();
                    boolean isVoip = roster.hasVoip();
                    boolean isAudio = roster.hasTelephony();
                    if (isAudio) {
                        boolean muted = roster.getTelephony().isMuted();
                        boolean isJoined = roster.getTelephony().isJoined();
                        if (muted != user.isTelephonyMuted()) {
                            activities.add(RosterUpdateType.UpdatedTypeAudio);
                        }
                        if (isJoined != user.isTelephonyJoined()) {
                            activities.add(RosterUpdateType.UpdatedTypeTelephonyJoinStateChanged);
                        }
                    }
                    // a voip user
                    if (isVoip) {
                        logger.info("update roster id=" + roster.getId() + ", name="
                                + roster.getUser().getName() + ", isHost=" + roster.isHost() + ", ssrc="
                                + roster.getVoip().getSsrc());
                        // Muted by host is detected when the entry is this client's own, its voip
                        // state is explicitly muted, and the change was made by another roster;
                        // setRosterMuted and muteAllRosters set updatedBy for this.
                        if (!roster.getUpdatedBy().equals(user_id) && roster.getVoip().hasMuted()
                                && roster.getVoip().isMuted() && user_id.equals(roster.getId())) {
                            // I have been muted by someone else
                            listener.onAudioMuteByHost();
                        }
                        boolean muted = roster.getVoip().isMuted();
                        boolean isJoined = roster.getVoip().isJoined();
                        long ssrc = roster.getVoip().getSsrc();
                        if (muted != user.isVoipMuted() || ssrc != user.getSsrc()) {
                            activities.add(RosterUpdateType.UpdatedTypeAudio);
                        }
                        if (isJoined != user.isVoipJoined()) {
                            activities.add(RosterUpdateType.UpdatedTypeVoipJoinStateChanged);
                        }
                    }
                }
                // notify user the detailed changes
                if (roster.hasPresenter() && roster.isPresenter()) {
                    if (!roster.getId().equals(presenterId))
                        presenterChanged = true;
                    presenterId = roster.getId();
                }
                // Read before the update: a participant that was deleted and now reappears is
                // reported as entering rather than updated.
                boolean isNewActive = user.isDeleted();
                user.update(roster, this.boardId, this.session.getSessionKey());
                user.setUpdateTypes(activities);
                if (isNewActive)
                    listener.onUserRosterEnter(user);
                else
                    listener.onUserRosterUpdated(user);
            }
        }

        // After any roster change, a missing own roster ends the session and skips the rest of the
        // update. A roster that is still in the map but marked deleted does not trigger this.
        if (hasRosterChange) {
            Participant roster = getMyRoster();
            if (roster == null) {
                logger.info("I am not in roster list, count=" + rosterById.size());
                listener.onSessionEnded();
                return;
            }
            logger.info("roster count=" + rosterById.size());
        }

        // Reported at most once per update, however many entries carried the presenter flag.
        if (presenterChanged) {
            listener.onPresenterChanged();
        }

        // The session keeps a single video status at index 0, replaced by each incoming one.
        for (VideoStatus video : update.getVideoStatusList()) {
            if (session.getVideoStatusList().size() == 0) {
                session.addVideoStatus(video);
            } else {
                session.removeVideoStatus(0);
                session.insertVideoStatus(0, video);
            }
            if (this.pendingVideoId != null) {
                // we are setting the video state, just ignore the change
                this.logger.debug("ignore video status change while waiting for my last change id="
                        + this.pendingVideoId);
            } else {
                Page page = getPageBySequence(video.getPageSequence());
                // The playback position is carried forward by the time since its update: position
                // 12,000, updated at 100,000, session server time 103,000 gives 15,000.
                listener.onVideoStatusUpdated(
                        page,
                        MeetingState.valueOf(video.getStatus().name()),
                        video.getPosition() + session.getServerTime()
                                - video.getUpdatedTime());
            }
        }

        // audio conference status
        if (update.hasAudioConf()) {
            Protocol.AudioConf audioConf = update.getAudioConf();
            // Ended events fire only on a transition from an active conference; a deleted
            // conference replacing nothing or another deleted one is stored silently. Audio and
            // video events fire together.
            if (audioConf.isDeleted()) {
                if (session.hasAudioConf() && !session.getAudioConf().isDeleted()) {
                    session.setAudioConf(audioConf);
                    listener.onAudioConfEnded();
                    listener.onVideoConfEnded();
                } else
                    session.setAudioConf(audioConf);
            } else {
                if (session.hasAudioConf() && !session.getAudioConf().isDeleted()) {
                    // changed status
                    Protocol.AudioConf oldConf = session.getAudioConf();
                    // Updated events fire only when id, key, start time or topic differ; the new
                    // conference is stored either way.
                    if (!audioConf.getId().equals(oldConf.getId())
                            || !audioConf.getKey().equals(oldConf.getKey())
                            || audioConf.getStartTime() != oldConf.getStartTime()
                            || !audioConf.getTopic().equals(oldConf.getTopic())) {
                        listener.onAudioConfUpdated(audioConf.getId(), audioConf.getKey(),
                                audioConf.getStartTime(), audioConf.getTopic());
                        listener.onVideoConfUpdated(audioConf.getId(), audioConf.getKey(),
                                audioConf.getStartTime(), audioConf.getTopic());
                    }
                    session.setAudioConf(audioConf);
                } else {
                    session.setAudioConf(audioConf);
                    listener.onAudioConfStarted(audioConf.getId(), audioConf.getKey(), audioConf.getStartTime(),
                            audioConf.getTopic());
                    listener.onVideoConfStarted(audioConf.getId(), audioConf.getKey(), audioConf.getStartTime(),
                            audioConf.getTopic());
                }
            }
        }

        // Desktop share conferences follow the same pattern: ended only on a transition from
        // active, updated only when id, host, key, start time or topic differ, and created when
        // none was active.
        if (update.hasDesktopShareConf()) {
            Protocol.DesktopShareConf dsConf = update.getDesktopShareConf();
            if (dsConf.isDeleted()) {
                if (session.hasDesktopShareConf() && !session.getDesktopShareConf().isDeleted()) {
                    session.setDesktopShareConf(dsConf);
                    listener.onDesktopShareConfEnded();
                } else {
                    session.setDesktopShareConf(dsConf);
                }
            } else {
                if (session.hasDesktopShareConf() && !session.getDesktopShareConf().isDeleted()) {
                    // changed status
                    Protocol.DesktopShareConf oldConf = session.getDesktopShareConf();
                    if (!dsConf.getId().equals(oldConf.getId())
                            || !dsConf.getHostId().equals(oldConf.getHostId())
                            || !dsConf.getKey().equals(oldConf.getKey())
                            || dsConf.getStartTime() != oldConf.getStartTime()
                            || !dsConf.getTopic().equals(oldConf.getTopic())) {
                        listener.onDesktopShareConfUpdated(dsConf.getId(), dsConf.getHostId(),
                                dsConf.getKey(), dsConf.getTopic(), dsConf.getStartTime());
                    }
                    session.setDesktopShareConf(dsConf);
                } else {
                    // new conference
                    session.setDesktopShareConf(dsConf);
                    listener.onDesktopShareConfCreated(dsConf.getId(), dsConf.getHostId(),
                            dsConf.getKey(), dsConf.getTopic(), dsConf.getStartTime());
                }
            }
        }

        // ds status
        if (update.getDsStatusCount() > 0) {
            // Entries are visited last to first. The revision check makes the highest revision per
            // page win in any order, and when later entries carry higher revisions only the newest
            // is stored and reported.
            for (int i = update.getDsStatusCount() - 1; i >= 0; i--) {
                Protocol.DsStatus state = update.getDsStatus(i);
                logger.debug("update ds status, id=" + state.getId() + ", page_sequence="
                        + state.getPageSequence() + ",status=" + state.getStatus() + ", isDeleted="
                        + state.isDeleted());
                if (state.getPageSequence() == 0) {
                    // not for a page, skip
                    continue;
                }
                DsStatus oldState = dsStatesByPage.get(state.getPageSequence());
                if (oldState == null || oldState.getRevision() < state.getRevision()) {
                    // if not in map, or is new state, insert into our map
                    dsStatesByPage.put(state.getPageSequence(), state);
                    listener.onDesktopShareStatusUpdated(
                            getPageBySequence(state.getPageSequence()),
                            DesktopShareStatus.valueOf(state.getStatus().name()));

                    // check annotation state.
                    if (state.hasAnnotationEnabled()) {
                        boolean e = state.isAnnotationEnabled();
                        if (e && listener != null) {
                            listener.onDSAnnotationEnabled();
                        }
                        if (!e && listener != null) {
                            listener.onDSAnnotationDisabled();
                        }
                    }
                } else {
                    logger.trace("ignore this ds state");
                }
            }
        }

        // recording status, status of the last recording
        Protocol.Recording old = null;
        Protocol.Recording current = null;
        if (session.getRecordingsCount() > 0) {
            old = session.getRecordings(session.getRecordingsCount() - 1);
        }
        if (update.getRecordingsCount() > 0) {
            // add the newest status to the session object.
            for (Protocol.Recording s : update.getRecordingsList()) {
                session.addRecordings(s);
            }
        }
        if (session.getRecordingsCount() > 0) {
            current = session.getRecordings(session.getRecordingsCount() - 1);
        }
        // handle the changes.
        if (current != null) {
            logger.debug("update recording status, id=" + current.getId() + ", rev="
                    + current.getRevision() + ", status=" + current.getStatus());
            if (old == null || (old != null && old.getStatus() != current.getStatus())) {
                // called when recording status changed.
                if (listener != null) {
                    listener.onRecordingStatusUpdated(RecordingState.fromValue(current.getStatus().getNumber()));
                }
            }
        }
    }

    /*
     * Used while subscribed with a roster listener: reports the current user's rosters in the
     * session, reports when none is found before the first update was handled, and reports the end
     * of the session when it is deleted or expired.
     */
    private void applyInitialUpdate(Attachment update) {
        // The update is merged in before any check. Rosters are matched by user id against the
        // proxy user name, and each match is reported as joined or left.
        session.mergeFrom(update);
        if (update.isDeleted() || update.isExpired()) {
            if (rosterListener != null)
                rosterListener.onSessionEnded();
            return;
        }

        // Without a logged-in user name no roster can be matched, so nothing is reported and
        // started stays unchanged.
        String userId = BinderClient.getProxyUserName();
        if (StringUtils.isEmpty(userId)) {
            logger.error("current user id is empty, user may not login in");
            return;
        }

        boolean rosterFound = false;
        if (update.getRostersCount() > 0) {
            for (RosterEntry roster : update.getRostersList()) {
                if (!roster.hasUser())
                    continue;
                if (!roster.getUser().hasId())
                    continue;
                String RosterId = roster.getUser().getId();
                if (StringUtils.isEmpty(RosterId))
                    continue;
                if (RosterId.equals(userId)) {
                    Participant user = new Participant(client);
                    user.setProvider(this);
                    user.update(roster, update.getBoardId(), update.getSessionKey());
                    rosterFound = true;
                    if (roster.isDeleted()) {
                        if (rosterListener != null)
                            rosterListener.onRosterLeft(user);
                    } else {
                        if (rosterListener != null)
                            rosterListener.onRosterJoined(user);
                    }
                }
            }
        }

        // Not-found is reported only for the first update handled: if the first update lacks this
        // user it fires, while later updates without this user stay silent because started is then
        // true.
        if (!rosterFound && !started && rosterListener != null)
            rosterListener.onRosterNotFound();
        started = true;
    }

    /**
     * Runs only in normal mode. Per tick, in order: offline handling, invitee sync, retry of a
     * delayed page switch, then keep-alive and log flush.
     */
    @Override
    public void onTick() {
        if (rosterListener != null)
            return;

        // The disconnect is reported once, on the transition. The tick returns early so nothing
        // else runs offline; once back online, disconnected is still set, so the next tick sends a
        // keep-alive at once.
        if (!client.isOnline()) {
            // if network is offline, no keep alive
            if (!disconnected) {
                disconnected = true;
                if (listener != null) {
                    listener.onLiveShareDisconnected();
                }
            }
            return;
        }

        // Invitees are synced only after start or join and while the session is not expired:
        // either no expired flag is present or it is false.
        if (session != null
                && (!session.hasExpired() || (session.hasExpired() && !session.isExpired()))
                && started) {
            syncInvitees();
        }

        // Retries a switch that was waiting because the page had no sequence. The uuid is cleared
        // before calling switchPage, and the retry happens only once the page resolves with a
        // sequence above 0.
        if (pendingPageUuid != null) {
            // have yet sync the page from server
            Page page = getPageByUuid(pendingPageUuid);
            if (page != null) {
                // get page sequence
                long sequence = getPageSequence(page);
                if (sequence > 0) {
                    // send again
                    logger.info("redo pending page switch, sequence=" + sequence + " uuid="
                            + pendingPageUuid);
                    pendingPageUuid = null;
                    this.switchPage(page);
                }
            }
        }

        // send keep alive and flush meet logs every 30 ticks or when disconnected
        keepAliveTicks++;
        // The counter is incremented before the comparison, so without a disconnect a keep-alive
        // goes out on every 31st tick; when disconnected, it goes out on every tick.
        if (keepAliveTicks > 30 || disconnected) {
            sendKeepAlive();
            // save meet logs in memory to file
            flushMeetLogs();
            keepAliveTicks = 0;
        }
    }

    /**
     * Two passes: the first adds new unmatched board members as waiting invitees and times out
     * those that have been waiting too long; the second removes invitees whose member now has a
     * roster or has left the board.
     */
    private void syncInvitees() {
        List<BoardMember> allInvitees = getUnmatchedInvitees();
        for (BoardMember invitee : allInvitees) {
            long uid = invitee.getMemberId();

            Participant user = inviteeRosters.get(uid);
            if (user != null) {
                // need response from invitee in 30 seconds
                long now = System.currentTimeMillis() - serverTimeOffset;
                long invitedTime = this.session.getInvitedTime();
                long createdTime = invitee.getCreatedTime();
                if (invitedTime > createdTime) {
                    createdTime = invitedTime;
                }
                if ((now - createdTime) >= 30000) {
                    // mark as no response
                    if (user.getStatus() != ParticipantStatus.NO_RESPONSE) {
                        user.setStatus(ParticipantStatus.NO_RESPONSE);
                        if (listener != null) {
                            listener.onUserRosterUpdated(user);
                        }
                    }
                }
                continue;
            }

            // Only members with user info get a synthetic participant; it is keyed by member id
            // and reported as entering.
            if (invitee.getMember() != null && invitee.getMember().hasUser()) {
                // did not participate
                // add this invitee to the invitee roster list
                RosterEntry.RosterEntryBuilder builder = RosterEntry.newBuilder();
                builder.setId(String.valueOf(uid));
                builder.setUser(invitee.getMember().getUser());
                Participant newUser = new Participant(client);
                newUser.setProvider(this);
                newUser.update(builder.build(), this.boardId, this.session.getSessionKey());
                newUser.setStatus(ParticipantStatus.WAIT_FOR_RESPONSE);
                this.inviteeRosters.put(uid, newUser);
                if (listener != null) {
                    listener.onUserRosterEnter(newUser);
                }
            }
        };

        // Invitee ids are collected first and removed in a separate loop.
        ArrayList<Long> toBeRemoved = new ArrayList<Long>();
        for (Long uid : this.inviteeRosters.keySet()) {
            Participant roster = this.inviteeRosters.get(uid);
            // check if we can find this roster from the invitee list.
            boolean matched = false;
            for (BoardMember invitee : allInvitees) {
                if (roster.matches(invitee)) {
                    // find a matched invitee.
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                // this invitee roster is removed from the invitee list, remove now.
                toBeRemoved.add(uid);
            }
        }

        for (Long uid : toBeRemoved) {
            Participant roster = this.inviteeRosters.get(uid);
            // The participant is fetched again, so an entry already gone is skipped without a left
            // event.
            if (roster != null) {
                this.inviteeRosters.remove(uid);
                if (listener != null) {
                    listener.onUserRosterLeft(roster);
                }
            }
        }
    }

    /**
     * Reconnect is reported only after a disconnect, and the flag is cleared so later keep-alives
     * stay silent.
     */
    private void onKeepAliveSuccess(DownloadCallback response) {
        if (disconnected) {
            listener.onLiveShareReconnected();
            disconnected = false;
        }
    }

    /**
     * On NOT_FOUND, a session without a key or marked deleted means the session is over; a live
     * session means this client's roster is no longer in it. Any other error is only logged.
     */
    private void onKeepAliveFailed(DownloadCallback response) {
        if (response.getCode() == ResultCode.RESPONSE_ERROR_NOT_FOUND) {
            Attachment att = response.getSession();
            if (!att.hasSessionKey() || att.isDeleted()) {
                logger.debug("session ended. hasSessionKey=" + att.hasSessionKey() + ", isDeleted="
                        + att.isDeleted());
                listener.onSessionEnded();
            } else {
                logger.debug("roster not in session, sessionKey=" + att.getSessionKey());
                listener.onSessionTimeout();
            }
        } else {
            logger.debug("code=" + response.getCode() + ", message=" + response.getMessage());
        }
    }

    /**
     * No keep-alive is sent before a board id and session key exist. Results other than 10001 are
     * logged.
     */
    private void sendKeepAlive() {
        if (boardId == null || getSessionKey() == null) {
            // not initialized yet
            return;
        }

        Attachment.AttachmentBuilder builder = Attachment.newBuilder();
        builder.setBoardId(this.boardId);
        builder.setSessionKey(this.getSessionKey());
        int code = this.client.getChatManager().keepAlive(builder.build(), this, "KeepAlive");
        if (code != 10001) {
            logger.info("keep alive result=" + code);
        }
    }

    /**
     * Must run before any other use: it calls base init, wraps the listener, and creates a fresh
     * session builder and maps. Running it again discards rosters, invitees and desktop share
     * statuses, but keeps meetLogs.
     */
    @Override
    public void init(BoardData board, LiveShareListener listener) {
        super.init(board, null, false);
        if (listener != null) {
            this.listener = new ListenerProxy(listener);
        }
        this.session = Attachment.newBuilder();
        this.rosterById = new ConcurrentHashMap<String, Participant>();
        this.inviteeRosters = new ConcurrentHashMap<Long, Participant>();
        this.dsStatesByPage = new ConcurrentHashMap<Long, DsStatus>();
        started = false;
    }

    /**
     * Subscribes to a live share session, reporting the current user's rosters to the given listener
     * 
     * @param rosterListener
     * @param sessionKey
     */
    @Override
    public void subscribe(RosterListener rosterListener, String sessionKey) {
        // Re-initialises with no live share listener, so onResponse ignores answers in this mode.
        // An empty key reports 406 to the roster listener; otherwise the session is started at
        // revision 0 with just the key and subscribed for notifications.
        init((BoardData) null, (LiveShareListener) null);
        if (rosterListener != null) {
            this.rosterListener = new RosterListenerAdapter(rosterListener);
        }
        if (StringUtils.isEmpty(sessionKey)) {
            String errorMessage = "failed to subscribe session with key=" + sessionKey;
            this.logger.error(errorMessage);
            this.rosterListener.onError(406, errorMessage);
            return;
        }
        this.session = Attachment.newBuilder();
        this.session.setSessionKey(sessionKey);
        this.session.setRevision(0L);
        this.client.getNotificationManager().subscribe(this.session, this);
    }

    /**
     * started is cleared first so ticks skip invitee sync. Logs are flushed before unsubscribing,
     * and the listener is detached before the base class is torn down.
     */
    @Override
    public void destroy() {
        started = false;
        flushMeetLogs();
        if (heartbeat != null) {
            heartbeat.stop();
            heartbeat = null;
        }
        client.getNotificationManager().unsubscribe(session, this);
        if (listener != null) {
            ((ListenerProxy) listener).setListener(null);
        }
        super.destroy();
    }

    @Override
    public void finalize() {
        this.client.getNotificationManager().unsubscribe(session, this);
    }

    @Override
    public String getSessionKey() {
        if (session == null)
            return null;
        return session.getSessionKey();
    }

    @Override
    public String getSessionId() {
        if (session == null)
            return null;
        return session.getTopic();
    }

    /**
     * Uses the session's page ref when it resolves to a local page, otherwise the first page.
     */
    @Override
    public Page getCurrentPage() {
        if (session != null && session.hasPageRef() && session.getPageRef().hasSequence()) {
            Page page = getPageBySequence(session.getPageRef().getSequence());
            if (page != null)
                return page;
        }
        return getFirstPage();
    }

    /**
     * Builds a new list of non-deleted participants on each call; invitees are not included.
     */
    @Override
    public List<Participant> getActiveRosters() {
        List<Participant> users = new ArrayList<Participant>();
        if (rosterById == null) {
            return users;
        }
        for (String id : rosterById.keySet()) {
            Participant roster = rosterById.get(id);
            if (roster.isDeleted()) {
                // deleted
                continue;
            }
            users.add(roster);
        }
        return users;
    }

    @Override
    public int getActiveRosterCount() {
        int count = 0;
        if (rosterById == null) {
            return count;
        }
        for (String id : rosterById.keySet()) {
            Participant roster = rosterById.get(id);
            if (roster.isDeleted()) {
                // deleted
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Looks up this client's roster id from the client session. A roster marked deleted is still
     * returned, and only logged; null comes back when there is no id or no entry.
     */
    @Override
    public Participant getMyRoster() {
        if (rosterById != null) {
            String id = client.getSession().getRosterId();
            if (id == null) {
                return null;
            }
            Participant roster = rosterById.get(id);
            if (roster == null || roster.isDeleted()) {
                logger.debug("cannot find my roster, id=" + id + ", total="
                        + rosterById.size());
            }
            return roster;
        }
        return null;
    }

    /**
     * Returns a non-deleted roster flagged as host. With several, the one returned depends on
     * ConcurrentHashMap iteration order.
     */
    @Override
    public Participant getFirstJoinedRoster() {
        if (rosterById != null) {
            for (String id : rosterById.keySet()) {
                Participant roster = rosterById.get(id);
                if (roster.isDeleted()) {
                    // deleted
                    continue;
                }
                if (roster.isHost()) {
                    return roster;
                }
            }
        }
        return null;
    }

    /**
     * Returns a non-deleted roster flagged as presenter. With several, the one returned depends on
     * ConcurrentHashMap iteration order.
     */
    @Override
    public Participant getFirstPresenterRoster() {
        if (rosterById != null) {
            for (String id : rosterById.keySet()) {
                Participant roster = rosterById.get(id);
                if (roster.isDeleted()) {
                    // deleted
                    continue;
                }
                if (roster.isPresenter()) {
                    return roster;
                }
            }
        }
        return null;
    }

    @Override
    public boolean isAudioJoined() {
        if (getMyRoster() != null)
            return getMyRoster().isHost();
        return false;
    }

    /**
     * Returns whether or not any Audio Conference is active.
     * 
     * @return Boolean whether audio conference is active or not
     */
    @Override
    public boolean isAudioConfActive() {
        // Active means a conference exists, is not deleted, and has a non-empty key.
        if (session == null) {
            return false;
        }
        if (!session.hasAudioConf()) {
            return false;
        }
        if (session.getAudioConf().isDeleted()) {
            return false;
        }
        if (StringUtils.isEmpty(session.getAudioConf().getKey())) {
            return false;
        }
        return true;
    }

    @Override
    public String getAudioConfId() {
        if (session == null) {
            return null;
        }
        if (!session.hasAudioConf()) {
            return null;
        }

        return session.getAudioConf().getId();
    }

    @Override
    public String getAudioConfKey() {
        if (session == null) {
            return null;
        }
        if (!session.hasAudioConf()) {
            return null;
        }

        return session.getAudioConf().getKey();
    }

    @Override
    public String getAudioConfTopic() {
        if (session == null) {
            return null;
        }
        if (!session.hasAudioConf()) {
            return null;
        }

        return session.getAudioConf().getTopic();
    }

    @Override
    public long getAudioConfStartTime() {
        if (session == null) {
            return 0;
        }
        if (!session.hasAudioConf()) {
            return 0;
        }

        return session.getAudioConf().getStartTime();
    }

    @Override
    public List<EdgeServer> getAudioConfParticipants() {
        if (session == null) {
            return null;
        }
        if (!session.hasAudioConf()) {
            return null;
        }

        return session.getAudioConf().getParticipants();
    }

    @Override
    public String getUserName() {
        return client.getSession().getUserName();
    }

    /**
     * The argument is passed as the topic, that is the board name, of a new live board; see
     * createLiveBoard.
     */
    @Override
    public int createLiveShare(String boardId) {
        logger.debug("topic=" + boardId);
        return createLiveBoard(boardId, false);
    }

    /**
     * Returns 400 when the item is null or its session is inactive, when its owner's user id
     * differs (ignoring case) from the logged-in user, or when the session is already started.
     * Without an owner, the ownership check is skipped.
     */
    @Override
    public int startLiveShare(BoardItem item) {
        if (item == null || !item.isSessionActive()) {
            return 400;
        }
        BoardMember member = item.getOwner();
        if (member != null) {
            String owner = member.getUserId();
            if (!owner.equalsIgnoreCase(BinderClient.getProxyUserName())) {
                return 400;
            }
        }
        if (item.getSessionType() == SessionState.SESSION_STARTED) {
            // already started
            return 400;
        }
        String boardId = item.getBoardId();
        String boardName = item.getBoardName();
        setBoardId(boardId);
        return sendStartLiveShare(boardId, boardName);
    }

    /**
     * A new random client uuid and the live flag mark the board; startBinder picks
     * createBinderBoard over createBoard. Both answers return as "CreateLiveBoard" and chain into
     * the start request.
     */
    public int createLiveBoard(String topic, boolean startBinder) {
        if (topic == null) {
            return 400;
        }

        RequestMessage.RequestMessageBuilder req = RequestMessage.newBuilder();
        req.setClientUuid(UUID.randomUUID().toString());
        req.setName(topic);
        req.setLive(true);

        if (startBinder) {
            return client.getChatManager().createBinderBoard(req.build(), this, "CreateLiveBoard");
        } else {
            return client.getChatManager().createBoard(req.build(), this, "CreateLiveBoard");
        }
    }

    /**
     * Sends only the key; on success handleJoinSuccess fills the session and caches.
     */
    @Override
    public int joinLiveShare(String key) {
        if (key == null) {
            return 400;
        }

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setSessionKey(key);

        return client.getChatManager().joinSession(build.build(), this, "JoinLiveShare");
    }

    /**
     * Same as joinLiveShare, plus a roster entry carrying the given user id when it is non-empty.
     */
    @Override
    public int joinLiveShareAs(String key, String authorId) {
        if (key == null) {
            return 400;
        }

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setSessionKey(key);

        if (authorId != null && authorId.length() > 0) {
            ClientInfo.CommentAuthorMessageBuilder c = ClientInfo.newBuilder();
            c.setUserId(authorId);

            RosterEntry.RosterEntryBuilder rosterEntry = RosterEntry.newBuilder();
            rosterEntry.setUser(c.build());
            build.addRosters(rosterEntry.build());
        }

        return client.getChatManager().joinSession(build.build(), this, "JoinLiveShare");
    }

    /**
     * Calls endSession instead of leaveSession when isAudioJoined reports true; both answers
     * return as "LeaveLiveShare".
     */
    @Override
    public int leaveLiveShare() {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        if (isAudioJoined())
            return this.client.getChatManager().endSession(build.build(), this, "LeaveLiveShare");
        else
            return this.client.getChatManager().leaveSession(build.build(), this, "LeaveLiveShare");
    }

    /**
     * Only the presenter may switch, and this assumes this client's own roster is present. A page
     * without a sequence is queued by client uuid, returns 10001 without sending, and is retried
     * from onTick. Otherwise the id is "sequence_millis", such as "42_123456", recorded only when
     * the send returns 10001.
     */
    @Override
    public int switchPage(Page page) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }

        if (!getMyRoster().isPresenter()) {
            logger.error("non-presenter user, send switch page to server is not allowed");
            return 500;
        }

        long sequence = getPageSequence(page);
        if (sequence == 0) {
            String uuid = page.getClientUuid();
            if (StringUtils.isEmpty(uuid)) {
                logger.error("page has no sequence or client uuid");
                return 500;
            }
            logger.info("pending page switch, uuid=" + page.getClientUuid());
            pendingPageUuid = uuid;
            return 10001;
        }

        // set the current page.
        PageRef.PageRefBuilder pageB = Protocol.PageRef.newBuilder();
        pageB.setSequence(sequence);

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.setPageRef(pageB.build());
        String id = "" + sequence + "_" + System.currentTimeMillis();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("type", "SwitchPage");
        context.put("id", id);
        int code = this.client.getChatManager().updateSession(build.build(), this, context);
        if (code == 10001) {
            this.pendingSwitchId = id;
        }
        return code;

    }

    /**
     * Sends a pointer marked cleared for the given page. Its id replaces any earlier one, so only
     * the latest request suppresses pushed pointer changes.
     */
    @Override
    public int sendLaserPointer(Page page) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }

        LaserPointer.LaserPointerBuilder builder = LaserPointer.newBuilder();
        builder.setPageSequence(page.getSequence());
        builder.setCleared(true);

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.setLaserPointer(builder.build());
        String id = UUID.randomUUID().toString();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("type", "LaserPointer");
        context.put("id", id);
        int code = this.client.getChatManager().updateSession(build.build(), this, context);
        if (code == 10001) {
            this.laserPointerRequestId = id;
        }
        return code;
    }

    /**
     * The two values are sent unchanged as the pointer's x and y, not cleared, and tracked by a
     * new id like sendLaserPointer.
     */
    @Override
    public int moveLaserPointer(Page page, long deltaX, long deltaY) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }

        LaserPointer.LaserPointerBuilder builder = LaserPointer.newBuilder();
        builder.setPageSequence(page.getSequence());
        builder.setCleared(false);
        builder.setX(deltaX);
        builder.setY(deltaY);
        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.setLaserPointer(builder.build());
        String id = UUID.randomUUID().toString();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("type", "LaserPointer");
        context.put("id", id);
        int code = this.client.getChatManager().updateSession(build.build(), this, context);
        if (code == 10001) {
            this.laserPointerRequestId = id;
        }
        return code;
    }

    /**
     * Sends this client's roster as voip-joined with the given ssrc and mute state; the answer
     * returns as "UpdateAudioConfStatus".
     */
    @Override
    public int updateAudioConf(long ssrc, boolean muted) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }
        AudioStatus.AudioStatusBuilder audio = AudioStatus.newBuilder();
        audio.setJoined(true);
        audio.setSsrc(ssrc);
        audio.setMuted(muted);

        RosterEntry.RosterEntryBuilder entry = RosterEntry.newBuilder();
        entry.setId(client.getSession().getRosterId());
        entry.setVoip(audio.build());

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.addRosters(entry.build());
        return this.client.getChatManager().updateSession(build.build(), this, "UpdateAudioConfStatus");
    }

    /**
     * Sends this client's roster with only voip joined set to false.
     */
    @Override
    public int stopAudioConf() {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }
        AudioStatus.AudioStatusBuilder audio = AudioStatus.newBuilder();
        audio.setJoined(false);

        RosterEntry.RosterEntryBuilder entry = RosterEntry.newBuilder();
        entry.setId(client.getSession().getRosterId());
        entry.setVoip(audio.build());

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.addRosters(entry.build());
        return this.client.getChatManager().updateSession(build.build(), this, "UpdateAudioConfStatus");
    }

    /**
     * When this client is not voip-joined, the entry carries only its id and no audio state. The
     * ssrc is included only when above 0.
     */
    @Override
    public int updateMyAudioStatus(boolean muted) {

        Participant roster = getMyRoster();

        if (boardId == null || getSessionKey() == null || roster == null) {
            return 400;
        }

        boolean hasAudio = roster.isVoipJoined();

        RosterEntry.RosterEntryBuilder entry = RosterEntry.newBuilder();
        entry.setId(client.getSession().getRosterId());

        if (hasAudio) {
            AudioStatus.AudioStatusBuilder audio = AudioStatus.newBuilder();
            audio.setJoined(true);
            audio.setMuted(muted);
            if (roster != null && roster.getSsrc() > 0)
                audio.setSsrc(roster.getSsrc());

            entry.setVoip(audio.build());
        }

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.addRosters(entry.build());

        return this.client.getChatManager().updateSession(build.build(), this, "UpdateAudioConfStatus");
    }

    /**
     * Returns 400 when both lists are null or empty. Each email or id becomes a roster entry
     * carrying only that field; the lists travel in the context so onResponse can mark the
     * matching invitees as waiting.
     */
    @Override
    public int inviteEmailsAndIds(List<String> emails, List<String> ids, String mgs) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }
        boolean skipEmails = emails == null || emails.isEmpty();
        boolean skipIds = ids == null || ids.isEmpty();
        if (skipEmails && skipIds) {
            return 400;
        }

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        if (emails != null) {
            for (String email : emails) {
                ClientInfo.CommentAuthorMessageBuilder c = ClientInfo.newBuilder();
                c.setEmail(email);
                RosterEntry.RosterEntryBuilder rosterEntry = RosterEntry.newBuilder();
                rosterEntry.setUser(c.build());
                build.addRosters(rosterEntry.build());
            }
        }
        if (ids != null) {
            for (String id : ids) {
                ClientInfo.CommentAuthorMessageBuilder c = ClientInfo.newBuilder();
                c.setId(id);
                RosterEntry.RosterEntryBuilder rosterEntry = RosterEntry.newBuilder();
                rosterEntry.setUser(c.build());
                build.addRosters(rosterEntry.build());
            }
        }
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("type", "inviteEmailsToLiveShare");
        context.put("emails", emails);
        context.put("ids", ids);
        return this.client.getChatManager().inviteToSession(build.build(), this, context, getUserInfo());
    }

    @Override
    public BoardRole getBoardPermission() {
        return BoardRole.BOARD_READ_WRITE;
    }

    /**
     * The list must be non-null, since it is iterated without a check. The context uses the same
     * type as email invites but with a "uniqueids" entry.
     */
    @Override
    public int inviteUniqueIds(List<String> ids, String mgs) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        for (String id : ids) {
            ClientInfo.CommentAuthorMessageBuilder c = ClientInfo.newBuilder();
            c.setUniqueId(id);
            RosterEntry.RosterEntryBuilder rosterEntry = RosterEntry.newBuilder();
            rosterEntry.setUser(c.build());
            build.addRosters(rosterEntry.build());
        }
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("type", "inviteEmailsToLiveShare");
        context.put("uniqueids", ids);
        return this.client.getChatManager().inviteToSession(build.build(), this, context, getUserInfo());
    }

    /**
     * DS_STOPPED unless a non-deleted conference with a host exists and the page has a non-deleted
     * stored status. Statuses are converted by enum name, so valueOf throws if the names ever
     * differ.
     */
    public DesktopShareStatus getDesktopShareStatus(Page page) {
        DesktopShareStatus status = DesktopShareStatus.DS_STOPPED;
        if (session == null) {
            return status;
        }
        if (!session.hasDesktopShareConf()) {
            return status;
        }
        if (session.getDesktopShareConf().isDeleted()) {
            return status;
        }
        if (StringUtils.isEmpty(session.getDesktopShareConf().getHostId())) {
            return status;
        }
        if (page.getSequence() == 0) {
            return status;
        }
        if (dsStatesByPage == null) {
            return status;
        }
        DsStatus dsStatus = dsStatesByPage.get(page.getSequence());
        if (dsStatus == null || dsStatus.isDeleted()) {
            return status;
        }
        status = DesktopShareStatus.valueOf(dsStatus.getStatus().name());
        return status;
    }

    /**
     * Checks the desktop share status of the page getCurrentPage resolves.
     */
    @Override
    public boolean isDesktopShareStarted() {
        if (getDesktopShareStatus(getCurrentPage()) == DesktopShareStatus.DS_STARTED) {
            return true;
        }
        return false;
    }

    /**
     * Creates a new 720 by 560 desktop-share page at the given page's index with a fresh client
     * uuid. The answer, "CreateDesktopSharePage", finds the created page by that uuid.
     */
    @Override
    public int startDesktopShare(Page page) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }
        BoardPage.BoardPageBuilder pageB = BoardPage.newBuilder();
        pageB.setClientUuid(UUID.randomUUID().toString());
        pageB.setPageIndex(getPageIndex(page));
        pageB.setType(BoardPageType.PAGE_TYPE_DESKTOPSHARE);
        pageB.setWidth(720L);
        pageB.setHeight(560L);
        long time = System.currentTimeMillis();
        pageB.setCreatedTime(time);
        pageB.setUpdatedTime(time);

        RequestMessage.RequestMessageBuilder request = RequestMessage.newBuilder();
        request.setId(this.boardId);
        request.addPage(pageB.build());

        return client.getChatManager().createPage(request.build(), this, "CreateDesktopSharePage");
    }

    @Override
    public String getDesktopShareId() {
        if (session == null) {
            return null;
        }
        if (!session.hasDesktopShareConf()) {
            return null;
        }

        return session.getDesktopShareConf().getId();
    }

    @Override
    public String getDesktopShareKey() {
        if (session == null) {
            return null;
        }
        if (!session.hasDesktopShareConf()) {
            return null;
        }
        return session.getDesktopShareConf().getKey();
    }

    @Override
    public String getDesktopShareTopic() {
        if (session == null) {
            return null;
        }
        if (!session.hasDesktopShareConf()) {
            return null;
        }

        return session.getDesktopShareConf().getTopic();
    }

    /**
     * Sets the desktop share status in the session
     * 
     * @param page Page
     * @param newStatus DesktopShareStatus
     */
    public int setDsStatus(Page page, DesktopShareStatus newStatus) {
        // The enum is converted by name. Unlike laser pointer and video requests, no pending id
        // suppresses pushed status changes; the id is only logged.
        if (boardId == null || getSessionKey() == null || page == null) {
            return 400;
        }

        Protocol.DsStatus.DsStatusBuilder ds = Protocol.DsStatus.newBuilder();
        ds.setPageSequence(page.getSequence());
        ds.setStatus(DsStatusType.valueOf(newStatus.name()));

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.addDsStatus(ds.build());
        String id = UUID.randomUUID().toString();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("type", "DsState");
        context.put("id", id);
        int code = this.client.getChatManager().updateSession(build.build(), this, context);
        if (code == 10001) {
            this.logger.debug("my last ds status change id=" + id);
        }
        return code;
    }

    @Override
    public int stopDesktopShare(Page page) {
        return setDsStatus(page, DesktopShareStatus.DS_STOPPED);
    }

    @Override
    public int startDesktopShareForPage(Page page) {
        return setDsStatus(page, DesktopShareStatus.DS_STARTED);
    }

    public void logDsSuccess(String id) {
        this.logger.debug("success, id=" + id);
    }

    public void logDsFailure(String id) {
        this.logger.debug("failed, id=" + id);
    }

    @Override
    public Participant getRosterForPage(Page data) {
        return getMyRoster();
    }

    /**
     * Null unless a non-deleted conference with a host exists and the page has a sequence. Both
     * branches then give that page sequence as text, since stored statuses are keyed by their own
     * page sequence.
     */
    @Override
    public String getDsPageId(Page page) {
        if (session == null) {
            return null;
        }
        if (!session.hasDesktopShareConf()) {
            return null;
        }
        if (session.getDesktopShareConf().isDeleted()) {
            return null;
        }
        if (StringUtils.isEmpty(session.getDesktopShareConf().getHostId())) {
            return null;
        }

        if (page.getSequence() == 0) {
            return null;
        }
        DsStatus status = null;
        if (dsStatesByPage != null) {
            status = dsStatesByPage.get(page.getSequence());
        }

        if (status != null && !status.isDeleted()) {
            return String.valueOf(status.getPageSequence());
        }

        // no ds status for the page, use the page's own sequence
        return String.valueOf(page.getSequence());
    }

    /**
     * Returns 404 for a null roster. When this client is presenter and a regular page is shared, a
     * stop request goes out first unless the target is an owner; both requests are then in flight.
     */
    @Override
    public int setPresenter(Participant roster) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }
        if (roster == null) {
            return 404;
        }
        if (this.isPresenter() && isPageShareVisible()) {
            // stop page sharing before handing over the presenter role
            if (!roster.isOwner()) {
                stopPageSharing();
            }
        }
        RosterEntry.RosterEntryBuilder entryB = Protocol.RosterEntry.newBuilder();
        entryB.setId(roster.getRosterId());
        entryB.setPresenter(true);

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.addRosters(entryB.build());

        return this.client.getChatManager().setPresenter(build.build(), this, "SetPresenter");
    }

    @Override
    public boolean isPresenter() {
        if (getMyRoster() != null)
            return getMyRoster().isPresenter();
        return false;
    }

    /**
     * Only a host or presenter may mute, and unmuting is refused with 500. updatedBy is set to
     * this client's roster id so the target's client can tell it was muted by someone else.
     */
    @Override
    public int setRosterMuted(boolean muted, Participant roster) {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }
        if (!getMyRoster().isHost() && !getMyRoster().isPresenter()) {
            return 500;
        }
        if (roster == null) {
            return 500;
        }
        if (!muted) {
            // not supported
            this.logger.error("unmute attendees is not supported");
            return 500;
        }
        boolean hasAudio = roster.isVoipJoined();

        RosterEntry.RosterEntryBuilder entry = RosterEntry.newBuilder();
        entry.setId(roster.getRosterId());

        if (hasAudio) {
            AudioStatus.AudioStatusBuilder audio = AudioStatus.newBuilder();
            audio.setJoined(true);
            audio.setMuted(muted);
            if (roster != null && roster.getSsrc() > 0)
                audio.setSsrc(roster.getSsrc());

            entry.setVoip(audio.build());
        }

        entry.setUpdatedBy(this.getMyRoster().getRosterId());

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.addRosters(entry.build());

        return this.client.getChatManager().updateSession(build.build(), this, "UpdateAudioConfStatus");
    }

    /**
     * Resolves a comment's roster id through rosterById; empty ids give null.
     */
    @Override
    public Participant getRosterOf(Comment comment) {
        if (comment == null) {
            return null;
        }

        String id = comment.getRosterId();
        if (!StringUtils.isEmpty(id)) {
            return rosterById.get(id);
        }
        return null;
    }

    /**
     * pageUUID becomes the comment's client uuid, and a random one is used when it is empty. A
     * non-empty uuid is put in the text field and selects createTextComment. A result other than
     * 10000 gives null; otherwise the comment stored under that client uuid in commentsByUuid is
     * returned, or null.
     */
    @Override
    public Comment createBoardComment(String msg, String uuid, long pageId, String pageUUID) {
        if (this.boardId == null || getSessionKey() == null) {
            return null;
        }
        if (StringUtils.isEmpty(pageUUID)) {
            pageUUID = UUID.randomUUID().toString();
        }
        ClientInfo.CommentAuthorMessageBuilder c = ClientInfo.newBuilder();
        c.setId(client.getSession().getUserId());

        RosterEntry.RosterEntryBuilder r = RosterEntry.newBuilder();
        String roster_id = getMyRoster().getRosterId();
        if (!StringUtils.isEmpty(roster_id)) {
            r.setId(roster_id);
        }

        Protocol.CommentMessage.CommentMessageBuilder b = CommentMessage.newBuilder();

        b.setClientUuid(pageUUID);
        b.setCreator(c.build());
        b.setRoster(r.build());
        if (!StringUtils.isEmpty(msg)) {
            b.setRichText(msg);
        }
        if (!StringUtils.isEmpty(uuid)) {
            b.setText(uuid);
        }
        if (pageId > 0) {
            b.setPageSequence(pageId);
        }
        b.setCreatedTime(System.currentTimeMillis());

        RequestMessage.RequestMessageBuilder request = RequestMessage.newBuilder();
        request.setId(this.boardId);
        request.addComment(b.build());
        int result = 500;
        if (!StringUtils.isEmpty(uuid))
            result = this.client.getChatManager().createTextComment(request.build(), this.getUserInfo());
        else
            result = this.client.getChatManager().createComment(request.build(),
                    this.getUserInfo());
        if (result != 10000) {
            this.logger.error("offlineCreateBoardComment failed, result=" + result);
            return null;
        }
        Comment comment = this.commentsByUuid.get(pageUUID);
        if (comment == null) {
            this.logger.error("offlineCreateBoardComment, comment not created.");
        }
        return comment;
    }

    /**
     * Builds a local feed item holding one text comment, stores it in feedItemsByKey under a new
     * uuid, and tells the feed listener; no request is sent in this method.
     */
    @Override
    public FeedItem createFeedComment(String msg) {
        ClientInfo.CommentAuthorMessageBuilder c = ClientInfo.newBuilder();
        c.setId(client.getSession().getUserId());

        RequestMessage.RequestMessageBuilder request = RequestMessage.newBuilder();
        request.setId(data.getBoard().getId());

        RosterEntry.RosterEntryBuilder r = RosterEntry.newBuilder();
        String roster_id = getMyRoster().getRosterId();
        if (!StringUtils.isEmpty(roster_id)) {
            r.setId(roster_id);
        }

        String uuid = UUID.randomUUID().toString();
        CommentMessage.CommentMessageBuilder b = CommentMessage.newBuilder();

        b.setClientUuid(uuid);
        b.setText(msg);
        b.setRoster(r.build());
        request.addComment(b.build());

        FeedItemData.FeedItemDataBuilder feeditemB = Protocol.FeedItemData.newBuilder();
        feeditemB.setBoard(request.build());
        feeditemB.setActor(c.build());
        long time = System.currentTimeMillis();
        feeditemB.setCreatedTime(time);
        feeditemB.setUpdatedTime(time);
        feeditemB.setTimestamp(time);
        feeditemB.setType(Protocol.FeedType.FEED_BOARD_COMMENT);

        FeedItem item = new FeedItem(client);
        item.setProvider((BoardProvider) this);
        item.setFeedItem(feeditemB.build());

        feedItemsByKey.put(uuid, item);

        if (feedListener != null) {
            this.feedListener.onFeedItemCreated(item);
        }
        return item;
    }

    /**
     * The topic is sent as the session key; the answer, "QUERYMEETBOARD", is reported as a
     * BoardItem.
     */
    @Override
    public int queryMeetBoard(String topic) {
        if (client == null || StringUtils.isEmpty(topic)) {
            return 400;
        }
        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setSessionKey(topic);

        return client.getChatManager().querySession(build.build(), this, "QUERYMEETBOARD");
    }

    /**
     * Buffers one line made of session key, roster id and category separated by dots, then a
     * MM/dd/yy HH:mm:ss.SSS stamp and the comments. A missing own roster gives an empty roster id.
     * Nothing is sent here, and the result is always 10001.
     */
    @Override
    public int logMeetEvent(String category, String comments) {

        Participant me = getMyRoster();
        String rosterId = me == null ? "" : me.getRosterId();
        long time = System.currentTimeMillis();

        StringBuffer sb = new StringBuffer();
        sb.append(getSessionKey());
        sb.append('.');
        sb.append(rosterId);
        sb.append('.');
        sb.append(category);
        sb.append('.');
        sb.append(String.format("%tD %tT.%tL", time, time, time));
        sb.append(' ');
        sb.append(comments);

        synchronized (meetLogs) {
            meetLogs.add(sb.toString());
        }
        return 10001;
    }

    /**
     * The status of the last recording in the session, or null when there are none.
     */
    @Override
    public RecordingState getRecordingStatus() {
        int size = session.getRecordingsCount();
        if (size > 0) {
            Recording rec = session.getRecordings(size - 1);
            return RecordingState.fromValue(rec.getStatus().getNumber());
        }
        return null;
    }

    /**
     * Returns 404 without a session key; the state is mapped to the wire status by its number.
     */
    @Override
    public int setRecordingStatus(RecordingState status) {
        String id = getSessionKey();
        if (StringUtils.isEmpty(id)) {
            return 404;
        }
        Recording.RecordingBuilder builder = Recording.newBuilder();
        builder.setStatus(RecordingStatus.forNumber(status.getValue()));

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.addRecordings(builder.build());
        String uuid = UUID.randomUUID().toString();
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("type", "RecordingState");
        context.put("id", uuid);
        return this.client.getChatManager().updateSession(build.build(), this, context);
    }

    @Override
    public List<DialInNumber> getRecordings() {
        if (session != null && session.hasDialInInfo()) {
            Protocol.DialInInfo info = session.getDialInInfo();
            if (!info.isDeleted()) {
                return info.getNumbersList();
            }
        }
        return null;
    }

    /**
     * Joins the buffered lines with CRLF, writes them to a local file, and uploads it with a
     * MEETLOG context that onLogSaved reads. If the write gives no key, the buffer is kept for the
     * next flush.
     */
    private void flushMeetLogs() {
        synchronized (meetLogs) {
            if (meetLogs.size() == 0)
                return;
            StringBuffer sb = new StringBuffer();
            for (String log : meetLogs) {
                sb.append(log + "\r\n");
            }
            String path = "/user/log";
            // 1. save meet logs to a file
            String key = uploadMeetLog(sb.toString());
            if (key == null)
                return;
            // 2. upload the saved meet logs to server
            Map<String, Object> context = new HashMap<String, Object>();
            context.put("key", "MEETLOG");
            context.put("value", key);
            this.client.getPresenceManager().upload(path, key, false, true, this,
                    context);
            // clear meet logs
            meetLogs.clear();
        }
    }

    /**
     * The file is named meet_log_<key>_<millis>.txt under the proxy user; the returned key names
     * the stored file.
     */
    private String uploadMeetLog(String content) {
        String name = "meet_log_" + getSessionKey() + "_"
                + System.currentTimeMillis() + ".txt";
        return client.getDataStore().write(content,
                BinderClient.getProxyUserName(), name);
    }

    /**
     * Only a host or presenter may mute everyone. Owners are skipped, and a participant without
     * voip gets an entry with only its id and updatedBy.
     */
    @Override
    public int muteAllRosters() {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }
        if (!getMyRoster().isHost() && !getMyRoster().isPresenter()) {
            return 500;
        }

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        for (Participant roster : this.getActiveRosters()) {
            if (roster.isOwner()) {
                continue;
            }
            RosterEntry.RosterEntryBuilder entry = RosterEntry.newBuilder();
            entry.setId(roster.getRosterId());
            boolean hasAudio = roster.isVoipJoined();
            if (hasAudio) {
                AudioStatus.AudioStatusBuilder audio = AudioStatus.newBuilder();
                audio.setJoined(true);
                audio.setMuted(true);
                if (roster != null && roster.getSsrc() > 0)
                    audio.setSsrc(roster.getSsrc());

                entry.setVoip(audio.build());
            }
            entry.setUpdatedBy(this.getMyRoster().getRosterId());
            build.addRosters(entry.build());
        }
        return this.client.getChatManager().updateSession(build.build(), this, "MuteRoster");
    }

    /**
     * Returns 10000 without sending when the page is null or has no sequence, unlike switchPage,
     * which queues such a page.
     */
    @Override
    public int switchPageNow(Page page) {
        if (page == null)
            return 10000;
        long pageSequence = getPageSequence(page);
        if (pageSequence == 0)
            return 10000;
        return switchPage(page);
    }

    /**
     * Sends page sequence 0, which peers report as sharing stopped. When the send returns 10001,
     * all pending switch state is cleared so no deferred ref is applied afterwards.
     */
    @Override
    public int stopPageSharing() {
        if (boardId == null || getSessionKey() == null) {
            return 400;
        }

        if (!getMyRoster().isPresenter()) {
            logger.error("non-presenter user, send switch page to server is not allowed");
            return 500;
        }

        // set the current page.
        PageRef.PageRefBuilder pageB = Protocol.PageRef.newBuilder();
        pageB.setSequence(0L);

        Attachment.AttachmentBuilder build = Attachment.newBuilder();
        build.setBoardId(this.boardId);
        build.setSessionKey(this.getSessionKey());
        build.setPageRef(pageB.build());

        int code = client.getChatManager().updateSession(build.build(), this, "StopPageSharing");
        if (code == 10001) {
            pendingPageUuid = null;
            pendingSwitchId = null;
            pendingPageDeferred = false;
        }
        return code;
    }

    /**
     * For the presenter, a waiting page uuid wins, then the in-flight switch target, then the
     * session's page ref. True when the first page that resolves and is not deleted is a regular
     * page, not a desktop-share page.
     */
    @Override
    public boolean isPageShareVisible() {
        // check if the page share view is available
        if (session == null)
            return false;
        if (isPresenter()) {
            // detect if there are pending cross device page share request.
            String uuid = pendingPageUuid;
            if (uuid != null && uuid.length() > 0) {
                // have yet sync the page from server
                Page page = getPageByUuid(uuid);
                if (page != null && page.isDeleted() == false) {
                    if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
            // detect if there are pending switch page.
            String id = pendingSwitchId;
            // The sequence is the part before the underscore: "42_123456" gives 42, and a prefix
            // of 0 resolves no page.
            if (id != null && id.length() > 0) {
                Page page = null;
                int len = id.indexOf("_");
                if (len != -1) {
                    long sequence = Long.parseLong(id.substring(0, len));
                    if (sequence > 0) {
                        page = getPageBySequence(sequence);
                    }
                }
                if (page != null && page.isDeleted() == false) {
                    if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }

        }

        if (session.hasPageRef() && session.getPageRef().getSequence() > 0) {
            // detect if there are already regular page in page share, editor mode.
            Page page = getPageBySequence(session.getPageRef().getSequence());
            if (page != null && page.isDeleted() == false) {
                if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same precedence as isPageShareVisible, but true when the resolved page is a desktop-share
     * page. Both return false when no page resolves.
     */
    @Override
    public boolean isDesktopShareVisible() {
        // check if the desktop share view is available
        if (session == null)
            return false;
        if (isPresenter()) {
            // detect if there are pending cross device page share request.
            String uuid = pendingPageUuid;
            if (uuid != null && uuid.length() > 0) {
                // have yet sync the page from server
                Page page = getPageByUuid(uuid);
                if (page != null && page.isDeleted() == false) {
                    if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            // detect if there are pending switch page.
            String id = pendingSwitchId;
            if (id != null && id.length() > 0) {

                Page page = null;
                int len = id.indexOf("_");
                if (len != -1) {
                    long sequence = Long.parseLong(id.substring(0, len));
                    if (sequence > 0) {
                        page = getPageBySequence(sequence);
                    }
                }
                if (page != null && page.isDeleted() == false) {
                    if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }

        }

        if (session.hasPageRef() && session.getPageRef().getSequence() > 0) {
            // detect if there are already regular page in page share, editor mode.
            Page page = getPageBySequence(session.getPageRef().getSequence());
            if (page != null && page.isDeleted() == false) {
                if (page.getPageType() == PageType.PAGE_TYPE_DESKTOPSHARE) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Same precedence as isPageShareVisible, returning the first non-deleted page that resolves,
     * or null.
     */
    @Override
    public Page getVisiblePage() {
        // check if any page is shown to the user currently.
        if (session == null)
            return null;

        if (isPresenter()) {
            // detect if there are pending cross device page share request.
            String uuid = pendingPageUuid;
            if (uuid != null && uuid.length() > 0) {
                // have yet sync the page from server
                Page page = getPageByUuid(uuid);
                if (page != null && page.isDeleted() == false) {
                    return page;
                }
            }
            // detect if there are pending switch page.
            String id = pendingSwitchId;
            if (id != null && id.length() > 0) {

                Page page = null;
                int len = id.indexOf("_");
                if (len != -1) {
                    long sequence = Long.parseLong(id.substring(0, len));
                    if (sequence > 0) {
                        page = getPageBySequence(sequence);
                    }
                }
                if (page != null && page.isDeleted() == false) {
                    return page;
                }
            }

        }

        if (session.hasPageRef() && session.getPageRef().getSequence() > 0) {
            // detect if there are already regular page in page share, editor mode.
            Page page = getPageBySequence(session.getPageRef().getSequence());
            if (page != null && page.isDeleted() == false) {
                return page;
            }
        }
        return null;
    }

    /**
     * Board members with no matching roster. Unlike syncSessionState, deleted rosters count as
     * matches here, so a member who joined and left is not listed.
     */
    public List<BoardMember> getUnmatchedInvitees() {
        List<BoardMember> allInvitees = new ArrayList<BoardMember>();
        for (Long id : membersById.keySet()) {
            // check if participated.
            BoardMember member = membersById.get(id);
            boolean participated = false;
            for (Participant roster : rosterById.values()) {
                if (roster.matches(member)) {
                    participated = true;
                    break;
                }
            }
            if (!participated) {
                // a new invitee
                allInvitees.add(member);
            }
        }

        return allInvitees;
    }

    /**
     * Non-deleted participants followed by all invitee participants, in a new list.
     */
    @Override
    public List<Participant> getAllRosters() {
        List<Participant> users = new ArrayList<Participant>();
        for (String id : rosterById.keySet()) {
            Participant roster = rosterById.get(id);
            if (roster.isDeleted()) {
                // deleted
                continue;
            }
            users.add(roster);
        }
        for (Participant roster : this.inviteeRosters.values()) {
            users.add(roster);
        }
        return users;
    }

}
