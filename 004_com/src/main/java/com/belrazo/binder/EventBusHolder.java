package com.belrazo.binder;

import com.squareup.otto.Bus;

/**
 * The app's one bus, {@link EventBus}, returned on every getBus call.
 */
public final class EventBusHolder {
    private static final Bus BUS = EventBus.getInstance();

    public static Bus getBus() {
        return BUS;
    }
}
