package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

/**
 * Relays XeCallback events through MainThreadExecutor. Unlike the other wrappers it has no
 * setListener, so the delegate is fixed at construction.
 */
public class UiSessionListener implements XeCallback {
    private XeCallback listener = null;

    public UiSessionListener(XeCallback l) {
        // The field is assigned only here, so passing null makes every callback a no-op for this
        // object's lifetime.
        listener = l;
    }

    /**
     * the callback method, notifying an error.
     * @param code int the error code.
     * @param status String the error message.
     */
    @Override
    public void onError(final int code, final String status) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiSessionListener.this.listener != null)
                    UiSessionListener.this.listener.onError(code, status);
            }
        });
    }

    /**
     * the callback method, notifying that a callback is added.
     * @param callback BoardItem2 the new callback.
     */
    @Override
    public void onCallbackAdded(final BoardItem2 callback) {
        // callback is passed by reference, so the delegate sees its state at the time the task
        // runs.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiSessionListener.this.listener != null)
                    UiSessionListener.this.listener.onCallbackAdded(callback);
            }
        });
    }

    /**
     * the callback method, notifying that a callback is removed.
     * @param callback BoardItem2 the removed callback.
     */
    @Override
    public void onCallbackRemoved(final BoardItem2 callback) {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiSessionListener.this.listener != null)
                    UiSessionListener.this.listener.onCallbackRemoved(callback);
            }
        });
    }

    /**
     * the callback method, notifying that the callbacks are done.
     */
    @Override
    public void onCallbackDone() {
        // With no arguments to capture, the task only checks the listener and forwards the call.
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiSessionListener.this.listener != null)
                    UiSessionListener.this.listener.onCallbackDone();
            }
        });
    }

    /**
     * the callback method, notifying that the callbacks are reset.
     */
    @Override
    public void onCallbackReset() {
        if (this.listener == null)
            return;

        MainThreadExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (UiSessionListener.this.listener != null)
                    UiSessionListener.this.listener.onCallbackReset();
            }
        });
    }
}
