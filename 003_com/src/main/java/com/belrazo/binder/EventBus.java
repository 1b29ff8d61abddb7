/*
 * One Otto Bus for the whole app; ThreadEnforcer.ANY allows posting and registering from any
 * thread.
 */
package com.belrazo.binder;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Global EventBus instance.
 */
public final class EventBus {
    private static final Bus bus = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return bus;
    }
}
