package com.belrazo.binder;

import com.d.a.b;
import com.d.a.l;

/**
 * Global EventBus instance.
 */
public final class EventBus {
    /**
     * One bus for the whole process; every getBus caller gets this same instance.
     */
    private static final b bus = new b(l.a);

    public static b getBus() {
        return bus;
    }
}
