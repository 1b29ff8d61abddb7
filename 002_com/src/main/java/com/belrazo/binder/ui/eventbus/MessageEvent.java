/*
 * Holds a what code, two int arguments and an object for posting on an event bus. Static obtain
 * overloads each fill a subset of these public fields.
 */
package com.belrazo.binder.ui.eventbus;

public class MessageEvent {
    public int what;
    public int arg1;
    public int arg2;
    public Object obj;

    /**
     * Each call allocates a new instance rather than reusing one. Fields that an overload does not
     * set keep their defaults, 0 for the ints and null for obj.
     */
    public static MessageEvent obtain() {
        return new MessageEvent();
    }

    public static MessageEvent obtain(int what) {
        MessageEvent event = MessageEvent.obtain();
        event.what = what;
        return event;
    }

    public static MessageEvent obtain(int what, Object obj) {
        MessageEvent event = MessageEvent.obtain();
        event.what = what;
        event.obj = obj;
        return event;
    }

    public static MessageEvent obtain(int what, int arg1, int arg2) {
        MessageEvent event = MessageEvent.obtain();
        event.what = what;
        event.arg1 = arg1;
        event.arg2 = arg2;
        return event;
    }

    public static MessageEvent obtain(int what, int arg1, int arg2, Object obj) {
        MessageEvent event = MessageEvent.obtain();
        event.what = what;
        event.arg1 = arg1;
        event.arg2 = arg2;
        event.obj = obj;
        return event;
    }
}
