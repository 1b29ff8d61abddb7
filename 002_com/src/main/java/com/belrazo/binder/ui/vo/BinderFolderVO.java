/*
 * Value object for a BinderFolder that Parceler serialises as a bean. It copies objectId directly
 * and maps the entity's id onto itemId, both when filling itself from an entity and when building
 * a new entity.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFolder;

import org.parceler.Parcel;

/**
 * a VO class of BinderFolder
 */
@Parcel(Parcel.Serialization.BEAN)
public class BinderFolderVO extends EntityVO {
    public static final String KEY = "BinderFolderVO";

    public BinderFolderVO() {
    }

    /**
     * The entity's getId value goes into itemId, while objectId keeps its name.
     */
    public void copyFrom(BinderFolder binderFolder) {
        setObjectId(binderFolder.getObjectId());
        setItemId(binderFolder.getId());
    }

    public BinderFolder toBinderFolder() {
        BinderFolder binderFolder = new BinderFolder();
        binderFolder.setObjectId(getObjectId());
        binderFolder.setId(getItemId());
        return binderFolder;
    }
}
