/*
 * Value object mirroring a UserTeam. copyFrom stores the team's object id and id as objectId and
 * itemId, and toUserTeam sets them back on a new UserTeam.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserTeam;

import org.parceler.Parcel;

/**
 * Value Object of UserTeam
 */
@Parcel(Parcel.Serialization.BEAN)
public class UserTeamVO extends EntityVO {

    public static final String KEY = UserTeamVO.class.getSimpleName();

    public UserTeam toUserTeam() {
        UserTeam team = new UserTeam();
        team.setId(this.getItemId());
        team.setObjectId(this.getObjectId());
        return team;
    }

    public void copyFrom(UserTeam team) {
        this.setObjectId(team.getObjectId());
        this.setItemId(team.getId());
    }
}
