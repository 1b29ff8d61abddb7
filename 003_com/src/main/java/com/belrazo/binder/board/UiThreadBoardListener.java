/*
 * Forwards each UserProfileListener callback to the wrapped listener by posting it through
 * MainThreadExecutor, so the caller returns before delivery. All callbacks share the listener
 * field with setListener and read it inside the Runnable. The listener set at run time, not at
 * posting time, therefore receives the event, and a null listener at that point drops it.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

/**
 * This Listener always receive callback run on main thread
 */
public class UiThreadBoardListener implements UserProfileListener {
    /**
     * Null is allowed and silences delivery; it is replaced through setListener.
     */
    private UserProfileListener listener = null;
    public UiThreadBoardListener(UserProfileListener listener) {
        this.listener = listener;
    }


    @Override
    public void onLogoutSucceeded() {
        // The early exit avoids posting when no listener is set; the Runnable checks again in case
        // the listener was cleared after posting.
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onLogoutSucceeded();
            }
        });
    }

    @Override
    public void onUpdateEmailFailed(final int Code, final String Msg) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onUpdateEmailFailed(Code, Msg);
            }
        });
    }

    @Override
    public void onResendSucceeded() {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResendSucceeded();
            }
        });
    }

    @Override
    public void onResendFailed(final int Code, final String Msg) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onResendFailed(Code, Msg);
            }
        });
    }
    /**
     * Follows the same check, post and re-check pattern; a callback without arguments needs no
     * captured locals.
     */
    @Override
    public void onJoinSucceeded() {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onJoinSucceeded();
            }
        });


    }
    @Override
    public void onCapLoaded(final UserProfile profile) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onCapLoaded(profile);
            }
        });
    }
    @Override
    public void onJoinFailed(final int code, final String msg) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onJoinFailed(code, msg);
            }
        });
    }

    /**
     * lastChanegd is passed through unchanged alongside profileId and picture; this wrapper
     * neither compares nor stores it.
     */
    @Override
    public void onPictureUpdated(final String profileId, final String picture, final long lastChanegd) {
        if (listener == null)
            return;
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onPictureUpdated(profileId, picture, lastChanegd);
            }
        });
    }

    /**
     * Unlike the other callbacks here, no check comes before the post, so a Runnable is queued
     * even when no listener is set; the check inside run then discards the event.
     */
    @Override
    public void onLogoutFailed(final int Code, final String Msg) {
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onLogoutFailed(Code, Msg);
            }
        });
    }

    /**
     * Also retargets events already posted but not yet run, since each Runnable reads the field
     * when it executes.
     */
    public void setListener(UserProfileListener listener) {
        this.listener = listener;
    }
}
