package com.belrazo.binder.event;

/**
 * Class that represents page events
 *
 */
public class PageEvent extends Event {

    /**
     * The code alone identifies the event kind; payload, extra, tag and label come from Event and
     * stay null until set.
     */
    public PageEvent(int code) {
        super(code);
    }
}
