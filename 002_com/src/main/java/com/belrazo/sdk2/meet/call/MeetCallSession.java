/*
 * Runs a phone-style call on top of a live meet session and records how the call ends in the
 * user's call log. The constructor registers the session on the meet event bus and loads an
 * interactor for the current meet binder. A host also starts the outgoing call at this point.
 * Roster, audio and reconnect events then drive the session. They invite the peer, start the call,
 * or write a final call state through the static updateCallLog2. The shared binderInteractor is
 * released after its invite and tag work, and release() tears down the listener, the interactor
 * and the bus registration. Static helpers also look up, or create, the private conversation with
 * a peer.
 */
package com.belrazo.sdk2.meet.call;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.MyProfileInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.MxMeetBusProvider;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.sdk2.meet.BaseCallSession;
import com.belrazo.sdk2.meet.listener.CallSessionListener;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallLogs;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Inherits meetSession, hangingUp, startOutgoingCall, shouldEndCall and the roster, timer and
 * switch hooks it overrides from BaseCallSession.
 */
public class MeetCallSession extends BaseCallSession {
    private static final String TAG = MeetCallSession.class.getSimpleName();

    /**
     * May be null; the getters, the timer, hangup and the invite path all check it before use.
     */
    private Call call;
    private CallSessionListener listener;
    /**
     * Set in the constructor and set to null by releaseInteractor. Every use checks for null
     * because the invite, tag and release paths can each clear it first.
     */
    private BinderInteractorImpl binderInteractor;
    private final UserCallLog callLog;

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this session, so
     * startTimer's runnable runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Tracks bus registration so release() unregisters at most once, even if it is reached from
     * several paths.
     */
    private boolean busRegistered;

    public MeetCallSession(Call call, MeetSession session) {
        super(session);
        this.call = call;
        callLog = CallLogs.toUserCallLog(this.call);
        // Registering here means roster and audio events can reach this object as soon as it
        // exists; release() is the only place that unregisters it.
        MxMeetBusProvider.register(this);

        busRegistered = true;

        binderInteractor = new BinderInteractorImpl();
        // The interactor is bound to the binder of the current meet, so later invites and tags go
        // to that meet's binder.
        binderInteractor.init(null, null);
        binderInteractor.load(LiveMeetManager.getInst().getMeetBinderId(), null);

        // Only the host side places the outgoing call; a non-host session waits for roster events
        // instead.
        if (LiveMeetManager.getInst().isHost()) {
            startOutgoingCall();
        }
    }

    @Override
    public void onSessionEnded() {
        Log.i(TAG, "onSessionEnded");
        // The listener is notified before release(), because release() sets listener to null and a
        // later notify would be skipped.
        if (listener != null) {
            listener.onCallSessionEnded(null);
        }
        release();
    }

    public Call getCall() {
        return call;
    }

    @Override
    public void sendDtmfCode2(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        LiveMeetManager.getInst().sendDtmfCode(code);
    }

    @Override
    public CallState getCallState() {
        // Returns null when no call is attached, so callers must handle a missing state.
        if (call != null) {
            return call.getCallState();
        }
        return null;
    }

    @Override
    public Meet getMeet() {
        if (meetSession != null) {
            return meetSession.getMeet();
        }
        return null;
    }

    @Override
    public User getPeer() {
        // Falls back to the base session's peer when there is no call.
        if (call != null) {
            return call.getPeer();
        }
        return super.getPeer();
    }

    // Share events need no handling here.
    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetShareEvent evt) {
        int id = evt.getId();
        switch (id) {
            default:
                break;
        }
    }

    @Subscribe
    public void onAudioEvent(MxMeetBusProvider.AudioEvent event) {
        // Event 1794 turns automatic screen-off on and 1795 turns it off; any other id falls out
        // of the switch with no effect.
        int eventId = event.getId();
        switch (eventId) {
            case 1794: {
                LiveMeetManager.getInst().toggleAutoScreenOff(true);
                break;
            }
            case 1795: {
                LiveMeetManager.getInst().toggleAutoScreenOff(false);
                break;
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MxMeetBusProvider.MeetRosterEvent evt) {
        int id = evt.getId();
        switch (id) {
            // roster joined
            case 1025: {
                // Breaks out, with no start, while at most two users have joined, unless a new
                // pending user arrives and more than two are invited. Example: two joined, another
                // user waiting for a response, three invited: the condition is false, so
                // onCallStarted runs. If the roster is myself, newPendingUser is false, so two
                // joined just breaks.
                int joinedUserCount = getJoinedUserCount();
                boolean newPendingUser = !evt.roster.isMyself() && evt.roster.getInvitedState() == SessionRoster.InviteState.WAIT_FOR_RESPONSE;
                if (joinedUserCount <= 2 && (!newPendingUser || getInvitedUserCount() <= 2)) {
                    break;
                }
                onCallStarted();
                break;
            }

            // roster left
            case 1027: {
                onRosterLeft();

                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void startTimer() {
        // Once the posted runnable runs, a RINGING call is logged as NO_ANSWER and an INITIALIZED
        // call as FAILED. Any other state is only logged. Nothing happens if the session or call
        // has gone.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (meetSession != null && call != null) {
                    Log.w(TAG, "startTimer: timeout, the call will be auto ended");
                    CallState state = call.getCallState();
                    if (state == CallState.RINGING) {
                        updateCallLog2(call, CallState.NO_ANSWER, null);
                    } else if (state == CallState.INITIALIZED) {
                        updateCallLog2(call, CallState.FAILED, null);
                    } else {
                        Log.w(TAG, "startTimer: {} is ignoring", state);
                    }
                }
            }
        });
    }

    @Override
    public void onEvent(MeetSession.ReconnectState data) {
        // The base handles the reconnect first, then the state is forwarded to the listener.
        // RECONNECT_FAILED and RECONNECT_TIMEOUT both report as a failed reconnect; any state not
        // named in the switch is ignored.
        super.onEvent(data);
        switch(data) {
            case RECONNECTING: {
                if (listener != null) {
                    listener.onCallSessionReconnecting(this);
                }
                break;
            }

            case RECONNECTED: {
                if (listener != null) {
                    listener.onCallSessionReconnected(this);
                }
                break;
            }

            case RECONNECT_FAILED:
            case RECONNECT_TIMEOUT: {
                if (listener != null) {
                    listener.onCallSessionReconnectFailed(this);
                }
                break;
            }

        }
    }

    @Override
    protected boolean onRosterLeft() {
        // The base decides whether the peer left. Only a CONNECTED call is then logged as ENDED.
        // The base's result is returned unchanged.
        boolean peerLeft = super.onRosterLeft();
        if (peerLeft && call != null) {
            CallState state = call.getCallState();
            Log.i(TAG, "onRosterLeft: old state={}", state);
            if (state == CallState.CONNECTED) {
                updateCallLog2(call, CallState.ENDED, null);
            }
        }
        return peerLeft;
    }

    @Override
    public void hangup2(@NonNull ApiCallback<String> apiCallback) {
        Log.i(TAG, "hangup() called with listener = {}", apiCallback);
        if (call == null) {
            Log.w(TAG, "hangup: invalid call");
            return;
        }

        // Set before any log update, so the base session can tell this ending came from a local
        // hangup.
        hangingUp = true;

        CallState state = call.getCallState();
        Log.i(TAG, "hangup: old state={}", state);
        // The host logs CONNECTED as ENDED, and INITIALIZED, RINGING or CONNECTING as CANCELED. A
        // non-host logs ENDED only for a connected call when shouldEndCall() agrees, then hands
        // off to the base hangup.
        if (LiveMeetManager.getInst().isHost()) {
            if (state == CallState.CONNECTED) {
                updateCallLog2(call, CallState.ENDED, null);
            }
            if (state == CallState.INITIALIZED
                    || state == CallState.RINGING
                    || state == CallState.CONNECTING) {
                updateCallLog2(call, CallState.CANCELED, null);
            }
        } else {
            if (state == CallState.CONNECTED && shouldEndCall()) {
                updateCallLog2(call, CallState.ENDED, null);
            }
            super.hangup2(apiCallback);
        }
    }

    @Override
    public void setListener(CallSessionListener listener) {
        this.listener = listener;
    }

    /**
     * Builds a fresh call log from the call on each use rather than reusing the callLog field. If
     * the call or status is null, it returns early without invoking the callback.
     */
    public static void updateCallLog2(Call call, CallState newStatus, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        UserCallLog log = null;
        if (call != null) {
            log = CallLogs.toUserCallLog(call);
        }
        if (log == null || newStatus == null) {
            Log.i(TAG, "updateCallLog: call log does not exist!");
            return;
        }

        // The CallState is mapped to the stored log status through getLogStatus before the update
        // is sent.
        InteractorFactory.getInstance().makeUserCallLogsInteractor().updateCallLog(log, newStatus.getLogStatus(), callback);
    }

    /**
     * Same early-return rules as updateCallLog2, but the update also carries the meet id and meet
     * binder id.
     */
    public static void updateCallLogWithMeet(Call call, CallState newStatus, String meetId, String meetBinderId, final Interactor.Callback<Void> callback) {
        Log.i(TAG, "updateCallLog: newStatus={}", newStatus);
        UserCallLog log = null;
        if (call != null) {
            log = CallLogs.toUserCallLog(call);
        }
        if (log == null || newStatus == null) {
            Log.i(TAG, "updateCallLog: call log does not exist!");
            return;
        }

        InteractorFactory.getInstance().makeUserCallLogsInteractor().updateCallLog(log, newStatus.getLogStatus(), meetId, meetBinderId, callback);
    }

    /**
     * Does nothing; call state changes are recorded through {@link #updateCallLog2}.
     */
    public static void updateCallStatus(Call call, CallState status) {
    }

    /**
     * Looks up the private conversation with the peer and creates one if none exists.
     */
    public static void checkPrivateChatExisting2(User peer, final Interactor.Callback<UserBinder> callback) {
        // A null peer is reported to the callback as error 404 and no lookup is made.
        if (peer == null) {
            Log.w(TAG, "checkPrivateChatExisting(), <peer> cannot be empty!");
            if (callback != null) {
                callback.onError(404, "invalid peer user");
            }
            return;
        }

        final UserBindersInteractor interactor = new UserBindersInteractorImpl();
        final MyProfileInteractor myProfileInteractor = MyProfileInteractorImpl.getInstance();
        final String myUserId = myProfileInteractor.getCurrentUser().getUserId();

        // The invitees list the current user id, then the peer by user id. If the peer has no user
        // id, it is listed by unique id keyed by org id, else by email. Example: no user id,
        // unique id "u1" in org "o1" gives orgIds {o1: [u1]}. In that case the userIds list is not
        // attached. A peer that is not a UserImpl leaves the invitees empty.
        final InviteesVO inviteesVO = new InviteesVO();
        List<String> userIds = new ArrayList<>();
        if (StringUtils.isNotEmpty(myUserId)) {
            userIds.add(myUserId);
        }

        if (peer instanceof UserImpl) {
            String peerUserId = ((UserImpl) peer).getUserObject().getUserId();
            if (StringUtils.isNotEmpty(peerUserId)) {
                userIds.add(peerUserId);
                inviteesVO.setUserIds(userIds);
            } else {
                if (StringUtils.isNotEmpty(peer.getUniqueId())) {
                    Map<String, List<String>> orgIds = new HashMap<>();
                    List<String> uniqueIds = new ArrayList<>();
                    uniqueIds.add(peer.getUniqueId());
                    orgIds.put(peer.getOrgId(), uniqueIds);
                    Log.i(TAG, "checkPrivateChatExisting: orgIds={}", orgIds);
                    inviteesVO.setOrgIds(orgIds);
                } else if (StringUtils.isNotEmpty(peer.getEmail())) {
                    List<String> emails = new ArrayList<>();
                    emails.add(peer.getEmail());
                    inviteesVO.setEmails(emails);
                }
            }
        }

        // An existing conversation is reused: the first binder returned wins. A null or empty
        // result starts a new conversation with the same invitees. Errors from either step are
        // logged and passed to the callback.
        interactor.retrieveConversations(inviteesVO, new Interactor.Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> binders) {
                if (binders == null || binders.isEmpty()) {
                    interactor.startConversation(inviteesVO, true, new Interactor.Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder userBinder) {
                            if (callback != null) {
                                callback.onCompleted(userBinder);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                            if (callback != null) {
                                callback.onError(errorCode, message);
                            }
                        }
                    });
                } else {
                    UserBinder userBinder = binders.get(0);
                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError: errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * The invite needs a call, a non-empty peer user id and an interactor not yet released. Its
     * outcome is only logged.
     */
    private void invitePeerToMeet() {
        Log.i(TAG, "invitePeerToMeet");
        if (call != null) {
            String peerUserId = call.getPeerUserId();
            Log.i(TAG, "invitePeerToMeet: peerUserId={}", peerUserId);
            if (!StringUtils.isEmpty(peerUserId) && binderInteractor != null) {
                binderInteractor.sendInvite(null, Arrays.asList(peerUserId), null, null, null, 200, null, false, true, new Interactor.Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        Log.d(TAG, "invitePeerToMeet: onCompleted");
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "invitePeerToMeet: errorCode={}, message={}", errorCode, message);
                    }
                });
            }
        }
    }

    @Override
    protected void onCallStarted() {
        // A host invites the peer, then the interactor is released. A later start or switch
        // therefore finds it null and sends no second invite.
        super.onCallStarted();

        if (LiveMeetManager.getInst().isHost()) {
            invitePeerToMeet();
        }
        releaseInteractor();
    }

    @Override
    public void onCallSwitched() {
        // The base switch logic runs first, then the call is moved onto the meet.
        super.onCallSwitched();
        switchCallToMeet();
    }

    @Override
    protected void release() {
        // The listener is cleared before the bus is unregistered. Because busRegistered is reset,
        // a repeat call skips unregistering.
        super.release();

        listener = null;
        releaseInteractor();
        if (busRegistered) {
            MxMeetBusProvider.unregister(this);
            busRegistered = false;
        }
    }

    private void switchCallToMeet() {
        Log.i(TAG, "switchCall: switching");
        // On success the binder is tagged, a host invites the peer, and the interactor is
        // released. Whichever release runs second finds the field null and does nothing. On error
        // the failure is only logged.
        LiveMeetManager.getInst().switchCallToMeet(new Interactor.Callback<Void>() {

            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "switchCallToMeet: completed");
                markMeetCallFlag();
                if (LiveMeetManager.getInst().isHost()) {
                    invitePeerToMeet();
                }
                releaseInteractor();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "switchCallToMeet: errorCode={}, message={}", errorCode, message);
            }
        });
    }

    /**
     * Writes the flag tag with the string "false" to the meet binder, but only while the
     * interactor has not been released.
     */
    private void markMeetCallFlag() {
        if (binderInteractor != null) {
            Map<String, String> tags = new HashMap<>();
            tags.put("API_MXCallFlag", Boolean.FALSE.toString());
            binderInteractor.createUniqueTags(tags, new Interactor.Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "switchToMeet: completed");
                    releaseInteractor();
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "switchToMeet: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Cleanup runs before the field is set to null, so every later use sees null and skips its
     * work.
     */
    private void releaseInteractor() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }

}
