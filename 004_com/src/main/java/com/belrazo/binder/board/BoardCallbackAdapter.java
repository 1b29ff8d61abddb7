package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadRunner;

import java.util.List;

/**
 * Hands BoardManager's notifications to a BoardCallback on the main thread. setCallback(null)
 * detaches the callback: calls posted before then are dropped when they run.
 */
public class BoardCallbackAdapter implements BoardCallback {
    private BoardCallback callback = null;

    public BoardCallbackAdapter(BoardCallback callback) {
        this.callback = callback;
    }

    public void setCallback(BoardCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onBoardAdded(final BoardItem board) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBoardAdded(board);
                }
            }
        });
    }

    @Override
    public void onBoardUpdated(final BoardItem board) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBoardUpdated(board);
                }
            }
        });
    }

    @Override
    public void onBoardDeleted(final BoardItem board) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBoardDeleted(board);
                }
            }
        });
    }

    @Override
    public void onBoardCreated(final BoardItem board) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBoardCreated(board);
                }
            }
        });
    }

    @Override
    public void onBoardCreatedWithSource(final BoardItem board, final String sourceBoardName) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBoardCreatedWithSource(board, sourceBoardName);
                }
            }
        });
    }

    @Override
    public void onCreateBoardFailed(final int errorCode, final String message) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCreateBoardFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void onCreateBoardFailedWithSource(final int errorCode, final String message, final String sourceBoardName) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCreateBoardFailedWithSource(errorCode, message, sourceBoardName);
                }
            }
        });
    }

    @Override
    public void onBoardCopied(final BoardItem board) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBoardCopied(board);
                }
            }
        });
    }

    @Override
    public void onCopyBoardFailed(final int errorCode, final String message) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCopyBoardFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void onBoardRequestSuccess() {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBoardRequestSuccess();
                }
            }
        });
    }

    @Override
    public void onBoardRequestFailed(final int errorCode, final String message) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onBoardRequestFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void onMemberRequestSuccess() {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onMemberRequestSuccess();
                }
            }
        });
    }

    @Override
    public void onMemberRequestFailed(final int errorCode, final String message) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onMemberRequestFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void onCategoryAdded(final CategoryItem category) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCategoryAdded(category);
                }
            }
        });
    }

    @Override
    public void onCategoryUpdated(final CategoryItem category) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCategoryUpdated(category);
                }
            }
        });
    }

    @Override
    public void onCategoryDeleted(final CategoryItem category) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCategoryDeleted(category);
                }
            }
        });
    }

    @Override
    public void onCategoryChanged(final CategoryItem category) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCategoryChanged(category);
                }
            }
        });
    }

    @Override
    public void onCategoryNotFound(final int errorCode, final String message) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCategoryNotFound(errorCode, message);
                }
            }
        });
    }

    @Override
    public void onCategoryRequestFailed(final int errorCode, final String message) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCategoryRequestFailed(errorCode, message);
                }
            }
        });
    }

    @Override
    public void onSearchResult(final List<BoardItem> boards, final String keywords) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSearchResult(boards, keywords);
                }
            }
        });
    }

    @Override
    public void onSearchFailed(final int errorCode, final String message, final String keywords) {
        if (callback == null) return;

        MainThreadRunner.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSearchFailed(errorCode, message, keywords);
                }
            }
        });
    }
}
