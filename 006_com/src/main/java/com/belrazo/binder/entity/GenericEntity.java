/*
 * A concrete entity with no members beyond those of its base class.
 */
package com.belrazo.binder.entity;

/**
 * A generic entity
 */
public final class GenericEntity extends Entity {

    public GenericEntity() {
        super();
    }

}
