/*
 * Adds an onInit callback for a batch to MXObjectsListener.
 */
package com.belrazo.core;

import java.util.Collection;

public interface MXObjectsListener2<T> extends MXObjectsListener<T> {
    void onInit(Collection<T> objects);

}
