package com.belrazo.binder.model.interactor;

/**
 * The interactor to update SDK Applications.
 */
public interface AppInteractor extends Interactor {

    /**
     * To update App's statistics.
     */
    void updateAppStatistics(String json, final Callback<Boolean> callback);
}
