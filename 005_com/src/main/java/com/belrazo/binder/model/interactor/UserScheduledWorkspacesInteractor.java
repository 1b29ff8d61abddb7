/*
 * Declares how a user's scheduled workspaces are fetched, either once for a time range or through
 * a live subscription whose later creates, updates and deletes reach a registered
 * OnScheduleWorkCallback. Callers set that callback, subscribe, and stop listening with
 * unsubscribe or cleanup.
 */
package com.belrazo.binder.model.interactor;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

public interface UserScheduledWorkspacesInteractor  {

    void setOnScheduleWorkCallback(OnScheduleWorkCallback callback);

    void subscribeScheduleWorkspaces(final Interactor.Callback<Collection<UserBinder>> callback);

    /**
     * The two timestamps bound the scheduled boards that are returned; the callback receives the
     * first result of the subscription.
     */
    void subscribeScheduleWorkspaces(long startTimestamp, long endTimestamp, final Interactor.Callback<Collection<UserBinder>> callback);

    void unsubscribe();

    void retrieveScheduleWorkspacesList(long startTimestamp, long endTimestamp, final Interactor.Callback<Collection<UserBinder>> callback);

    void retrieveScheduleWorkspacesList(long startTimestamp, long endTimestamp, @Nullable String originalBoardId, final Interactor.Callback<Collection<UserBinder>> callback);

    void cleanup();

    /**
     * Receives pushed changes from an active subscription, with one list for each kind of change.
     */
    public interface OnScheduleWorkCallback {
        void onScheduleWorkspacesCreated(List<UserBinder> userBinders);
        void onScheduleWorkspacesUpdated(List<UserBinder> userBinders);
        void onScheduleWorkspacesDeleted(List<UserBinder> userBinders);
    }
}
