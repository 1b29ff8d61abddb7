package com.belrazo.core.webapp;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.GroupBinder;
import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <h1>SubscriptionAppManager</h1>
 * Subscription app manager
 */
public class SubscriptionAppManager extends WebAppManager {

    private static final String TAG = "SubscriptionAppManager";

    // Sync states
    private static final int IDLE = 0;
    private static final int IN_PROGRESS = 1;
    private static final int DONE = 2;

    private final GroupBindersInteractor groupBindersInteractor;

    /**
     * Moves IDLE to IN_PROGRESS in startSync, to DONE when a retrieve completes, and back to IDLE
     * on a retrieve error or on reset. startSync only acts from IDLE.
     */
    private final AtomicInteger syncState = new AtomicInteger(IDLE);
    /**
     * Supplied by the caller and held by reference, not copied. It is cleared in the constructor,
     * and it must support iterator removal, which onGroupBindersDeleted relies on.
     */
    private final Collection<SubscriptionApp> subscriptionApps;
    /**
     * Copy-on-write, so a listener can add or remove listeners while a notification loop iterates,
     * without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<SubscriptionAppListener> appListeners = new CopyOnWriteArrayList<>();

    /**
     * Incremental changes after the initial retrieve. Listeners receive fresh SubscriptionApp
     * wrappers built from the binders in each event.
     */
    private final GroupBindersInteractor.OnGroupBinderCallback groupBinderCallback = new GroupBindersInteractor.OnGroupBinderCallback() {
        @Override
        public void onGroupBindersCreated(List<GroupBinder> updated) {
            Log.d(TAG, "onGroupBindersCreated, " + updated);
            List<SubscriptionApp> added = toSubscriptionApps(updated);
            // Stored before notifying, so a listener that calls getSubscriptionApps already sees
            // the added apps.
            subscriptionApps.addAll(added);

            for (SubscriptionAppListener l : appListeners) {
                l.onSubscriptionAppAdded(added);
            }
        }

        @Override
        public void onGroupBindersUpdated(List<GroupBinder> updated) {
            Log.d(TAG, "onGroupBindersUpdated, " + updated);
            // Only listeners get the updated wrappers; the stored collection is not touched here.
            List<SubscriptionApp> changed = toSubscriptionApps(updated);

            for (SubscriptionAppListener l : appListeners) {
                l.onSubscriptionAppUpdated(changed);
            }
        }

        @Override
        public void onGroupBindersDeleted(List<GroupBinder> deleted) {
            Log.d(TAG, "onGroupBindersDeleted, " + deleted);
            List<SubscriptionApp> changed = toSubscriptionApps(deleted);

            // Remove from app list first
            Iterator<SubscriptionApp> appIterator = subscriptionApps.iterator();
            while (appIterator.hasNext()) {
                SubscriptionApp next = appIterator.next();
                // Matching uses SubscriptionApp.equals between the stored app and the freshly
                // built wrapper. The cost is stored size times deleted size.
                for (SubscriptionApp deletedSubApp : changed) {
                    if (next.equals(deletedSubApp)) {
                        appIterator.remove();
                        // Each stored app is removed at most once, so scanning the deleted list
                        // stops after a match.
                        break;
                    }
                }
            }

            for (SubscriptionAppListener l : appListeners) {
                l.onSubscriptionAppRemoved(changed);
            }
        }

        @Override
        public void onLastFeedUpdated(GroupBinder binder) {
            Log.d(TAG, "onLastFeedUpdated, " + binder);
        }
    };

    private final MyProfileInteractor.OnMyProfileCallback profileCallback = new MyProfileInteractor.OnMyProfileCallback() {
        @Override
        public void onProfileUpdated() {
            // Ignore.
        }

        @Override
        public void onEmailVerified() {
            // Ignore.
        }

        @Override
        public void onUserOrgUpdated() {
            Log.d(TAG, "onUserOrgUpdated, reset...");
            // An org change invalidates everything. reset also drops all app listeners, so they
            // must register again, and the sync restarts with the new org id.
            reset();
            startSync();
        }

        @Override
        public void onMeetRoomUpdated(BinderObject room) {
            // Ignore.
        }

        @Override
        public void onUserUpgrading() {
            // Ignore.
        }

        @Override
        public void onUserUpgradeCompleted() {
            // Ignore.
        }

        @Override
        public void onUserLoading() {
            // Ignore.
        }

        @Override
        public void onUserLoadCompleted() {
            // Ignore.
        }

        @Override
        public void onOrgUpToDate() {
            // Ignore.
        }
    };

    /**
     * Result of the full retrieve started by startSync. It replaces the stored list instead of
     * merging into it.
     */
    private final Interactor.Callback<List<GroupBinder>> retrieveCallback = new Interactor.Callback<List<GroupBinder>>() {
        @Override
        public void onCompleted(List<GroupBinder> groupBinders) {
            Log.d(TAG, "retrieve GroupBinders, " + groupBinders);

            // Cleared first, so a repeated retrieve does not leave duplicates, for example after
            // an error and a new startSync.
            subscriptionApps.clear();
            List<SubscriptionApp> added = toSubscriptionApps(groupBinders);
            subscriptionApps.addAll(added);
            // DONE is set before listeners run, so a listener calling startSync does not start
            // another retrieve.
            syncState.set(DONE);

            for (SubscriptionAppListener l : appListeners) {
                l.onSubscriptionAppAdded(added);
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // Allow sync again
            syncState.set(IDLE);
            Log.w(TAG, "Failed to retrieve GroupBinders, code={}, message={}", errorCode, errorMessage);
        }
    };

    /**
     * Check if subscription is enabled
     *
     * @return true if the subscription is available, or false otherwise.
     */
    private boolean isEnabled() {
        // Read from the current user on every call and never cached, so it follows subscription
        // changes without a reset.
        boolean enabled = profileInteractor.getCurrentUser().hasSubscription();
        Log.d(TAG, "isEnabled: " + enabled);
        return enabled;
    }

    /**
     * Start sync binder from server
     */
    private void startSync() {
        // Only one sync per cycle. IN_PROGRESS and DONE are both skipped until reset or a retrieve
        // error returns the state to IDLE.
        if (syncState.get() == IDLE) {
            // init registers groupBinderCallback for the org before subscribe starts the retrieve.
            groupBindersInteractor.init(profileInteractor.getOrgId(), groupBinderCallback);
            groupBindersInteractor.subscribe(retrieveCallback);
            // compareAndSet rather than set, so a DONE written by a retrieve that completed inside
            // subscribe is not overwritten.
            syncState.compareAndSet(IDLE, IN_PROGRESS);
        }
    }

    /**
     * Stored apps stay until the next retrieve clears them. Listeners are removed here as well as
     * the sync state.
     */
    private void reset() {
        syncState.set(IDLE);
        appListeners.clear();
        groupBindersInteractor.cleanup();
    }

    private List<SubscriptionApp> toSubscriptionApps(List<GroupBinder> groupBinders) {
        // One wrapper per binder, in the same order. An empty input gives an empty list.
        List<SubscriptionApp> result = new ArrayList<>(groupBinders.size());
        for (GroupBinder groupBinder : groupBinders) {
            result.add(new SubscriptionApp(groupBinder, profileInteractor));
        }
        return result;
    }

    private static Interactor.Callback<Void> toCallback(final SubscriptionActionListener listener) {
        // A null listener yields a null callback, which is passed straight to the interactor.
        if (listener == null) {
            return null;
        }
        return new Interactor.Callback<Void>() {

            @Override
            public void onCompleted(Void result) {
                listener.onSuccess();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                listener.onFailure();
            }
        };
    }

    // ========================================  Public API start ========================================

    /**
     * Check if the user has new messages.
     *
     * @return true if there is new message for this user, or false otherwise
     */
    public boolean hasUnreadArticles() {
        // Stored apps are ignored while the subscription is disabled.
        if (!isEnabled()) {
            return false;
        }
        for (SubscriptionApp app : subscriptionApps) {
            if (app.hasUnreadArticles()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getter
     *
     * @return the list if {@link SubscriptionApp}
     */
    public List<SubscriptionApp> getSubscriptionApps() {
        // A copy, so callers cannot change the stored collection and later changes do not show in
        // the result.
        return new ArrayList<>(subscriptionApps);
    }

    /**
     * Get the list of subscribed apps
     *
     * @return the list of subscribed {@link SubscriptionApp}
     */
    public List<SubscriptionApp> getSubscribedApps() {
        // Disabled gives an empty list with capacity zero. Otherwise the capacity covers the case
        // where every app is subscribed.
        List<SubscriptionApp> subscribedApps = new ArrayList<>(isEnabled() ? subscriptionApps.size() : 0);
        if (isEnabled()) {
            for (SubscriptionApp app : subscriptionApps) {
                if (app.isSubscribed()) {
                    subscribedApps.add(app);
                }
            }
        }
        return subscribedApps;
    }

    /**
     * Get list of free-subscription apps
     *
     * @return a list of free-subscription apps
     */
    public List<SubscriptionApp> getFreeSubscribeApps() {
        // Unlike the subscribed list, this does not check isEnabled.
        List<SubscriptionApp> freeSubApps = new ArrayList<>(subscriptionApps.size());
        for (SubscriptionApp app : subscriptionApps) {
            if (app.isFreeSubscription()) {
                freeSubApps.add(app);
            }
        }
        return freeSubApps;
    }

    /**
     * Subscribe the given app.
     *
     * @param app      which app to subscribe to
     * @param listener the action result callback
     */
    public void subscribe(@NonNull SubscriptionApp app, @Nullable SubscriptionActionListener listener) {
        // The stored list is not changed here. The result arrives through the listener, if one was
        // given.
        groupBindersInteractor.subscribeGroupBinder(app.getBinder(), toCallback(listener));
    }

    /**
     * Unsubscribe from the given app
     *
     * @param app      which app to unsubscribe from
     * @param listener the action result callback
     */
    public void unsubscribe(@NonNull SubscriptionApp app, @Nullable SubscriptionActionListener listener) {
        groupBindersInteractor.unsubscribeGroupBinder(app.getBinder(), toCallback(listener));
    }

    // ========================================  Public API end ========================================
    // CHECKSTYLE:OFF
    interface SubscriptionAppListener {
        /**
         * Each method gets the whole batch of one event. An added batch can be empty when the
         * retrieve returns no binders.
         */
        void onSubscriptionAppAdded(List<SubscriptionApp> subscriptionApps);

        void onSubscriptionAppUpdated(List<SubscriptionApp> subscriptionApps);

        void onSubscriptionAppRemoved(List<SubscriptionApp> subscriptionApps);
    }
    // CHECKSTYLE:ON

    /**
     * <h1>.SubscriptionActionListener</h1>
     * Subscription action listener
     */
    public interface SubscriptionActionListener {
        /**
         * Indicate the action has been completed with success.
         */
        void onSuccess();

        /**
         * Indicate the action has been completed with failure.
         */
        void onFailure();
    }

    void addAppListener(SubscriptionAppListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice. reset removes all
        // listeners.
        appListeners.add(listener);
    }

    void removeAppListener(SubscriptionAppListener listener) {
        appListeners.remove(listener);
    }

    SubscriptionAppManager(MyProfileInteractor profileInteractor,
                           GroupBindersInteractor groupBindersInteractor,
                           @NonNull final Collection<SubscriptionApp> subscriptionApps
    ) {
        super(profileInteractor);
        this.groupBindersInteractor = groupBindersInteractor;

        // Held by reference and cleared, so whatever the caller passed in is emptied and then
        // filled by the retrieve.
        this.subscriptionApps = subscriptionApps;
        subscriptionApps.clear();

        // No sync starts for a user without a subscription.
        if (isEnabled()) {
            startSync();
        }
    }
}
