package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

import java.util.Map;

public class MainThreadSyncCallback implements TodoSyncCallback {
    /**
     * Shared by all posting methods and every pending Runnable; while it is null, every event is
     * dropped.
     */
    private TodoSyncCallback delegate = null;

    public MainThreadSyncCallback(TodoSyncCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onUserUpdated() {
        // Returning here means no Runnable is created while nothing listens. Events arriving in
        // that window are lost rather than held for a later delegate.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Because the field is read again at run time, a delegate swapped in after posting
                // receives this event, and a cleared field suppresses it.
                if (delegate != null) {
                    delegate.onUserUpdated();
                }
            }
        });
    }

    @Override
    public void onLogoutSuccess() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLogoutSuccess();
                }
            }
        });
    }

    @Override
    public void onLogoutFailed(final int errCode, final String errMsg) {
        // errCode and errMsg are captured as finals, so the delegate gets the values passed at
        // call time, not values read when the task runs.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLogoutFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onResendVerifyEmailSuccess() {
        // Success relays carry no arguments; the posted task only reports that the event happened.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onResendVerifyEmailSuccess();
                }
            }
        });
    }

    @Override
    public void onResendVerifyEmailFailed(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onResendVerifyEmailFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onUpdateEmailSuccess() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUpdateEmailSuccess();
                }
            }
        });
    }

    @Override
    public void onJoinGroupSuccess() {
        // Like every other relay here, it does not depend on any other method having been called
        // first; posts are independent.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onJoinGroupSuccess();
                }
            }
        });
    }

    @Override
    public void onUpdateEmailFailed(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUpdateEmailFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onJoinGroupFailed(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onJoinGroupFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onBandwidthLoaded(final Map<String, Long> ids) {
        // The map reference is forwarded without a copy, so the delegate sees any change the
        // caller makes to that map before the task runs.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onBandwidthLoaded(ids);
                }
            }
        });
    }

    @Override
    public void onBandwidthFailed(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onBandwidthFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onCloudSizeMaxLoaded(final Map<String, Long> ids) {
        // Same map handling as onBandwidthLoaded: the delegate receives the caller's map object
        // itself.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCloudSizeMaxLoaded(ids);
                }
            }
        });
    }

    @Override
    public void onCloudSizeMaxFailed(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCloudSizeMaxFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onUserCapFailed(final int errCode, final String errMsg) {
        // The failure for the user cap is relayed with the same captured code and message as the
        // other failures.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUserCapFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onUserCapLoaded(final Map<String, Long> ids) {
        // ids reaches the delegate as the same Map instance the caller passed in.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUserCapLoaded(ids);
                }
            }
        });
    }

    /**
     * Swapping or clearing the delegate also redirects or drops tasks already posted, since each
     * task reads the field only when it runs.
     */
    public void setDelegate(TodoSyncCallback delegate) {
        this.delegate = delegate;
    }
}
