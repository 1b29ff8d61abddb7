/*
 * Process-wide holder for the transfer service currently in use. getInstance lazily creates the
 * single instance. setCurManager swaps the active service, and getCurInstance returns it, or null
 * before any service is set. The list fragment reads the API, display name and sign-out label from
 * the service and delegates logout and reLogin to it.
 */
package com.belrazo.binder.ui.transfer;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;

public class TransferManager {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile TransferManager instance;
    /**
     * Null until setCurManager is called, so callers of getCurInstance must handle null.
     */
    private TransferManagerInterface curManager = null;

    public static TransferManager getInstance() {
        if (instance == null) {
            synchronized (TransferManager.class) {
                if (instance == null) {
                    instance = new TransferManager();
                }
            }
        }
        return instance;
    }


    public static TransferManagerInterface getCurInstance() {
        return TransferManager.getInstance().curManager;
    }

    public void setCurManager(TransferManagerInterface curManager) {
        this.curManager = curManager;
    }

    public interface TransferManagerInterface {
        String getName();

        int getSignOutNameRes();

        TransferAPI getAPI(TransferFileListFragment fragment);

        void logout(Activity activity);

        void reLogin(FragmentManager fm, Context context, String putOnLbl, String requestFrom);
    }
}
