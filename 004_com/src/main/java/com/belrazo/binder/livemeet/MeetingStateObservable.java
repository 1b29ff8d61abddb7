package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.PageTypes.MeetingState;

import java.util.Observable;

/**
 * Holds the latest meeting state. Observers read it through the getters, since notifyObservers
 * passes no argument.
 */
public class MeetingStateObservable extends Observable {
    private Page session;
    private MeetingState role;
    private long userId;

    public Page getSession() {
        return session;
    }

    public MeetingState getRole() {
        return role;
    }

    public long getUserId() {
        return userId;
    }

    public void update(Page session, MeetingState role, long userId) {
        this.session = session;
        this.role = role;
        this.userId = userId;

        // Without setChanged, notifyObservers does nothing. Observers run synchronously on the
        // calling thread.
        setChanged();
        notifyObservers();

    }
}
