package com.belrazo.binder;

import com.squareup.otto.Bus;

/**
 * A single instance is created at class load and returned on every getBus call.
 */
public final class EventBusHolder {
    private static final Bus BUS = new Bus();

    public static Bus getBus() {
        return BUS;
    }
}
