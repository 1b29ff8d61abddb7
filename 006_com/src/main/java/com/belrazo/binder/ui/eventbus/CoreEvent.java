package com.belrazo.binder.ui.eventbus;

public class CoreEvent {
    /**
     * Event ids are the base plus an offset, so they all start above 500.
     */
    public final static int CORE_EVENT_BASE = 500;
    public final static int EVENT_SINGLE_TAP_CONFIRMED = CORE_EVENT_BASE + 1;
    public final static int EVENT_PLAY_VIDEO = CORE_EVENT_BASE + 2;
    public final static int EVENT_PLAY_AUDIO = CORE_EVENT_BASE + 3;


    private Object mSource;
    private int mId;

    public Object obj;
    public int arg1;
    public int arg2;

    /**
     * Private, so instances come only from obtain(), which always creates a new event.
     */
    private CoreEvent(Object source, int id) {
        mSource = source;
        mId = id;
    }

    /**
     * Returns the identifier for this event.
     *
     * @return the identifier for this event
     */
    public int getId() {
        return mId;
    }

    /**
     * Returns the object on which the event initially occurred.
     *
     * @return the object on which the event initially occurred
     */
    public Object getSource() {
        return mSource;
    }

    public static CoreEvent obtain(Object sender, int eventId) {
        return obtain(sender, eventId, null);
    }

    public static CoreEvent obtain(Object sender, int eventId, Object o) {
        return obtain(sender, eventId, 0, 0, o);
    }

    public static CoreEvent obtain(Object sender, int eventId, int arg1, int arg2) {
        return obtain(sender, eventId, arg1, arg2, null);
    }

    /**
     * Every other overload ends here. Arguments that are not passed default to 0 for the ints and
     * null for obj.
     */
    public static CoreEvent obtain(Object sender, int eventId, int arg1, int arg2, Object o) {
        final CoreEvent event = new CoreEvent(sender, eventId);

        event.arg1 = arg1;
        event.arg2 = arg2;
        event.obj = o;

        return event;
    }
}
