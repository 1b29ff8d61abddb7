/*
 * Value object for a BinderFlow that Parceler serialises as a bean. It moves objectId unchanged,
 * and moves the entity's id to and from itemId, in both directions.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFlow;

import org.parceler.Parcel;

/**
 * a VO class of BinderFlow
 */
@Parcel(Parcel.Serialization.BEAN)
public class BinderFlowVO extends EntityVO {
    public static final String KEY = "BinderFlowVO";

    public BinderFlowVO() {
    }

    /**
     * The entity's getId value is stored as itemId. objectId is copied as is.
     */
    public void copyFrom(BinderFlow binderFlow) {
        setObjectId(binderFlow.getObjectId());
        setItemId(binderFlow.getId());
    }

    public BinderFlow toBinderFlow() {
        BinderFlow binderFlow = new BinderFlow();
        binderFlow.setObjectId(getObjectId());
        binderFlow.setId(getItemId());
        return binderFlow;
    }
}
