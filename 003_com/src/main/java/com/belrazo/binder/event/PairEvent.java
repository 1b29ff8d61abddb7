package com.belrazo.binder.event;

/**
 * Class that represents events that could contain two objects
 *
 */
public class PairEvent extends Event {

    public Object first;
    public Object second;

    /**
     * Leaves extra null; first and second always start null and are set directly by callers.
     */
    public PairEvent(int code) {
        this(code, null);
    }

    public PairEvent(int code, Object extra) {
        super(code);
        setExtra(extra);
    }
}
