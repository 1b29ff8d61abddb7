/*
 * Value object for a BinderFeed that Parceler serialises as a bean. It converts to and from the
 * entity by copying objectId and by storing the entity's id as itemId.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFeed;

import org.parceler.Parcel;

/**
 * a VO class of BinderFeed
 */
@Parcel(Parcel.Serialization.BEAN)
public class BinderFeedVO extends EntityVO {
    public static final String KEY = "BinderFeedVO";

    public BinderFeedVO() {
    }

    /**
     * The entity's getId value lands in itemId, while objectId keeps its name on both sides.
     */
    public void copyFrom(BinderFeed binderFeed) {
        setObjectId(binderFeed.getObjectId());
        setItemId(binderFeed.getId());
    }

    public BinderFeed toBinderFeed() {
        BinderFeed binderFeed = new BinderFeed();
        binderFeed.setObjectId(getObjectId());
        binderFeed.setId(getItemId());
        return binderFeed;
    }
}
