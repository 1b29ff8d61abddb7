package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

import java.util.Map;

/**
 * Relays MemberListener events through MainThreadExecutor, posting one task per call with its
 * arguments passed through unchanged.
 */
public class UiStatusListener implements MemberListener {

    /**
     * Read once when a task is posted and again when it runs; setListener can change it in
     * between.
     */
    private MemberListener listener = null;

    public UiStatusListener(MemberListener l) {
        // Null is allowed and silences all callbacks until setListener provides a listener.
        listener = l;
    }

    /**
     * the callback method, notifying that a sync operation is started.
     */
    @Override
    public void onSyncStarted() {
        // Events raised while no listener is set are dropped rather than kept for a later
        // listener.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Covers a listener cleared through setListener after this task was posted but
                // before it ran.
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onSyncStarted();
            }
        });
    }

    /**
     * the callback method, notifying that a sync operation is finished.
     */
    @Override
    public void onSyncFinished() {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onSyncFinished();
            }
        });
    }

    /**
     * the callback method, when a member is updated.
     * @param code the code of status.
     * @param status String the status message.
     */
    @Override
    public void onMemberUpdated(final int code, final String status) {
        // code is copied, and status is the same String reference. String is immutable, so the
        // delegate sees exactly the values given here.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onMemberUpdated(code, status);
            }
        });
    }

    /**
     * the callback method, notifying that the refresh operation is started.
     */
    @Override
    public void onRefreshStarted() {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onRefreshStarted();
            }
        });
    }

    /**
     * the callback method, when somebody is removed.
     * @param code the code of status.
     * @param status String the status message.
     */
    @Override
    public void onMemberRemoved(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onMemberRemoved(code, status);
            }
        });
    }

    /**
     * the callback method, notifying that the refresh operation is finished.
     */
    @Override
    public void onRefreshFinished() {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onRefreshFinished();
            }
        });
    }

    /**
     * the callback method, somebody is invited.
     * @param code the code of status.
     * @param status String the status message.
     */
    @Override
    public void onMemberInvited(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onMemberInvited(code, status);
            }
        });
    }

    /**
     * the callback method, notifying that the data is cleared.
     */
    @Override
    public void onDataCleared() {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onDataCleared();
            }
        });
    }

    /**
     * the callback method, somebody is joined in.
     * @param code the code of status.
     * @param status String the status message.
     */
    @Override
    public void onMemberJoined(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onMemberJoined(code, status);
            }
        });
    }

    /**
     * the callback method, when any count is updated.
     */
    @Override
    public void onCountsUpdated(final Map<String, Long> stats) {
        // The map itself is handed over, not a snapshot. Entries the caller changes after this
        // call are what the delegate sees when the task runs.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onCountsUpdated(stats);
            }
        });
    }

    /**
     * the callback method, somebody has left.
     * @param code the code of status.
     * @param status String the status message.
     */
    @Override
    public void onMemberLeft(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onMemberLeft(code, status);
            }
        });
    }

    /**
     * the callback method, when any total is updated.
     */
    @Override
    public void onTotalsUpdated(final Map<String, Long> stats) {
        // stats reaches the delegate as the same Map reference; a null map is forwarded without a
        // check.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onTotalsUpdated(stats);
            }
        });
    }

    /**
     * the callback method, when somebody is suspended.
     * @param code the code of status.
     * @param status String the status message.
     */
    @Override
    public void onMemberSuspended(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onMemberSuspended(code, status);
            }
        });
    }

    /**
     * the callback method, when somebody is restored.
     * @param code the code of status.
     * @param status String the status message.
     */
    @Override
    public void onMemberRestored(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onMemberRestored(code, status);
            }
        });
    }

    /**
     * the callback method, any stat is updated.
     */
    @Override
    public void onStatsUpdated(final Map<String, Long> stats) {
        // No copy of stats is made. If a caller reuses one map for successive updates and changes
        // it before the earlier task runs, both tasks deliver its latest contents.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onStatsUpdated(stats);
            }
        });
    }

    /**
     * the callback method, notifying an error.
     */
    @Override
    public void onError() {
        // This onError takes no code or reason, so the task has nothing to capture and only checks
        // the listener.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onError();
            }
        });
    }

    /**
     * the callback method, somebody is deleted.
     * @param code the code of status.
     * @param status String the status message.
     */
    @Override
    public void onMemberDeleted(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiStatusListener.this.listener != null)
                    UiStatusListener.this.listener.onMemberDeleted(code, status);
            }
        });
    }

    public void setListener(MemberListener l) {
        // Swapping the listener redirects events already queued to the new one; setting null drops
        // them.
        this.listener = l;
    }
}
