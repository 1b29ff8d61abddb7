/*
 * Keeps an in-memory roster of meet boards, keyed by member sequence, and turns schedule, update,
 * join and invite calls into board service requests. setListener wraps the listener, calls
 * bind(null) and seeds the roster from userInfo's current board member list. Later account pushes
 * arrive through onRequestReceived, which adds, removes or refreshes entries and reports each
 * change. Every request passes this object as callback together with a string tag, and onResponse
 * uses that tag to choose which listener method reports the result. Download completions for
 * entries come back through onCompleted, while all FeedParent page lookups here return null.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource;
import com.belrazo.binder.resource.ResourceCallback;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardMemberStatus;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardSnapshot;
import com.belrazo.board.BoardProto.BoardTag;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.MeetAgendaRequest;
import com.belrazo.board.BoardProto.ResponseCode;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MeetEditorImpl extends MeetEditor implements GroupSource.RequestCallback, FeedParent, ResourceCallback {

    private static final TagLogger logger = TagLogger.forClass(MeetEditorImpl.class);

    private BinderSession binderSession = null;
    /**
     * Holds the UiChatListener wrapper built in setListener, never the caller's object itself. It
     * stays null until a non-null listener is set, so every callback site checks for null first.
     */
    private ChatListener listener = null;
    /**
     * Roster keyed by BoardMember2 sequence, so a member seen again replaces its entry instead of
     * adding a second one. loadMembers and onRequestReceived write to it, and getBoards copies
     * from it.
     */
    private ConcurrentHashMap<Long, BoardItem3> entriesById = new ConcurrentHashMap<Long, BoardItem3>();

    public MeetEditorImpl(BinderSession session) {
        super(session);
        binderSession = session;
    }

    /**
     * The listener is set before loadMembers seeds the roster. A null argument leaves any earlier
     * wrapper in place.
     */
    @Override
    public void setListener(ChatListener listener) {
        bind(null);
        if (listener != null) {
            this.listener = new UiChatListener(listener);
        }
        loadMembers();
    }

    /**
     * Detaches this object from the upload manager so its download callbacks stop arriving. It
     * also clears the inner listener of the UiChatListener wrapper before the parent cleanup runs.
     */
    @Override
    public void cleanup() {
        session.getUploadManager().removeCallbacks(this);
        if (listener != null) {
            ((UiChatListener) listener).setListener(null);
        }
        super.cleanup();
    }

    /**
     * Seeds the roster from userInfo's current board without telling the listener. Does nothing
     * when userInfo is null or the member list is empty; existing map entries are overwritten by
     * sequence, not cleared first.
     */
    private void loadMembers() {
        if (userInfo == null) {
            return;
        }

        List<BoardMember2> list = userInfo.getCurrentBoard().getEmailsList();
        if (list == null || list.size() <= 0) {
            return;
        }

        for (final BoardMember2 member : list) {
            // Skips members that are deleted, not in an active session, or whose first session is
            // cancelled. Only the first session is checked.
            if (member.getDeleted() || !BoardItem3.isActiveSession(member)
                    || (member.getProfile().getSessionsCount() > 0 && member.getProfile().getSessions(0).getCancelled())) {
                continue;
            }

            // Only full members and invitees enter the roster; any other status is dropped.
            if (member.getStatus() != BoardMemberStatus.BOARD_MEMBER
                    && member.getStatus() != BoardMemberStatus.BOARD_INVITED) {
                continue;
            }

            final BoardItem3 entry = new BoardItem3(session);
            entry.setUrlResolver(this);
            entry.setBoard(member);

            entriesById.put(member.getSequence(), entry);
        }
    }

    /**
     * Merges a pushed account update into the roster. A sequence not yet in the map passes through
     * the same filters as loadMembers and, if kept, triggers onMemberAdded. The command string is
     * never consulted.
     */
    @Override
    public void onRequestReceived(String command, BoardProto.AccountInfo info) {
        if (info.hasInfo()) {
            final BoardInfo5 net = info.getInfo();
            if (net.getEmailsCount() > 0) {
                for (final BoardMember2 member : net.getEmailsList()) {
                    final BoardItem3 entry = entriesById.get(member.getSequence());
                    if (entry == null) {
                        if (member.getDeleted() || !BoardItem3.isActiveSession(member)
                                || (member.getProfile().getSessionsCount() > 0 && member.getProfile().getSessions(0).getCancelled())) {
                            continue;
                        }

                        if (member.getStatus() != BoardMemberStatus.BOARD_MEMBER
                                && member.getStatus() != BoardMemberStatus.BOARD_INVITED) {
                            continue;
                        }

                        final BoardItem3 target = new BoardItem3(session);
                        target.setUrlResolver(this);
                        target.setBoard(member);
                        entriesById.put(member.getSequence(), target);
                        if (listener != null) {
                            listener.onMemberAdded(target);
                        }
                    } else {
                        // A known entry is not rechecked for status or active session; only
                        // deletion or a cancelled first session removes it. For example, a push
                        // marking sequence 7 deleted while 7 is in the map removes it and passes
                        // the old entry to onMemberRemoved.
                        if (member.getDeleted()) {
                            entriesById.remove(member.getSequence());
                            if (listener != null) {
                                listener.onMemberRemoved(entry);
                            }
                        } else if (member.getProfile().getSessionsCount() > 0 && member.getProfile().getSessions(0).getCancelled()) {
                            entriesById.remove(member.getSequence());
                            if (listener != null) {
                                listener.onMemberRemoved(entry);
                            }
                        } else {
                            // The existing entry object is refreshed in place, so references
                            // callers already hold see the new data.
                            entry.setBoard(member);
                            if (listener != null) {
                                listener.onMemberUpdated(entry);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands the request to the upload manager with this object as callback and returns whatever
     * the manager returns. Completion comes back through the ResourceCallback methods below.
     */
    @Override
    public String invoke(String scope, String method, Object params) {
        return session.getUploadManager().downloadResource(scope, method, this, params);
    }

    /**
     * Returns a new list copied from the roster, so callers may change it freely. Order follows
     * ConcurrentHashMap iteration and is not sorted.
     */
    @Override
    public List<BoardItem3> getBoards() {
        List<BoardItem3> list = new ArrayList<BoardItem3>();
        for (BoardItem3 entry : entriesById.values()) {
            list.add(entry);
        }
        return list;
    }

    @Override
    public int scheduleMeet(String name, long startTime, long endTime, BoardItem3 binder, String description) {
        if (session == null) {
            return 400;
        } else if (startTime >= endTime || StringUtils.isEmpty(name)) {
            return 400;
        }

        final BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        final BoardSnapshot.Builder snapshot = BoardSnapshot.newBuilder();
        final Blob.Builder metadataBuilder = Blob.newBuilder();
        metadataBuilder.setStartTime(startTime);
        metadataBuilder.setEndTime(endTime);
        metadataBuilder.setJoinBeforeStart(1800000L);

        if (!StringUtils.isEmpty(description)) {
            metadataBuilder.setDescription(description);
        }

        snapshot.setMetadata(metadataBuilder.build());
        // A fresh random UUID per call, so two calls with the same arguments produce two distinct
        // schedule requests.
        builder.setUuid(UUID.randomUUID().toString());
        builder.setName(name);
        builder.setSnapshot(snapshot.build());

        // When the binder has a board key, the new meet is tagged with it, under the key name
        // taken from MeetAgendaRequest's default instance.
        if (binder != null && !StringUtils.isEmpty(binder.getBoardKey())) {
            BoardTag.Builder tagB = BoardTag.newBuilder();
            tagB.setName(MeetAgendaRequest.getDefaultInstance().getKey());
            tagB.setValue(binder.getBoardKey());
            builder.addTag(tagB.build());
        }

        BoardTag.Builder tagB = BoardTag.newBuilder();
        tagB.setName("milliseconds_allowed_to_join_before_start");
        tagB.setValue("");
        builder.addTag(tagB.build());

        return session.getBoardService().scheduleSession(builder.build(), this, "SCHEDULEMEET");
    }

    @Override
    public int updateMeetTitle(BoardItem3 board, String title) {
        return updateMeet(board, title, null, 0, 0);
    }

    @Override
    public int updateMeetDescription(BoardItem3 board, String description) {
        return updateMeet(board, null, description, 0, 0);
    }

    @Override
    public int updateMeetTime(BoardItem3 board, long startTime, long endTime) {
        return updateMeet(board, null, null, startTime, endTime);
    }

    /**
     * Shared by the three public update methods, which pass null or 0 for the fields they leave
     * alone. Returns 400 for a null, invalid or ended meet, or when nothing is supplied at all.
     * Returns 10000 without a request when the inputs pass those checks but none of them can be
     * applied.
     */
    public int updateMeet(BoardItem3 meet, String title, String description, long beginTime, long endTime) {
        if (meet == null || !meet.isValid()) {
            return 400;
        } else if (meet.isCurrentSessionEnded()) {
            return 400;
        } else if (StringUtils.isEmpty(title) && StringUtils.isEmpty(description) && beginTime <= 0 && endTime <= 0) {
            return 400;
        }

        boolean bUpdateInfo = false;
        boolean bUpdateSnapshot = false;

        final BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        builder.setId(meet.getBoardKey());

        if (!StringUtils.isEmpty(title)) {
            bUpdateInfo = true;
            builder.setName(title);
        }

        final Blob.Builder metadataBuilder = Blob.newBuilder();
        // Times are applied only as a pair, with both positive and begin not after end. For
        // example, begin 200 and end 100 pass the first check because they are positive, but set
        // nothing here; with no title or description the method then returns 10000.
        if (beginTime > 0 && endTime > 0 && beginTime <= endTime) {
            bUpdateSnapshot = true;
            metadataBuilder.setStartTime(beginTime);
            metadataBuilder.setEndTime(endTime);
        }

        if (!StringUtils.isEmpty(description)) {
            bUpdateSnapshot = true;
            metadataBuilder.setDescription(description);
        }

        if (bUpdateInfo || bUpdateSnapshot) {
            BoardSnapshot.Builder snapshot = BoardSnapshot.newBuilder();
            // Even a title-only update sends a snapshot, carrying empty metadata plus the
            // sequence.
            snapshot.setMetadata(metadataBuilder);
            // Ties the change to the sequence of the board's first session, so the board profile
            // must hold at least one session.
            snapshot.setSequence(meet.getBoard().getProfile().getSessions(0).getSequence());

            builder.setSnapshot(snapshot.build());
            // The MEET tag routes the reply to onMeetUpdated or onMeetUpdateFailed.
            return session.getBoardService().updateBoard(builder.build(), this, "MEET");
        }

        return 10000;
    }

    @Override
    public int joinMeet(BoardItem3 board) {
        // Returns 400 for a null, ended or invalid board. The checks run left to right, so
        // isCurrentSessionEnded is reached only for a non-null board.
        if (board == null || board.isCurrentSessionEnded() || !board.isValid()) {
            return 400;
        }

        final BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        builder.setId(board.getBoardKey());

        // Whether push notifications are off for this board (sent with the join).
        final boolean isRosterTimeStamp = session.getHeartbeat().isNotificationOff(board.getBoardKey());
        // Owners join under the MEET tag, so their result reaches onMeetUpdated or
        // onMeetUpdateFailed. Other users join under MEETMEMBER and are answered through
        // onMembersUpdated or onMembersUpdateFailed.
        if (board.isCurrentUserOwner()) {
            return session.getBoardService().joinBoard(builder.build(), this, "MEET", isRosterTimeStamp);
        }

        return session.getBoardService().joinBoard(builder.build(), this, "MEETMEMBER", isRosterTimeStamp);
    }

    @Override
    public int updateMeetMembers(BoardItem3 board, String topic, List<String> focusNetworkIds, List<String> emails, List<BinderGroup> groups) {
        if (focusNetworkIds == null && emails == null && groups == null) {
            return 400;
        } else if (board == null || board.isCurrentSessionEnded()) {
            return 400;
        } else if (!board.isValid()) {
            return 400;
        }

        BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        builder.setId(board.getBoardKey());

        if (focusNetworkIds != null) {
            for (String userId : focusNetworkIds) {
                final BoardInfo5.Builder user = BoardInfo5.newBuilder();
                user.setId(userId);

                final BoardMemberInfo2.Builder member = BoardProto.BoardMemberInfo2.newBuilder();
                member.setUser(user.build());
                member.setAccess(BoardProto.BoardAccess.BOARD_READ);

                builder.addMember(member.build());
            }
        }

        if (groups != null) {
            for (final BinderGroup group : groups) {
                final String groupId = group.getGroupId();
                // A group without an id is skipped rather than refused, and the rest of the list
                // still goes out.
                if (StringUtils.isEmpty(groupId)) {
                    continue;
                }
                final BoardOwner.Builder ownerB = BoardOwner.newBuilder();
                ownerB.setId(groupId);

                final BoardProto.BoardMemberInfo2.Builder member = BoardProto.BoardMemberInfo2.newBuilder();
                member.setGroup(ownerB.build());
                member.setAccess(BoardProto.BoardAccess.BOARD_READ);
                builder.addMember(member.build());
            }
        }

        if (emails != null) {
            for (String email : emails) {
                final BoardInfo5.Builder usr = BoardInfo5.newBuilder();
                usr.setEmail(email);

                final BoardProto.BoardMemberInfo2.Builder member = BoardProto.BoardMemberInfo2.newBuilder();
                member.setUser(usr.build());
                member.setAccess(BoardProto.BoardAccess.BOARD_READ);
                builder.addMember(member.build());
            }
        }

        final boolean isRosterTimeStamp = session.getHeartbeat().isNotificationOff(board.getBoardKey());
        // The reply comes back under MEETMEMBER, so the outcome is reported through
        // onMembersUpdated or onMembersUpdateFailed.
        return session.getBoardService().inviteToBoardWithNotify(builder.build(), topic, this, "MEETMEMBER", isRosterTimeStamp);
    }

    @Override
    public void onResponse(ConnectResponse response, BoardProto.BoardItem cardinfo, Object tag) {
        if (tag == null || response == null) {
            return;
        }

        final ResponseCode code = response.getResponseCode();
        final String message = response.getMessage();
        if (tag instanceof String) {
            final String action = (String) tag;
            if (action.equalsIgnoreCase("MEET")) {
                if (code == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onMeetUpdated();
                    }
                } else {
                    // Only failed meet updates are logged; schedule and member failures go to the
                    // listener alone.
                    logger.error("UPDATEMEET:response failed, code = " + code.getNumber() + " message=" + message);
                    if (listener != null) {
                        listener.onMeetUpdateFailed(code.getNumber(), message);
                    }
                }
            } else if (action.equalsIgnoreCase("SCHEDULEMEET")) {
                // Both schedule callbacks get a BoardItem3 only when the reply data carries a board
                // member; otherwise they get null.
                BoardItem3 r = null;
                if (response.getData().hasBoardMember()) {
                    r = new BoardItem3(session);
                    r.setBoard(response.getData().getBoardMember());
                }

                if (code == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onMeetScheduled(r);
                    }
                } else {
                    if (listener != null) {
                        listener.onMeetScheduleFailed(r, code.getNumber(), message);
                    }
                }
            } else if (action.equalsIgnoreCase("MEETMEMBER")) {
                if (code == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onMembersUpdated();
                    }
                } else {
                    if (listener != null) {
                        listener.onMembersUpdateFailed(code.getNumber(), message);
                    }
                }
            }
        }
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public void onProgress(Object tag, String key, long curr, long total) {
    }

    /**
     * Only loads tagged with a BoardItem3 count. The entry is refreshed before the listener hears of
     * it.
     */
    @Override
    public void onCompleted(Object tag, String key, String etag) {
        if (tag == null || !(tag instanceof BoardItem3)) {
            return;
        }

        final BoardItem3 user = (BoardItem3) tag;
        user.resetResolveFailed();
        if (listener != null) {
            listener.onMemberUpdated(user);
        }
    }

    /**
     * None of the FeedParent page lookups resolve anything here; each returns null.
     */
    @Override
    public BoardPage getResourceById(long id, long version) {
        return null;
    }

    @Override
    public PageGroupItem getLinkedResource(long fileId) {
        return null;
    }

    @Override
    public BoardPage findResource(long fileId) {
        return null;
    }

    @Override
    public BoardPage findItemById(long id) {
        return null;
    }

    @Override
    public BoardPage findItemByName(String filePath) {
        return null;
    }

    /**
     * Upload success and failure callbacks are ignored here.
     */
    @Override
    public void onSuccess(Object tag, String key, String etag, BoardItem info, ConnectResponse response) {
    }

    @Override
    public void onFailure(Object tag, String key, BoardItem info, ConnectResponse response) {
    }

}
