/*
 * Declares a valid flag for a component that can be set and queried.
 */
package com.belrazo.meetsdk.internal;

public interface MxComponentValid {
    void setComponentValid(boolean valid);
    boolean isComponentValid();
}
