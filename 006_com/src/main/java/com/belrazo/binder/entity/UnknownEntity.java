package com.belrazo.binder.entity;

/**
 * The entity for unknown type
 */
public final class UnknownEntity extends Entity {

    /**
     * Carries only the base fields; object and item IDs start as empty strings.
     */
    public UnknownEntity() {
        super();
    }
}
