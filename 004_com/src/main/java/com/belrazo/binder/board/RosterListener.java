package com.belrazo.binder.board;

/**
 * Roster callbacks of a live share session subscribed by key
 * ({@link LiveShareController#subscribe(RosterListener, String)}).
 */
public interface RosterListener {
    void onRosterJoined(Participant roster);
    void onRosterLeft(Participant roster);
    void onRosterNotFound();
    void onSessionEnded();
    void onError(int code, String message);
}
