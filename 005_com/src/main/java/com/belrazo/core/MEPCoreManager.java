/*
 * Keeps one process-wide set of MEP feature managers on a shared MxBinderSdk and rebuilds or
 * releases them as the SDK's user state changes. init gets the SDK, subscribes to its user and
 * connection callbacks and builds every manager, releasing them at once if no user is logged in.
 * The user-state callback releases managers when the state becomes NONE and builds fresh ones when
 * it leaves NONE. The connection callback passes moves into and out of CONNECTED to the presence
 * manager and to network listeners, while cleanup unsubscribes and drops all listeners and state.
 */
package com.belrazo.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.ArraySet;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;

/**
 * <pre>
 * 在MxBinderSdk基础上，专用于MEP的Manager管理类。
 * 管理MEP功能时需每次需要从这个类获取Manager, 避免上层直接获取到过期无效的Manager对象。
 * 目前基于MxBinderSdk的这些Manager支持有：
 * PresenceManager、ACLManager、RelationManager、ConversationManager、
 * TransactionManager、MEPContactManager、GroupManager、ACDManager、
 * SRManager、SubscriptionManager、ActionItemManager、GeneralSubscriptionManager、
 * MEPTeamManager、UserNotificationManager
 * </pre>
 */

public final class MEPCoreManager {

    private static final String TAG = MEPCoreManager.class.getSimpleName();

    /**
     * Created lazily on first call, because the JVM initializes the holder class only when
     * instance is first read.
     */
    public static MEPCoreManager getInstance() {
        return InstanceHolder.instance;
    }

    private static final class InstanceHolder {
        static final MEPCoreManager instance = new MEPCoreManager();
    }

    private Context context;
    private String appKey;
    private MxBinderSdk sdk;

    /**
     * Last states reported by the SDK; both are null before the first callback and after cleanup,
     * and the listeners treat null as having no previous state.
     */
    private MxBinderSdk.UserState userState;
    private MxBinderSdk.ConnectionState connectionState;

    /**
     * initManagers assigns these, and cleanupManagers and resetManagers release them without
     * setting them to null, so getters can return released instances while logged out.
     */
    private PresenceManager presenceManager;
    private ACLManager aclManager;
    private MEPContactManager contactManager;
    private UserBinderCache externalUserManager;
    private ConversationManager conversationManager;
    private TransactionManager transactionManager;
    private GroupManager groupManager;
    private ACDManager acdManager;
    private SubscriptionManager subscriptionManager;
    private GeneralSubscriptionManager generalSubscriptionManager;
    private SRManager srManager;
    private ActionItemManager actionItemManager;
    private MEPTeamManager teamManager;
    private UserNotificationManager userNotificationManager;

    private final ArraySet<OnNetworkStateChangedListener> networkStateListeners = new ArraySet<>();
    private final ArraySet<MxBinderSdk.OnUserStateListener> userStateListeners = new ArraySet<>();

    private MEPCoreManager() {

    }

    /**
     * Getters return null until this runs. Calling it again registers both SDK listeners again and
     * assigns a new instance to every manager field.
     */
    public void init(Context context, @NonNull String appKey) {
        this.context = context;
        this.appKey = appKey;

        this.sdk = SdkFactory.getBinderSdk();
        this.sdk.addUserStateListener(userStateListener);
        this.sdk.addConnectionStateListener(connectionStateListener);

        initManagers();

        // Managers are built even when logged out, so getters return objects, but they are
        // released at once; the user-state callback rebuilds them only on a recorded change out of
        // NONE.
        if (!sdk.isLoggedIn()) {
            cleanupManagers();
        }
    }

    /**
     * Repeats init with the stored context and app key, which are both null if init never ran;
     * init does not check them.
     */
    public void reInit() {
        init(context, appKey);
    }

    /**
     * Unsubscribes first, so later SDK callbacks no longer reach this instance; with both states
     * null, the first user-state callback after a later init is only stored.
     */
    public void cleanup() {
        if (sdk != null) {
            sdk.removeConnectionStateListener(connectionStateListener);
            sdk.removeUserStateListener(userStateListener);
        }

        networkStateListeners.clear();
        userStateListeners.clear();

        connectionState = null;
        userState = null;

        // Unlike the logged-out path in init, this also releases the group manager.
        resetManagers();

    }

    public PresenceManager getPresenceManager() {
        return presenceManager;
    }

    public ACLManager getACLManager() {
        return aclManager;
    }

    /**
     * Needs init to have run: contactManager is null before that, and this line then throws
     * NullPointerException.
     */
    public RelationManager getRelationManager() {
        return contactManager.getRelationManager();
    }

    public ConversationManager getConversationManager() {
        return conversationManager;
    }

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    public MEPContactManager getMEPContactManager() {
        return contactManager;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public ACDManager getACDManager() {
        return acdManager;
    }

    public SRManager getSRManager() {
        return srManager;
    }

    public SubscriptionManager getSubscriptionManager() {
        return subscriptionManager;
    }

    public GeneralSubscriptionManager getGeneralSubscriptionMgr() {
        return generalSubscriptionManager;
    }

    public ActionItemManager getActionItemManager() {
        return actionItemManager;
    }

    public MEPTeamManager getTeamManager() {
        return teamManager;
    }

    public UserNotificationManager getUserNotificationManager() {
        return userNotificationManager;
    }

    /**
     * False until the first connection callback and after cleanup, since connectionState is then
     * null.
     */
    public boolean isNetworkStateConnected() {
        return connectionState == MxBinderSdk.ConnectionState.CONNECTED;
    }

    /**
     * Null is ignored, and a second registration of the same listener keeps one entry because the
     * backing set is an ArraySet.
     */
    public void registerNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        if (listener != null) {
            networkStateListeners.add(listener);
        }
    }

    public void unregisterNetworkStateChangedListener(OnNetworkStateChangedListener listener) {
        if (listener != null) {
            networkStateListeners.remove(listener);
        }
    }

    /**
     * These listeners hear only a change between two recorded states, never the first state seen.
     */
    public void registerUserStateChangedListener(MxBinderSdk.OnUserStateListener listener) {
        if (listener != null) {
            userStateListeners.add(listener);
        }
    }

    public void unregisterUserStateChangedListener(MxBinderSdk.OnUserStateListener listener) {
        if (listener != null) {
            userStateListeners.remove(listener);
        }
    }

    /**
     * Order follows the dependencies: groupManager comes before aclManager, which takes it;
     * externalUserManager, srManager and acdManager come before conversationManager;
     * conversationManager comes before contactManager. The current profile user supplies the org
     * ID, the external-user flag and the notification manager's user.
     */
    private void initManagers() {

        MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        groupManager = new GroupManager(sdk, appKey, myProfileInteractor.getCurrentUser().getOrgId());

        externalUserManager = new UserBinderCache(sdk, myProfileInteractor.getCurrentUser().isExternalUser());

        aclManager = new ACLManager(groupManager, myProfileInteractor);
        presenceManager = new PresenceManager(sdk, myProfileInteractor);
        transactionManager = new TransactionManager(sdk);
        acdManager = new ACDManager(sdk);
        srManager = new SRManager(sdk);
        subscriptionManager = new SubscriptionManager(sdk);

        generalSubscriptionManager = new GeneralSubscriptionManager(sdk);
        conversationManager = new ConversationManager(externalUserManager, srManager, acdManager, context);
        contactManager = new MEPContactManager(sdk, conversationManager);
        actionItemManager = new ActionItemManager(sdk);

        teamManager = new MEPTeamManager(new BizGroupInteractorImpl());

        userNotificationManager = new UserNotificationManager(sdk, myProfileInteractor.getCurrentUser());

    }

    /**
     * Each null check covers the case where init has never run. The group and team managers are
     * not released here; resetManagers adds the group manager.
     */
    private void cleanupManagers() {
        if (transactionManager != null) {
            transactionManager.cleanup();
        }
        if (contactManager != null) {
            contactManager.cleanup();
        }
        if (conversationManager != null) {
            conversationManager.release();
        }
        if (presenceManager != null) {
            presenceManager.destroy();
        }
        if (aclManager != null) {
            aclManager.release();
        }
        if (externalUserManager != null) {
            externalUserManager.cleanup();
        }

        if (acdManager != null) {
            acdManager.cleanup();
        }
        if (srManager != null) {
            srManager.cleanup();
        }

        if (subscriptionManager != null) {
            subscriptionManager.cleanup();
        }

        if (generalSubscriptionManager != null) {
            generalSubscriptionManager.cleanup();
        }

        if (actionItemManager != null) {
            actionItemManager.cleanup();
        }

        if (userNotificationManager != null) {
            userNotificationManager.release();
        }

    }


    private void resetManagers() {
        if (groupManager != null) {
            groupManager.release();
        }

        cleanupManagers();
    }

    /**
     * Notifies only when CONNECTED is entered or left; a change between two other states is stored
     * silently. Example: stored null, then CONNECTED, notifies true; stored CONNECTED, then any
     * other state, notifies false.
     */
    private final MxBinderSdk.OnConnectionStateListener connectionStateListener = new MxBinderSdk.OnConnectionStateListener() {
        @Override
        public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState, MxBinderSdk.ConnectionErrorReason connectionErrorReason, MxBinderSdk.ConnectionErrorType connectionErrorType) {

            Log.d(TAG, "onConnectionStateChanged: " + connectionState);

            boolean notify = false;

            if (MEPCoreManager.this.connectionState != connectionState) {

                if (MxBinderSdk.ConnectionState.CONNECTED == connectionState) {
                    notify = true;

                    if (presenceManager != null) {
                        presenceManager.updateNetworkState(true);
                    }
                } else if (MxBinderSdk.ConnectionState.CONNECTED == MEPCoreManager.this.connectionState) {
                    notify = true;
                    if (presenceManager != null) {
                        presenceManager.updateNetworkState(false);
                    }

                }


            }

            // Stored before notifying, so a listener that calls isNetworkStateConnected sees the
            // new state.
            MEPCoreManager.this.connectionState = connectionState;

            if (notify) {
                notifyNetworkStateChanged(MEPCoreManager.this.connectionState == MxBinderSdk.ConnectionState.CONNECTED);
            }
        }
    };

    private void notifyNetworkStateChanged(boolean connected) {
        // Iterates over a copy, so a listener may register or unregister during its callback
        // without changing the set being walked.
        ArrayList<OnNetworkStateChangedListener> listenerList = new ArrayList<>(networkStateListeners);
        for (OnNetworkStateChangedListener listener : listenerList) {
            listener.onNetworkStateChanged(connected);
        }
    }


    private void notifyUserStateChanged(MxBinderSdk.UserState userState, int errorId) {

        ArrayList<MxBinderSdk.OnUserStateListener> listenerList = new ArrayList<>(userStateListeners);

        for (MxBinderSdk.OnUserStateListener listener : listenerList) {
            listener.onUserStateChanged(userState, errorId);
        }
    }

    /**
     * The first state after init or cleanup is only stored. Each later change notifies: a change
     * to NONE releases all managers, and a change from NONE builds new ones. Example: stored NONE,
     * then a state other than NONE, runs initManagers and notifies; two different states other
     * than NONE only notify.
     */
    private final MxBinderSdk.OnUserStateListener userStateListener = new MxBinderSdk.OnUserStateListener() {
        @Override
        public void onUserStateChanged(MxBinderSdk.UserState userState, int errorId) {
            Log.d(TAG, "onUserStateChanged: " + userState + ", " + errorId);

            boolean notify = false;

            if (MEPCoreManager.this.userState != null && MEPCoreManager.this.userState != userState) {

                notify = true;
                if (MxBinderSdk.UserState.NONE == userState) {
                    resetManagers();
                } else if (MxBinderSdk.UserState.NONE == MEPCoreManager.this.userState) {
                    initManagers();
                }
            }

            MEPCoreManager.this.userState = userState;

            if (notify) {
                notifyUserStateChanged(MEPCoreManager.this.userState, errorId);
            }
        }
    };

    /**
     * Gets true when the connection becomes CONNECTED and false when it leaves CONNECTED.
     */
    public interface OnNetworkStateChangedListener {
        void onNetworkStateChanged(boolean connected);
    }

}
