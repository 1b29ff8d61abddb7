/*
 * Wraps another BoardEventListener and re-delivers each board, page and failure callback to it
 * through MainThreadExecutor. The wrapped listener therefore runs on the main thread, whatever
 * thread raised the event. Arguments are captured as final locals for the queued Runnable. The
 * target is read twice: before queueing, to skip the work when there is no target, and again
 * inside run, because setTarget may replace or clear it before the queued task executes.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

import java.util.List;

public class MainThreadListener implements BoardEventListener {
   /**
    * Null means events are dropped; it is set by the constructor or by setTarget at any time.
    */
   private BoardEventListener target = null;
    /**
     * This also affects tasks already queued, since each Runnable reads the field when it runs;
     * passing null cancels their delivery.
     */
    public void setTarget(BoardEventListener object){
        this.target = object;
    }
    /**
     * target may be null here and supplied later through setTarget.
     */
    public MainThreadListener(BoardEventListener target) {
        super();
        this.target = target;
    }

    @Override
    public void onBoardsLoaded() {
        // Returns before posting, so no empty task is queued when nobody listens.
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // The second check covers a target cleared between posting and running.
                if(target != null)
                    target.onBoardsLoaded();

            }

        });
    }
    @Override
    public void onBoardsReceived(final List<BoardItem3> boards, final String folderID) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardsReceived(boards, folderID);

            }

        });
    }

    @Override
    public void onBoardListFailed(final int rc, final String reason) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardListFailed(rc, reason);

            }

        });
    }

    @Override
    public void onBoardCreated(final BoardItem3 item) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardCreated(item);

            }

        });
    }

    @Override
    public void onOpenBoardFailed(final int rc, final String reason) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onOpenBoardFailed(rc, reason);

            }

        });
    }

    @Override
    public void onBoardUpdated(final BoardItem3 item) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardUpdated(item);

            }

        });
    }
    @Override
    public void onBoardDeleted(final BoardItem3 item) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardDeleted(item);

            }

        });
    }
    @Override
    public void onBoardMoved(final BoardItem3 item) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardMoved(item);

            }

        });
    }

    @Override
    public void onBoardRenamed(final BoardItem3 item, final String name) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardRenamed(item, name);

            }

        });
    }

    @Override
    public void onBoardOpened(final BoardItem3 meet){
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardOpened(meet);

            }

        });
    }
    
    @Override
    public void onPageAdded(final ContactItem item) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onPageAdded(item);

            }

        });
    }
    @Override
    public void onPageUpdated(final ContactItem item) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onPageUpdated(item);

            }

        });
    }
    @Override
    public void onPageRemoved(final ContactItem item) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onPageRemoved(item);

            }

        });
    }
    
    @Override
    public void onPageSelected(final ContactItem item) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onPageSelected(item);

            }

        });
    }
    
    @Override
    public void onBoardRequestSuccess() {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardRequestSuccess();

            }

        });
    }
    
    @Override
    public void onBoardRequestFailed(final int rc, final String errMsg) {
        if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardRequestFailed(rc, errMsg);

            }

        });
    }

	@Override
	public void onBoardNotFound(final int rc, final String reason, final String message) {
		if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onBoardNotFound(rc, reason, message);

            }

        });
	}

	@Override
	public void onRenameBoardFailed(final int rc, final String reason, final String message) {
		if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onRenameBoardFailed(rc, reason, message);

            }

        });
	}

	@Override
	public void onShareBoardFailed(final int rc, final String reason) {
		if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onShareBoardFailed(rc, reason);

            }

        });
	}

	@Override
	public void onSelectPageFailed(final int rc, final String reason) {
		if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onSelectPageFailed(rc, reason);

            }

        });
	}

	@Override
	public void onPageAddedToBoard(final BoardItem3 meet, final ContactItem item) {
		if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onPageAddedToBoard(meet, item);

            }

        });
	}

	@Override
	public void onPageMovedInBoard(final BoardItem3 meet, final ContactItem item) {
		if(target == null)
            return;
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onPageMovedInBoard(meet, item);

            }

        });
	}

	@Override
	public void onPageDeletedFromBoard(final BoardItem3 meet, final ContactItem item) {
		// Here the task is posted even when target is null. The check inside run still keeps a
		// null target from being called.
		MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if(target != null)
                    target.onPageDeletedFromBoard(meet, item);

            }

        });
	}
	
}
