package com.belrazo.binder;

import com.d.a.b;

/**
 * A single instance is created at class load and returned on every getBus call.
 */
public final class EventBusHolder {
    private static final b BUS = new b();

    public static b getBus() {
        return BUS;
    }
}
