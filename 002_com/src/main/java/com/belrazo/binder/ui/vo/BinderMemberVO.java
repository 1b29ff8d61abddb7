/*
 * Value object for a BinderMember that Parceler serialises as a bean. It converts to and from the
 * entity by copying objectId and mapping the entity's id onto itemId.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderMember;

import org.parceler.Parcel;

/**
 * a VO class of BinderMember
 */
@Parcel(Parcel.Serialization.BEAN)
public class BinderMemberVO extends EntityVO {
    public static final String KEY = "BinderMemberVO";

    public BinderMemberVO() {
    }

    /**
     * The entity id is stored as itemId, and objectId is copied under its own name.
     */
    public void copyFrom(BinderMember binderMember) {
        setObjectId(binderMember.getObjectId());
        setItemId(binderMember.getId());
    }

    /**
     * Only these two ids are carried over to the new entity, and the order of the two setter calls
     * does not matter.
     */
    public BinderMember toBinderMember() {
        BinderMember binderMember = new BinderMember();
        binderMember.setId(getItemId());
        binderMember.setObjectId(getObjectId());
        return binderMember;
    }
}
