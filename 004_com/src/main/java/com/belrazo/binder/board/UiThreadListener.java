/*
 * Wraps a PageHolderCallback so that each callback is handed to the main thread through
 * MainThreadRunner instead of running on the caller's thread. Every method posts a Runnable that
 * calls the same method on the delegate, with the arguments captured in final parameters. The
 * delegate field is read again inside each Runnable, so setDelegate can swap or clear the target,
 * and events already queued then reach the new delegate or are dropped. Most methods return early
 * when no delegate is set, avoiding a post; the three editor callbacks skip that check and rely
 * only on the one inside the Runnable.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

public class UiThreadListener implements PageHolderCallback {

    /**
     * Read once when an event arrives and again when its Runnable runs on the main thread; may be
     * null.
     */
    private PageHolderCallback delegate = null;

    public UiThreadListener(PageHolderCallback listener) {
        this.delegate = listener;
    }

    @Override
    public void onChanged() {
        if (this.delegate == null) {
            return;
        }

        // The second null check is needed because the Runnable runs later, after setDelegate may
        // have cleared the field.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onChanged();
                }
            }
        });
    }

    @Override
    public void onCountChanged(final int position) {
        if (this.delegate == null) {
            return;
        }

        // position is copied into the Runnable, so the delegate gets the value that was current
        // when the event fired.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onCountChanged(position);
                }
            }
        });
    }

    @Override
    public void onElementAdded(final PageElement pageElement) {
        if (this.delegate == null) {
            return;
        }

        // Only the reference is captured, so the delegate sees any change made to the element
        // before the Runnable runs.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onElementAdded(pageElement);
                }
            }
        });
    }

    @Override
    public void onElementChanged(final PageElement pageElement) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onElementChanged(pageElement);
                }
            }
        });
    }

    @Override
    public void onElementDeleted(final PageElement pageElement) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onElementDeleted(pageElement);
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
    public void onCommentChanged(final Comment comment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onCommentChanged(comment);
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
    public void onReset() {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                // onReset is forwarded like any other event; this wrapper keeps no state of its
                // own to reset.
                if(delegate != null){
                    delegate.onReset();
                }
            }
        });
    }

    @Override
    public void onCommentLinked(final String clientUid, final String subject, final Comment comment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    // All three values are captured at post time and passed on unchanged.
                    delegate.onCommentLinked(clientUid, subject, comment);
                }
            }
        });
    }

    @Override
    public void onCommentFailed(final int errorCode, final String errorMessage, final Comment comment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    // errorCode and errorMessage travel as captured; nothing here interprets them.
                    delegate.onCommentFailed(errorCode, errorMessage, comment);
                }
            }
        });
    }

    @Override
    public void onPageProgress(final Page page, final long readBytes, final long totalBytes) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    // Each progress call posts its own Runnable, so frequent updates each cost one
                    // main-thread task.
                    delegate.onPageProgress(page, readBytes, totalBytes);
                }
            }
        });
    }

    @Override
    public void onProgress(final Object clientObject, final long readBytes, final long totalBytes) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    // clientObject is passed through as a plain Object, untouched.
                    delegate.onProgress(clientObject,readBytes,totalBytes);
                }
            }
        });
    }

    @Override
    public  void onBoardRequestFailed(final int errCode, final String errMsg){
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onBoardRequestFailed(errCode, errMsg);
                }
            }
        });
    }

    @Override
    public void onEditorGranted(){
        // Unlike the callbacks above, this posts even when no delegate is set; the Runnable then
        // does nothing.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null){
                    delegate.onEditorGranted();
                }
            }
        });
    }


    @Override
    public void onEditorRemoved(){

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onEditorRemoved();
                }
            }
        });
    }

    @Override
    public void onEditorError(final int clientId, final String objectClientId) {
        // clientId and objectClientId are captured unchanged; like the other editor callbacks,
        // this posts without an early delegate check.
        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onEditorError(clientId,objectClientId);
                }
            }
        });
    }

    /**
     * Takes effect for events posted earlier but not yet run, since each Runnable reads the field
     * when it executes.
     */
    public void setDelegate(PageHolderCallback delegate) {
        this.delegate = delegate;
    }
}
