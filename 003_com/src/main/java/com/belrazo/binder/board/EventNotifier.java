package com.belrazo.binder.board;

import java.util.Observable;

/**
 * Observable that marks itself changed and notifies in one call.
 */
public class EventNotifier extends Observable {
    /**
     * Constructor for {@link EventNotifier}
     */
    public EventNotifier() {

    }

    /**
     * Notify the observers the status changes
     *
     * @param notObject
     *            the notification object
     */
    public void notifyChanged(Object notObject) {
        // notifyObservers() does nothing unless the changed flag is set, and it clears the flag
        // again afterwards. This line is therefore required for every notification.
        super.setChanged();
        super.notifyObservers(notObject);
    }
}
