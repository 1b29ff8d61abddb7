/*
 * Forwards each BinderListener callback to a delegate on the main thread by posting a Runnable to
 * MainThreadExecutor that calls the same method with the captured arguments. The delegate is read
 * when the Runnable runs, so setDelegate can redirect or silence events already posted. Most
 * handlers skip posting when no delegate is set. getPage, getBoardId and onError post regardless
 * and rely only on the check inside the Runnable.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

/**
 * 
 * Proxy to Main thread executor.
 * 
 */
public class PostingListener implements BinderListener {
	/**
	 * May be null; forwarded calls are then dropped.
	 */
	private BinderListener delegate = null;

	public PostingListener(BinderListener delegate) {
		this.delegate = delegate;
	}

	/**
	 * Each posted Runnable checks the delegate again, since it can change between posting and
	 * running.
	 */
	@Override
	public void onRefresh() {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onRefresh();
			}
		});
	}

	@Override
	public void onStatusChanged(final int status) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onStatusChanged(status);
			}
		});
	}

	@Override
	public void onBoardAdded(final PageElement board) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onBoardAdded(board);
			}
		});
	}

	@Override
	public void onBoardUpdated(final PageElement board) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onBoardUpdated(board);
			}
		});
	}

	@Override
	public void onBoardRemoved(final PageElement board) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onBoardRemoved(board);
			}
		});
	}

	@Override
	public void onPageAdded(final PageComment page) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onPageAdded(page);
			}
		});
	}

	@Override
	public void onPageUpdated2(final PageComment page) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onPageUpdated2(page);
			}
		});
	}

	@Override
	public void onPageRemoved(final PageComment page) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onPageRemoved(page);
			}
		});
	}

	/**
	 * Even with no arguments the call is posted, so the delegate's countVisibleItems runs through
	 * the executor like the rest.
	 */
	@Override
	public void countVisibleItems() {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.countVisibleItems();
			}
		});
	}

	@Override
	public void onPageEvent(final String event, final String userid, final PageComment page) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onPageEvent(event, userid, page);
			}
		});
	}

	@Override
	public void onPageEventCode(final int event, final String userid, final PageComment page) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onPageEventCode(event, userid, page);
			}
		});
	}

	/**
	 * Old and new times are captured as final locals and passed on in the same order.
	 */
	@Override
	public void onItemMoved(final PageItem item, final long oldtime, final long newtime) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onItemMoved(item, oldtime, newtime);
			}
		});
	}

	/**
	 * The item goes through as a plain Object, unchanged, along with both sequence values.
	 */
	@Override
	public void onItemChanged(final Object item, final long oldSequence, final long newSequence) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onItemChanged(item, oldSequence, newSequence);
			}
		});
	}

	@Override
	public void onMessage(final int code, final String message) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onMessage(code, message);
			}
		});
	}

	/**
	 * No early check here, so a Runnable is posted even without a delegate and does nothing when
	 * it runs.
	 */
	@Override
	public void getPage() {
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.getPage();
			}
		});
	}

	@Override
	public void getBoardId() {
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.getBoardId();
			}
		});
	}

	/**
	 * Also posts unconditionally; the error code and description reach the delegate only if one is
	 * set when the Runnable runs.
	 */
	@Override
	public void onError(final int error, final String description) {
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingListener.this.delegate != null)
					PostingListener.this.delegate.onError(error, description);
			}
		});
	}

	/**
	 * Takes effect for Runnables already posted, because each reads this field at run time.
	 */
	public void setDelegate(BinderListener delegate) {
		this.delegate = delegate;
	}
}
