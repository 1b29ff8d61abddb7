/*
 * Exposes the app-wide otto Bus, fetched once from EventBus.getInstance. It also defines SdkEvent,
 * which carries an int type and an untyped payload; LoginManager reads type 4101 events as OAuth
 * results.
 */
package com.belrazo.binder.login;

// holds the single event bus

public class EventBusHolder {

    private static final com.squareup.otto.Bus bus = com.belrazo.binder.EventBus.getInstance();

    public static com.squareup.otto.Bus getBus() {
        return bus;
    }

    public static class SdkEvent extends BaseEvent {
        public Object payload;

        public SdkEvent(int type) {
            super(type);
        }
    }

    private static class BaseEvent {
        private int type;

        public int getType() {
            return type;
        }

        protected BaseEvent(int type) {
            this.type = type;
        }
    }

}
