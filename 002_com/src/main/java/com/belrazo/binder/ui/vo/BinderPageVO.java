/*
 * Value object for a BinderPage that Parceler serialises as a bean. It copies objectId directly
 * and maps the entity's id to and from itemId.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderPage;

import org.parceler.Parcel;

/**
 * a VO class of BinderPage
 */
@Parcel(Parcel.Serialization.BEAN)
public class BinderPageVO extends EntityVO {
    public static final String KEY = "BinderPageVO";

    public BinderPageVO() {
    }

    /**
     * The entity's getId value becomes itemId, while objectId keeps its name.
     */
    public void copyFrom(BinderPage binderPage) {
        setObjectId(binderPage.getObjectId());
        setItemId(binderPage.getId());
    }

    public BinderPage toBinderPage() {
        BinderPage binderPage = new BinderPage();
        binderPage.setObjectId(getObjectId());
        binderPage.setId(getItemId());
        return binderPage;
    }
}
