/*
 * Describes a pin by reading its base object type, base object, feed and actor from stored
 * properties, caching each in a field after the first non-empty read. The creation time is read
 * fresh on every call.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

public class PinObject extends EntityBase {
    private String pinBaseObjectType;
    private String pinBaseObject;
    private String pinFeed;
    private String pinActor;

    public PinObject() {
    }

    public PinObject(String objectId, String id) {
        super(objectId, id);
    }

    public String getPinBaseObjectType() {
        // An empty result is not cached, so the property is re-read on later calls until it is
        // non-empty; the other three cached getters follow the same rule.
        if (TextUtils.isEmpty(pinBaseObjectType))
            pinBaseObjectType = getProperty("base_object_type");
        return pinBaseObjectType;
    }

    public String getPinBaseObject() {
        if (TextUtils.isEmpty(pinBaseObject))
            pinBaseObject = getProperty("base_object");
        return pinBaseObject;
    }

    public String getPinFeed() {
        if (TextUtils.isEmpty(pinFeed))
            pinFeed = getProperty("feed");
        return pinFeed;
    }

    public String getPinActor() {
        if (TextUtils.isEmpty(pinActor))
            pinActor = getProperty("actor");
        return pinActor;
    }

    public long getCreateTime() {
        return getPropertyLongValue("created_time");
    }
}
