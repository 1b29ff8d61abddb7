package com.belrazo.binder.cloud.storage;

/**
 * A cloud storage whose folders stay hidden until it is unlocked (for example with a passcode).
 */
public interface SecuredStorage {
    boolean isFolderVisible();

    void unlock();
}
