/*
 * Event subtype that only forwards its code to the base constructor.
 */
package com.belrazo.binder.event;

public class TaskEvent extends Event {

    public TaskEvent(int code) {
        super(code);
    }
}
