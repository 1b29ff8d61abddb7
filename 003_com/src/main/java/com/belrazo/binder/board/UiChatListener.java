package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

/**
 * Wraps a ChatListener and hands every callback to MainThreadExecutor instead of calling the
 * wrapped listener directly. Nothing is handled here; each method only forwards its arguments
 * unchanged.
 */
public class UiChatListener implements ChatListener
{
    /**
     * Read again inside every posted task, so a change made through setListener also affects
     * events already queued.
     */
    private ChatListener listener = null;

    public UiChatListener(final ChatListener l) {
        // A null listener is accepted; callbacks are then dropped until setListener supplies one.
        listener = l;
    }

    public void setListener(final ChatListener l) {
        // Setting null stops delivery of events whose tasks have not run yet; a new listener
        // receives events posted before the swap.
        this.listener = l;
    }

    /**
     * The callback method, notify when a message is added recently.
     * @param board the message added recently.
     */
    @Override
    public void onMemberAdded(final BoardItem3 board) {
        // Events arriving while no listener is set are discarded, not buffered, so a listener set
        // later never sees them.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Checked again because the field may have been cleared between posting and
                // running this task.
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMemberAdded(board);
            }
        });

    }

    /**
     * The callback method, notify when a message is removed.
     * @param board the message removed recently.
     */
    @Override
    public void onMemberRemoved(final BoardItem3 board) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMemberRemoved(board);
            }
        });
    }

    /**
     * The callback method, notifying that a message is updated.
     * @param board the modified message.
     */
    @Override
    public void onMemberUpdated(final BoardItem3 board) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMemberUpdated(board);
            }
        });
    }

    /**
     * the callback method, notifying that it is started.
     */
    @Override
    public void onMeetUpdated() {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMeetUpdated();
            }
        });
    }

    /**
     * The callback method, notifying an error.
     * @param code int the error code.
     * @param reason String error message.
     */
    @Override
    public void onMeetUpdateFailed(final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMeetUpdateFailed(code, reason);
            }
        });
    }

    /**
     * the callback method, notifying that it is stopped.
     */
    @Override
    public void onMembersUpdated() {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMembersUpdated();
            }
        });
    }

    /**
     * The callback method, notifying a warning.
     * @param code int the warning code.
     * @param reason String warning message.
     */
    @Override
    public void onMembersUpdateFailed(final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMembersUpdateFailed(code, reason);
            }
        });
    }

    /**
     * The callback method, notify when a message is deleted.
     * @param item the deleted message.
     */
    @Override
    public void onMeetScheduled(final BoardItem3 item) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMeetScheduled(item);
            }
        });

    }

    /**
     * Forwards a per-message error. item is passed as the same reference, so the delegate sees the
     * item as it is when the task runs, not as it was when the error was raised.
     */
    @Override
    public void onMeetScheduleFailed(final BoardItem3 item, final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiChatListener.this.listener != null)
                    UiChatListener.this.listener.onMeetScheduleFailed(item, code, reason);
            }
        });
    }
}
