package com.belrazo.binder.event;

/**
 * Class that represents user events
 *
 */
public class UserEvent extends Event {

    /**
     * The code alone identifies the event kind; any other data goes through Event's setters.
     */
    public UserEvent(int code) {
        super(code);
    }
}
