/*
 * Wraps one static Otto Bus that any thread may post to, together with the event types the meet
 * screens exchange over it. register and unregister keep a list of current subscribers, so each
 * object reaches the bus at most once and is unregistered only if it was registered. This lets
 * fragments call them from lifecycle methods without tracking their own state. Subscribers choose
 * events by subclass and then switch on the int type code.
 */
package com.belrazo.binder.livemeet;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.belrazo.binder.board.BoardItem2;

import java.util.ArrayList;

public final class MeetEventBus {
    /**
     * With ThreadEnforcer.ANY, handlers run on whatever thread posts, so a handler that touches
     * views depends on the poster's thread.
     */
    private final static Bus bus = new Bus(ThreadEnforcer.ANY);
    /**
     * Membership is checked with indexOf and remove, which compare by equals.
     */
    private static ArrayList<Object> registered = new ArrayList<Object>();

    private static Bus getBus() {
        return bus;
    }

    public static void post(Object obj) {
        getBus().post(obj);
    }

    public static void register(Object obj) {
        if (registered.indexOf(obj) == -1) {
            getBus().register(obj);
            registered.add(obj);
        }
    }

    public static void unregister(Object obj) {
        if (registered.indexOf(obj) != -1) {
            getBus().unregister(obj);
            registered.remove(obj);
        }
    }

    /**
     * Base for every event: an int type fixed at construction and an optional payload. The
     * subclasses differ only in the public fields they add.
     */
    private static class MeetEvent {
        private int type;
        private Object data;

        public void setData(Object data) {
            this.data = data;
        }

        public Object getData() {
            return this.data;
        }

        public int getType() {
            return type;
        }

        protected MeetEvent(int type) {
            this.type = type;
        }
    }
    
    public static class StateEvent  extends MeetEvent {
        public StateEvent(int type) {
            super(type);
        }
    }

    public static class RosterEvent extends MeetEvent {
        public BoardItem2 member;
        public Object extra;
        public RosterEvent(int type) {
            super(type);
        }
    }

    public static class PairEvent extends MeetEvent {
        public Object first;
        public Object second;
        public PairEvent(int type) {
            super(type);
        }
    }

    public static class TripleEvent extends MeetEvent {
        public Object first;
        public Object second;
        public Object third;
        public TripleEvent(int type) {
            super(type);
        }
    }

    public static class ChannelEvent extends MeetEvent {
        public Object left;
        public Object right;
        public ChannelEvent(int type) {
            super(type);
        }
    }

    public static class SimpleEvent extends MeetEvent {
        public SimpleEvent(int type) {
            super(type);
        }
    }

    public static class AudioEvent extends MeetEvent {
        public AudioEvent(int type) {
            super(type);
        }
    }
}
