/*
 * Parcelable holder for a MeetBinderObject's object id. copyFrom builds a new VO with only
 * objectId set, leaving itemId at its default, and toMeetBinderObject wraps that id back into a
 * MeetBinderObject.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.MeetBinderObject;

import org.parceler.Parcel;

@Parcel(Parcel.Serialization.BEAN)
public class MeetBinderObjectVO extends EntityVO {
    public static final String KEY = "MeetBinderObjectVO";

    public static MeetBinderObjectVO copyFrom(MeetBinderObject binderObject) {
        MeetBinderObjectVO vo = new MeetBinderObjectVO();
        vo.setObjectId(binderObject.getObjectId());
        return vo;
    }

    public MeetBinderObject toMeetBinderObject() {
        return new MeetBinderObject(getObjectId());
    }
}
