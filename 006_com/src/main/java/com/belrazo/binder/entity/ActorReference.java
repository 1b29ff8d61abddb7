package com.belrazo.binder.entity;

import org.apache.commons.lang3.StringUtils;

/**
 * An entity that has an actor
 * <p>Package: com.belrazo.binder.sdk.entity
 */

public class ActorReference extends Entity {
    private GroupMember actor;

    /**
     * The constructor
     */
    public ActorReference() {
        this(false);
    }

    private ActorReference(boolean offline) {
    }

    /**
     * The actor in the activity.
     *
     * @return The actor
     */
    public final GroupMember getActor() {
        String actorId = super.getStringProperty("actor");
        if (StringUtils.isNotEmpty(actorId)) {
            // The cached member is reused while its item ID still matches the actor property. A
            // changed ID builds a new one with this entity's object ID.
            if (actor == null || !StringUtils.equals(actor.getItemId(), actorId)) {
                actor = new GroupMember();
                actor.setItemId(actorId);
                actor.setObjectId(objectId);
            }
        } else {
            // With no actor ID a blank member is returned, never null.
            actor = new GroupMember();
        }
        return actor;
    }
}
