package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.ACDChannel;

import java.util.List;

/**
 * Tracks the ACD channels of one object and reports later changes through OnACDChannelCallback.
 */
public interface ACDChannelListInteractor {

    /**
     * Stores the object id and the change listener. It must come before subscribe or
     * retrieveChannels, which need a non-empty object id.
     */
    void init(String objectId, OnACDChannelCallback callback);

    /**
     * subscribe the ACD channels, cancel previous subscription if any.
     */
    void subscribe(final Interactor.Callback<List<ACDChannel>> callback);

    /**
     * Retrieve all available ACD channels
     */
    void retrieveChannels(final Interactor.Callback<List<ACDChannel>> callback);

    /**
     * Ends any subscription and releases the listener and cached channels.
     */
    void cleanup();

    interface OnACDChannelCallback {

        /**
         * on ACD channels created
         * @param channels the created channels
         */
        void onACDChannelCreated(List<ACDChannel> channels);

        /**
         * on ACD channels updated
         * @param channels the updated channels
         */
        void onACDChannelUpdated(List<ACDChannel> channels);

        /**
         * on ACD channels deleted
         * @param channels the deleted channels
         */
        void onACDChannelDeleted(List<ACDChannel> channels);
    }
}
