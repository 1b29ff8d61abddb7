/*
 * Declares how a group's sr_channels list is loaded once, kept refreshed through a subscription,
 * and released.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.ACDChannel;

import java.util.List;

public interface SRChannelListInteractor {
    void retrieveSRChannels(final String objectId, final Interactor.Callback<List<ACDChannel>> callback);

    void subscribe(final String objectId, final Interactor.Callback<List<ACDChannel>> callback);

    void cleanup();
}
