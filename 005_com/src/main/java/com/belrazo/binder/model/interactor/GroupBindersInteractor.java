package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.GroupBinder;

import java.util.List;

/**
 * Call init first. subscribe then delivers the full list once, and later changes arrive through
 * OnGroupBinderCallback. cleanup ends the subscription, and subscribe may be called again
 * afterwards. subscribeGroupBinder and unsubscribeGroupBinder send separate one-off requests and
 * report through their own callbacks.
 */
public interface GroupBindersInteractor {
    /**
     * OnGroupBinderCallback is used to notify about GroupBinder events from the server.
     */
    interface OnGroupBinderCallback {
        /**
         * This callback is called when new GroupBinders were created on the server and
         * retrieve list notification was received.
         *
         * @param groupBinders - created groupBinders
         */
        void onGroupBindersCreated(List<GroupBinder> groupBinders);

        /**
         * This callback is called when GroupBinders were updated on the server and
         * retrieve list notification was received.
         *
         * @param groupBinders - updated groupBinders
         */
        void onGroupBindersUpdated(List<GroupBinder> groupBinders);

        /**
         * This callback is called when GroupBinders were deleted on the server and
         * retrieve list notification was received.
         *
         * @param groupBinders - deleted groupBinders
         */
        void onGroupBindersDeleted(List<GroupBinder> groupBinders);

        /**
         * This callback is called when last feed in GroupBinders was updated on the server and
         * retrieve list notification was received.
         *
         * @param groupBinder - updated groupBinder
         */
        void onLastFeedUpdated(GroupBinder groupBinder);
    }

    /**
     * Initialization of the interactor. It should be called before any other methods are called!
     *
     * @param orgId    - org id to work with
     * @param callback - callback
     */
    void init(String orgId, OnGroupBinderCallback callback);

    /**
     * Subscribe to RetrieveList with OnGroupBinderCallback
     *
     * @param callback - data callback
     */
    void subscribe(Interactor.Callback<List<GroupBinder>> callback);

    /**
     * Subscribe to GroupBinder
     *
     * @param groupBinder - GroupBinder to subscribe
     * @param callback    - result callback
     */
    void subscribeGroupBinder(@NonNull GroupBinder groupBinder, Interactor.Callback<Void> callback);

    /**
     * Unsubscribe of GroupBinder
     *
     * @param groupBinder - GroupBinder to unsubscribe
     * @param callback    - result callback
     */
    void unsubscribeGroupBinder(@NonNull GroupBinder groupBinder, Interactor.Callback<Void> callback);

    /**
     * Releases the subscription.
     */
    void cleanup();
}
