package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

public class UiThreadTaskListener implements TodoListener {

    /**
     * Null means events are dropped; the field is read again inside each posted Runnable.
     */
    private TodoListener delegate = null;

    public UiThreadTaskListener(TodoListener listener) {
        this.delegate = listener;
    }

    @Override
    public void onTodoDeleted() {
        if (this.delegate == null) {
            return;
        }

        // The check inside run covers a delegate cleared by setDelegate between posting and
        // running.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onTodoDeleted();
                }
            }
        });
    }

    @Override
    public void onTodoUpdated() {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onTodoUpdated();
                }
            }
        });

    }

    @Override
    public void onAttachmentAdded(final AttachmentItem attachment) {
        if (this.delegate == null) {
            return;
        }

        // The attachment reference is captured, so the delegate sees the object as it is when the
        // Runnable runs, not as it was when the event fired.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onAttachmentAdded(attachment);
                }
            }
        });
    }

    @Override
    public void onAttachmentUpdated(final AttachmentItem attachment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onAttachmentUpdated(attachment);
                }
            }
        });
    }

    @Override
    public void onAttachmentDeleted(final AttachmentItem attachment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onAttachmentDeleted(attachment);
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
                if(delegate != null) {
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
            public void run() {
                if(delegate != null) {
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
    public void onReminderAdded(final TodoReminder todoReminder) {
        if (this.delegate == null) {
            return;
        }

        // Each reminder event posts its own Runnable, with the reminder captured as given.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onReminderAdded(todoReminder);
                }
            }
        });
    }

    @Override
    public void onReminderUpdated(final TodoReminder todoReminder) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onReminderUpdated(todoReminder);
                }
            }
        });
    }

    @Override
    public void onReminderDeleted(final TodoReminder todoReminder) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onReminderDeleted(todoReminder);
                }
            }
        });
    }

    @Override
    public void onAttachmentDownloadStarted(final AttachmentItem attachment) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onAttachmentDownloadStarted(attachment);
                }
            }
        });
    }

    @Override
    public void onAttachmentDownloadProgress(final AttachmentItem attachment, final float readPercent) {
        if (this.delegate == null) {
            return;
        }

        // readPercent is a primitive copied at post time, so each queued progress update keeps its
        // own value even if later updates are posted before it runs.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onAttachmentDownloadProgress(attachment, readPercent);
                }
            }
        });
    }

    @Override
    public void onAttachmentDownloadFinished(final AttachmentItem attachment) {
        if (this.delegate == null) {
            return;
        }

        // Download start, progress and finish are each posted separately; their order on the main
        // thread depends on how MainThreadRunner runs posted tasks.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onAttachmentDownloadFinished(attachment);
                }
            }
        });
    }

    @Override
    public void onFeedAdded(final FeedItem feedItem) {
        if (this.delegate == null) {
            return;
        }

        // Feed events use the same two-step null check as every other method here.
        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onFeedAdded(feedItem);
                }
            }
        });
    }

    @Override
    public void onFeedUpdated(final FeedItem feedItem) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onFeedUpdated(feedItem);
                }
            }
        });
    }

    @Override
    public void onFeedDeleted(final FeedItem feedItem) {
        if (this.delegate == null) {
            return;
        }

        MainThreadRunner.getInstance().post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    delegate.onFeedDeleted(feedItem);
                }
            }
        });
    }

    /**
     * Replacing the delegate redirects events that were already posted but have not yet run.
     */
    public void setDelegate(TodoListener delegate) {
        this.delegate = delegate;
    }
}
