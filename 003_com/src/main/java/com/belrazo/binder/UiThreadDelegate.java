/*
 * Wraps another SDKEventListener so that each event it receives is handed on later rather than
 * straight away. Every event method captures its arguments in an anonymous Runnable, posts it to
 * the MainThreadExecutor singleton and returns. The wrapped listener then gets the same call with
 * the same argument objects on whatever thread that executor runs its posts. The calling thread
 * never waits for the delegate and never sees its exceptions.
 */
package com.belrazo.binder;

import android.os.Bundle;

import com.belrazo.binder.board.BinderGroup;

import java.util.Map;

public class UiThreadDelegate implements SDKEventListener {
	/**
	 * Set once by the constructor and never checked. A null delegate does not fail when an event
	 * is posted; it fails only when the posted runnable runs and calls it.
	 */
	private SDKEventListener delegate = null;

	public UiThreadDelegate(SDKEventListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onSessionStarted() {
		// The event and its arguments are fixed when the runnable is built. The delegate runs
		// after this method has already returned.
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onSessionStarted();
			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onSessionStopped() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onSessionStopped();
			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onSdkReady() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onSdkReady();
			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onSdkStopped() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onSdkStopped();

			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onUserStateChanged(final UserState state) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onUserStateChanged(state);
			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onNetworkStateChanged(final boolean ok) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onNetworkStateChanged(ok);

			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onGroupStatusChanged(final BinderGroup group) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onGroupStatusChanged(group);

			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onPresenceChanged(final Map<String, Boolean> result) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onPresenceChanged(result);
			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onResourceUploadExceedSizeLimitation() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onResourceUploadExceedSizeLimitation();
			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onDataChanged(final Map<String, Object> result) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onDataChanged(result);

			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onNotification(final Bundle bundle) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onNotification(bundle);

			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onProxyAuthRequired() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onProxyAuthRequired();

			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}
}
