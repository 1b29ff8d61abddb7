package com.belrazo.binder.ui.eventbus;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The screens' shared Otto bus: events of the ui.eventbus package (ActionEvent, MessageEvent, …)
 * are posted on it and reach the methods marked with Otto's Subscribe.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
    }
}
