/*
 * Keeps a single process-wide factory that lazily builds and caches one EmbeddedAppManager and one
 * SortedSubscriptionAppManager, both backed by the profile interactor singleton. Its constructor
 * registers a user state listener with the binder SDK, and that listener clears both cached
 * managers, so the next getter call builds new ones for the current user.
 */
package com.belrazo.core.webapp;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.GroupBindersInteractor;
import com.belrazo.binder.model.interactor.GroupBindersInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

/**
 * <h1>WebAppManagerFactory</h1>
 * Factory class for {@link WebAppManager}
 */
public class WebAppManagerFactory {

    private static final String TAG = "WebAppManagerFactory";

    private final MxBinderSdk.OnUserStateListener userStateListener = new MxBinderSdk.OnUserStateListener() {
        @Override
        public void onUserStateChanged(MxBinderSdk.UserState state, int error) {
            // Only NONE and ONLINE clear the cache; OFFLINE, WEAK_FROM_DISK and SYNC_WITH_SERVER
            // keep the existing managers, and the error code is not read.
            if (state == MxBinderSdk.UserState.NONE || state == MxBinderSdk.UserState.ONLINE) {
                Log.d(TAG, "User state changed to {}, reset local instances...", state);
                embeddedAppManager = null;
                sortedSubscriptionAppManager = null;
            }
        }
    };

    /**
     * Getter for singleton class instance
     *
     * @return the singleton WebAppManagerFactory
     */
    public static WebAppManagerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Get EmbeddedAppManager instance
     *
     * @return the {@link EmbeddedAppManager}
     */
    public final EmbeddedAppManager getEmbeddedAppManager() {
        // A new manager is built on the first call and again after each reset by the listener.
        if (embeddedAppManager == null) {
            this.embeddedAppManager = new EmbeddedAppManager(MyProfileInteractorImpl.getInstance());
        }
        return embeddedAppManager;
    }

    /**
     * Get SubscriptionAppManager instance
     *
     * @return SubscriptionAppManager of the this login user
     */
    public final SortedSubscriptionAppManager getSortedSubscriptionAppManager() {
        if (sortedSubscriptionAppManager == null) {
            sortedSubscriptionAppManager = new SortedSubscriptionAppManager(
                    MyProfileInteractorImpl.getInstance(),
                    groupBindersInteractor);
        }
        return sortedSubscriptionAppManager;
    }

    /**
     * This runs while INSTANCE is initialized, before groupBindersInteractor is assigned, so it
     * must not read that field.
     */
    private WebAppManagerFactory() {
        SdkFactory.getBinderSdk().addUserStateListener(userStateListener);
    }

    /** Hold a singleton */
    private static final WebAppManagerFactory INSTANCE = new WebAppManagerFactory();
    private static GroupBindersInteractor groupBindersInteractor = new GroupBindersInteractorImpl();

    /**
     * Null means not yet built, or cleared by the user state listener.
     */
    private EmbeddedAppManager embeddedAppManager = null;
    private SortedSubscriptionAppManager sortedSubscriptionAppManager = null;
}
