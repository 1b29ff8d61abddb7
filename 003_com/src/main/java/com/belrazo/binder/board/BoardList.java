/*
 * Keeps an in-memory index of the user's boards, grouped into four kinds of category: user
 * categories keyed by id, one undefined category, an org category, and team categories keyed by
 * team name. setListener clears the maps and rebuilds them from the current board in userInfo
 * through loadBoards, and onQueueSynced runs loadBoards again. Incremental changes arrive through
 * onRequestReceived and applyBoardUpdate, which patch the maps, fire listener events and then
 * compare each category's item list with a snapshot. The request methods build protobuf messages
 * and send them through the session's services with this as callback and a string label or map as
 * context. onResponse dispatches on that context. boardTeams records which team categories hold
 * each board id, so later updates can detach the board from them.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardAccess;
import com.belrazo.board.BoardProto.BoardEntryList;
import com.belrazo.board.BoardProto.BoardInfo5;
import com.belrazo.board.BoardProto.BoardInfo7;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMember2;
import com.belrazo.board.BoardProto.BoardMemberInfo2;
import com.belrazo.board.BoardProto.BoardMemberStatus;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.BoardStatus;
import com.belrazo.board.BoardProto.BoardStatusType;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.GroupRole;
import com.belrazo.board.BoardProto.GroupType;
import com.belrazo.board.BoardProto.RequestType;
import com.belrazo.board.BoardProto.ResponseCode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as its own URL resolver and as the callback for board, upload and request replies, passing
 * this to each service call. The session, userInfo and urlResolver fields it uses are inherited
 * from BinderStore.
 */
public class BoardList extends BinderStore {
    private final static TagLogger LOG = TagLogger.forClass(BoardList.class);
    /**
     * Stays null until setListener receives a non-null listener. It holds a MainThreadListener
     * wrapper, which cleanup casts back to clear its target. Most notification sites test it for
     * null before use.
     */
    private BoardEventListener      boardListView = null;
    // User defined categories, mapping from category id to category object
    private ConcurrentHashMap<Long, ContactItem> categoryBoards = new ConcurrentHashMap<Long, ContactItem>();
    // Regular boards, mapping from board id to board item
    private ConcurrentHashMap<Long, BoardItem3> boardsById = new ConcurrentHashMap<Long, BoardItem3>();
    /**
     * Built in setListener with start time 0. getGroupById returns it for id 0 and for any id not
     * found in categoryBoards, and getGroupOf uses it as the fallback for team boards.
     */
    private ContactItem      undefinedCategory = null;
    // Organization Boards, mapping from board id to board item
    private ConcurrentHashMap<Long, BoardItem3> orgBoards = new ConcurrentHashMap<Long, BoardItem3>();
    /**
     * Exists only while hasCurrentBinder holds, and is built with start time 1 and markSelected.
     * getItems recognises it by reference identity, not by id, and then returns the orgBoards
     * contents.
     */
    private ContactItem      orgCategory = null;
    // Team boards, mapping from team name to board item map
    private ConcurrentHashMap<String, HashMap<Long, BoardItem3>> teamBoards = new ConcurrentHashMap<String, HashMap<Long, BoardItem3>>();
    // Team board categories, mapping from team name to category object
    private ConcurrentHashMap<String, ContactItem> teamCategories = new ConcurrentHashMap<String, ContactItem>();
    // Team boards dict, mapping from board id to list of team_name
    private ConcurrentHashMap<Long, HashSet<String> > boardTeams = new ConcurrentHashMap<Long, HashSet<String> >();

    /**
     * Only stores the session. The maps stay empty until setListener runs.
     */
    public BoardList(BinderSession session){
        super(session);
    }

    /**
     * A null listener leaves any earlier boardListView in place, because the field is only
     * assigned when the listener is non-null. The maps are cleared before loadBoards because
     * loadBoards only adds entries.
     */
    @Override
    public void setListener(BoardEventListener listener){
        // The cast picks the bind overload that takes a FeedParent for the null argument.
        super.bind((FeedParent) null);
        urlResolver = this;
        if (listener != null) {
            boardListView = new MainThreadListener(listener);
        }
        categoryBoards.clear();
        boardsById.clear();
        orgBoards.clear();
        teamCategories.clear();
        teamBoards.clear();
        // The undefined category is rebuilt on every setListener, so an object returned by
        // getGroups before this call is no longer the one that getGroupById(0) returns.
        BoardEntryList.Builder cb = BoardEntryList.newBuilder();
        cb.setStartTime(0);
        cb.setTitle("Undefined category");
        undefinedCategory = new ContactItem();
        undefinedCategory.setContactEntity(cb.build());
        loadBoards();
    }

    /**
     * Returns without touching the maps when there is no userInfo or current board. Otherwise it
     * fills, in order: the org category, user categories, team categories with empty board maps,
     * and then the boards. Team maps must exist before the boards are read, because a board's team
     * label only attaches when teamBoards already has that name.
     */
    private void loadBoards(){
        if(userInfo == null || userInfo.getCurrentBoard() == null)
            return;

        // The org category is created only while hasCurrentBinder holds, so the org-label check
        // further down can still fill orgBoards when the category is absent.
        if(hasCurrentBinder()) {
            BoardEntryList.Builder cb = BoardEntryList.newBuilder();
            cb.setStartTime(1);
            cb.setTitle(getOrgName());
            orgCategory = new ContactItem();
            orgCategory.setContactEntity(cb.build());
            orgCategory.markSelected();
        }

        // Categories
        if(userInfo.getCurrentBoard().getDevicesCount() > 0){
            // Entries with the enabled flag set are skipped. applyBoardUpdate uses the same flag
            // to remove a category, so only entries with the flag clear are kept, keyed by their
            // start time.
            for(BoardEntryList cb : userInfo.getCurrentBoard().getDevicesList()){
                if(cb.getEnabled())
                    continue;
                ContactItem ci = new ContactItem();
                ci.setContactEntity(cb);
                categoryBoards.put(cb.getStartTime(), ci);
            }
        }

        // Team categories
        if(userInfo.getCurrentBoard().getGroupsCount() > 0){
            // Muted groups, groups unknown to the task manager, and groups whose type is not team
            // are all skipped. Each kept team gets a marked category labelled with its name and an
            // empty board map for the board loop to fill.
            for(BoardPageList2 blst : userInfo.getCurrentBoard().getGroupsList()) {
                if(blst.getMuted())
                    continue;
                String name = blst.getChat().getName();
                BoardOwner board_owner = session.getTaskManager().getGroupInfo(name);
                if(board_owner == null){
                    continue;
                }
                if(board_owner.getGroupType() == GroupType.GROUP_TYPE_TEAM) {
                    BoardEntryList.Builder cb = BoardEntryList.newBuilder();
                    cb.setStartTime(1);
                    cb.setTitle(blst.getChat().getDescription());
                    ContactItem ci = new ContactItem();
                    ci.setContactEntity(cb.build());
                    ci.markMarked();
                    ci.setLabel(blst.getChat().getName());
                    teamCategories.put(blst.getChat().getName(), ci);
                    HashMap<Long, BoardItem3> binders = new HashMap<Long, BoardItem3>();
                    teamBoards.put(blst.getChat().getName(), binders);
                    continue;
                }
            }
        }

        // Boards, with user metadata
	    String orgName = session.getTaskManager().getOrgId();
        if(userInfo.getCurrentBoard().getEmailsCount() > 0){
            session.getSession().refresh();
            for(BoardMember2 bm : userInfo.getCurrentBoard().getEmailsList()){
                // Entries that fail isBoardMember get no BoardItem3 and appear in no map.
                if(!isBoardMember(bm))
                    continue;
                BoardItem3 item = new BoardItem3(session);
                item.setUrlResolver(this);
                item.setBoard(bm);
                boolean org_binder = false;
                // Labels are parsed only for confirmed entries. Each such board gets a fresh
                // team-name set, which replaces any earlier one in boardTeams. A team label joins
                // the board to that team's map only when the map was created above, so labels for
                // muted or unknown teams are dropped. An org label whose name equals the org id
                // marks the board as an org board.
                if(bm.getConfirmed()) {
                    HashSet<String> hset = new HashSet<String>();
                    boardTeams.put(bm.getSequence(), hset);
                    // Parse board labels
                    if(bm.getProfile().getLabelsCount() > 0){
                        for(BoardMemberInfo2 mi : bm.getProfile().getLabelsList()){
                            if(mi.hasGroup()){
                                BoardOwner o = mi.getGroup();
                                if(o != null) {
                                    if(o.getGroupType() == GroupType.GROUP_TYPE_TEAM) {
                                        HashMap<Long, BoardItem3> binders = teamBoards.get(o.getName());
                                        if(binders != null) {
                                            binders.put(bm.getSequence(), item);
                                            hset.add(o.getName());
                                        }
                                    }else if(o.getGroupType() == GroupType.GROUP_TYPE_ORG){
                                        if( StringUtils.isNotEmpty(orgName) && orgName.equals(o.getName())){
                                            org_binder = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Org boards are marked ready, which getGroupOf uses to return orgCategory, and go
                // only into orgBoards. Every other kept board goes into boardsById, so getAllItems
                // must read both maps.
                if(org_binder){
                    item.setReady(true);
                    orgBoards.put(bm.getSequence(), item);
                    continue;
                }
                boardsById.put(bm.getSequence(), item);
            }
        }
    }

    /**
     * As a side effect, a confirmed board with no entry in boardTeams gets a new empty set before
     * its labels are checked. An entry that already exists, such as the teams recorded by
     * loadBoards, is kept for the update code further down.
     */
    private boolean isOrgBoard(BoardMember2 bm){
    	// The org id is read on every call, so a change in the task manager applies to the next
    	// update without a reload.
    	String orgName = session.getTaskManager().getOrgId();
        // An unconfirmed entry returns false without touching boardTeams or reading its labels.
        if(bm.getConfirmed()) {
            HashSet<String> hset = new HashSet<String>();
            boardTeams.putIfAbsent(bm.getSequence(), hset);
            // Parse board labels
            if(bm.getProfile().getLabelsCount() > 0){
                for(BoardMemberInfo2 mi : bm.getProfile().getLabelsList()){
                    if(mi.hasGroup()){
                        BoardOwner o = mi.getGroup();
                        if(o != null) {
                            if(o.getGroupType() == GroupType.GROUP_TYPE_ORG){
                                if(StringUtils.isNotEmpty(orgName) && orgName.equals(o.getName())){
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Removes the upload callbacks registered through invoke, then clears the wrapper's target so
     * later notifications are not passed on to the old view, and then runs the base cleanup.
     */
    @Override
    public void cleanup(){
        session.getUploadManager().removeCallbacks(this);
        if(boardListView != null)
            ((MainThreadListener)boardListView).setTarget(null);
        super.cleanup();
    }

    /**
     * Null ids or accounts are ignored. Only accounts that carry info reach applyBoardUpdate.
     */
    @Override
    public void onRequestReceived(String req_id, AccountInfo info){
        if(req_id == null || info == null)
            return;
        if(info.hasInfo()) {
            applyBoardUpdate(req_id, info);
        }
    }

    /**
     * Works in five passes: snapshot each category's item list, apply category deltas, apply group
     * deltas, apply board deltas, and then fire onPageUpdated for each category whose list
     * changed. The org category is reconciled last. An update in which every part is empty still
     * runs the comparison and the reconciliation.
     */
    private void applyBoardUpdate(String req_id, AccountInfo info){
        BoardInfo5 bi = info.getInfo();
        // The snapshot is keyed by contact id. If two groups share an id, the later one in sorted
        // order takes the slot.
        HashMap<Long, List<BoardItem3>> old_items = new HashMap<Long, List<BoardItem3>>();
        // Save old items
        List<ContactItem> old_groups = this.getGroups();
        if(old_groups == null) {
            return;
        }
        for(ContactItem pi : old_groups) {
            List<BoardItem3> page_items = this.getItems(pi);
            if(page_items == null)
                continue;
            old_items.put(pi.getContactId(), page_items);
        }

        // Update categories
        if(bi != null && bi.getDevicesCount() != 0 && userInfo != null && userInfo.getCurrentBoard() != null) {
            // An unknown id with the enabled flag set is ignored, and an unknown id without it is
            // added with onPageAdded. A known id first gets the new entity, then is removed with
            // onPageRemoved when the flag is set, or refreshed with onPageUpdated otherwise. For
            // example, start time 42 that is unknown and has the flag clear becomes a new category
            // under key 42.
            for(BoardEntryList cb : bi.getDevicesList()) {
                long cont_id = cb.getStartTime();
                ContactItem ci = categoryBoards.get(cont_id);
                if(ci == null) {
                    if(cb.getEnabled())
                        continue;
                    ci = new ContactItem();
                    ci.setContactEntity(cb);
                    categoryBoards.put(cont_id, ci);
                    if(boardListView != null)
                        boardListView.onPageAdded(ci);
                }else {
                    ci.setContactEntity(cb);
                    if(cb.getEnabled()) {
                        if(boardListView != null)
                            boardListView.onPageRemoved(ci);
                        categoryBoards.remove(cont_id);
                    }else {
                        if(boardListView != null)
                            boardListView.onPageUpdated(ci);
                    }
                }
            }
        }
        // Unlike loadBoards, a group the task manager does not know is not skipped. Its type is
        // then taken from the chat owner carried in the update itself.
        if(bi != null && bi.getGroupsCount() != 0 && userInfo != null && userInfo.getCurrentBoard() != null) {
            for(BoardPageList2 blst : bi.getGroupsList()) {
                String name = blst.getChat().getName();
                BoardOwner board_owner = session.getTaskManager().getGroupInfo(name);
                if(board_owner == null){
                    board_owner = blst.getChat();
                }
                // Invited org groups are ignored. A muted org group drops the org category and
                // clears orgBoards. Otherwise the org category is created if it is missing. The
                // view is told before the field is nulled, so onPageRemoved receives the live
                // object.
                if(board_owner.getGroupType() == GroupType.GROUP_TYPE_ORG){
                    if(blst.getRole() == GroupRole.GROUP_INVITED)
                        continue;
                    if(blst.getMuted()) {
                        if(orgCategory != null) {
                            if(boardListView != null)
                                boardListView.onPageRemoved(orgCategory);
                            orgCategory = null;
                            orgBoards.clear();
                        }
                        continue;
                    }
                    if(orgCategory == null) {
                        // Create org category
                        BoardEntryList.Builder cb = BoardEntryList.newBuilder();
                        cb.setStartTime(1);
                        cb.setTitle(getOrgName());
                        orgCategory = new ContactItem();
                        orgCategory.setContactEntity(cb.build());
                        orgCategory.markSelected();
                        if(boardListView != null)
                            boardListView.onPageAdded(orgCategory);
                    }
                }else {
                    // Every group that is not org-typed lands here, and no team-type test is made.
                    // A new muted group is skipped. A new group gets a marked category and an
                    // empty board map. An existing one is removed with its board map when the
                    // update's active flag is false, and otherwise gets a fresh entity with the
                    // current description.
                    ContactItem ci = teamCategories.get(name);
                    if (ci == null) {
                        // Create category
                        if(blst.getMuted())
                            continue;
                        BoardEntryList.Builder cb = BoardEntryList.newBuilder();
                        cb.setStartTime(1);
                        cb.setTitle(blst.getChat().getDescription());
                        ci = new ContactItem();
                        ci.setContactEntity(cb.build());
                        ci.markMarked();
                        ci.setLabel(name);
                        teamCategories.put(name, ci);
                        if (boardListView != null)
                            boardListView.onPageAdded(ci);
                        HashMap<Long, BoardItem3> binders = new HashMap<Long, BoardItem3>();
                        teamBoards.put(name, binders);
                    } else {
                        if (!bi.getActive()) {
                            teamCategories.remove(name);
                            teamBoards.remove(name);
                            if (boardListView != null)
                                boardListView.onPageRemoved(ci);
                        } else {
                            BoardEntryList.Builder cb = BoardEntryList.newBuilder();
                            cb.setStartTime(1);
                            cb.setTitle(blst.getChat().getDescription());
                            ci.setContactEntity(cb.build());
                            if (boardListView != null)
                                boardListView.onPageUpdated(ci);
                        }
                    }
                }
            }
        }
        // Update boards
        if(bi != null && bi.getEmailsCount() != 0 && userInfo != null && userInfo.getCurrentBoard() != null) {
            // Org boards are handled by updateOrgBoard and skip all of the team handling.
            // isOrgBoard also creates an empty boardTeams set for any confirmed board that lacks
            // one.
            for(BoardMember2 bm : bi.getEmailsList()) {
                if(isOrgBoard(bm)){
                    updateOrgBoard(bm);
                    continue;
                }
                long board_id = bm.getSequence();
                // hset stays null for unconfirmed entries, and that selects the branch further
                // down that detaches the board from every team. A confirmed entry with no team
                // labels gives an empty set instead, and the not-matched loop then removes all
                // recorded teams. Only teams whose board map exists are collected.
                HashSet<String> hset = null;
                if(bm.getConfirmed()) {
                    hset = new HashSet<String>();
                    // Parse board labels
                    if(bm.getProfile().getLabelsCount() > 0){
                        for(BoardMemberInfo2 mi : bm.getProfile().getLabelsList()){
                            if(mi.hasGroup()){
                                String name = mi.getGroup().getName();
                                if(mi.getGroup().getGroupType() == GroupType.GROUP_TYPE_TEAM && teamBoards.get(name) != null) {
                                    hset.add(name);
                                }
                            }
                        }
                    }
                }
                // A new board is stored before updateBoardOrder, because updateBoardOrder lists
                // the board's category through getItems, which scans boardsById. If the board were
                // missing there, the first-item check would compare against the wrong list.
                BoardItem3 item = boardsById.get(board_id);
                if(item == null) {
                    if(!isBoardMember(bm))
                        continue;
                    item = new BoardItem3(session);
                    item.setUrlResolver(this);
                    item.setBoard(bm);
                    boardsById.put(board_id, item);
                    updateBoardOrder(item);
                    if(boardListView != null)
                        boardListView.onBoardCreated(item);
                    // Set board categories
				    if( hset == null)
                        continue;
                    // The recorded set holds only the teams whose category and map both exist, not
                    // every name in hset.
                    HashSet<String> chset = new HashSet<String>();
                    boardTeams.put(board_id, chset);
                    for(String name : hset){
                        HashMap<Long, BoardItem3> binders = teamBoards.get(name);
                        ContactItem ci = teamCategories.get(name);
                        if(binders != null && ci != null){
                            // add board to category
                            chset.add(name);
                            binders.put(board_id, item);
                            if(boardListView != null)
                                boardListView.onPageAddedToBoard(item, ci);
                        }
                    }
                }else {
                    // A known board that fails isBoardMember is removed and reported with
                    // onBoardDeleted, and then given the latest data. It is detached from each
                    // team recorded in boardTeams with onPageMovedInBoard, skipping teams that do
                    // not hold it, and its boardTeams entry is dropped.
                    if(!isBoardMember(bm)) {
                        LOG.error("board deleted, name=" + item.getBoardName());
                        boardsById.remove(board_id);
                        if(boardListView != null)
                            boardListView.onBoardDeleted(item);
                        item.setBoard(bm);
                        // Unset board categories
                        HashSet<String> chset = boardTeams.get(board_id);
                        if(chset != null){
                            for(String name : chset){
                                HashMap<Long, BoardItem3> binders = teamBoards.get(name);
                                ContactItem ci = teamCategories.get(name);
                                if(binders != null && ci != null){
                                    if(binders.get(board_id) == null)
                                        continue;
                                    // delete board from category
                                    binders.remove(board_id);
                                    if(boardListView != null)
                                        boardListView.onPageMovedInBoard(item, ci);
                                }
                            }
                            boardTeams.remove(board_id);
                        }
                    }else {
                        // A known board that is still a member is refreshed and reported with
                        // onBoardUpdated before its team membership is reconciled.
                        item.setBoard(bm);
                        if(boardListView != null)
                            boardListView.onBoardUpdated(item);
                        if(hset != null) {
                            // Try to update board categories
                            HashSet<String> chset = boardTeams.get(board_id);
                            if(chset == null) {
                                chset = new HashSet<String>();
                                boardTeams.put(board_id,chset);
                            }
                            // With recorded {A,B} and hset {B,C}: C is added with
                            // onPageAddedToBoard, B already holds the board and fires
                            // onPageDeletedFromBoard, and A is then removed by the loop below with
                            // onPageMovedInBoard.
                            for(String name : hset){
                                HashMap<Long, BoardItem3> binders = teamBoards.get(name);
                                ContactItem ci = teamCategories.get(name);
                                if(binders != null && ci != null){
                                    if(binders.get(board_id) == null){
                                        // add board to category
                                        binders.put(board_id, item);
                                        chset.add(name);
                                        if(boardListView != null)
                                            boardListView.onPageAddedToBoard(item, ci);
                                    }else {
                                        if (boardListView != null)
                                            boardListView.onPageDeletedFromBoard(item, ci);
                                    }
                                }
                            }
                            // Delete not matched categories from current board
                            if(chset != null) {
                                // An explicit iterator is used so that iterator.remove can drop
                                // names while iterating without a ConcurrentModificationException.
                                for (Iterator iterator = chset.iterator(); iterator.hasNext(); ) {
                                    String name = (String)iterator.next();
                                    if(!hset.contains(name)){
                                        iterator.remove();
                                        HashMap<Long, BoardItem3> binders = teamBoards.get(name);
                                        ContactItem ci = teamCategories.get(name);
                                        if(binders != null && ci != null){
                                            // delete board from category
                                            binders.remove(board_id);
                                            if(boardListView != null)
                                                boardListView.onPageMovedInBoard(item, ci);
                                        }
                                        orgBoards.remove(name);
                                    }
                                }
                            }
                        } else {
                            // Board migrated to default category
                            HashSet<String> chset = boardTeams.get(board_id);
                            if(chset != null) {
                                for(String name : chset){
                                    HashMap<Long, BoardItem3> binders = teamBoards.get(name);
                                    ContactItem ci = teamCategories.get(name);
                                    if(binders != null && ci != null){
                                        // delete board from category
                                        if(binders.get(board_id) == null)
                                            continue;
                                        binders.remove(board_id);
                                        if(boardListView != null)
                                            boardListView.onPageMovedInBoard(item, ci);
                                    }
                                }
                                boardTeams.remove(board_id);
                            }
                        }
                    }
                }
            }
        }
        // A group counts as changed when it has no snapshot, when its size differs, or when any
        // position holds a different object by reference. For example, old [x, y] and new [y, x]
        // differ at index 0 because getItems sorts by name, so a rename that reorders fires
        // onPageUpdated. Groups removed earlier in this update are absent here and get no update
        // event.
        List<ContactItem> new_groups = getGroups();
        // Notify other category to update the UI
        if(new_groups != null){
            for(ContactItem pi : new_groups) {
                List<BoardItem3> page_items = getItems(pi);
                List<BoardItem3> old_page_items = old_items.get(pi.getContactId());
                if(page_items == null)
                    continue;
                if(old_page_items == null || page_items.size() != old_page_items.size()){
                    if(boardListView != null)
                        boardListView.onPageUpdated(pi);
                    continue;
                }
                // Check if board list changed?
                for(int i=0; i<page_items.size(); ++i){
                    if(page_items.get(i) != old_page_items.get(i)){
                        // Board list not equal, update it!!!
                        if(boardListView != null)
                            boardListView.onPageUpdated(pi);
                        break;
                    }
                }
            }
        }
        // The org category is reconciled with hasCurrentBinder after all changes. Removal only
        // happens while a view is attached.
        if(hasCurrentBinder()) {
            // The org category is added with onPageAdded even when the group pass above did not
            // create it.
            if(orgCategory == null) {
                createOrgCategory();
                if(boardListView != null)
                    boardListView.onPageAdded(orgCategory);
            }
        }else {
            if(orgCategory != null && boardListView != null) {
                boardListView.onPageRemoved(orgCategory);
                orgCategory = null;
                orgBoards.clear();
            }
        }
    }

    /**
     * Org entries are keyed by sequence and built from the profile, and each is marked ready so
     * that getGroupOf maps it to orgCategory. A deleted entry that is not yet known is ignored. A
     * known one is refreshed and reported with onBoardDeleted before removal, so the view still
     * receives the final data.
     */
    private void updateOrgBoard(BoardMember2 bm){
        long bid = bm.getSequence();
        BoardItem3 item = orgBoards.get(bid);
        if(item == null) {
            if(bm.getDeleted())
                return;
            item = new BoardItem3(session);
            item.setBoard(bm.getProfile());
            item.setReady(true);
            orgBoards.put(bid, item);
            if(boardListView != null)
                boardListView.onBoardCreated(item);
        }else {
            if(bm.getDeleted()){
                item.setBoard(bm.getProfile());
                item.setReady(true);
                if(boardListView != null)
                    boardListView.onBoardDeleted(item);
                orgBoards.remove(bid);
            }else {
                item.setBoard(bm.getProfile());
                item.setReady(true);
                if (boardListView != null)
                    boardListView.onBoardUpdated(item);
            }
        }
    }

    /**
     * Builds the same entity as loadBoards and the org-group branch of applyBoardUpdate (start
     * time 1, org name, selected) but sends no event. applyBoardUpdate fires onPageAdded itself.
     */
    private void createOrgCategory(){
        BoardEntryList.Builder cb = BoardEntryList.newBuilder();
        cb.setStartTime(1);
        cb.setTitle(getOrgName());
        orgCategory = new ContactItem();
        orgCategory.setContactEntity(cb.build());
        orgCategory.markSelected();
    }

    /**
     * Progress is not reported. Only completion is handled.
     */
    @Override
    public void onProgress(Object ctx, String filename, long received, long total){
    }

    /**
     * The context is the item handed to invoke. On completion its failed-resolve flag is reset and
     * the view gets onBoardUpdated. Other contexts are ignored, and instanceof is already false
     * for null.
     */
    @Override
    public void onCompleted(Object ctx, String lguid, String url){
        if(ctx != null && ctx instanceof BoardItem3){
            BoardItem3 item = (BoardItem3)ctx;
            item.resetResolveFailed();
            if(boardListView != null)
                boardListView.onBoardUpdated(item);
        }
    }

    /**
     * Passes this as the download callback, so onProgress and onCompleted come back here with ctx
     * unchanged. Returns downloadResource's result, or null when there is no session.
     */
    @Override
    public String invoke(String name, String param, Object ctx){
        if(session != null)
        	return session.getUploadManager().downloadResource(name, param, this, ctx);
        return null;
    }

    /**
     * Always returns null. This store holds boards, not pages.
     */
    @Override
    public BoardPage findItemById(long id) {
        return null;
    }

    /**
     * Always returns null.
     */
    @Override
    public BoardPage findItemByName(String name) {
        return null;
    }

    /**
     * With no view attached the reply is dropped, including a COPYBOARD success that would
     * otherwise chain copyBoardToUser. A Map context carries a "type" and a "source", while a
     * String context is a plain label. For RESPONSE_ERROR_EXCEED_LIMIT on COPYBOARD and
     * BOARDMEMBER, the detail code is reported in place of the response code.
     */
    @Override
    public void onResponse(ConnectResponse resp, BoardItem request_item, Object ctx){
        if(boardListView == null)
            return;
        if(ctx != null && ctx instanceof Map<?,?>){
            // Unchecked cast. Only the "type" and "source" keys are read.
            Map<String,Object> map = (Map<String,Object>)ctx;
            if("COPYBOARD".equals(map.get("type"))) {
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    BoardItem3 src = (BoardItem3) map.get("source");
                    // On success the copy continues in a second request that targets the board
                    // named in this reply, and it comes back as CREATEANDCOPYBOARD.
                    copyBoardToUser(src, resp.getAccount().getBoard().getName());
                }else {
                    if(resp.getResponseCode() == ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                        boardListView.onBoardRequestFailed(resp.getDetailCode().getNumber(), resp.getToken());
                    }else {
                        boardListView.onBoardRequestFailed(resp.getResponseCode().getNumber(), resp.getToken());
                    }
                }
            }else if("CREATEANDCOPYBOARD".equals(map.get("type"))) {
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    String source = (String)map.get("source");
                    onCopyBoardResponse(resp, source);
                }else {
                    boardListView.onShareBoardFailed(resp.getResponseCode().getNumber(), resp.getToken());
                }
            }else if ("DUPLICATEBOARD".equals(map.get("type"))) {
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    // The source stays empty unless the reply carries a group. An empty source
                    // makes onCopyBoardResponse report failure 500, so a success reply without a
                    // group still ends as onShareBoardFailed.
                    String source = "";
                    if(resp.hasGroup()){
                        if(resp.getAccount().getBoard() != null){
                            source = resp.getAccount().getBoard().getName();
                        }
                    }
                    onCopyBoardResponse(resp, source);
                }else {
                    boardListView.onShareBoardFailed(resp.getResponseCode().getNumber(), resp.getToken());
                }
            }else if ("CREATEBOARD".equals(map.get("type"))) {
                String source = (String)map.get("source");
                onCreateBoardResponse(resp, source);
            }
            return;
        }
        if(ctx != null && ctx instanceof String) {
            String lbl = (String)ctx;
            // The BOARD label comes from deleteItem for owners and from moveItem.
            if ("BOARD".equals(lbl)) {
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    boardListView.onBoardRequestSuccess();
                }else {
                    boardListView.onBoardRequestFailed(resp.getResponseCode().getNumber(), resp.getToken());
                }
                return;
            }
            if ("CREATEBOARD".equals(lbl)) {
                // A label CREATEBOARD has no source, so it takes the plain create path and is
                // reported as opened.
                onCreateBoardResponse(resp, null);
                return;
            }
            // BOARDMEMBER covers leave, join, decline and every invite request, and all of them
            // report onBoardsLoaded on success.
            if ("BOARDMEMBER".equals(lbl)) {
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    boardListView.onBoardsLoaded();
                }else {
                    if(resp.getResponseCode() == ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT) {
                        boardListView.onBoardListFailed(resp.getDetailCode().getNumber(), resp.getToken());
                    }else {
                        boardListView.onBoardListFailed(resp.getResponseCode().getNumber(), resp.getToken());
                    }
                }
                return;
            }
            if ("CATEGORY".equals(lbl)) {
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    onCategoryResponse(resp);
                } else {
                    boardListView.onSelectPageFailed(resp.getResponseCode().getNumber(), resp.getToken());
                }
                return;
            }
            if ("SEARCH".equals(lbl)) {
                // The query text is recovered from the original request's search-text status, so
                // both outcomes can name the query. It stays null when the request has no such
                // status.
                String queryText = null;
                if(request_item.getItemsCount() > 0) {
                    for (BoardStatus status : request_item.getItemsList()){
                        if(status.getType() == BoardStatusType.BOARD_REQUEST_SEARCH_TEXT){
                            queryText = status.getMessage();
                            break;
                        }
                    }
                }
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    loadSearchResults(resp, queryText);
                }else {
                    boardListView.onBoardNotFound(resp.getResponseCode().getNumber(), resp.getToken(), queryText);
                }
                return;
            }
            // Sent by purgeItem.
            if ("SET_ISCONVERSATION".equals(lbl)) {
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    boardListView.onBoardRequestSuccess();
                }else {
                    boardListView.onBoardRequestFailed(resp.getResponseCode().getNumber(), resp.getToken());
                }
                return;
            }
            if ("DUPLICATEBOARD".equals(lbl)) {
                if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                    String source = "";
                    if(resp.hasGroup()){
                        if(resp.getAccount().getBoard() != null){
                            source = resp.getAccount().getBoard().getName();
                        }
                    }
                    onCopyBoardResponse(resp, source);
                }else {
                    boardListView.onShareBoardFailed(resp.getResponseCode().getNumber(), resp.getToken());
                }
            }
        }
    }

    /**
     * An empty source means a plain create, reported as opened or as failed to open. A non-empty
     * source comes from createBoard(name, source) and is reported as a rename.
     */
    private void onCreateBoardResponse(ConnectResponse resp, String source) {
        // Without a view the reply is only logged.
        if(boardListView == null){
            LOG.error("onResponseCreateBoard(), board_list_view object is null");
            return;
        }
        if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
            if(StringUtils.isEmpty(source)) {
                notifyBoardCreated(resp);
            }else {
                notifyBoardCreatedIn(resp, source);
            }
        }else {
            // The exceed-limit case reports the detail code, and every other failure reports the
            // response code, on the open or rename path chosen by the source.
            if(resp.getResponseCode() == ResponseCode.RESPONSE_ERROR_EXCEED_LIMIT){
                if(StringUtils.isEmpty(source)) {
                    boardListView.onOpenBoardFailed(resp.getDetailCode().getNumber(), resp.getToken());
                }else {
                    boardListView.onRenameBoardFailed(resp.getDetailCode().getNumber(), resp.getToken(), source);
                }
            }else {
                if(StringUtils.isEmpty(source)) {
                    boardListView.onOpenBoardFailed(resp.getResponseCode().getNumber(), resp.getToken());
                }else {
                    boardListView.onRenameBoardFailed(resp.getResponseCode().getNumber(), resp.getToken(), source);
                }
            }
        }
    }

    /**
     * The reply needs a group, a board and a non-empty source. The new name comes from the reply,
     * or from the source when the reply name is empty. A board in boardsById with that key is
     * reported with onBoardMoved. If none is found, a fresh BoardItem3 with no board data is
     * reported instead.
     */
    private void onCopyBoardResponse(ConnectResponse resp, String source) {
        if(resp == null || !resp.hasGroup()
                || resp.getAccount().hasBoard() == false
                || StringUtils.isEmpty(source)
                ) {
            boardListView.onShareBoardFailed(500, "copy board failed");
            return;
        }
        if (boardListView != null) {
            String new_name = resp.getAccount().getBoard().getName();
            if(StringUtils.isEmpty(new_name)) {
                new_name = source;
            }
            // Boards without a key are skipped so the equals call cannot fail on them.
            for (Long key : boardsById.keySet()) {
                BoardItem3 ni = boardsById.get(key);
                if(StringUtils.isEmpty(ni.getBoardKey()))
                    continue;
                if(ni.getBoardKey().equals(new_name)) {
                    boardListView.onBoardMoved(ni);
                    return;
                }
            }
            BoardItem3 ni = new BoardItem3(session);
            ni.setUrlResolver(this);
            boardListView.onBoardMoved(ni);
        }
    }

    /**
     * Selects the first returned category whose start time is already in categoryBoards, so it
     * succeeds only once applyBoardUpdate has stored that category. If none matches, it reports
     * failure 500.
     */
    private void onCategoryResponse(ConnectResponse resp) {
        BoardInfo5 info = resp.getAccount().getInfo();
        if(info.getDevicesList() == null)
            return;
        for(BoardEntryList cb : info.getDevicesList()) {
            ContactItem ci = categoryBoards.get(cb.getStartTime());
            if(ci != null) {
                boardListView.onPageSelected(ci);
                return;
            }
        }
        boardListView.onSelectPageFailed(500, "category not found in dict");
    }

    /**
     * A null name selects onBoardOpened in notifyBoardCreatedIn.
     */
    public void notifyBoardCreated(ConnectResponse resp){
        notifyBoardCreatedIn(resp, null);
    }

    /**
     * Matches the reply's board name against the keys in boardsById. If nothing matches, a
     * temporary item is built from the reply and is not added to any map. A non-null board_name
     * reports a rename that carries that name, and null reports an open.
     */
    public void notifyBoardCreatedIn(ConnectResponse resp, String board_name){
        if(boardListView == null)
            return;
        // Try to search item from list
        if(resp == null || resp.getAccount() == null || resp.getAccount().getBoard() == null || resp.getAccount().getBoard().getName() == null)
            return;
        String new_name = resp.getAccount().getBoard().getName();
        BoardItem3 item = null;
        for(BoardItem3 ni : boardsById.values()) {
            String name = ni.getBoardKey();
            if(StringUtils.isEmpty(name))
                continue;
            if(name.equals(new_name)) {
                item = ni;
                break;
            }
        }
        if(item == null) {
            item = new BoardItem3(session);
            item.setUrlResolver(this);
            item.setBoard(resp.getAccount().getBoard());
        }
        if(boardListView != null) {
            if(board_name == null)
                boardListView.onBoardOpened(item);
            else
                boardListView.onBoardRenamed(item, board_name);
        }
    }
    /**
     * Returns a new Vector on every call, so callers may change it, and it is never null. The org
     * category is listed only while hasCurrentBinder holds, even if the field is set. The list is
     * sorted by ContactItemComparator.
     */
    @Override
    public List<ContactItem> getGroups(){
        Vector<ContactItem> groups = new Vector<ContactItem>();
        if(undefinedCategory != null){
            groups.add(undefinedCategory);
        }
        for(Long cb_id : categoryBoards.keySet()){
            groups.add(categoryBoards.get(cb_id));
        }
        if(hasCurrentBinder() && orgCategory != null){
            groups.add(orgCategory);
        }
        for(ContactItem pi : teamCategories.values()){
            groups.add(pi);
        }
        Collections.sort(groups, new ContactItemComparator());
        return groups;
    }

    /**
     * A null group gives an empty list. The org category gives the orgBoards contents. A hasNoId
     * group gives its label's team map. Any other group scans boardsById for items whose version
     * equals its contact id and, if the group is marked, also items whose version matches no user
     * category. For example, an item with version 7 and no category 7 appears under a marked
     * group. The result is sorted by name.
     */
    @Override
    public List<BoardItem3> getItems(ContactItem group) {
        Vector<BoardItem3> binders = new Vector<BoardItem3>();
        if(group == null)
            return binders;
        if(orgCategory != null && group == orgCategory){
            for(Long bid : orgBoards.keySet()){
                binders.add(orgBoards.get(bid));
            }
        }else if(group.hasNoId()) {
            String catName = group.getLabel();
            if (StringUtils.isNotEmpty(catName)) {
                Map<Long, BoardItem3> catItems = teamBoards.get(catName);
                if (catItems != null) {
                    for (BoardItem3 item : catItems.values()) {
                        binders.add(item);
                    }
                }
            }
        }else {
            for(Long bid : boardsById.keySet()){
                BoardItem3 item = boardsById.get(bid);
                if(item.getVersion() == group.getContactId()) {
                    binders.add(item);
                }else if(group.isMarked() && categoryBoards.get(item.getVersion()) == null){
                    binders.add(item);
                }
            }
        }
        Collections.sort(binders, new ItemNameComparator());
        return binders;
    }

    /**
     * Builds and sorts the full list just to count it.
     */
    @Override
    public int countItems(ContactItem group) {
        return getItems(group).size();
    }

    /**
     * Team maps are not read because their items are the same objects stored in boardsById or
     * orgBoards, so each board appears once. The result is sorted by ItemOrderComparator rather
     * than by name.
     */
    @Override
    public List<BoardItem3> getAllItems() {
        List<BoardItem3> list = new ArrayList<BoardItem3>();
        for(Long bid:boardsById.keySet()){
            list.add(boardsById.get(bid));
        }
        for(Long bid:orgBoards.keySet()){
            list.add(orgBoards.get(bid));
        }
        Collections.sort(list, new ItemOrderComparator());
        return list;
    }

    /**
     * Ready items, which are org boards, map to orgCategory, and that can be null. Team items map
     * to their first group's team category, which can also be null for an unknown name, or to the
     * undefined category when there is no group id. Other items look up categoryBoards by version
     * and get null when it is missing.
     */
    @Override
    public ContactItem getGroupOf(BoardItem3 item) {
        if(item == null)
            return null;
        if(item.isReady()){
            return orgCategory;
        }else if(item.hasTeamGroup()){
            List<BinderGroup> groups = item.getGroups();
            if(groups != null && groups.size() > 0){
                String group_id = groups.get(0).getGroupId();
                if(StringUtils.isNotEmpty(group_id)) {
                    return teamCategories.get(group_id);
                }
            }
            return undefinedCategory;
        }
        long cat_id = item.getVersion();
        return categoryBoards.get(cat_id);
    }

    /**
     * Id 0 gives the undefined category and id 1 gives orgCategory, which may be null. Any other
     * id gives its user category, or the undefined category when unknown, so id 99 with no such
     * category returns the undefined one.
     */
    @Override
    public ContactItem getGroupById(long gid) {
        if(gid == 0){
            return undefinedCategory;
        }else if(gid == 1){
            return orgCategory;
        }
        ContactItem cat = categoryBoards.get(gid);
        if(cat == null) {
            return undefinedCategory;
        }
        return cat;
    }

    @Override
    public int createBoard(String name){
        return createBoard(name, null);
    }

    /**
     * Returns 400 for a null name and 500 without a session. Otherwise it returns the board
     * service's result. Each request gets a random UUID description. Without a source the reply is
     * labelled CREATEBOARD and reported as opened. With one, a map context routes the reply to the
     * rename path that carries the source.
     */
    @Override
    public  int createBoard(String name, String source){
        if(name == null){
            return 400;
        }
        if(session == null)
            return 500;
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setDescription(UUID.randomUUID().toString());
        bi.setOwnerName(name);
        if(StringUtils.isEmpty(source))
            return session.getBoardService().createBoard(bi.build(), this, "CREATEBOARD");
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("type","CREATEBOARD");
        map.put("source", source);
        return session.getBoardService().createBoard(bi.build(), this, map);
    }

    /**
     * Same checks and the same CREATEBOARD label as a plain create, with the hidden flag set.
     * updateBoardOrder skips hidden boards.
     */
    @Override
    public int createHiddenBoard(String name){
        if(name == null){
            return 400;
        }
        if(session == null)
            return 500;
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setDescription(UUID.randomUUID().toString());
        bi.setOwnerName(name);
        bi.setHidden(true);
        return session.getBoardService().createBoard(bi.build(), this, "CREATEBOARD");
    }

    /**
     * The new name is mapped to the board key in the heartbeat before the update is sent. No
     * callback is passed, so onResponse receives nothing for it.
     */
    @Override
    public int updateName(BoardItem3 item, String new_name){
        if(session == null || item == null || item.getBoardKey() == null || new_name == null)
            return 500;
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setDescription(UUID.randomUUID().toString());
        bi.setName(item.getBoardKey());
        bi.setOwnerName(new_name);
        session.getHeartbeat().mapBoardToChat(new_name, item.getBoardKey());
        return session.getMessageManager().updateBoard(bi.build());
    }

    /**
     * The source board is named by key inside a BoardMember2 profile in the BoardInfo5 emails
     * list, and the new board's name goes in a separate BoardInfo7. The reply is labelled
     * DUPLICATEBOARD.
     */
    @Override
    public int duplicateBoard(BoardItem3 item, String name){
        if(session == null || item == null || name == null)
            return 500;
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setDescription(UUID.randomUUID().toString());
        bi.setOwnerName(name);
        BoardInfo7.Builder pi = BoardInfo7.newBuilder();
        pi.setName(item.getBoardKey());

        BoardMember2.Builder binfo = BoardMember2.newBuilder();
        binfo.setProfile(pi.build());

        BoardInfo5.Builder bi2 = BoardInfo5.newBuilder();
        bi2.addEmails(binfo.build());

        return session.getBoardService().duplicateBoard(bi2.build(), bi.build(), this, "DUPLICATEBOARD");
    }

    /**
     * Runs after a COPYBOARD success. The map context stores the target name as source, so
     * onCopyBoardResponse falls back to it when the reply name is empty.
     */
    public int copyBoardToUser(BoardItem3 src, String to){
        if(session == null || src == null || src.getBoardKey() == null || to == null)
            return 500;
        LOG.debug("copy user board " + src.getBoardKey() + " to " + to);
        BoardInfo7.Builder bi3 = BoardInfo7.newBuilder();
        bi3.setName(to);

        BoardInfo7.Builder pi = BoardInfo7.newBuilder();
        pi.setName(src.getBoardKey());

        BoardMember2.Builder binfo = BoardMember2.newBuilder();
        binfo.setProfile(pi.build());

        BoardInfo5.Builder bi4 = BoardInfo5.newBuilder();
        bi4.addEmails(binfo.build());

        Map<String,Object> map = new HashMap<String,Object>();
        map.put("type","CREATEANDCOPYBOARD");
        map.put("source", to);

        return session.getBoardService().copyBoard(bi4.build(), bi3.build(), false, null, null, this, map);
    }

    /**
     * Owners delete the board under label BOARD, and other members leave it under BOARDMEMBER.
     * Both pass the board's notification-off flag from the heartbeat.
     */
    @Override
    public int deleteItem(BoardItem3 item){
        if(session == null || item == null || item.getBoardKey() == null)
            return 500;
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setName(item.getBoardKey());
        boolean ms = session.getHeartbeat().isNotificationOff(item.getBoardKey());
        if(item.isCurrentUserOwner()) {
            return session.getBoardService().deleteBoardWithNotify(bi.build(), this, "BOARD", ms);
        }else {
            return session.getBoardService().leaveBoardWithNotify(bi.build(), this, "BOARDMEMBER", ms);
        }
    }

    /**
     * Rejects a missing session, item or key with 500. A successful join reports onBoardsLoaded
     * through the BOARDMEMBER label.
     */
    public int joinBoard(BoardItem3 item){
        if(session == null || item == null || item.getBoardKey() == null)
            return 500;
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setName(item.getBoardKey());
        boolean ms = session.getHeartbeat().isNotificationOff(item.getBoardKey());
        return session.getBoardService().joinBoard(bi.build(), this, "BOARDMEMBER", ms);
    }

    @Override
    public int acceptInvitation(BoardItem3 item){
        return joinBoard(item);
    }

    /**
     * Sends the same join request as the item variant, with the id used as the board name and no
     * argument checks.
     */
    @Override
    public int joinBoard(String boardId){
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setName(boardId);
        boolean ms = session.getHeartbeat().isNotificationOff(boardId);
        return session.getBoardService().joinBoard(bi.build(), this, "BOARDMEMBER", ms);
    }

    /**
     * Leaves by id with the notification-off flag, under the same label that deleteItem uses for
     * non-owners.
     */
    @Override
    public int leaveBoard(String id){
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setName(id);
        boolean ms = session.getHeartbeat().isNotificationOff(id);
        return session.getBoardService().leaveBoardWithNotify(bi.build(), this, "BOARDMEMBER", ms);
    }

    @Override
    public int declineInvitation(BoardItem3 item){
        // Unlike the other leave calls, this request carries no notification flag.
        if(session == null || item == null || item.getBoardKey() == null)
            return 500;
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setName(item.getBoardKey());
        // Declining an invitation leaves the pending board; accepting (acceptInvitation) joins it.
        return session.getBoardService().leaveBoard(bi.build(), this, "BOARDMEMBER");
    }

    /**
     * Returns 500 when both recipient lists are null, and 400 for any access other than read or
     * read-write. Each email or user id becomes one entry with the same access. The access is
     * converted by enum name, so valueOf depends on the protobuf enum having a constant with the
     * same name.
     */
    @Override
    public int inviteMembers(BoardItem3 item, BinderTypes.BoardAccess access, List<String> emails, List<String> users, boolean ms, String msg){
        if(session == null || item == null || item.getBoardKey() == null || access == null)
            return 500;
        if(emails == null && users == null)
            return 500;
        if(access != BinderTypes.BoardAccess.BOARD_READ &&
            access != BinderTypes.BoardAccess.BOARD_READ_WRITE){
            return 400;
        }
        BoardInfo7.Builder bi7 = BoardInfo7.newBuilder();
        bi7.setName(item.getBoardKey());
        if(emails != null) {
            for (String email : emails) {
                BoardInfo5.Builder bi6 = BoardInfo5.newBuilder();
                bi6.setEmail(email);

                BoardMemberInfo2.Builder bi5 = BoardMemberInfo2.newBuilder();
                bi5.setUser(bi6.build());
                bi5.setAccess(BoardAccess.valueOf(access.name()));
                bi7.addUsers(bi5.build());
            }
        }
        if(users != null) {
            for (String user_id : users) {
                BoardInfo5.Builder bi8 = BoardInfo5.newBuilder();
                bi8.setId(user_id);
                BoardMemberInfo2.Builder bi9 = BoardMemberInfo2.newBuilder();
                bi9.setUser(bi8.build());
                bi9.setAccess(BoardAccess.valueOf(access.name()));
                bi7.addUsers(bi9.build());
            }
        }
        boolean notifyOff = session.getHeartbeat().isNotificationOff(item.getBoardKey());
        return session.getBoardService().inviteToBoardWithOptions(bi7.build(), msg, this, "BOARDMEMBER", notifyOff, ms, false);
    }

    /**
     * Same checks and entries as inviteMembers, plus one group entry per BinderGroup id. Passing
     * only groups, with both lists null, still returns 500.
     */
    @Override
    public int inviteMembersAndTeams(BoardItem3 item, BinderTypes.BoardAccess access, List<String> emails, List<String> users, List<BinderGroup> groups, boolean ms, String msg){
        if(session == null || item == null || item.getBoardKey() == null || access == null)
            return 500;
        if(emails == null && users == null)
            return 500;
        if(access != BinderTypes.BoardAccess.BOARD_READ &&
                access != BinderTypes.BoardAccess.BOARD_READ_WRITE){
            return 400;
        }
        BoardInfo7.Builder bi7 = BoardInfo7.newBuilder();
        bi7.setName(item.getBoardKey());
        if(emails != null) {
            for (String email : emails) {
                BoardInfo5.Builder bi6 = BoardInfo5.newBuilder();
                bi6.setEmail(email);

                BoardMemberInfo2.Builder bi5 = BoardMemberInfo2.newBuilder();
                bi5.setUser(bi6.build());
                bi5.setAccess(BoardAccess.valueOf(access.name()));
                bi7.addUsers(bi5.build());
            }
        }
        if(users != null) {
            for (String user_id : users) {
                BoardInfo5.Builder bi8 = BoardInfo5.newBuilder();
                bi8.setId(user_id);
                BoardMemberInfo2.Builder bi9 = BoardMemberInfo2.newBuilder();
                bi9.setUser(bi8.build());
                bi9.setAccess(BoardAccess.valueOf(access.name()));
                bi7.addUsers(bi9.build());
            }
        }
        if(groups != null) {
            for (BinderGroup group : groups) {
                String group_name = group.getGroupId();
                BoardOwner.Builder bi8 = BoardOwner.newBuilder();
                bi8.setName(group_name);
                BoardMemberInfo2.Builder bi9 = BoardMemberInfo2.newBuilder();
                bi9.setGroup(bi8.build());
                bi9.setAccess(BoardAccess.valueOf(access.name()));
                bi7.addUsers(bi9.build());
            }
        }
        boolean notifyOff = session.getHeartbeat().isNotificationOff(item.getBoardKey());
        return session.getBoardService().inviteToBoardWithOptions(bi7.build(), msg, this, "BOARDMEMBER", notifyOff, ms, false);
    }

    /**
     * Takes a raw board id and rejects an empty one. A third list of unique ids is accepted, and
     * the request fails with 500 only when all three lists are null. Unlike the item-based
     * invites, the last option passed to the service is true.
     */
    @Override
    public int inviteMembersToBoard(String boardId, BinderTypes.BoardAccess access, List<String> emails, List<String> users, List<String> uniqueIds, String msg, boolean notify){
        if(session == null || boardId == null || boardId.equals("") || access == null)
            return 500;
        if(emails == null && users == null && uniqueIds == null)
            return 500;
        if(access != BinderTypes.BoardAccess.BOARD_READ &&
                access != BinderTypes.BoardAccess.BOARD_READ_WRITE){
            return 400;
        }
        BoardInfo7.Builder bi7 = BoardInfo7.newBuilder();
        bi7.setName(boardId);
        if(emails != null) {
            for (String email : emails) {
                BoardInfo5.Builder bi6 = BoardInfo5.newBuilder();
                bi6.setEmail(email);

                BoardMemberInfo2.Builder bi5 = BoardMemberInfo2.newBuilder();
                bi5.setUser(bi6.build());
                bi5.setAccess(BoardAccess.valueOf(access.name()));
                bi7.addUsers(bi5.build());
            }
        }
        if(users != null) {
            for (String user_id : users) {
                BoardInfo5.Builder bi8 = BoardInfo5.newBuilder();
                bi8.setId(user_id);
                BoardMemberInfo2.Builder bi9 = BoardMemberInfo2.newBuilder();
                bi9.setUser(bi8.build());
                bi9.setAccess(BoardAccess.valueOf(access.name()));
                bi7.addUsers(bi9.build());
            }
        }
        if(uniqueIds != null) {
            for (String uniqueId : uniqueIds) {
                BoardInfo5.Builder bi8 = BoardInfo5.newBuilder();
                bi8.setUniqueId(uniqueId);
                BoardMemberInfo2.Builder bi9 = BoardMemberInfo2.newBuilder();
                bi9.setUser(bi8.build());
                bi9.setAccess(BoardAccess.valueOf(access.name()));
                bi7.addUsers(bi9.build());
            }
        }
        boolean ms = session.getHeartbeat().isNotificationOff(boardId);
        return session.getBoardService().inviteToBoardWithOptions(bi7.build(), msg, this, "BOARDMEMBER", ms, notify, true);
    }

    /**
     * Builds one entry per user and category pair. For example, {"Design": ["u1", "u2"]} gives two
     * users, each identified by unique id and carrying a group that names Design.
     */
    @Override
    public int inviteMembersToCategories(BoardItem3 item, BinderTypes.BoardAccess access, Map<String, List<String> > metadata, String msg, boolean ms){
        if(session == null || item == null || item.getBoardKey() == null || access == null || metadata == null)
            return 500;
        if(access != BinderTypes.BoardAccess.BOARD_READ &&
                access != BinderTypes.BoardAccess.BOARD_READ_WRITE){
            return 400;
        }
        BoardInfo7.Builder bi7 = BoardInfo7.newBuilder();
        bi7.setName(item.getBoardKey());
        for(String catName : metadata.keySet()){
            for (String uid : metadata.get(catName)) {
                // User id
                BoardInfo5.Builder user_builder = BoardInfo5.newBuilder();
                user_builder.setUniqueId(uid);
                // Category name
                BoardOwner.Builder category_owner_builder = BoardOwner.newBuilder();
                category_owner_builder.setName(catName);
                BoardPageList2.Builder page_builder = BoardPageList2.newBuilder();
                page_builder.setChat(category_owner_builder.build());
                user_builder.addGroups(page_builder.build());
                // Board member info
                BoardMemberInfo2.Builder board_member_info_builder = BoardMemberInfo2.newBuilder();
                board_member_info_builder.setUser(user_builder.build());
                board_member_info_builder.setAccess(BoardAccess.valueOf(access.name()));

                bi7.addUsers(board_member_info_builder.build());
            }
        }
        boolean notifyOff = session.getHeartbeat().isNotificationOff(item.getBoardKey());
        return session.getBoardService().inviteToBoardWithOptions(bi7.build(), msg, this, "BOARDMEMBER", notifyOff, ms, false);
    }

    /**
     * Sends only the title. The CATEGORY reply goes to onCategoryResponse, which selects the
     * category once it is known.
     */
    @Override
    public int createCategory(String name){
        if(session == null || name == null)
            return 500;
        BoardEntryList.Builder cb = BoardEntryList.newBuilder();
        cb.setTitle(name);
        BoardInfo5.Builder cb2 = BoardInfo5.newBuilder();
        cb2.addDevices(cb.build());
        return session.getBoardService().createCategory(cb2.build(), this, "CATEGORY");
    }

    /**
     * Names the category by its contact id as start time, and sends the new title.
     */
    @Override
    public int renameGroup(ContactItem group, String new_name){
        if(session == null || group == null || new_name == null)
            return 500;
        BoardEntryList.Builder cb = BoardEntryList.newBuilder();
        cb.setStartTime(group.getContactId());
        cb.setTitle(new_name);
        BoardInfo5.Builder cb2 = BoardInfo5.newBuilder();
        cb2.addDevices(cb.build());
        return session.getBoardService().renameCategory(cb2.build(), this, "CATEGORY");
    }

    /**
     * Also lists the category's current boards, each with timestamp 0, which is the value moveItem
     * sends for a group with no id.
     */
    @Override
    public int deleteGroup(ContactItem group){
        if(session == null || group == null)
            return 500;
        BoardEntryList.Builder cb = BoardEntryList.newBuilder();
        cb.setStartTime(group.getContactId());
        BoardInfo5.Builder cb2 = BoardInfo5.newBuilder();
        cb2.addDevices(cb.build());
        List<BoardItem3> items = getItems(group);
        if(items != null) {
            for (BoardItem3 item : items) {
                BoardMember2.Builder ib = BoardMember2.newBuilder();
                ib.setSequence(item.getBoardId());
                ib.setTimestamp(0);
                cb2.addEmails(ib.build());
            }
        }
        return session.getBoardService().deleteCategory(cb2.build(), this, "CATEGORY");
    }

    // Moves a newly added board in front of the first board of its category
    private void updateBoardOrder(BoardItem3 item){
        if(session == null || item == null)
            return;
        // Returns without sending when there is no session or item, when the board is missing or
        // hidden, when it has no category, when the category's list is empty, or when the board is
        // already first.
        if(item.getBoard() == null || item.getBoard().getHidden()){
            return;
        }
        ContactItem group = getGroupOf(item);
        if(group == null)
            return;
        List<BoardItem3> items = getItems(group);
        // Items empty
        if(items == null || items.size() == 0)
            return;
        // First item with same board id
        if(items.get(0).getBoardId() == item.getBoardId())
            return;
        // The first item follows ItemNameComparator order. With a first item of weight 250, the
        // new board is sent note "150.0", which is 100 below it. No callback is passed, so the
        // reply is not dispatched.
        float min_seq = items.get(0).getSortWeight() - (float)100;

        BoardMember2.Builder bi = BoardMember2.newBuilder();
        bi.setSequence(item.getBoardId());
        bi.setNote(String.valueOf(min_seq));
        LOG.debug("set board sequence=" + item.getBoardId() + ", order=" + bi.getNote());
        BoardInfo5.Builder member_builder = BoardInfo5.newBuilder();
        member_builder.addEmails(bi.build());
        session.getBoardService().updateUserBoard(member_builder.build(), null, null);
    }

    /**
     * Sends the board id, or the board key when the id is 0. The target is the group's contact id,
     * or 0 for a group with no id. The reply is labelled BOARD.
     */
    @Override
    public int moveItem(BoardItem3 item, ContactItem group){
        if(session == null || item == null || group == null)
            return 500;
        BoardMember2.Builder bi = BoardMember2.newBuilder();
        if(item.getBoardId() != 0){
            bi.setSequence(item.getBoardId());
        }else {
            BoardInfo7.Builder pi = BoardInfo7.newBuilder();
            pi.setName(item.getBoardKey());
            bi.setProfile(pi.build());
        }
        if(group.hasNoId())
            bi.setTimestamp(0);
        else
            bi.setTimestamp(group.getContactId());
        BoardInfo5.Builder bi2 = BoardInfo5.newBuilder();
        bi2.addEmails(bi.build());
        return session.getBoardService().updateUserBoard(bi2.build(), this, "BOARD");
    }

    /**
     * Replies come back labelled SEARCH and are resolved by loadSearchResults.
     */
    @Override
    public int searchBoards(String query, int page, int limit){
        if(session == null || query == null)
            return 500;
        return session.getBoardService().searchBoard(null, query, page, limit, this, "SEARCH");
    }

    /**
     * Each returned name is looked up in boardsById, then in orgBoards, then in the request
     * queue's current board. The queue lookup skips deleted, restricted and non-member entries and
     * builds a temporary item that is not stored. Names found nowhere are dropped, and the results
     * keep reply order. The view is told even when the list is empty.
     */
    private void loadSearchResults(ConnectResponse resp, String key){
        Vector<BoardItem3> result = new Vector<BoardItem3>();
        if(resp.getAccount() != null && resp.getAccount().getUser() != null){
            BoardInfo5 binfo = resp.getAccount().getInfo();
            if(binfo.getEmailsCount() != 0){
                for(BoardMember2 bm : binfo.getEmailsList()){
                    if(bm.getProfile() == null)
                        continue;
                    String name = bm.getProfile().getName();
                    if(name == null || name.length() == 0)
                        continue;
                    // Find item from boardsById
                    BoardItem3 item = null;
                    for(BoardItem3 ni : boardsById.values()){
                        if(name.equals(ni.getBoardKey())){
                            item = ni;
                            break;
                        }
                    }
                    if(item == null){
                        // Find item from orgBoards
                        for(BoardItem3 ni : orgBoards.values()){
                            if(name.equals(ni.getBoardKey())){
                                item = ni;
                                break;
                            }
                        }
                    }
                    if(item == null){
                        // Search item in the user's board list
                        RequestQueue queue = session.getSession().getRequestQueue();
                        if(queue != null && queue.getCurrentBoard() != null){
                            for(BoardMember2 nbm : queue.getCurrentBoard().getEmailsList()){
                                if(nbm.getDeleted())
                                    continue;
                                if(nbm.getProfile().getRestricted())
                                    continue;
                                // Not a member of this board
                                if(nbm.getStatus() != BoardMemberStatus.BOARD_MEMBER)
                                    continue;
                                if(nbm.getProfile().getName().equals(name)){
                                    item = new BoardItem3(session);
                                    item.setUrlResolver(urlResolver);
                                    item.setBoard(nbm);
                                    // Found, no need to search
                                    break;
                                }
                            }
                        }
                    }
                    if(item != null){
                        result.add(item);
                    }
                }
            }
        }
        if(boardListView != null){
            boardListView.onBoardsReceived(result, key);
        }
    }

    /**
     * Only replies with the UploadBoardCover context are reported. Other contexts are ignored.
     */
    @Override
    public void onSuccess(Object ctx, String req_id, String group, BoardItem request, ConnectResponse resp){
        if(ctx instanceof String && ((String)ctx).equals("UploadBoardCover")){
            if(boardListView != null){
                boardListView.onBoardRequestSuccess();
            }
        }
    }

    /**
     * Reports the cover upload failure with the reply's response code and token.
     */
    @Override
    public void onFailure(Object ctx, String guid, BoardItem request, ConnectResponse resp){
        if(ctx instanceof String && ((String)ctx).equals("UploadBoardCover")){
            if(boardListView != null){
                boardListView.onBoardRequestFailed(resp.getResponseCode().getNumber(), resp.getToken());
            }
        }
    }

    /**
     * Always returns null.
     */
    @Override
    public BoardPage findResource(long seq) {
        return null;
    }

    @Override
    public BoardPage getResourceById(long board_id, long page_id) {
        // Always returns null.
        return null;
    }

    @Override
    public PageGroupItem getLinkedResource(long page_id) {
        // Always returns null.
        return null;
    }

    /**
     * Returns 400 for an empty file name or a null item, and 404 for a missing or empty file. The
     * page carries the file name as description, the full path as external id, a random uploader
     * name and the current time. The status list always holds the cover tag, plus a
     * notification-off status when notifications are off for the board. The UploadBoardCover
     * context routes the outcome to onSuccess or onFailure.
     */
    @Override
    public int uploadBoardCover(BoardItem3 item, String filename){
        if(StringUtils.isEmpty(filename) || item == null)
            return 400;
        // Check if file exist
        File file =new File(filename);
        if(!file.isFile() || !file.exists() || file.length() == 0)
            return 404;
        String description = file.getName();
        BoardPage.Builder pb = BoardPage.newBuilder();
        pb.setDescription(description);
        pb.setExternalId(filename);
        pb.setUploaderName(UUID.randomUUID().toString());
        pb.setRetentionTime(System.currentTimeMillis());
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setName(item.getBoardKey());
        bi.addMembers(pb.build());
        AccountInfo.Builder builder = AccountInfo.newBuilder();
        builder.setBoard(bi.build());
        // Push notification
        boolean ms = session.getHeartbeat().isNotificationOff(item.getBoardKey());
        Vector<BoardStatus> sl = new Vector<BoardStatus>();
        if(ms){
            BoardStatus.Builder notify_builder = BoardStatus.newBuilder();
            notify_builder.setType(BoardStatusType.BOARD_REQUEST_PUSH_NOTIFICATION_OFF);
            sl.add(notify_builder.build());
        }
        // Resource type tag
        BoardStatus.Builder sb = BoardStatus.newBuilder();
        sb.setType(BoardStatusType.RESOURCE_REQUEST_RESOURCE_TYPE);
        sb.setMessage("cover");
        sl.add(sb.build());
        // Command
        BoardItem.Builder cmd = BoardItem.newBuilder();
        cmd.setType(RequestType.BOARD_REQUEST_UPLOAD_RESOURCE);
        cmd.setContent(UUID.randomUUID().toString());
        cmd.setHeader(builder.build());
        if(sl.size() > 0) {
            cmd.addAllItems(sl);
        }
        return session.getRequests().send(cmd.build(), this, "UploadBoardCover");
    }

    /**
     * Only templates pass, and others return 400. The request clears the shared flag and its reply
     * is labelled SET_ISCONVERSATION.
     */
    @Override
    public int purgeItem(BoardItem3 item){
        if(!item.isTemplate())
            return 400;
        BoardInfo7.Builder bi = BoardInfo7.newBuilder();
        bi.setName(item.getBoardKey());
        bi.setShared(false);
        return session.getBoardService().updateBoard(bi.build(), this, "SET_ISCONVERSATION");
    }

    /**
     * Reloads without clearing the maps first, so entries are replaced by key and entries that are
     * no longer listed stay in place.
     */
    @Override
    public void onQueueSynced(String req_id, RequestQueue queue) {
        loadBoards();
    }
}
