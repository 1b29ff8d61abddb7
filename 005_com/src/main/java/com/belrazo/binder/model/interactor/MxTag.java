/*
 * Tag entity that reads its key, value, sequence and update time from stored properties.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * Tag entity
 */
public class MxTag extends EntityBase {

    private long cachedSequence = 0;

    public String getKey() {
        return getProperty("key");
    }

    public String getValue() {
        return getProperty("value");
    }

    /**
     * The sequence is read once and cached; a stored value of 0 leaves the cache unset, so it is
     * read again on every call.
     */
    public long getSequence() {
        if (cachedSequence == 0)
            cachedSequence = getPropertyLongValue("sequence");
        return cachedSequence;
    }

    public long getUpdatedTime() {
        return getPropertyLongValue("updated_time");
    }
}
