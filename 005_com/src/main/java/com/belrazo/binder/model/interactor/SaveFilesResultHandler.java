/*
 * Answers the save-files prompt raised when a session ends. The session listener hears
 * onSessionEnded only when the result is true and a listener is set on the implementation; a false
 * result ends the flow here without that event.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.util.Log;

class SaveFilesResultHandler implements LiveSessionInteractor.SaveMeetFilesHandler {
    final SessionEventsListener sessionEventsListener;

    SaveFilesResultHandler(SessionEventsListener sessionEventsListener) {
        this.sessionEventsListener = sessionEventsListener;
    }

    public void handle(boolean result) {
        Log.i(LiveSessionInteractorImpl.logTag , "SaveMeetFilesHandler: result={}" , Boolean.valueOf(result));
        if (!(this.sessionEventsListener.impl.sessionEventListener == null || !result)) {
            this.sessionEventsListener.impl.sessionEventListener.onSessionEnded();
        }
    }
}
