package com.belrazo.binder.entity;

/**
 * An abstract entity that has a sequence
 * <p>Package: com.belrazo.binder.sdk.entity
 */
public abstract class SequencedEntity extends Entity {

    /**
     * The sequence ID of this entity's object
     *
     * @return The sequence ID of the entity
     */
    public final long getSequence() {
        // Returns 0 when no SDK is attached, as getLongProperty does.
        return getLongProperty("sequence");
    }
}
