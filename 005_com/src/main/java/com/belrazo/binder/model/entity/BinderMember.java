package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;

import java.util.List;
import java.util.Objects;

/**
 * This class represents a binder member.
 */
public class BinderMember extends UserObject {

    private Long sequence;
    private boolean deleted;
    private int rsvpStatus = 0;
    private UserTeam team;

    public BinderMember() {
        super();
    }

    public BinderMember(String sessionKey, String id) {
        super(sessionKey, id);
    }

    private int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }


    public int getGroupStatus() {
        return super.getPropertyIntValue("user_group_status");
    }

    public boolean isGroupPendingUser() {
        return 30 == getGroupStatus();
    }

    /**
     * return true if the member is an Organization member.
     *
     * @return true if the member is an Organization member
     */
    public boolean isOrg() {
        return super.getType() == 2;
    }

    /**
     * return true if the member is a team member.
     *
     * @return true if the member is a team member
     */
    public boolean isTeam() {
        return super.getType() == 1;
    }

    /**
     * return true if the member is a member of the Organization which the binder belongs to.
     *
     * @return true if the member is a member of the Organization which the binder belongs to
     */
    public boolean isOrgMember() {
        return super.getType() == 3;
    }

    public boolean isPersonal() {
        // Only types 1 and 2 are excluded, so type 3 members (see isOrgMember) and any other type
        // count as personal.
        return !isTeam() && !isOrg();
    }

    public String getTeamName() {
        return super.getProperty("team_name");
    }

    @Override
    public String getOrgId() {
        // Type 4 members read their org id from org_id. All other types read it from
        // board_user_group_id.
        if (super.getType() == 4)
            return super.getProperty("org_id");
        else
            return super.getProperty("board_user_group_id");
    }

    public boolean isViewer() {
        return getAccessType() == Constants.BinderAccessType.BOARD_READ;
    }

    public boolean isEditor() {
        return getAccessType() == Constants.BinderAccessType.BOARD_READ_WRITE;
    }

    @Deprecated
    public long getAccessedTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    public long getLastAccessedTime() {
        return super.getPropertyLongValue("last_accessed_time");
    }

    public long getCreateTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }

    public boolean isDelegate() {
        return super.getPropertyBoolValue("is_owner_delegate");
    }

    /**
     * return if this member is binder's owner
     */
    public boolean isOwner() {
        // A team member is never an owner, whatever its access type.
        if (isTeam()) {
            return false;
        }
        return getAccessType() == Constants.BinderAccessType.BOARD_OWNER;
    }

    private String roleUserId;

    public String getRoleUserId() {
        return roleUserId;
    }

    public void setRoleUserId(String roleUserId) {
        this.roleUserId = roleUserId;
    }

    /**
     * A member made from a role id such as "${approver}" stands for a workflow role.
     */
    public boolean isWorkflowRole() {
        return roleUserId != null && !roleUserId.isEmpty();
    }

    /**
     * return if this member is myself
     */
    @Override
    public boolean isMyself() {
        if (isTeam()) {
            return false;
        }
        return super.isMyself();
    }

    /**
     * Get team object of this member
     */
    public UserTeam getTeam() {
        // The team object is built once from this member's object id and id, and the same instance
        // is returned afterwards.
        if (team == null) {
            team = new UserTeam(getObjectId(), getId());
        }
        return team;
    }

    /**
     * get push notification level
     */
    public int getNotificationLevel() {
        return super.getPropertyIntValue("push_notification_level");
    }

    @Override
    public long getSequence() {
        // The sequence is worked out on the first call and cached. Team members take the sequence
        // of their UserTeam, and all other members take the inherited one.
        if (sequence == null) {
            if (isTeam()) {
                sequence = getTeam().getSequence();
            } else {
                sequence = super.getSequence();
            }

        }
        return sequence;
    }


    /**
     * Once is_board_user_deleted has been read as true, the flag stays true for this instance and
     * the property is no longer read. While it is false, the property is read again on every call.
     */
    public boolean isDeleted() {
        if (!deleted)
            deleted = getPropertyBoolValue("is_board_user_deleted");
        return deleted;
    }

    public long getInvitedTime() {
        return getPropertyLongValue("invited_time");
    }

    @Override
    public boolean isDeletedUser() {
        // The member must be flagged as deleted from the board and also be disabled.
        return isDeleted() && isDisabled();
    }

    public boolean isSystemUser() {
        // A team member can never be a system user, because isOwner is false for teams.
        return isBot() && isOwner();
    }

    /**
     * checking equality of two elements. Compares by teamId
     * if they both are team members, otherwise by userId,
     * falling back to the parent's equality.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BinderMember member = (BinderMember) o;

        // Two team members match on team id. Every other pairing, including a team member against
        // a non-team member, compares user ids. If neither check matches, the parent's equality
        // decides.
        if (isTeam() && member.isTeam()) {
            if (Objects.equals(getTeamId(), member.getTeamId())) {
                return true;
            }
        } else if (Objects.equals(getUserId(), member.getUserId())) {
            return true;
        }

        return super.equals(member);
    }


    public long getFirstUnreadFeedTime() {
        return super.getPropertyLongValue("first_unread_feed_timestamp");
    }


    public int getRsvpStatus() {
        // This status is held only in this object and is not read from properties. It starts at 0.
        return rsvpStatus;
    }

    public void setRsvpStatus(int rsvpStatus) {
        this.rsvpStatus = rsvpStatus;
    }

    public boolean isFromTeam() {
        return super.getPropertyBoolValue("is_from_team");
    }

    @Override
    public String getTeamId() {
        return super.getProperty("group_id");
    }

    public int getTeamMembersCount() {
        return getTeam() != null ? getTeam().getMemberCount() : 0;
    }

    public List<String> getTeamIds() {
        return super.getPropertyStringArrayValue("teams");
    }

    public int getAOSM() {
        return getPropertyIntValue("aosm");
    }
}
