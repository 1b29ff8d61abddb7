/*
 * Value object for a BinderObject that Parceler serialises as a bean. Beyond the inherited ids it
 * holds innerObjectId, which copyFrom sets and Parcel transport preserves. It converts back to a
 * BinderObject using only objectId and itemId.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderObject;

import org.parceler.Parcel;

/**
 * a VO class of BinderObject
 */
@Parcel(Parcel.Serialization.BEAN)
public class BinderObjectVO extends EntityVO {
    public static final String KEY = "BinderObjectVO";

    /**
     * This field is parcelled first by the BinderObjectVO wrapper.
     */
    private String innerObjectId;

    public BinderObjectVO() {
    }

    public String getInnerObjectId() {
        return innerObjectId;
    }

    public void setInnerObjectId(String innerObjectId) {
        this.innerObjectId = innerObjectId;
    }

    /**
     * innerObjectId is taken from the same getObjectId value as objectId, so right after copyFrom
     * the two are equal. They can differ only after setInnerObjectId or a Parcel read.
     */
    public void copyFrom(BinderObject binderObject) {
        setObjectId(binderObject.getObjectId());
        setItemId(binderObject.getId());
        setInnerObjectId(binderObject.getObjectId());
    }

    /**
     * innerObjectId is not passed to the entity, so only objectId and itemId survive this
     * conversion.
     */
    public BinderObject toBinderObject() {
        BinderObject binderObject = new BinderObject();
        binderObject.setObjectId(getObjectId());
        binderObject.setId(getItemId());
        return binderObject;
    }
}
