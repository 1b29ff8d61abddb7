package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * What a screen hands on to find a model object again: the id of the object (binder, user, …)
 * that holds it and the item's own id.
 */
@Parcel(Parcel.Serialization.BEAN)
public class EntityVO {

    private String itemId;
    private String objectId;

    public EntityVO() {
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
