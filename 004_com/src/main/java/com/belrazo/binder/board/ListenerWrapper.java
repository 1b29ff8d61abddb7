package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

/**
 * Same pattern for MemberListCallback. Each call is reposted through MainThreadRunner, and the
 * delegate is checked before posting and again when run.
 */
public class ListenerWrapper implements MemberListCallback {
    private MemberListCallback delegate = null;

    public ListenerWrapper(MemberListCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onMemberAdded(final FileEntry member) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMemberAdded(member);
                }
            }
        });
    }

    @Override
    public void onMemberRemoved(final FileEntry member) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMemberRemoved(member);
                }
            }
        });
    }

    @Override
    public void onMemberUpdated(final FileEntry member) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMemberUpdated(member);
                }
            }
        });
    }

    @Override
    public void onMemberLeft(final FileEntry member) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onMemberLeft(member);
                }
            }
        });
    }

    @Override
    public void onError(final int errorCode, final String errorMessage) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onError(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onItemAdded(final ResourceEntry item) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemAdded(item);
                }
            }
        });
    }

    @Override
    public void onItemRemoved(final ResourceEntry item) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemRemoved(item);
                }
            }
        });
    }

    @Override
    public void onItemProgress(final ResourceEntry item, final long current, final long total) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemProgress(item, current, total);
                }
            }
        });
    }

    @Override
    public void onItemFailed(final ResourceEntry item, final int errorCode, final String errorMessage) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemFailed(item, errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onItemUpdated(final ResourceEntry item) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemUpdated(item);
                }
            }
        });
    }

    @Override
    public void onItemSaveProgress(final ResourceEntry item, final long current, final long total) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemSaveProgress(item, current, total);
                }
            }
        });
    }

    @Override
    public void onItemSaveFailed(final ResourceEntry item, final int errorCode, final String errorMessage) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onItemSaveFailed(item, errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onReady() {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onReady();
                }
            }
        });
    }

    @Override
    public void onFailed(final int errorCode, final String errorMessage) {
        if (delegate == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onFailed(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Passing null makes already posted calls do nothing when they run.
     */
    public void setDelegate(MemberListCallback delegate) {
        this.delegate = delegate;
    }
}
