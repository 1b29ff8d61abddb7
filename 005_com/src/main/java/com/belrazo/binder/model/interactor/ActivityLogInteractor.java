package com.belrazo.binder.model.interactor;

import android.support.annotation.NonNull;

/**
 * The interactor to POST activity log APIs.
 */
public interface ActivityLogInteractor extends Interactor {

    /**
     * Post activity log.
     *
     * @param actionGroupId: The action group ID.
     * @param actionTypeId: The action type ID.
     * @param ip: The IP address where the action / behavior is generated.
     * @param binderId: (optional) The binder ID that the action / behavior is generated at.
     * @param detail: The detail information of the action / behavior.
     */
    void postActivityLog(String actionGroupId, String actionTypeId, String ip, String binderId, String detail,
                         @NonNull final Callback<Void> callback);

    /**
     * Post activity log.
     *
     * @param accountId: (optional) The account that the action / behavior is taken with.
     * @param actionGroupId: The action group ID.
     * @param actionTypeId: The action type ID.
     * @param ip: The IP address where the action / behavior is generated.
     * @param binderId: (optional) The binder ID that the action / behavior is generated at.
     * @param detail: The detail information of the action / behavior.
     */
    void postActivityLog(String accountId, String actionGroupId, String actionTypeId, String ip, String binderId,
                         String detail, @NonNull final Callback<Void> callback);

    /**
     * Frees whatever the interactor holds. The implementation in ActivityLogInteractorImpl does
     * nothing, so calling it there has no effect.
     */
    void cleanup();
}
