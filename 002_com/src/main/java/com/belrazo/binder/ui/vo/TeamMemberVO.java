/*
 * Carries a TeamMember's id and objectId as itemId and objectId, copying them in from a TeamMember
 * and building a new TeamMember back out of them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.TeamMember;

import org.parceler.Parcel;

/**
 * UI Model class for team members.
 *
 */
@Parcel(Parcel.Serialization.BEAN)
public class TeamMemberVO extends EntityVO {

    public void copyFrom(TeamMember teamMember) {
        setObjectId(teamMember.getObjectId());
        setItemId(teamMember.getId());
    }

    public TeamMember toTeamMember() {
        TeamMember ret = new TeamMember();
        ret.setId(super.getItemId());
        ret.setObjectId(super.getObjectId());
        return ret;
    }

}
