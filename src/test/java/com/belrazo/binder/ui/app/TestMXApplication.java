package com.belrazo.binder.ui.app;

import com.belrazo.binder.transport.Reactor;

/**
 * The program's Application for tests (robolectric.properties). Robolectric gives each test a new
 * Application while the older client's Reactor singleton lives on: when the Application ends, the
 * Reactor leaves it, so that the next test's session can take its own.
 */
public class TestMXApplication extends MXApplication {
    @Override
    public void onTerminate() {
        super.onTerminate();
        Reactor.getInstance().setContext(null);
    }
}
