/*
 * Bridges the call SDK to the UI: as the CallManager listener it turns received and updated calls
 * into CallEvent posts on the default EventBus, and as listener of the current
 * ReconnectableCallSession it turns session changes into CallSessionEvent posts. It is a
 * process-wide singleton that holds the active session, the hash of the pending start-call
 * callback and the floating call window manager. It hides that window when a meet starts, the
 * session ends or reconnecting fails. Updated phone calls that end unanswered, declined or
 * canceled also raise a missed-call system notification. Call events reach it only between
 * initialize and cleanup.
 */
package com.belrazo.binder.ui.call.uc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.belrazo.binder.R;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.IntegrationActivity;
import com.belrazo.binder.ui.billing.CallFloatingViewMgr;
import com.belrazo.binder.ui.common.GlobalSettings;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.sdk2.call2.CallManager;
import com.belrazo.sdk2.call.CallEvents;
import com.belrazo.sdk2.meet.MeetSession2;
import com.belrazo.sdk2.meet.ReconnectableCallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class UCCallManager implements CallFloatingView.OnFloatingViewListener,
                                      CallEvents.Listener,
                                      ReconnectableCallSession.CallSessionListener {

    private final static String LOG_TAG = UCCallManager.class.getSimpleName();

    private static UCCallManager instance;
    /**
     * Created once in the constructor with this object as its listener, so clicks on the floating
     * view come back to onFloatingViewClick.
     */
    private CallFloatingViewMgr  floatWindowMgr;
    private volatile Call        lastRingCall; //The last ring call.

    /**
     * Session of the current call; set through setCallSession, which also registers this object as
     * its listener, and cleared only in onCallSessionEnded.
     */
    private ReconnectableCallSession     callSession;
    /**
     * Set from outside; isCallActive also reports true while a session's meet is active, even when
     * this flag is false.
     */
    private boolean callActive;
    /**
     * Hash of the callback passed to the pending start-call request, stored by the presenter and
     * used by it to cancel that request; reset to 0 when the session ends.
     */
    private int callbackHash;

    public int getCallbackHash() {
        return callbackHash;
    }

    public void setCallbackHash(int hashCode) {
        callbackHash = hashCode;
    }

    /**
     * INCOMING is posted from onCallsReceived, UPDATE from onCallsUpdated.
     */
    public enum CallEventType {
        INCOMING,
        UPDATE
    }

    /**
     * Posted by the session listener callbacks below; the presenter acts only on MEET_STARTED and
     * RECONNECT_FAILED.
     */
    public enum CallSessionEventType {
        MEET_STARTED,   // in meet session
        ENDED,
        RECONNECTING,
        RECONNECTED,
        RECONNECT_FAILED
    }

    /**
     * Inner event object posted on the default EventBus, carrying the call it refers to and
     * whether it is new or updated.
     */
    public class CallEvent {
        private CallEventType eventType;
        private Call          call;

        public CallEvent(Call call, CallEventType eventType) {
            this.call = call;
            this.eventType = eventType;
        }

        public CallEventType getEventType() {
            return eventType;
        }

        public Call getCall() {
            return call;
        }
    }

    public class CallSessionEvent {
        CallSessionEventType eventType;
        private ReconnectableCallSession callSession;

        public CallSessionEvent(ReconnectableCallSession session, CallSessionEventType eventType) {
            this.callSession = session;
            this.eventType = eventType;
        }

        public CallSessionEventType getEventType() {
            return eventType;
        }

        public ReconnectableCallSession getCallSession() {
            return callSession;
        }

    }

    /**
     * Lazily creates the single instance under a class lock; the second null check stops two
     * threads that both passed the first check from each building one.
     */
    public static UCCallManager getInstance() {
        if (instance == null) {
            synchronized (UCCallManager.class) {
                if (instance == null) {
                    instance = new UCCallManager();
                }
            }
        }
        return instance;
    }

    private UCCallManager() {
        floatWindowMgr = CallFloatingViewMgr.createInstance(this);
    }

    /**
     * With callActive false but a session whose meet is active this returns true; with no session
     * it falls back to the flag alone.
     */
    public boolean isCallActive() {
        return callActive || isSessionActive();
    }

    private boolean isSessionActive() {
        return callSession != null && callSession.isMeetActive();
    }


    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    public Call getLastRingCall() {
        return lastRingCall;
    }

    public void setLastRingCall(Call call) {
        Log.i(LOG_TAG, "setLastRingCall: call={}", call);
        lastRingCall = call;
    }

    @Override
    public void onFloatingViewClick() {
        Log.i(LOG_TAG, "onFloatingViewClick");
        hideFloatWindow();
        navigateToCall();
    }

    @Override
    public void onFloatingViewCreated() {

    }

    @Override
    public void onFloatingViewDestroyed() {

    }

    public ReconnectableCallSession getCallSession() {
        return callSession;
    }

    /**
     * Passing null clears the field without touching any listener.
     */
    public void setCallSession(ReconnectableCallSession callSession) {
        this.callSession = callSession;
        if (this.callSession != null) {
            this.callSession.setListener(this);
        }
    }

    public void showFloatWindow(Activity activity, Bundle arguments) {
        floatWindowMgr.showFloatView(activity, arguments);
    }

    public void hideFloatWindow() {
        floatWindowMgr.destroyFloatView();
    }

    /**
     * Registers as the SDK call listener so onCallsReceived and onCallsUpdated reach this object;
     * cleanup removes it again.
     */
    public void initialize() {
        CallManager.getInstance().setCallListener(this);
    }

    public void cleanup() {
        // clear the listener
        CallManager.getInstance().setCallListener((CallEvents.Listener) null);
    }

    @Override
    public void onMeetStarted(ReconnectableCallSession session, MeetSession2 meetSession) {
        // Hides the floating view and opens the meet screen before posting MEET_STARTED, which the
        // presenter turns into a switch to the meet view.
        hideFloatWindow();
        Navigator.navigateToMeet(ApplicationDelegate.getContext(), null);
        CallSessionEvent event = new CallSessionEvent(session, CallSessionEventType.MEET_STARTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallSessionEnded(ReconnectableCallSession session) {
        // Posts ENDED while callSession still points at the ended session, then detaches and drops
        // it and resets the callback hash to 0, leaving the manager ready for the next call.
        hideFloatWindow();
        CallSessionEvent event = new CallSessionEvent(session, CallSessionEventType.ENDED);
        EventBus.getDefault().post(event);
        if (this.callSession != null) {
            this.callSession.setListener(null);
            this.callSession = null;
        }
        this.callbackHash = 0;
    }

    @Override
    public void onCallSessionReconnecting(ReconnectableCallSession session) {
        CallSessionEvent event = new CallSessionEvent(session, CallSessionEventType.RECONNECTING);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallSessionReconnected(ReconnectableCallSession session) {
        CallSessionEvent event = new CallSessionEvent(session, CallSessionEventType.RECONNECTED);
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCallSessionReconnectFailed(ReconnectableCallSession session) {
        // Unlike onCallSessionEnded, this keeps the session and its listener; only the floating
        // view is hidden and RECONNECT_FAILED is posted.
        hideFloatWindow();
        CallSessionEvent event = new CallSessionEvent(session, CallSessionEventType.RECONNECT_FAILED);
        EventBus.getDefault().post(event);
    }

    /**
     * True only when the profile has SIP calling and it is configured and the callee has at least
     * one of a phone, extension or work number; a callee with only a work number passes, one with
     * none fails.
     */
    public boolean isSIPCallEnabled(UserObject callee) {
        if (callee == null) {
            return false;
        }
        if (!MyProfileInteractorImpl.getInstance().hasSIPCall()) {
            return false;
        }
        if (!MyProfileInteractorImpl.getInstance().isSIPConfigured()) {
            return false;
        }
        if (StringUtils.isEmpty(callee.getPhoneNum()) && StringUtils.isEmpty(callee.getExtPhoneNum()) && StringUtils.isEmpty(callee.getWorkPhoneNum())) {
            return false;
        }
        return true;
    }

    @Override
    public void onCallsReceived(List<Call> calls) {
        // Posts one INCOMING event per call; a null or empty list posts nothing.
        if (calls != null && !calls.isEmpty()) {
            for (Call call : calls) {
                CallEvent event = new CallEvent(call, CallEventType.INCOMING);
                EventBus.getDefault().post(event);
            }
        }
    }

    @Override
    public void onCallsUpdated(List<Call> calls) {
        // Each updated call is posted as UPDATE and also checked for a missed-call notification;
        // nothing is remembered between updates, so each update in one of those end states posts
        // its own notification.
        if (calls != null && !calls.isEmpty()) {
            for (Call call : calls) {
                CallEvent event = new CallEvent(call, CallEventType.UPDATE);
                EventBus.getDefault().post(event);
                postMissedCallNotification(call);
            }
        }
    }

    /**
     * Created when the class loads, so it uses the looper of the thread that first loads this
     * class; missed-call notifications are built on that thread.
     */
    private static Handler handler = new Handler();

    private void postMissedCallNotification(final Call call) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only phone calls whose state is NO_ANSWER, DECLINED or CANCELED produce a
                // notification; other states and null calls are ignored.
                if (call != null && call.isPhoneCall()) {
                    switch (call.getCallState()) {
                        case NO_ANSWER:
                        case DECLINED:
                        case CANCELED:
                            String peerName = call.getDisplayName();
                            // A missing display name falls back to the Unknown string, so the
                            // message always names someone.
                            if (!TextUtils.isEmpty(peerName)) {
                                // The current time truncated to int is the notification id, so
                                // successive missed calls usually get separate notifications
                                // rather than replacing one another.
                                showNotification(
                                        ApplicationDelegate.getContext(),
                                        ApplicationDelegate.getString(R.string.Missed_call_from,
                                                peerName),
                                        null,
                                        (int) System.currentTimeMillis());
                            } else {
                                showNotification(
                                        ApplicationDelegate.getContext(),
                                        ApplicationDelegate.getString(R.string.Missed_call_from,
                                                ApplicationDelegate.getString(R.string.Unknown)),
                                        null,
                                        (int) System.currentTimeMillis());
                            }
                            break;
                    }
                }
            }
        });
    }


    /**
     * Builds and shows one notification with the fixed title and the message as both text and
     * ticker, then adds sound and vibration from device and app settings.
     */
    private static void showNotification(Context context, String message, Uri customSound, int id ) {

        NotificationCompat.Builder builder = createNotificationBuilder(context, 1000);
        String defaultTitle = context.getString(R.string.mx_notification_title);
        builder.setContentTitle(defaultTitle);
        builder.setContentText(message);

        builder.setWhen(System.currentTimeMillis());
        builder.setTicker(message);

        Notification notification = builder.build();

        // With device vibrate on and KEY_VIBRATE true (its default), default vibration is added
        // unless a custom sound is given, which is then set instead; with the ringer on, default
        // or custom sound is added and vibration again if KEY_VIBRATE is true. For example ringer
        // on, KEY_VIBRATE false and no custom sound gives sound without vibration.
        boolean appVibrateSetting = GlobalSettings.read("KEY_VIBRATE", true);
        if (AndroidUtils.isVibrateOn(context) && appVibrateSetting) {
            if (customSound == null) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            } else {
                notification.sound = customSound;
            }
        }

        if (AndroidUtils.isRingerOn(context)) {
            if (customSound == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            } else {
                notification.sound = customSound;
            }

            if (appVibrateSetting) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(id, notification);
    }

    /**
     * Every caller here passes the same request code, so with FLAG_UPDATE_CURRENT all these
     * notifications share one PendingIntent whose extras are refreshed; tapping opens
     * IntegrationActivity with auto_launch false, and auto-cancel removes the notification once
     * tapped.
     */
    private static NotificationCompat.Builder createNotificationBuilder(Context context, int requestCode) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.mx_notification_small_icon)
                .setColor(ContextCompat.getColor(context, R.color.mxColorPrimary))
                .setAutoCancel(true)
                .setLights(Color.GREEN, 1000, 1000);
        Intent notificationIntent = new Intent(context, IntegrationActivity.class);
        notificationIntent.putExtra("auto_launch", false);
        PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        return builder;
    }


    private void navigateToCall() {
        if (callSession != null) {
            Navigator.navigateToCall(ApplicationDelegate.getContext(), callSession.getCall(), floatWindowMgr.getArguments());
        }
    }
}
