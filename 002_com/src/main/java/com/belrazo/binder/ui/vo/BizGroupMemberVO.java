/*
 * Holds a group member's object id and id as a Parceler bean. It copies both from a BizGroupMember
 * and can build a new BizGroupMember from them.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BizGroupMember;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class BizGroupMemberVO extends EntityVO {

    public static final String KEY = "BizGroupMemberVO";

    public BizGroupMemberVO() {
    }

    public void copyFrom(BizGroupMember source) {
        this.setObjectId(source.getObjectId());
        this.setItemId(source.getId());
    }

    public BizGroupMember toBizGroupMember() {
        BizGroupMember member = new BizGroupMember();
        member.setObjectId(getObjectId());
        // The entity's id comes from itemId, the reverse of the mapping in copyFrom.
        member.setId(getItemId());

        return member;
    }

}
