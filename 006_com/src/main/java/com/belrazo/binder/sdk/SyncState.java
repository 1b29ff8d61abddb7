package com.belrazo.binder.sdk;

/**
 * Represents a synchronize state of an entity
 * <p>Package: com.belrazo.binder.sdk
 */
public enum SyncState {
    /**
     * Declaration order fixes each constant's ordinal, starting at zero for NONE.
     */
    NONE,

    READY,

    UPTODATE,

    MEET_UPTODATE
}
