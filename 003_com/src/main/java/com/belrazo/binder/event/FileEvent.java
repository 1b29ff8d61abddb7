package com.belrazo.binder.event;

/**
 * Class that represents file events
 *
 */
public class FileEvent extends Event {

    /**
     * The code alone identifies the event kind; any other data goes through Event's setters.
     */
    public FileEvent(int code) {
        super(code);
    }
}
