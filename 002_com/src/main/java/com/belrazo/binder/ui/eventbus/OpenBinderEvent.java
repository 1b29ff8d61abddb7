/*
 * Carries one UserBinder as an event payload; the binder is set at construction and can be read or
 * replaced afterwards.
 */
package com.belrazo.binder.ui.eventbus;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * The event of Open a Binder
 */
public class OpenBinderEvent {
    private UserBinder binder;

    public OpenBinderEvent(UserBinder _binder) {
        binder = _binder;
    }

    public UserBinder getBinder() {
        return binder;
    }

    public void setBinder(UserBinder binder) {
        this.binder = binder;
    }
}
