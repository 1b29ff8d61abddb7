package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;
import com.belrazo.binder.board.BinderTypes.EmailContactState;

/**
 * Same pattern for ConversationListener. Each call is reposted through MainThreadRunner, and the
 * target is checked before posting and again when run.
 */
public class ConversationListenerProxy implements ConversationListener {
    private ConversationListener target = null;

    public ConversationListenerProxy(ConversationListener target) {
        this.target = target;
    }

    @Override
    public void onBoardCreated(final BoardItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onBoardCreated(item);
                }
            }
        });
    }

    @Override
    public void onBoardDeleted(final BoardItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onBoardDeleted(item);
                }
            }
        });
    }

    @Override
    public void onBoardUpdated(final BoardItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onBoardUpdated(item);
                }
            }
        });
    }

    @Override
    public void onBoardSessionChanged(final BoardItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onBoardSessionChanged(item);
                }
            }
        });
    }

    @Override
    public void onBoardPublicChanged(final BoardItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onBoardPublicChanged(item);
                }
            }
        });
    }

    @Override
    public void onBoardMemberRequestSucceeded() {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onBoardMemberRequestSucceeded();
                }
            }
        });
    }

    @Override
    public void onBoardMemberRequestFailed(final int errorCode, final String errorMessage) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onBoardMemberRequestFailed(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onContactAdded(final ContactItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactAdded(item);
                }
            }
        });
    }

    @Override
    public void onContactRemoved(final ContactItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactRemoved(item);
                }
            }
        });
    }

    @Override
    public void onContactUpdated(final ContactItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactUpdated(item);
                }
            }
        });
    }

    @Override
    public void onContactStatusChanged(final ContactItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactStatusChanged(item);
                }
            }
        });
    }

    @Override
    public void onContactRequestSucceeded() {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactRequestSucceeded();
                }
            }
        });
    }

    @Override
    public void onContactRequestFailed(final int errorCode, final String errorMessage) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactRequestFailed(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onContactUpdateSucceeded(final ContactItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactUpdateSucceeded(item);
                }
            }
        });
    }

    @Override
    public void onContactUpdateFailed(final int errorCode, final String errorMessage) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactUpdateFailed(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onContactDeleteSucceeded(final ContactItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactDeleteSucceeded(item);
                }
            }
        });
    }

    @Override
    public void onContactDeleteFailed(final int errorCode, final String errorMessage) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactDeleteFailed(errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onContactInvited(final ContactItem item, final String source) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactInvited(item, source);
                }
            }
        });
    }

    @Override
    public void onContactInviteFailed(final int errorCode, final String errorMessage, final String source) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onContactInviteFailed(errorCode, errorMessage, source);
                }
            }
        });
    }

    @Override
    public void onConversationCreated(final BoardItem item, final String source) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onConversationCreated(item, source);
                }
            }
        });
    }

    @Override
    public void onCreateConversationFailed(final int errorCode, final String errorMessage, final String source) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onCreateConversationFailed(errorCode, errorMessage, source);
                }
            }
        });
    }

    @Override
    public void onEmailStatus(final String email, final EmailContactState status) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onEmailStatus(email, status);
                }
            }
        });
    }

    @Override
    public void onEmailLookupFailed(final String email, final int errorCode, final EmailContactState status) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onEmailLookupFailed(email, errorCode, status);
                }
            }
        });
    }

    @Override
    public void onTodoCompleted(final TodoItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onTodoCompleted(item);
                }
            }
        });
    }

    @Override
    public void onTodoCompleteFailed(final TodoItem item, final int errorCode, final String errorMessage) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onTodoCompleteFailed(item, errorCode, errorMessage);
                }
            }
        });
    }

    @Override
    public void onTodoUpdated(final TodoItem item) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onTodoUpdated(item);
                }
            }
        });
    }

    @Override
    public void onTodoUpdateFailed(final TodoItem item, final int errorCode, final String errorMessage) {
        if (target == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onTodoUpdateFailed(item, errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Passing null makes already posted calls do nothing when they run.
     */
    public void setTarget(ConversationListener target) {
        this.target = target;
    }
}
