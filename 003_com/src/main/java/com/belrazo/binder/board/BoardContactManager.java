package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.sync.OfflineSync;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.Activity2;
import com.belrazo.board.BoardProto.Blob;
import com.belrazo.board.BoardProto.BoardAccess;
import com.belrazo.board.BoardProto.BoardInfo3;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardMemberStatus;
import com.belrazo.board.BoardProto.BoardObject;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.BoardTagList;
import com.belrazo.board.BoardProto.ClientRequest;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.ContactInfo;
import com.belrazo.board.BoardProto.GroupMember;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;
import com.belrazo.board.BoardProto.SessionState;
import com.belrazo.board.BoardProto.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the URL and link resolver for the board items and contact profiles it creates, and as
 * the callback for the requests and downloads it starts, so their results return through
 * onResponse and onCompleted.
 */
public class BoardContactManager extends BinderListModel {
    private static final TagLogger LOG = TagLogger.forClass(BoardContactManager.class);
    /**
     * Board items keyed by BoardMember2 sequence. Unconfirmed and unavailable boards are stored
     * here too, so readers such as getBinders and getBinderList filter again before handing boards
     * out.
     */
    ConcurrentHashMap<Long, BoardItem3> boards = new ConcurrentHashMap<>();
    /**
     * Contact profiles keyed by the role entry's timestamp, which is also the id that
     * handleAddContactResponse and deleteContact use.
     */
    ConcurrentHashMap<Long, ContactProfile> contacts = new ConcurrentHashMap<>();
    /**
     * Filled under group.getChat().getId() but looked up with BoardOwner names and the site
     * string, so both must carry the same team id for a lookup to hit.
     */
    ConcurrentHashMap<String, BinderGroup> teamGroups = new ConcurrentHashMap<>();
    /**
     * One map of board sequence to item per team id. A team's map is created together with its
     * teamGroups entry, and a board is only placed in a team whose map already exists.
     */
    private ConcurrentHashMap<String, HashMap<Long, BoardItem3>> teamBoards = new ConcurrentHashMap<>();
    /**
     * Reverse index from board sequence to the team ids the board was placed in. Removal paths
     * read it instead of the incoming labels, because a hidden or unconfirmed update no longer
     * lists the old teams.
     */
    private ConcurrentHashMap<Long, HashSet<String>> boardTeamIds = new ConcurrentHashMap<>();
    /**
     * Holds a UiBinderListener wrapper, not the caller's listener; every notification in this
     * class checks it for null first.
     */
    ModelListener listener;

    /**
     * Lookup cache filled only by successful EMAIL_LOOKUP responses; lookupEmail answers from it
     * without a request. Entries are only added, and contains is a linear scan.
     */
    private List<String> registeredEmails = new ArrayList<String>();
    /**
     * Filled only by EMAIL_LOOKUP responses with code 400; a 404 answer is reported but not stored
     * here.
     */
    private List<String> unregisteredEmails = new ArrayList<String>();

    /**
     * Declared as Object but holds a String, so type.equals(deleteContactKey) in onResponse
     * matches the "type" value that deleteContact puts in its map.
     */
    private static final Object deleteContactKey = "DELETECONTACT";

    public BoardContactManager(BinderSession session) {
        super(session);
    }

    @Override
    public void addListener(ModelListener listener) {

        // Binding with no parent precedes setting urlResolver, and loadTeamGroups reads
        // urlResolver when it builds each BinderGroup.
        super.bind((FeedParent) null);
        this.urlResolver = this;

        // A null listener leaves the previous wrapper in place rather than clearing it.
        if (listener != null) {
            this.listener = new UiBinderListener(listener);
        }
        // Only boards and contacts are cleared; teamGroups and teamBoards are overwritten per id
        // by loadTeamGroups, and boardTeamIds entries are replaced per board by reloadFromSession.
        boards.clear();
        contacts.clear();

        // Must run before reloadFromSession, which only puts a board into teams whose board map
        // already exists.
        loadTeamGroups();
        reloadFromSession();
    }

    /**
     * Non-conversation profiles (enabled false) are always visible. A conversation needs a first
     * session that is not cancelled and not ended; then the first label belonging to the current
     * user, or to a group the task manager knows, decides by its access and the board status. With
     * no labels, or a deciding label matching none of the three cases, the result is true.
     */
    private boolean isConversationVisible(BoardMember2 board) {
        if (board.getProfile().getEnabled()) { // check if is conversation
            if (board.getProfile().getSessionsCount() == 0 || (board.getProfile().getSessionsCount() > 0 && board.getProfile().getSessions(0).getCancelled())) {
                return false;
            }
            // Only the first session's blob is consulted for status and expiry.
            Blob boardBlob = board.getProfile().getSessions(0).getBlob();
            if (boardBlob.getStatus() == SessionState.SESSION_ENDED) {
                return false;
            } else if (board.getProfile().getLabelsCount() > 0) {
                for (BoardMemberInfo2 loopParticipant : board.getProfile().getLabelsList()) {
                    // Pinned labels are skipped before the ownership test, so they never decide
                    // the result.
                    if (loopParticipant.getPinned()) continue;
                    boolean myBoard = false;

                    String groupId = null;
                    BoardOwner owner = loopParticipant.getGroup();
                    if (owner != null) {
                        groupId = owner.getName();
                    }

                    // A label whose group the task manager can resolve counts as the user's own
                    // even when its user id differs.
                    if (StringUtils.isNotEmpty(groupId) &&
                            session.getTaskManager().getGroupInfo(groupId) != null) {
                        myBoard = true;
                    }
                    if (!BinderSession.getCurrentUserId().equals(loopParticipant.getUser().getId()) && !myBoard) {
                        continue;
                    }

                    // Owners and full members see the conversation only while its session is
                    // started.
                    if (loopParticipant.getAccess() == BoardAccess.BOARD_OWNER) {
                        return boardBlob.getStatus() == SessionState.SESSION_STARTED;
                    } else if (board.getStatus() == BoardMemberStatus.BOARD_MEMBER) {
                        return boardBlob.getStatus() == SessionState.SESSION_STARTED;
                    } else if (board.getStatus() == BoardMemberStatus.BOARD_INVITED) {
                        // Invited users also see it until the expiry passes: with an expiry 60000
                        // ms after now and the session not started, now < expiry makes it visible.
                        long expiry = boardBlob.getExpiry();
                        long now = System.currentTimeMillis();
                        return boardBlob.getStatus() == SessionState.SESSION_STARTED || now < expiry;
                    }
                    // The first label that belongs to the user ends the scan even when none of the
                    // branches above returned.
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Rebuilds boards and contacts from the session's current board data, placing confirmed boards
     * into their teams. Returns without changes when user info or its current board is missing.
     */
    private void reloadFromSession() {
        if (this.userInfo == null || this.userInfo.getCurrentBoard() == null) {
            return;
        }

        if (this.userInfo.getCurrentBoard().getEmailsCount() > 0) {
            for (BoardMember2 loopBoard : this.userInfo.getCurrentBoard().getEmailsList()) {
                if (loopBoard.getHidden()) continue;

                //step 1: skip boards without profile or with a deleted profile, and conversation placeholders
                if (!loopBoard.hasProfile() || loopBoard.getProfile().getDeleted()
                        || (loopBoard.getProfile().getEnabled() && !isConversationVisible(loopBoard))) {
                    continue;
                }

                //step 2: check if the board is visible
                if (loopBoard.getStatus() != BoardMemberStatus.BOARD_MEMBER && loopBoard.getStatus() != BoardMemberStatus.BOARD_INVITED) {
                    continue;
                }

                // Each item gets this object as URL resolver so its downloads go through invoke.
                BoardItem3 item = new BoardItem3(session);
                item.setUrlResolver(this);
                item.setBoard(loopBoard);
                // A repeated sequence replaces the earlier item.
                boards.put(loopBoard.getSequence(), item);

                // Unconfirmed boards stay in boards but get no boardTeamIds entry and join no
                // team.
                if (!loopBoard.getConfirmed()) {
                    continue;
                }

                // Every confirmed board gets a reverse entry, which stays empty when none of its
                // labels names a known team.
                HashSet<String> temIds = new HashSet<>();
                boardTeamIds.put(loopBoard.getSequence(), temIds);

                //step 3: check if board belongs to team
                if (loopBoard.getProfile().getLabelsCount() > 0) {
                    for (BoardMemberInfo2 memberInfo : loopBoard.getProfile().getLabelsList()) {
                        if (memberInfo.hasGroup()) {
                            BoardOwner owner = memberInfo.getGroup();
                            if (owner != null) {
                                // This local boards is the team's map and hides the boards field;
                                // labels naming a team with no map are ignored.
                                Map<Long, BoardItem3> boards = teamBoards.get(owner.getName());
                                if (boards != null) {
                                    //found group, put board to the group
                                    boards.put(loopBoard.getSequence(), item);
                                    temIds.add(owner.getName());
                                }
                            }
                        }
                    }
                }
            }
        }

        if (this.userInfo.getCurrentBoard().getRolesCount() > 0) {
            for (BoardTagList loopRole : this.userInfo.getCurrentBoard().getRolesList()) {
                // Flagged roles are skipped here, matching onRequestReceived, where the flag
                // removes an existing contact.
                if (loopRole.getFlag()) continue;

                //step 2: create contact profile
                ContactProfile profile = new ContactProfile(session);
                profile.setLinkResolver(this);
                profile.setContact(loopRole);
                contacts.put(loopRole.getTimestamp(), profile);
            }
        }
    }

    /**
     * Creates a BinderGroup and an empty board map for each unmuted group of the current board.
     * Calling it again replaces each team's map with an empty one, which drops the boards
     * previously placed in it.
     */
    public void loadTeamGroups() {
        if (this.userInfo == null || this.userInfo.getCurrentBoard() == null) {
            return;
        }

        // Does nothing when user info or its current board is missing.
        for (BoardPageList2 group : this.userInfo.getCurrentBoard().getGroupsList()) {
            if (group.getMuted()) continue;

            BinderGroup binderGroup = new BinderGroup(this.session);
            binderGroup.setLinkResolver(urlResolver);
            binderGroup.setGroup(group);
            teamGroups.put(group.getChat().getId(), binderGroup);

            HashMap<Long, BoardItem3> teamBoards = new HashMap<>();
            this.teamBoards.put(group.getChat().getId(), teamBoards);
        }
    }

    @Override
    public void cleanup() {

        // Download callbacks registered through invoke are removed before the listener is
        // detached.
        this.session.getUploadManager().removeCallbacks(this);

        if (listener != null) {
            ((UiBinderListener) listener).setListener(null);
        }

        super.cleanup();
    }

    @Override
    public List<ContactProfile> getMembers() {
        List<ContactProfile> list = new ArrayList<ContactProfile>();
        for (ContactProfile contact : this.contacts.values()) {
            list.add(contact);
        }
        return list;
    }

    @Override
    public List<BoardItem3> findBinders(String email) {
        Enumeration<BoardItem3> boardsEnum = this.boards.elements();
        Vector<BoardItem3> vector = new Vector<BoardItem3>();
        if (StringUtils.isEmpty(email)) return vector;

        while (boardsEnum.hasMoreElements()) {
            BoardItem3 board = boardsEnum.nextElement();
            BoardMember2 loopBoard = board.getBoard();
            // The null check comes first, so hidden and profile flags are only read from boards
            // that have data.
            if (loopBoard == null ||
                    loopBoard.getHidden() ||
                    loopBoard.getProfile().getEnabled() ||
                    board.isTemplate()) {
                continue;
            }
            List<UserProfile> members = board.getMembers();
            if (members != null) {
                for (UserProfile loopMember : members) {
                    if (OfflineSync.stringsEqual(loopMember.getUserId(), email)) {
                        vector.add(board);
                    }
                }
            }
        }

        return vector;
    }

    /**
     * Applies one account update in a fixed order: team group notice, group changes, board
     * changes, contact changes, then presence. Group changes come before boards so a team created
     * in this update already has a board map when its boards are placed.
     */
    @Override
    public void onRequestReceived(String site, AccountInfo update) {
        // A missing site or update is ignored entirely.
        if (update == null || site == null) return;

        //get team group (a team group's update carries its owner, keyed by the group name)
        if (update.hasOwner()) {
            BinderGroup group = teamGroups.get(site);
            if (group != null) {
                if (listener != null)
                    listener.onGroupUpdated(group);
            }
        }

        // Without info there are no groups, boards or contacts to apply, so processing stops after
        // the group notice.
        if (!update.hasInfo()) {
            return;
        }

        BoardInfo5 boardInfo = update.getInfo();
        if (boardInfo.getGroupsCount() > 0) {
            for (BoardPageList2 group : boardInfo.getGroupsList()) {
                String groupId = group.getChat().getId();
                BinderGroup binderGroup = teamGroups.get(groupId);
                if (binderGroup != null) {
                    // A muted known group is removed from both team maps. boardTeamIds may still
                    // list its id, and later lookups of that id find no map and are skipped.
                    if (group.getMuted()) {
                        teamGroups.remove(groupId);
                        teamBoards.remove(groupId);
                        if (listener != null) {
                            listener.onGroupRemoved(binderGroup);
                        }
                    } else {
                        // An unmuted known group only has its data replaced; its board map is
                        // kept.
                        binderGroup.setGroup(group);
                        if (listener != null) {
                            listener.onGroupUpdated(binderGroup);
                        }
                    }
                } else {
                    // A muted group that is not known is ignored rather than created and removed.
                    if (group.getMuted()) continue;
                    //dynamic team created?
                    binderGroup = new BinderGroup(this.session);
                    binderGroup.setLinkResolver(urlResolver);
                    binderGroup.setGroup(group);
                    teamGroups.put(groupId, binderGroup);
                    if (listener != null) {
                        listener.onGroupAdded(binderGroup);
                    }

                    // A new team starts with an empty map; boards that already carry its label
                    // join it only when a later update for those boards is processed.
                    HashMap<Long, BoardItem3> teamBoards = new HashMap<>();
                    this.teamBoards.put(groupId, teamBoards);
                }
            }
        }

        // Board entries are applied only while user info and its current board are loaded.
        if (boardInfo.getEmailsCount() != 0 && this.userInfo != null && this.userInfo.getCurrentBoard() != null) {
            for (BoardMember2 update_ent : boardInfo.getEmailsList()) {
                HashSet<String> teamIds = null;
                long update_id = update_ent.getSequence();
                // teamIds stays null for unconfirmed boards, and the update branch below uses null
                // to mean the board leaves all its teams. Labels naming a team without a board map
                // are not collected.
                if (update_ent.getConfirmed()) {
                    teamIds = new HashSet<>();
                    //handle team label
                    if (update_ent.getProfile().getLabelsCount() > 0) {
                        for (BoardMemberInfo2 memberInfo : update_ent.getProfile().getLabelsList()) {
                            if (memberInfo.hasGroup()) {
                                String teamId = memberInfo.getGroup().getName();
                                if (teamBoards.get(teamId) != null) {
                                    teamIds.add(teamId);
                                }
                            }
                        }
                    }
                }

                // A board not yet held goes through the same filters as reloadFromSession, in the
                // order hidden, deleted, conversation visibility, then status.
                BoardItem3 existBoard = boards.get(update_id);
                if (existBoard == null) {
                    //step 1: check if the board is visible
                    if (update_ent.getHidden()) {
                        continue;
                    }

                    //step 2: check if the board profile is deleted
                    if (update_ent.hasProfile() && update_ent.getProfile().getDeleted()) {
                        continue;
                    }

                    //step 3: check if it is a placeholder for conversation.
                    if (update_ent.getProfile().getEnabled() &&
                            !isConversationVisible(update_ent)) {
                        continue;
                    }

                    //step 4: check if the status of the board is valid
                    if (update_ent.getStatus() != BoardMemberStatus.BOARD_MEMBER &&
                            update_ent.getStatus() != BoardMemberStatus.BOARD_INVITED) {
                        continue;
                    }

                    // New board added
                    BoardItem3 newBoard = new BoardItem3(this.session);
                    newBoard.setUrlResolver(this);
                    newBoard.setBoard(update_ent);
                    // The item is stored even when isBoardAvailable fails, so it is held but not
                    // announced; a later update can announce it through onBinderUpdated.
                    boards.put(update_id, newBoard);

                    if (isBoardAvailable(newBoard)) {
                        if (listener != null)
                            listener.onBinderAdded(newBoard);
                    }

                    //add to group
                    if (!update_ent.getProfile().getEnabled() && teamIds != null) {

                        HashSet<String> teamIds_old = new HashSet<>();
                        boardTeamIds.put(update_id, teamIds_old);

                        for (String teamId : teamIds) {
                            HashMap<Long, BoardItem3> teamBoards = this.teamBoards.get(teamId);
                            BinderGroup binderGroup = teamGroups.get(teamId);
                            if (teamBoards != null && binderGroup != null) {
                                teamIds_old.add(teamId);
                                teamBoards.put(update_id, newBoard);

                                if (listener != null) {
                                    listener.onBinderGroupChanged(newBoard, binderGroup);
                                }
                            }
                        }
                    }

                    // onBinderCreated fires for any new board with a first image, whether or not
                    // it passed isBoardAvailable.
                    if (update_ent.getProfile().getImagesCount() > 0 &&
                            listener != null) {
                        listener.onBinderCreated(newBoard);
                    }

                } else {
                    //update
                    if (update_ent.getHidden() && existBoard.getBoard() != null) {
                        //board is hidden, remove it
                        if (listener != null)
                            listener.onBinderRemoved(existBoard);

                        boards.remove(update_id);

                        // Team removal uses the stored reverse index, because the hidden update's
                        // labels may no longer name the old teams.
                        if (!update_ent.getProfile().getEnabled()) {
                            //remove from group
                            HashSet<String> teamIds_old = boardTeamIds.get(update_id);
                            if (teamIds_old != null) {
                                for (String teamId : teamIds_old) {
                                    HashMap<Long, BoardItem3> teamBoards_old = this.teamBoards.get(teamId);
                                    BinderGroup binderGroup = teamGroups.get(teamId);
                                    // The board must still be in that team's map, so
                                    // onBinderGroupRemoved is not sent for a team it already left.
                                    if (teamBoards_old != null && binderGroup != null && teamBoards_old.get(update_id) != null) {
                                        teamBoards_old.remove(update_id);

                                        if (listener != null) {
                                            listener.onBinderGroupRemoved(existBoard, binderGroup);
                                        }
                                    }
                                }
                                boardTeamIds.remove(update_id);
                            }
                        }

                    } else {
                        boolean flagChanged = false;
                        // flagChanged marks a first image that is new or has a different update
                        // time. Example: stored image update time 5 and incoming 6 gives true,
                        // which leads to onBinderCreated below for boards without an active
                        // session.
                        if (update_ent.getProfile().getImagesCount() > 0) {
                            Activity2 update_image = update_ent.getProfile().getImage(0);
                            Activity2 exist_image = null;
                            if (existBoard.getBoard().getProfile().getImagesCount() > 0) {
                                exist_image = existBoard.getBoard().getProfile().getImage(0);
                            }
                            if (exist_image == null) {
                                flagChanged = true;
                            } else if (update_image.getUpdateTime() != exist_image.getUpdateTime()) {
                                flagChanged = true;
                            }
                        }
                        // Read before setBoard, which replaces the data isFavorite is derived
                        // from.
                        boolean prev_selected = existBoard.isFavorite();
                        // After this call isSessionActive and the session checks below read the
                        // incoming data.
                        existBoard.setBoard(update_ent);

                        long now = System.currentTimeMillis();
                        // An active conversation that is no longer visible or whose current
                        // session ended leaves boards. This branch changes no team maps, since
                        // team handling below only covers non-conversation profiles.
                        if ((existBoard.isSessionActive() && !isConversationVisible(update_ent))
                                || (existBoard.isSessionActive() && existBoard.isCurrentSessionEnded())) {
                            if (listener != null) {
                                listener.onBinderRemoved(existBoard);
                            }

                            boards.remove(update_id);
                        } else if ((!existBoard.isSessionActive() || existBoard.isCurrentSessionStarted() || (existBoard.getSessionEndTime() >= now)) && isBoardAvailable(existBoard)) {
                            //update selection mark
                            if (prev_selected != existBoard.isFavorite() && listener != null) {
                                listener.onBinderSelected(existBoard);
                            }

                            //update board
                            if (listener != null)
                                listener.onBinderUpdated(existBoard);
                        }

                        //build removing list
                        if (!update_ent.getProfile().getEnabled()) {
                            if (teamIds != null) {
                                HashSet<String> teamIds_old = boardTeamIds.get(update_id);
                                // Boards first seen unconfirmed have no reverse entry, so one is
                                // created here before teams are added to it.
                                if (teamIds_old == null) {
                                    teamIds_old = new HashSet<>();
                                    boardTeamIds.put(update_id, teamIds_old);
                                }

                                for (String teamId : teamIds) {

                                    HashMap<Long, BoardItem3> teamBoards_old = this.teamBoards.get(teamId);
                                    BinderGroup binderGroup = teamGroups.get(teamId);
                                    if (teamBoards_old != null && binderGroup != null) {
                                        BoardItem3 localBinder = teamBoards_old.get(update_id);
                                        // A team not yet holding the board receives it with
                                        // onBinderGroupChanged; a team already holding it gets
                                        // onBinderGroupUpdated.
                                        if (localBinder == null) {
                                            teamBoards_old.put(update_id, existBoard);
                                            teamIds_old.add(teamId);

                                            if (listener != null) {
                                                listener.onBinderGroupChanged(existBoard, binderGroup);
                                            }
                                        } else {
                                            if (listener != null) {
                                                listener.onBinderGroupUpdated(existBoard, binderGroup);
                                            }
                                        }
                                    }
                                }

                                // Always non-null at this point because it was created above.
                                // Example: old {A, B} and new {B, C} give C added, B updated and A
                                // removed.
                                if (teamIds_old != null) {
                                    // iterate over a copy, entries are removed inside the loop
                                    for (String teamId : new ArrayList<>(teamIds_old)) {
                                        if (!teamIds.contains(teamId)) {
                                            // The id is dropped from the reverse entry even when
                                            // that team's map or group is gone, so the entry ends
                                            // up equal to teamIds.
                                            teamIds_old.remove(teamId);

                                            HashMap<Long, BoardItem3> teamBoards_old = this.teamBoards.get(teamId);
                                            BinderGroup binderGroup = teamGroups.get(teamId);
                                            if (teamBoards_old != null && binderGroup != null) {
                                                teamBoards_old.remove(update_id);

                                                if (listener != null) {
                                                    listener.onBinderGroupRemoved(existBoard, binderGroup);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A board without team ids (unconfirmed) leaves every
                                // team it was in, and its reverse entry is removed.
                                HashSet<String> teamIds_old = boardTeamIds.get(update_id);
                                // A board never placed in a team has no reverse entry, and nothing
                                // is sent.
                                if (teamIds_old != null) {
                                    for (String teamId : teamIds_old) {
                                        HashMap<Long, BoardItem3> teamBoards_old = this.teamBoards.get(teamId);
                                        BinderGroup binderGroup = teamGroups.get(teamId);
                                        if (teamBoards_old != null && binderGroup != null && teamBoards_old.get(update_id) != null) {
                                            teamBoards_old.remove(update_id);

                                            if (listener != null) {
                                                listener.onBinderGroupRemoved(existBoard, binderGroup);
                                            }
                                        }
                                    }

                                    boardTeamIds.remove(update_id);
                                }
                            }
                        }

                        // onBinderCreated is sent for boards without an active session when the
                        // first image is new or changed, after any removal or update notices
                        // above.
                        if (!existBoard.isSessionActive() && flagChanged && listener != null) {
                            listener.onBinderCreated(existBoard);
                        }
                    }
                }
            }
        }

        // New unflagged roles become contacts with onMemberAdded; a new flagged role is ignored.
        // For a known contact, the flag removes it with onMemberRemoved, and otherwise its data is
        // replaced with onMemberUpdated.
        if (boardInfo.getRolesCount() > 0) {
            for (BoardTagList update_ent : boardInfo.getRolesList()) {
                long update_id = update_ent.getTimestamp();
                ContactProfile profile = contacts.get(update_id);
                if (profile == null) {
                    if (update_ent.getFlag()) {
                        continue;
                    }
                    //step 1: create contact profile
                    profile = new ContactProfile(session);
                    profile.setLinkResolver(this);
                    profile.setContact(update_ent);
                    contacts.put(update_id, profile);

                    if (listener != null) {
                        listener.onMemberAdded(profile);
                    }

                } else {
                    if (update_ent.getFlag()) {
                        contacts.remove(update_id);
                        if (listener != null) {
                            listener.onMemberRemoved(profile);
                        }
                    } else {
                        //step 1: update contact profile
                        profile.setContact(update_ent);
                        if (listener != null)
                            listener.onMemberUpdated(profile);
                    }
                }
            }
        }

        // Each presence user whose title matches a contact's display name produces
        // onMemberFavorited; unmatched titles are dropped.
        AccountInfo.PresenceSnapshot access = update.getAccess();
        if (access != null) {
            if (access.getUsersCount() > 0) {
                for (UserInfo ent : access.getUsersList()) {
                    ContactProfile profile = getContactById(ent.getTitle());
                    if (profile != null && listener != null) {
                        listener.onMemberFavorited(profile);
                    }
                }
            }
        }
    }

    /**
     * Scans contacts in map order and returns the first profile whose display name equals the
     * argument, or null for an empty argument or no match.
     */
    private ContactProfile getContactById(String email) {

        if (StringUtils.isEmpty(email)) return null;

        ContactProfile profile = null;
        for (ContactProfile loop : contacts.values()) {
            if (loop.getDisplayName().equals(email)) {
                profile = loop;
                break;
            }
        }
        return profile;
    }

    /**
     * Routes each response by the runtime type of userData: ContactProfile and List start the
     * second step of creating a conversation, a String is a plain tag, and a Map carries its tag
     * under "type" plus extra values. Responses without userData or resp are dropped.
     */
    @Override
    public void onResponse(ConnectResponse resp, com.belrazo.board.BoardProto.BoardItem req, Object userData) {
        if (userData == null || resp == null) return;

        if (userData instanceof ContactProfile) {
            // The invitee is built from selected fields of the contact's info: email, unique id,
            // owner id, last name and description.
            BoardTagList info = ((ContactProfile) userData).getContact();
            BoardInfo5.Builder reqBuilder = BoardInfo5.newBuilder();
            BoardInfo5 contactInfo = info.getContact();
            if (contactInfo.hasEmail()) reqBuilder.setEmail(contactInfo.getEmail());
            if (contactInfo.hasUniqueId()) reqBuilder.setUniqueId(contactInfo.getUniqueId());
            if (contactInfo.hasOwnerId()) reqBuilder.setOwnerId(contactInfo.getOwnerId());
            if (contactInfo.hasLastName()) reqBuilder.setLastName(contactInfo.getLastName());
            if (contactInfo.hasDescription()) reqBuilder.setDescription(contactInfo.getDescription());

            BoardMemberInfo2.Builder memberBuilder = BoardMemberInfo2.newBuilder();
            memberBuilder.setUser(reqBuilder.build());
            memberBuilder.setRole(BoardMemberStatus.BOARD_INVITED);
            memberBuilder.setAccess(BoardAccess.BOARD_READ_WRITE);

            // The first response only creates the board. Its id is read from the response board
            // and used in a second request that adds the invitee, tagged "CREATECONVERSATION" so
            // that request's result reaches handleAddConversationResponse with no source.
            if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                LOG.debug("create conversation board succeed");
                // Create conversation board
                BoardInfo7.Builder builder = BoardInfo7.newBuilder();
                builder.setId(resp.getAccount().getBoard().getId());
                builder.addReminders(memberBuilder.build());

                // The String tag sends the follow-up's result through the CREATECONVERSATION tag
                // branch, so it arrives with a null source.
                session.getBoardService().inviteToBoard(builder.build(), (String) null, this, "CREATECONVERSATION");
            } else {
                LOG.error("create conversation board failed");
                if (listener != null) {
                    // When the response code's number is 413, the detail code's number is reported
                    // instead; the same mapping appears in the error branches below.
                    if(resp.getResponseCode().getNumber() == 413) {
                        listener.onBinderActionError(resp.getDetailCode().getNumber(), resp.getToken(), null);
                    } else {
                        listener.onBinderActionError(resp.getResponseCode().getNumber(), resp.getToken(), null);
                    }
                }
            }
        } else if (userData instanceof List) {
            // The invitee list is built before the response code is checked, but it is only sent
            // on success.
            List<String> emails = (List<String>) userData;

            // Create conversation board
            BoardInfo7.Builder builder = BoardInfo7.newBuilder();
            builder.setId(resp.getAccount().getBoard().getId());

            for (String email : emails) {
                // I can not add myself to this board.
                String myEmail = session.getSession().getRequestQueue().getCurrentBoard().getEmail();
                if (myEmail.equals(email)) continue;

                BoardInfo5.Builder reqBuilder = BoardInfo5.newBuilder();
                reqBuilder.setEmail(email);

                BoardMemberInfo2.Builder memberBuilder = BoardMemberInfo2.newBuilder();
                memberBuilder.setUser(reqBuilder.build());

                memberBuilder.setRole(BoardMemberStatus.BOARD_INVITED);
                memberBuilder.setAccess(BoardAccess.BOARD_READ_WRITE);

                builder.addReminders(memberBuilder.build());
            }

            if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                LOG.debug("create conversation board succeed");
                session.getBoardService().inviteToBoard(builder.build(), (String) null, this, "CREATECONVERSATION");
            } else {
                LOG.error("create conversation board failed");
                if (listener != null) {
                    if(resp.getResponseCode().getNumber() == 413) {
                        listener.onBinderActionError(resp.getDetailCode().getNumber(), resp.getToken(), null);
                    } else {
                        listener.onBinderActionError(resp.getResponseCode().getNumber(), resp.getToken(), null);
                    }
                }
            }

        } else if (userData instanceof String) {
            String type = (String) userData;
            // These string tags carry no source, so handleAddContactResponse gets null;
            // inviteContactByUid uses this path.
            if (type.equals("CONTACT_INVITE") ||
                    type.equals("CREATECONTACT")) {
                handleAddContactResponse(resp, null);
            } else if (type.equals("CONTACT")) {
                // A successful CONTACT request only asks the listener to refresh; the maps change
                // when the matching update reaches onRequestReceived.
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onRefreshed();
                    }
                } else {
                    LOG.error("contact request failed");
                    if (listener != null) {
                        if(resp.getResponseCode().getNumber() == 413) {
                            listener.onBinderError(resp.getDetailCode().getNumber(), resp.getToken());
                        } else {
                            listener.onBinderError(resp.getResponseCode().getNumber(), resp.getToken());
                        }
                    }
                }
            } else if (type.equals("CREATECONVERSATION")) {
                handleAddConversationResponse(resp, null);
            } else if (type.equals("EMAIL_LOOKUP")) {
                // Lookup outcomes are cached only for success (registered) and 400 (unregistered).
                // A 404 is reported as unregistered but not cached, so lookupEmail asks the
                // server again next time. Any other code is reported as a lookup error.
                String email = resp.getAccount().getInfo().getEmail();
                if (!StringUtils.isEmpty(email)) {
                    if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                        //registered user
                        if (!registeredEmails.contains(email))
                            registeredEmails.add(email);

                        if (listener != null) {
                            listener.onEmailContactStateChanged(email, BinderTypes.EmailContactState.EMAIL_CONTACT_REGISTERED);
                        }
                    } else if (resp.getResponseCode().getNumber() == 404) {
                        //case: Unregistered Users
                        if (listener != null) {
                            listener.onEmailContactStateChanged(email, BinderTypes.EmailContactState.EMAIL_CONTACT_UNREGISTERED);
                        }
                    } else if (resp.getResponseCode().getNumber() == 400) {
                        if (!unregisteredEmails.contains(email))
                            unregisteredEmails.add(email);

                        if (listener != null) {
                            listener.onEmailContactStateChanged(email, BinderTypes.EmailContactState.EMAIL_CONTACT_UNREGISTERED);
                        }
                    } else {
                        if (listener != null) {
                            // Codes other than success, 404 and 400 reach
                            // onEmailContactStateUpdated with the code, and nothing is cached.
                            listener.onEmailContactStateUpdated(email, resp.getResponseCode().getNumber(), BinderTypes.EmailContactState.EMAIL_CONTACT_UNREGISTERED);
                        }
                    }
                } else {
                    LOG.error("response does not contain email");
                }
            } else if (type.equals("BOARDMEMBER")) {
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    // All success handling, including hiding a joined template board, runs only
                    // when a listener is set.
                    if (listener != null) {
                        if (req.getType() == RequestType.BOARD_REQUEST_JOIN) {
                            LOG.debug("accept succeed");
                            BoardItem3 existBoard = null;
                            for (BoardItem3 loop : boards.values()) {
                                // The board is found by comparing each item's key with the
                                // response board id, since boards is keyed by sequence.
                                if (loop.getBoardKey().equals(resp.getAccount().getBoard().getId())) {
                                    existBoard = loop;
                                    break;
                                }
                            }

                            if (existBoard != null && existBoard.isTemplate()) {
                                // After a join succeeds, a template board is hidden through
                                // hideBoard.
                                hideBoard(existBoard);
                            }
                        } else {
                            LOG.error("decline succeed");
                        }

                        listener.onRefreshed();
                    }
                } else {
                    LOG.error("board member request failed");
                    if (listener != null) {
                        if(resp.getResponseCode().getNumber() == 413) {
                            listener.onMemberError(resp.getDetailCode().getNumber(), resp.getToken());
                        } else {
                            listener.onMemberError(resp.getResponseCode().getNumber(), resp.getToken());
                        }
                    }
                }
            } else if (type.equals("CREATETEAMGROUP")) {
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (resp != null && resp.getAccount() != null) {
                        BoardOwner group = resp.getAccount().getOwner();
                        if (group != null) {
                            // The returned owner is merged into a team already present in
                            // teamGroups. When none is present, onGroupCreated still fires with
                            // null.
                            BinderGroup group2 = teamGroups.get(group.getName());
                            if (group2 != null) {
                                group2.mergeMembers(group);
                            }
                            if (listener != null) {
                                listener.onGroupCreated(group2);
                            }
                        }
                    }
                } else {
                    if (listener != null) {
                        if(resp.getResponseCode().getNumber() == 413) {
                            listener.onGroupError(resp.getDetailCode().getNumber(), resp.getToken());
                        } else {
                            listener.onGroupError(resp.getResponseCode().getNumber(), resp.getToken());
                        }
                    }
                }
            }

        } else if (userData instanceof Map) {
            // The map is cast to HashMap and must hold a String under "type".
            Map<String, Object> paramsMap = (HashMap<String, Object>) userData;
            String type = (String) paramsMap.get("type");
            if (type.equals("SETTODOCOMPLETE")) {
                // The item's pinned flag was already set by setTodoCompleted before sending and is
                // not restored here when the request fails.
                BoardItem boardItem = (BoardItem) paramsMap.get("object");
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onItemAdded(boardItem);
                    }
                } else {
                    if (listener != null) {
                        listener.onTodoUpdateFailed(boardItem, resp.getResponseCode().getNumber(), resp.getToken());
                    }
                }
            } else if (type.equals("UPDATEBOARDTODO")) {
                // Handled like SETTODOCOMPLETE; the hidden flag set by updateTodo is likewise not
                // restored on failure.
                BoardItem boardItem = (BoardItem) paramsMap.get("object");
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onItemAdded(boardItem);
                    }
                } else {
                    if (listener != null) {
                        listener.onTodoUpdateFailed(boardItem, resp.getResponseCode().getNumber(), resp.getToken());
                    }
                }
            } else if (type.equals("UPDATECONTACT")) {
                // Failures here are reported through onBinderError with the response code, without
                // the 413 mapping used elsewhere.
                ContactProfile contact = (ContactProfile) ((HashMap) userData).get("contact");
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onMemberRestored(contact);
                    }
                } else {
                    if (listener != null) {
                        listener.onBinderError(resp.getResponseCode().getNumber(), resp.getToken());
                    }
                }

            } else if (type.equals(deleteContactKey)) {
                // Success only notifies the listener; the contact leaves contacts when a flagged
                // role for it reaches onRequestReceived.
                ContactProfile contact = (ContactProfile) ((HashMap) userData).get("contact");
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onContactDeleted(contact);
                    }
                } else {
                    if (listener != null) {
                        listener.onMemberError(resp.getResponseCode().getNumber(), resp.getToken());
                    }
                }
            } else if (type.equals("CREATECONVERSATIONBYEMAILID")) {
                // Invitees come from three lists; each skips the current user's email, user id, or
                // region value respectively, and a null list adds nobody.
                List<String> emails = (List<String>) paramsMap.get("emails");
                List<String> ids = (List<String>) paramsMap.get("ids");
                List<String> uniqueIds = (List<String>) paramsMap.get("uniqueIds");
                String source = (String) paramsMap.get("source");

                // Create conversation board
                BoardInfo7.Builder builder = BoardInfo7.newBuilder();
                builder.setId(resp.getAccount().getBoard().getId());

                //step 1: add emails
                if (emails != null) {
                    for (String email : emails) {
                        // I can not add myself to this board.
                        String myEmail = session.getSession().getRequestQueue().getCurrentBoard().getEmail();
                        if (myEmail.equals(email)) continue;

                        BoardInfo5.Builder reqBuilder = BoardInfo5.newBuilder();
                        reqBuilder.setEmail(email);

                        BoardMemberInfo2.Builder memberBuilder = BoardMemberInfo2.newBuilder();
                        memberBuilder.setUser(reqBuilder.build());

                        memberBuilder.setRole(BoardMemberStatus.BOARD_INVITED);
                        memberBuilder.setAccess(BoardAccess.BOARD_READ_WRITE);

                        builder.addReminders(memberBuilder.build());
                    }
                }
                //step 2: add ids
                if (ids != null) {
                    for (String id : ids) {
                        // I can not add myself to this board.
                        String myId = session.getSession().getRequestQueue().getCurrentBoard().getUserId();
                        if (myId.equals(id)) continue;
                        BoardInfo5.Builder reqBuilder = BoardInfo5.newBuilder();
                        reqBuilder.setUserId(id);

                        BoardMemberInfo2.Builder memberBuilder = BoardMemberInfo2.newBuilder();
                        memberBuilder.setUser(reqBuilder.build());

                        memberBuilder.setRole(BoardMemberStatus.BOARD_INVITED);
                        memberBuilder.setAccess(BoardAccess.BOARD_READ_WRITE);

                        builder.addReminders(memberBuilder.build());
                    }
                }

                //step 3: add unique ids
                boolean queued = false;
                if (uniqueIds != null) {
                    for (String uniqueId : uniqueIds) {
                        // I can not add myself to this board.
                        String myUniqueId = session.getSession().getRequestQueue().getCurrentBoard().getRegion();
                        if (myUniqueId != null && myUniqueId.equals(uniqueId)) continue;
                        queued = true;
                        BoardInfo5.Builder reqBuilder = BoardInfo5.newBuilder();
                        reqBuilder.setUniqueIdValue(uniqueId);

                        BoardMemberInfo2.Builder memberBuilder = BoardMemberInfo2.newBuilder();
                        memberBuilder.setUser(reqBuilder.build());

                        memberBuilder.setRole(BoardMemberStatus.BOARD_INVITED);
                        memberBuilder.setAccess(BoardAccess.BOARD_READ_WRITE);

                        builder.addReminders(memberBuilder.build());
                    }
                }


                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    LOG.debug("create conversation board succeed");
                    // The follow-up map carries CREATECONVERSATION and the source, so the result
                    // takes the Map branch below rather than the String tag branch.
                    Map<String, Object> params = new HashMap<>();
                    params.put("type", "CREATECONVERSATION");
                    params.put("source", source);

                    // Any invitee added by unique id sends through inviteToBoardWithOptions. The
                    // follow-up map carries the source on, so the final result reaches
                    // handleAddConversationResponse with it.
                    if (queued) {
                        session.getBoardService().inviteToBoardWithOptions(builder.build(), null, this, params, false, false, true);
                    } else {
                        session.getBoardService().inviteToBoard(builder.build(), (String) null, this, (Object) params);
                    }
                } else {
                    LOG.error("create conversation board failed");
                    if (listener != null) {
                        if(resp.getResponseCode().getNumber() == 413) {
                            listener.onBinderActionError(resp.getDetailCode().getNumber(), resp.getToken(), source);
                        } else {
                            listener.onBinderActionError(resp.getResponseCode().getNumber(), resp.getToken(), source);
                        }
                    }
                }
            } else if ("CREATECONVERSATION".equals(type)) {
                String source = (String) paramsMap.get("source");
                handleAddConversationResponse(resp, source);
            } else if ("CONTACT_INVITE".equals(type)) {
                String source = (String) paramsMap.get("source");
                handleAddContactResponse(resp, source);
            } else if (type.equals("UPDATETEAMGROUP")) {
                // The group object was attached by renameTeamGroup; success reports it unchanged,
                // and its data changes when the team update reaches onRequestReceived.
                BinderGroup group = (BinderGroup) paramsMap.get("object");
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onGroupUpdated(group);
                    }
                } else {
                    if (listener != null) {
                        listener.onGroupAddFailed(group, resp.getResponseCode().getNumber(), resp.getToken());
                    }
                }
            } else if (type.equals("DELETETEAMGROUP")) {
                // The group object was attached by deleteTeamGroup; teamGroups is not changed
                // here.
                BinderGroup group = (BinderGroup) paramsMap.get("object");
                if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    if (listener != null) {
                        listener.onGroupDeleted(group);
                    }
                } else {
                    if (listener != null) {
                        listener.onGroupRemoveFailed(group, resp.getResponseCode().getNumber(), resp.getToken());
                    }
                }
            }
        }
    }

    /**
     * Reports a contact invite's result. On success the contact named by the first role in the
     * response must already be in contacts; when it is not, the success is reported as a
     * RESPONSE_ERROR_FAILED action error.
     */
    private void handleAddContactResponse(ConnectResponse resp, String source) {
        if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
            LOG.debug("add contact succeed");
            ContactProfile profile = null;
            BoardInfo5 info = null;
            if (resp.getAccount().hasInfo()) {
                info = resp.getAccount().getInfo();
                if (info.getRolesCount() > 0) {
                    long contactId = info.getRoles(0).getTimestamp();
                    // This scan matches like contacts.get(contactId) but also requires a positive
                    // id, so an id of 0 never matches.
                    for (long key : contacts.keySet()) {
                        if (contactId > 0 && key == contactId) {
                            profile = contacts.get(key);
                            break;
                        }
                    }
                } else {
                    LOG.warn("contact not found");
                }
            }

            if (profile != null) {
                if (listener != null)
                    listener.onMemberStatusChanged(profile, source);
            } else {
                if (listener != null) {
                    listener.onBinderActionError(ResponseCode.RESPONSE_ERROR_FAILED.getNumber(), "add contact failed", source);
                }
            }
        } else {
            LOG.error("add contact failed");
            if (listener != null) {
                if(resp.getResponseCode().getNumber() == 413) {
                    listener.onBinderActionError(resp.getDetailCode().getNumber(), resp.getToken(), source);
                } else {
                    listener.onBinderActionError(resp.getResponseCode().getNumber(), resp.getToken(), source);
                }
            }
        }
    }

    /**
     * On success the board is found by key like the BOARDMEMBER branch and reported through
     * onBinderRenamed. When no held board matches the response id, the listener receives null.
     */
    private void handleAddConversationResponse(ConnectResponse resp, String source) {
        if (resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
            LOG.debug("add conversation succeed");
            BoardItem3 existBoard = null;
            for (BoardItem3 loop : boards.values()) {
                if (loop.getBoardKey().equals(resp.getAccount().getBoard().getId())) {
                    existBoard = loop;
                    break;
                }
            }

            if (listener != null)
                listener.onBinderRenamed(existBoard, source);
        } else {
            LOG.error("add conversation failed");
            if (listener != null) {
                if(resp.getResponseCode().getNumber() == 413) {
                    listener.onBinderActionError(resp.getDetailCode().getNumber(), resp.getToken(), source);
                } else {
                    listener.onBinderActionError(resp.getResponseCode().getNumber(), resp.getToken(), source);
                }
            }
        }
    }

    @Override
    public String invoke(String operation, String url, Object userdata) {

        if (session != null) {
            return session.getUploadManager().downloadResource(operation, url, this, userdata);
        }
        return null;
    }

    @Override
    public BoardPage findItemById(long id) {
        return null;
    }

    @Override
    public void onSuccess(Object context, String url, String path, com.belrazo.board.BoardProto.BoardItem req, ConnectResponse resp) {
    }

    @Override
    public void onFailure(Object context, String url, com.belrazo.board.BoardProto.BoardItem req, ConnectResponse resp) {
    }

    @Override
    public BoardPage findItemByName(String token) {
        return null;
    }

    @Override
    public void onProgress(Object context, String url, long totalBytes, long currentBytes) {

    }

    @Override
    public void onCompleted(Object context, String url, String store) {
        LOG.debug("tag=" + context + ", url=" + url + ", path=" + store);

        if (context == null) return;

        if (context instanceof ContactProfile) {
            ContactProfile member = (ContactProfile) context;
            if (listener != null)
                listener.onMemberUpdated(member);
        } else if (context instanceof BoardItem3) {
            BoardItem3 board = (BoardItem3) context;
            board.resetResolveFailed();
            if (listener != null)
                listener.onBinderUpdated(board);

        }

    }

    @Override
    public List<ContactProfile> getTeams() {

        if (session == null) return null;

        List<ContactProfile> list = new ArrayList<ContactProfile>();

        RequestQueue queue = this.session.getSession().getRequestQueue();
        if (queue == null) return null;

        BoardOwner owner = session.getTaskManager().getOrgGroup();
        if (owner == null || StringUtils.isEmpty(owner.getName())) return list;

        if (owner.getMemberCount() > 0) {
            for (GroupMember loop_member : owner.getMemberList()) {
                if (loop_member.getMuted()) continue;

                ContactProfile profile = new ContactProfile(this.session);
                profile.setLinkResolver(urlResolver);
                profile.setContactFromMember(loop_member);
                list.add(profile);
            }
        }

        return list;
    }

    @Override
    public List<BoardItem3> getBinders() {
        List<BoardItem3> list = new ArrayList<BoardItem3>();
        Collection<BoardItem3> all = boards.values();
        long now = System.currentTimeMillis();
        for (BoardItem3 loop : all) {
            if (loop.getBoard().getHidden()) continue;

            //step 1: check if the board profile is hidden
            if ((loop.getBoard().getProfile().getEnabled()) && (!loop.isSessionActive() || loop.isCurrentSessionEnded() || (!loop.isCurrentSessionStarted() && (loop.getSessionEndTime() < now)))) {
                continue;
            }


            //step 2: check if the board is visible
            if (loop.getBoard().getStatus() != BoardMemberStatus.BOARD_MEMBER && loop.getBoard().getStatus() != BoardMemberStatus.BOARD_INVITED) {
                continue;
            }


            if (!isBoardAvailable(loop)) continue;

            list.add(loop);
        }

        return list;
    }

    /**
     * A board is available when it has a profile, a first image, RequestQueue.isSupported is false
     * for the profile, and any role sequence is below the profile's start time. Example: role
     * sequence 50 and start time 40 gives false, while 30 and 40 gives true when the other checks
     * pass.
     */
    private boolean isBoardAvailable(BoardItem3 board) {
        if (board == null ||
                board.getBoard() == null ||
                !board.getBoard().hasProfile()) return false;

        Activity2 image = null;
        if (board.getBoard().getProfile().getImagesCount() > 0) {
            image = board.getBoard().getProfile().getImage(0);
        }

        if (RequestQueue.isSupported(board.getBoard().getProfile()) ||
                image == null) {
            return false;
        }

        if (board.getBoard().hasRole() && board.getBoard().getRoleSequence() >= board.getBoard().getProfile().getStartTime()) {
            return false;
        }
        return true;
    }

    @Override
    public int inviteContact(String email, String firstName, String lastName, String teamId, String source) {

        if (session.getSession().getUserEmail().equals(email)) {
            return 400;
        }

        BoardInfo5.Builder reqBuilder = BoardInfo5.newBuilder();
        reqBuilder.setEmail(email);

        if (!StringUtils.isEmpty(firstName)) {
            reqBuilder.setFirstName(firstName);
        } else {
            firstName = "";
        }
        if (!StringUtils.isEmpty(lastName)) {
            reqBuilder.setLastName(lastName);
        } else {
            lastName = "";
        }
        // Empty names become "" so the description never contains "null". Example: firstName "Ann"
        // and lastName null give "Ann " with a trailing space, which is set because only the
        // trimmed text is tested.
        String description = firstName + " " + lastName;
        if (!StringUtils.isEmpty(description.trim())) {
            reqBuilder.setDescription(description);
        }

        // Create contact board
        ContactInfo.Builder builder = ContactInfo.newBuilder();
        builder.setContact(reqBuilder.build());

        BoardInfo5.Builder reqBuilder2 = BoardInfo5.newBuilder();
        reqBuilder2.setContactInfo(builder.build());

        Map<String, Object> params = new HashMap<>();
        params.put("type", "CONTACT_INVITE");
        // Source goes into the map only when non-empty, so handleAddContactResponse otherwise gets
        // null.
        if(!StringUtils.isEmpty(source))
            params.put("source", source);

        return this.session.getBoardService().sendContactInvite(reqBuilder2.build(), (String) null, this, (Object) params);
    }

    @Override
    public int inviteContactByUid(String uniqueId, String firstName, String lastName, String teamId) {
        BoardInfo5.Builder reqBuilder = BoardInfo5.newBuilder();

        reqBuilder.setUniqueId(uniqueId);
        if (!StringUtils.isEmpty(firstName)) {
            reqBuilder.setFirstName(firstName);
        } else {
            firstName = "";
        }
        if (!StringUtils.isEmpty(lastName)) {
            reqBuilder.setLastName(lastName);
        } else {
            lastName = "";
        }
        String description = firstName + " " + lastName;
        if (!StringUtils.isEmpty(description.trim())) {
            reqBuilder.setDescription(description);
        }

        // Create contact board
        ContactInfo.Builder builder = ContactInfo.newBuilder();
        builder.setContact(reqBuilder.build());

        BoardInfo5.Builder reqBuilder2 = BoardInfo5.newBuilder();
        reqBuilder2.setContactInfo(builder.build());

        return this.session.getBoardService().sendContactInvite(reqBuilder2.build(), (String) null, this, "CONTACT_INVITE");
    }

    @Override
    public BoardPage findResource(long id) {
        return null;
    }

    @Override
    public BoardPage getResourceById(long id, long endId) {
        return null;
    }

    @Override
    public PageGroupItem getLinkedResource(long id) {
        return null;
    }

    /**
     * Hides a board by sending its entry from the current board's list, matched by profile user id
     * against the board key. Returns 404 when no entry matches, otherwise the message manager's
     * result, logging any value other than 10000.
     */
    public int hideBoard(BoardItem3 existBoard) {

        if (existBoard == null) {
            return 404;
        }

        BoardMember2 hideBoardMember = null;

        RequestQueue queue = this.session.getSession().getRequestQueue();

        if (queue.getCurrentBoard().getEmailsList() != null) {
            for (BoardMember2 entry : queue.getCurrentBoard().getEmailsList()) {
                if (existBoard.getBoardKey().equals(entry.getProfile().getUserId())) {
                    hideBoardMember = entry;
                    break;
                }
            }

            if (hideBoardMember == null) {
                return 404;
            }

            BoardMember2.Builder memberBuilder = BoardMember2.newBuilder();
            memberBuilder.setSequence(hideBoardMember.getSequence());
            // The entry carries only its sequence and the profile's start time as join time.
            memberBuilder.setJoinedAt(hideBoardMember.getProfile().getStartTime());

            BoardInfo5.Builder infoBuilder = BoardInfo5.newBuilder();
            infoBuilder.setId(this.session.getSession().getUserId());
            infoBuilder.addEmails(memberBuilder.build());

            int result = this.session.getMessageManager().updateUserBoard(infoBuilder.build());
            if (result != 10000) {
                LOG.error("hideConversation failed, result=" + result);
            }
            return result;
        }


        return 404;
    }

    @Override
    public int lookupEmail(String email) {

        if (StringUtils.isEmpty(email)) {
            return 400;
        }

        if (email.equals(session.getSession().getUserEmail())) {
            Map<String, Object> rs = new HashMap<>();
            rs.put("email", email);
            rs.put("status", BinderTypes.EmailContactState.EMAIL_CONTACT_REGISTERED.getValue());
            notifyEmailStatus(rs);
            return 10001;
        }

        // Step 1: check in my cache list first
        if (registeredEmails.contains(email)) {
            Map<String, Object> rs = new HashMap<>();
            rs.put("email", email);
            rs.put("status", BinderTypes.EmailContactState.EMAIL_CONTACT_REGISTERED.getValue());
            notifyEmailStatus(rs);
            return 10001;
        } else if (unregisteredEmails.contains(email)) {
            Map<String, Object> rs = new HashMap<>();
            rs.put("email", email);
            rs.put("status", BinderTypes.EmailContactState.EMAIL_CONTACT_UNREGISTERED.getValue());
            notifyEmailStatus(rs);
            return 10001;
        }

        LOG.debug("lookupEmail=" + email);

        // Lookup email
        BoardInfo5.Builder infoBuilder = BoardInfo5.newBuilder();
        infoBuilder.setEmail(email);

        return this.session.getBoardService().lookupEmail(infoBuilder.build(), this, "EMAIL_LOOKUP");
    }

    /**
     * Expects "status" to hold an Integer, which the cast unboxes, and maps it back to an
     * EmailContactState for the listener.
     */
    public void notifyEmailStatus(Map<String, Object> data) {
        if (data == null) return;

        String email = (String) data.get("email");
        int intValue = (int) data.get("status");
        BinderTypes.EmailContactState state = BinderTypes.EmailContactState.fromValue(intValue);

        if (listener != null) {
            listener.onEmailContactStateChanged(email, state);
        }
    }

    /**
     * Creates a shared board with a random UUID name and hands the three invitee lists to the
     * CREATECONVERSATIONBYEMAILID response branch, which sends the invitations. With validate set,
     * returns 400 when no entry differs from the user's own email, id or unique id.
     */
    private int createConversationByIds(List<String> emails, List<String> ids, List<String> uniqueIds,
                                        boolean validate, String source) {
        if (validate) {
            String email = session.getSession().getUserEmail();
            String contactId = session.getSession().getUserId();
            String uniqueId = session.getSession().getUniqueId();
            int validateCount = 0;

            //step 1: check email
            if (emails != null) {
                for (int i = 0; i < emails.size(); i++) {
                    String new_email = emails.get(i);
                    // An entry counts only when the user's own value is known and differs.
                    // Example: a list holding only the user's email gives 0 and therefore 400, and
                    // a null own email makes that list count nothing.
                    if (email != null && !new_email.equals(email)) {
                        validateCount++;
                    }
                }
            }

            //step 2: check contact Id
            if (ids != null) {
                for (int i = 0; i < ids.size(); i++) {
                    String new_id = ids.get(i);
                    if (contactId != null && !new_id.equals(contactId)) {
                        validateCount++;
                    }
                }
            }

            //step 3: check contact Unique Id
            if (uniqueIds != null) {
                for (int i = 0; i < uniqueIds.size(); i++) {
                    String new_uniqueId = uniqueIds.get(i);
                    if (uniqueId != null && !new_uniqueId.equals(uniqueId)) {
                        validateCount++;
                    }
                }
            }

            if (validateCount == 0) {
                return 400;
            }
        }

        // Create conversation board
        BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        UUID uuid = UUID.randomUUID();
        builder.setName(uuid.toString());
        builder.setShared(true);

        Map<String, Object> params = new HashMap<>();
        params.put("type", "CREATECONVERSATIONBYEMAILID");
        params.put("emails", emails);
        params.put("ids", ids);
        params.put("uniqueIds", uniqueIds);

        if(!StringUtils.isEmpty(source))
            params.put("source", source);

        return this.session.getBoardService().createBoard(builder.build(), this, params);
    }

    @Override
    public int createConversation(List<String> emails, List<String> ids, List<String> uniqueIds, String source) {
        return createConversationByIds(emails, ids, uniqueIds, false, source);
    }

    @Override
    public List<BoardItem3> findBoardsByEmails(List<String> emails, List<String> teamIds) {
        return findFirstBoardMatching(emails, teamIds, null);
    }

    @Override
    public List<BoardItem3> findBoardsByUniqueIds(List<String> emails, List<String> userIds, List<String> uniqueIds) {
        return findFirstBoardMatching(null, null, uniqueIds);
    }

    /**
     * Returns at most one board: the first chat board, in map order, whose label count and member
     * count both equal the total size of the given lists and whose every member matches one list.
     * Example: two emails and null others give size 2, and a chat board with two members whose
     * login names equal those emails ignoring case matches.
     */
    private List<BoardItem3> findFirstBoardMatching(List<String> emails, List<String> teamIds, List<String> uniqueIds) {
        List<BoardItem3> matches = new ArrayList<>();
        Collection<BoardItem3> boards = this.boards.values();
        int unique_id_size = (emails == null ? 0 : emails.size()) + (teamIds == null ? 0 : teamIds.size())
                + (uniqueIds == null ? 0 : uniqueIds.size());

        for (BoardItem3 loop : boards) {
            BoardMember2 loop_board_member = loop.getBoard();
            if (loop_board_member.getProfile().getChat() && loop_board_member.getProfile().getLabelsCount() == unique_id_size) {
                List<UserProfile> list = loop.getMembers();
                if (list == null || list.size() != unique_id_size) {
                    continue;
                }

                boolean validateAllMember = true;
                for (UserProfile loop_extra : list) {
                    String loop_extra_OwnerId = loop_extra.getUserId();
                    String loop_extra_Email = loop_extra.getUserLoginName();
                    String loop_extra_Phone = loop_extra.getUserPhone();
                    boolean the_Member_validate = false;

                    // A member matches when its user id is in teamIds, its login name is in emails
                    // ignoring case, or its phone is in uniqueIds.
                    if (loop_extra_OwnerId != null && teamIds != null) {
                        for (String teamId : teamIds) {
                            if (teamId.equals(loop_extra_OwnerId)) {
                                the_Member_validate = true;
                                break;
                            }
                        }
                    }

                    if (loop_extra_Email != null && emails != null) {
                        for (String member_email : emails) {
                            if (member_email.equalsIgnoreCase(loop_extra_Email)) {
                                the_Member_validate = true;
                                break;
                            }
                        }
                    }

                    if (loop_extra_Phone != null && uniqueIds != null) {
                        for (String uniqueId : uniqueIds) {
                            if (uniqueId.equals(loop_extra_Phone)) {
                                the_Member_validate = true;
                                break;
                            }
                        }
                    }

                    if (!the_Member_validate) {
                        validateAllMember = false;
                        break;
                    }
                }

                if (validateAllMember) {
                    matches.add(loop);
                    // The loop stops at the first match, so when several boards qualify, which one
                    // is returned depends on map iteration order.
                    break;
                }
            }
        }

        return matches;
    }

    /**
     * Clears the board's unread count through the same user board update as markBoard
     * (TimelineListFragment's "Mark As Read").
     */
    @Override
    public int markAsRead(BoardItem3 existBoard) {
        return updateUserBoard(existBoard, BoardMember2.newBuilder().setUnreadCount(0), "markAsRead");
    }

    @Override
    public int markBoard(BoardItem3 existBoard, boolean set) {
        // The admin flag travels through the same hide request used by hideBoard.
        return updateUserBoard(existBoard, BoardMember2.newBuilder().setAdmin(set), "markBoard");
    }

    /**
     * Sends the board's entry of the user's board list with the fields memberBuilder carries. A
     * board id of 0 means there is nothing to update and returns 404.
     */
    private int updateUserBoard(BoardItem3 existBoard, BoardMember2.Builder memberBuilder, String action) {

        // Returns 500 without a session or board.
        if (this.session == null || existBoard == null) return 500;

        BoardInfo5 info = this.session.getSession().getRequestQueue().getCurrentBoard();

        if (existBoard.getBoardId() == 0L) {
            return 404;
        }

        // The sequence is set on the caller's builder, so each call needs a fresh builder, as
        // markAsRead and markBoard pass.
        memberBuilder.setSequence(existBoard.getBoardId());

        BoardInfo5.Builder infoBuilder = BoardInfo5.newBuilder();
        // The user id comes from the request queue's current board info, while hideBoard takes it
        // from the session.
        infoBuilder.setId(info.getUserId());
        infoBuilder.addEmails(memberBuilder.build());

        int result = this.session.getMessageManager().updateUserBoard(infoBuilder.build());
        if (result != 10000) {
            LOG.error(action + " failed, result=" + result);
        }
        return result;
    }

    @Override
    public BoardItem3 getBinderById(String binderId) {
        if (session == null || StringUtils.isEmpty(binderId)) return null;
        BoardItem3 binder = null;
        if (this.session.getSession().getRequestQueue() == null) return null;

        long boardId = RequestQueue.getPageSequence(binderId);
        if (boardId > 0) {
            binder = this.boards.get(boardId);
        }
        return binder;
    }

    @Override
    public List<BoardItem3> getBinderList() {
        List<BoardItem3> list = new ArrayList<BoardItem3>();
        Collection<BoardItem3> all = boards.values();
        for (BoardItem3 binder : all) {
            if (binder.getBoard().getHidden()) continue;

            //step 1: check if the binder profile is hidden
            if (binder.getBoard().getProfile().getEnabled()) {
                continue;
            }

            //step 2: check if the board is visible
            if (binder.getBoard().getStatus() != BoardMemberStatus.BOARD_MEMBER) {
                continue;
            }

            if (!isBoardAvailable(binder)) continue;

            list.add(binder);
        }

        return list;
    }

    @Override
    public int updateTodo(BoardItem item, boolean complete) {

        //Invalid method call.
        if (this.session == null || item == null) return 406;

        BoardInfo3.Builder builder2 = BoardInfo3.newBuilder();
        if (item.getParentId() > 0) {
            builder2.setId(item.getParentId());
        }
        builder2.setDone(complete);

        BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        builder.setId(item.getBoardId());
        builder.addPageInfos(builder2.build());

        Map<String, Object> params = new HashMap<>();
        params.put("type", "UPDATEBOARDTODO");
        item.setHidden(complete);
        params.put("object", item);

        return this.session.getBoardService().updateTodo(builder.build(), this, params);
    }

    @Override
    public int setTodoCompleted(BoardItem item, boolean isComplete) {

        //Invalid method call.
        if (this.session == null || item == null) return 406;

        BoardInfo3.Builder builder2 = BoardInfo3.newBuilder();
        if (item.getParentId() > 0) {
            builder2.setId(item.getParentId());
        }
        builder2.setCompleted(isComplete);

        BoardInfo7.Builder builder = BoardInfo7.newBuilder();
        builder.setId(item.getBoardId());
        builder.addPageInfos(builder2.build());

        Map<String, Object> params = new HashMap<>();
        params.put("type", "SETTODOCOMPLETE");
        item.setPinned(isComplete);
        params.put("object", item);

        return this.session.getBoardService().setTodoCompleted(builder.build(), this, params);
    }

    @Override
    public void unsubscribeBoard(BoardItem3 binder) {
        if (binder == null) return;
        String boardId = binder.getBoardKey();
        if (StringUtils.isEmpty(boardId)) return;
        session.getRequestSender().unloadObject(boardId);
    }

    @Override
    public int deleteContact(ContactProfile contact) {
        if (contact == null || contact.isFavorite() || contact.getContactId() == 0L)
            return 500;

        ContactInfo.Builder contactInfo = ContactInfo.newBuilder();
        contactInfo.setTimestamp(contact.getContactId());
        contactInfo.setFlag(true);

        BoardInfo5.Builder contactInfo2 = BoardInfo5.newBuilder();
        contactInfo2.setContactInfo(contactInfo.build());

        Map<String, Object> params = new HashMap<>();
        params.put("type", deleteContactKey);
        params.put("contact", contact);

        return session.getSession().deleteContact(contactInfo2.build(), this, params);
    }

    @Override
    public int createTeamGroup(String name) {
        if (StringUtils.isEmpty(name)) return 406;

        BoardOwner.Builder ownerBuilder = BoardOwner.newBuilder();
        ownerBuilder.setDescription(name);

        return this.session.getBoardService().createTeam(ownerBuilder.build(), this, "CREATETEAMGROUP");
    }

    @Override
    public int renameTeamGroup(BinderGroup group, String name) {
        if (StringUtils.isEmpty(name) ||
                group == null) return 406;

        BoardOwner.Builder ownerBuilder = BoardOwner.newBuilder();
        ownerBuilder.setName(group.getGroupId());
        ownerBuilder.setDescription(name);

        Map<String, Object> userData = new HashMap<>();
        userData.put("type", "UPDATETEAMGROUP");
        userData.put("object", group);

        return this.session.getBoardService().updateTeam(ownerBuilder.build(), this, userData);
    }

    @Override
    public int deleteTeamGroup(BinderGroup group) {
        if (group == null) return 406;

        BoardOwner.Builder ownerBuilder = BoardOwner.newBuilder();
        ownerBuilder.setName(group.getGroupId());
        ownerBuilder.setArchived(true);

        Map<String, Object> userData = new HashMap<>();
        userData.put("type", "DELETETEAMGROUP");
        userData.put("object", group);

        return this.session.getBoardService().deleteTeam(ownerBuilder.build(), this, userData);
    }

    @Override
    public List<BinderGroup> getGroups() {
        List<BinderGroup> list = new ArrayList<>();
        for (BinderGroup loop : teamGroups.values()) {
            list.add(loop);
        }

        return list;
    }

    @Override
    public List<BoardItem3> findBoardsByAnyMember(List<String> emails, List<String> ids, List<String> uniqueIds) {
        int emails_size = 0;
        int ids_size = 0;
        int uniqueIds_size = 0;

        if (emails != null) {
            emails_size = emails.size();
        }
        if (ids != null) {
            ids_size = ids.size();
        }
        if (uniqueIds != null) {
            uniqueIds_size = uniqueIds.size();
        }

        int unique_id_size = emails_size + ids_size + uniqueIds_size;

        List<BoardItem3> matches = new ArrayList<>();
        for (BoardItem3 loop : boards.values()) {
            if (loop.getBoard() == null || loop.getBoard().getProfile() == null) continue;

            // Only boards that UserPresenter.isBoardMember accepts are considered; unlike
            // findFirstBoardMatching, there is no chat profile test.
            if (UserPresenter.isBoardMember(loop.getBoard())) {

                //step 1. validate member size
                if (loop.getBoard().getProfile().getLabelsCount() != unique_id_size) {
                    continue;
                }

                //step 2. validate all members
                List<UserProfile> list = loop.getMembers();
                if (list == null || list.size() != unique_id_size) {
                    continue;
                }

                boolean validateAllMember = true;
                for (UserProfile loop_extra : list) {
                    String loop_extra_Email = loop_extra.getUserLoginName();
                    String loop_extra_OwnerId = loop_extra.getUserId();

                    boolean the_Member_validate = false;
                    // The current user is matched through uniqueIds, so a caller matching a board
                    // that includes the user must list the user's team name there. Example: emails
                    // with one entry, ids with one entry and uniqueIds null give size 2, so only
                    // two-member boards can match.
                    if (loop_extra.isTeamBoard() || loop_extra.isCurrentUser()) {
                        if (uniqueIds != null && uniqueIds.size() > 0) {
                            String loop_extra_Phone = loop_extra.getTeamName();
                            if (StringUtils.isNotEmpty(loop_extra_Phone)) {
                                the_Member_validate = uniqueIds.contains(loop_extra_Phone);
                            }
                        }
                    } else {
                        if (emails != null && emails.size() > 0 && StringUtils.isNotEmpty(loop_extra_Email)) {
                            for (String member_email : emails) {
                                if (member_email.equalsIgnoreCase(loop_extra_Email)) {
                                    the_Member_validate = true;
                                }
                            }
                        }

                        if (ids != null && ids.size() > 0 && StringUtils.isNotEmpty(loop_extra_OwnerId)) {
                            the_Member_validate = the_Member_validate || ids.contains(loop_extra_OwnerId);
                        }
                    }

                    if (!the_Member_validate) {
                        validateAllMember = false;
                        break;
                    }
                }

                if (validateAllMember) {
                    // Matching continues after a hit, so several boards can be returned.
                    matches.add(loop);
                }
            }
        }

        return matches;
    }
}
