package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

/**
 * Hands the roster notifications of a subscribed live share session to a RosterListener on the
 * main thread.
 */
public class RosterListenerAdapter implements RosterListener {
    private RosterListener listener = null;

    public RosterListenerAdapter(RosterListener listener) {
        this.listener = listener;
    }

    @Override
    public void onRosterJoined(final Participant roster) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRosterJoined(roster);
                }
            }
        });
    }

    @Override
    public void onRosterLeft(final Participant roster) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRosterLeft(roster);
                }
            }
        });
    }

    @Override
    public void onRosterNotFound() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRosterNotFound();
                }
            }
        });
    }

    @Override
    public void onSessionEnded() {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSessionEnded();
                }
            }
        });
    }

    @Override
    public void onError(final int code, final String message) {
        if (listener == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(code, message);
                }
            }
        });
    }
}
