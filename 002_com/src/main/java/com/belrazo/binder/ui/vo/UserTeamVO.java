package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserTeam;

import org.parceler.Parcel;

/**
 * Value Object of UserTeam
 */
@Parcel(Parcel.Serialization.BEAN)
public class UserTeamVO extends EntityVO {

    public static final String KEY = UserTeamVO.class.getSimpleName();

    /**
     * Builds a new UserTeam holding only the id, taken from itemId, and the object id.
     */
    public UserTeam toUserTeam() {
        UserTeam u = new UserTeam();
        u.setId(this.getItemId());
        u.setObjectId(this.getObjectId());
        return u;
    }

    public void copyFrom(UserTeam team) {
        this.setObjectId(team.getObjectId());
        this.setItemId(team.getId());
    }
}
