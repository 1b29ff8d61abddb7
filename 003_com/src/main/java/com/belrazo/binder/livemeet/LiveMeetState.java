/*
 * Holds the latest page item, video state and timestamp; update replaces all three at once and
 * notifies registered java.util.Observer instances with no argument.
 */
package com.belrazo.binder.livemeet;

import com.belrazo.binder.board.PageItem;
import com.belrazo.binder.board.BinderTypes.VideoState;

import java.util.Observable;

public class LiveMeetState extends Observable {

    private PageItem session;

    private VideoState user;

    private long timestamp;

    public PageItem getSession() {
        return session;
    }

    public VideoState getUser() {
        return user;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void update(PageItem session, VideoState user, long timestamp) {
        this.session = session;
        this.user = user;
        this.timestamp = timestamp;
        // Without setChanged, notifyObservers would skip the observers.
        setChanged();
        notifyObservers();
    }
}
