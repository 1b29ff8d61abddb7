/*
 * Acts as the single process-wide hub between the chat client's call callbacks, the active call
 * session and the UI. Once initialize has registered it, incoming and updated call lists arrive
 * through onCallsReceived and onCallsUpdated. They become CallEvent posts on the default EventBus,
 * a direct jump to the incoming-call screen, or a missed-call local broadcast. A CallSession
 * passed to setCallSession reports meet start, reconnects and its end back here, and each is
 * rebroadcast as a CallSessionEvent. The flags callActive, lastRingCall and callbackHash are
 * shared state that callers set and read; only a session end resets callbackHash, to 0.
 */
package com.belrazo.binder.ui.call.uc;

import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.SdkIntent;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.common.framework.R;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.chat.ChatClientUCCallEx;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk.call.model.CallState;
import com.belrazo.util.Log;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PBXCallManager implements CallSession.EventListener, ChatClientUCCallEx.CallEventListener {
    private static final String TAG = "PBXCallManager";

    private boolean callActive;

    private CallSession callSession;

    /**
     * Declared volatile so a value written on one thread is seen by readers on another thread
     * without extra locking.
     */
    private volatile Call lastRingCall;

    private static PBXCallManager instance;

    /**
     * Zero means nothing is recorded; onCallSessionEnded puts it back to 0 when it clears the
     * session.
     */
    private int callbackHash; //save the callback object hash.

    /**
     * A Handler built with the no-argument constructor binds to the looper of the thread that
     * first loads this class, and the missed-call work runs there.
     */
    private static Handler mainHandler = new Handler();

    private PBXCallManager() {
    }

    /**
     * Lazy singleton with double-checked locking: the outer check skips the lock once the instance
     * exists, and the inner check stops two racing threads from each creating one.
     */
    public static PBXCallManager getInstance() {
        if (instance == null) {
            synchronized (PBXCallManager.class) {
                if (instance == null) {
                    instance = new PBXCallManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false, so isCallActive depends on the callActive flag alone.
     */
    private boolean isInternalCallActive() {
        return false;
    }

    /**
     * The work is posted to mainHandler, so it runs after the caller returns and reads the call's
     * state at that later moment, not at the time of posting.
     */
    private void showMissedCallNotification(final Call call) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                String content;
                if (null == call) {
                    return;
                }
                // Outgoing calls never produce a missed-call notice, whatever their end state.
                if (!call.isIncoming()) {
                    return;
                }

                // Only these three end states count as missed. For example, an incoming DECLINED
                // call with display name X broadcasts Missed_call_from formatted with X. With an
                // empty name, the Unknown string is used instead.
                switch (call.getCallState()) {
                    case NO_ANSWER:
                    case DECLINED:
                    case CANCELED: {
                        String name = call.getDisplayName();
                        if (!TextUtils.isEmpty(name)) {
                            content = ApplicationDelegate.getString(R.string.Missed_call_from, name);
                        } else {
                            content = ApplicationDelegate.getString(R.string.Missed_call_from, ApplicationDelegate.getString(R.string.Unknown));
                        }

                        // The broadcast goes out only if the formatted text is non-empty.
                        // LocalBroadcastManager delivers it only to receivers inside this app's
                        // process.
                        if (!TextUtils.isEmpty(content)) {
                            Intent intent = new Intent(SdkIntent.ACTION_MISS_CALL);
                            intent.putExtra("content_text", content);
                            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
                        }

                    }
                    break;

                    default:
                        break;
                }
            }
        });
    }

    public int getCallbackHash() {
        return callbackHash;
    }

    public void setCallbackHash(int callbackHash) {
        this.callbackHash = callbackHash;
    }

    public boolean isCallActive() {
        return callActive || isInternalCallActive();
    }

    public void setCallActive(boolean callActive) {
        this.callActive = callActive;
    }

    public Call getLastRingCall() {
        return lastRingCall;
    }

    public void setLastRingCall(Call lastRingCall) {
        Log.i(TAG, "setLastRingCall: call={}", lastRingCall);
        this.lastRingCall = lastRingCall;
    }

    public CallSession getCallSession() {
        return callSession;
    }

    /**
     * Registers this manager as the session's listener, so the session's meet, reconnect and end
     * callbacks arrive here.
     */
    public void setCallSession(CallSession callSession) {
        this.callSession = callSession;
        if(callSession != null) {
            callSession.setEventListener(this);
        }
    }

    /**
     * Call lists reach onCallsReceived and onCallsUpdated only after this registration; cleanup
     * undoes it by setting the listener to null.
     */
    public void initialize() {
        ChatClientImpl.getInstance().setCallEventListener(this);
    }

    public void cleanup() {
        ChatClientImpl.getInstance().setCallEventListener(null);
    }

    public enum CallEventType {
        INCOMING,
        UPDATE
    }

    public class CallEvent {
        private Call call;

        private CallEventType eventType;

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

    public enum CallSessionEventType {
        MEET_STARTED, ENDED, RECONNECTING, RECONNECTED, RECONNECT_FAILED
    }

    @Override
    public void onMeetStarted(CallSession callSession, MeetSession meetSession) {
        CallSessionEvent callSessionEvent = new CallSessionEvent(callSession, CallSessionEventType.MEET_STARTED);
        EventBus.getDefault().post(callSessionEvent);
    }

    @Override
    public void onCallStateChanged(CallState state) {
    }

    @Override
    public void onCallSessionEnded(CallSession callSession) {
        // ENDED is posted first. Then whatever session is stored is detached and cleared, and
        // callbackHash returns to 0, even if the stored session differs from the ended one.
        CallSessionEvent callSessionEvent = new CallSessionEvent(callSession, CallSessionEventType.ENDED);
        EventBus.getDefault().post(callSessionEvent);
        if(this.callSession != null) {
            this.callSession.setEventListener(null);
            this.callSession = null;
        }
        callbackHash = 0;
    }

    public class CallSessionEvent {
        private CallSession callSession;

        CallSessionEventType eventType;

        public CallSessionEvent(CallSession session, CallSessionEventType eventType) {
            this.callSession = session;
            this.eventType = eventType;
        }

        public CallSessionEventType getEventType() {
            return eventType;
        }

        public CallSession getCallSession() {
            return callSession;
        }
    }

    @Override
    public void onCallSessionReconnecting(CallSession callSession) {
        CallSessionEvent callSessionEvent = new CallSessionEvent(callSession, CallSessionEventType.RECONNECTING);
        EventBus.getDefault().post(callSessionEvent);
    }

    @Override
    public void onCallSessionReconnected(CallSession callSession) {
        CallSessionEvent callSessionEvent = new CallSessionEvent(callSession, CallSessionEventType.RECONNECTED);
        EventBus.getDefault().post(callSessionEvent);
    }

    @Override
    public void onCallSessionReconnectFailed(CallSession callSession) {
        CallSessionEvent callSessionEvent = new CallSessionEvent(callSession, CallSessionEventType.RECONNECT_FAILED);
        EventBus.getDefault().post(callSessionEvent);
    }

    public boolean isSIPCallEnabled(UserObject userObject) {
        if (userObject == null) {
            return false;
        }
        // Both profile flags must hold before any phone number is looked at.
        if (!MyProfileInteractorImpl.getInstance().hasSIPCall()) {
            return false;
        }
        if (!MyProfileInteractorImpl.getInstance().isSIPConfigured()) {
            return false;
        }

        // The user counts as callable when at least one of the three numbers is non-empty; a user
        // with only a work number still returns true.
        if (StringUtils.isEmpty(userObject.getPhoneNum())
                && StringUtils.isEmpty(userObject.getExtPhoneNum())
                && StringUtils.isEmpty(userObject.getWorkPhoneNum())) {
            return false;
        }

        return true;
    }

    @Override
    public void onCallsReceived(List<Call> calls) {
        if (null == calls || calls.isEmpty()) {
            return;
        }
        for (Call call : calls) {
            // The level is read from the current user for each call. Level 0 opens the
            // incoming-call screen directly and posts no event; any other value routes through
            // EventBus.
            int meetNotificationLevel = MyProfileInteractorImpl.getInstance().getCurrentUser().getMeetNotificationLevel();
            Log.i(TAG, "onCallsReceived: meetNotificationLevel={}", meetNotificationLevel);
            if (meetNotificationLevel == 0) {
                Navigator.navigateToIncomingCall(ApplicationDelegate.getContext(), call, null);
            } else {
                // With no CallEvent subscriber registered, postSticky keeps the latest event so a
                // subscriber that registers later still receives it. Otherwise a plain post
                // delivers it at once.
                boolean ifBinderListOpened = EventBus.getDefault().hasSubscriberForEvent(CallEvent.class);
                Log.i(TAG, "onCallsReceived: isAppOpened={}", ifBinderListOpened);
                CallEvent event = new CallEvent(call, CallEventType.INCOMING);
                if (ifBinderListOpened) {
                    EventBus.getDefault().post(event);
                } else {
                    EventBus.getDefault().postSticky(event);
                }
            }
        }
    }

    @Override
    public void onCallsUpdated(List<Call> calls) {
        if (null == calls || calls.isEmpty()) {
            return;
        }
        for (Call call : calls) {
            // Every updated call is posted as UPDATE and then checked for a missed-call notice,
            // which is built later on the handler.
            CallEvent event = new CallEvent(call, CallEventType.UPDATE);
            EventBus.getDefault().post(event);
            showMissedCallNotification(call);
        }
    }
}
