/*
 * Keeps a local picture of one team group, its members and its linked boards, and sends membership
 * changes for it. attachListener records the group and fills the member and board maps from the
 * group's request queue, or from the group object when the queue has no current chat. Queue
 * updates reload the maps, and onRequestReceived applies incremental changes and reports each one
 * to the wrapped listener. Add, leave, remove and owner-change requests carry a command string as
 * context, which onResponse maps back to a listener callback.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.binder.GroupSource.RequestCallback;
import com.belrazo.binder.resource.ResourceCallback;
import com.belrazo.binder.sync.QueueListener;
import com.belrazo.binder.sync.RequestQueue;
import com.belrazo.binder.util.StringUtils;
import com.belrazo.binder.util.TagLogger;
import com.belrazo.board.BoardProto.AccountInfo;
import com.belrazo.board.BoardProto.BoardInfo;
import com.belrazo.board.BoardProto.BoardItem;
import com.belrazo.board.BoardProto.BoardMemberInfo;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPage;
import com.belrazo.board.BoardProto.ConnectResponse;
import com.belrazo.board.BoardProto.GroupAccess;
import com.belrazo.board.BoardProto.GroupMember;
import com.belrazo.board.BoardProto.GroupRole;
import com.belrazo.board.BoardProto.ResponseCode;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TeamGroupManager extends TeamController implements RequestCallback, FeedParent,
        QueueListener, ResourceCallback
{
    /**
     * Wraps the first ListListener passed to attachListener. cleanup clears it, and every
     * notification below is skipped while it is null.
     */
    private AsyncListenerWrapper listener = null;
    /**
     * Subscribed lazily by getTeamGroup under groupId, with this object as the queue listener.
     * Code that reads the field directly calls getTeamGroup first.
     */
    private RequestQueue teamGroup;
    private String groupId;
    private String groupName;
    /**
     * Live members keyed by their sequence number; updates and removals look entries up by the
     * same key.
     */
    private ConcurrentHashMap<Long, MemberItem> members = new ConcurrentHashMap<Long, MemberItem>();
    /**
     * Boards linked to the group, keyed by the board-member entry's sequence rather than by any
     * board id.
     */
    private ConcurrentHashMap<Long, BoardItem3> contacts = new ConcurrentHashMap<Long, BoardItem3>();
    /**
     * Id of the most recently seen member with owner access; onRequestReceived compares against it
     * to detect an owner change.
     */
    private String ownerId;
    /**
     * Group object from attachListener, read only when the queue has no current chat.
     */
    private BinderGroup binderInfo;

    private static final TagLogger log = TagLogger.forClass(TeamGroupManager.class);

    public TeamGroupManager(BinderSession session)
    {
        super(session);
    }

    /**
     * The listener is wrapped only once, so a later call with a different ListListener keeps the
     * first wrapper until cleanup. A null group returns right after that, leaving groupId unset
     * and nothing loaded.
     */
    @Override
    public void attachListener(ListListener list, BinderGroup group)
    {
        if (listener == null) {
            listener = new AsyncListenerWrapper(list);
        }

        if (group == null) {
            return;
        }
        binderInfo = group;
        groupId = group.getGroupId();
        groupName = group.getGroupName();
        loadMembers();
    }

    /**
     * Subscribes once with whatever groupId holds at that moment, so groupId must already be set.
     * Later calls return the same queue even if groupId changes, but a null result is not cached,
     * so the next call tries again.
     */
    private RequestQueue getTeamGroup()
    {
        if(teamGroup == null) {
            teamGroup = this.session.getRequestSender().subscribe(groupId, this);
        }
        return teamGroup;
    }

    /**
     * Fills both maps in two passes and only ever puts entries. An entry missing from the new data
     * stays in its map, and a repeated sequence replaces the earlier item.
     */
    private void loadMembers()
    {
        // getTeamGroup assigns the field, so the read of teamGroup in the same condition sees the
        // queue just subscribed.
        if (getTeamGroup()== null || teamGroup.getCurrentChat() == null) {
            // no cached group: fall back to the binder group info
            if (binderInfo != null) {
                // Fallback items are stored as they are, without the previewer set in the other
                // branch, and this branch records no owner id.
                List<MemberItem> list = binderInfo.getMembers();
                for (MemberItem item : list) {
                    if(!item.isDeleted()) {
                        members.put(item.getSequence(), item);
                    }
                }
            }
        }else {

            int memberCnt  = teamGroup.getCurrentChat().getMembersCount();
            if (memberCnt > 0) {
                List<GroupMember> list = teamGroup.getCurrentChat().getMembersList();
                for (GroupMember member : list) {
                    // An entry is kept only if it is not deleted, its role is not GROUP_INVALID
                    // and its access is not GROUP_NO_ACCESS. A skipped entry that was loaded
                    // earlier stays in the map.
                    if (member.getDeleted() == true ||
                            member.getRole() == GroupRole.GROUP_INVALID ||
                            member.getAccess() == GroupAccess.GROUP_NO_ACCESS)
                    {
                        //skip the non group member
                        continue;
                    }
                    // If several entries have owner access, ownerId ends up holding the last one's
                    // id.
                    if(member.getAccess() == GroupAccess.GROUP_OWNER_ACCESS) {
                        ownerId = member.getUser().getId();
                    }
                    MemberItem item = new MemberItem(session);
                    item.setPreviewer(this);
                    item.bind(member,teamGroup.getCurrentChat());
                    members.put(member.getSequence(), item);
                }
            }
        }

        // The board list comes only from the queue's chat, so the binder-group fallback loads no
        // boards.
        if (teamGroup == null || teamGroup.getCurrentChat() == null) {
            return;
        }

        int memberCnt  = teamGroup.getCurrentChat().getBoardMembersCount();
        if (memberCnt > 0) {
            List<BoardMemberInfo> list = teamGroup.getCurrentChat().getBoardMembersList();
            for (BoardMemberInfo member : list) {
                // An entry without a board is kept, because the board-deleted check applies only
                // when hasBoard is true.
                if (member.getDeleted() == true ||  (member.hasBoard() == true &&
                        member.getBoard().getDeleted()) )
                {
                    //skip removed entries and deleted boards
                    continue;
                }
                BoardItem3 item = new BoardItem3(session);
                item.setUrlResolver(this);
                item.setBoard(member.getBoard());
                item.setFromGroup(true);
                contacts.put(member.getSequence(), item);
            }
        }

    }

    @Override
    public void cleanup()
    {
        this.session.getRequestSender().unsubscribe(groupId, this);
        this.session.getUploadManager().removeCallbacks(this);
        listener = null;

        super.cleanup();
    }

    @Override
    public int addMembersByEmail(List<String> emails) {
        // Null or empty input returns 406 without contacting the service.
        if(emails== null || emails.size() == 0) {
            return 406;
        }
        String localUser = this.session.getSession().getUserEmail();

        BoardOwner.Builder obuilder = BoardOwner.newBuilder();
        for (String email : emails) {
            // The comparison with the local email is exact and case-sensitive, and an empty local
            // email skips nothing. Example: with local email M, the list [A, M] yields one member,
            // A. If every address is skipped, the builder gets no name and no members but is still
            // sent.
            if(StringUtils.isNotEmpty(localUser)) {
                if( localUser.equals(email)) {
                    //skip local Login
                    continue;
                }
            }

            GroupMember.Builder mbuilder = GroupMember.newBuilder();
            BoardInfo.Builder bibuilder = BoardInfo.newBuilder();
            bibuilder.setEmail(email);
            mbuilder.setUser(bibuilder.build());
            // Sets the group id as the name on every pass; the value is the same each time.
            obuilder.setName(groupId);
            obuilder.addMembers(mbuilder.build());
        }

        // The command string is the context that onResponse matches to call onEmpty on success or
        // onWarning on failure.
        return this.session.getBoardService().addTeamMember(obuilder.build(), this, "ADDTEAMGROUPMEMBER");
    }

    @Override
    public int addMembersById(List<String> userIds) {
        if(userIds== null || userIds.size() == 0) {
            return 406;
        }

        // Unlike addMembersByEmail, this path also requires isOwner, which returns true when no
        // queue is available. Non-owners get 406.
        if(!isOwner()) {
            return 406;
        }
        String localUser = this.session.getSession().getUserId();

        BoardOwner.Builder obuilder = BoardOwner.newBuilder();
        for (String userId : userIds) {
            if(StringUtils.isNotEmpty(localUser)) {
                if( localUser.equals(userId)) {
                    //skip local Login
                    continue;
                }
            }

            GroupMember.Builder mbuilder = GroupMember.newBuilder();
            BoardInfo.Builder bibuilder = BoardInfo.newBuilder();
            bibuilder.setId(userId);
            mbuilder.setUser(bibuilder.build());
            obuilder.setName(groupId);
            obuilder.addMembers(mbuilder.build());
        }

        return this.session.getBoardService().addTeamMember(obuilder.build(), this, "ADDTEAMGROUPMEMBER");
    }

    @Override
    public int leaveTeam() {
        // The owner is refused with 400 before any request is built. Otherwise only the group id
        // goes into the request.
        if(isOwner()) {
            log.error("team owner cannot leave team group");
            return 400;
        }

        BoardOwner.Builder obuilder = BoardOwner.newBuilder();
        obuilder.setName(groupId);
        return session.getBoardService().leaveTeam(obuilder.build(), this, "LEAVETEAMGROUP");

    }

    @Override
    public int removeMember(MemberItem item) {
        // Checks only that the local user is a member, not the owner. The request carries just the
        // target's sequence and the group id.
        if(item== null || !isMember()) {
            log.error("member privilege must have when remove a team member");
            return 400;
        }

        BoardOwner.Builder obuilder = BoardOwner.newBuilder();
        GroupMember.Builder mbuilder = GroupMember.newBuilder();
        mbuilder.setSequence(item.getSequence());
        obuilder.setName(groupId);
        obuilder.addMembers(mbuilder.build());
        // This command literal is matched character for character in onResponse, so both places
        // must change together.
        return session.getBoardService().removeTeamMember(obuilder.build(), this, "REMOVETEAMGROPUMEMBER");
    }

    @Override
    public int reassignOwner(MemberItem item) {
        if(item== null || !isMember()) {
            log.error("member privilege must have when reassign team owner");
            return 400;
        }
        BoardOwner.Builder obuilder = BoardOwner.newBuilder();
        GroupMember.Builder mbuilder = GroupMember.newBuilder();
        mbuilder.setSequence(item.getSequence());
        obuilder.setName(groupId);
        obuilder.addMembers(mbuilder.build());
        // Built the same way as removeMember. A success reply triggers onReset and a failure
        // triggers onTrace.
        return session.getBoardService().reassignTeamOwner(obuilder.build(), this, "CHANGETEAMGROUPOWNER");
    }

    /**
     * Takes the first entry that is not deleted, has role GROUP_MEMBER and has owner access, then
     * compares its user id with the local user id. With no queue the result is true. With a queue
     * but no chat, no members or no such entry it is false. Example: owner id U and local id U
     * gives true, local id V gives false.
     */
    public boolean isOwner() {
        GroupMember owner = null;
        if(getTeamGroup() != null) {
            int memberCnt  = teamGroup.getCurrentChat() == null ? 0 : teamGroup.getCurrentChat().getMembersCount();
            if (memberCnt > 0) {
                List<GroupMember> list = teamGroup.getCurrentChat().getMembersList();
                for (GroupMember member : list) {
                    if (member.getDeleted() == true ||
                            member.getRole() != GroupRole.GROUP_MEMBER ||
                            member.getAccess() != GroupAccess.GROUP_OWNER_ACCESS)
                    {
                        //skip everyone but the owner
                        continue;
                    }
                    owner = member;
                    break;
                }
            }
            String curLogin = session.getSession().getUserId();
            if(owner != null) {
                return owner.getUser().getId().equals(curLogin);
            }
            return false;
        }else {
            // no queue for the group: treat as owner
            return true;
        }
    }


    /**
     * Unlike isOwner, this returns false when no queue is available. Only non-deleted entries with
     * role GROUP_MEMBER count, whatever their access, and a null local id never matches.
     */
    public boolean isMember() {
        String curLogin = session.getSession().getUserId();
        if(getTeamGroup() != null) {
            int memberCnt  = teamGroup.getCurrentChat() == null ? 0 : teamGroup.getCurrentChat().getMembersCount();
            if (memberCnt > 0) {
                List<GroupMember> list = teamGroup.getCurrentChat().getMembersList();
                for (GroupMember member : list) {
                    if (member.getDeleted() == true ||
                            member.getRole() != GroupRole.GROUP_MEMBER )
                    {
                        //skip removed or non-member entries
                        continue;
                    }
                   if(member.getUser().getId().equals(curLogin)) {
                       return true;
                   }
                }
            }
        }
        return false;
    }

    /**
     * Reloads without notifying the listener, whereas onQueueSynced below reloads and then calls
     * onRefresh.
     */
    @Override
    public void onQueueUpdated(String objectId, RequestQueue queue) {
        loadMembers();
    }

    @Override
    public void onStateReceived(String objectId, ConnectResponse response) {
    }

    /**
     * Applies one incremental change set to both maps and reports each change to the listener. It
     * does nothing without a serial, account info, a queue and an owner object.
     */
    @Override
    public void onRequestReceived(String sn, AccountInfo accountInfo) {
        if (sn == null || accountInfo == null) {
            return;
        }

        if(getTeamGroup() == null) {
            return;
        }
        BoardOwner responseObj = accountInfo.getOwner();
        if (null == responseObj) {
            return;
        }
        if (responseObj.getMembersCount() > 0) {
            List<GroupMember> memberList = responseObj.getMembersList();
            for (GroupMember member : memberList) {
                long key = member.getSequence();
                MemberItem item = members.get(key);
                // An unknown member flagged as deleted is ignored. Otherwise it is created and
                // bound without the previewer that loadMembers sets, then reported as added.
                if (null == item) {
                    if(member.getDeleted()) {
                        //skip not in group
                        continue;
                    }
                    MemberItem mitem = new MemberItem(session);
                    mitem.bind(member,teamGroup.getCurrentChat());
                    members.put(key, mitem);
                    if (listener != null) {
                        listener.onMemberAdded(mitem);
                    }
                    // This continue also skips the owner check below, so a newly seen member with
                    // owner access does not update ownerId here.
                    continue;
                }

                // The listener hears of the removal while the entry is still in the map.
                if (member.getDeleted()) {
                    if(listener != null){
                        listener.onMemberRemoved(item);
                    }
                    //remove from member list
                    members.remove(key);
                } else {
                    item.bind(member,teamGroup.getCurrentChat());
                    if (listener != null) {
                        listener.onMemberUpdated(item);
                    }
                }
                // The owner check runs for known members after their update or removal. A changed
                // owner id is stored, and onMemberSelected receives the existing item, which may
                // be one just removed.
                if(member.getAccess() == GroupAccess.GROUP_OWNER_ACCESS) {
                    String owner = member.getUser().getId();
                    if(!owner.equals(ownerId)) {
                        ownerId = owner;
                        if(listener != null) {
                            listener.onMemberSelected(item);
                        }
                    }
                }
            }
        }

        if(responseObj.getBoardMembersCount() > 0) {
            List<BoardMemberInfo> memberList = responseObj.getBoardMembersList();
            for (BoardMemberInfo member : memberList) {
                // A deleted board is skipped before the lookup, so a known contact whose board is
                // deleted stays in the map unchanged. An entry with no board is not skipped.
                if (member.hasBoard() == true &&
                        member.getBoard().getDeleted())
                {
                    //skip deleted boards
                    continue;
                }
                long key = member.getSequence();
                BoardItem3 item = contacts.get(key);
                if (null == item) {
                    if(member.getDeleted()) {
                        //skip not in group
                        continue;
                    }
                    // New contacts get no URL resolver, unlike those built in loadMembers.
                    BoardItem3 mitem = new BoardItem3(session);
                    mitem.setBoard(member.getBoard());
                    mitem.setFromGroup(true);
                    contacts.put(key, mitem);
                    if (listener != null) {
                        listener.onItemAdded(mitem);
                    }
                    continue;
                }

                if (member.getDeleted()) {
                    if (listener != null) {
                        listener.onItemRemoved(item);
                    }
                    contacts.remove(key);
                } else {
                    item.setBoard(member.getBoard());
                    item.setFromGroup(true);
                    if (listener != null) {
                        listener.onItemUpdated(item);
                    }
                }
            }
        }

        // A name that differs from the stored one replaces it and triggers onRefresh; this
        // includes the case where no name is stored yet.
        if(responseObj.hasName()) {
            String name = responseObj.getName();
            if(!name.equals(groupName)) {
                groupName = name;
                if (listener != null) {
                    listener.onRefresh();
                }
            }
        }
    }

    @Override
    public void onQueueSynced(String objectId, RequestQueue queue) {
        loadMembers();
        if( listener != null ) {
            listener.onRefresh();
        }
    }

    @Override
    public void onRequestSent(BoardItem id, long xid, long value) {
    }

    @Override
    public void onRequestFailed(BoardItem id, long xid, long value) {
    }

    @Override
    public void onRequestError(BoardItem id, int code, String reason) {
    }

    @Override
    public void onRequestCompleted(BoardItem id, ConnectResponse response) {
    }

    @Override
    public void onProgress(Object cookie, String jobId, long position, long size) {
    }

    /**
     * Only a MemberItem cookie produces a notification, sent as a member update. A null or any
     * other cookie is ignored.
     */
    @Override
    public void onCompleted(Object cookie, String jobId, String resourceId) {

        if(cookie != null) {
            if(cookie instanceof MemberItem) {
                MemberItem item = (MemberItem)cookie;
                if(listener != null) {
                    listener.onMemberUpdated(item);
                }
            }
        }
    }

    @Override
    public void onSuccess(Object cookie, String objectId, String resourceId,
                          BoardItem item, ConnectResponse response)
    {
        // Only the string cookie UPLOADAVATAR triggers a refresh; any other success is ignored
        // here.
        if(cookie != null) {
            if(cookie instanceof String) {
                String command = (String)cookie;
                if(command.equals("UPLOADAVATAR")){
                    if(listener != null) {
                        listener.onRefresh();
                    }
                }
            }
        }
    }

    @Override
    public void onFailure(Object cookie, String jobId, BoardItem id, ConnectResponse response) {
    }

    /**
     * Routes each reply by its command string. UPDATEGROUPNAME goes to onLoadComplete or
     * onStatusChanged, ADDTEAMGROUPMEMBER to onEmpty or onWarning, LEAVETEAMGROUP to onClear or
     * onInfo, CHANGETEAMGROUPOWNER to onReset or onTrace, and REMOVETEAMGROPUMEMBER to onDone or
     * onDebug. Failures pass the numeric response code and message. A null reply, a non-string
     * context or an unknown command does nothing.
     */
    @Override
    public void onResponse(ConnectResponse resp, BoardItem msg, Object ctx)
    {

        if(resp == null) {
            return;
        }
        if(ctx != null) {
            if(ctx instanceof String)
            {
                String command = (String)ctx;
                if(command.equals("UPDATEGROUPNAME")) {
                    if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                        if(listener != null) {
                            listener.onLoadComplete();
                        }
                    }else {
                        if(listener != null) {
                            listener.onStatusChanged(resp.getResponseCode().getNumber(),resp.getMessage());
                        }
                    }
                }
                else if(command.equals("ADDTEAMGROUPMEMBER")) {
                    if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                        if(listener != null) {
                            listener.onEmpty();
                        }
                    }else {
                        if(listener != null) {
                            listener.onWarning(resp.getResponseCode().getNumber(),resp.getMessage());
                        }
                    }
                }
                else if(command.equals("LEAVETEAMGROUP")) {
                    if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                        if(listener != null) {
                            listener.onClear();
                        }
                    }else {
                        if(listener != null) {
                            listener.onInfo(resp.getResponseCode().getNumber(),resp.getMessage());
                        }
                    }
                }
                else if(command.equals("CHANGETEAMGROUPOWNER")) {
                    if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                        if(listener != null) {
                            listener.onReset();
                        }
                    }else {
                        if(listener != null) {
                            listener.onTrace(resp.getResponseCode().getNumber(),resp.getMessage());
                        }
                    }
                }
                else if(command.equals("REMOVETEAMGROPUMEMBER")) {
                    if(resp.getResponseCode() == ResponseCode.RESPONSE_SUCCESS) {
                        if(listener != null) {
                            listener.onDone();
                        }
                    }else {
                        if(listener != null) {
                            listener.onDebug(resp.getResponseCode().getNumber(),resp.getMessage());
                        }
                    }
                }
            }
        }
    }

    @Override
    public String invoke(String command, String jobId, Object cookie)
    {
        // Starts a download with this manager as callback and the caller's cookie, and returns
        // whatever string downloadResource gives back. onCompleted acts only when that cookie is a
        // MemberItem.
        return this.session.getUploadManager().downloadResource(command, jobId, this, cookie);
    }

    /**
     * These lookups always return null, since this manager keeps no pages.
     */
    @Override
    public BoardPage findItemById(long groupId) {
        return null;
    }

    @Override
    public BoardPage findItemByName(String groupName) {
        return null;
    }

    @Override
    public BoardPage findResource(long timestamp) {
        return null;
    }

    @Override
    public BoardPage getResourceById(long groupId, long timestamp) {
        return null;
    }

    @Override
    public PageGroupItem getLinkedResource(long pageId) {
        return null;
    }
}
