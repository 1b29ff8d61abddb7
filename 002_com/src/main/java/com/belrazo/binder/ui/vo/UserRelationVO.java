/*
 * Value object holding a UserRelation's id as itemId and its object id as objectId, both fields
 * inherited from EntityVO. from builds a new copy, copyFrom overwrites this one, and
 * toUserRelation builds a new entity from the two values.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserRelation;

import org.parceler.Parcel;

/**
 * Value Object of UserRelation
 */
@Parcel(Parcel.Serialization.BEAN)
public class UserRelationVO extends EntityVO {

    public static final String KEY = UserRelationVO.class.getSimpleName();

    public static UserRelationVO from(UserRelation relation) {
        UserRelationVO vo = new UserRelationVO();
        vo.setObjectId(relation.getObjectId());
        vo.setItemId(relation.getId());
        return vo;
    }

    public UserRelation toUserRelation() {
        return new UserRelation(getObjectId(), getItemId());
    }

    public void copyFrom(UserRelation relation) {
        this.setObjectId(relation.getObjectId());
        this.setItemId(relation.getId());
    }
}
