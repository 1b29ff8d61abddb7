package com.belrazo.binder.entity;

/**
 * A Null Entity
 */
public final class NullEntity extends Entity {

    /**
     * Starts with empty object and item IDs, like every base entity.
     */
    public NullEntity() {
        super();
    }
}
