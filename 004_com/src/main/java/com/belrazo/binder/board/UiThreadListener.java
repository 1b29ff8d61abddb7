package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

/**
 * Forwards every board event to the delegate on the main thread. Each call posts a task through
 * MainThreadRunner and returns without waiting for the delegate to run.
 */
public class UiThreadListener implements BoardEventListener {

    /**
     * This field is read twice per event: once on the calling thread and again when the posted
     * task runs. It can change in between through setDelegate.
     */
    private BoardEventListener delegate = null;

    public UiThreadListener(BoardEventListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onBoardsLoaded() {
        // Returning early avoids queuing a task when nobody is listening. The check inside run()
        // is still needed, because the delegate may be cleared after posting and before the task
        // runs.
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                // The delegate is read when the task runs, not when the event was posted. An event
                // posted before setDelegate therefore goes to the new delegate, or is dropped if
                // the new one is null.
                if(delegate != null) {
                    delegate.onBoardsLoaded();
                }
            }
        });
    }

    @Override
    public void onPageChanged(final int position) {
        if (this.delegate == null) {
            return;
        }

        // The position is captured as final, so the value from the moment of the event is
        // delivered even though the call happens later.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onPageChanged(position);
                }
            }
        });
    }

    @Override
    public void onPageElementAdded(final PageElement pageElement) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onPageElementAdded(pageElement);
                }
            }
        });
    }

    @Override
    public void onPageElementUpdated(final PageElement pageElement) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onPageElementUpdated(pageElement);
                }
            }
        });
    }

    @Override
    public void onPageElementDeleted(final PageElement pageElement) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onPageElementDeleted(pageElement);
                }
            }
        });
    }

    @Override
    public void onCommentAdded(final Comment comment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    delegate.onCommentAdded(comment);
                }
            }
        });

    }

    @Override
    public void onCommentUpdated(final Comment comment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCommentUpdated(comment);
                }
            }
        });
    }

    @Override
    public void onCommentDeleted(final Comment comment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onCommentDeleted(comment);
                }
            }
        });
    }

    @Override
    public void onBoardUpdated() {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    delegate.onBoardUpdated();
                }
            }
        });
    }

    @Override
    public void onCommentRequestSucceeded(final String clientUid, final String subject, final Comment comment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    delegate.onCommentRequestSucceeded(clientUid, subject, comment);
                }
            }
        });
    }

    @Override
    public void onCommentRequestFailed(final int errorCode, final String errorMessage, final Comment comment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    delegate.onCommentRequestFailed(errorCode, errorMessage, comment);
                }
            }
        });
    }

    @Override
    public void onPageDownloadProgress(final Page page, final long readBytes, final long totalBytes) {
        if (this.delegate == null) {
            return;
        }

        // Each progress call queues its own task and nothing is merged, so a burst of progress
        // events produces one main-thread call per event.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    delegate.onPageDownloadProgress(page, readBytes, totalBytes);
                }
            }
        });
    }

    @Override
    public void onDownloadProgress(final Object clientObject, final long readBytes, final long totalBytes) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onDownloadProgress(clientObject,readBytes,totalBytes);
                }
            }
        });
    }

    @Override
    public  void onError(final int errCode, final String errMsg){
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onError(errCode, errMsg);
                }
            }
        });
    }

    /**
     * Unlike the events above, this one and the two below post a task even when no delegate is
     * set. The null check in run() then discards it.
     */
    @Override
    public void onSyncStarted(){
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    delegate.onSyncStarted();
                }
            }
        });
    }


    @Override
    public void onSyncFinished(){

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSyncFinished();
                }
            }
        });
    }

    @Override
    public void onOpenBoardFailed(final int clientId, final String objectClientId) {
        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onOpenBoardFailed(clientId,objectClientId);
                }
            }
        });
    }

    /**
     * This takes effect for tasks already posted but not yet run. Passing null silently drops
     * them.
     */
    public void setDelegate(BoardEventListener delegate) {
        this.delegate = delegate;
    }
}
