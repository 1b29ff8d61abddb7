/*
 * Runs the Dropbox sign-in step inside the BackStackActivity opened by
 * DropboxAccountManager.login. onCreate builds a client around a new session and passes the
 * hosting activity to that session. On each resume, when the session's a() returns true, onResume
 * calls b() and e() on it and stores the client in DropboxAccountManager as signed in. It then
 * makes that manager the active cloud provider, opens CloudFileBrowserFragment with this
 * fragment's folder, request origin and flattened arguments, and closes its own activity. The
 * Cancel button finishes the activity without storing a client.
 */
package com.belrazo.binder.cloud.dropbox;

import android.os.Bundle;
import android.view.View;

import com.b.a.d.g;
import com.b.a.d.h;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.BackStackActivity;
import com.belrazo.binder.cloud.common.CloudFileBrowserFragment;
import com.belrazo.binder.cloud.common.CloudProviders;
import com.belrazo.binder.ui.ActionBarConfig;
import com.belrazo.binder.ui.ActionBarProvider;
import com.belrazo.binder.ui.BaseFragment2;
import com.belrazo.binder.util.UiUtils;
import com.belrazo.binder.widget.ActionBarView;

/**
 * Dropbox Fragment
 */
public class DropboxFragment extends BaseFragment2 implements View.OnClickListener, ActionBarProvider {
    private static final String TAG = DropboxFragment.class.getSimpleName();

    private static final h.a_2 SERVICE_TYPE = h.a_2.DROPBOX;

    /**
     * Rebuilt in every onCreate. It is given to DropboxAccountManager only after the session calls
     * in onResume succeed.
     */
    com.b.a.a_2<com.b.a.a.a_2> client;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        g appKeys = new g("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        com.b.a.a.a_2 session = new com.b.a.a.a_2(appKeys, SERVICE_TYPE);

        client = new com.b.a.a_2<com.b.a.a.a_2>(session);
        client.a().a(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.b.a.a.a_2 session = client.a();
        // onResume runs on every return to this fragment, and only this check decides whether to
        // go on to the browser.
        if (session.a()) {
            try {
                session.b();
                session.e();
                DropboxAccountManager.getInstance().setSignedIn(true);
                DropboxAccountManager.getInstance().setClient(client);
            } catch (IllegalStateException e) {
                UiUtils.showError(getActivity(), "keep token error");
            }
            Bundle bundle = new Bundle();
            bundle.putString("com.belrazo.binder.app_data_folder", getAppDataFolder());
            bundle.putString("REQUEST_FROM", getRequestFrom());
            bundle.putBoolean("com.belrazo.binder.flattened", isFlattened());
            // Set before the browser activity starts.
            CloudProviders.getInstance().setActiveProvider(DropboxAccountManager.getInstance());
            UiUtils.startFragmentActivity(getActivity(), BackStackActivity.class, CloudFileBrowserFragment.class.getName(), bundle);
            // will exit myself
            UiUtils.finishActivity(super.getActivity());
        }
    }

    /**
     * Returns null when there are no arguments or the key is absent.
     */
    private String getAppDataFolder() {
        if (super.getArguments() != null && super.getArguments().containsKey("com.belrazo.binder.app_data_folder")) {
            return super.getArguments().getString("com.belrazo.binder.app_data_folder");
        }
        return null;
    }

    private String getRequestFrom() {
        if (super.getArguments() != null && super.getArguments().containsKey("REQUEST_FROM")) {
            return super.getArguments().getString("REQUEST_FROM");
        }
        return null;
    }

    @Override
    public ActionBarConfig getActionBarConfig(boolean isRoot) {
        return new ActionBarConfig() {
            @Override
            public void setup(ActionBarView actionBar) {
                actionBar.setTitle(R.string.Dropbox);
                actionBar.hideLeftButton();
                actionBar.setRightButtonText(android.R.string.cancel);
            }
        };
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The Cancel button set up in getActionBarConfig. Leaving here stores no client in the
            // manager.
            case R.id.btn_right_text:
                // close myself
                UiUtils.finishActivity(getActivity());
                break;

            default:
                break;
        }
    }

    /**
     * DropboxAccountManager.login does not set this key, so arguments from that path give false.
     */
    private boolean isFlattened() {
        if (super.getArguments() != null && super.getArguments().containsKey("com.belrazo.binder.flattened")) {
            return super.getArguments().getBoolean("com.belrazo.binder.flattened");
        }
        return false;
    }
}
