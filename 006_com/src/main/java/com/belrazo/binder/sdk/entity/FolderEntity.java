package com.belrazo.binder.sdk.entity;

import com.belrazo.binder.entity.Entity;

/**
 * A folder of a binder, known by the binder's object id and the folder's item id.
 */
public final class FolderEntity extends Entity {

    public FolderEntity() {
        super();
    }
}
