/*
 * Keeps one process-wide Otto bus created with ThreadEnforcer.ANY, so registering and posting are
 * not tied to the main thread, plus TypedEvent, an integer-typed event that carries an untyped
 * payload object to subscribers.
 */
package com.belrazo.binder.login;

import com.squareup.otto.ThreadEnforcer;

/**
 * Holds global bus across different activities with the same process.
 */

public class BusHolder {

    private static final com.squareup.otto.Bus bus = new com.squareup.otto.Bus(ThreadEnforcer.ANY);

    public static com.squareup.otto.Bus getBus() {
        return bus;
    }

    private static class TypedValue2 {
        private int type;

        public int getType() {
            return type;
        }

        protected TypedValue2(int type) {
            this.type = type;
        }
    }

    public static class TypedEvent extends TypedValue2 {

        public Object payload;

        public TypedEvent(int type) {
            super(type);
        }
    }
}
