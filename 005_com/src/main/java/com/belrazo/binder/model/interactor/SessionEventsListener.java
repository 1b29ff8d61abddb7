/*
 * Bridges LiveSessionEvents callbacks to the listeners held on LiveSessionInteractorImpl. Each
 * handler logs, most also post a server log, some update the implementation's state, and then the
 * event is forwarded if the matching listener is non-null. The listeners are read from the
 * implementation at each event, so changing them there affects the next event. Session end goes
 * through the save-files listener first whenever one is set.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.util.Log;

class SessionEventsListener implements LiveSessionEvents.OnSessionEventListener {
    final LiveSessionInteractorImpl impl;

    SessionEventsListener(LiveSessionInteractorImpl impl) {
        this.impl = impl;
    }

    public void onSessionReady() {
        Log.w(LiveSessionInteractorImpl.logTag , "subscribeEvents->onSessionReady");
        // Rosters are subscribed and pages fetched with a null callback before the listener hears
        // of readiness; it receives meetKey.
        this.impl.postServerLog(LiveSessionInteractorImpl.logTag , "onSessionReady retrieve pages");
        this.impl.subscribeRosters();
        this.impl.retrievePages(null);
        if (this.impl.sessionEventListener != null) {
            this.impl.sessionEventListener.onSessionReady(this.impl.meetKey);
        }

    }

    /**
     * This spelling receives the event; it is forwarded as onSessionTimeElapsed with the seconds
     * unchanged.
     */
    public void onSessionTimeEasped(long seconds) {
        Log.w(LiveSessionInteractorImpl.logTag , "onSessionTimeElapsed timeInSeconds=" + seconds);
        this.impl.postServerLog(LiveSessionInteractorImpl.logTag , "onSessionTimeEasped timeInSeconds=" + seconds);

        if (this.impl.sessionEventListener != null) {
            this.impl.sessionEventListener.onSessionTimeElapsed(seconds);
        }

    }

    public void onSessionUpdated() {
        Log.w(LiveSessionInteractorImpl.logTag , "onSessionUpdated ");
        if (this.impl.sessionEventListener != null) {
            this.impl.sessionEventListener.onSessionUpdated();
        }

    }

    public void onSessionExpired() {
        Log.w(LiveSessionInteractorImpl.logTag , "onSessionExpired ");
        this.impl.postServerLog(LiveSessionInteractorImpl.logTag , "onSessionExpired");
        if (this.impl.sessionEventListener != null) {
            this.impl.sessionEventListener.onSessionExpired();
        }

    }

    public void onSessionEnded() {
        Log.w(LiveSessionInteractorImpl.logTag , "onSessionEnded ");
        this.impl.postServerLog(LiveSessionInteractorImpl.logTag , "onSessionEnded");
        // The handler is stored on the implementation as well as passed to the listener;
        // onSessionEnded is then delayed until the handler gets true.
        if (this.impl.saveMeetFilesListener != null) {
            this.impl.saveMeetFilesHandler = new SaveFilesResultHandler(this);
            this.impl.saveMeetFilesListener.onSaveMeetFiles(this.impl.getSessionKey() , this.impl.saveMeetFilesHandler);
        } else if (this.impl.sessionEventListener != null) {
            this.impl.sessionEventListener.onSessionEnded();
        }

    }

    public void onPresenterChange() {
        // The log policy gets the current presenter flag before the server log is posted.
        this.impl.serverLogPolicy.setPresenter(this.impl.isPresenter());
        this.impl.postServerLog(LiveSessionInteractorImpl.logTag , "onPresenterChange");
        if (this.impl.rosterEventsListener != null) {
            this.impl.rosterEventsListener.onPresenterChanged();
        }
    }

    @Override
    public void onHostChange() {
        // The host flag is refreshed in the log policy the same way presenter changes are.
        this.impl.serverLogPolicy.setHost(this.impl.isHost());
        this.impl.postServerLog(LiveSessionInteractorImpl.logTag , "onPresenterChange");
        if (this.impl.rosterEventsListener != null) {
            this.impl.rosterEventsListener.onHostChanged();
        }
    }

    @Override
    public void onSessionLockStateChange() {
        this.impl.postServerLog(LiveSessionInteractorImpl.logTag, "onSessionLockStateChange");
        if (this.impl.sessionEventListener != null) {
            this.impl.sessionEventListener.onSessionLockStateChange();
        }
    }
}
