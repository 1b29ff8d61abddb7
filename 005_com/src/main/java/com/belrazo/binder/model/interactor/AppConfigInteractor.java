package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.WebAppConfig;

/**
 * The interactor to get app configurable items.
 */
public interface AppConfigInteractor extends Interactor {

    /**
     * Fetch the configurable item for the specified App ID.
     */
    void fetchAppConfig(String webAppId, final Callback<WebAppConfig> callback);

    /**
     * To query if a specific App is the universal app or not.
     */
    void isM0App(String webAppId, final Callback<Boolean> callback);

    /**
     * Get the current Web App ID.
     */
    String getWebAppId();
}
