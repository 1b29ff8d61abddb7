package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

import java.util.Map;

public class MainThreadSyncCallback implements TodoSyncCallback {
    private TodoSyncCallback delegate = null;

    public MainThreadSyncCallback(TodoSyncCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onBegin() {
        // Each method skips posting entirely when no delegate is set.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // The delegate is read when the Runnable runs, not when it was posted. A delegate
                // swapped in between receives the call.
                if (delegate != null) {
                    delegate.onBegin();
                }
            }
        });
    }

    @Override
    public void onStop() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onStop();
                }
            }
        });
    }

    @Override
    public void onError(final int errCode, final String errMsg) {
        // Arguments are captured as final locals so the Runnable delivers the values passed to
        // this call.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onError(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onComplete() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onComplete();
                }
            }
        });
    }

    @Override
    public void onWarning(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onWarning(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onCancel() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCancel();
                }
            }
        });
    }

    @Override
    public void onFinish() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onFinish();
                }
            }
        });
    }

    @Override
    public void onFailure(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onFailure(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onNotice(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onNotice(errCode, errMsg);
                }
            }
        });
    }

    /**
     * The map is handed over as the same instance. Changes the caller makes before the Runnable
     * runs are visible to the delegate.
     */
    @Override
    public void onAdded(final Map<String, Long> ids) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onAdded(ids);
                }
            }
        });
    }

    @Override
    public void onRemoteError(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRemoteError(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onUpdated(final Map<String, Long> ids) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUpdated(ids);
                }
            }
        });
    }

    @Override
    public void onRetry(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRetry(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onSkip(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSkip(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onRemoved(final Map<String, Long> ids) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRemoved(ids);
                }
            }
        });
    }

    /**
     * Passing null detaches: calls already posted find no delegate and do nothing.
     */
    public void setDelegate(TodoSyncCallback delegate) {
        this.delegate = delegate;
    }
}
