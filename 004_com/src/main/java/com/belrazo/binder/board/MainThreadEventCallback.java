/*
 * Wraps an AuthCallback so that register, login, upgrade, SSO-options and token events are not
 * handed to the delegate in the calling code. Each one is packed into a Runnable and posted to the
 * shared MainThreadRunner, which later calls the matching delegate method. The delegate field is
 * shared between the posting methods and the queued tasks. It is read once before posting, and
 * read again inside each task, so setDelegate still decides who receives an event that is already
 * queued.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

public class MainThreadEventCallback implements AuthCallback {
    /**
     * Null turns every event into a no-op; it can be replaced through setDelegate while posted
     * tasks are still pending.
     */
    private AuthCallback delegate = null;

    public MainThreadEventCallback(AuthCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onRegisterSuccess() {
        // Returning early avoids creating a task when nothing is attached. The check inside run
        // covers a delegate cleared by setDelegate(null) after posting; a delegate swapped in
        // meanwhile receives the event instead of the old one.
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRegisterSuccess();
                }
            }
        });
    }

    @Override
    public void onRegisterFailed(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onRegisterFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onLoginSuccess2() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLoginSuccess2();
                }
            }
        });
    }

    @Override
    public void onLoginFailed2(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onLoginFailed2(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onUpgradeRequired() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onUpgradeRequired();
                }
            }
        });
    }

    @Override
    public void onSsoOptionsLoaded(final BoardMember data) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSsoOptionsLoaded(data);
                }
            }
        });
    }

    @Override
    public void onSsoOptionsFailed(final int errCode, final String errMsg) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSsoOptionsFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onTokenReceived(final String token, final String expiredTime, final long orgId) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onTokenReceived(token, expiredTime, orgId);
                }
            }
        });
    }

    @Override
    public void onTokenFailed(final int errCode, final String errMsg) {
        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onTokenFailed(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Passing null detaches the delegate: tasks already posted then find it null and do nothing.
     */
    public void setDelegate(AuthCallback delegate) {
        this.delegate = delegate;
    }
}
