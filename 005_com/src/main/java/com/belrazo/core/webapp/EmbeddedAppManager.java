package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

public class EmbeddedAppManager extends WebAppManager {
    private static final String TAG = "EmbeddedAppManager";

    EmbeddedAppManager(final MyProfileInteractor interactor) {
        super(interactor);
    }

    /**
     * Checks if embedded app is enabled.
     *
     * @return true if the current user has a portal.
     */
    public boolean isEnabled() {
        // Reads the current user's portal flag on every call; nothing is cached.
        boolean res = profileInteractor.getCurrentUser().hasPortal();
        Log.d(TAG, "isEnabled: " + res);
        return res;
    }
}
