/*
 * Builds a session object from the app key and secret when created, then checks it each time the
 * fragment resumes. Once session.a() returns true, it stores the session in the shared
 * DropboxSessionManager and registers that manager as the cloud storage provider. It then replaces
 * itself with a CloudFileFragment that carries the caller's downloads, REQUEST_FROM and flattened
 * arguments. The action bar offers only a cancel button, and a click on btn_right_text closes the
 * activity.
 */
package com.belrazo.binder.ae.dropbox;

import android.os.Bundle;
import android.view.View;

import com.c.a.a_2;
import com.c.a.d.g;
import com.c.a.d.h;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.RootStackActivity;
import com.belrazo.binder.ae.storage.CloudFileFragment;
import com.belrazo.binder.ae.storage.CloudStorageManager;
import com.belrazo.binder.browser2.ActionBarConfig;
import com.belrazo.binder.browser2.ActionBarProvider;
import com.belrazo.binder.browser2.QueuedFragment;
import com.belrazo.binder.util.AppUtils;
import com.belrazo.binder.ui.widget.ActionBarView;

public class DropboxFragment extends QueuedFragment implements View.OnClickListener, ActionBarProvider {
	private static final String TAG = DropboxFragment.class.getSimpleName();
	private static final h.a ACCOUNT_TYPE = h.a.DROPBOX;

	private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

	a_2<com.c.a.a.a> dropboxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g appKeys = new g(APP_KEY, APP_SECRET);
		com.c.a.a.a session = new com.c.a.a.a(appKeys, ACCOUNT_TYPE);
		dropboxApi = new a_2<>(session);
		// The session is handed the hosting activity here, before any onResume check reads it.
		dropboxApi.a().a(getActivity());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		com.c.a.a.a session = dropboxApi.a();

		// This runs on every resume, so nothing happens until session.a() returns true, and the
		// check repeats each time this screen comes back to the foreground.
		if (session.a()) {
			try {
				session.b();
				session.e();
				DropboxSessionManager.getInstance().setLoggedIn(true);
				DropboxSessionManager.getInstance().setDropboxApi(dropboxApi);
			} catch (IllegalStateException e) {
				AppUtils.showToast(getActivity(), "keep token error");
			}

			Bundle args = new Bundle();
			args.putString("downloads", getDownloads());
			args.putString("REQUEST_FROM", getRequestFrom());
			args.putBoolean("flattened", isFlattened());

			// The provider is registered before the file list activity is started, and this
			// activity is closed through AppUtils afterwards.
			CloudStorageManager.getInstance().setProvider(DropboxSessionManager.getInstance());
			AppUtils.startStackActivity(getActivity(), RootStackActivity.class, CloudFileFragment.class.getName(), args);
			AppUtils.finishActivity(super.getActivity());
		}
	}

	/**
	 * Returns null when there are no arguments or the key is absent; the key matches the one
	 * DropboxSessionManager.login fills in.
	 */
	private String getDownloads() {
		if (super.getArguments() != null && super.getArguments().containsKey("downloads")) {
			return super.getArguments().getString("downloads");
		} else {
			return null;
		}
	}

	private String getRequestFrom() {
		if (super.getArguments() != null && super.getArguments().containsKey("REQUEST_FROM")) {
			return super.getArguments().getString("REQUEST_FROM");
		} else {
			return null;
		}
	}

	@Override
	public ActionBarConfig getActionBarConfig(boolean z) {
		return new ActionBarConfig() {
			@Override
			public void configure(ActionBarView view) {
				view.setTitle(R.string.Dropbox);
				view.hideLeftButton();
				view.hideRightButton();
				view.showRightButtonAsNormal(android.R.string.cancel);
			}
		};
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_right_text:
				AppUtils.finishActivity(getActivity());
		}
	}

	/**
	 * Defaults to false when missing, which is always the case for launches from
	 * DropboxSessionManager.login because it never puts a flattened value.
	 */
	private boolean isFlattened() {
		if (super.getArguments() != null && super.getArguments().containsKey("flattened")) {
			return super.getArguments().getBoolean("flattened");
		} else {
			return false;
		}
	}
}
