package com.belrazo.binder.event;

/**
 * Class that represents binder and folders events
 *
 */
public class FolderEvent extends Event {

    /**
     * The code alone identifies the event kind; any other data goes through Event's setters.
     */
    public FolderEvent(int code) {
        super(code);
    }
}
