/*
 * Callbacks for batches of created, updated and deleted objects.
 */
package com.belrazo.core;

import java.util.Collection;

public interface MXObjectsListener<T> {
    void onCreated(Collection<T> objects);

    void onUpdated(Collection<T> objects);

    void onDeleted(Collection<T> objects);
}
