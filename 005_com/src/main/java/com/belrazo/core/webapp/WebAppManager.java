package com.belrazo.core.webapp;

import com.belrazo.binder.model.interactor.MyProfileInteractor;

/**
 * <h1>WebAppManager</h1>
 * This is the base class for 1stWeb app manager
 */
public class WebAppManager {

    /**
     * Package-private, so subclasses in this package can reach the current user and org.
     */
    final MyProfileInteractor profileInteractor;

    /**
     * Get the login user's token
     *
     * @return the token string for the login user
     */
    public final String getToken() {
        // Looked up on every call, so the value follows the current user.
        return profileInteractor.getCurrentUser().getUserToken();
    }

    /**
     * Get the UserId of the login user
     *
     * @return the id of the login user
     */
    public final String getCuser() {
        return profileInteractor.getCurrentUser().getUserId();
    }

    WebAppManager(MyProfileInteractor profileInteractor) {
        this.profileInteractor = profileInteractor;
    }
}
