/*
 * Holds one process-wide Otto Bus whose ThreadEnforcer.ANY lets events be posted and handlers
 * registered from any thread.
 */
package com.belrazo.binder.ui.eventbus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

public final class CoreBusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }
    private CoreBusProvider() {
        // No instances.
    }
}
