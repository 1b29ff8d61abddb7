/*
 * Describes one event posted on the event bus: a fixed id and source set at construction, plus two
 * public int arguments and an optional object payload. Each obtain overload fills in defaults (0
 * for the ints, null for the payload) and delegates to the five-argument form, which builds a new
 * instance on every call.
 */
package com.belrazo.binder.ui.eventbus;

public class CoreEvent {

    /**
     * Event ids are offset from this base, so EVENT_PLAY_AUDIO is 503.
     */
    public static final int CORE_EVENT_BASE = 500;

    public static final int EVENT_SINGLE_TAP_CONFIRMED = CORE_EVENT_BASE + 1;

    public static final int EVENT_PLAY_VIDEO = CORE_EVENT_BASE + 2;

    public static final int EVENT_PLAY_AUDIO = CORE_EVENT_BASE + 3;

    /**
     * The object that posted this event.
     */
    private Object source;

    /**
     * Event id
     */
    private int id;

    /**
     * Unlike id and source, these payload fields stay public and writable after obtain returns.
     */
    public int arg1;

    public int arg2;

    public Object obj;

    /**
     * Constructor of CoreEvent. You should use obtain() to create a CoreEvent instead.
     */
    private CoreEvent(Object source, int id) {
        this.source = source;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * The object that posted this event.
     */
    public Object getSource() {
        return source;
    }

    public static CoreEvent obtain(Object source, int id) {
        return obtain(source, id, null);
    }

    public static CoreEvent obtain(Object source, int id, Object obj) {
        return obtain(source, id, 0, 0, obj);
    }

    public static CoreEvent obtain(Object source, int id, int arg1, int arg2) {
        return obtain(source, id, arg1, arg2, null);
    }

    /**
     * For example, obtain(src, EVENT_PLAY_VIDEO, obj) reaches here with arg1 and arg2 both 0.
     */
    public static CoreEvent obtain(Object source, int id, int arg1, int arg2, Object obj) {
        CoreEvent event = new CoreEvent(source, id);
        event.arg1 = arg1;
        event.arg2 = arg2;
        event.obj = obj;

        return event;
    }
}
