/*
 * Adapts a ListListener so that each of its callbacks is handed to MainThreadExecutor instead of
 * running on the caller's thread. Every method follows the same pattern. It returns at once if no
 * delegate is held. Otherwise it wraps the same call, with the same arguments, in a Runnable and
 * posts it to the shared executor instance, which later runs the delegate's method. The wrapper
 * keeps no state except the delegate reference, so it adds no filtering, batching or reordering of
 * its own. The order in which the delegate sees calls depends on how the executor runs posted
 * runnables.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

/**
 * Forwards every listener call to the wrapped listener through a runnable posted on
 * MainThreadExecutor.
 *
 */

public class AsyncListenerWrapper implements ListListener {

    /**
     * The wrapped listener. It is set only by the constructor and may be null, in which case every
     * callback becomes a no-op that posts nothing.
     */
    private ListListener delegate = null;

    /**
     * Accepts null without complaint; a null listener only shows up later as callbacks that
     * silently do nothing.
     */
    public AsyncListenerWrapper(ListListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onRefresh() {
        // Checking before posting avoids queuing a runnable that could do no work when there is no
        // delegate.
        if (delegate == null)
            return;

        // Whether the delegate runs before post returns is up to MainThreadExecutor, so callers
        // should not assume onRefresh has been handled by the time this method returns.
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The field is read again when the runnable runs, on the executor's thread, rather
                // than reusing the value seen at posting time.
                if (delegate != null) {
                    delegate.onRefresh();
                }
            }
        });
    }

    @Override
    public void onMemberAdded(final MemberItem member) {
        if (delegate == null)
            return;

        // member is final so the anonymous Runnable can capture it. The delegate gets the same
        // object reference, so it sees any changes made to that object between posting and
        // running.
        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMemberAdded(member);
                }
            }
        });
    }

    @Override
    public void onMemberRemoved(final MemberItem member) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMemberRemoved(member);
                }
            }
        });
    }

    @Override
    public void onMemberUpdated(final MemberItem member) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMemberUpdated(member);
                }
            }
        });
    }

    @Override
    public void onMemberSelected(final MemberItem member) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMemberSelected(member);
                }
            }
        });
    }

    @Override
    public void onItemAdded(final BoardItem3 item) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemAdded(item);
                }
            }
        });
    }

    @Override
    public void onItemRemoved(final BoardItem3 item) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemRemoved(item);
                }
            }
        });
    }

    @Override
    public void onItemUpdated(final BoardItem3 item) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemUpdated(item);
                }
            }
        });
    }

    @Override
    public void onLoadComplete() {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLoadComplete();
                }
            }
        });
    }

    /**
     * Both arguments are captured at call time. The int is copied and the String is immutable, so
     * the delegate receives exactly the code and message passed here.
     */
    @Override
    public void onStatusChanged(final int code, final String message) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onStatusChanged(code, message);
                }
            }
        });
    }

    @Override
    public void onEmpty() {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onEmpty();
                }
            }
        });
    }

    @Override
    public void onClear() {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onClear();
                }
            }
        });


    }

    /**
     * The warning, info, debug and trace callbacks each take an int code and a message and forward
     * both unchanged. No level is filtered here, so a delegate that wants to drop debug or trace
     * output must do so itself.
     */
    @Override
    public void onWarning(final int warnCode, final String message) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onWarning(warnCode, message);
                }
            }
        });
    }

    @Override
    public void onInfo(final int infoCode, final String message) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onInfo(infoCode, message);
                }
            }
        });

    }

    @Override
    public void onDone() {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDone();
                }
            }
        });

    }

    @Override
    public void onDebug(final int debugCode, final String message) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDebug(debugCode, message);
                }
            }
        });

    }

    @Override
    public void onReset() {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReset();
                }
            }
        });
    }

    /**
     * The parameter is named debugCode here as well, but it goes to onTrace, not onDebug; each
     * method forwards only to its own counterpart.
     */
    @Override
    public void onTrace(final int debugCode, final String message) {
        if (delegate == null)
            return;

        MainThreadExecutor.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onTrace(debugCode, message);
                }
            }
        });

    }
}
