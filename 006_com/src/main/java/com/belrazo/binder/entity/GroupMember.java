package com.belrazo.binder.entity;

/**
 * A group member entity or a group entity
 * <p>Package: com.belrazo.binder.sdk.entity
 */

public final class GroupMember extends Assignee {
    public GroupMember() {
        super();
    }

    /**
     * ID of the group/organization: the organization's ID for member type 4,
     * otherwise the board user group's ID.
     *
     * @return the group id
     */
    @Override
    public final String getGroupId() {
        String groupId = null;
        // Member type 4 reads org_id. Every other type, including 0 when no SDK is attached, reads
        // board_user_group_id.
        if (super.getMemberType() == 4) {
            groupId = super.getStringProperty("org_id");
        } else {
            groupId = super.getStringProperty("board_user_group_id");
        }
        return groupId;
    }

}
