/*
 * Keeps the notification drawer in step with conversation state and passes meeting-ring events on
 * to other code. init gets the system NotificationManager, stores a Matcher, subscribes one binder
 * listener to conversation updates (and to the ACD and SR managers when the group enables them),
 * and starts tracking foreground state; cleanup undoes these steps. When a binder is updated or
 * deleted, the listener calls cancel, which walks the active notifications and asks the Matcher
 * which to remove. The opened binder id and the ringing meet id are shared state that other
 * screens set and read, with ring changes passed to an optional Listener.
 */
package com.belrazo.binder.ui.notification;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.core.MXObjectsListener;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class MEPNotificationHelper {

    private static final String TAG = "MEPNotificationHelper";
    private static final MEPNotificationHelper instance = new MEPNotificationHelper();

    private NotificationManager notificationManager;
    /**
     * Set when a binder is opened, but read back through getOpenedBinderId only while the app is
     * in the foreground.
     */
    private String openedBinderId;
    private boolean isForeground;
    /**
     * Supplied by init and cleared by cleanup; every cancel path returns early while it is null.
     */
    private Matcher matcher;
    /**
     * Id of the meeting now ringing, or null; setRingingMeet reports each change of it through
     * listener.
     */
    private String ringingMeet;
    private Listener listener;

    private MEPNotificationHelper() {

    }

    public static MEPNotificationHelper getInstance() {
        return instance;
    }

    /**
     * Cancels each active notification that the Matcher's filter picks out, and runs once at the
     * end of init. getActiveNotifications exists only from API 23 (M), so on older devices this
     * does nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void removeFilteredNotifications() {
        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        if (notifications == null || notifications.length == 0) {
            return;
        }

        if (matcher == null) {
            return;
        }

        List<StatusBarNotification> list;
        list = matcher.filter(notifications);
        for(StatusBarNotification sbn : list) {
            Log.d(TAG, "filter out notification[tag={}, id={}]",
                    sbn.getTag(), sbn.getId());
            notificationManager.cancel(sbn.getTag(), sbn.getId());
        }
    }

    /**
     * Must run before cancel or removeFilteredNotifications can do anything, since both need
     * notificationManager and matcher. If there is no context or notification service, it returns
     * before storing the matcher or subscribing, so the helper stays inert.
     */
    public void init(Matcher matcher) {
        Context context = ApplicationDelegate.getContext();
        if (context == null) {
            return;
        }

        notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        this.matcher = matcher;
        MEPCoreManager coreManager = MEPCoreManager.getInstance();
        coreManager.getConversationManager().subscribeConversations(binderListener);
        if (coreManager.getGroupManager().getGroupObject().isACDEnabled()) {
            coreManager.getACDManager().subscribe(binderListener);
        }
        if (coreManager.getGroupManager().getGroupObject().isSREnabled()) {
            coreManager.getSRManager().subscribe(binderListener);
        }
        // Seed the flag from the current state, because foregroundListener reports only later
        // transitions.
        this.isForeground = Foreground.get().isForeground();
        Foreground.get().addListener(foregroundListener);
        removeFilteredNotifications();
    }

    /**
     * Undoes init: drops the listener, detaches from foreground and binder events, and nulls the
     * manager and matcher so later cancel calls return early.
     */
    public void cleanup() {
        listener = null;
        Foreground.get().removeListener(foregroundListener);
        MEPCoreManager coreManager = MEPCoreManager.getInstance();
        coreManager.getConversationManager().unsubscribeConversations(binderListener);
        if (coreManager.getGroupManager().getGroupObject().isACDEnabled()) {
            coreManager.getACDManager().unsubscribe(binderListener);
        }
        if (coreManager.getGroupManager().getGroupObject().isSREnabled()) {
            coreManager.getSRManager().unsubscribe(binderListener);
        }
        this.notificationManager = null;
        this.matcher = null;
    }

    public String getOpenedBinderId() {
        // Only in foreground can open binder!
        return isForeground ? openedBinderId : null;
    }

    public void setOpenedBinderId(String binderId) {
        this.openedBinderId = binderId;
        Log.d(TAG, "opened binder id, " + openedBinderId);
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    /**
     * Setting the same id again does nothing. Otherwise the old id gets onMeetRingEnded before the
     * new one gets onMeetRingStarted, and a null or empty id on either side is not reported. For
     * example, going from "a" to null fires only onMeetRingEnded("a").
     */
    public void setRingingMeet(@Nullable String ringingMeetId) {
        if (Objects.equals(ringingMeet, ringingMeetId)) {
            return;
        }
        String oldId = ringingMeet;
        ringingMeet = ringingMeetId;
        if (listener != null) {
            if (!TextUtils.isEmpty(oldId)) listener.onMeetRingEnded(oldId);
            if (!TextUtils.isEmpty(ringingMeet)) listener.onMeetRingStarted(ringingMeet);
        }
    }

    public void handleRingingMeet(@NonNull String meetId) {
        if (listener != null) {
            listener.onMeetRingHandled(meetId);
        }
    }

    @Nullable
    public String getRingingMeet() {
        return ringingMeet;
    }

    public void cancelMeet(@NonNull String meetId) {
        if (listener != null) {
            listener.cancelMeet(meetId);
        }
    }

    /**
     * Passes Long.MAX_VALUE, the largest value a long can hold, as the last-accessed time when no
     * real time applies.
     */
    public void cancel(String binderId) {
        cancel(binderId, Long.MAX_VALUE);
    }

    /**
     * For each active notification, asks the Matcher whether it may be removed for this binder and
     * time, and cancels the ones it accepts by tag and id. Does nothing for an empty id, before
     * init, or below API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void cancel(String binderId, long lastAccessedTime) {
        if (TextUtils.isEmpty(binderId)) {
            return;
        }

        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        if (notifications == null) {
            return;
        }

        if (matcher == null) {
            return;
        }

        for (StatusBarNotification sbn : notifications) {
            if (matcher.isCancellable(sbn, binderId, lastAccessedTime)) {
                notificationManager.cancel(sbn.getTag(), sbn.getId());
                Log.d(TAG, "remove notification[tag={}, id={}], time={}",
                        sbn.getTag(), sbn.getId(), lastAccessedTime);
            }
        }
    }

    /**
     * Clears every notification only below API 23, where the per-binder cancel cannot read active
     * notifications; on newer devices it returns and leaves removal to cancel.
     */
    public void cancelAll() {
        if (notificationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }
        notificationManager.cancelAll();
    }

    private final MXObjectsListener<UserBinder> binderListener = new MXObjectsListener<UserBinder>() {
        @Override
        public void onCreated(Collection<UserBinder> binders) {
            // do nothing
        }

        @Override
        public void onUpdated(Collection<UserBinder> binders) {
            // A binder with zero unread feeds is cancelled with the Long.MAX_VALUE bound; one with
            // unread feeds passes its own last-accessed time to the Matcher instead.
            for (UserBinder binder : binders) {
                if (binder.getUnreadFeedCount() == 0) {
                    cancel(binder.getBinderId());
                } else {
                    cancel(binder.getBinderId(), binder.getLastAccessedTime());
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> binders) {
            // A deleted binder is cancelled with no time bound.
            for (UserBinder binder : binders) {
                cancel(binder.getBinderId());
            }
        }
    };

    private final Foreground.Listener foregroundListener = new Foreground.Listener() {
        @Override
        public void onBecameForeground() {
            Log.d(TAG, "onBecameForeground: ");
            isForeground = true;
        }

        @Override
        public void onBecameBackground() {
            Log.d(TAG, "onBecameBackground: ");
            isForeground = false;
        }
    };

    /**
     * filter is used once, at the end of init; isCancellable is asked about each active
     * notification during cancel.
     */
    public interface Matcher {

        List<StatusBarNotification> filter(StatusBarNotification[] notifications);
        boolean isCancellable(@NonNull StatusBarNotification sbn, @NonNull String binderId, long lastAccessedTime);
    }

    /**
     * Receives ringing-meet events from setRingingMeet, handleRingingMeet and cancelMeet; each of
     * these skips the call while no listener is set.
     */
    public interface Listener {

        void onMeetRingStarted(@NonNull String meetId);
        void onMeetRingEnded(@NonNull String meetId);
        void onMeetRingHandled(@NonNull String meetId);
        void cancelMeet(@NonNull String meetId);
    }
}
