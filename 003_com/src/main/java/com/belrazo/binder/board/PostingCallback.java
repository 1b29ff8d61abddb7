/*
 * Forwards each SessionStateListener callback to a delegate on the main thread by wrapping the
 * call in a Runnable posted to MainThreadExecutor. Each handler returns at once when no delegate
 * is set, and checks the delegate again inside the Runnable, because setDelegate may clear or
 * replace it between posting and running. Arguments are final locals captured by the Runnable, so
 * the delegate gets the values passed to the handler. The delegate that receives them is whichever
 * one is set when the Runnable runs, not the one set when the event arrived.
 */
package com.belrazo.binder.board;

import com.belrazo.binder.MainThreadExecutor;

/**
 * 
 * Proxy to Main thread executor.
 * 
 */
public class PostingCallback implements SessionStateListener {
	/**
	 * Target for forwarded calls; while null, events are dropped.
	 */
	private SessionStateListener delegate = null;

	public PostingCallback(SessionStateListener delegate) {
		this.delegate = delegate;
	}

	/**
	 * The event reaches the delegate only when the executor runs the posted Runnable, not inside
	 * this call.
	 */
	@Override
	public void onStatusChanged(final int status, final String description) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onStatusChanged(status, description);
			}
		});
	}

	@Override
	public void onSessionReset() {
		// The check before posting avoids queuing a Runnable that would do nothing; the second
		// check inside covers a delegate cleared in between.
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onSessionReset();
			}
		});
	}

	@Override
	public void onSessionClosed() {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onSessionClosed();
			}
		});
	}

	@Override
	public void onUserAdded(final BoardSummary user) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onUserAdded(user);
			}
		});
	}

	@Override
	public void onUserRemoved(final BoardSummary user) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onUserRemoved(user);
			}
		});
	}

	@Override
	public void onUserUpdated(final BoardSummary user) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onUserUpdated(user);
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
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onPageAdded(page);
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
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onPageRemoved(page);
			}
		});
	}

	@Override
	public void onPageUpdated(final PageComment page) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onPageUpdated(page);
			}
		});
	}

	/**
	 * The DocumentPageView reference is passed through unchanged, so the delegate receives the
	 * same object the caller gave.
	 */
	@Override
	public void onWidgetAdded(final DocumentPageView widget) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onWidgetAdded(widget);
			}
		});
	}

	@Override
	public void onWidgetRemoved(final DocumentPageView widget) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onWidgetRemoved(widget);
			}
		});
	}

	@Override
	public void onWidgetUpdated(final DocumentPageView widget) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onWidgetUpdated(widget);
			}
		});
	}

	@Override
	public void onUserPresenceChanged(final BoardSummary user) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onUserPresenceChanged(user);
			}
		});
	}

	/**
	 * Both user and scale are captured, so the delegate receives the scale as it was at the time
	 * of the call.
	 */
	@Override
	public void onUserScaleChanged(final BoardSummary user, final float scale) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onUserScaleChanged(user, scale);
			}
		});
	}

	@Override
	public void onUserDisconnected(final BoardSummary user) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onUserDisconnected(user);
			}
		});
	}

	@Override
	public void onAnnotationAdded(final FeedItem feed) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onAnnotationAdded(feed);
			}
		});
	}

	@Override
	public void onAnnotationRemoved(final FeedItem feed) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onAnnotationRemoved(feed);
			}
		});
	}

	@Override
	public void onAnnotationUpdated(final FeedItem feed) {
		if (delegate == null)
			return;
		MainThreadExecutor.getInstance().post(new Runnable() {
			@Override
			public void run() {
				if (PostingCallback.this.delegate != null)
					PostingCallback.this.delegate.onAnnotationUpdated(feed);
			}
		});
	}

	/**
	 * A new delegate also receives Runnables already posted but not yet run, since each reads this
	 * field when it executes; null silences them.
	 */
	public void setDelegate(SessionStateListener delegate) {
		this.delegate = delegate;
	}
}
