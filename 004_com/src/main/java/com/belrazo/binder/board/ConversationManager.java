package com.belrazo.binder.board;

import com.belrazo.binder.BinderClient;
import com.belrazo.binder.board.BinderDefs.EmailStatus;
import com.belrazo.binder.merge.BoardSnapshot;
import com.belrazo.binder.merge.SyncMerger;
import com.belrazo.binder.transport.ResponseCallback;
import com.belrazo.binder.util.Logger2;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.proto.Protocol.AccessLevel;
import com.belrazo.proto.Protocol.Attachment;
import com.belrazo.proto.Protocol.BoardContact;
import com.belrazo.proto.Protocol.BoardInfo;
import com.belrazo.proto.Protocol.BoardRecord;
import com.belrazo.proto.Protocol.BoardRequestBuilder;
import com.belrazo.proto.Protocol.BoardSessionInfo;
import com.belrazo.proto.Protocol.ClientInfo;
import com.belrazo.proto.Protocol.ContactRecord;
import com.belrazo.proto.Protocol.DownloadCallback;
import com.belrazo.proto.Protocol.FeedItem;
import com.belrazo.proto.Protocol.MemberInfo;
import com.belrazo.proto.Protocol.MemberRole;
import com.belrazo.proto.Protocol.MessageType;
import com.belrazo.proto.Protocol.PageCallback;
import com.belrazo.proto.Protocol.RequestMessage;
import com.belrazo.proto.Protocol.ResultCode;
import com.belrazo.proto.Protocol.SessionStatus;
import com.belrazo.proto.Protocol.TodoUpdate;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <br>
 * The class <code>ConversationManager</code> implements user conversation
 * management.
 */
public class ConversationManager extends BaseConversationManager {

    private static final Logger2 log = Logger2.getLogger(ConversationManager.class);
    /**
     * Holds a ConversationListenerProxy wrapping the caller's listener, or null until setListener
     * gets a non-null argument; every notification in this class is guarded by a null check on it.
     */
    ConversationListener listener;
    /**
     * Keyed by BoardRecord sequence, not by the board id string, so lookups by id string go
     * through BoardSnapshot.parseBoardId and lookups by a response's board id scan the values.
     * Being a ConcurrentHashMap, its enumerations do not throw if entries change while a search
     * runs.
     */
    ConcurrentHashMap<Long, BoardItem> boards = new ConcurrentHashMap<Long, BoardItem>();
    /**
     * Keyed by ContactRecord sequence; lookups by user id therefore scan all values in
     * findContactByUserId.
     */
    ConcurrentHashMap<Long, ContactItem> contacts = new ConcurrentHashMap<Long, ContactItem>();
    /**
     * Emails that an EMAIL_LOOKUP response answered with success; lookupEmail reports these as
     * registered without sending another request. Matching is exact and case-sensitive.
     */
    private List<String> registeredEmails = new ArrayList<String>();
    /**
     * Emails that an EMAIL_LOOKUP response answered with code 400; a 404 answer is reported as
     * unregistered but not stored here, so the same email is looked up again next time.
     */
    private List<String> unregisteredEmails = new ArrayList<String>();
    /**
     * Tag type for contact deletion; onRequestResponse compares the "type" string against it with
     * equals, so only its text matters, not its declared Object type.
     */
    private static final Object DELETE_CONTACT_TYPE = "DELETECONTACT";

    /**
     * Both maps start empty; nothing is loaded until setListener runs.
     */
    public ConversationManager(BinderClient client) {
        super(client);
    }


    @Override
    public void setListener(ConversationListener listener) {
        // Clears the base listener and makes owner point at this manager, so ContactItems built in
        // getAddressBook are attached here rather than to whatever owner held before.
        super.setBaseListener((BaseConversationListener) null);
        owner = this;
        // A null argument leaves any earlier proxy in place, yet the maps below are still cleared
        // and reloaded.
        if (listener != null) {
            this.listener = new ConversationListenerProxy(listener);
        }
        // Clearing first drops items from an earlier call, so records that vanished from the
        // snapshot do not linger; items held by the caller from before are no longer the ones
        // stored in the maps.
        boards.clear();
        contacts.clear();
        loadBoardsAndContacts();
    }

    /**
     * @param br the board record.
     * @return whether the board should be visible.
     */
    private boolean isBoardVisible(BoardRecord br) {
        // Non-live boards are always visible. A live board is judged only by its first session and
        // by the current user's own member entry, as traced below.
        if (!br.getBoard().isLive()) {
            // not live interactive board.
            return true;
        }
        // Hidden when there is no session at all or the first session is archived; the count check
        // keeps getSessions(0) from being reached on an empty list.
        if ((br.getBoard().getSessionsCount() == 0)
                || (br.getBoard().getSessionsCount() > 0 && br.getBoard().getSessions(0).isArchived())) {
            // no session, or the session is archived
            return false;
        }

        // check session status
        if (br.getBoard().getSessions(0).getSession().getStatus() == SessionStatus.SESSION_ENDED) {
            return false;
        }

        // At this point a first session exists and has not ended. Visibility then depends on the
        // current user's entry: example, an invitee whose session starts at time 1000 stays
        // visible at 900 even though not started, but is hidden at 1100 if still not started.
        boolean isVisible = true;
        if (br.getBoard().getMembersCount() > 0) {
            for (MemberInfo mi : br.getBoard().getMembersList()) {
                // Anonymous entries are skipped before their user id is read.
                if (mi.isAnonymous()) {
                    continue;
                }
                // Only the entry whose user id equals the proxy user name decides; the loop breaks
                // at that entry whichever branch applies. If no entry matches, the board stays
                // visible.
                if (BinderClient.getProxyUserName().equals(mi.getUser().getId())) {
                    // Owner access level is tested before the role, so an owner is hidden whenever
                    // the session is not started, whatever role the record carries.
                    if (mi.getAccessLevel() == AccessLevel.BOARD_OWNER) {
                        if (br.getBoard().getSessions(0).getSession().getStatus() != SessionStatus.SESSION_STARTED) {
                            isVisible = false;
                        }
                        break;
                    }
                    // A plain member sees the live board only while its session has started.
                    if (br.getRole() == MemberRole.BOARD_MEMBER) {
                        if (br.getBoard().getSessions(0).getSession().getStatus() != SessionStatus.SESSION_STARTED) {
                            isVisible = false;
                        }
                        break;
                    }
                    // An invitee still sees a scheduled session before its start time; once that
                    // time passes without a start, the board is hidden.
                    if (br.getRole() == MemberRole.BOARD_INVITED) {
                        Attachment session_info = br.getBoard().getSessions(0).getSession();
                        long current_time = System.currentTimeMillis();
                        long session_stime = session_info.getStartTime();
                        // hidden if the session has not started although the scheduled time has come.
                        if ((session_info.getStatus() != SessionStatus.SESSION_STARTED)
                                && (current_time >= session_stime)) {
                            isVisible = false;
                        }
                        break;
                    }
                    // Any other role for the current user leaves the board visible.
                    break;
                }
            }
        }
        return isVisible;
    }

    /**
     * Builds the maps from the inherited snapshot; when the snapshot or its user is missing, it
     * returns at once and both maps stay empty.
     */
    private void loadBoardsAndContacts() {
        if (snapshot == null || snapshot.getUser() == null) {
            return;
        }

        if (snapshot.getUser().getBoardsCount() > 0) {
            for (BoardRecord br : snapshot.getUser().getBoardsList()) {
                // Filters run in order: deleted, no board or collaboration session, live but not
                // visible, then role.
                if (br.isDeleted()) {
                    continue;
                }

                if (!br.hasBoard() || br.getBoard().isCollaborationSession()) {
                    continue;
                }
                if (br.getBoard().isLive()) {
                    if (!isBoardVisible(br)) {
                        continue;
                    }
                }
                // Only boards where the user's role is member or invitee are kept; an owner-only
                // or other role record is skipped.
                if (!(br.getRole() == MemberRole.BOARD_MEMBER)
                        && !(br.getRole() == MemberRole.BOARD_INVITED)) {
                    // Neither member nor invitee, ignore.
                    continue;
                }

                // Each item gets this manager and its record; a later record with the same
                // sequence replaces the earlier one in the map.
                BoardItem item = new BoardItem(binderClient);
                item.setManager(this);
                item.setBoard(br);
                boards.put(br.getSequence(), item);
            }
        }

        if (snapshot.getUser().getContactsCount() > 0) {
            for (ContactRecord cr : snapshot.getUser().getContactsList()) {
                if (cr.isDeleted()) {
                    continue;
                }
                // Contacts are filtered only on the deleted flag.
                ContactItem item = new ContactItem(binderClient);
                item.setManager(this);
                item.setContact(cr);
                contacts.put(cr.getSequence(), item);
            }
        }
    }

    @Override
    public void release() {

        // Stops receiving presence callbacks before the listener is detached.
        binderClient.getPresenceManager().removeListener(this);

        // Detaches the caller's listener from the proxy; the proxy itself stays in this.listener,
        // so callbacks after release still pass the null checks and go to the proxy rather than to
        // the old listener.
        if (listener != null) {
            ((ConversationListenerProxy) listener).setTarget(null);
        }

        // Base cleanup runs last, after this class's own listeners are undone.
        super.release();
    }

    @Override
    public List<ContactItem> getContacts() {
        // Returns a new list each call, so the caller may change it without touching the map;
        // order follows map iteration, not sequence.
        List<ContactItem> ret = new ArrayList<ContactItem>();
        for (ContactItem item : contacts.values()) {
            ret.add(item);
        }
        return ret;
    }

    @Override
    public List<BoardItem> searchBoards(String userId) {
        // An empty or null user id returns an empty Vector without scanning.
        Vector<BoardItem> ret = new Vector<BoardItem>();
        if (StringUtils.isEmpty(userId)) {
            return ret;
        }
        for (Enumeration<BoardItem> ii = boards.elements(); ii.hasMoreElements(); ) {
            BoardItem board = ii.nextElement();
            BoardRecord br = board.getBoardRecord();
            // Records that vanished or were deleted are skipped; live and archived boards are
            // excluded as well, so only ordinary conversations are searched.
            if (br == null || br.isDeleted()) {
                continue;
            }
            if (br.getBoard().isLive()) {
                // live board, skip it
                continue;
            }

            if (board.isArchived()) {
                // archived boards are filtered out here
                continue;
            }

            List<BoardMember> members = board.getMembers();
            if (members != null) {
                // There is no break after a match, so a board is added once per member whose user
                // id equals userId; a duplicate member entry yields the board twice.
                for (BoardMember member : members) {
                    if (SyncMerger.equalsNullSafe(member.getUserId(), userId)) {
                        ret.add(board);
                    }
                }
            }


        }
        return ret;
    }

    @Override
    public void onBoardsUpdated(String requestId, BoardRequestBuilder req) {

        // Without a request or its user part nothing is merged, and the contact group at the end
        // is skipped as well.
        if (req == null || !req.hasUser()) {
            return;
        }
        ClientInfo ci = req.getUser();
        // Board records are merged only once the snapshot has a user; contact records below are
        // merged regardless.
        if (ci.getBoardsCount() != 0 && snapshot != null && snapshot.getUser() != null) {
            for (BoardRecord br : ci.getBoardsList()) {
                long boardId = br.getSequence();
                BoardItem item = boards.get(boardId);
                // A sequence not yet in the map is treated as a new board and must pass the same
                // filters as loadBoardsAndContacts before it is stored.
                if (item == null) {

                    if (br.isDeleted()) {
                        // new board is deleted, ignore.
                        continue;
                    } else if (br.hasBoard() && br.getBoard().isCollaborationSession()) {
                        // new board is a collaboration session, ignore.
                        continue;
                    } else if (br.getBoard().isLive() && !isBoardVisible(br)) {
                        // new board is not visible, ignore.
                        continue;
                    }

                    if (!(br.getRole() == MemberRole.BOARD_MEMBER)
                            && !(br.getRole() == MemberRole.BOARD_INVITED)) {
                        // Neither member nor invitee, ignore.
                        continue;
                    }

                    // Create new board
                    item = new BoardItem(binderClient);
                    // The item is stored even when not accessible, so a later update that makes it
                    // accessible reaches the listener through onBoardUpdated.
                    item.setManager(this);
                    item.setBoard(br);
                    boards.put(boardId, item);

                    // onBoardCreated fires only for accessible boards, while the map holds
                    // inaccessible ones too.
                    if (isBoardAccessible(item)) {
                        // only send UI notification if you can access it.
                        if (listener != null) {
                            listener.onBoardCreated(item);
                        }
                    }
                    // A new board carrying session infos also triggers onBoardSessionChanged,
                    // whether or not it was accessible.
                    if (br.getBoard().getSessionInfosCount() > 0 && listener != null) {
                        listener.onBoardSessionChanged(item);
                    }
                    continue;
                }
                // The listener is told before removal, so at call time the item is still in the
                // map.
                if (br.isDeleted() && item.getBoardRecord() != null) {
                    // Board is removed.
                    if (listener != null) {
                        listener.onBoardDeleted(item);
                    }
                    boards.remove(boardId);
                } else {
                    // A session change is detected by comparing the sequence of the first session
                    // info. Example: old sequence 5, new 7, changed; old none, new present,
                    // changed; new record without session infos, not changed.
                    BoardSessionInfo si_old = null, si_new = null;
                    boolean isSessionChanged = false;

                    if (br.getBoard().getSessionInfosCount() > 0) {
                        si_new = br.getBoard().getSessionInfos(0);
                        if (item.getBoardRecord().getBoard().getSessionInfosCount() > 0) {
                            si_old = item.getBoardRecord().getBoard().getSessionInfos(0);
                        }
                        if (si_old == null) {
                            isSessionChanged = true;
                        } else {
                            isSessionChanged = si_new.getSequence() != si_old.getSequence();
                        }
                    }

                    // Read before setBoard(br), so it reflects the item as it stood before this
                    // update.
                    boolean bPublicOld = item.isPublic();
                    item.setBoard(br);
                    long currTime = System.currentTimeMillis();

                    // The branches are tried in order: a live board now hidden or ended is
                    // reported deleted and removed; a live board past its start time but not
                    // started, or an inaccessible board, keeps its new record silently; otherwise
                    // public-state and update callbacks fire.
                    if (item.isLive() && !isBoardVisible(br)) {
                        // live board that is no longer visible
                        if (listener != null) {
                            listener.onBoardDeleted(item);
                        }
                        boards.remove(boardId);
                    } else if (item.isLive() && item.isSessionEnded()) {
                        if (listener != null) {
                            listener.onBoardDeleted(item);
                        }
                        boards.remove(boardId);
                    } else if (item.isLive() && !item.isSessionStarted() && item.getScheduledStartTime() < currTime) {
                        // session not started although its time has passed, skip it
                    } else if (!isBoardAccessible(item)) {
                        // not accessible
                    } else {
                        // notify board updated only if you have access to it
                        if (bPublicOld != item.isPublic()) {
                            if (listener != null) {
                                listener.onBoardPublicChanged(item);
                            }
                        }
                        if (listener != null) {
                            listener.onBoardUpdated(item);
                        }
                    }
                    // Only non-live boards get the session callback here; they cannot have been
                    // removed above, since both removing branches require a live board.
                    if (!item.isLive() && isSessionChanged) {
                        if (listener != null) {
                            listener.onBoardSessionChanged(item);
                        }
                    }
                }
            }
        }
        // New non-deleted contacts are added and announced; a deleted record removes the entry
        // before onContactRemoved, the reverse of the board order; any other record updates the
        // stored item in place.
        if (ci.getContactsCount() > 0) {
            for (ContactRecord contact : ci.getContactsList()) {
                long userId = contact.getSequence();
                ContactItem item = contacts.get(userId);
                if (item == null) {

                    if (contact.isDeleted()) {
                        continue;
                    }
                    // New contact
                    item = new ContactItem(binderClient);
                    item.setManager(this);
                    item.setContact(contact);
                    contacts.put(userId, item);
                    if (listener != null) {
                        listener.onContactAdded(item);
                    }

                } else if (contact.isDeleted()) {
                    // Contact is removed
                    contacts.remove(userId);
                    if (listener != null) {
                        listener.onContactRemoved(item);
                    }
                } else {
                    // update the contact
                    item.setContact(contact);
                    if (listener != null) {
                        listener.onContactUpdated(item);
                    }
                }
            }
        }

        // Status changes name users by id; each one is matched against stored contacts, and users
        // that are not contacts are ignored.
        BoardRequestBuilder.ContactGroup cg = req.getContactGroup();
        if (cg == null) {
            return;
        }
        if (cg.getUsersCount() > 0) {
            for (ClientInfo contact : cg.getUsersList()) {
                ContactItem item = findContactByUserId(contact.getId());
                if (item != null) {
                    if (listener != null) {
                        listener.onContactStatusChanged(item);
                    }
                }
            }
        }
    }

    /**
     * Linear scan returning the first contact whose user id equals the argument; an empty id
     * returns null without scanning.
     */
    private ContactItem findContactByUserId(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }
        ContactItem item = null;
        for (ContactItem ci : contacts.values()) {
            if (ci.getUserId().equals(userId)) {
                item = ci;
                break;
            }
        }
        return item;
    }

    @Override
    public void onRequestResponse(DownloadCallback resp, PageCallback req, Object obj) {

        // A reply without a tag or without a response is dropped with no callback.
        if (obj == null || resp == null) {
            return;
        }

        // ContactItem tag: the created board gets this contact invited. Only the identity fields
        // present in the contact record are copied into a new ClientInfo, and the member is added
        // as invitee with read-write access.
        if (obj instanceof ContactItem) {
            ClientInfo client = ((ContactItem) obj).getContactRecord().getUser();
            ClientInfo.Builder b = ClientInfo.newBuilder();
            if (client.hasEmail()) {
                b.setEmail(client.getEmail());
            }
            if (client.hasUserId()) {
                b.setUserId(client.getUserId());
            }
            if (client.hasHandle()) {
                b.setHandle(client.getHandle());
            }
            if (client.hasLastName()) {
                b.setLastName(client.getLastName());
            }
            if (client.hasName()) {
                b.setName(client.getName());
            }
            MemberInfo.Builder mb = MemberInfo.newBuilder();
            mb.setUser(b.build());
            mb.setRole(MemberRole.BOARD_INVITED);
            mb.setAccessLevel(AccessLevel.BOARD_READ_WRITE);

            // The invite is tagged with the string "CREATECONVERSATION", so its reply comes back
            // through the String branch to onAddConversationResponse.
            if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                log.debug("create conversation board succeed");
                RequestMessage.Builder msg_req = RequestMessage.newBuilder();
                msg_req.setBoardId(resp.getData().getBoard().getId());
                msg_req.addMembers(mb.build());
                binderClient.getChatManager().inviteMembers(msg_req.build(), (String) null,
                        (ResponseCallback) this, "CREATECONVERSATION");
            } else {
                log.error("create conversation board failed");
                if (listener != null) {
                    // When the code value is 413 the detail code is reported instead of the
                    // top-level code; the same rule recurs in every failure callback below.
                    if (resp.getCode().getValue() == 413) {
                        listener.onCreateConversationFailed(resp.getDetailCode().getValue(), resp.getMessage(), null);
                    } else {
                        listener.onCreateConversationFailed(resp.getCode().getValue(), resp.getMessage(), null);
                    }
                }
            }
        } else if (obj instanceof List) {
            // List tag: the list holds emails to invite into the board just created.
            @SuppressWarnings("unchecked")
            List<String> emails = (List<String>) obj;

            RequestMessage.Builder msg_req = RequestMessage.newBuilder();
            msg_req.setBoardId(resp.getData().getBoard().getId());

            // Each email except the user's own, compared with exact equals, becomes an invited
            // read-write member; example, [own, A, B] invites A and B.
            for (String email : emails) {
                if (binderClient.getSession().getSnapshot().getUser().getEmail().equals(email)) {
                    // Ignore myself
                    continue;
                }
                ClientInfo.Builder b = ClientInfo.newBuilder();
                b.setEmail(email);
                MemberInfo.Builder mb = MemberInfo.newBuilder();
                mb.setUser(b.build());
                mb.setRole(MemberRole.BOARD_INVITED);
                mb.setAccessLevel(AccessLevel.BOARD_READ_WRITE);
                msg_req.addMembers(mb.build());
            }

            if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                log.debug("create conversation board succeed");
                binderClient.getChatManager().inviteMembers(msg_req.build(), (String) null,
                        (ResponseCallback) this, "CREATECONVERSATION");
            } else {
                log.error("create conversation board failed");
                if (listener != null) {
                    if (resp.getCode().getValue() == 413) {
                        listener.onCreateConversationFailed(resp.getDetailCode().getValue(), resp.getMessage(), null);
                    } else {
                        listener.onCreateConversationFailed(resp.getCode().getValue(), resp.getMessage(), null);
                    }
                }
            }
        } else if (obj instanceof String) {
            String act = (String) obj;
            // Both contact-add tags share one handler and pass a null source, since a plain String
            // tag carries none.
            if (act.equals("CONTACT_INVITE") || act.equals("CREATECONTACT")) {
                onAddContactResponse(resp, null);
            } else if (act.equals("CONTACT")) {
                if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onContactRequestSucceeded();
                    }
                } else {
                    log.error("contact request failed");
                    if (listener != null) {
                        if (resp.getCode().getValue() == 413) {
                            listener.onContactRequestFailed(resp.getDetailCode().getValue(), resp.getMessage());
                        } else {
                            listener.onContactRequestFailed(resp.getCode().getValue(), resp.getMessage());
                        }
                    }
                }
            } else if (act.equals("CREATECONVERSATION")) {
                onAddConversationResponse(resp, null);
            } else if (act.equals("EMAIL_LOOKUP")) {
                String email = resp.getData().getUser().getEmail();
                if (StringUtils.isEmpty(email)) {
                    log.error("response does not contain email");
                    return;
                }
                // Success caches the email as registered; 404 reports unregistered without
                // caching; 400 reports and caches unregistered; any other code calls
                // onEmailLookupFailed with the unregistered status.
                if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (!registeredEmails.contains(email)) {
                        registeredEmails.add(email);
                    }
                    if (listener != null) {
                        listener.onEmailStatus(email, EmailStatus.EMAIL_CONTACT_REGISTERED);
                    }
                } else if (resp.getCode().getValue() == 404) {
                    if (listener != null) {
                        listener.onEmailStatus(email, EmailStatus.EMAIL_CONTACT_UNREGISTERED);
                    }
                } else if (resp.getCode().getValue() == 400) {
                    if (!unregisteredEmails.contains(email)) {
                        unregisteredEmails.add(email);
                    }
                    if (listener != null) {
                        listener.onEmailStatus(email, EmailStatus.EMAIL_CONTACT_UNREGISTERED);
                    }
                } else {
                    if (listener != null) {
                        listener.onEmailLookupFailed(email, resp.getCode().getValue(),
                                EmailStatus.EMAIL_CONTACT_UNREGISTERED);
                    }
                }

            } else if (act.equals("BOARDMEMBER")) {
                // The hide step sits inside the listener check, so it runs only while a listener
                // is set; after a successful join, a board that is archived is hidden through
                // hideBoard.
                if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        if (req.getType() == MessageType.BOARD_REQUEST_JOIN) {
                            log.debug("accept succeed");
                            BoardItem item = null;
                            for (BoardItem bi : boards.values()) {
                                if (bi.getBoardId().equals(resp.getData().getBoard().getId())) {
                                    item = bi;
                                    break;
                                }
                            }
                            if (item != null && item.isArchived()) {
                                hideBoard(item);
                            }
                        } else {
                            log.error("decline succeed");
                        }
                        listener.onBoardMemberRequestSucceeded();
                    }
                } else {
                    log.error("board member request failed");
                    if (listener != null) {
                        if (resp.getCode().getValue() == 413) {
                            listener.onBoardMemberRequestFailed(resp.getDetailCode().getValue(), resp.getMessage());
                        } else {
                            listener.onBoardMemberRequestFailed(resp.getCode().getValue(), resp.getMessage());
                        }
                    }
                }
            }
        } else if (obj instanceof Map) {
            Map<String, Object> quest = (HashMap<String, Object>) obj;
            String rType = (String) quest.get("type");
            TodoItem item = (TodoItem) quest.get("object");
            if (rType.equals("SETTODOCOMPLETE")) {
                if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onTodoCompleted(item);
                    }
                } else {
                    if (listener != null) {
                        listener.onTodoCompleteFailed(item, resp.getCode().getValue(), resp.getMessage());
                    }
                }
            } else if (rType.equals("UPDATEBOARDTODO")) {
                // As with completion, the flagged value was set on the item before the request,
                // and a failure leaves it set.
                if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onTodoUpdated(item);
                    }
                } else {
                    if (listener != null) {
                        listener.onTodoUpdateFailed(item, resp.getCode().getValue(), resp.getMessage());
                    }
                }
            } else if (rType.equals("UPDATECONTACT")) {
                // The contact comes from the "contact" key; on failure only the code and message
                // are passed on, not the contact.
                ContactItem contact = (ContactItem) (((HashMap<String, Object>) obj).get("contact"));
                if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onContactUpdateSucceeded(contact);
                    }
                } else {
                    if (listener != null) {
                        listener.onContactUpdateFailed(resp.getCode().getValue(), resp.getMessage());
                    }
                }
            } else if (rType.equals(DELETE_CONTACT_TYPE)) {
                // Success hands back the same ContactItem put into the tag by deleteContact; the
                // map entry is not removed here.
                ContactItem contact = (ContactItem) (((HashMap<String, Object>) obj).get("contact"));
                if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onContactDeleteSucceeded(contact);
                    }
                } else {
                    if (listener != null) {
                        listener.onContactDeleteFailed(resp.getCode().getValue(), resp.getMessage());
                    }
                }
            } else if (rType.equals("CREATECONVERSATIONBYEMAILID")) {
                // Second step of createConversation: the board exists, and members are now built
                // from the three lists stored in the tag when the board was requested.
                List<String> emails = (List<String>) quest.get("emails");
                List<String> ids = (List<String>) quest.get("ids");
                List<String> uIds = (List<String>) quest.get("uniqueIds");
                String source = (String) quest.get("source");
                RequestMessage.Builder msg_req = RequestMessage.newBuilder();
                msg_req.setBoardId(resp.getData().getBoard().getId());
                boolean isExt = false;

                if (emails != null) {
                    for (String str : emails) {
                        // The user's own email, id and unique id are skipped in their respective
                        // lists; the unique-id check needs a non-null own unique id.
                        if (binderClient.getSession().getSnapshot().getUser().getEmail().equals(str)) {
                            // Ignore myself
                            continue;
                        }
                        ClientInfo.Builder b = ClientInfo.newBuilder();
                        b.setEmail(str);
                        MemberInfo.Builder mb = MemberInfo.newBuilder();
                        mb.setUser(b.build());
                        mb.setRole(MemberRole.BOARD_INVITED);
                        mb.setAccessLevel(AccessLevel.BOARD_READ_WRITE);
                        msg_req.addMembers(mb.build());
                    }
                }

                if (ids != null) {
                    for (String str : ids) {
                        if (binderClient.getSession().getSnapshot().getUser().getId().equals(str)) {
                            // Ignore myself
                            continue;
                        }
                        ClientInfo.Builder b = ClientInfo.newBuilder();
                        b.setId(str);
                        MemberInfo.Builder mb = MemberInfo.newBuilder();
                        mb.setUser(b.build());
                        mb.setRole(MemberRole.BOARD_INVITED);
                        mb.setAccessLevel(AccessLevel.BOARD_READ_WRITE);
                        msg_req.addMembers(mb.build());
                    }
                }

                if (uIds != null) {
                    for (String str : uIds) {
                        String myUid = binderClient.getSession().getSnapshot().getUser().getUniqueId();
                        if (myUid != null && myUid.equals(str)) {
                            // Ignore myself
                            continue;
                        }
                        // Adding any unique-id invitee switches the invite call to
                        // inviteMembersWithOptions.
                        isExt = true;
                        ClientInfo.Builder b = ClientInfo.newBuilder();
                        b.setUniqueId(str);
                        MemberInfo.Builder mb = MemberInfo.newBuilder();
                        mb.setUser(b.build());
                        mb.setRole(MemberRole.BOARD_INVITED);
                        mb.setAccessLevel(AccessLevel.BOARD_READ_WRITE);
                        msg_req.addMembers(mb.build());
                    }
                }

                if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
                    log.debug("create conversation board succeed");
                    // The invite's tag carries the source forward, so its reply returns through
                    // the "CREATECONVERSATION" map branch and onConversationCreated receives that
                    // source.
                    Map<String, Object> obj2 = new HashMap<String, Object>();
                    obj2.put("type", "CREATECONVERSATION");
                    obj2.put("source", source);
                    if (isExt) {
                        binderClient.getChatManager().inviteMembersWithOptions(msg_req.build(), null, this, obj2,
                                false, false, true);
                    } else {
                        binderClient.getChatManager().inviteMembers(msg_req.build(), (String) null,
                                (ResponseCallback) this, (Object) obj2);
                    }
                } else {
                    log.error("create conversation board failed");
                    if (listener != null) {
                        if (resp.getCode().getValue() == 413) {
                            listener.onCreateConversationFailed(resp.getDetailCode().getValue(), resp.getMessage(),
                                    source);
                        } else {
                            listener.onCreateConversationFailed(resp.getCode().getValue(), resp.getMessage(), source);
                        }
                    }
                }
            } else if ("CREATECONVERSATION".equals(rType)) {
                // The source may be null when the original request had none.
                String source = (String) quest.get("source");
                onAddConversationResponse(resp, source);
            } else if ("CONTACT_INVITE".equals(rType)) {
                String source = (String) quest.get("source");
                // Reached by replies to inviteContact, whose tag map carries an optional source.
                onAddContactResponse(resp, source);
            }
        }
    }

    /**
     * On success, the first contact in the reply is looked up by sequence in the contacts map. The
     * report counts as success only if onBoardsUpdated stored that contact before this reply
     * arrived; otherwise onContactInviteFailed is called with RESPONSE_ERROR_FAILED.
     */
    private void onAddContactResponse(DownloadCallback resp, String source) {
        if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
            log.debug("add contact succeed");
            ContactItem item = null;
            if (resp.getData().hasUser()) {
                ClientInfo clientInfo = resp.getData().getUser();
                if (clientInfo.getContactsCount() > 0) {
                    long id = clientInfo.getContacts(0).getSequence();
                    for (Long key : contacts.keySet()) {
                        // The Long key is unboxed against the primitive id, so this is a value
                        // comparison; a sequence of zero or less never matches.
                        if (id > 0 && key == id) {
                            item = contacts.get(key);
                            break;
                        }
                    }
                } else {
                    log.warn("contact not found");
                }
            }
            if (item != null) {
                if (listener != null) {
                    listener.onContactInvited(item, source);
                }
            } else {
                if (listener != null) {
                    listener.onContactInviteFailed(ResultCode.RESPONSE_ERROR_FAILED.getValue(), "add contact failed",
                            source);
                }
            }
        } else {
            log.error("add contact failed");
            if (listener != null) {
                if (resp.getCode().getValue() == 413) {
                    listener.onContactInviteFailed(resp.getDetailCode().getValue(), resp.getMessage(), source);
                } else {
                    listener.onContactInviteFailed(resp.getCode().getValue(), resp.getMessage(), source);
                }
            }
        }
    }

    /**
     * The created board is found by scanning for its id; if onBoardsUpdated has not stored it yet,
     * onConversationCreated still fires but with a null item.
     */
    private void onAddConversationResponse(DownloadCallback resp, String source) {
        if (resp.getCode() == ResultCode.RESPONSE_SUCCESS) {
            log.debug("add conversation succeed");
            BoardItem item = null;
            for (BoardItem bi : boards.values()) {
                if (bi.getBoardId().equals(resp.getData().getBoard().getId())) {
                    item = bi;
                    break;
                }
            }
            if (listener != null) {
                listener.onConversationCreated(item, source);
            }
        } else {
            log.error("add conversation failed");
            if (listener != null) {
                if (resp.getCode().getValue() == 413) {
                    listener.onCreateConversationFailed(resp.getDetailCode().getValue(), resp.getMessage(), source);
                } else {
                    listener.onCreateConversationFailed(resp.getCode().getValue(), resp.getMessage(), source);
                }
            }
        }
    }

    @Override
    public String sendCommand(String command, String to, Object userdata) {
        if (binderClient != null) {
            // Presence replies come back to this manager, which is passed as callback; without a
            // client, null is returned and nothing is sent.
            return binderClient.getPresenceManager().sendCommand(command, to, this, userdata);
        }
        return null;
    }

    @Override
    public FeedItem getBoardById(long boardId) {
        return null;
    }

    @Override
    public FeedItem getBoardByEmail(String email) {
        return null;
    }

    @Override
    public void onProgress(Object obj, String boardId, long done, long total) {
    }

    @Override
    public void onCancel(Object obj, String id) {
    }

    @Override
    public void onFileDownloaded(Object obj, String url, String path) {
        // The tag identifies which item the file belongs to; other tag types are only logged.
        log.debug("tag=" + obj + ", url=" + url + ", path=" + path);
        if (obj != null) {
            if (obj instanceof ContactItem) {
                ContactItem item = (ContactItem) obj;
                if (listener != null) {
                    listener.onContactUpdated(item);
                }
            } else if (obj instanceof BoardItem) {
                BoardItem item = (BoardItem) obj;
                // Board items are refreshed before the update callback so the listener sees the
                // downloaded file; contact items are announced without a refresh.
                item.refresh();
                if (listener != null) {
                    listener.onBoardUpdated(item);
                }
            }
        }

    }

    @Override
    public List<ContactItem> getAddressBook() {
        // Null means no client or no snapshot, while an empty list means no usable board info or
        // no contacts; callers can tell these apart.
        if (binderClient == null) {
            return null;
        }
        List<ContactItem> ret = new ArrayList<ContactItem>();
        BoardSnapshot session = binderClient.getSession().getSnapshot();
        if (session == null) {
            return null;
        }
        BoardInfo info = session.getBoardInfo();

        if (info == null || StringUtils.isEmpty(info.getId()) || info.getContactsCount() <= 0) {
            return ret;
        }

        // New ContactItems are built on every call from the board info's contacts, not from the
        // contacts map, so they are not the instances stored here.
        for (BoardContact cr : info.getContactsList()) {
            if (cr.isDeleted()) {
                continue;
            }
            ContactItem item = new ContactItem(binderClient);
            // Uses owner, which setListener points at this manager.
            item.setManager(owner);
            item.setBoardContact(cr);
            ret.add(item);
        }
        return ret;
    }

    @Override
    public List<BoardItem> getActiveBoards() {
        // Same filters as load time, re-applied on every call because live sessions change state
        // over time. Example: a live board scheduled for 1000 is kept at 900 while not started,
        // dropped at 1100 if still not started, and dropped once its session ends.
        List<BoardItem> ret = new ArrayList<BoardItem>();
        long currentTime = System.currentTimeMillis();
        for (Enumeration<BoardItem> e = boards.elements(); e.hasMoreElements(); ) {
            BoardItem board = e.nextElement();
            if (board.getBoardRecord().isDeleted()) {
                continue;
            }

            if (board.getBoardRecord().getBoard().isLive()) {
                if (board.isLive() && !board.isSessionEnded()
                        && (board.isSessionStarted() || board.getScheduledStartTime() >= currentTime)) {
                    // live session that is still running or scheduled, keep it
                } else {
                    continue;
                }
            }
            // Only member or invitee roles are returned, and only boards that pass
            // isBoardAccessible.
            if (!(board.getBoardRecord().getRole() == MemberRole.BOARD_MEMBER)
                    && !(board.getBoardRecord().getRole() == MemberRole.BOARD_INVITED)) {
                // Neither member nor invitee
                continue;
            }

            if (!isBoardAccessible(board)) {
                continue;
            }
            ret.add(board);
        }
        return ret;
    }

    /**
     * A board is accessible when it has a record with a board, is not restricted per
     * BoardSnapshot.isRestricted, has an owner, and is not hidden at its current revision.
     */
    private boolean isBoardAccessible(BoardItem item) {
        if (item == null) {
            return false;
        }
        if (item.getBoardRecord() == null || !item.getBoardRecord().hasBoard()) {
            return false;
        }
        if (BoardSnapshot.isRestricted(item.getBoardRecord().getBoard())) {
            return false;
        }
        if (item.getOwner() == null) {
            return false;
        }
        // hidden as of the board's current revision
        if (item.getBoardRecord().hasHiddenRevision()
                && (item.getBoardRecord().getHiddenRevision() >= item.getBoardRecord().getBoard().getRevision())) {
            return false;
        }
        return true;
    }

    @Override
    public int inviteContact(String email, String firstName, String lastName, String msg,
                             String source) {
        // Inviting your own email returns 400 without sending anything; the comparison is exact
        // and case-sensitive.
        if (binderClient.getSession().getEmail().equals(email)) {
            // Don't add myself as contact
            return 400;
        }
        ClientInfo.Builder b = ClientInfo.newBuilder();
        b.setEmail(email);
        String fname, lname;
        String full_name = null;
        if (!StringUtils.isEmpty(firstName)) {
            b.setFirstName(firstName);
            fname = firstName;
        } else {
            fname = "";
        }

        if (!StringUtils.isEmpty(lastName)) {
            b.setLastName(lastName);
            lname = lastName;
        } else {
            lname = "";
        }

        // Missing parts become empty strings, so first name only gives "first " with a trailing
        // space; the name is set only when the trimmed result is non-empty.
        full_name = fname + " " + lname;
        if (!StringUtils.isEmpty(full_name.trim())) {
            b.setName(full_name);
        }

        ContactRecord.Builder crb = ContactRecord.newBuilder();
        crb.setUser(b.build());

        ClientInfo.Builder b1 = ClientInfo.newBuilder();

        // The contact record travels inside an outer ClientInfo that carries no id of its own.
        b1.addContacts(crb.build());

        // Prepare the source object
        Map<String, Object> src = new HashMap<String, Object>();

        // The map tag routes the reply to the "CONTACT_INVITE" map branch, which passes the source
        // on to onAddContactResponse; with an empty source the key is simply absent.
        src.put("type", "CONTACT_INVITE");
        if (!StringUtils.isEmpty(source)) {
            src.put("source", source);
        }

        return binderClient.getChatManager()
                .addContact(b1.build(), (String) null, (ResponseCallback) this, (Object) src);
    }

    @Override
    public int inviteContactByUserId(String userId, String firstName,
                                     String lastName, String msg) {

        // Unlike inviteContact, there is no self check here, and the tag is a plain String, so the
        // reply goes through the String branch with a null source.
        ClientInfo.Builder b = ClientInfo.newBuilder();
        b.setUserId(userId);
        String fname, lname;
        String full_name = null;
        if (!StringUtils.isEmpty(firstName)) {
            b.setFirstName(firstName);
            fname = firstName;
        } else {
            fname = "";
        }

        if (!StringUtils.isEmpty(lastName)) {
            b.setLastName(lastName);
            lname = lastName;
        } else {
            lname = "";
        }

        full_name = fname + " " + lname;
        if (!StringUtils.isEmpty(full_name.trim())) {
            b.setName(full_name);
        }

        ContactRecord.Builder crb = ContactRecord.newBuilder();
        crb.setUser(b.build());

        ClientInfo.Builder b1 = ClientInfo.newBuilder();

        b1.addContacts(crb.build());
        return binderClient.getChatManager()
                .addContact(b1.build(), (String) null, (ResponseCallback) this, "CONTACT_INVITE");
    }

    /**
     * Returns 404 when the item is null or no board record in the session snapshot has the item's
     * board id; otherwise returns the updateUser result as is.
     */
    public int hideBoard(BoardItem item) {
        if (item == null) {
            return 404;
        }
        BoardSnapshot session = binderClient.getSession().getSnapshot();
        BoardRecord br = null;
        if (session.getUser().getBoardsList() == null) {
            return 404;
        } else {
            for (BoardRecord brr : session.getUser().getBoardsList()) {
                if (item.getBoardId().equals(brr.getBoard().getId())) {
                    br = brr;
                    break;
                }
            }
            if (br == null) {
                return 404;
            }
            // Only the sequence and hidden revision are sent, so the user update touches just this
            // board's hidden state; isBoardAccessible reads that revision back.
            BoardRecord.Builder brb = BoardRecord.newBuilder();
            brb.setSequence(br.getSequence());
            brb.setHiddenRevision(br.getBoard().getRevision());
            ClientInfo.Builder cib = ClientInfo.newBuilder();
            cib.setId(binderClient.getSession().getUserId());
            cib.addBoards(brb.build());
            int ret = binderClient.getChatManager().updateUser(cib.build());
            if (ret != 10000) {
                log.error("hideConversation failed, result=" + ret);
            }
            return ret;
        }
    }

    @Override
    public int lookupEmail(String email) {
        // Empty input returns 400; the next three checks answer synchronously through
        // notifyEmailStatus and return 10001 without a request.
        int ret = -1;
        if (StringUtils.isEmpty(email)) {
            return 400;
        }

        if (email.equals(binderClient.getSession().getEmail())) {
            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("email", email);
            obj.put("status", EmailStatus.EMAIL_CONTACT_REGISTERED.getValue());
            notifyEmailStatus(obj);
            return 10001;
        }

        // Check if this email was looked up before.
        if (registeredEmails.contains(email)) {
            // Notify the lookup result
            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("email", email);
            obj.put("status", EmailStatus.EMAIL_CONTACT_REGISTERED.getValue());
            notifyEmailStatus(obj);
            return 10001;
        }

        if (unregisteredEmails.contains(email)) {
            Map<String, Object> obj = new HashMap<String, Object>();
            obj.put("email", email);
            obj.put("status", EmailStatus.EMAIL_CONTACT_UNREGISTERED.getValue());
            notifyEmailStatus(obj);
            return 10001;
        }

        log.debug("lookupEmail=" + email);
        ClientInfo.Builder b = ClientInfo.newBuilder();
        b.setEmail(email);
        // The EMAIL_LOOKUP tag sends the reply to the String branch, which fills the caches for
        // next time.
        ret = binderClient.getChatManager()
                .lookupUser(b.build(), this, "EMAIL_LOOKUP");
        return ret;
    }

    /**
     * Expects "email" as a String and "status" as an Integer status value, the shape built by
     * lookupEmail; a null map does nothing.
     */
    public void notifyEmailStatus(Map<String, Object> obj) {
        if (obj == null) {
            return;
        }
        String email = (String) obj.get("email");
        EmailStatus status = EmailStatus.fromValue((Integer) obj.get("status"));
        if (listener != null) {
            listener.onEmailStatus(email, status);
        }
    }

    @Override
    public void onRequestFailed(Object obj, String reqId, String error, PageCallback req,
                                DownloadCallback resp) {
    }

    @Override
    public FeedItem getBoardByUniqueId(long uids) {
        return null;
    }

    /**
     * With isInternalTriggered, counts invitees that differ from the user's own email, id or
     * unique id and returns 400 if none remain; example, emails [own, X] plus ids [own id] counts
     * 1 and proceeds. An own value that is null counts nothing from that list.
     */
    private int findMatchingBoardSize(List<String> emails, List<String> ids, List<String> uNames,
                                      boolean isInternalTriggered, String source) {
        if (isInternalTriggered) {
            String myEmail = binderClient.getSession().getEmail();
            String myID = binderClient.getSession().getUserId();
            String myUID = binderClient.getSession().getUniqueId();

            int size = 0;
            if (emails != null) {

                for (int i = 0; i < emails.size(); i++) {
                    String email = emails.get(i);
                    if (myEmail != null && !email.equals(myEmail)) {
                        // One invitee is not myself
                        size++;
                        continue;
                    }
                }
            }

            if (ids != null) {

                for (int i = 0; i < ids.size(); i++) {
                    String id = ids.get(i);
                    if (myID != null && !id.equals(myID)) {
                        // One invitee is not myself
                        size++;
                        continue;
                    }
                }
            }

            if (uNames != null) {
                for (int i = 0; i < uNames.size(); i++) {
                    String id = uNames.get(i);
                    if (myUID != null && !id.equals(myUID)) {
                        // One invitee is not myself
                        size++;
                        continue;
                    }
                }
            }

            if (size == 0) {
                // All invitees are myself
                return 400;
            }
        }

        int result = -1;
        RequestMessage.Builder rmb = RequestMessage.newBuilder();
        // A fresh random client UUID marks each conversation board request.
        rmb.setClientUuid(UUID.randomUUID().toString());
        rmb.setConversation(true);

        // The lists are stored by reference, so changes the caller makes before the reply alter
        // who gets invited in the CREATECONVERSATIONBYEMAILID branch.
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("type", "CREATECONVERSATIONBYEMAILID");
        obj.put("emails", emails);
        obj.put("ids", ids);
        obj.put("uniqueIds", uNames);

        if (!StringUtils.isEmpty(source)) {
            obj.put("source", source);
        }
        result = binderClient.getChatManager().createBoard(rmb.build(), this, obj);
        return result;
    }

    @Override
    public int createConversation(List<String> emails, List<String> ids, List<String> uNames) {
        // Passes false, so the all-self check is skipped; own entries are still dropped later when
        // the invitations are built.
        return findMatchingBoardSize(emails, ids, uNames, false, null);
    }

    @Override
    public int createConversationWithSource(List<String> emails, List<String> ids,
                                            List<String> uNames, String source) {
        return findMatchingBoardSize(emails, ids, uNames, false, source);
    }

    @Override
    public List<BoardItem> findBoardByMembers(List<String> emails, List<String> ids) {
        return findMatchingBoard(emails, ids);
    }

    /**
     * Finds a conversation board whose member count equals the combined list sizes and whose every
     * member matches an id exactly or an email ignoring case. At most one board is returned, the
     * first found in map order.
     */
    private List<BoardItem> findMatchingBoard(List<String> emails, List<String> ids) {
        List<BoardItem> match = new ArrayList<BoardItem>();
        int total_size = 0;
        // Duplicates count toward the total: emails [A, A] require a two-member board whose
        // members both match A.
        total_size += (emails == null ? 0 : emails.size());
        total_size += (ids == null ? 0 : ids.size());
        boolean found = true;
        for (BoardItem b : boards.values()) {
            if (b.getBoardRecord().getBoard().isConversation()) {
                if (b.getBoardRecord().getBoard().getMembersCount() != total_size) {
                    continue;
                }

                List<BoardMember> list = b.getMembers();
                if (list == null || list.size() != total_size) {
                    continue;
                }

                // Reset for each candidate, so a failure on an earlier board does not carry over.
                found = true;
                for (BoardMember m : list) {
                    boolean membmer_found = false;
                    String userId = m.getUserId();
                    String email = m.getEmail();

                    if (userId != null && ids != null) {
                        for (String str : ids) {
                            if (str.equals(userId)) {
                                membmer_found = true;
                                break;
                            }
                        }
                    }

                    if (email != null && emails != null) {
                        for (String str : emails) {
                            if (str.equalsIgnoreCase(email)) {
                                membmer_found = true;
                                break;
                            }
                        }
                    }

                    if (!membmer_found) {
                        found = false;
                        break;
                    }
                }
                if (found) {
                    match.add(b);
                    break;
                }
            }
        }
        return match;
    }

    @Override
    public int markBoard(BoardItem item, boolean marked) {
        // Returns 500 for a missing client or item and 404 for an item without a sequence;
        // otherwise returns the updateUser result.
        if (binderClient == null || item == null) {
            return 500;
        }

        ClientInfo ci = binderClient.getSession().getSnapshot().getUser();
        if (item.getSequence() == 0) {
            return 404;
        }
        // Only the sequence and marked flag are sent, so the user update changes just this board's
        // mark.
        BoardRecord.Builder br = BoardRecord.newBuilder();
        br.setSequence(item.getSequence());
        br.setMarked(marked);

        ClientInfo.Builder cib = ClientInfo.newBuilder();
        cib.setId(ci.getId());
        cib.addBoards(br.build());

        int ret = binderClient.getChatManager().updateUser(cib.build());
        if (ret != 10000) {
            log.error("markBoard failed, result=" + ret);
        }

        return ret;
    }

    @Override
    public BoardItem getBoardByIdString(String id) {
        if (binderClient == null || StringUtils.isEmpty(id)) {
            return null;
        }
        BoardSnapshot session = binderClient.getSession().getSnapshot();
        if (session == null) {
            return null;
        }
        // The id string is turned into the map's sequence key; a non-positive result returns null,
        // and only boards already in the map can be found.
        long boardId = BoardSnapshot.parseBoardId(id);
        BoardItem item = null;
        if (boardId > 0) {
            item = boards.get(boardId);
        }
        return item;
    }

    @Override
    public List<BoardItem> getMemberBoards() {
        // This local list shadows the field, so the map is reached through this.boards.
        List<BoardItem> boards = new ArrayList<BoardItem>();
        for (BoardItem b : this.boards.values()) {
            if (b.getBoardRecord().isDeleted()) {
                continue;
            }
            if (b.getBoardRecord().getBoard().isLive()) {
                continue;
            }
            // Invitees are excluded here, unlike getActiveBoards, which accepts both roles.
            if (!(b.getBoardRecord().getRole() == MemberRole.BOARD_MEMBER)) {
                // Not a member of the board
                continue;
            }
            if (!isBoardAccessible(b)) {
                continue;
            }

            boards.add(b);
        }
        return boards;
    }

    @Override
    public int updateBoardTodo(TodoItem item, boolean flagged) {
        // Returns 406 for a missing client or item; otherwise returns the request result.
        if (binderClient == null || item == null) {
            return 406;
        }
        TodoUpdate.Builder tub = TodoUpdate.newBuilder();
        // A non-positive sequence is left unset in the update.
        if (item.getSequence() > 0) {
            tub.setSequence(item.getSequence());
        }
        tub.setFlagged(flagged);
        RequestMessage.Builder rmb = RequestMessage.newBuilder();
        rmb.setBoardId(item.getBoardId());
        rmb.addTodos(tub.build());
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("type", "UPDATEBOARDTODO");
        // The item is changed before the request and carried in the tag, so the map branch reports
        // back the same object.
        item.setFlagged(flagged);
        obj.put("object", item);
        return binderClient.getChatManager().updateTodo(rmb.build(), this, obj);
    }

    @Override
    public int setTodoCompleted(TodoItem item, boolean completed) {
        // Same shape as updateBoardTodo, but sets the completed flag and uses the
        // "SETTODOCOMPLETE" tag.
        if (binderClient == null || item == null) {
            return 406;
        }
        TodoUpdate.Builder tub = TodoUpdate.newBuilder();
        if (item.getSequence() > 0) {
            tub.setSequence(item.getSequence());
        }
        tub.setCompleted(completed);
        RequestMessage.Builder rmb = RequestMessage.newBuilder();
        rmb.setBoardId(item.getBoardId());
        rmb.addTodos(tub.build());
        Map<String, Object> obj = new HashMap<String, Object>();
        obj.put("type", "SETTODOCOMPLETE");
        // Set before sending; a failed reply leaves this value on the item.
        item.setCompleted(completed);
        obj.put("object", item);
        return binderClient.getChatManager().completeTodo(rmb.build(), this, obj);
    }

    @Override
    public void persistBoard(BoardItem item) {
        if (item == null) {
            return;
        }
        String id = item.getBoardId();
        if (StringUtils.isEmpty(id)) {
            return;
        }
        // Stores the item's state under its board id; a null item or empty id does nothing.
        binderClient.getKeepAliveTimer().put(id, item.getState());
    }

    @Override
    public int deleteContact(ContactItem contact) {
        // Returns 500 for a null, read-only or sequence-less contact without sending anything.
        if (contact == null || contact.isReadOnly() || contact.getSequence() == 0) {
            return 500;
        }

        // Only the sequence and deleted flag are sent. This method does not touch the contacts
        // map; the entry leaves it only when onBoardsUpdated sees a deleted record for that
        // sequence.
        ContactRecord.Builder crb = ContactRecord.newBuilder();
        crb.setSequence(contact.getSequence());
        crb.setDeleted(true);

        ClientInfo.Builder b = ClientInfo.newBuilder();

        b.addContacts(crb.build());

        // Prepare the source object
        Map<String, Object> src = new HashMap<String, Object>();
        // The tag carries the contact, so the DELETECONTACT map branch can hand it back to
        // onContactDeleteSucceeded.
        src.put("type", DELETE_CONTACT_TYPE);
        src.put("contact", contact);

        return binderClient.getSession().updateContact(b.build(), this,
                src);
    }
}
