/*
 * Keeps one shared Dropbox provider for the cloud browser. DropboxFragment gives it a client and
 * marks it signed in, and createSource wraps the stored client in a DropboxFileSource. login
 * clears any earlier client and sign-in state, then opens DropboxFragment inside a
 * BackStackActivity with the app data folder and request origin as arguments. signOut drops the
 * client and finishes the host activity.
 */
package com.belrazo.binder.cloud.dropbox;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.belrazo.binder.ApplicationDelegate;
import com.belrazo.binder.R;
import com.belrazo.binder.activity.BackStackActivity;
import com.belrazo.binder.cloud.common.CloudFileBrowserFragment;
import com.belrazo.binder.cloud.common.CloudFileSource;
import com.belrazo.binder.cloud.common.CloudProviders;
import com.belrazo.binder.util.UiUtils;

public class DropboxAccountManager implements CloudProviders.Provider {

    /**
     * volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile DropboxAccountManager instance = null;

    /**
     * Null until setClient is called, and null again after signOut. createSource passes along
     * whatever is held, so a source built while it is null throws INVALID_PARAMETERS on every
     * listing and download.
     */
    private com.b.a.a_2<com.b.a.a.a_2> client;
    private boolean signedIn = false;

    public static DropboxAccountManager getInstance() {
        if (instance == null) {
            synchronized (DropboxAccountManager.class) {
                if (instance == null) {
                    instance = new DropboxAccountManager();
                }
            }
        }
        return instance;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    @Override
    public String getTitle() {
        return ApplicationDelegate.getContext().getString(R.string.Dropbox);
    }

    @Override
    public int getSignOutText() {
        return R.string.Sign_Out;
    }

    @Override
    public void signOut(Activity host) {
        // A second signOut skips this block and only resets the flag and finishes the host.
        if (client != null) {
            client.a().c();
            client = null;
        }
        setSignedIn(false);
        UiUtils.finishActivity(host);
    }

    public void setClient(com.b.a.a_2<com.b.a.a.a_2> client) {
        this.client = client;
    }

    @Override
    public CloudFileSource createSource(CloudFileBrowserFragment dialog) {
        return new DropboxFileSource(client);
    }

    @Override
    public void login(FragmentManager fm, Context context, String appDataFolder, String requestFrom) {
        // Any earlier client and sign-in flag are cleared before a new sign-in flow starts.
        this.signOut(null);

        Bundle args = new Bundle();
        // DropboxFragment reads these same key strings back from its arguments.
        args.putString("com.belrazo.binder.app_data_folder", appDataFolder);
        args.putString("REQUEST_FROM", requestFrom);

        UiUtils.startFragmentActivity(context, BackStackActivity.class, DropboxFragment.class.getName(), args);
    }
}
