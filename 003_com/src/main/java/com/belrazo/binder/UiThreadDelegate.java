package com.belrazo.binder;

import android.os.Bundle;

import com.belrazo.binder.board.BinderGroup;

import java.util.Map;

/**
 * Re-posts every event to MainThreadExecutor, so each method returns before the wrapped listener
 * runs. Arguments are passed by reference, and this class does not copy maps or bundles, so caller
 * changes made before the post runs are visible.
 */
public class UiThreadDelegate implements SDKEventListener {
	private SDKEventListener delegate = null;

	public UiThreadDelegate(SDKEventListener delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onSessionStarted() {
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
	public void onSyncStarted() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onSyncStarted();
			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onSyncFinished() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onSyncFinished();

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
	public void onLoginCompleted(final boolean ok) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onLoginCompleted(ok);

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
	public void onFeaturesUpdated(final Map<String, Boolean> result) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onFeaturesUpdated(result);
			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}

	@Override
	public void onSettingsUpdated(final Map<String, Object> result) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onSettingsUpdated(result);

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
	public void onSessionExpired() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				delegate.onSessionExpired();

			}
		};
		MainThreadExecutor.getInstance().post(runnable);
	}
}
