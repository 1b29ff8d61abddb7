/*
 * Holds the latest session page, video state and user id, and notifies registered observers each
 * time update replaces all three together.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.Page;
import com.belrazo.binder.board.BinderTypes.VideoState;

import java.util.Observable;

public class MeetingStateObservable extends Observable {
    private Page session;
    private VideoState role;
    private long userId;

    public Page getSession() {
        return session;
    }

    public VideoState getRole() {
        return role;
    }

    public long getUserId() {
        return userId;
    }

    public void update(Page session, VideoState role, long userId) {
        this.session = session;
        this.role = role;
        this.userId = userId;

        // Observable skips notifyObservers unless setChanged was called first, so the two calls
        // must stay in this order.
        setChanged();
        notifyObservers();

    }
}
