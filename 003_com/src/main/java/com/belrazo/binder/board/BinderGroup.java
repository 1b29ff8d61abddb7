/*
 * Wraps one group record and answers questions about it for a session. Member lists, counts, the
 * display name and the owner check first ask the session's task manager for fresh group info keyed
 * by groupId. They fall back to the record's own chat data only when that lookup finds nothing or
 * no members. setGroup or setGroupInfo must run before any getter that reads the record, because
 * those getters dereference it without a null check. team and groupId are derived once in setGroup
 * and are not refreshed by mergeMembers.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.BinderSession;
import com.belrazo.board.BoardProto.BoardOwner;
import com.belrazo.board.BoardProto.BoardPageList2;
import com.belrazo.board.BoardProto.GroupAccess;
import com.belrazo.board.BoardProto.GroupMember;
import com.belrazo.board.BoardProto.GroupRole;
import com.belrazo.board.BoardProto.GroupType;

import java.util.ArrayList;
import java.util.List;

public class BinderGroup {
    private BinderSession session;

    private BoardPageList2 group;

    /**
     * Handed to every MemberItem built by getMembers, so it must be set before members are
     * requested to take effect.
     */
    private FeedParent linkResolver;

    private boolean team;

    private String groupId;

    public BinderGroup(BinderSession session) {
        this.session = session;
    }

    public void setLinkResolver(final FeedParent fp) {
        this.linkResolver = fp;
    }

    public void setGroup(BoardPageList2 entry) {
        if (group != null) {
            group = null;
        }
        group = entry;
        // Evaluated once here, so later changes to the chat through mergeMembers leave isTeam
        // unchanged.
        team = (group.getChat().getGroupType() == GroupType.GROUP_TYPE_TEAM);
        // The chat name becomes the key for every task manager lookup in this class.
        groupId = group.getChat().getName();
    }

    /**
     * Ignores a null owner, and does nothing before setGroup has stored a record.
     */
    public void mergeMembers(BoardOwner owner) {
        if (owner != null && group != null) {
            BoardPageList2.Builder builder = BoardPageList2.newBuilder();
            builder.mergeFrom(group);
            // Replaces the whole chat, members included, while keeping the record's other fields
            // copied by mergeFrom; team and groupId still reflect the previous chat.
            builder.setChat(owner);
            group = builder.build();
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean isTeam() {
        return team;
    }

    /**
     * Set BinderGroup info from BoardOwner object which contains group.
     * 
     * @param group
     *            BoardOwner object
     */
    public void setGroupInfo(BoardOwner group) {
        // Builds a record that carries only the chat, then goes through setGroup so team and
        // groupId are derived the same way.
        BoardPageList2.Builder builder = BoardPageList2.newBuilder();
        builder.setChat(group);
        setGroup(builder.build());
    }

    public String getGroupName() {
        // A live description from the task manager wins over the one stored in the record.
        BoardOwner groupInfo = session.getTaskManager().getGroupInfo(groupId);
        if (groupInfo != null)
            return groupInfo.getDescription();
        else
            return group.getChat().getDescription();
    }

    public int getMemberCount() {
        int best = 0;

        BoardOwner output = session.getTaskManager().getGroupInfo(groupId);

        // Counts only live members that are neither muted nor GROUP_INVALID; for example 3 members
        // with one muted and one invalid give 1.
        if (output != null && output.getMemberCount() > 0) {
            for (GroupMember entry : output.getMemberList()) {
                // Any member that is not muted and still a member is counted ...
                if (entry.getMuted() || entry.getRole() == GroupRole.GROUP_INVALID)
                    continue;
                best++;
            }
        } else {
            // The fallback returns the stored member count as is, without the muted and role
            // filter applied above.
            best = group.getChat().getMemberCount();
        }

        return best;
    }

    public List<MemberItem> getMembers() {
        List<MemberItem> list = new ArrayList<MemberItem>();

        BoardOwner output = session.getTaskManager().getGroupInfo(groupId);

        // Uses the live member list only when the lookup returned info with at least one member;
        // otherwise it reads the stored chat.
        if (output != null && output.getMemberCount() > 0) {
            for (GroupMember entry : output.getMemberList()) {
                // Any member that is not muted and still a member is counted ...
                if (entry.getMuted() || entry.getRole() == GroupRole.GROUP_INVALID)
                    continue;
                MemberItem member = new MemberItem(session);
                // The previewer must be set before bind, so the item has the resolver when it is
                // bound.
                member.setPreviewer(linkResolver);
                member.bind(entry, output);
                list.add(member);
            }
        } else {
            for (GroupMember entry : group.getChat().getMemberList()) {
                // Any member that is not muted and still a member is counted ...
                if (entry.getMuted() || entry.getRole() == GroupRole.GROUP_INVALID)
                    continue;
                MemberItem member = new MemberItem(session);
                member.setPreviewer(linkResolver);
                // In this branch output is either null or has no members, and that value is what
                // bind receives.
                member.bind(entry, output);
                list.add(member);
            }
        }

        return list;
    }

    public BinderTypes.GroupType getGroupType() {
        // Defaults to the org type when there is no record, no chat, or no group type set.
        BinderTypes.GroupType ret = BinderTypes.GroupType.GROUP_TYPE_ORG;
        if (group != null && group.hasChat() && group.getChat().hasGroupType()) {
            // Maps across enums by constant name; valueOf throws IllegalArgumentException if
            // BinderTypes.GroupType has no constant with the same name.
            ret = BinderTypes.GroupType.valueOf(group.getChat().getGroupType().name());
        }
        return ret;
    }

    public boolean isCurrentUserOwner() {
        GroupMember out = null;
        BoardOwner output = session.getTaskManager().getGroupInfo(groupId);

        // Without live group info the answer is false, even if the stored record lists an owner.
        if (output != null) {
            if (output.getMemberCount() > 0) {
                // Picks the first unmuted GROUP_MEMBER entry with owner access and stops looking.
                for (GroupMember entry : output.getMemberList()) {
                    if (entry.getMuted() || entry.getRole() != GroupRole.GROUP_MEMBER) {
                        continue;
                    }
                    if (entry.getAccess() == GroupAccess.GROUP_OWNER_ACCESS) {
                        out = entry;
                        break;
                    }
                }
            }

            String token = session.getSession().getUserId();

            // The owner is matched by comparing the session user id with the member's info title;
            // no owner or a null user id gives false.
            return (out != null && token != null) ? (token
                    .equals(out.getInfo().getTitle())) : false;
        } else
            return false;
    }
}
