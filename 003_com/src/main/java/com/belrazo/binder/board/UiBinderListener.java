package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

/**
 * Wraps a ModelListener and relays each of its callbacks through MainThreadExecutor. The wrapper
 * adds no filtering of its own; every method posts one task that carries the original arguments.
 */
public class UiBinderListener implements ModelListener {

    /**
     * Assigned only by the constructor and setListener. Every posted task reads it when the task
     * runs, not when it was posted.
     */
    private ModelListener listener = null;

    public UiBinderListener(final ModelListener l) {
        // May be null; all callbacks then return without posting anything.
        listener = l;
    }

    /**
     * the callback method, when a participant is added.
     * @param member ContactProfile the profile of added participant.
     */
    @Override
    public void onMemberAdded(final ContactProfile member) {
        // Skips creating and posting a task when nobody is listening. Such events are lost; a
        // listener set later does not get them replayed.
        if (this.listener == null)
            return;

        // The delegate is never called from this method itself, only from inside the posted task.
        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The listener can be replaced or cleared through setListener after the task was
                // posted, so it is tested again here.
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onMemberAdded(member);
            }
        });
    }

    /**
     * the callback method, when a participant is removed.
     * @param member ContactProfile the profile of deleted participant.
     */
    @Override
    public void onMemberRemoved(final ContactProfile member) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onMemberRemoved(member);
            }
        });
    }

    /**
     * the callback method, when a participant is modified.
     * @param member ContactProfile the profile of modified participant.
     */
    @Override
    public void onMemberUpdated(final ContactProfile member) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onMemberUpdated(member);
            }
        });
    }

    /**
     * the callback method, when an item is added.
     * @param board BoardItem3 the added item.
     */
    @Override
    public void onBinderAdded(final BoardItem3 board) {
        // board is captured by reference. If the caller changes the item before the task runs, the
        // delegate sees the changed state.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderAdded(board);
            }
        });
    }

    /**
     * the callback method, when an item is removed.
     * @param board BoardItem3 the removed item.
     */
    @Override
    public void onBinderRemoved(final BoardItem3 board) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderRemoved(board);
            }
        });

    }

    /**
     * the callback method, when an item is modified.
     * @param board BoardItem3 the modified item.
     */
    @Override
    public void onBinderUpdated(final BoardItem3 board) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderUpdated(board);
            }
        });
    }

    /**
     * the callback method, when the status of a participant is changed.
     * @param val ContactProfile the related participant.
     * @param status String the description.
     */
    @Override
    public void onMemberStatusChanged(final ContactProfile val, final String status) {
        // Both arguments travel unchanged; status is neither parsed nor checked here, and a null
        // value is forwarded as is.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onMemberStatusChanged(val, status);
            }
        });
    }

    /**
     * the callback method, notifying a detailed error.
     * @param code int the error code
     * @param reason String the description.
     * @param jsonResponse String the response.
     */
    @Override
    public void onBinderActionError(final int code, final String reason, final String jsonResponse) {
        // jsonResponse is forwarded as an opaque string. No parsing happens in this wrapper, so
        // malformed text reaches the delegate unchanged.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderActionError(code, reason, jsonResponse);
            }
        });
    }

    /**
     * the callback method, notifying that it is closed.
     * @param member the related participant.
     */
    @Override
    public void onContactDeleted(final ContactProfile member) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onContactDeleted(member);
            }
        });
    }

    /**
     * the callback method, notifying an error.
     * @param code int the error code
     * @param reason String the description.
     */
    @Override
    public void onBinderError(final int code, final String reason) {
        // code is an int copied at call time, so the delegate gets the value from the moment of
        // the call even though it runs inside a later task.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderError(code, reason);
            }
        });
    }

    /**
     * the callback method, notifying that it is locked.
     * @param val ContactProfile the related participant.
     */
    @Override
    public void onMemberRestored(final ContactProfile val) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onMemberRestored(val);
            }
        });
    }

    /**
     * the callback method, notifying a warning.
     * @param code int the warning code.
     * @param reason String warning message.
     */
    @Override
    public void onRefreshError(final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onRefreshError(code, reason);
            }
        });
    }

    /**
     * the callback method, a message is updated.
     * @param item BoardItem3 the updated message.
     * @param status String the description message.
     */
    @Override
    public void onBinderRenamed(final BoardItem3 item, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderRenamed(item, status);
            }
        });
    }

    /**
     * the callback method, notifying a failure.
     * @param code the failure code.
     * @param reason String the failure message.
     * @param status String the status.
     */
    @Override
    public void onMemberActionFailed(final int code, final String reason, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onMemberActionFailed(code, reason, status);
            }
        });
    }

    /**
     * the callback method, notifying that refresh operation is failed.
     */
    @Override
    public void onRefreshFailed() {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onRefreshFailed();
            }
        });
    }

    /**
     * the callback method, notifying that the operation is cancelled.
     * @param code the cancelled code.
     * @param reason the cancelled message.
     */
    @Override
    public void onMemberError(final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onMemberError(code, reason);
            }
        });
    }

    /**
     * the callback method, notifying message is deleted.
     * @param item BoardItem3 the deleted message.
     */
    @Override
    public void onBinderSelected(final BoardItem3 item) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderSelected(item);
            }
        });
    }

    /**
     * the callback method, notifying that it is archived.
     * @param item ContactProfile the related participant.
     */
    @Override
    public void onMemberFavorited(final ContactProfile item) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onMemberFavorited(item);
            }
        });
    }

    /**
     * the callback method, when a named result arrives.
     * @param email String the email address related with this event.
     * @param state EmailContactState the result.
     */
    @Override
    public void onEmailContactStateChanged(final String email,
                                  final BinderTypes.EmailContactState state) {
        // email and state are passed through untouched; a null in either is forwarded, not
        // rejected.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onEmailContactStateChanged(email, state);
            }
        });
    }

    /**
     * Relays notifyNamedProgress. total is forwarded as given with no range check, so zero or
     * negative values reach the delegate unchanged.
     */
    @Override
    public void onEmailContactStateUpdated(final String email, final int total,
                                    final BinderTypes.EmailContactState state) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onEmailContactStateUpdated(email, total, state);
            }
        });
    }

    /**
     * Relays a sent message under the same rules as the other callbacks here: nothing is posted
     * while the listener is null, and the field is checked again when the task runs.
     */
    @Override
    public void onBinderCreated(final BoardItem3 item) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderCreated(item);
            }
        });
    }

    /**
     * the callback method, when a page is added recently.
     * @param item the page is added.
     */
    @Override
    public void onItemAdded(final BoardItem item) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onItemAdded(item);
            }
        });
    }

    /**
     * the callback method, notifying a page is changed.
     * @param item the changed page.
     * @param code the status code of changed.
     * @param reason the event description.
     */
    @Override
    public void onTodoCreateFailed(final BoardItem item, final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onTodoCreateFailed(item, code, reason);
            }
        });
    }

    /**
     * the callback method, notifying a page is removed.
     * @param item BoardItem the removed page.
     */
    @Override
    public void onItemRemoved(final BoardItem item) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onItemRemoved(item);
            }
        });
    }

    /**
     * the callback method, notifying a page is on error.
     * @param item the page.
     * @param code the status code of error.
     * @param reason the status message.
     */
    @Override
    public void onTodoUpdateFailed(final BoardItem item, final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onTodoUpdateFailed(item, code, reason);
            }
        });
    }

    /**
     * the callback method, notifying a member is added.
     * @param member the added member.
     */
    @Override
    public void onGroupAdded(final BinderGroup member) {
        // Separate from onMemberAdded, which carries a ContactProfile; each event goes only to its
        // own delegate method.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupAdded(member);
            }
        });
    }

    /**
     * the callback method, notifying a member is removed.
     * @param member BinderGroup the removed member.
     */
    @Override
    public void onGroupRemoved(final BinderGroup member) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupRemoved(member);
            }
        });
    }

    /**
     * the callback method, notifying a member is updated.
     * @param member BinderGroup the updated member.
     */
    @Override
    public void onGroupUpdated(final BinderGroup member) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupUpdated(member);
            }
        });
    }

    /**
     * the callback method, notifying a member is joined.
     * @param member BinderGroup the joined member.
     */
    @Override
    public void onGroupSelected(final BinderGroup member) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupSelected(member);
            }
        });
    }

    /**
     * the callback method, notifying a status.
     * @param code the status code.
     * @param status the status message.
     */
    @Override
    public void onLoadError(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onLoadError(code, status);
            }
        });
    }

    /**
     * the callback method, notifying a member is invited.
     * @param tape BinderGroup the invited member.
     */
    @Override
    public void onGroupCreated(final BinderGroup tape) {
        // tape is forwarded to notifyMemberInvited as the same reference, with no check for null.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupCreated(tape);
            }
        });
    }

    /**
     * the callback method, notifying a member is on error.
     * @param tape the member.
     * @param code the status code of error.
     * @param reason the status message.
     */
    @Override
    public void onGroupAddFailed(final BinderGroup tape, final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupAddFailed(tape, code, reason);
            }
        });
    }

    /**
     * the callback method, notifying a member is left.
     */
    @Override
    public void onGroupDeleted(final BinderGroup tape) {
        // Like the other member events, this posts one task and leaves all handling to the
        // delegate.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupDeleted(tape);
            }
        });
    }

    /**
     * the callback method, notifying a member has failure.
     * @param tape BinderGroup the member.
     * @param code the status code of failure.
     * @param reason the status message.
     */
    @Override
    public void onGroupRemoveFailed(final BinderGroup tape, final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupRemoveFailed(tape, code, reason);
            }
        });
    }

    /**
     * the callback method, notifying a member's message is refreshed.
     * @param message the message item need be refreshed.
     * @param tape BinderGroup the member.
     */
    @Override
    public void onBinderGroupChanged(final BoardItem3 message, final BinderGroup tape) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderGroupChanged(message, tape);
            }
        });
    }

    /**
     * the callback method, notifying a member's message is removed.
     * @param message the message item need be removed.
     * @param tape BinderGroup the member.
     */
    @Override
    public void onBinderGroupRemoved(final BoardItem3 message, final BinderGroup tape) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderGroupRemoved(message, tape);
            }
        });
    }

    /**
     * the callback method, notifying a member's message is updated.
     * @param message the message item need be updated.
     * @param tape BinderGroup the member.
     */
    @Override
    public void onBinderGroupUpdated(final BoardItem3 message, final BinderGroup tape) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onBinderGroupUpdated(message, tape);
            }
        });
    }

    /**
     * the callback method, notifying that the refresh operation is finished.
     */
    @Override
    public void onRefreshed() {
        // onRefreshed and onRefreshFailed are relayed independently; this wrapper does not pair
        // them or track whether a refresh is in progress.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onRefreshed();
            }
        });
    }

    /**
     * the callback method, notifying that the operation is aborted.
     * @param code the error code.
     * @param reason String the error message.
     */
    @Override
    public void onGroupError(final int code, final String reason) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiBinderListener.this.listener != null)
                    UiBinderListener.this.listener.onGroupError(code, reason);
            }
        });
    }

    /**
     * Takes effect for tasks already queued, since they read the field when they run. Passing null
     * drops both queued and future events.
     */
    public void setListener(ModelListener listener) {
        this.listener = listener;
    }
}
